/*
 * Uploads a video-tuit. The caller sets url_video to a local file path before the fragment is
 * shown, and onCreateView plays that file and pre-fills the name from the saved user. publicar
 * checks both fields, reads the whole file into a multipart body and posts it to
 * subirVideoTuit.php through the shared queue. A reply containing NOK shows the server's message;
 * any other reply is split on "#", and its id and file name go to FragmentRevisarVideoTuit, which
 * replaces this screen.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beldevik.funseco.ClasesAux.Constantes;
import com.beldevik.funseco.ClasesAux.PeticionSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Publishes a recorded or chosen video-tuit: shows the video at url_video, a local file path set by
 * the caller before the view is created, asks for its title and the author's name, and uploads the
 * file with both as a multipart POST. On OK the review screen opens with the new video's id.
 */
public class FragmentPublicarVideoTuit extends Fragment {

    /**
     * Read in onCreateView and in publicar, so it must be set before the fragment's view is
     * created.
     */
    public String url_video = "";

    View rootView;
    Context context;
    EditText campo_titulo, campo_nombre;
    ProgressBar carga;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_publicar_videotuit, container, false);
        context = getActivity();

        VideoView video = (VideoView) rootView.findViewById(R.id.myvideoview);
        // The chosen file starts playing at once, so the user can check it while filling in the
        // fields.
        video.setVideoPath(url_video);
        video.start();

        campo_titulo = (EditText) rootView.findViewById(R.id.editText_titulo);
        campo_nombre = (EditText) rootView.findViewById(R.id.edittext_nombreyapellidos);
        carga = (ProgressBar) rootView.findViewById(R.id.progreso);

        // Filled from the logged-in user, when there is one.
        SharedPreferences prefs = context.getSharedPreferences("MisDatos", 0);
        // The two parts are joined with a space and trimmed, so a first name with no surname gives
        // the name alone and nothing saved gives an empty field.
        campo_nombre.setText((prefs.getString("Nombre", "") + " " + prefs.getString("Apellidos", "")).trim());

        Button boton_publicar = (Button) rootView.findViewById(R.id.btn_publicar);
        boton_publicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publicar();
            }
        });
        return rootView;
    }

    private void publicar() {
        final String titulo = campo_titulo.getText().toString().trim();
        final String nombre = campo_nombre.getText().toString().trim();
        // Both fields are checked after trimming, so a field holding only spaces counts as empty.
        if (titulo.length() == 0 || nombre.length() == 0) {
            Toast.makeText(context, "Por favor, rellena todos los campos", Toast.LENGTH_LONG).show();
            return;
        }
        final File fichero = new File(url_video);
        final byte[] cuerpo;
        try {
            // The body is built before the spinner shows, so a missing or unreadable file only
            // shows a message and nothing is sent.
            cuerpo = cuerpoMultipart(titulo, nombre, fichero);
        } catch (IOException e) {
            Toast.makeText(context, "No se ha encontrado el video-tuit", Toast.LENGTH_LONG).show();
            return;
        }
        carga.setVisibility(View.VISIBLE);

        StringRequest peticion = new StringRequest(Request.Method.POST, Constantes.url_base + "subirVideoTuit.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        carga.setVisibility(View.GONE);
                        // "OK#id#fichero" or "NOK#message"
                        String[] separado = response.split("#");
                        // separado[1] is the text after the first "#", the server's message in a
                        // NOK#message reply.
                        if (response.contains(Constantes.NOK)) {
                            Toast.makeText(context, separado[1], Toast.LENGTH_LONG).show();
                        } else {
                            // Any other reply is read as OK#id#fichero: separado[1] is the new
                            // video's id and separado[2] its stored file name.
                            FragmentRevisarVideoTuit revisar = new FragmentRevisarVideoTuit();
                            revisar.idVideo = separado[1];
                            revisar.fichero = separado[2];
                            revisar.titulo = titulo;
                            revisar.nombre = nombre;
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            // The review screen replaces this form, and this transaction isn't
                            // added to the back stack.
                            fragmentManager.beginTransaction().replace(R.id.content_main, revisar, "REVISAR").commit();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("SUBIR_VIDEO-->", "" + error.getMessage());
                        carga.setVisibility(View.GONE);
                        Toast.makeText(context, "ERROR EN LA PETICION", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public String getBodyContentType() {
                // The boundary must be the same LIMITE that separates the parts in
                // cuerpoMultipart, or the server can't split the body.
                return "multipart/form-data; boundary=" + LIMITE;
            }

            @Override
            public byte[] getBody() {
                // The bytes were built once in publicar, so sending the request reads no file.
                return cuerpo;
            }
        };
        // An upload takes longer than Volley's default timeout, and a retry would upload it twice.
        peticion.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1f));
        PeticionSingleton.getInstance(context).addToRequestQueue(peticion);
    }

    /**
     * Each part opens with "--" and this string, and the body closes with "--", this string and
     * "--".
     */
    private static final String LIMITE = "----FunsecoVideoTuit";

    private static byte[] cuerpoMultipart(String titulo, String nombre, File fichero) throws IOException {
        ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
        // Two text parts, titulo and nombre, come first, then the header of the video part named
        // after the file, all encoded as UTF-8.
        cuerpo.write(("--" + LIMITE + "\r\nContent-Disposition: form-data; name=\"titulo\"\r\n\r\n" + titulo + "\r\n"
                + "--" + LIMITE + "\r\nContent-Disposition: form-data; name=\"nombre\"\r\n\r\n" + nombre + "\r\n"
                + "--" + LIMITE + "\r\nContent-Disposition: form-data; name=\"video\"; filename=\"" + fichero.getName() + "\"\r\n"
                + "Content-Type: video/mp4\r\n\r\n").getBytes("UTF-8"));
        // The file is copied in 8 KB chunks into memory, so the whole video ends up in one byte
        // array; a 25 MB recording makes a body just over 25 MB.
        InputStream entrada = new FileInputStream(fichero);
        byte[] buffer = new byte[8192];
        int leidos;
        while ((leidos = entrada.read(buffer)) != -1) {
            cuerpo.write(buffer, 0, leidos);
        }
        entrada.close();
        // The CRLF ends the file data and the closing boundary then ends the body.
        cuerpo.write(("\r\n--" + LIMITE + "--\r\n").getBytes("UTF-8"));
        return cuerpo.toByteArray();
    }
}
