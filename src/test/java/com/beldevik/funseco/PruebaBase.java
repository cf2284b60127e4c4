package com.beldevik.funseco;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.beldevik.funseco.ClasesAux.Constantes;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

/** What the app's tests share: the stand-in server on a copy of its data, the app, waits and taps. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    protected HttpServer servidor;
    protected Path datos;
    protected MainActivity activity;

    /** Starts the stand-in server on a free port over a copy of stubs/data and points the app at it. */
    protected void arrancarServidor() throws IOException {
        datos = carpeta.newFolder("datos").toPath();
        Path origen = Paths.get("stubs", "data");
        try (Stream<Path> ficheros = Files.walk(origen)) {
            for (Path p : (Iterable<Path>) ficheros::iterator) {
                Path destino = datos.resolve(origen.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(destino);
                } else {
                    Files.copy(p, destino);
                }
            }
        }
        servidor = StandInServer.start(0, datos);
        Constantes.url_base = "http://localhost:" + servidor.getAddress().getPort() + "/";
    }

    /** Stops the stand-in server: the app's requests then fail as with the server down. */
    @After
    public void pararServidor() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    protected MainActivity abrirApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Picks an item of the drawer, as the user does. */
    protected void abrirDelMenu(int item) {
        NavigationView menu = activity.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The showing dialog with this title, of either AlertDialog kind; null when there is none. */
    protected static Dialog dialogo(String titulo) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView cabecera = d.findViewById(R.id.alertTitle);
            CharSequence t = d instanceof android.app.AlertDialog
                    ? shadowOf((android.app.AlertDialog) d).getTitle()
                    : cabecera == null ? null : cabecera.getText();
            if (d.isShowing() && t != null && titulo.contentEquals(t)) {
                return d;
            }
        }
        return null;
    }

    /** Presses a button of an app dialog (the support library's AlertDialog). */
    protected static void pulsar(Dialog dialogo, int boton) {
        assertNotNull(dialogo);
        ((AlertDialog) dialogo).getButton(boton).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as replies of the server arrive. */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < fin);
            idle();
            Thread.sleep(10);
        }
    }

    protected Fragment pantalla() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    protected <T extends View> T vista(int id) {
        return pantalla().getView().findViewById(id);
    }

    /** A tap on a row of a list, as the finger gives it: down then up over the row. */
    protected static void tocarFila(RecyclerView lista, int posicion) {
        lista.scrollToPosition(posicion);
        idle();
        View fila = lista.getLayoutManager().findViewByPosition(posicion);
        float x = fila.getLeft() + fila.getWidth() / 2f;
        float y = fila.getTop() + fila.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
