/*
 * Shows a scrollable list of congresses read from a JSON array. When a connection is available it
 * fetches that array through the shared Volley queue, saves each reply that parses, and otherwise
 * falls back to the saved copy. rellenarDatosCursos refills arrayCongresos and installs a new
 * CongresoAdapter for each parse. While binding a row, the adapter loads its picture from a "P_"
 * file in the cache directory, or starts a CargarImagenTask that downloads the picture, writes
 * that same file and shows it. Tapping a row opens its url_web through an ACTION_VIEW intent.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCongresos extends Fragment {
    RecyclerView lista_congresos;
    private CongresoAdapter mAdapter;
    /**
     * A single list instance that is cleared and refilled on every parse and passed by reference
     * to each new adapter.
     */
    private ArrayList<ClaseCongreso> arrayCongresos = new ArrayList<ClaseCongreso>();

    View rootView;
    Context context;
    LinearLayout cargando;
    /**
     * Holds the touch listener added by the last bind so the next bind can remove it; it is null
     * before the first bind.
     */
    RecyclerItemClickListener escucha_filas;

    /**
     * Name of the saved copy, used by the save path and all three fallback paths. It is set before
     * the request is queued, so every callback sees it.
     */
    String nombre_fichero = "";


    public FragmentCongresos() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_congresos, container, false);
        context = getActivity();
        setHasOptionsMenu(true);

        cargando = (LinearLayout) rootView.findViewById(R.id.linear_cargando);
        // The loading panel is hidden only after rellenarDatosCursos returns normally. A reply that
        // does not parse falls back to the saved file; an unreadable saved file leaves it visible.
        cargando.setVisibility(View.VISIBLE);

        lista_congresos = (RecyclerView) rootView.findViewById(R.id.lista_congresos);
        // The layout manager is attached here, before any callback can set an adapter on the list.
        initViews();

        String url = Constantes.url_base+"json_congresos.php";
        nombre_fichero = "congresos.json";

        // Without a connection, no request is made and only the saved file is used. Both offline
        // toasts may then appear.
        if (Constantes.checkInternet(context)) {
            StringRequest jsonReq = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            try {
                                String str_untrim = response.toString();
                                // A body equal to Constantes.NOK, ignoring case, is not parsed.
                                // The loading panel stays visible and the saved copy is not shown.
                                if (str_untrim
                                        .equalsIgnoreCase(Constantes.NOK)) {
                                    Toast.makeText(context, "ERROR PETICION", Toast.LENGTH_LONG).show();
                                    Log.e("RESPUESTA-->", "" + str_untrim);
                                } else {

                                    Log.e("RESPUESTA-->", "" + str_untrim);

                                    // A JSONException thrown here skips both the save and the
                                    // hiding of the panel and goes to the catch below.
                                    rellenarDatosCursos(str_untrim);

                                    // The body is saved only after it has parsed, so a reply that
                                    // does not parse never replaces the offline copy.
                                    Constantes.guardaFichero(nombre_fichero,str_untrim,context);
                                    cargando.setVisibility(View.GONE);
                                }

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                // A reply that does not parse is handled as a failed
                                // request: the saved copy is shown.
                                try {
                                    rellenarDatosCursos(Constantes.leerFichero(nombre_fichero, context));
                                    cargando.setVisibility(View.GONE);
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
                    // Si la petición falla se muestra la copia guardada
                    try {

                        String fichero = Constantes.leerFichero(nombre_fichero, context);
                        rellenarDatosCursos(fichero);
                        cargando.setVisibility(View.GONE);

                    } catch (IOException e1) {
                        Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }


                }
            });

            // Adding request to request queue
            PeticionSingleton.getInstance(context).addToRequestQueue(jsonReq);
        } else {
            //Sin conexion
            try {
                String fichero = Constantes.leerFichero(nombre_fichero, context);
                rellenarDatosCursos(fichero);
                cargando.setVisibility(View.GONE);
                // This is reached only when the saved file was read and parsed.
                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();

            } catch (IOException e1) {
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // This is shown on every offline path, whatever the outcome of reading the file.
            Toast.makeText(context, "No hay conexión a internet", Toast.LENGTH_LONG).show();

        }

        return rootView;
    }

    private void initViews() {
        lista_congresos.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        lista_congresos.setLayoutManager(llm);

    }

    /**
     * Expects a top-level JSON array whose elements each carry string fields titulo, imagen and
     * url_web; any missing field throws JSONException from getString. For example, "[]" produces
     * an empty list and an adapter with zero rows.
     */
    private void rellenarDatosCursos(String response) throws JSONException {

        JSONArray jsonArray = new JSONArray(response);

        Log.e("JSON_LENGTH-->", "" + jsonArray.length());

        // Clearing first means a second call, such as the fallback after a failed parse, does not
        // append duplicate rows to the shared list.
        arrayCongresos.clear();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            ClaseCongreso clase = new ClaseCongreso();

            String titulo = jsonObject.getString("titulo");
            String imagen = jsonObject.getString("imagen");
            String url_web = jsonObject.getString("url_web");

            clase.setTitulo(titulo);
            clase.setImagen(imagen);
            clase.setUrl_web(url_web);

            arrayCongresos.add(clase);
        }

        // A new adapter is built on every call, over the same shared list.
        mAdapter = new CongresoAdapter(arrayCongresos);
        lista_congresos.setAdapter(mAdapter);

        Log.e("ARRAY_COUNT-->", "" + arrayCongresos.size());

        mAdapter.notifyDataSetChanged();

    }


    /**
     * Plain holder for one JSON element. Here imagen is either an image URL or the literal "nulo",
     * which means the row has no picture.
     */
    public class ClaseCongreso {

        private String imagen, titulo,url_web;

        public String getUrl_web() {
            return url_web;
        }

        public void setUrl_web(String url_web) {
            this.url_web = url_web;
        }

        public String getTitulo() {
            return titulo;
        }

        public void setTitulo(String titulo) {
            this.titulo = titulo;
        }

        public String getImagen() {
            return imagen;
        }

        public void setImagen(String imagen) {
            this.imagen = imagen;
        }


    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView titulo_congreso;
        public ImageView img_congreso;


        public MyViewHolder(View view) {
            super(view);
            img_congreso = (ImageView) view.findViewById(R.id.imagen_congreso);
            titulo_congreso = (TextView) view.findViewById(R.id.titulo_congreso);

        }
    }


    /**
     * Keeps a reference to the caller's list, not a copy, so later changes to arrayCongresos
     * appear in this adapter.
     */
    public class CongresoAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private ArrayList<ClaseCongreso> mArrayList;

        public CongresoAdapter(ArrayList<ClaseCongreso> arrayList) {
            mArrayList = arrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_congreso, parent, false);

            // Every row is given the full display width and a fixed height read from the
            // alto_congreso dimension. The padding is 10 pixels on each side.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();

            view.setLayoutParams(new RecyclerView.LayoutParams(width, (int) getResources().getDimension(R.dimen.alto_congreso)));
            view.setPadding(10, 10, 10, 10);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final ClaseCongreso clase = mArrayList.get(position);
            holder.titulo_congreso.setText(clase.getTitulo());


            // The trimmed URL is used as both the tag and the download address, while the cache
            // name is taken from the untrimmed value. A value ending in /img/a.jpg gives a.jpg and
            // the cache file P_a.jpg. A value with no '/' is used whole.
            String url_imagen = clase.getImagen().trim();

            String nombre_fichero = clase.getImagen().substring(clase
                    .getImagen().lastIndexOf('/') + 1);

            Log.e("URL_IMAGEN-->", "" + url_imagen);

            // Marks which picture the view now shows, for CargarImagenTask to check.
            holder.img_congreso.setTag(url_imagen);

            if (!clase.getImagen().equals("nulo")) {

                // Imagen guardada en caché por una descarga anterior
                File fichero = new File(context.getCacheDir(), "P_"
                        + nombre_fichero);

                // A cached picture is decoded on the UI thread, without a network check.
                if (fichero.exists()) {

                    Bitmap bitmap = BitmapFactory.decodeFile(fichero.getAbsolutePath());
                    holder.img_congreso.setImageBitmap(bitmap);

                } else {
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Clears whatever bitmap the recycled view still holds. With no active network
                    // the row stays empty.
                    holder.img_congreso.setImageBitmap(null);

                    if (cm.getActiveNetworkInfo() != null) {
                        String imagen = clase.getImagen();
                        ImageView IMG = holder.img_congreso;

                        if (imagen != "nulo") {
                            // The download runs off the UI thread, and its result goes to the
                            // ImageView captured at bind time if it still shows this picture.
                            CargarImagenTask tarea = new CargarImagenTask(
                                    url_imagen, clase,
                                    IMG);
                            tarea.execute();

                        } else {
                            holder.img_congreso.setImageResource(R.mipmap.ic_launcher);
                        }

                    }
                }

            } else {

                holder.img_congreso.setImageResource(R.mipmap.ic_launcher);
            }
            // One listener serves the list: each bind replaces the one the previous bind added.
            lista_congresos.removeOnItemTouchListener(escucha_filas);
            lista_congresos.addOnItemTouchListener(escucha_filas = new RecyclerItemClickListener(context, lista_congresos, new RecyclerItemClickListener.OnItemClickListener() {


                @Override
                public void onItemClick(View view, int position) {
                    // The position passed by the listener indexes the adapter's list directly.
                    Log.e("ID-->", "" + mArrayList.get(position).getUrl_web());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mArrayList.get(position).getUrl_web()));
                    startActivity(intent);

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
     * Downloads one picture off the UI thread, writes it to the cache file that onBindViewHolder
     * looks for, and hands the bitmap to onPostExecute.
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {

        String url = "";
        ClaseCongreso item;
        ImageView ImagenItem = null;

        public CargarImagenTask(String url, ClaseCongreso item,
                                ImageView ImagenItem) {
            super();
            this.url = url;
            this.item = item;
            this.ImagenItem = ImagenItem;
        }

        @Override
        protected void onPreExecute() {
            // Shows the launcher icon as a placeholder on the UI thread before the download
            // starts.
            ImagenItem.setImageDrawable(context.getResources().getDrawable(
                    R.mipmap.ic_launcher));
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            URL newurl;
            Bitmap downloadedBitmap = null;
            boolean descargado = false;
            try {
                newurl = new URL(url);
                Log.e("URL_IMAGEN_DESCARGAR-->", "" + url);

                if (url.equals("nulo")) {
                    Log.e("COGEMOS NO_IMAGEN", "");
                    descargado = false;
                } else {
                    HttpURLConnection connection = (HttpURLConnection) newurl
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream returns null when the bytes are not an image, and in that case
                    // nothing is cached.
                    downloadedBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    descargado = true;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Because the flag is also set here, a bitmap that was decoded before a later
                // failure, such as in close, is still cached and returned.
                descargado = true;

            }

            if (descargado && downloadedBitmap != null) {
                // Now we store file on cache directory
                String nombre = "";
                // The name is derived exactly as in onBindViewHolder, so later binds find this
                // file.
                nombre = item.getImagen().substring(
                        item.getImagen().lastIndexOf('/') + 1);
                File imageFilePath = new File(context.getCacheDir(), "P_"
                        + nombre);

                try {
                    // Save the image
                    OutputStream outputStream = new FileOutputStream(
                            imageFilePath);
                    BufferedOutputStream bos = new BufferedOutputStream(
                            outputStream);
                    try {
                        // Always written as JPEG at quality 100, even though the file keeps the
                        // name taken from the source URL.
                        downloadedBitmap
                                .compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                } catch (FileNotFoundException e1) {
                    Log.w("TAG", "Error saving image file: " + e1.getMessage());
                } catch (java.io.IOException e1) {
                    Log.w("TAG", "Error saving image file: " + e1.getMessage());
                }
            }
            return downloadedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A view bound to another item meanwhile is left alone. Otherwise a null result
            // clears the placeholder and leaves the row empty.
            if (url.equals(ImagenItem.getTag())) {
                ImagenItem.setImageBitmap(result);
            }

        }

    }
}
