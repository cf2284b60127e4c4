package com.beldevik.funseco;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NoticiasTest extends PruebaBase {

    private RecyclerView abrirNoticias(int filas) throws InterruptedException {
        abrirDelMenu(R.id.nav_noticias);
        RecyclerView lista = vista(R.id.lista_noticias);
        if (filas > 0) {
            esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == filas);
        }
        return lista;
    }

    private String texto(int id) throws InterruptedException {
        TextView vista = vista(id);
        esperar(() -> vista.getText().length() > 0);
        return vista.getText().toString();
    }

    @Test
    public void unaNoticiaYUnArticuloSeAbrenPorSuId() throws Exception {
        arrancarServidor();
        abrirApp();
        tocarFila(abrirNoticias(3), 0);
        assertTrue(pantalla() instanceof FragmentNoticiaExtendida);
        assertEquals("Nueva guía de nutrición para pacientes crónicos", texto(R.id.titulo_noticia));
        assertEquals("Fuente: Agencia de Información Sanitaria", texto(R.id.fuente_noticia));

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
        pararServidor();

        abrirNoticias(3);
        esperar(() -> "Información mostrada Offline".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sinServidorNiCopiaSeAvisaDelError() throws Exception {
        arrancarServidor();
        pararServidor();
        abrirApp();
        RecyclerView lista = abrirNoticias(0);
        esperar(() -> "ERROR CONEXIÓN".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(lista.getAdapter());
    }
}
