/*
 * Fetches a JSON list of podcasts from the server, shows it as a vertical list, and falls back to
 * a copy saved on the device when there is no connection, the request fails or the response does
 * not parse. onCreateView sends the request through the shared Volley queue, and the JSON reaches
 * rellenarDatosCursos, which fills arrayCursos with ClaseCurso rows and attaches a new
 * CursoAdapter. Each row's picture comes from the cache directory or is fetched by
 * CargarImagenTask, which stores it there under "P_" plus the last path segment of the image URL.
 * Tapping a row opens its url with an ACTION_VIEW intent.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

public class FragmentPodcast extends Fragment {


    View rootView;
    Context context;


    RecyclerView lista_cursos;
    private CursoAdapter mAdapter;
    /**
     * One list for the fragment's lifetime: rellenarDatosCursos clears and refills it, and each
     * CursoAdapter it creates holds this same list rather than a copy.
     */
    private ArrayList<ClaseCurso> arrayCursos = new ArrayList<ClaseCurso>();
    /**
     * Loading view, shown until a list is parsed; it stays visible when the server answers NOK or
     * when both the live and the saved JSON fail.
     */
    LinearLayout cargando;
    /**
     * The touch listener currently attached to lista_cursos, kept so the next bind can remove it
     * before adding its own.
     */
    RecyclerItemClickListener escucha_filas;
    /**
     * Set in onCreateView before any request or read, so every read and write in this class uses
     * "podcast.json".
     */
    String nombre_fichero = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast, container, false);
        context = getActivity();
        setHasOptionsMenu(true);
        cargando = (LinearLayout) rootView.findViewById(R.id.linear_cargando);
        cargando.setVisibility(View.VISIBLE);
        lista_cursos = (RecyclerView) rootView.findViewById(R.id.lista_cursos);
        // The layout manager must be in place before rellenarDatosCursos attaches an adapter.
        initViews();
        String url = Constantes.url_base + "json_podcasts.php";
        nombre_fichero = "podcast.json";
        // Three paths follow: a live request with fallback to the saved file, or, with no
        // connection, a direct read of the saved file.
        if (Constantes.checkInternet(context) == true) {
            StringRequest solicitud = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        String respuesta = response.toString();
                        // A body equal to Constantes.NOK, case ignored, is the server's failure
                        // answer; it only shows a toast, with no fallback to the saved file, and
                        // the loading view stays visible.
                        if (respuesta.equalsIgnoreCase(Constantes.NOK)) {
                            Toast.makeText(context, "ERROR PETICION", Toast.LENGTH_LONG).show();
                            Log.e("RESPUESTA-->", "" + respuesta);
                        } else {
                            Log.e("RESPUESTA-->", "" + respuesta);
                            // The file is written only after parsing succeeds, so a response that
                            // fails to parse never replaces the previous copy.
                            rellenarDatosCursos(respuesta);
                            Constantes.guardaFichero(nombre_fichero, respuesta, context);
                            // The loading view is hidden only after parsing succeeds. On a
                            // JSONException the saved feed is shown, as when the request fails.
                            cargando.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The live body did not parse, so the saved copy is shown instead;
                        // rellenarDatosCursos clears any rows the failed parse had already added.
                        try {
                            rellenarDatosCursos(Constantes.leerFichero(nombre_fichero, context));
                            cargando.setVisibility(View.GONE);
                            Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
                        } catch (IOException e2) {
                            Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        String json = Constantes.leerFichero(nombre_fichero, context);
                        rellenarDatosCursos(json);
                        cargando.setVisibility(View.GONE);
                        Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
            // The request runs asynchronously, so these callbacks fire after onCreateView has
            // already returned rootView.
            PeticionSingleton.getInstance(context).addToRequestQueue(solicitud);
        } else {
            try {
                String json = Constantes.leerFichero(nombre_fichero, context);
                rellenarDatosCursos(json);
                cargando.setVisibility(View.GONE);
                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Shown in every offline case, after the "Offline" or "ERROR CONEXIÓN" toast above.
            Toast.makeText(context, "No hay conexión a internet", Toast.LENGTH_LONG).show();
        }
        return rootView;
    }

    private void initViews() {
        lista_cursos.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        lista_cursos.setLayoutManager(layoutManager);
    }


    /**
     * Expects a top-level JSON array of objects, each with string keys titulo, imagen,
     * fechaCreacion, duracion and url; a missing key or a non-array body throws JSONException,
     * which leaves the current adapter in place and reaches the caller's fallback.
     */
    private void rellenarDatosCursos(String json) throws JSONException {
        JSONArray listaPodcasts = new JSONArray(json);
        Log.e("JSON_LENGTH-->", "" + listaPodcasts.length());
        // Cleared after the array parses, so a refill never appends to earlier rows.
        arrayCursos.clear();
        for (int i = 0; i < listaPodcasts.length(); i++) {
            JSONObject row = listaPodcasts.getJSONObject(i);
            ClaseCurso curso = new ClaseCurso();
            curso.setNombre(row.getString("titulo"));
            curso.setImagen_curso(row.getString("imagen"));
            // Keeps only the text before the first space of fechaCreacion, then appends the
            // duration: "day time" with duracion "D" becomes "day - Duración: D".
            curso.setFecha_inicio(row.getString("fechaCreacion").split(" ")[0] + " - Duración: " + row.getString("duracion"));
            curso.setUrl_web(row.getString("url"));
            arrayCursos.add(curso);
        }
        // A new adapter per fill; notifyDataSetChanged then refreshes the freshly attached
        // adapter.
        mAdapter = new CursoAdapter(arrayCursos);
        lista_cursos.setAdapter(mAdapter);
        Log.e("ARRAY_COUNT-->", "" + arrayCursos.size());
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Row data for one podcast; rellenarDatosCursos fills nombre, imagen_curso, url_web and
     * fecha_inicio, the last holding the combined date and duration text shown under the title.
     */
    public class ClaseCurso {
        private String fecha_final;
        private String fecha_inicio;
        private String imagen_curso;
        private String nombre;
        private String nombre_corto;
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

        //getter and setter methods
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
     * Binds ClaseCurso rows to item_curso views and installs the row click handling that opens
     * each podcast's url.
     */
    public class CursoAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private ArrayList<ClaseCurso> mArrayList;

        public CursoAdapter(ArrayList<ClaseCurso> mArrayList) {
            this.mArrayList = mArrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_curso, parent, false);
            // Every row is as wide as the display and as tall as the alto_noticia dimension, with
            // 10 px padding on each side.
            int displayWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            itemView.setLayoutParams(new RecyclerView.LayoutParams(displayWidth, (int) getResources().getDimension(R.dimen.alto_noticia)));
            itemView.setPadding(10, 10, 10, 10);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            ClaseCurso curso = mArrayList.get(position);
            holder.titulo_curso.setText(curso.getNombre());
            holder.fecha_curso.setText(curso.getFecha_inicio());
            String url_imagen = curso.getImagen_curso().trim();
            String nombre_final = curso.getImagen_curso().substring(curso.getImagen_curso().lastIndexOf('/') + 1);
            Log.e("URL_IMAGEN-->", "" + url_imagen);
            // Marks which picture the view now shows, for CargarImagenTask to check.
            holder.img_curso.setTag(url_imagen);
            // "nulo" marks a podcast without a picture; such rows show the launcher icon and never
            // start a download.
            if (curso.getImagen_curso().equals("nulo") == false) {
                File f = new File(context.getCacheDir(), "P_" + nombre_final);
                // A cached picture is decoded on the main thread, with no network use.
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    holder.img_curso.setImageBitmap(bitmap);
                } else {
                    // Cleared so a recycled view does not keep the previous row's picture; with no
                    // active network it stays empty.
                    holder.img_curso.setImageBitmap(null);
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm.getActiveNetworkInfo() != null) {
                        if (curso.getImagen_curso() != "nulo") {
                            new CargarImagenTask(url_imagen, curso, holder.img_curso).execute();
                        } else {
                            holder.img_curso.setImageResource(R.mipmap.ic_launcher);
                        }
                    }
                }
            } else {
                holder.img_curso.setImageResource(R.mipmap.ic_launcher);
            }
            // One listener serves the list: each bind replaces the one the previous bind added.
            lista_cursos.removeOnItemTouchListener(escucha_filas);
            // The position passed to onItemClick indexes mArrayList, and the url string is handed
            // to whichever activity handles ACTION_VIEW for it.
            lista_cursos.addOnItemTouchListener(escucha_filas = new RecyclerItemClickListener(context, lista_cursos, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(final View view, final int pos) {
                    Log.e("ID-->", "" + mArrayList.get(pos).getUrl_web());
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mArrayList.get(pos).getUrl_web()));
                    startActivity(i);

                }

                @Override
                public void onLongItemClick(View view, int position) {
                }
            }));
        }

        @Override
        public int getItemCount() {
            return mArrayList.size();
        }
    }


    /**
     * Looks up the three row views once per inflated row, so binds only set their content.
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
     * Downloads one row picture off the main thread, saves it to the cache directory, and hands it
     * to the ImageView if the view still shows the same URL.
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {
        ClaseCurso item;
        ImageView ImagenItem = null;
        String url = "";

        public CargarImagenTask(String url, ClaseCurso i, ImageView Imageview) {
            // Asigna ítem actual
            this.url = url;
            this.item = i;
            this.ImagenItem = Imageview;
        }

        protected void onPreExecute() {
            // Launcher icon as a placeholder while the download runs.
            ImagenItem.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));
        }

        // Async Task para descargar la imagen
        protected Bitmap doInBackground(Void... param) {
            // Cleared only for the "nulo" marker, so nothing is written to the cache for it.
            boolean salvarImagen = true;
            Bitmap bitmap = null;
            try {
                // Building the URL.
                URL url = new URL(this.url);
                Log.e("URL_IMAGEN_DESCARGAR-->", "" + this.url);
                if (this.url.equals("nulo")) {
                    salvarImagen = false;
                    Log.e("COGEMOS NO_IMAGEN", "");
                } else {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();

                    // decodeStream returns null for data that is not a decodable image; the save
                    // step below is then skipped.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (salvarImagen == true && bitmap != null) {
                // Same name derivation as onBindViewHolder, so the cached file matches what the
                // next bind looks for.
                String nombre_final = this.item.getImagen_curso().substring(this.item.getImagen_curso().lastIndexOf('/') + 1);
                // Cached copy of the image
                File f = new File(context.getCacheDir(), "P_" + nombre_final);
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(f);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    try {
                        // Always written as JPEG at quality 100, whatever the source format, under
                        // the original file name and extension.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                    } finally {
                        // Closing in finally releases the file even when compress or flush throws.
                        bos.close();
                    }
                } catch (FileNotFoundException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                } catch (IOException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                }
            }
            // Returned even when saving failed, so the picture is still shown for this bind.
            return bitmap;
        }

        // Aplica imagen al item
        protected void onPostExecute(Bitmap result) {
            // Skipped when the view has been bound to another row meanwhile. A null result, from a
            // failed download or decode, leaves the view without an image.
            if (url.equals(ImagenItem.getTag())) {
                ImagenItem.setImageBitmap(result);
            }
        }
    }
}
