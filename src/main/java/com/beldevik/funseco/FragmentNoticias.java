/*
 * Builds the news list screen. onCreateView asks the server for the news JSON through the shared
 * Volley queue, or, with no connection, reads the saved reply, and each path reaches
 * rellenarDatosNoticias, which parses the array into ClaseNoticia rows and attaches a fresh
 * NoticiaAdapter. Each bound row shows its picture from a P_-prefixed file in the cache directory,
 * or starts a CargarImagenTask that downloads it, writes that file and sets the image if the
 * view's tag still matches. A tap opens FragmentNoticiaExtendida for tipo 1 and
 * FragmentArticuloExtendido otherwise, passing the row's id.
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
import android.support.v4.app.FragmentManager;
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

/**
 * Shows the news list from json_noticias.php. Each reply that parses is saved to noticias.json,
 * and that file is shown instead when the request fails, is NOK or does not parse, or there is no
 * connection.
 */
public class FragmentNoticias extends Fragment {

    /**
     * Host activity, set in onCreateView. The Volley callbacks, the adapter and the image tasks
     * all use it for toasts, files and system services.
     */
    Context context;
    RecyclerView lista_noticias;
    View rootView;
    private NoticiaAdapter mAdapter;
    /**
     * Rows of the list. rellenarDatosNoticias clears and refills this same object, and each
     * NoticiaAdapter it builds is given this list, not a copy.
     */
    private ArrayList<ClaseNoticia> arrayNoticias = new ArrayList<>();

    /**
     * Set before the request is queued, so both Volley callbacks and the offline branch read and
     * write the same saved copy.
     */
    String nombre_fichero_noticias;

    LinearLayout cargando;
    /**
     * Touch listener now on the list, kept in a field so that the next bind can remove it before
     * adding its own.
     */
    RecyclerItemClickListener escucha_filas;



