package com.beldevik.funseco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ListasTest extends PruebaBase {

    private RecyclerView lista(int id, int filas) throws InterruptedException {
        RecyclerView lista = vista(id);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == filas);
        return lista;
    }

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
        assertNull(sombra.getNextStartedActivity());
    }

    @Test
    public void losCursosMuestranSusFechasDiaMesAnoYAbrenSuWeb() throws Exception {
        arrancarServidor();
        abrirApp();
        abrirDelMenu(R.id.nav_cursos);
        RecyclerView cursos = lista(R.id.lista_cursos, 2);
        assertEquals("SVB-DEA", texto(cursos, 0, R.id.titulo_curso));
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
        tocarFila(vista(R.id.menu_herramientas), 4);
        assertTrue(pantalla() instanceof FragmentPodcast);
        RecyclerView podcasts = lista(R.id.lista_cursos, 2);
        assertEquals("Hábitos de sueño saludables", texto(podcasts, 0, R.id.titulo_curso));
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
        pararServidor();

        abrirDelMenu(R.id.nav_cursos);
        RecyclerView cursos = lista(R.id.lista_cursos, 2);
        assertEquals("Información mostrada Offline", ShadowToast.getTextOfLatestToast());
        assertEquals("SVB-DEA", texto(cursos, 0, R.id.titulo_curso));
        assertEquals("Del 08-04-2024 al 12-04-2024", texto(cursos, 0, R.id.fecha_curso));
    }

    @Test
    public void sinRedCongresosYPodcastsAvisanDeQueNoHayConexion() throws Exception {
        arrancarServidor();
        abrirApp();
        ConnectivityManager red = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(red).setActiveNetworkInfo(null);

        abrirDelMenu(R.id.nav_congresos);
        assertEquals("No hay conexión a internet", ShadowToast.getTextOfLatestToast());
        abrirDelMenu(R.id.nav_inicio);
        tocarFila(vista(R.id.menu_herramientas), 4);
        assertTrue(pantalla() instanceof FragmentPodcast);
        assertEquals("No hay conexión a internet", ShadowToast.getTextOfLatestToast());
    }
}
