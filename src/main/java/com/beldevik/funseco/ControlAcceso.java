/*
 * A login screen that checks the typed email and password locally, then POSTs them to the server's
 * controlAcceso.php through the shared Volley queue. A reply containing the Constantes.NOK marker
 * shows the server's message; any other reply must carry a user JSON object after a '#', whose
 * fields are written to the "MisDatos" preferences before the screen is replaced by
 * FragmentInicio. onCreateView must run before any click, because it sets the context, preferences
 * editor, views and endpoint URL that accionAceptar and its callbacks use.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.beldevik.funseco.ClasesAux.Constantes;
import com.beldevik.funseco.ClasesAux.PeticionSingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlAcceso extends Fragment {

    View rootView;
    Context context;
    ProgressBar carga;

    Button boton_aceptar;
    EditText campo_email, campo_password;

    /**
     * Stays empty until onCreateView appends the endpoint name to Constantes.url_base;
     * accionAceptar posts to whatever this holds.
     */
    private String feedurl = "";


    /**
     * Created once from prefs in onCreateView and reused by every successful login reply, so the
     * user fields land in the same "MisDatos" file that FragmentConfiguracion reads.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_acceso, container, false);
        context = getActivity();

        /* habilitar el menú de opciones */
        setHasOptionsMenu(true);

        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
        prefs = context.getSharedPreferences("MisDatos", 0);
        editor = prefs.edit();

        campo_email = (EditText) rootView.findViewById(R.id.editText_Usuario);
        campo_password = (EditText) rootView.findViewById(R.id.editText_Password);
        boton_aceptar = (Button) rootView.findViewById(R.id.botonAceptar);

        carga = (ProgressBar)rootView.findViewById(R.id.progreso);
        // Hidden until a submit; accionAceptar shows it and each of its outcomes sets it to GONE
        // again.
        carga.setVisibility(View.INVISIBLE);


        feedurl=Constantes.url_base + "controlAcceso.php";

        boton_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accionAceptar();
            }
        });

        return rootView;
    }

    private void accionAceptar() {

        carga.setVisibility(View.VISIBLE);
        // Final so the anonymous listener and the getParams override can capture both values.
        final String email, password;
        email = campo_email.getText().toString();
         password = campo_password.getText().toString();

        // A request is only sent when the email passes the pattern check and the password has at
        // least one character; otherwise one of the two messages below is shown.
        if(isValidEmail(email) && password.length()!=0){
            // This map and the JSONObject built from it exist only for the log line; the actual
            // POST body comes from getParams below.
            HashMap<String, String> parametrosPeticion = new HashMap<>();

            // la contraseña no se incluye en el log
            parametrosPeticion.put("email",email);

            JSONObject contacto = new JSONObject(parametrosPeticion);
            Log.e("PARAMS-->", "" + contacto);

            // Request a string response
            StringRequest stringRequest = new StringRequest(Request.Method.POST, feedurl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String contenido = response.toString();

                            // Uses contains rather than equality, so any reply that includes the
                            // marker counts as a failure; for a reply shaped "<marker>#message",
                            // split("#") gives the message at index 1 and that is what the toast
                            // shows.
                            if (contenido.contains(Constantes.NOK)) {
                                String[] separado = contenido.split("#");

                                Toast.makeText(context, separado[1], Toast.LENGTH_LONG).show();
                                carga.setVisibility(View.GONE);

                            } else {
                                // A success reply is expected as "<prefix>#<json>", so index 1
                                // holds the user object parsed below.
                                String[] separado = contenido.split("#");

                                carga.setVisibility(View.GONE);

                                // Procesemos el JSON
                                try {
                                    JSONObject datos_usuario = new JSONObject(separado[1]);

                                    // cargar usuario en shared preferences
                                    editor.putString("Id", datos_usuario.getString("Id"));
                                    editor.putString("Nombre", datos_usuario.getString("Nombre"));
                                    editor.putString("Apellidos", datos_usuario.getString("Apellidos"));
                                    // Drops any stored password key so that only Id, Nombre,
                                    // Apellidos and Email are kept after a login.
                                    editor.remove("Contrasena");
                                    editor.putString("Email", datos_usuario.getString("Email"));
                                    editor.apply();
                                    editor.commit();

                                    // mostrar mensaje de que ha accedido correctamente
                                    Toast toast = Toast.makeText(context, "Bienvenido " + datos_usuario.getString("Nombre"), Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "ERROR EN LA PETICION", Toast.LENGTH_LONG).show();
                                    // Returning here keeps the user on the login screen;
                                    // navigation below happens only once every field was read.
                                    return;
                                }

                                // Replaces whatever is in content_main with the start fragment,
                                // tagged "INICIO" so it can be found by tag later.
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentInicio inicio = new FragmentInicio();
                                fragmentManager.beginTransaction().replace(R.id.content_main, inicio, "INICIO").commit();

                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                    carga.setVisibility(View.GONE);
                    Toast.makeText(context, "ERROR EN LA PETICION", Toast.LENGTH_LONG).show();

                }
            }) {

                // Volley sends these pairs as the form-encoded POST body, so the password travels
                // only in the request and never in the log line above.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // parámetros email y password de la petición POST
                    params.put("email", email);
                    params.put("password", password);

                    return params;
                }

            };
            // Volley delivers onResponse and onErrorResponse on the main thread, which is why the
            // callbacks can touch the views and show toasts directly.
            PeticionSingleton.getInstance(context).addToRequestQueue(stringRequest);
        }else{
            // Tells the two failure cases apart: email "abc" with password "x" gives "Campo email
            // incorrecto", while an empty email or an empty password (even with a valid email)
            // gives the fill-all-fields message.
            if(email.length()!=0 && password.length()!=0){
                carga.setVisibility(View.GONE);
                Toast.makeText(context, "Campo email incorrecto", Toast.LENGTH_LONG).show();
            }else{
                carga.setVisibility(View.GONE);
                Toast.makeText(context, "Por favor, rellena todos los campos", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
