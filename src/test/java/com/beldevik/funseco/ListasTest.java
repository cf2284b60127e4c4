/*
 * Checks the course, congress and podcast lists against the local server set up by PruebaBase.
 * Each test starts the server, opens the app and reaches a list through the drawer or the home
 * tools menu. It waits for a given row count, then reads row texts and checks the intent a tap
 * starts. Other tests stop the server, drop the network, hold back a picture or answer with a page
 * instead of JSON, to check the saved copies, the toasts and reused row views. The helpers filas
 * and imagenTardia use the data folder and server that arrancarServidor creates, so it must run
 * first.
 */
package com.beldevik.funseco;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ListasTest extends PruebaBase {

    /**
     * Runs the main looper until the list has an adapter with exactly this many rows; esperar
     * fails on its timeout if the count never matches, e.g. when the server data holds a different
     * number of rows.
     */
    private RecyclerView lista(int id, int filas) throws InterruptedException {
        RecyclerView lista = vista(id);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == filas);
        return lista;
    }

    /**
     * Scrolls first because findViewByPosition only returns a view the layout manager has laid
     * out; a row off screen would give null here and a NullPointerException on the next call.
     */
    private static String texto(RecyclerView lista, int fila, int id) {
        lista.scrollToPosition(fila);
        idle();
        TextView vista = lista.getLayoutManager().findViewByPosition(fila).findViewById(id);
        return vista.getText().toString();
    }

    /** Taps the row: it must start exactly one activity, the view of its url. */
    private void tocarYAbrir(RecyclerView lista, int fila, String url) {
        tocarFila(lista, fila);
        ShadowActivity sombra = shadowOf(activity);
        Intent abierta = sombra.getNextStartedActivity();
        assertNotNull(abierta);
        assertEquals(Intent.ACTION_VIEW, abierta.getAction());
        assertEquals(url, abierta.getDataString());
        // Once the tap's intent is taken, the queue must be empty, so the test also fails if the
        // one tap started two or more activities.
        assertNull(sombra.getNextStartedActivity());
    }

    @Test
    public void losCursosMuestranSusFechasDiaMesAnoYAbrenSuWeb() throws Exception {
        arrancarServidor();
        abrirApp();
        abrirDelMenu(R.id.nav_cursos);
        RecyclerView cursos = lista(R.id.lista_cursos, 2);
        assertEquals("SVB-DEA", texto(cursos, 0, R.id.titulo_curso));
        // Course dates are shown day-month-year, the row's start and end joined as "Del … al …".
        assertEquals("Del 08-04-2024 al 12-04-2024", texto(cursos, 0, R.id.fecha_curso));
        assertEquals("NUTRICIÓN", texto(cursos, 1, R.id.titulo_curso));
        assertEquals("Del 06-05-2024 al 14-06-2024", texto(cursos, 1, R.id.fecha_curso));
        tocarYAbrir(cursos, 1, "https://www.example.com/funseco/cursos/nutricion");
    }

    @Test
    public void losCongresosSeListanYAbrenSuWeb() throws Exception {
        arrancarServidor();
        abrirApp();
        abrirDelMenu(R.id.nav_congresos);
        RecyclerView congresos = lista(R.id.lista_congresos, 2);
        assertEquals("XII Congreso Nacional de Atención Sociosanitaria", texto(congresos, 0, R.id.titulo_congreso));
        assertEquals("Encuentro Iberoamericano de Enfermería Comunitaria", texto(congresos, 1, R.id.titulo_congreso));
        tocarYAbrir(congresos, 1, "https://www.example.com/funseco/congresos/iberoamericano");
    }

    @Test
    public void losPodcastsMuestranFechaYDuracionYAbrenSuUrl() throws Exception {
        arrancarServidor();
        abrirApp();
        // Row 4 of the home tools menu opens the podcasts screen, which reuses the course ids
        // lista_cursos, titulo_curso and fecha_curso.
        tocarFila(vista(R.id.menu_herramientas), 4);
        assertTrue(pantalla() instanceof FragmentPodcast);
        RecyclerView podcasts = lista(R.id.lista_cursos, 2);
        assertEquals("Hábitos de sueño saludables", texto(podcasts, 0, R.id.titulo_curso));
        // Unlike the courses, the podcast date keeps year-month-day order and is followed by the
        // duration.
        assertEquals("2024-02-01 - Duración: 25", texto(podcasts, 0, R.id.fecha_curso));
        assertEquals("Cuidar al cuidador: estrés y descanso", texto(podcasts, 1, R.id.titulo_curso));
        assertEquals("2024-03-04 - Duración: 32", texto(podcasts, 1, R.id.fecha_curso));
        tocarYAbrir(podcasts, 1, "https://www.example.com/funseco/podcasts/cuidadores");
    }

    @Test
    public void sinServidorLosCursosSalenDeSuPropiaCopiaGuardada() throws Exception {
        arrancarServidor();
        abrirApp();
        abrirDelMenu(R.id.nav_cursos);
        lista(R.id.lista_cursos, 2);
        // Another list saved afterwards must not take the courses' saved copy.
        abrirDelMenu(R.id.nav_congresos);
        lista(R.id.lista_congresos, 2);
        // Both lists have now been fetched and saved, so the next course request fails with a
        // saved copy present for each.
        pararServidor();

        abrirDelMenu(R.id.nav_cursos);
        RecyclerView cursos = lista(R.id.lista_cursos, 2);
        // The rows must be the courses' own, not the congresses' that were saved last.
        assertEquals("Información mostrada Offline", ShadowToast.getTextOfLatestToast());
        assertEquals("SVB-DEA", texto(cursos, 0, R.id.titulo_curso));
        assertEquals("Del 08-04-2024 al 12-04-2024", texto(cursos, 0, R.id.fecha_curso));
    }

    @Test
    public void sinRedCongresosYPodcastsAvisanDeQueNoHayConexion() throws Exception {
        arrancarServidor();
        abrirApp();
        // The server stays up, so only the missing active network can lead to the toast on both
        // screens.
        ConnectivityManager red = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(red).setActiveNetworkInfo(null);

        abrirDelMenu(R.id.nav_congresos);
        assertEquals("No hay conexión a internet", ShadowToast.getTextOfLatestToast());
        // Podcasts are reached through the home tools menu, so the test goes back home first.
        abrirDelMenu(R.id.nav_inicio);
        tocarFila(vista(R.id.menu_herramientas), 4);
        assertTrue(pantalla() instanceof FragmentPodcast);
        assertEquals("No hay conexión a internet", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends a 200 with the body's exact length, writes it and closes the exchange, which ends the
     * response for the client.
     */
    private static void responder(HttpExchange ex, byte[] cuerpo) throws IOException {
        ex.sendResponseHeaders(200, cuerpo.length);
        ex.getResponseBody().write(cuerpo);
        ex.close();
    }

    /** Writes a list's data: a first row, then copies of another row, n rows in all. */
    private void filas(String fichero, String primera, String otra, int n) throws IOException {
        // nCopies of n - 1 plus the first row put at index 0 give n lines, e.g. n = 10 writes one
        // first row and nine copies; n must be at least 1, as nCopies throws on a negative count.
        // The file is overwritten.
        List<String> lineas = new ArrayList<>(Collections.nCopies(n - 1, otra));
        lineas.add(0, primera);
        Files.write(datos.resolve(fichero), lineas, UTF_8);
    }

    /**
     * Opens a list of 10 rows whose first row's picture the server holds back, scrolls until that
     * row's view shows another row (one without a picture), then lets the picture arrive: the view
     * keeps the other row's icon, and the list still has one touch listener.
     */
    private void imagenTardia(Runnable abrir, int idLista, int idImagen, String imagen) throws Exception {
        // The handler blocks its server thread on the latch, so this picture's reply waits until
        // countDown below; on interrupt it restores the flag and still answers. HttpServer matches
        // the longest registered path, so this context serves this one picture.
        CountDownLatch espera = new CountDownLatch(1);
        servidor.createContext("/imagenes/" + imagen, ex -> {
            try {
                espera.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            responder(ex, Files.readAllBytes(datos.resolve("imagenes").resolve(imagen)));
        });
        abrir.run();
        RecyclerView lista = lista(idLista, 10);
        View fila = lista.getLayoutManager().findViewByPosition(0);
        ImageView vista = fila.findViewById(idImagen);
        // Scrolls one row height at a time until the first row's view is bound to a later
        // position; a recycled view's position of -1 also keeps the loop going. With 10 rows, 9
        // steps are the most taken.
        for (int i = 0; i < 9 && lista.getChildAdapterPosition(fila) <= 0; i++) {
            lista.scrollBy(0, fila.getHeight());
            idle();
        }
        espera.countDown();
        // The cache file named "P_" plus the picture's name marks the finished download; the sleep
        // and idle then give the app time to deliver it to the view.
        esperar(new File(activity.getCacheDir(), "P_" + imagen)::exists);
        Thread.sleep(200);
        idle();
        // The view must still show the launcher icon of the row without a picture, not the late
        // picture.
        assertEquals(R.mipmap.ic_launcher, shadowOf(vista.getDrawable()).getCreatedFromResId());
        // Reflection reads RecyclerView's private list of item touch listeners; a count of one
        // shows that binding rows while scrolling did not add a listener each time.
        Field oyentes = RecyclerView.class.getDeclaredField("mOnItemTouchListeners");
        oyentes.setAccessible(true);
        assertEquals(1, ((List<?>) oyentes.get(lista)).size());
    }

    @Test
    public void unaImagenQueLlegaTardeNoSaleEnLaFilaQueReusaSuVista() throws Exception {
        arrancarServidor();
        // Rows are tab-separated; only the first names a picture file, the nine others have
        // "nulo", which gives ten rows so the list can scroll.
        filas("cursos.txt", "Curso A\tA\tcurso_1.png\t2024-04-08\t2024-04-12\thttps://a.example",
                "Curso B\tB\tnulo\t2024-05-06\t2024-06-14\thttps://b.example", 10);
        filas("congresos.txt", "Congreso A\tcongreso_1.png\thttps://a.example", "Congreso B\tnulo\thttps://b.example", 10);
        filas("podcasts.txt", "Podcast A\tpodcast_1.png\t2024-02-01 10:00:00\t25\thttps://a.example",
                "Podcast B\tnulo\t2024-03-04 16:30:00\t32\thttps://b.example", 10);
        abrirApp();
        // The three lists are checked in turn in the same app, each with its own held-back
        // picture.
        imagenTardia(() -> abrirDelMenu(R.id.nav_cursos), R.id.lista_cursos, R.id.imagen_curso, "curso_1.png");
        imagenTardia(() -> abrirDelMenu(R.id.nav_congresos), R.id.lista_congresos, R.id.imagen_congreso, "congreso_1.png");
        imagenTardia(() -> {
            abrirDelMenu(R.id.nav_inicio);
            tocarFila(vista(R.id.menu_herramientas), 4);
        }, R.id.lista_cursos, R.id.imagen_curso, "podcast_1.png");
    }

    @Test
    public void unaRespuestaQueNoEsJsonDejaVerLosPodcastsGuardados() throws Exception {
        arrancarServidor();
        abrirApp();
        tocarFila(vista(R.id.menu_herramientas), 4);
        lista(R.id.lista_cursos, 2);
        // The podcasts have been saved once; from now on their endpoint answers with an HTML page
        // instead of JSON.
        servidor.createContext("/json_podcasts.php", ex -> responder(ex, "<html>Error</html>".getBytes(UTF_8)));

        abrirDelMenu(R.id.nav_inicio);
        tocarFila(vista(R.id.menu_herramientas), 4);
        RecyclerView podcasts = lista(R.id.lista_cursos, 2);
        // The loading panel must be hidden and the saved rows shown in spite of the bad reply.
        assertEquals(View.GONE, vista(R.id.linear_cargando).getVisibility());
        assertEquals("Hábitos de sueño saludables", texto(podcasts, 0, R.id.titulo_curso));
    }
}