    public FragmentNoticias() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_noticias, container, false);
        context=getActivity();
        setHasOptionsMenu(true);

        cargando= (LinearLayout)  rootView.findViewById(R.id.linear_cargando);
        // The loading panel stays visible until the list, the saved copy or an error is shown.
        cargando.setVisibility(View.VISIBLE);

        lista_noticias= (RecyclerView) rootView.findViewById(R.id.lista_noticias);

        // The layout manager must be set before data arrives: the offline branch below fills the
        // list at once, inside this call.
        initViews();


        String url=Constantes.url_base+"json_noticias.php";

        nombre_fichero_noticias="noticias.json";

        // Without a connection no request is made and only the saved copy is tried. With one, the
        // result comes later in a Volley callback, after rootView has been returned.
        if (Constantes.checkInternet(context)) {

        StringRequest peticion =new StringRequest(
                    Request.Method.GET,
                    url,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                String respuesta_final=response.toString();
                                // A NOK reply is only logged, so the previously saved
                                // noticias.json is kept, and shown below.
                                if(respuesta_final.equalsIgnoreCase(Constantes.NOK)){
                                    Log.e("RESPUESTA-->",""+respuesta_final);

                                }else{
                                    Log.e("RESPUESTA-->",""+respuesta_final);
                                    // Parsing comes before saving, so a reply that does not parse
                                    // leaves the last good noticias.json in place.
                                    rellenarDatosNoticias(respuesta_final);
                                    Constantes.guardaFichero(nombre_fichero_noticias,respuesta_final,context);
                                    cargando.setVisibility(View.GONE);
                                    // Returning skips the fallback below, so the saved copy is
                                    // read only after a NOK reply or a parse failure.
                                    return;


                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A NOK reply or one that does not parse is a failed request: the
                            // saved copy is shown, as in onErrorResponse.
                            try {
                                rellenarDatosNoticias(Constantes.leerFichero(nombre_fichero_noticias,context));
                                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
                            } catch (IOException | JSONException e1) {
                                // Reached when the saved copy cannot be read or does not parse, so
                                // the list is left as it was.
                                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                            }
                            cargando.setVisibility(View.GONE);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //Si no pudo conectar se lee el último pedido almacenado
                            try {
                                // On a request error the last saved reply is shown. An IOException
                                // from reading it, or a copy that does not parse, ends in the
                                // "ERROR CONEXIÓN" toast instead.
                                String jsonReaded= Constantes.leerFichero(nombre_fichero_noticias,context);
                                rellenarDatosNoticias(jsonReaded);

                                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();

                            } catch (IOException e1) {
                                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                            }
                            cargando.setVisibility(View.GONE);
                        }
                    }

            );
            // Volley runs both listeners above on the main thread when the request ends, which is
            // why they can change views directly.
            PeticionSingleton.getInstance(context).addToRequestQueue(peticion);
        }else{//Si no tenemos conexión a internet
            //Si no pudo conectar se lee el último pedido almacenado
            try {
                String jsonReaded= Constantes.leerFichero(nombre_fichero_noticias,context);
                rellenarDatosNoticias(jsonReaded);
                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();

            } catch (IOException e1) {
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();

            } catch (JSONException e1) {
                e1.printStackTrace();
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
            }
            cargando.setVisibility(View.GONE);

            // Shown in addition to the offline or error toast above, after it.
            Toast.makeText(context,"No hay conexión a internet", Toast.LENGTH_LONG).show();
        }

        return rootView;


    }



    /**
     * One row of the list as parsed by rellenarDatosNoticias. imagen_noticia holds "nulo" when the
     * server sent an empty image field, and tipo chooses which detail screen a tap opens.
     */
    public class ClaseNoticia{
        private String id_noticia;
        private String titulo_noticia;
        private String fecha_noticia;
        private String imagen_noticia;
        private int tipo;


        public int getTipo() {
            return tipo;
        }

        public void setTipo(int tipo) {
            this.tipo = tipo;
        }

        public String getId_noticia() {
            return id_noticia;
        }

        public void setId_noticia(String id_noticia) {
            this.id_noticia = id_noticia;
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

        public String getImagen_noticia() {
            return imagen_noticia;
        }

        public void setImagen_noticia(String imagen_noticia) {
            this.imagen_noticia = imagen_noticia;
        }
    }


    /**
     * Keeps the three views of one item_noticia row, looked up once when the row is created, so
     * that binds can skip findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView titulo_noticia,fecha_noticia;
        public ImageView img_noticia;


        public MyViewHolder(View view) {
            super(view);
            img_noticia= (ImageView) view.findViewById(R.id.imagen_noticia);
            titulo_noticia = (TextView) view.findViewById(R.id.titulo_noticia);
            fecha_noticia = (TextView) view.findViewById(R.id.fecha_noticia);
        }
    }


    /**
     * Binds the shared list to rows. A new instance is made on each fill, so its list is the one
     * rellenarDatosNoticias has just filled.
     */
    public class NoticiaAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private ArrayList<ClaseNoticia> mArrayList;

        public NoticiaAdapter(ArrayList<ClaseNoticia> mArrayList) {
            this.mArrayList = mArrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_noticia, parent, false);


            // Every row is sized to the full display width and the fixed alto_noticia height,
            // whatever the parent's width. getDimension gives pixels as a float, and the cast
            // drops the fraction, so 120.6 becomes 120.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();

            itemView.setLayoutParams(new RecyclerView.LayoutParams(width,(int) getResources().getDimension(R.dimen.alto_noticia)));

            // Padding is in raw pixels, 10 on each side, not scaled by screen density.
            itemView.setPadding(10,10,10,10);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final ClaseNoticia mArrayItem = mArrayList.get(position);

            holder.titulo_noticia.setText(mArrayItem.getTitulo_noticia());
            holder.fecha_noticia.setText(mArrayItem.getFecha_noticia());


            // The trimmed value is used for the download and the tag; the untrimmed value gives
            // the cache file name, both here and in CargarImagenTask, so both refer to the same
            // file.
            final String url=mArrayItem.getImagen_noticia().trim();
            // The view keeps the url of the row it shows, so a late download for an earlier row is
            // not set into it.
            holder.img_noticia.setTag(url);
            // Takes what follows the last '/': ".../img/a.jpg" gives "a.jpg", so the cache file is
            // "P_a.jpg". A value with no '/' gives lastIndexOf -1, so the whole value is used.
            String nombre_imagen_producto = mArrayItem.getImagen_noticia().substring(mArrayItem.getImagen_noticia().lastIndexOf('/') + 1);

            Log.e("URL_IMAGEN-->",""+url);

            // "nulo" is the mark rellenarDatosNoticias sets for an empty image field. Such rows
            // show the app icon and never start a download.
            if(!mArrayItem.getImagen_noticia().equals("nulo")) {

                File fichero = new File(context.getCacheDir(), "P_" + nombre_imagen_producto);
                if(fichero.exists()){
                    // The cached file is decoded on the main thread during the bind. decodeFile
                    // returns null for a file it cannot decode, which leaves the view blank.
                    Bitmap myBitmap = BitmapFactory.decodeFile(fichero.getAbsolutePath());

                    holder.img_noticia.setImageBitmap(myBitmap);
                }else{

                    // A recycled view still holds the earlier row's picture, so it is cleared
                    // before any download is tried.
                    holder.img_noticia.setImageBitmap(null);

                    //Descargamos la imagen
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // With no active network nothing is started, and the view stays blank until a
                    // later bind.
                    if (activeNetwork != null) {
                        if(mArrayItem.getImagen_noticia()=="nulo" && mArrayItem.getImagen_noticia()==""){
                            holder.img_noticia.setImageResource(R.mipmap.ic_launcher);
                        }else{
                            // A new task starts on each bind of a row whose file is not yet in the
                            // cache.
                            new CargarImagenTask(url,mArrayItem,holder.img_noticia).execute();
                        }
                    }

                }
            }else{
                holder.img_noticia.setImageResource(R.mipmap.ic_launcher);
            }



            // One listener serves the list: each bind replaces the one the previous bind added.
            lista_noticias.removeOnItemTouchListener(escucha_filas);
            // The position given to onItemClick is the tapped row in this adapter, so mArrayList,
            // which is this adapter's list, gives its data.
            lista_noticias.addOnItemTouchListener(escucha_filas = new RecyclerItemClickListener(context, lista_noticias ,new RecyclerItemClickListener.OnItemClickListener() {
                @Override public void onItemClick(View view, int position) {

                        Log.e("ID-->",""+mArrayList.get(position).getId_noticia());

                    // tipo 1 opens the news detail. Any other value opens the article detail. Both
                    // get the same id, tag and back stack name.
                    if (mArrayList.get(position).getTipo() == 1){

                    // replace with addToBackStack lets Back return to this fragment, and its
                    // onCreateView then runs again and makes a new request.
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentNoticiaExtendida fragment = new FragmentNoticiaExtendida();

                    fragment.id_noticia=mArrayList.get(position).getId_noticia();

                    manager.beginTransaction()
                            .replace(R.id.content_main, fragment, "NOTICIA_EXTENDIDA")
                            .addToBackStack("menu_fragment")
                            .commit();

                    } else {

                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        FragmentArticuloExtendido fragment = new FragmentArticuloExtendido();

                        fragment.id_articulo=mArrayList.get(position).getId_noticia();

                        manager.beginTransaction()
                                .replace(R.id.content_main, fragment, "NOTICIA_EXTENDIDA")
                                .addToBackStack("menu_fragment")
                                .commit();

                    }


                }

                // Long presses do nothing.
                @Override public void onLongItemClick(View view, int position) {

                }
            })
            );
        }

        @Override
        public int getItemCount() {
            return mArrayList.size();
        }
    }

    /**
     * Downloads one row's picture on a background thread, saves it to the cache file that
     * onBindViewHolder checks, and sets it on the UI thread if the view still shows that row.
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {

        String url = "";
        ClaseNoticia item;
        ImageView ImagenItem=null;

        public CargarImagenTask(String url, ClaseNoticia mArrayItem, ImageView imageView) {
            this.url = url;
            this.item = mArrayItem;
            ImagenItem=imageView;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download, so the row shows the app icon while it
            // waits.
            ImagenItem.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;

            boolean continuar=true;

            try {
                // A malformed url throws MalformedURLException, an IOException, which is caught
                // below and leaves bitmap null.
                URL url_img = new URL(url);
                Log.e("URL_IMAGEN_DESCARGAR-->",""+url);

                if(url.equals("nulo")){continuar=false;Log.e("COGEMOS NO_IMAGEN","");}else{

                    HttpURLConnection connection = (HttpURLConnection) url_img.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();

                    // decodeStream returns null for data that is not an image, and then nothing is
                    // written to the cache.
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Se guarda la imagen descargada en la caché para no volver a descargarla
            if (continuar && bitmap != null) {
                // Same name as onBindViewHolder derives, so the next bind of this row finds the
                // file and skips the download.
                String nombre_imagen_producto = item.getImagen_noticia().substring(item.getImagen_noticia().lastIndexOf('/') + 1);


                File file = new File(context.getCacheDir(), "P_" + nombre_imagen_producto); // the File to save to
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    // The picture is re-encoded as JPEG at quality 100 whatever format was
                    // downloaded. BitmapFactory detects the format from content, so a file named
                    // .png still decodes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                    bos.flush();

                    bos.close();

                } catch (FileNotFoundException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                } catch (IOException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                }

            }

            // The bitmap is returned even when saving failed, so the row still shows it.
            return bitmap;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread. A null bitmap replaces the placeholder with an empty image,
            // unless the view has since been bound to another row.
            if (url.equals(ImagenItem.getTag())) {
                ImagenItem.setImageBitmap(bitmap);
            }

        }
    }

    /**
     * Parses a JSON array whose elements each need id, titular, imagen, fecha and tipo; a missing
     * key throws JSONException for the caller to handle. A reply that is not an array throws
     * before the list is cleared; an element that fails throws after clearing, with the earlier
     * elements already added.
     */
    private void rellenarDatosNoticias(String jsonReaded) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonReaded);

        Log.e("JSON_LENGTH-->",""+jsonArray.length());

        arrayNoticias.clear();

        JSONObject jsonobject = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonobject = jsonArray.getJSONObject(i);

            ClaseNoticia item = new ClaseNoticia();
            item.setId_noticia((jsonobject.getString("id")));

            item.setTitulo_noticia(jsonobject.getString("titular"));
            // An empty image field becomes "nulo", which the adapter shows as the app icon without
            // a download.
            if(jsonobject.getString("imagen").equals("")){
                item.setImagen_noticia("nulo");
            }else{
                item.setImagen_noticia(jsonobject.getString("imagen"));

            }
            item.setFecha_noticia(jsonobject.getString("fecha"));
            // getInt also accepts a numeric string, so "tipo":"1" and "tipo":1 both give 1; text
            // that is not a number throws.
            item.setTipo(jsonobject.getInt("tipo"));


            arrayNoticias.add(item);


        }

        // Each fill sets a new adapter, which makes the list redraw from the start;
        // notifyDataSetChanged then changes nothing more.
        mAdapter = new NoticiaAdapter(arrayNoticias);
        lista_noticias.setAdapter(mAdapter);

        Log.e("ARRAY_COUNT-->",""+arrayNoticias.size());
        mAdapter.notifyDataSetChanged();


    }

    private void initViews() {
        // Tells the RecyclerView that its own size does not depend on how many rows it holds.
        lista_noticias.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        lista_noticias.setLayoutManager(manager);
    }




}
