/*
 * Shows a list of courses that the server sends as a JSON array. When there is no network, the
 * request fails or the reply does not parse, it falls back to a copy of the last good reply cached
 * on disk. onCreateView sets up the RecyclerView and then either queues a Volley GET or reads the
 * cached file directly. Every path that gets text passes it to rellenarDatosCursos, which rebuilds
 * arrayCursos and attaches a new CursoAdapter. The adapter shows each course's short name and
 * dates, loads its picture from the cache directory or through a CargarImagenTask download, and
 * opens the course's web address on a tap. The loading panel is hidden only after a list has been
 * filled.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beldevik.funseco.ClasesAux.Constantes;
import com.beldevik.funseco.ClasesAux.PeticionSingleton;
import com.beldevik.funseco.ClasesAux.RecyclerItemClickListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCursos extends Fragment {
    /**
     * Inflated once in onCreateView and returned from it; all view lookups go through it.
     */
    View rootView;
    /**
     * The host activity, set in onCreateView. The adapter and the image task use it for resources,
     * the cache directory and system services, so they must not run before onCreateView.
     */
    Context context;
    LinearLayout cargando;
    /**
     * The single touch listener currently attached to lista_cursos, kept so that the next bind can
     * remove it before adding a new one.
     */
    RecyclerItemClickListener escucha_filas;
    /**
     * The same list object is cleared and refilled on every parse and handed to each new adapter,
     * so the adapter reads it by reference.
     */
    private ArrayList<ClaseCurso> arrayCursos = new ArrayList<ClaseCurso>();
    RecyclerView lista_cursos;
    private CursoAdapter mAdapter;
    /**
     * Name of the cache file shared by the save and read paths; it is set before any request or
     * read can use it.
     */
    String nombre_fichero = "";

    public FragmentCursos() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cursos, container, false);
        context = getActivity();
        setHasOptionsMenu(true);

        cargando = (LinearLayout) rootView.findViewById(R.id.linear_cargando);
        // The panel starts visible and stays that way on every path that fails to fill the list.
        cargando.setVisibility(View.VISIBLE);

        lista_cursos = (RecyclerView) rootView.findViewById(R.id.lista_cursos);
        // The layout manager must be in place before rellenarDatosCursos attaches an adapter.
        initViews();
        String url = Constantes.url_base + "json_cursos.php";
        nombre_fichero = "cursos.json";
        // Chooses between the network path, which falls back to the cache, and a direct cache
        // read.
        if (Constantes.checkInternet(context)) {

            // Volley delivers both callbacks on the main thread after onCreateView has returned,
            // so they may touch the views directly.
            StringRequest stringRequest = new StringRequest(
                    Request.Method.GET
                    , url
                    , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        String respuesta_server = response.toString();
                        // A body equal to Constantes.NOK, in any letter case, is treated as a
                        // server-side failure. In that case nothing is parsed or read from the
                        // cache, and the loading panel stays visible.
                        if (respuesta_server.equalsIgnoreCase(Constantes.NOK)) {
                            Toast.makeText(context,"ERROR PETICION", Toast.LENGTH_LONG).show();
                            Log.e("RESPUESTA-->", "" + respuesta_server);
                        } else {
                            Log.e("RESPUESTA-->", "" + respuesta_server);
                            // The reply is cached only once it has parsed, so the offline paths
                            // below always read the last reply that filled the list.
                            rellenarDatosCursos(respuesta_server);
                            Constantes.guardaFichero(nombre_fichero, respuesta_server, context);
                            cargando.setVisibility(View.GONE);
                        }
                    } catch (org.json.JSONException jE) {
                        jE.printStackTrace();
                        // A reply that does not parse is shown as a failed request: the cached copy.
                        try {
                            rellenarDatosCursos(Constantes.leerFichero(nombre_fichero, context));
                            cargando.setVisibility(View.GONE);
                            Toast.makeText(context,"Información mostrada Offline", Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            Toast.makeText(context,"ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
                    , new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        String respuesta_server = Constantes.leerFichero(nombre_fichero, context);
                        rellenarDatosCursos(respuesta_server);
                        cargando.setVisibility(View.GONE);
                        Toast.makeText(context,"Información mostrada Offline", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        Toast.makeText(context,"ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                    } catch (org.json.JSONException jE) {
                        jE.printStackTrace();
                    }
                }
            }
            );
            // The request goes on the shared queue, so rootView is returned below with the loading
            // panel still showing.
            PeticionSingleton.getInstance(context).addToRequestQueue(stringRequest);
        } else {
            // The offline path runs synchronously, so the list may already be filled when rootView
            // is returned.
            try {
                String respuesta_server = Constantes.leerFichero(nombre_fichero, context);
                rellenarDatosCursos(respuesta_server);
                cargando.setVisibility(View.GONE);
                Toast.makeText(context,"Información mostrada Offline", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(context,"ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
            } catch (org.json.JSONException jE) {
                jE.printStackTrace();
            }
            // This toast follows the cache attempt whether or not that attempt succeeded.
            Toast.makeText(context,"No hay conexión a internet", Toast.LENGTH_LONG).show();
        }
        return rootView;
    }

    private void initViews() {
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip relayout of itself.
        lista_cursos.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        lista_cursos.setLayoutManager(mLayoutManager);
    }

    /**
     * Parses the text as a JSON array of objects. Each object must carry all six string keys, or
     * getString throws a JSONException to the caller. If the text is not an array at all, the
     * throw happens before the clear, and the previous list stays on screen.
     */
    private void rellenarDatosCursos(String respuesta_server) throws JSONException {
        JSONArray listaCursos = new JSONArray(respuesta_server);
        Log.e("JSON_LENGTH-->", "" + listaCursos.length());
        arrayCursos.clear();
        for (int i = 0; i < listaCursos.length(); i++) {
            JSONObject jsonObject = listaCursos.getJSONObject(i);
            ClaseCurso clase_curso = new ClaseCurso();
            clase_curso.setNombre(jsonObject.getString("nombre"));
            clase_curso.setNombre_corto(jsonObject.getString("NombreCorto"));
            clase_curso.setImagen_curso(jsonObject.getString("imagen"));
            clase_curso.setFecha_inicio(jsonObject.getString("fecha_inicio"));
            clase_curso.setFecha_final(jsonObject.getString("fecha_final"));
            clase_curso.setUrl_web(jsonObject.getString("url_web"));
            arrayCursos.add(clase_curso);
        }
        // A new adapter is built on each fill. The notify call after setAdapter makes the list
        // redraw from the refilled arrayCursos.
        mAdapter = new CursoAdapter(arrayCursos);
        lista_cursos.setAdapter(mAdapter);
        Log.e("ARRAY_COUNT-->", "" + arrayCursos.size());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Holds one course as read from the JSON. The dates stay in the server's yyyy-MM-dd form and
     * are reformatted only when a row is bound.
     */
    public class ClaseCurso {
        private String nombre;
        private String nombre_corto;
        private String imagen_curso;
        private String fecha_inicio;
        private String fecha_final;
        private String url_web;

        public String getUrl_web() {
            return url_web;
        }

        public void setUrl_web(String url_web) {
            this.url_web = url_web;
        }


        public String getNombre_corto() {
            return nombre_corto;
        }

        public void setNombre_corto(String nombre_corto) {
            this.nombre_corto = nombre_corto;
        }

        public String getNombre() {
            return nombre;
        }

        public void setNombre(String nombre) {
            this.nombre = nombre;
        }

        public String getImagen_curso() {
            return imagen_curso;
        }

        public void setImagen_curso(String imagen_curso) {
            this.imagen_curso = imagen_curso;
        }

        public String getFecha_inicio() {
            return fecha_inicio;
        }

        public void setFecha_inicio(String fecha_inicio) {
            this.fecha_inicio = fecha_inicio;
        }

        public String getFecha_final() {
            return fecha_final;
        }

        public void setFecha_final(String fecha_final) {
            this.fecha_final = fecha_final;
        }
    }


    /**
     * Binds rows from the list it is given, keeping a reference to the caller's list rather than a
     * copy.
     */
    public class CursoAdapter extends RecyclerView.Adapter<MyViewHolder> {
        private ArrayList<ClaseCurso> mArrayList;

        public CursoAdapter(ArrayList<ClaseCurso> mArrayList) {
            this.mArrayList = mArrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_curso, viewGroup, false);

            //obtiene el ancho del dispositivo
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The display width in pixels, which makes each row span the full screen width
            // whatever the parent's width is.
            int width = display.getWidth();
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    width,
                    (int) getResources().getDimension(R.dimen.alto_noticia)));
            // The padding is given in raw pixels, so it looks smaller on denser screens.
            itemView.setPadding(10, 10, 10, 10);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, int i) {
            // Fills the row in four steps: title, date range, picture, then tap handling.
            ClaseCurso claseCurso = mArrayList.get(i);
            viewHolder.titulo_curso.setText(claseCurso.getNombre_corto());
            // Both dates go from yyyy-MM-dd to dd-MM-yyyy, so the row reads "Del <start> al <end>"
            // with day first.
            String fecha_inicio = Constantes.formateDateFromstring("yyyy-MM-dd", "dd-MM-yyyy", claseCurso.getFecha_inicio());
            String fecha_final = Constantes.formateDateFromstring("yyyy-MM-dd", "dd-MM-yyyy", claseCurso.getFecha_final());
            viewHolder.fecha_curso.setText("Del " + fecha_inicio + " al " + fecha_final);
            //carga la imagen en el viewholder: desde la caché si existe, si no la descarga
                String url = claseCurso.getImagen_curso().trim();
                String nombre_imagen;
                // The cache key is the text after the last slash. For example, "a/b/foto.jpg"
                // gives "foto.jpg", which is stored as "P_foto.jpg" below. A value with no slash
                // is used whole, because lastIndexOf then returns -1 and the substring starts at
                // 0.
                nombre_imagen = claseCurso.getImagen_curso().substring(claseCurso.getImagen_curso().lastIndexOf('/') + 1);
                Log.e("URL_IMAGEN-->", "" + url);
                // Marks which picture the view now shows, for CargarImagenTask to check.
                viewHolder.img_curso.setTag(url);
                // "nulo" marks a course without a picture, which gets the launcher icon instead.
                if (!claseCurso.getImagen_curso().equals("nulo")) {
                    File fichero = new File(context.getCacheDir(), "P_" + nombre_imagen);
                    if (fichero.exists()) {
                        //la imagen si que existe
                        Bitmap b = BitmapFactory.decodeFile(fichero.getAbsolutePath());
                        viewHolder.img_curso.setImageBitmap(b);
                    } else {
                        // Clearing the image first keeps a recycled view from showing another
                        // course's picture while the download runs.
                        viewHolder.img_curso.setImageBitmap(null);
                        ConnectivityManager cliente = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        // A null NetworkInfo means there is no active network, and the image is
                        // left empty.
                        NetworkInfo networkInfo = cliente.getActiveNetworkInfo();

                        //si no hay conexión deja la imagen vacía
                        if (networkInfo != null)
                        {
                            if (claseCurso.getImagen_curso() != "nulo")
                            {
                                new CargarImagenTask(url, claseCurso, viewHolder.img_curso).execute();
                            }
                            else {
                                viewHolder.img_curso.setImageResource(R.mipmap.ic_launcher);
                            }
                        }
                    }
                } else {
                    viewHolder.img_curso.setImageResource(R.mipmap.ic_launcher);
                }
            // One listener serves the list: each bind replaces the one the previous bind added.
            lista_cursos.removeOnItemTouchListener(escucha_filas);
            lista_cursos.addOnItemTouchListener(escucha_filas =
                    new RecyclerItemClickListener(context, lista_cursos, new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // The position reported by the touch listener indexes mArrayList,
                            // which is the list the adapter shows.
                            Log.e("ID-->", "" + mArrayList.get(position).getUrl_web());
                            // ACTION_VIEW on the course's url_web hands the address to whatever
                            // installed app handles it, typically a browser.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mArrayList.get(position).getUrl_web()));
                            startActivity(intent);
                        }

                        @Override
                        public void onLongItemClick(View view, int position) {

                        }
                    })
            );
        }

        @Override
        public int getItemCount() {
            return mArrayList.size();
        }
    }//cierre adapterCursos


    /**
     * Looks up the three views once per holder, so binds do not repeat findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView img_curso;
        public TextView titulo_curso;
        public TextView fecha_curso;

        public MyViewHolder(View view) {
            super(view);
            img_curso = (ImageView) view.findViewById(R.id.imagen_curso);
            titulo_curso = (TextView) view.findViewById(R.id.titulo_curso);
            fecha_curso = (TextView) view.findViewById(R.id.fecha_curso);
        }
    }

    /**
     * Downloads one course picture off the main thread and saves it as a JPEG in the cache
     * directory under the same "P_" name that onBindViewHolder checks. Later binds therefore load
     * it from disk. The result is shown only if the view still belongs to the same course.
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {
        String URL_IMAGEN = "";
        ClaseCurso ITEM = null;
        ImageView ImagenItem = null;

        public CargarImagenTask(String url, ClaseCurso item, ImageView img) {
            URL_IMAGEN = url;
            ITEM = item;
            ImagenItem = img;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the download and puts the launcher icon in place as a
            // placeholder.
            ImagenItem.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));
        }

        /**
         * Runs on a background thread. A malformed address or a failed connection is caught as an
         * IOException, which leaves bitmap null, so nothing is saved and null is returned.
         */
        protected Bitmap doInBackground(Void... params) {
            boolean OK = true;
            Bitmap bitmap = null;
            try {
                URL url = new URL(URL_IMAGEN);
                Log.e("URL_IMAGEN_DESCARGAR-->", "" + URL_IMAGEN);
                if (URL_IMAGEN.equals("nulo")) {
                    Log.e("COGEMOS NO_IMAGEN", "");
                    OK = false;
                } else {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream returns null when the data is not a decodable image, and that
                    // also skips the cache write.
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    OK = true;
                }
            } catch (IOException e) {

                e.printStackTrace();

            }
            // guarda la imagen descargada en la caché
            if (OK == true && bitmap != null) {
                String nombre_imagen = ITEM.getImagen_curso().substring(ITEM.getImagen_curso().lastIndexOf('/') + 1);
                File fichero = new File(context.getCacheDir(), "P_" + nombre_imagen);
                try {
                    FileOutputStream fOut = new FileOutputStream(fichero);
                    BufferedOutputStream out = new BufferedOutputStream(fOut);
                    try {
                        // Every picture is re-encoded as JPEG at quality 100, so a transparent
                        // source loses its transparency in the cached copy.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } finally {
                        // Closing the buffered stream also closes the underlying file stream, even
                        // when the compress step throws.
                        out.close();
                    }
                } catch (FileNotFoundException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                } catch (IOException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                }
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap B) {
            // Skipped when the view has been bound to another course meanwhile. Otherwise a null
            // bitmap here clears the view, replacing the placeholder icon.
            if (URL_IMAGEN.equals(ImagenItem.getTag())) {
                // Runs on the main thread, where touching the ImageView is allowed.
                ImagenItem.setImageBitmap(B);
            }
        }
    }

}
