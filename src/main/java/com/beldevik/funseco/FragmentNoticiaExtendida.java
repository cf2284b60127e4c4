/*
 * Shows one news item chosen by id_noticia, which the caller must set before the view is created
 * because it forms both the request address and the saved file name. When Constantes.checkInternet
 * reports a connection, a Volley GET is queued through PeticionSingleton; a reply that parses is
 * shown and saved, while an error or unusable reply falls back to the saved copy. With no
 * connection the saved copy is read straight away. rellenarDatosNoticia parses the JSON and fills
 * the text views. It takes the picture from the cache directory or, failing that, downloads it
 * with CargarImagenTask, which also writes the cache file. Each path ends by hiding the cargando
 * view.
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
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class FragmentNoticiaExtendida extends Fragment {

    //region DECLARACIÓN VARIABLES

    //VARIABLES GLOBALES
    Context context;
    /**
     * Replaced by each successful parse. rellenarDatosNoticia reads the text and image fields back
     * from it once it is set.
     */
    public ClaseNoticia objNoticia;
    /**
     * Set by the caller before the fragment's view is created. A null id becomes the text null in
     * both the request address and the file name.
     */
    public String id_noticia;
    /**
     * Name of the saved copy for this item; for example, id 42 gives noticia_42.json. It is built
     * in onCreateView and used by every read and write.
     */
    public String nombre_fichero_noticia;

    //WIDGETS LAYOUT
    View rootView;
    ProgressBar spinner;
    TextView titulo_noticia;
    TextView fecha_noticia;
    TextView texto_noticia;
    TextView fuente_noticia;
    ImageView imagen_noticia;
    /**
     * Loading view. It is hidden once the item is shown or once every source has failed.
     */
    LinearLayout cargando;

    //endregion

    //region onCreateView

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_noticia_extendida, container, false);
        context = getActivity();
        setHasOptionsMenu(true);

        //CONECTAR LAYOUT CON JAVA
        cargando = (LinearLayout) rootView.findViewById(R.id.linear_cargando);
        titulo_noticia = (TextView) rootView.findViewById(R.id.titulo_noticia);
        fecha_noticia = (TextView) rootView.findViewById(R.id.fecha_noticia);
        texto_noticia = (TextView) rootView.findViewById(R.id.texto_noticia);
        imagen_noticia = (ImageView) rootView.findViewById(R.id.imagen_noticia);
        fuente_noticia = (TextView) rootView.findViewById(R.id.fuente_noticia);


        // The id is appended as is, with no URL encoding.
        String url_recuperar_datos_noticia = Constantes.url_base+"json_noticia_extendida.php?id="+id_noticia;
        nombre_fichero_noticia = "noticia_"+id_noticia+".json";

        // This check only picks the path. A request sent here can still fail, in which case
        // onErrorResponse takes over.
        if(Constantes.checkInternet(context)){
            /**------------------RECUPERAR JSON DESDE SERVIDOR------------------------**/
            StringRequest request = new StringRequest(Request.Method.GET, url_recuperar_datos_noticia, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // toString on a String returns the same text.
                        String respuesta = response.toString();
                        // A NOK body writes no file, so any earlier saved copy of the item is
                        // kept, and shown below.
                        if(respuesta.equalsIgnoreCase(Constantes.NOK)){
                            Toast.makeText(context, "ERROR EN LA PETICION", Toast.LENGTH_LONG).show();
                            Log.e("RESPUESTA-->", ""+respuesta);
                        }
                        else{
                            Log.e("RESPUESTA-->", ""+respuesta);
                            // The raw text is saved once it parses, so the offline path later
                            // parses exactly what was received, and a bad reply keeps the last
                            // good copy.
                            rellenarDatosNoticia(respuesta);
                            Constantes.guardaFichero(nombre_fichero_noticia, respuesta, context);
                            // Skips the fallback below. On success, rellenarDatosNoticia has
                            // already hidden the loading view.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A NOK reply or one that does not parse is a failed request: the saved copy
                    // is shown, as in onErrorResponse.
                    try {
                        rellenarDatosNoticia(Constantes.leerFichero(nombre_fichero_noticia, context));
                        Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
                    } catch (IOException | JSONException e) {
                        Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                    }
                    // Reached after a NOK or unparseable reply, whether or not the saved copy
                    // loaded, so on this path the loader is hidden either way.
                    cargando.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        String contenido_noticia_offline = "";
                        contenido_noticia_offline = Constantes.leerFichero(nombre_fichero_noticia, context);
                        rellenarDatosNoticia(contenido_noticia_offline);
                        Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                    }
                    cargando.setVisibility(View.GONE);
                }
            });
            // Access the RequestQueue through your singleton class.
            PeticionSingleton.getInstance(context).addToRequestQueue(request);

        }
        else{

            try {
                String contenido_noticia_offline = Constantes.leerFichero(nombre_fichero_noticia, context);
                rellenarDatosNoticia(contenido_noticia_offline);
                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
            }

            // Shown after the offline result toast, whichever way the read went.
            Toast.makeText(context, "No hay conexión a internet", Toast.LENGTH_LONG).show();
            cargando.setVisibility(View.GONE);
        }

        return rootView;
    }

    //endregion

    //region RELLENAR DATOS NOTICIA EXTENDIDA

    private void rellenarDatosNoticia(String respuesta) throws JSONException {

        try {
            // The reply must be a JSON array whose first element is an object.
            JSONArray json_respuesta = new JSONArray(respuesta);
            JSONObject jx = null;

            // Only the first element is used. An empty array throws JSONException, which is passed
            // on to the caller below.
            jx = json_respuesta.getJSONObject(0);

            Log.e("JSON_LENGTH-->", "" + jx.length());

            ClaseNoticia nuevaNoticia = new ClaseNoticia();

            // getString throws JSONException when a key is missing, so titular, fecha and
            // contenido are required. fuente and imagen are checked before they are used.
            nuevaNoticia.setTitulo_noticia(jx.getString("titular"));
            nuevaNoticia.setFecha_noticia(jx.getString("fecha"));
            nuevaNoticia.setTexto_noticia(jx.getString("contenido"));

            objNoticia = nuevaNoticia;

            titulo_noticia.setText(objNoticia.getTitulo_noticia());
            fecha_noticia.setText(objNoticia.getFecha_noticia());

            //CONTROL Fuente noticia
            if (jx.has("fuente")) {
                if (jx.isNull("fuente")) {
                    fuente_noticia.setVisibility(TextView.INVISIBLE);
                } else {
                    fuente_noticia.setText("Fuente: "+jx.getString("fuente"));
                }
            }

            //Setteamos los enlaces como Clickables
            texto_noticia.setLinksClickable(true);
            texto_noticia.setMovementMethod(LinkMovementMethod.getInstance());
            // The mask must be set before setText, since it is applied when the text is set.
            // Html.fromHtml turns the contenido markup into styled spans.
            texto_noticia.setAutoLinkMask(Linkify.ALL);
            texto_noticia.setText(Html.fromHtml(objNoticia.getTexto_noticia()));

            // isNull is true for a missing key as well as for a JSON null. Either way, the marker
            // nulo is stored and the image view is left as it was.
            if(jx.isNull("imagen")){
                Log.e("IMG-->", "NULL");
                objNoticia.setImagen_noticia("nulo");
            }
            else{
                objNoticia.setImagen_noticia(jx.getString("imagen"));
                // The trimmed value is the download address. The cache name is cut from the
                // untrimmed value after the last slash: fotos/a.jpg gives a.jpg and the file
                // P_a.jpg. A value without a slash is used whole.
                String url = objNoticia.getImagen_noticia().trim();
                String nombre_imagen = objNoticia.getImagen_noticia().substring(objNoticia.getImagen_noticia().lastIndexOf('/') + 1);
                Log.e("URL_IMAGEN-->", url);

                // Only a literal nulo sent by the server reaches the else branch, which hides the
                // image view.
                if(!objNoticia.getImagen_noticia().equals("nulo")){
                    //PRIMERO BUSCAMOS EN CACHÉ
                    File imgFile = new File(context.getCacheDir(), "P_" + nombre_imagen);

                    //Si no existe -> BUSCAMOS EN LA RED
                    if(imgFile.exists()){
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        imagen_noticia.setImageBitmap(myBitmap);
                    }
                    else{
                        // Cleared first so that a picture from an earlier item does not show
                        // during the download.
                        imagen_noticia.setImageBitmap(null);
                        ConnectivityManager connectivityManager = (ConnectivityManager)
                                context.getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        // Without an active network the download is skipped and the view stays
                        // empty.
                        if (networkInfo != null) {
                            if(objNoticia.getImagen_noticia()!= "nulo"){
                                new CargarImagenTask(url, objNoticia, imagen_noticia).execute();
                            }
                            else{
                                imagen_noticia.setImageResource(R.mipmap.ic_launcher);
                                imagen_noticia.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                else{
                    imagen_noticia.setImageResource(R.mipmap.ic_launcher);
                    imagen_noticia.setVisibility(View.GONE);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Passed on, so the caller shows the error and hides the loading view.
            throw e;
        }

        // Runs after success; after a parse error the caller hides the loading view.
        cargando.setVisibility(View.GONE);
    }

    //endregion

    //region CARGAR IMAGEN ASINCRONA

    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {
        String url = "";
        /**
         * Set false only when the address is the nulo marker, which stops the cache write below.
         */
        Boolean exito = true;
        ClaseNoticia item;
        /**
         * The view to update. onPreExecute and onPostExecute run on the main thread, and only they
         * touch it.
         */
        ImageView ImagenItem = null;

        public CargarImagenTask(String url, ClaseNoticia item, ImageView imagen) {
            this.url = url;
            this.item = item;
            ImagenItem = imagen;
        }

        @Override
        protected void onPreExecute() {
            ImagenItem.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bitmap = null;
            try {
                // A malformed address throws MalformedURLException, which is an IOException. It
                // therefore ends up in the catch below, with bitmap still null.
                URL url_imagen = new URL(url);
                Log.e("URL_IMAGEN_DESCARGAR-->", "" + url);

                //Si no tiene imagen no se descarga
                if(url.equals("nulo")){
                    Log.e("COGEMOS NO_IMAGEN", "");
                   exito = false;
                }
                else{
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url_imagen
                            .openConnection();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.connect();
                    InputStream input = httpURLConnection.getInputStream();

                    // decodeStream returns null when the bytes are not an image. In that case
                    // nothing is cached, and onPostExecute clears the view.
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    httpURLConnection.disconnect();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if(exito && bitmap != null){
                //GUARDAR PARA TENER CACHÉ -> GUARDAR EN EL TELÉFONO
                String nombre_imagen_final = item.getImagen_noticia().substring(item.getImagen_noticia().lastIndexOf('/') + 1);
                File cache = context.getCacheDir();
                //Guardamos con "P_" delante de la imagen
                File dest = new File(cache, "P_" + nombre_imagen_final);

                // try-with-resources closes the file stream even if compressing throws.
                try (FileOutputStream out = new FileOutputStream(dest)) {
                    BufferedOutputStream bos = new BufferedOutputStream(out);
                    // Saved as JPEG at quality 100, whatever the source format. decodeFile reads
                    // the format from the content, not the name, so the cache lookup still works.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                } catch (IOException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                }
            }
            //FIN GUARDAR CACHÉ

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result clears the placeholder set in onPreExecute.
            ImagenItem.setImageBitmap(result);
        }

    }

    //endregion

    //region ENLAZAR CLASENOTICIA CON ARCHIVO JSON

    public class ClaseNoticia {
        /**
         * Plain holder for the parsed item. imagen_noticia holds either the picture address or the
         * marker nulo.
         */
        private String titulo_noticia;
        private String fecha_noticia;
        private String texto_noticia;
        private String imagen_noticia;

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

    //endregion

}
