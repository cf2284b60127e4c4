/*
 * Decides on each launch whether to offer the rating dialog. The launch count and first-launch
 * time live in the "apprater" preferences, and the dialog appears once there have been at least
 * seven launches and three days have passed since the first. Valorar and Más tarde store nothing,
 * so the dialog is offered again on every later launch until "No, gracias" sets the flag that
 * makes app_launched return at once.
 */
package com.beldevik.funseco.ClasesAux;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Counts the app's launches and the days since the first one in the "apprater" preferences and,
 * once both reach their minimum, offers to rate the app on its store page. "No, gracias" stores
 * "dontshowagain" and the offer never comes back.
 */
public class AppRater {

    private static final int DIAS_HASTA_VALORAR = 3;
    private static final int LANZAMIENTOS_HASTA_VALORAR = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // The count goes up before the check, so the seventh call is the first that can show the
        // dialog.
        long lanzamientos = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", lanzamientos);

        long primerLanzamiento = prefs.getLong("date_firstlaunch", 0);
        // 0 means nothing was saved yet, so the first call stores the current time and the three
        // days run from then.
        if (primerLanzamiento == 0) {
            primerLanzamiento = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", primerLanzamiento);
        }
        editor.apply();

        if (lanzamientos >= LANZAMIENTOS_HASTA_VALORAR
                && System.currentTimeMillis() >= primerLanzamiento + DIAS_HASTA_VALORAR * 24L * 60 * 60 * 1000) {
            mostrarDialogo(context, editor);
        }
    }

    private static void mostrarDialogo(final Context context, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(context)
                .setTitle("Valorar la aplicación")
                .setMessage("Si le resulta útil, ¿le gustaría valorarla? Solo le llevará un momento.")
                .setPositiveButton("Valorar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton("Más tarde", null)
                .setNegativeButton("No, gracias", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reuses the editor from app_launched; applying it again persists the flag
                        // along with the counts it already held.
                        editor.putBoolean("dontshowagain", true);
                        editor.apply();
                    }
                })
                .show();
    }
}
