/*
 * Shows a video-tuit for review and lets the user confirm it or delete it within a two-minute
 * window. The caller must fill the public fields before the view is created: onCreateView reads
 * fichero to build the stream address and titulo and nombre for the labels, and the delete request
 * later reads idVideo and fichero. One CountDownTimer is shared by all the exits. Each button path
 * cancels it before putting FragmentInicio in place, and if it runs out it does that replacement
 * itself. Deletion is a form POST queued through PeticionSingleton, while onActivityResult and
 * getPath check a picked video against length and size limits.
 */
package com.beldevik.funseco;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.beldevik.funseco.ClasesAux.Constantes;
import com.beldevik.funseco.ClasesAux.PeticionSingleton;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FragmentRevisarVideoTuit  extends Fragment   {
    View rootView;
    VideoView myvideoview;
    private Button buttonConfirmar, buttonEliminar;
    TextView  textView_titulo, textView_nombreyapellidos, textViewTimer;
    Context context;
    CountDownTimer myCountDownTimer;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    AppCompatImageView ico_videotuit;

    /**
     * Storage read and write permissions, checked and requested together when the view is created.
     */
    String PERMISSIONS[] = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Returns false at the first permission not granted and true only when every one is; an empty
     * list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * onCreateView rebuilds url_video from fichero, so any value placed here beforehand is
     * overwritten.
     */
    public String url_video = "";
    public String idVideo = "";
    public String fichero = "";
    public String nombre = "";
    public String titulo = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Locks the host activity to portrait; nothing in this fragment resets it when the
        // fragment leaves.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Obtenemos la vista
        rootView = inflater.inflate(R.layout.fragment_revisar_videotuit, container, false);
        context = getActivity();

        setHasOptionsMenu(true);

        preferences = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // Asks only when at least one storage permission is missing; the answer comes back later
        // through the fragment's permission callback, and the screen goes on building without
        // waiting.
        if (!hasPermissions(context, PERMISSIONS)) {
            int MULTIPLE_PERMISSIONS = 3;
            requestPermissions(PERMISSIONS, MULTIPLE_PERMISSIONS);

        }



        // Uses fichero as it is at this moment, so changing fichero afterwards does not change the
        // video played.
        url_video = "http://www.videos.example/getfile_video.php?fr=/videotuits/" + fichero;

        textView_titulo = (TextView) rootView.findViewById(R.id.editText_titulo);
        textView_titulo.setText("Título: " + titulo);
        textView_titulo.setTypeface(null, Typeface.BOLD);

        textView_nombreyapellidos = (TextView) rootView.findViewById(R.id.edittext_nombreyapellidos);
        textView_nombreyapellidos.setText("Nombre: " + nombre);
        textView_nombreyapellidos.setTypeface(null, Typeface.BOLD);

        textViewTimer = (TextView) rootView.findViewById(R.id.textviewTimer);
        textViewTimer.setTypeface(null, Typeface.BOLD);

        // A 120000 ms window that ticks every 1000 ms. Every button path that leaves this screen
        // cancels it, so onFinish does not replace the fragment a second time; any other way out
        // cancels it in onDestroyView, and a view made again starts a new one.
        myCountDownTimer = new CountDownTimer(120000, 1000) {

            // Splits the remaining time into whole minutes and leftover seconds: at 95400 ms,
            // toMinutes gives 1 and toSeconds gives 95, so 95 − 60 = 35 and the label reads 1 min
            // y 35 s.
            public void onTick(long millisUntilFinished) {
                //tiempo restante en milisegundos que asignaremos a nuestro TextView
                textViewTimer.setText(String.format("Dispones de %d min y %d s para eliminar el video-tuit directamente",
                        TimeUnit.MILLISECONDS.toMinutes( millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds( millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            // Runs only if no button path has cancelled the timer first; it puts the start screen
            // in the content area under the tag INICIO, the same step the buttons take.
            public void onFinish() {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                FragmentInicio fi = new FragmentInicio();
                fragmentManager.beginTransaction().replace(R.id.content_main, fi, "INICIO").commit();


            }
        }.start();

        ico_videotuit = (AppCompatImageView) rootView.findViewById(R.id.ico_videotuit);
        ico_videotuit.setColorFilter(Color.parseColor("#FFFFFF"));

        if (url_video == null && url_video.equals("")) {
            Toast.makeText(context, "No se ha encontrado el video-tuit", Toast.LENGTH_LONG).show();
        } else {
            // Streams from the address with standard play controls; anything thrown while setting
            // this up is only logged, and the screen stays up.
            try {
                VideoView video = (VideoView) rootView.findViewById(R.id.myvideoview);
                MediaController mediacontroller = new MediaController(context);
                mediacontroller.setAnchorView(video);
                video.setMediaController(mediacontroller);
                video.setVideoURI(Uri.parse(url_video));
                video.requestFocus();
                video.start();

            } catch (Exception e) {
                Log.e("ERROR", "" + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }


        // Confirm sends nothing itself: it only shows a notice that cannot be dismissed without
        // its button, and that button ends the timer and goes back to the start screen.
        buttonConfirmar = (Button) rootView.findViewById(R.id.buttonConfirmar);
        buttonConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setMessage("Tu video se ha subido correctamente y será revisado para su publicación")
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                myCountDownTimer.cancel();

                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                FragmentInicio fi = new FragmentInicio();
                                fragmentManager.beginTransaction().replace(R.id.content_main, fi, "INICIO").commit();

                            }
                        });

                // Tints the icon drawable with the accent colour before it is set as the dialog
                // icon.
                DrawableCompat.setTint(getResources().getDrawable(R.drawable.ico_videotuit), getResources().getColor(R.color.colorAccent));

                // Setting Alert Dialog Icon Image
                alertDialogBuilder.setIcon(R.drawable.ico_videotuit);

                // Setting Alert Dialog Title
                alertDialogBuilder.setTitle("Video-Tuit subido correctamente");

                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });

        // Delete asks first in a dialog that back or outside taps cannot dismiss; both of its
        // buttons cancel the timer, so from then on only the user's choice or the server reply
        // changes the screen.
        buttonEliminar = (Button) rootView.findViewById(R.id.buttonDelete);
        buttonEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setMessage("¿Desea eliminar el VideoTuit y la información asociada?")
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Stops the countdown before the request goes out, so the timer
                                // cannot swap the screen while the reply is pending.
                                myCountDownTimer.cancel();

                                //borramos la peticion
                                String url = Constantes.url_base + "eliminarVideoTuit.php";

                                // This map feeds only the log line below; the POST body comes from
                                // getParams.
                                HashMap<String, String> params = new HashMap<>();
                                params.put("idvideo", idVideo);
                                params.put("fichero", fichero);

                                Log.e("PARAMS-->", "" + new JSONObject(params));


                                StringRequest stringRequest = new StringRequest
                                        (Request.Method.POST, url, new Response.Listener<String>() {

                                            // The reply is read as text around '#': one containing
                                            // the NOK marker counts as a failure and any other as
                                            // success, and in both cases the part after the first
                                            // '#' is shown, e.g. "X#mensaje" gives "mensaje". The
                                            // reply therefore needs a '#' for that part to exist.
                                            public void onResponse(String response) {

                                                if (response.contains(Constantes.NOK)) {
                                                    String[]salida = response.split("#");
                                                    Toast.makeText(context,""+salida[1],Toast.LENGTH_LONG).show();
                                                    Log.e("ERROR-->", "" + salida[1]);

                                                } else {
                                                    // Deleted: show the server message and return to the
                                                    // start screen, unless the user has left this one.
                                                    myCountDownTimer.cancel();

                                                    String[]salida = response.split("#");
                                                    Toast.makeText(context,""+salida[1],Toast.LENGTH_LONG).show();
                                                    Log.e("ERROR-->", "" + salida[1]);
                                                    // The toast and log above still run after the user
                                                    // has left; only the screen change needs the
                                                    // fragment to be attached, because getActivity would
                                                    // then return null.
                                                    if (!isAdded()) return;

                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                    FragmentInicio fi = new FragmentInicio();
                                                    fragmentManager.beginTransaction().replace(R.id.content_main, fi, "INICIO").commit();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            // On a network or HTTP error only a toast is shown;
                                            // the timer is already cancelled, so the screen stays
                                            // until the user leaves it.
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                VolleyLog.e("Error: ", error.getMessage());
                                                Toast.makeText(context, "ERROR EN LA PETICION ELIMINAR", Toast.LENGTH_LONG).show();
                                            }
                                        }) {
                                    // Volley sends this map as the form-encoded POST body, reading
                                    // idVideo and fichero when the request is sent.
                                    @Override
                                    protected Map<String, String> getParams() {
                                        //Creating parameters
                                        Map<String, String> params = new HashMap<String, String>();

                                        //Adding parameters
                                        params.put("idvideo", idVideo);
                                        params.put("fichero", fichero);

                                        //returning parameters
                                        return params;
                                    }
                                };
                                // Queued through PeticionSingleton, so the request outlives this
                                // dialog and may answer after the fragment is gone, which is why
                                // onResponse checks isAdded.
                                PeticionSingleton.getInstance(context).addToRequestQueue(stringRequest);

                            }
                        })
                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                myCountDownTimer.cancel();

                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                FragmentInicio fi = new FragmentInicio();
                                fragmentManager.beginTransaction().replace(R.id.content_main, fi, "INICIO").commit();



                            }
                        })
                        ;

                DrawableCompat.setTint(getResources().getDrawable(R.drawable.ico_videotuit), getResources().getColor(R.color.colorAccent));

                // Setting Alert Dialog Icon Image
                alertDialogBuilder.setIcon(R.drawable.ico_videotuit);

                // Setting Alert Dialog Title
                alertDialogBuilder.setTitle("Eliminar Video-Tuit");

                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myCountDownTimer.cancel();
    }

    /**
     * Handles only a successful pick with request code SELECT_VIDEO. A video over 40 s or over 100
     * MB, or one whose path or duration cannot be read, leaves selectedPath empty; otherwise
     * selectedPath holds the file path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_VIDEO) {
                System.out.println("SELECT_VIDEO");

                // getPath turns the picked content Uri into a file path through two MediaStore
                // queries; a null result means no path was found.
                final Uri videoUri = data.getData();
                selectedPath = getPath(videoUri);
                // A pick that gives no file path is refused.
                if (selectedPath == null) {
                    Toast.makeText(context,"No se ha podido leer el video.",Toast.LENGTH_LONG).show();
                    selectedPath = "";
                    return;
                }

                // Parsing the path and turning it back into text hands setDataSource the same path
                // string.
                Uri video = Uri.parse(selectedPath);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(video.toString());

                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration becomes 0 only so that the division below works; that case is
                // refused by the time check.
                int timeInmillisec = time == null ? 0 : Integer.parseInt(time);
                // Whole seconds, rounded down: 40999 ms gives 40, which still passes the limit of
                // 40.
                int duration = timeInmillisec / 1000;

                File file = new File(selectedPath);
                // Whole mebibytes, rounded down: a file of 100.9 MiB gives 100 and passes, and 101
                // MiB is the first size refused.
                long size = file.length() / 1024 / 1024;

                // A file with no duration cannot be held to the 40 s limit, so it is refused too.
                if (time == null) {
                    Toast.makeText(context,"No se ha podido leer el video.",Toast.LENGTH_LONG).show();
                    selectedPath = "";
                } else if (duration > 40){
                    Toast.makeText(context,"La duración supera los 40 segundos.",Toast.LENGTH_LONG).show();
                    selectedPath = "";
                } else if (size > 100) {
                    Toast.makeText(context,"El tamaño supera los 100 MB.",Toast.LENGTH_LONG).show();
                    selectedPath = "";
                } else {
                    // Accepted: the same lookup runs again and its path is kept, the value already
                    // computed above.
                    selectedPath = getPath(videoUri);
                }
                // Since API 29 release() declares IOException.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only a result returned under this request code is handled.
     */
    private static final int SELECT_VIDEO = 3;
    /**
     * Null before any pick, empty after a refused pick, and the file path after an accepted one.
     */
    private String selectedPath;

    /**
     * Takes column 0 of the first row for the given Uri as a document id and keeps only the part
     * after its last ':', so "video:42" becomes "42", and text with no ':' stays whole. That id
     * then selects the MediaStore video row whose DATA column gives the path.
     */
    public String getPath(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String document_id = cursor.getString(0);
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor.close();

        cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media._ID + " = ? ", new String[]{document_id}, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        cursor.close();

        return path;
    }
}
