/*
 * Shows one article, chosen by id_articulo, with a saved copy as fallback. When online it GETs
 * json_articulo_extendido.php, renders the reply through rellenarDatosNoticia and only then saves
 * the raw text as articulo_<id>.json. A NOK reply, a reply that does not parse, a network error,
 * or having no connection at all leads to rendering that saved file instead. rellenarDatosNoticia
 * turns the first array element into a ClaseNoticia, fills the text views and takes the picture
 * from a "P_" file in the cache directory. When that file is missing, it starts CargarImagenTask,
 * which downloads the picture, shows it and writes it to that same cache file.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentArticuloExtendido extends Fragment {

    View rootView;
    Context context;
    /**
     * Must be assigned before the view is created, since onCreateView builds both the URL and the
     * saved file name from it; left unassigned, both contain the text "null".
     */
    public String id_articulo;

    /**
     * Replaced with a fresh object on each call to rellenarDatosNoticia.
     */
    public  ClaseNoticia objNoticia;

    LinearLayout cargando;
    TextView titulo_noticia;
    TextView fecha_noticia;
    TextView texto_noticia;
    TextView fuente_noticia;

    ImageView imagen_noticia;
    /**
     * One file per article, so each article keeps its own last good reply.
     */
    public String nombre_fichero_noticia;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_noticia_extendida, container, false);
        context = getActivity();

        /* habilitar el menú de opciones */
        setHasOptionsMenu(true);

        cargando = (LinearLayout) rootView.findViewById(R.id.linear_cargando);

        titulo_noticia = (TextView) rootView.findViewById(R.id.titulo_noticia);
        fecha_noticia = (TextView) rootView.findViewById(R.id.fecha_noticia);
        texto_noticia = (TextView) rootView.findViewById(R.id.texto_noticia);
        imagen_noticia = (ImageView) rootView.findViewById(R.id.imagen_noticia);
        fuente_noticia = (TextView) rootView.findViewById(R.id.fuente_noticia);


        // For id "42" this gives the URL ending "json_articulo_extendido.php?id=42" and the file
        // name "articulo_42.json".
        String feedurl=Constantes.url_base + "json_articulo_extendido.php?id=" + id_articulo;
        nombre_fichero_noticia = "articulo_" + id_articulo + ".json";

        // When Constantes.checkInternet reports true the server is tried first; otherwise only the
        // saved copy is shown.
        if (Constantes.checkInternet(context)) {

            StringRequest stringRequest = new StringRequest(Request.Method.GET, feedurl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                String contenido = response.toString();

                                // Here the whole reply must equal the NOK marker, ignoring case,
                                // unlike the contains test used at login.
                                if (contenido.equalsIgnoreCase(Constantes.NOK)) {
                                    Toast.makeText(context, "ERROR PETICION", Toast.LENGTH_LONG).show();
                                    Log.e("RESPUESTA-->", "" + contenido);

                                } else {
                                    Log.e("RESPUESTA-->", "" + contenido);


                                    // Rendering happens before saving, so a reply that fails to
                                    // parse throws before guardaFichero and never overwrites the
                                    // previously saved copy.
                                    rellenarDatosNoticia(contenido);

                                    //guardamos el fichero, una vez leído sin error
                                    Constantes.guardaFichero(nombre_fichero_noticia, contenido, context);
                                    // Skips the fallback below; rellenarDatosNoticia has already
                                    // hidden the loading panel.
                                    return;

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A NOK reply or one that is not the article array is a failed
                            // request: the saved copy is shown, as in onErrorResponse.
                            try {
                                rellenarDatosNoticia(Constantes.leerFichero(nombre_fichero_noticia, context));
                            } catch (IOException | JSONException e) {
                                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                            }
                            // Hides the loading panel even when neither the reply nor the saved
                            // file could be shown.
                            cargando.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String leido;

                    // A missing saved file surfaces as IOException and a corrupt one as
                    // JSONException; both end in the same connection-error toast.
                    try {
                        // aquí leemos el fichero guardado con la noticia
                        leido = Constantes.leerFichero(nombre_fichero_noticia, context);
                        rellenarDatosNoticia(leido);

                    } catch (IOException e) {
                        Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();

                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                    }

                    cargando.setVisibility(View.GONE);


                }
            });

            // Access the RequestQueue through your singleton class.
            PeticionSingleton.getInstance(context).addToRequestQueue(stringRequest);


        } else {

            // Offline path: the saved copy is shown when present, and the no-internet toast
            // appears in every case.
            try {
                rellenarDatosNoticia(Constantes.leerFichero(nombre_fichero_noticia, context));

            } catch (IOException e) {
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();

            }catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
            }
            Toast.makeText(context, "No hay conexión a internet", Toast.LENGTH_LONG).show();
            cargando.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Plain holder for the four strings of one article; as an inner class it is tied to this
     * fragment instance.
     */
    public class ClaseNoticia {
        private String titulo_noticia;
        private String fecha_noticia;
        private String texto_noticia;
        private String imagen_noticia;

        public  ClaseNoticia() {


        }

        public String getTitulo_noticia() {
            return titulo_noticia;
        }

        public void setTitulo_noticia(String titulo_noticia) {
            this.titulo_noticia = titulo_noticia;
        }

        public String getFecha_noticia() {
            return fecha_noticia;
        }

        public void setFecha_noticia(String fecha_noticia) {
            this.fecha_noticia = fecha_noticia;
        }

        public String getTexto_noticia() {
            return texto_noticia;
        }

        public void setTexto_noticia(String texto_noticia) {
            this.texto_noticia = texto_noticia;
        }

        public String getImagen_noticia() {
            return imagen_noticia;
        }

        public void setImagen_noticia(String imagen_noticia) {
            this.imagen_noticia = imagen_noticia;
        }

    }

    /**
     * Expects a JSON array and uses only element 0; missing keys "titular", "fecha", "contenido",
     * "imagen" or "autor", an empty array or non-array text all throw JSONException to the caller,
     * which then falls back or shows an error.
     */
    private void rellenarDatosNoticia(String contenido) throws JSONException {

        JSONArray noticia = new JSONArray(contenido);

        JSONObject noticiaExtendida = noticia.getJSONObject(0);

        Log.e("JSON_LENGTH-->", "" + noticiaExtendida.length());

            // Construimos la clase Noticia
            objNoticia = new ClaseNoticia();

            objNoticia.setTitulo_noticia(noticiaExtendida.getString("titular"));
            objNoticia.setFecha_noticia(noticiaExtendida.getString("fecha"));
            objNoticia.setTexto_noticia(noticiaExtendida.getString("contenido"));
            objNoticia.setImagen_noticia(noticiaExtendida.getString("imagen"));

        titulo_noticia.setText(objNoticia.getTitulo_noticia());
        fecha_noticia.setText(objNoticia.getFecha_noticia());
        fuente_noticia.setText("Autor: " + noticiaExtendida.getString("autor"));
        // Html.fromHtml turns the HTML markup in the article body into styled text.
        texto_noticia.setText(Html.fromHtml(objNoticia.getTexto_noticia()));

        String urlImagen = objNoticia.getImagen_noticia().trim();

        // Keeps the text after the last '/', e.g. "img/foto.jpg" gives "foto.jpg"; with no '/'
        // lastIndexOf is -1 and the whole string is kept.
        String nombreImagen = objNoticia.getImagen_noticia().substring(objNoticia.getImagen_noticia().lastIndexOf('/') + 1);

        Log.e("URL_IMAGEN-->", "" + urlImagen);

        // The literal text "null", which getString also returns for a JSON null, means there is no
        // picture, so the image view is hidden.
        if(!objNoticia.getImagen_noticia().equals("null")){

            // Same "P_" + name rule that CargarImagenTask uses when saving, so a picture
            // downloaded once is read from here on later visits; FragmentConfiguracion's cache
            // clearing deletes these files.
            File file = new File(context.getCacheDir(), "P_" + nombreImagen);

            if(file.exists()){
                Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());

                imagen_noticia.setImageBitmap(bMap);


            }else{
                // Clears any earlier picture before the download decides what to show.
                imagen_noticia.setImageBitmap(null);

                ConnectivityManager cm =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // With no active network no download starts and the image view stays empty.
                if (activeNetwork != null){
                    // "nulo" is a second no-picture value, handled the same way as "null".
                    if(!objNoticia.getImagen_noticia().equals("nulo")){
                        new CargarImagenTask(urlImagen, objNoticia, imagen_noticia).execute();
                    }else{
                        imagen_noticia.setImageResource(R.mipmap.ic_launcher);
                        imagen_noticia.setVisibility(View.GONE);
                    }

                }

            }

        }else{
            imagen_noticia.setImageResource(R.mipmap.ic_launcher);
            imagen_noticia.setVisibility(View.GONE);
        }


        cargando.setVisibility(View.GONE);

    }

    /**
     * Lifecycle: onPreExecute sets a placeholder on the UI thread, doInBackground downloads and
     * caches off that thread, and onPostExecute puts the result on the view.
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {
        String url = "";

        ClaseNoticia item;

        ImageView ImagenItem = null;

        public CargarImagenTask(String urlImagenNueva, ClaseNoticia item, ImageView Imagen) {
            super();

            this.url = urlImagenNueva;
            this.item = item;

            this.ImagenItem = Imagen;
        }


       @Override
       protected void onPreExecute() {
            ImagenItem.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));

        }


        @Override
        protected Bitmap doInBackground(Void... arg0) {

            // Set to 1 after a download and also after an IOException; the save step also needs a
            // non-null bitmap, so a failed download never writes a file.
            int GUARDAR_IMAGEN=0;

            Bitmap imagen = null;
            try {
                // A malformed address throws MalformedURLException, an IOException, and is caught
                // below.
                URL url_imagen = new URL(url);

                Log.e("URL_IMAGEN_DESCARGAR-->", "" + url);

                if(url.equals("nulo")){
                    Log.e("COGEMOS NO_IMAGEN", "");

                }else{
                    HttpURLConnection conn = (HttpURLConnection)url_imagen.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null when the bytes are not a decodable image, which
                    // skips caching and clears the view.
                    imagen = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                    GUARDAR_IMAGEN=1;

                }

            } catch (IOException e) {

                e.printStackTrace();
                GUARDAR_IMAGEN=1;
            }



            // solo se guarda en caché si se ha obtenido una imagen
            if(GUARDAR_IMAGEN!=0 && imagen != null){
                // Recomputes the name exactly as rellenarDatosNoticia does, so the next render
                // finds this file.
                String nombreImagen = item.getImagen_noticia().substring(item.getImagen_noticia().lastIndexOf('/') + 1);

                File file = new File(context.getCacheDir(), "P_" + nombreImagen);

                // try-with-resources closes the file stream even when compress or flush throws.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    BufferedOutputStream bos = new BufferedOutputStream(out);
                    // Always re-encoded as JPEG at quality 100, whatever the downloaded format
                    // was.
                    imagen.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();

                } catch (FileNotFoundException fnfe) {
                    Log.w("TAG", "Error saving image file: " + fnfe.getMessage());
                } catch (IOException ioe) {
                    Log.w("TAG", "Error saving image file: " + ioe.getMessage());
                }


            }

            return imagen;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the view with no picture instead of the placeholder.
            ImagenItem.setImageBitmap(result);

        }
    }

}
