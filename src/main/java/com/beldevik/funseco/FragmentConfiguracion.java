/*
 * A settings screen that shows the app version, offers to empty the app's cache directory and
 * switches notifications on or off. The version name comes from the package manager and is shown
 * in bold-labelled HTML next to a fixed build value. Deleting the cache only happens after the
 * user confirms in a dialog, and then removes every entry except "lib". The notification toggle
 * stores the boolean "NOTIFICACION" in the "MisDatos" preferences, inverted so that a checked
 * button means notifications are off.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

public class FragmentConfiguracion extends Fragment {

    TextView textoVersion;

    ImageView boton_cache;
    ToggleButton boton_notificacion;

    String deviceId = "";
    String version = "";
    /**
     * Read with a default of true, so a missing key counts as notifications on.
     */
    Boolean notificacion_activada;

    Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_configuracion,container,false);

        context = getActivity();

        SharedPreferences prefs = context.getSharedPreferences("MisDatos", 0);

        textoVersion= (TextView)rootView.findViewById(R.id.texto_version);


        // If the lookup fails, version keeps its previous value, so the text shows "" on first
        // creation.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        textoVersion.setText(version);
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The build value is written as literal text in the markup rather than read from the
        // package.
        textoVersion.setText(Html.fromHtml("<b>"+getString(R.string.config_version)+": </b>" + version + "<br/><b>" +
                getString(R.string.config_compilacion)+": </b>77"));


        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);


        /** borrar caché */

        boton_cache = (ImageView) rootView.findViewById(R.id.borrarcache);
        boton_cache.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                // Deletion runs only from the positive button; "No" has a null listener and just
                // dismisses the dialog.
                AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle(R.string.titulo_cache)
                        .setMessage(R.string.mensaje_cache)

                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Disparar acción a ejecutar para borrar caché

                                clearApplicationData();

                            }
                        })
                        .setNegativeButton("No", null);


                /* Crear y mostrar el mensaje
                 */
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });




        boton_notificacion = (ToggleButton) rootView.findViewById(R.id.boton_notificaciones);

        // Example: with no stored key this is true, so the toggle starts unchecked.
        notificacion_activada = prefs.getBoolean("NOTIFICACION", true);

        // el botón marcado indica que las notificaciones están desactivadas
        boton_notificacion.setChecked(!notificacion_activada);

        // cambia de estado al elegir
        boton_notificacion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //Cambiar en Shared Preferences los estados de las notificaciones
                if(isChecked==false){
                    SharedPreferences preferenciasMisdatos = context.getSharedPreferences("MisDatos", 0);
                    SharedPreferences.Editor editor = preferenciasMisdatos.edit();
                    editor.putBoolean("NOTIFICACION", true);
                    editor.apply();

                    Log.e("NOTIFICACION:", "ON");

                }else{
                    SharedPreferences preferenciasMisdatos = context.getSharedPreferences("MisDatos", 0);
                    SharedPreferences.Editor editor = preferenciasMisdatos.edit();
                    editor.putBoolean("NOTIFICACION", false);
                    editor.apply();
                    Log.e("NOTIFICACION:", "OFF");
                }

            }
        });





        return rootView;
    }

    /**
     * Lists the cache directory's direct entries and deletes each recursively, skipping only an
     * entry named "lib"; the cache directory itself is kept. This removes the "P_" image files
     * cached by FragmentArticuloExtendido.
     */
    public void clearApplicationData() {
        File cacheDirectory = getActivity().getCacheDir();
        if(cacheDirectory.exists()){
            String[] fileNames = cacheDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteDir(new File(cacheDirectory, fileName));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + fileName + " DELETED *******************");
                }
            }
            Log.e("CACHE_BORRADA-->", "SI");
        }else{
            Log.e("CACHE_BORRADA-->", "NO_EXISTE");

        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory: children go first,
     * and the first child that cannot be deleted makes it return false at once, leaving the rest
     * in place. A plain file is simply deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

}
