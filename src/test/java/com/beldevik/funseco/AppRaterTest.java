/*
 * Tests the rating prompt, which is driven by the "apprater" preferences: a launch count, the time
 * of the first launch, and a "dontshowagain" flag. Each test seeds the first two values, launches
 * the app and looks for the "Valorar la aplicación" dialog. The prompt must stay away until both
 * the launch and the day thresholds are met. Its positive button opens the app's store page, and
 * its negative button stops any later prompt.
 */
package com.beldevik.funseco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppRaterTest extends PruebaBase {

    /**
     * One day in milliseconds is 86,400,000. DIA is a long, so 30 * DIA is computed in long; as
     * int that product (about 2.59 billion) would overflow.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    private static SharedPreferences apprater() {
        // Uses the application context, so the preferences can be seeded before any activity
        // exists.
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    /** Sets how many launches came before and when the first was, then launches the app. */
    private void abrirTrasLanzamientos(long lanzamientos, long primero) {
        // commit writes synchronously, so the values are in place before the launch reads them.
        apprater().edit().putLong("launch_count", lanzamientos).putLong("date_firstlaunch", primero).commit();
        abrirApp();
    }

    @Test
    public void noSePideValorarAntesDeSieteLanzamientosYTresDias() throws Exception {
        arrancarServidor();
        long ahora = System.currentTimeMillis();
        // Five earlier launches plus this one make six, below seven, even though the first launch
        // was 30 days ago. The next line shows the launch added exactly one to the count.
        abrirTrasLanzamientos(5, ahora - 30 * DIA);
        assertNull(dialogo("Valorar la aplicación"));
        assertEquals(6, apprater().getLong("launch_count", 0));

        // Twenty launches, but the first was one hour short of three days ago, so no prompt
        // appears.
        abrirTrasLanzamientos(20, ahora - 3 * DIA + 60 * 60 * 1000);
        assertNull(dialogo("Valorar la aplicación"));
    }

    @Test
    public void valorarAbreLaFichaDeLaAppEnLaTienda() throws Exception {
        arrancarServidor();
        // Six earlier launches plus this one make seven, and three days and one minute have
        // passed, so both thresholds are just met.
        abrirTrasLanzamientos(6, System.currentTimeMillis() - 3 * DIA - 60 * 1000);
        AlertDialog dialogo = (AlertDialog) dialogo("Valorar la aplicación");
        assertNotNull(dialogo);

        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the click's startActivity is recorded before it is read.
        idle();
        Intent abierto = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierto.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.beldevik.funseco", abierto.getDataString());
    }

    @Test
    public void trasNoGraciasNoSeVuelveAPreguntar() throws Exception {
        arrancarServidor();
        // Ten launches over ten days clear both thresholds, so the dialog appears.
        abrirTrasLanzamientos(10, System.currentTimeMillis() - 10 * DIA);
        AlertDialog dialogo = (AlertDialog) dialogo("Valorar la aplicación");
        assertEquals("No, gracias", dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(apprater().getBoolean("dontshowagain", false));

        // The counts still clear the thresholds, so only the stored flag keeps this launch from
        // asking again.
        abrirApp();
        assertNull(dialogo("Valorar la aplicación"));
    }
}
