package com.beldevik.funseco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The app's receiving end of a push message, delivered as the broadcast ACCION with the text in
 * the extra EXTRA_MENSAJE (the push service itself is a host not rebuilt here). While the
 * notifications are on ("NOTIFICACION" in "MisDatos", true by default) the message is stored as
 * "MSG", which the home screen shows in its "Notificación" dialog.
 */
public class NotificacionReceiver extends BroadcastReceiver {

    public static final String ACCION = "com.beldevik.funseco.NOTIFICACION";
    public static final String EXTRA_MENSAJE = "mensaje";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("MisDatos", 0);
        String mensaje = intent.getStringExtra(EXTRA_MENSAJE);
        if (prefs.getBoolean("NOTIFICACION", true) && mensaje != null) {
            prefs.edit().putString("MSG", mensaje).apply();
        }
    }
}
