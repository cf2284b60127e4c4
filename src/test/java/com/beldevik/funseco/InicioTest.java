/*
 * Tests the main activity. It checks the home list of eleven tools and the sliders, and a stored
 * notice shown once until accepted. It also checks each drawer option's screen and the back stack,
 * notices delivered by broadcast as allowed by the settings toggle, and the store update check.
 * Notices pass through the "MSG" key of the "MisDatos" preferences: a broadcast writes it, the
 * home screen shows it in a "Notificación" dialog, and accepting it sets the key to "".
 */
package com.beldevik.funseco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InicioTest extends PruebaBase {

    private SharedPreferences misDatos() {
        return activity.getSharedPreferences("MisDatos", 0);
    }

    /**
     * Sends NotificacionReceiver.ACCION, limited to the app's own package, with the message extra;
     * idle delivers it.
     */
    private void llegaAviso(String mensaje) {
        activity.sendBroadcast(new Intent(NotificacionReceiver.ACCION)
                .setPackage(activity.getPackageName())
                .putExtra(NotificacionReceiver.EXTRA_MENSAJE, mensaje));
        idle();
    }

    @Test
    public void laPortadaMuestraLasOnceHerramientasYLosSliders() throws Exception {
        arrancarServidor();
        abrirApp();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("INICIO") instanceof FragmentInicio);
        // The fragment tagged "INICIO" must be the same instance that is shown.
        assertSame(activity.getSupportFragmentManager().findFragmentByTag("INICIO"), pantalla());

        RecyclerView menu = vista(R.id.menu_herramientas);
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            // Scrolls each row into view and runs the looper before reading it, because
            // findViewByPosition returns null for a row that has not been laid out.
            menu.scrollToPosition(i);
            idle();
            titulos.add(((TextView) menu.getLayoutManager().findViewByPosition(i)
                    .findViewById(R.id.titulo_herramienta)).getText().toString());
        }
        assertEquals(Arrays.asList("IMC (Índice de Masa Corporal)", "Vía Clínica", "Profilaxis Antitrombótica",
                "Optimización Nutricional", "Podcasts", "Recomendaciones COVID", "Suplementos Nutricionales",
                "Riesgo Quirúrgico", "VideoTuit 4.0", "Ferroterapia", "Lista de Espera Quirúrgica"), titulos);

        RecyclerView sliders = vista(R.id.sliders);
        // The slider list gets its adapter later, so the test waits until it holds three items.
        esperar(() -> sliders.getAdapter() != null && sliders.getAdapter().getItemCount() == 3);

        tocarFila(menu, 0);
        assertTrue(pantalla() instanceof FragmentIMC);
        activity.onBackPressed();
        assertTrue(pantalla() instanceof FragmentInicio);
    }

    @Test
    public void elAvisoGuardadoSeMuestraHastaAceptarlo() throws Exception {
        arrancarServidor();
        // Seeded through the application context, before the activity exists.
        RuntimeEnvironment.getApplication().getSharedPreferences("MisDatos", 0).edit().putString("MSG", "Nueva guía publicada").commit();
        abrirApp();
        AlertDialog aviso = (AlertDialog) dialogo("Notificación");
        assertNotNull(aviso);
        assertEquals("Nueva guía publicada",
                ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());

        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting leaves the key as an empty string instead of removing it, and reopening home
        // then shows no dialog.
        assertEquals("", misDatos().getString("MSG", null));
        abrirDelMenu(R.id.nav_inicio);
        assertNull(dialogo("Notificación"));
    }

    @Test
    public void cadaOpcionDelMenuMuestraSuPantallaYAtrasVuelve() throws Exception {
        arrancarServidor();
        abrirApp();
        int[] items = {R.id.nav_inicio, R.id.nav_noticias, R.id.nav_cursos, R.id.nav_congresos,
                R.id.nav_herramientas, R.id.nav_links, R.id.nav_contacto, R.id.nav_informacion,
                R.id.nav_configuracion, R.id.nav_acceso};
        // Parallel to items: position i holds the screen class expected for item i.
        Class<?>[] pantallas = {FragmentInicio.class, FragmentNoticias.class, FragmentCursos.class,
                FragmentCongresos.class, FragmentHerramientas.class, FragmentLinks.class, FragmentContacto.class,
                FragmentInformacion.class, FragmentConfiguracion.class, ControlAcceso.class};
        for (int i = 0; i < items.length; i++) {
            abrirDelMenu(items[i]);
            assertEquals(pantallas[i], pantalla().getClass());
        }
        // Starts at length - 2 because the last screen is the current one; each back must return
        // to the previous menu screen in order, so every menu pick was added to the back stack.
        for (int i = items.length - 2; i >= 0; i--) {
            activity.onBackPressed();
            assertEquals(pantallas[i], pantalla().getClass());
        }

        abrirDelMenu(R.id.nav_links);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back only closes it, and the screen stays on the links page.
        activity.onBackPressed();
        esperar(() -> { // the drawer slides shut frame by frame, as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertTrue(pantalla() instanceof FragmentLinks);
    }

    @Test
    public void unAvisoLlegadoSeMuestraSoloConLasNotificacionesActivadas() throws Exception {
        arrancarServidor();
        abrirApp();
        llegaAviso("Jornadas en mayo");
        // The broadcast stores the message, and home then shows it.
        assertEquals("Jornadas en mayo", misDatos().getString("MSG", ""));
        abrirDelMenu(R.id.nav_inicio);
        AlertDialog aviso = (AlertDialog) dialogo("Notificación");
        assertEquals("Jornadas en mayo", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        abrirDelMenu(R.id.nav_configuracion);
        ToggleButton desactivar = vista(R.id.boton_notificaciones);
        // The toggle starts unchecked while notifications are on; the click turns them off.
        assertFalse(desactivar.isChecked());
        desactivar.performClick();
        llegaAviso("Curso nuevo");
        // The key still holds the "" left by accepting the first notice, so the second broadcast
        // stored nothing.
        assertEquals("", misDatos().getString("MSG", ""));
        abrirDelMenu(R.id.nav_inicio);
        assertNull(dialogo("Notificación"));
    }

    @Test
    public void sinRedConLaTiendaNoSeOfreceActualizar() throws Exception {
        arrancarServidor();
        abrirApp();
        // The check was queued on AsyncTask's serial executor in onStart: once this mark runs, it
        // has ended and its result is posted to the main looper.
        CountDownLatch fin = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fin::countDown);
        esperar(() -> fin.getCount() == 0);
        // Runs the looper so the posted result is handled before the dialog check.
        idle();
        assertNull(dialogo("Actualización disponible"));
    }
}
