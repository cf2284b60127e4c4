/*
 * Checks the news list against the local server: entries opened by id, the saved copy used when
 * the server is down, rejects a request or answers with a page, the error toast when no copy
 * exists, and a late picture in a recycled row. Each test starts the server, opens the app, goes
 * to the news through the drawer and runs the main looper until rows or toasts appear. Files in
 * the data folder are changed between requests to change what the server answers.
 */
package com.beldevik.funseco;

import static org.junit.Assert.*;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldevik.funseco.ClasesAux.Constantes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NoticiasTest extends PruebaBase {

    /**
     * With filas 0 nothing is waited for, so callers that expect no adapter, or rows from an
     * earlier load, wait on their own condition.
     */
    private RecyclerView abrirNoticias(int filas) throws InterruptedException {
        abrirDelMenu(R.id.nav_noticias);
        RecyclerView lista = vista(R.id.lista_noticias);
        if (filas > 0) {
            esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == filas);
        }
        return lista;
    }

    /**
     * Waits until the TextView has any text, since the entry's details arrive from the server
     * after the screen shows.
     */
    private String texto(int id) throws InterruptedException {
        TextView vista = vista(id);
        esperar(() -> vista.getText().length() > 0);
        return vista.getText().toString();
    }

    @Test
    public void unaNoticiaYUnArticuloSeAbrenPorSuId() throws Exception {
        arrancarServidor();
        abrirApp();
        // Row 0 opens a news item and row 2 an article, each in its own fragment; both fill
        // titulo_noticia and fuente_noticia, with "Fuente:" or "Autor:" before the source.
        tocarFila(abrirNoticias(3), 0);
        assertTrue(pantalla() instanceof FragmentNoticiaExtendida);
        assertEquals("Nueva guía de nutrición para pacientes crónicos", texto(R.id.titulo_noticia));
        assertEquals("Fuente: Agencia de Información Sanitaria", texto(R.id.fuente_noticia));

        // Back gives a new list view, so the adapter and its three rows are waited for again
        // before the next tap.
        activity.onBackPressed();
        RecyclerView lista = vista(R.id.lista_noticias);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 3);
        tocarFila(lista, 2);
        assertTrue(pantalla() instanceof FragmentArticuloExtendido);
        assertEquals("El papel del ejercicio físico en la prevención cardiovascular", texto(R.id.titulo_noticia));
        assertEquals("Autor: Dra. Carmen Ibáñez Ruiz", texto(R.id.fuente_noticia));
    }

    @Test
    public void sinServidorSeMuestraLaCopiaGuardada() throws Exception {
        arrancarServidor();
        abrirApp();
        abrirNoticias(3);
        // The second opening fails to reach the server; the toast is polled because the failure
        // only shows after the looper runs.
        pararServidor();

        abrirNoticias(3);
        esperar(() -> "Información mostrada Offline".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sinServidorNiCopiaSeAvisaDelError() throws Exception {
        arrancarServidor();
        // The server is stopped before the app first runs, so no copy has been saved and no
        // adapter is ever set.
        pararServidor();
        abrirApp();
        RecyclerView lista = abrirNoticias(0);
        esperar(() -> "ERROR CONEXIÓN".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(lista.getAdapter());
    }

    @Test
    public void unaNoticiaQueElServidorRechazaSeMuestraDeLaCopiaGuardada() throws Exception {
        arrancarServidor();
        abrirApp();
        tocarFila(abrirNoticias(3), 0);
        String titular = texto(R.id.titulo_noticia);
        activity.onBackPressed();
        RecyclerView lista = vista(R.id.lista_noticias);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 3);
        Path noticias = datos.resolve("noticias.txt"); // news 1 withdrawn: its request answers NOK
        // Rewrites the file without the lines for id 1, so the server now refuses that entry; the
        // list already shown keeps its three rows.
        Files.write(noticias, Files.readAllLines(noticias).stream().filter(l -> !l.startsWith("1\t"))
                .collect(Collectors.toList()));

        tocarFila(lista, 0);
        // showedToast looks through every toast shown, not only the latest.
        esperar(() -> ShadowToast.showedToast("ERROR EN LA PETICION"));
        assertEquals(View.GONE, vista(R.id.linear_cargando).getVisibility());
        // The detail must show the title saved from the first visit.
        assertEquals(titular, texto(R.id.titulo_noticia));
    }

    @Test
    public void unaRespuestaQueNoEsJsonNoBorraLaListaGuardada() throws Exception {
        arrancarServidor();
        abrirApp();
        abrirNoticias(3);
        // a page in place of the list: the server's file under imagenes/ answers with it
        Files.write(datos.resolve("imagenes").resolve("json_noticias.php"), "<html>Error 500</html>".getBytes("UTF-8"));
        // Every later request now goes under imagenes/, so the list request gets the HTML page;
        // arrancarServidor sets url_base anew for the next test.
        Constantes.url_base += "imagenes/";

        RecyclerView lista = abrirNoticias(0);
        esperar(() -> vista(R.id.linear_cargando).getVisibility() == View.GONE);
        assertEquals(3, lista.getAdapter().getItemCount());
        assertEquals("Información mostrada Offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unaImagenQueLlegaTardeNoSeMuestraEnOtraFila() throws Exception {
        arrancarServidor();
        StringBuilder mas = new StringBuilder(); // rows without image, so that the list scrolls
        // Twenty rows numbered 10 to 29 are appended to the data's rows; with the three there, the
        // list waits below for 23.
        for (int i = 10; i < 30; i++) {
            mas.append(i).append("\t1\tNoticia ").append(i).append("\t01/01/2024\tnulo\tnulo\t<p>-</p>\n");
        }
        Files.write(datos.resolve("noticias.txt"), mas.toString().getBytes("UTF-8"), StandardOpenOption.APPEND);
        abrirApp();
        // AsyncTask.execute runs tasks on SERIAL_EXECUTOR one at a time in order, so nothing
        // queued behind this blocking task runs until the latch opens.
        CountDownLatch descargas = new CountDownLatch(1); // holds back the image downloads
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                descargas.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ImageView imagen;
        Drawable antes;
        // The finally opens the latch even when a wait fails, so the executor is not left blocked.
        try {
            RecyclerView lista = abrirNoticias(23);
            RecyclerView.ViewHolder fila = lista.findViewHolderForAdapterPosition(0);
            esperar(() -> { // scrolled until the first row's view is reused for another row
                lista.scrollBy(0, 100);
                return fila.getAdapterPosition() > 0;
            });
            imagen = fila.itemView.findViewById(R.id.imagen_noticia);
            antes = imagen.getDrawable();
        } finally {
            descargas.countDown();
        }
        // This task is queued after the downloads and runs only when they have all finished, so
        // its latch reaching zero marks that point.
        CountDownLatch fin = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fin::countDown);
        esperar(() -> fin.getCount() == 0);
        idle();
        // The very same drawable object must remain: the late picture must not land on the view
        // now bound to another row.
        assertSame(antes, imagen.getDrawable());
    }
}
