/*
 * Shows a scrollable list of video posts read from a server JSON array, and lets the user publish,
 * vote on, sort and open them. onCreateView and onResume both fetch the list with Volley. A good
 * reply goes through rellenarDatosNoticias into arrayVideos and is saved to videotuits.json, while
 * a failed request, or Constantes.checkInternet returning false, reads that file instead.
 * VideoAdapter binds rows straight from arrayVideos, so sorting or clearing that list and
 * notifying the adapter is how the screen changes, and CargarImagenTask fetches missing thumbnails
 * into the cache directory. Votes are kept in the MisVotos preferences under IdVideo_<id>, which
 * picks the like colour and whether a tap votes or unvotes. A gallery pick is turned into a file
 * path by getPath, and onActivityResult checks its length and size before
 * FragmentPublicarVideoTuit opens.
 */
package com.beldevik.funseco;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentVideoTuit extends Fragment {
    /**
     * The MisDatos preferences hold the mostrar_aviso flag for the Samsung warning. editor is the
     * writer used to store it.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * The MisVotos preferences hold one IdVideo_<id> entry for each video voted on from this
     * device. editor_votos adds or removes those entries after the server accepts a vote.
     */
    SharedPreferences preferences_votacion;
    SharedPreferences.Editor editor_votos;

    AppCompatButton add_video;
    /**
     * Loading panel. It is visible when the view is created and before each vote request, and the
     * load and vote outcomes below hide it.
     */
    LinearLayout cargando;
    AppCompatImageView ico_videotuit;
    AppCompatButton btn_ordenar,btn_instrucciones;
    Context context;
    View rootView;
    SharedPreferences prefs = null;
    /**
     * Both storage permissions must be granted before the gallery picker opens. hasPermissions
     * checks them as one set.
     */
    String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    /**
     * Request code shared by the permission request and the picker intent. onActivityResult reacts
     * only to this value.
     */
    private static final int SELECT_VIDEO = 3;

    /**
     * Name of the file that gets the last list reply that parsed, and that every offline or error
     * path reads back.
     */
    String nombre_fichero_videos;

    RecyclerView lista_videos;
    /**
     * The single list that every load fills and both comparators sort in place. The adapter holds
     * this same object, not a copy.
     */
    private ArrayList<ClaseVideo> arrayVideos = new ArrayList<>();
    /**
     * Stays null until the first non-empty load. Each later non-empty load replaces it with a new
     * adapter over the same list.
     */
    private VideoAdapter mAdapter;
    private ProgressBar progressBar;

    /**
     * Counts taps on the sort button. Its parity chooses the order for the next tap, and a reload
     * does not reset it.
     */
    int pulsaciones_order = 0;

    /**
     * Set in onCreateView and read again by onResume, which relies on onCreateView having run
     * first.
     */
    String url_videotuits = "";
    /**
     * Path of the last gallery pick. It is reset to an empty string whenever the pick is refused.
     */
    String selectedPath = "";

    /**
     * Runs each time the view is built. It inflates the layout, wires the publish, sort and
     * instructions buttons, and starts the first list load. initViews gives the RecyclerView its
     * layout manager before the synchronous offline branch at the end can fill it. The method also
     * sets url_videotuits and nombre_fichero_videos, which onResume reuses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
         /*MANEJAR PREFERENCIAS*/
        rootView = inflater.inflate(R.layout.fragment_videotuit, container, false);
        // The hosting activity serves as context for every dialog, toast, preference file and
        // request here, and the adapter and image task use it too.
        context = getActivity();
        setHasOptionsMenu(true);


        preferences = context.getSharedPreferences("MisDatos",
                Context.MODE_PRIVATE);
        editor = preferences.edit();

        preferences_votacion = context.getSharedPreferences("MisVotos",
                Context.MODE_PRIVATE);
        editor_votos = preferences_votacion.edit();



        cargando = (LinearLayout) rootView.findViewById(R.id.linear_cargando);
        cargando.setVisibility(View.VISIBLE);

        ico_videotuit = (AppCompatImageView) rootView.findViewById(R.id.ico_videotuit);
        ico_videotuit.setColorFilter(Color.parseColor("#FFFFFF"));

        lista_videos = (RecyclerView)rootView.findViewById(R.id.lista_videos);
        initViews();

        add_video = (AppCompatButton)rootView.findViewById(R.id.btn_addvideo);
        // The publish dialog offers three paths: record with Camera2VideoFragment, pick a video
        // from the gallery, or cancel.
        add_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new android.support.v7.app.AlertDialog.Builder(context)
                        .setTitle("Publicar Video-Tuit")
                        .setIcon(R.drawable.ico_videotuit)
                        .setMessage(R.string.publicar)
                        .setPositiveButton("Grabar nuevo", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The recording warning is only considered when Build.MANUFACTURER
                                // equals "samsung" exactly, case included. Every other device goes
                                // straight to the camera fragment.
                                if(Build.MANUFACTURER.equals("samsung")){
                                    // mostrar_aviso defaults to true, so the warning appears on
                                    // every recording tap until the neutral button is pressed
                                    // once.
                                    boolean mostrarAviso = preferences.getBoolean("mostrar_aviso", true);
                                    if (mostrarAviso){
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setMessage("Algunos dispositivos Samsung graban de forma incorrecta, si es su caso, le recomendamos que seleccione un video desde la galería.")
                                                .setTitle("Dispositivos Samsung").setCancelable(false)
                                                .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                        Fragment fragment = new Camera2VideoFragment();
                                                        // The camera fragment replaces the content area
                                                        // under tag CAMERA without addToBackStack, unlike
                                                        // the publish and extended-video screens opened
                                                        // further down.
                                                        fragmentManager.beginTransaction().replace(R.id.content_main, fragment,"CAMERA").commit();
                                                    }
                                                })
                                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                })
                                                .setNeutralButton("No volver a mostrar", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // The flag is written before the transaction
                                                        // replaces this fragment, so the choice is kept for
                                                        // later taps.
                                                        editor.putBoolean("mostrar_aviso", false);
                                                        editor.apply();
                                                        editor.commit();
                                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                        Fragment fragment = new Camera2VideoFragment();
                                                        fragmentManager.beginTransaction().replace(R.id.content_main, fragment,"CAMERA").commit();
                                                    }
                                                });
                                        builder.show();
                                    }else {
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                        Fragment fragment = new Camera2VideoFragment();
                                        fragmentManager.beginTransaction().replace(R.id.content_main, fragment,"CAMERA").commit();
                                    }


                                }else {
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                    Fragment fragment = new Camera2VideoFragment();
                                    fragmentManager.beginTransaction().replace(R.id.content_main, fragment,"CAMERA").commit();
                                }



                            }
                        })
                        .setNegativeButton("Seleccionar de galería", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Seleccionar de galería
                                boolean permisos_ok = hasPermissions(context,PERMISSIONS);
                                // With any permission missing, the tap only asks for the
                                // permissions, with SELECT_VIDEO as the request code, and the
                                // picker is not opened on this tap.
                                if(!permisos_ok){
                                    requestPermissions(PERMISSIONS,SELECT_VIDEO);
                                }else {
                                    Intent intent = new Intent();
                                    intent.setType("video/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent, "Selecciona un video"), SELECT_VIDEO);
                                }
                            }
                        })
                        .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

        });

        btn_ordenar = (AppCompatButton)rootView.findViewById(R.id.btn_ordenar);

        btn_ordenar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Even press counts sort by fecha_video and odd ones by likes, so each tap
                // switches between the two orders. mAdapter is only set after a non-empty list has
                // loaded, so before that there are no rows to redraw.
                if ((pulsaciones_order % 2) == 0) {

                    // Sorting arrayVideos in place also reorders the adapter's rows, because the
                    // adapter reads this same list.
                    Collections.sort(arrayVideos, new FechaNameComparator());
                    btn_ordenar.setText("Más actual");
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                } else {

                    Collections.sort(arrayVideos, new VotadoNameComparator());
                    btn_ordenar.setText("Más votados");
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                }


                pulsaciones_order++;
            }
        });

        btn_instrucciones = (AppCompatButton)rootView.findViewById(R.id.btn_instrucciones);

        btn_instrucciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setCancelable(false) means only the button closes the dialog. Its handler can
                // stay empty because a dialog button dismisses the dialog by default.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setMessage(getResources().getString(R.string.aviso_uso_texto)).setCancelable(false).setNegativeButton(getResources().getString(R.string.aceptar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                final android.support.v7.app.AlertDialog alert_instrucciones = builder.create();
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // The window's current attributes are copied so that only width and height change.
                // Both are set to MATCH_PARENT to fill the screen.
                lp.copyFrom(alert_instrucciones.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                alert_instrucciones.show();
                // The attributes are set after show(), so they act on the window as it is shown.
                alert_instrucciones.getWindow().setAttributes(lp);

            }
        });



        // Both the URL and the file name are set before the connectivity check. Every later reload
        // in onResume uses these same values.
        url_videotuits = Constantes.url_base + "json_videotuits.php";
        nombre_fichero_videos = "videotuits.json";
        // With a connection the list comes from the server. Without one, the saved copy is read at
        // once and no request is sent.
        if (Constantes.checkInternet(context)) {

            // A GET for the whole list. Its listeners run later, after onCreateView has already
            // returned with the loading panel showing.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url_videotuits,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                String respuesta = response.toString();

                                    // A reply equal to Constantes.NOK, ignoring case, is only
                                    // logged. The rows and the saved file stay as they were.
                                    if (respuesta.equalsIgnoreCase(Constantes.NOK))
                                    {
                                        Log.e("RESPUESTA-->", ""+respuesta);
                                    }
                                    else {
                                        Log.e("RESPUESTA-->", ""+respuesta);
                                        // The reply is saved once it parses, so the offline file
                                        // always holds the last reply that filled the list.
                                        rellenarDatosNoticias(respuesta);
                                        Constantes.guardaFichero(nombre_fichero_videos, respuesta, context);
                                        cargando.setVisibility(View.GONE);
                                    }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                cargando.setVisibility(View.GONE);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Any Volley error falls back to the last saved reply. An IOException from
                        // leerFichero shows the connection error toast instead.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                String respuesta = Constantes.leerFichero(nombre_fichero_videos, context);
                                rellenarDatosNoticias(respuesta);
                                cargando.setVisibility(View.GONE);
                                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
                            } catch (IOException e) {
                                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                                cargando.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
                // Volley's own response cache is off for this request, so each load asks the
                // server. The offline copy is the app's file, not Volley's cache.
                stringRequest.setShouldCache(false);
            // The request is handed to the queue from PeticionSingleton and completes
            // asynchronously.
            PeticionSingleton.getInstance(context).addToRequestQueue(stringRequest);

        } else {
            // Offline path. It does the same parse as the error listener, but synchronously during
            // view creation.
            try {
                String respuesta = Constantes.leerFichero(nombre_fichero_videos, context);
                rellenarDatosNoticias(respuesta);
                cargando.setVisibility(View.GONE);
                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This toast follows whichever toast the try block showed, so offline the user sees
            // two messages in a row.
            Toast.makeText(context, "No hay conexión a internet", Toast.LENGTH_LONG).show();
        }

        return rootView;
    }
    /**
     * Returns false at the first permission that is not granted, and true only when all are
     * granted. An empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions){
        for (String permission : permissions){
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * Turns a picked Uri into a filesystem path, or null when it cannot. From KitKat on, document
     * Uris are handled by provider authority. Other content Uris are queried for their _data
     * column, and file Uris give their own path. A document Uri from any other provider, or an
     * external-storage document on a non-primary volume, leaves the if-chain and returns null.
     */
    public static String getPath(Context context, Uri uri ) {
        // DocumentsContract exists from API 19 on. On older versions the && stops before
        // isDocumentUri is called.
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        Uri contentUri = null;
        // Uri is different in versions after KITKAT (Android 4.4)
        if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Example: the document id "primary:DCIM/clip.mp4" splits into "primary" and
                // "DCIM/clip.mp4", which gives the external storage directory plus
                // "/DCIM/clip.mp4".
                final String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // Example: id "1234" is appended to the public_downloads Uri as its last segment,
                // and that row is then queried for _data.
                final String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a long and appended to public_downloads. A
                // non-numeric id gives no path.
                try {
                    return getDataColumn(context,
                            ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)),
                            null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (isMediaDocument(uri)) {
                // Example: "video:42" picks the video media table and looks up the row whose _id
                // is "42". A type other than image, video or audio leaves contentUri null.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                final String[] selectionArgs = new String[] {
                        split[1]
                };
                return getDataColumn(context, contentUri, "_id=?", selectionArgs);
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A content Uri that is not a document Uri, or any content Uri before KitKat, is asked
            // directly for its _data column.
            return getDataColumn(context, uri, null, null);
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already carries the path.
            return uri.getPath();
        }
        return null;
    }
    /**
     * Queries only the _data column and returns the first row's value. It returns null when the
     * query gives no cursor or no rows. The finally block closes the cursor on every exit,
     * including a throw from getColumnIndexOrThrow when the provider lacks that column.
     */
    public static String getDataColumn(Context context, Uri uri,
                                       String selection, String[] selectionArgs){
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
    /**
     * The constant's equals is called with the authority, so a Uri whose authority is null gives
     * false instead of throwing. The two checks below work the same way.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Acts only on a successful SELECT_VIDEO result that carries data, so a cancelled pick does
     * nothing. The Uri becomes a path, and the file must have a readable duration, last at most 40
     * seconds and weigh at most 100 whole megabytes. Only then is FragmentPublicarVideoTuit opened
     * with that path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri selectedImageUri;
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_VIDEO && data != null) {
            Log.e("SELECT_VIDEO-->", "GALLERY");
            selectedImageUri = data.getData();
            Log.e("selectedImageUri-->", ""+selectedImageUri);
            selectedPath = getPath(context, selectedImageUri);
            Log.e("selectedPath-->", ""+selectedPath);
            // A pick that gives no file path is refused.
            if (selectedPath == null) {
                Toast.makeText(context, "No se ha podido leer el video.", Toast.LENGTH_LONG).show();
                selectedPath = "";
                return;
            }

            Uri selectedImageUriGallery = Uri.parse(selectedPath);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The path string from getPath is handed to the retriever, which reads the duration
            // from that file.
            retriever.setDataSource(selectedImageUriGallery.toString());
            //Obtenemos duración y tamaño para las restricciones.
            String tiempo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds, and integer division drops the fraction. For
            // example, "40999" gives 40 and passes, while "41000" gives 41 and is refused. A
            // missing value becomes 0 here, but it is refused below.
            int duracion = tiempo == null ? 0 : Integer.valueOf(tiempo) / 1000;

            File fileVIDEO = new File(selectedPath);
            // Counts whole megabytes, rounded down. For example, 105,906,175 bytes gives 100 and
            // passes, while 105,906,176 bytes (101 × 1,048,576) gives 101 and is refused. A path
            // with no file behind it has length 0.
            long size_in_mb = fileVIDEO.length()/1024/1024;
            // A file with no duration cannot be held to the 40 s limit, so it is refused too.
            if (tiempo == null) {
                Toast.makeText(context, "No se ha podido leer el video.", Toast.LENGTH_LONG).show();
                selectedPath = "";
            } else if (duracion > 40){
                Toast.makeText(context, "La duración supera los 40 segundos.", Toast.LENGTH_LONG).show();
                selectedPath = "";
            }else if (size_in_mb > 100){
                Toast.makeText(context, "El tamaño supera los 100 MB.", Toast.LENGTH_LONG).show();
                selectedPath = "";
            }else {
                // The publish fragment receives the path through its url_video field, set before
                // the transaction. addToBackStack lets Back return to this list.
                selectedPath = getPath(context, selectedImageUri);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment fragment = new FragmentPublicarVideoTuit();
                ((FragmentPublicarVideoTuit) fragment).url_video = selectedPath;
                fragmentManager.beginTransaction().replace(R.id.content_main, fragment,"PUBLICAR").addToBackStack("menu_fragment").commit();
            }
            // The retriever is released on all four branches, after the checks have used it.
            // Since API 29 release() declares IOException.
            try {
                // Releases the retriever once the checks are done.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Parses a JSON array of video objects into arrayVideos and points the RecyclerView at it.
     * Every load path and both vote replies call it, and it runs on the main thread in each of
     * them. Each element must carry the keys id, nombre, titulo, fechaEnvio, fichero, likes and
     * thumbnail, all read with getString.
     */
    private void rellenarDatosNoticias(String respuesta) throws JSONException {
        // The text and every object in it are read before the list is cleared. A body that is
        // not a JSON array, or an object missing a key, throws here and leaves the current rows in
        // place.
        JSONArray jsonArray = new JSONArray(respuesta);
        Log.e("JSON_LENGTH-->", "" + jsonArray.length());
        ArrayList<ClaseVideo> leidos = new ArrayList<>();

        // An empty array only shows a toast. The list is cleared, and the adapter is not
        // replaced but told.
        if(jsonArray.length()!=0) {
            // Items keep the server's order. The order picked with the sort button is not
            // reapplied after a reload, and the button keeps its last label.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json_data = jsonArray.getJSONObject(i);
                ClaseVideo item = new ClaseVideo();

                // getString throws JSONException when a key is missing. That stops the loop
                // before the list is touched.
                item.setId_video(json_data.getString("id"));
                item.setNombre(json_data.getString("nombre"));
                item.setTitulo_video(json_data.getString("titulo"));
                item.setFecha_video(json_data.getString("fechaEnvio"));
                item.setFichero(json_data.getString("fichero"));
                item.setLikes(json_data.getString("likes"));
                item.setThumbnail(json_data.getString("thumbnail"));

                leidos.add(item);

            }
            arrayVideos.clear();
            arrayVideos.addAll(leidos);

            // This is where mAdapter becomes non-null, which the sort button, onResume and the
            // empty-array branch check for before notifying.
            mAdapter = new VideoAdapter(arrayVideos);
            lista_videos.setAdapter(mAdapter);
            Log.e("ARRAY_COUNT-->", "" + arrayVideos.size());
            mAdapter.notifyDataSetChanged();
        }else {
            arrayVideos.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            Toast.makeText(context, "No se han encontrado VideoTuits", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Binds each ClaseVideo to an item_videotuit row. It uses the enclosing fragment's context,
     * resources, vote preferences and loading panel, so it needs that fragment's fields.
     */
    public class VideoAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private ArrayList<ClaseVideo> mArrayList;


        /**
         * Keeps the list it is given, not a copy. rellenarDatosNoticias passes arrayVideos, so
         * sorting or clearing that list changes what this adapter shows.
         */
        public VideoAdapter(ArrayList<ClaseVideo> arrayList) {
            mArrayList = arrayList;

        }

        /**
         * Each row gets the display's full width in pixels and the height of R.dimen.alto_noticia,
         * with 10 px of padding on every side. These params replace the layout params inflated
         * from XML.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_videotuit, parent, false);

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth();
            itemView.setLayoutParams(new RecyclerView.LayoutParams(width, (int) getResources().getDimension(R.dimen.alto_noticia)));
            itemView.setPadding(10,10,10,10);
            return new MyViewHolder(itemView);
        }

        /**
         * Fills the texts, the like colour and the thumbnail, then sets click listeners for voting
         * and for opening the video. The listeners capture position, so they act on the index the
         * row had when it was bound.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            ClaseVideo mArray = mArrayList.get(position);
            holder.titulo_tuit.setText(mArray.getTitulo_video());
            // Only the text before the first space of the formatted date is shown. A formatted
            // value with no space is shown whole.
            String fecha = Constantes.formatearFecha(mArray.getFecha_video());
            String[] fecha_separada = fecha.split(" ");
            holder.fecha_tuit.setText(fecha_separada[0]);
            holder.propietario_tuit.setText(mArray.getNombre());
            holder.likes_tuit.setText(mArray.getLikes());


            // Every stored vote is logged on each bind. The like colour below depends only on
            // whether this video's key exists.
            Map<String,?> keys = preferences_votacion.getAll();
            List<String> llaves = new ArrayList<>();
            for(Map.Entry<String,?> entry : keys.entrySet()){
                Log.e("prefs values",entry.getKey() + ": " +
                        entry.getValue().toString().trim());
                llaves.add(entry.getValue().toString().trim());
            }
            //Cambiar color del like si lo he votado o no.
            if (preferences_votacion.contains("IdVideo_" + mArrayList.get(position).getId_video())){
                // colorPrimary marks a video voted on from this device, and colorAccent marks one
                // that is not.
                holder.btn_votar.setColorFilter(getResources().getColor(R.color.colorPrimary));
                holder.likes_tuit.setTextColor(getResources().getColor(R.color.colorPrimary));
            }else{
                holder.btn_votar.setColorFilter(getResources().getColor(R.color.colorAccent));
                holder.likes_tuit.setTextColor(getResources().getColor(R.color.colorAccent));
            }


            //IMAGEN MINIATURA
            final String url = mArray.getThumbnail().trim();
            // The row's thumbnail URL, so a download that ends after the row was reused is dropped.
            holder.imgThumbnail.setTag(url);
            // The cache file name is the text after the last '/'. For example,
            // ".../thumbs/abc.jpg" gives "abc.jpg", stored as P_abc.jpg in the cache directory.
            // With no '/', lastIndexOf returns -1 and the whole string is used.
            String fichero_imagen = mArray.getThumbnail().substring(mArray.getThumbnail().lastIndexOf('/') + 1);
            Log.e("URL_IMAGEN-->", ""+url);
            // The text "nulo" stands for no thumbnail and gets the launcher icon.
            if (!mArray.getThumbnail().equals("nulo")) {
                File f = new File(context.getCacheDir(), "P_" + fichero_imagen);
                // A cached file is decoded during binding, so no download starts for a thumbnail
                // that CargarImagenTask already saved.
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    holder.imgThumbnail.setImageBitmap(bitmap);
                } else {
                    // The old bitmap is cleared first, so a reused row does not show another
                    // video's image. With no active network the row stays blank and no download
                    // starts.
                    holder.imgThumbnail.setImageBitmap(null);
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        if (mArray.getThumbnail() != "nulo")
                            new CargarImagenTask(url, mArray, holder.imgThumbnail).execute();
                        else
                            holder.imgThumbnail.setImageResource(R.mipmap.ic_launcher);
                    }
                }
            }
            else
                holder.imgThumbnail.setImageResource(R.mipmap.ic_launcher);
            //VOTAR
            holder.btn_votar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The preference is read again at tap time, so a vote made since the row was
                    // bound is seen here and the tap offers to cancel it.
                    if (preferences_votacion.contains("IdVideo_" + mArrayList.get(position).getId_video())){
                        new android.support.v7.app.AlertDialog.Builder(context)
                                .setTitle("Cancelar Voto")
                                .setIcon(R.drawable.ico_like)
                                .setMessage(R.string.no_votar)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The panel covers the list until the reply. The success
                                        // and NOK branches and the file-read failure branch hide
                                        // it again.
                                        cargando.setVisibility(View.VISIBLE);


                                        // The video id travels in the URL query of a POST request.
                                        String url_desvotar = Constantes.url_base + "desVotarVideoTuit.php?idvideo="+mArrayList.get(position).getId_video();
                                        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_desvotar,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        try {
                                                            String respuesta = response.toString();

                                                            // Here failure means a reply that contains NOK
                                                            // anywhere. The list load instead compares the whole
                                                            // reply, ignoring case.
                                                            if (respuesta.contains(Constantes.NOK)) {
                                                                Log.e("VOTAR_ERROR-->", ""+respuesta);
                                                                cargando.setVisibility(View.GONE);
                                                            } else {
                                                                Log.e("VOTAR_SUCCESS-->", ""+respuesta);
                                                                cargando.setVisibility(View.GONE);
                                                                // The stored vote is removed before the reply is
                                                                // parsed, so the removal holds even if the reply
                                                                // then fails to parse.
                                                                String llave_votacion = "IdVideo_" + mArrayList.get(position).getId_video();
                                                                editor_votos.remove(llave_votacion);
                                                                editor_votos.apply();
                                                                editor_votos.commit();
                                                                // The reply body becomes the new list, so it goes
                                                                // through the same JSON array parse as a list load.
                                                                // A JSONException only prints its trace.
                                                                rellenarDatosNoticias(respuesta);
                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // On a request error the stored vote is left
                                                        // untouched, and the rows are refilled from the
                                                        // saved file, as on the list load error path.
                                                        try {
                                                            String respuesta = Constantes.leerFichero(nombre_fichero_videos, context);
                                                            rellenarDatosNoticias(respuesta);
                                                            cargando.setVisibility(View.GONE);
                                                            Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
                                                        } catch (IOException e) {
                                                            Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                                                            cargando.setVisibility(View.GONE);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                        );
                                        PeticionSingleton.getInstance(context).addToRequestQueue(stringRequest);



                                    }
                                })
                                .setNegativeButton("NO", null)
                                .show();
                    }else {
                        // Voting mirrors cancelling: the same panel and the same NOK test, but the
                        // key is written instead of removed.
                        new android.support.v7.app.AlertDialog.Builder(context)
                                .setTitle("VOTAR")
                                .setIcon(R.drawable.ico_like)
                                .setMessage(R.string.votar)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                       //Votar
                                        cargando.setVisibility(View.VISIBLE);


                                        String url_votar = Constantes.url_base + "votarVideoTuit.php?idvideo="+mArrayList.get(position).getId_video();
                                        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_votar,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        try {
                                                            String respuesta = response.toString();

                                                            if (respuesta.contains(Constantes.NOK)) {
                                                                Log.e("VOTAR_ERROR-->", ""+respuesta);
                                                                cargando.setVisibility(View.GONE);
                                                            } else {
                                                                Log.e("VOTAR_SUCCESS-->", ""+respuesta);
                                                                cargando.setVisibility(View.GONE);
                                                                // The key is IdVideo_ plus the id, and the value is
                                                                // the bare id. For example, id "17" stores
                                                                // IdVideo_17 = "17". Only the key's presence decides
                                                                // the like colour and which dialog a tap opens.
                                                                String llave_votacion = "IdVideo_" + mArrayList.get(position).getId_video();
                                                                String llave_valor = mArrayList.get(position).getId_video();
                                                                editor_votos.putString(llave_votacion,llave_valor);
                                                                editor_votos.apply();
                                                                editor_votos.commit();
                                                                rellenarDatosNoticias(respuesta);
                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        try {
                                                            String respuesta = Constantes.leerFichero(nombre_fichero_videos, context);
                                                            rellenarDatosNoticias(respuesta);
                                                            cargando.setVisibility(View.GONE);
                                                            Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
                                                        } catch (IOException e) {
                                                            Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                                                            cargando.setVisibility(View.GONE);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                        );
                                        PeticionSingleton.getInstance(context).addToRequestQueue(stringRequest);

                                    }
                                })
                                .setNegativeButton("NO", null)
                                .show();

                    }

                }


            });

            //ABRIR VIDEO EN LA OTRA PANTALLA
            holder.vm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.e("ID-->",""+arrayVideos.get(position).getId_video());
                    // Opens the extended view with the row's fichero value as url_video.
                    // addToBackStack lets Back return here.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment fragment = new FragmentVideoTuitExtendido();
                    ((FragmentVideoTuitExtendido) fragment).url_video = arrayVideos.get(position).getFichero();
                    fragmentManager.beginTransaction().replace(R.id.content_main, fragment,"VIDEO_EXTENDIDO").addToBackStack("menu_fragment").commit();
                }
            });
        }

        /**
         * The count follows the shared list, so clearing arrayVideos and notifying leaves no rows.
         */
        @Override
        public int getItemCount() {
            return mArrayList.size();
        }


    }
    /**
     * Looks up each row view once, when the holder is created, so binding needs no further
     * lookups. vm is the whole row and takes the open-video click.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder  {
        public TextView titulo_tuit, fecha_tuit, propietario_tuit, likes_tuit;
        public AppCompatImageView btn_votar;
        public View vm;
        public ImageView imgThumbnail;


        public MyViewHolder(View view) {
            super(view);
            vm = view;
            titulo_tuit = (TextView) view.findViewById(R.id.titulo_video);
            fecha_tuit = (TextView) view.findViewById(R.id.fecha_publicacion);
            propietario_tuit = (TextView) view.findViewById(R.id.propietario);
            likes_tuit = (TextView) view.findViewById(R.id.likes_number);
            btn_votar = (AppCompatImageView)view.findViewById(R.id.btn_votar);
            imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);

        }

    }
    /**
     * All fields hold the raw strings from the server JSON, including likes and the date; sorting
     * compares the dates as text and the likes as numbers.
     */
    public class ClaseVideo {

        /**
         * id_video builds both the vote preference key and the idvideo query parameter of the vote
         * requests.
         */
        private String id_video;
        private String titulo_video;
        /**
         * fecha_video is compared as text by FechaNameComparator and passed through
         * Constantes.formatearFecha for display.
         */
        private String fecha_video;
        private String nombre;
        /**
         * fichero is passed to FragmentVideoTuitExtendido as its url_video.
         */
        private String fichero;
        /**
         * likes is shown as text but must parse as an int when sorting by votes.
         */
        private String likes;
        /**
         * thumbnail is downloaded as a URL unless it is "nulo", and its last path segment names
         * the cache file.
         */
        private String thumbnail;
        //Set & Get
        public String getThumbnail() { return thumbnail; }
        public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

        public String getLikes() { return likes; }
        public void setLikes(String likes) { this.likes = likes; }

        public String getId_video() {
            return id_video;
        }
        public void setId_video(String id_video) {
            this.id_video = id_video;
        }

        public String getTitulo_video() { return titulo_video; }
        public void setTitulo_video(String titulo_video) { this.titulo_video = titulo_video; }

        public String getFecha_video() {
            return fecha_video;
        }
        public void setFecha_video(String fecha_video) {
            this.fecha_video = fecha_video;
        }

        public String getNombre() { return nombre; }
        public void setNombre(String nombre) {
            this.nombre = nombre;
        }

        public String getFichero() {
            return fichero;
        }
        public void setFichero(String fichero) {
            this.fichero = fichero;
        }
    }
    /**
     * Fetches one thumbnail off the main thread and saves it as P_<name> in the cache directory,
     * so later binds read the file. It shows the image only if the row still belongs to this URL.
     * execute() runs these tasks one after another on AsyncTask's serial executor.
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {
        String url="";
        ClaseVideo item = null;
        ImageView ImagenItem = null;

        public CargarImagenTask(String url, ClaseVideo item, ImageView ImagenItem) {
            this.url = url;
            this.item = item;
            this.ImagenItem = ImagenItem;
        }

        @Override
        protected void onPreExecute() {
            // The launcher icon is the placeholder while the download runs.
            ImagenItem.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));
        }

        /**
         * Returns the decoded bitmap, or null when the URL, the connection or the decoding fails.
         * Failures are printed, not thrown.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap imagen = null;
            boolean hayImagen = true;
            try {
                // new URL throws MalformedURLException, an IOException subclass, for text that is
                // not a URL, so the catch below covers it.
                URL urlImagen = new URL(url);
                Log.e("URL_IMAGEN_DESCARGAR-->",""+url);
                if(url.equals("nulo")) {
                    hayImagen = false;
                    Log.e("COGEMOS NO_IMAGEN","");
                }
                else {
                    HttpURLConnection conexion = (HttpURLConnection) urlImagen.openConnection();
                    conexion.setDoInput(true);
                    conexion.connect();
                    InputStream input = conexion.getInputStream();
                    // decodeStream gives null for data it cannot decode, and then nothing is
                    // saved.
                    imagen = BitmapFactory.decodeStream(input);
                    input.close();
                    conexion.disconnect();
                    hayImagen = true;
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            //Guardamos la imagen
            if(hayImagen && imagen != null) {
                // Uses the same naming as onBindViewHolder, so the saved file is the one the next
                // bind looks for. For example, ".../abc.jpg" is saved as P_abc.jpg.
                String nombre = item.getThumbnail().substring(item.getThumbnail().lastIndexOf('/') + 1);
                File f = new File(context.getCacheDir(), "P_" + nombre);
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    // The image is re-encoded as JPEG at quality 100 whatever its source format,
                    // so the file on disk is not the downloaded bytes.
                    imagen.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                } catch (IOException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                }
            }
            // The bitmap is returned even when saving failed, so the row can still show it.
            return imagen;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed download passes null, which clears the placeholder and leaves the image
            // empty. A row reused for another video meanwhile is left alone.
            if (url.equals(ImagenItem.getTag())) ImagenItem.setImageBitmap(bitmap);
        }
    }
    /**
     * Sets up a vertical list. It runs before any adapter is set.
     */
    private void initViews(){
        // Tells RecyclerView that its own size does not depend on how many rows it holds.
        lista_videos.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        lista_videos.setLayoutManager(layoutManager);
    }
    /**
     * Runs after onCreateView on first display and again whenever the fragment resumes, so on
     * first display the list is requested twice. Each reply replaces the rows through
     * rellenarDatosNoticias. The loading panel is not made visible here.
     */
    @Override
    public void onResume(){
        Log.e("ON","RESUME");
        super.onResume();
        // Emptying the list and notifying shows no rows until a reply or the saved file refills
        // them.
        arrayVideos.clear();
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        // The same online and offline paths as onCreateView, using the URL and file name that
        // method set.
        if (Constantes.checkInternet(context)) {

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url_videotuits,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                String respuesta = response.toString();

                                if (respuesta.equalsIgnoreCase(Constantes.NOK))
                                {
                                    Log.e("RESPUESTA-->", ""+respuesta);
                                }
                                else {
                                    Log.e("RESPUESTA-->", ""+respuesta);
                                    rellenarDatosNoticias(respuesta);
                                    Constantes.guardaFichero(nombre_fichero_videos, respuesta, context);
                                    cargando.setVisibility(View.GONE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                cargando.setVisibility(View.GONE);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                String respuesta = Constantes.leerFichero(nombre_fichero_videos, context);
                                rellenarDatosNoticias(respuesta);
                                cargando.setVisibility(View.GONE);
                                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
                            } catch (IOException e) {
                                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                                cargando.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
                stringRequest.setShouldCache(false);
            PeticionSingleton.getInstance(context).addToRequestQueue(stringRequest);

        } else {
            try {
                String respuesta = Constantes.leerFichero(nombre_fichero_videos, context);
                rellenarDatosNoticias(respuesta);
                cargando.setVisibility(View.GONE);
                Toast.makeText(context, "Información mostrada Offline", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(context, "No hay conexión a internet", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Used on even taps of the sort button. It reads the private fields directly, which Java
     * allows between inner classes of the same outer class.
     */
    public class FechaNameComparator implements Comparator<ClaseVideo> {
        public int compare(final ClaseVideo left, final ClaseVideo right) {
            // Newest first. The dates are compared as text, which is chronological for the
            // server's "yyyy-MM-dd HH:mm:ss".
            return right.fecha_video.compareTo(left.fecha_video);
        }
    }
    /**
     * Used on odd taps. Compared as numbers, "10" comes before "9", which text order would
     * reverse. A likes value that is not an int throws NumberFormatException out of
     * Collections.sort in the button handler.
     */
    public class VotadoNameComparator implements Comparator<ClaseVideo> {
        public int compare(final ClaseVideo left, final ClaseVideo right) {
            // Most likes first, compared as numbers.
            return Integer.valueOf(right.likes).compareTo(Integer.valueOf(left.likes));
        }
    }
    /**
     * Declares callbacks for a click and a long click on a row, each given that row's position.
     */
    public interface ClickListener {

        void onPositionClicked(int position);

        void onLongClicked(int position);
    }


}
