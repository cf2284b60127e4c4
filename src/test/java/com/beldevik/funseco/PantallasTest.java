/*
 * Checks screens reached from the drawer: tools, links, contact, credits and settings. The helpers
 * tap a row and read the intent it started, or name the tool that opened by its fragment class or,
 * for FragmentWebView, by its local page, title and colour. Only the tools test starts the server,
 * since the podcasts load from it; the other screens are checked without it.
 */
package com.beldevik.funseco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PantallasTest extends PruebaBase {

    /**
     * Asserts the row count at once with no wait, as these lists are filled without a server
     * reply.
     */
    private RecyclerView lista(int item, int id, int filas) {
        abrirDelMenu(item);
        RecyclerView lista = vista(id);
        assertEquals(filas, lista.getAdapter().getItemCount());
        return lista;
    }

    /** The intent a tap on the row starts. */
    private Intent abre(RecyclerView lista, int fila) {
        // Gives null when the tap starts no activity, as the credits test expects for row 0.
        tocarFila(lista, fila);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertAbre(String accion, String datos, Intent intent) {
        assertEquals(accion, intent.getAction());
        assertEquals(datos, intent.getDataString());
    }

    /** What a tool is: its screen and, for a guide, its page, title and colour. */
    private static String herramienta(Fragment f) {
        // Naming screens this way makes the strings from two routes to the same tool compare
        // equal.
        if (!(f instanceof FragmentWebView)) {
            return f.getClass().getSimpleName();
        }
        FragmentWebView web = (FragmentWebView) f;
        return web.url_local + " " + web.titulo + " " + web.color_titulo;
    }

    /** Taps each row of the list, noting the tool opened, and comes back with Back. */
    private List<String> herramientas(int id, Class<?> menu) {
        List<String> abiertas = new ArrayList<>();
        // Both tool lists have 11 rows; after each tap, Back must return to the given menu,
        // checked by class, before the next row is tapped.
        for (int i = 0; i < 11; i++) {
            tocarFila(vista(id), i);
            abiertas.add(herramienta(pantalla()));
            activity.onBackPressed();
            assertTrue(menu.isInstance(pantalla()));
        }
        return abiertas;
    }

    @Test
    public void laListaDeHerramientasAbreLasMismasQueLaPortada() throws Exception {
        arrancarServidor();
        abrirApp();
        List<String> portada = herramientas(R.id.menu_herramientas, FragmentInicio.class);

        RecyclerView lista = lista(R.id.nav_herramientas, R.id.lista_herramientas, 11);
        assertTrue(pantalla() instanceof FragmentHerramientas);
        // Opens the podcasts from the list and waits for their 2 rows before Back, so their load
        // from the server is done before the list is counted again.
        tocarFila(lista, 4);
        RecyclerView podcasts = vista(R.id.lista_cursos);
        esperar(() -> podcasts.getAdapter() != null && podcasts.getAdapter().getItemCount() == 2);
        activity.onBackPressed();
        assertEquals(11, ((RecyclerView) vista(R.id.lista_herramientas)).getAdapter().getItemCount());

        List<String> desdeLista = herramientas(R.id.lista_herramientas, FragmentHerramientas.class);
        assertEquals(portada, desdeLista);
        assertEquals("FragmentIMC", desdeLista.get(0));
        // The colour part is the resource id R.color.via_clinica, since color_titulo is
        // concatenated as that number.
        assertEquals("via_clinica/index.html VÍA CLÍNICA " + R.color.via_clinica, desdeLista.get(1));
        assertEquals("FragmentPodcast", desdeLista.get(4));
        assertEquals("FragmentVideoTuit", desdeLista.get(8));
        assertTrue(desdeLista.get(10).startsWith("lista_espera/index.html "));
    }

    @Test
    public void losEnlacesAbrenSuSitio() {
        abrirApp();
        RecyclerView lista = lista(R.id.nav_links, R.id.lista_links, 5);
        assertAbre(Intent.ACTION_VIEW, "http://www.sociedad.example", abre(lista, 0));
        assertAbre(Intent.ACTION_VIEW, "http://www.revista.example", abre(lista, 4));
    }

    @Test
    public void elContactoAbreMapaTelefonoYCorreos() {
        abrirApp();
        RecyclerView lista = lista(R.id.nav_contacto, R.id.listadoContacto, 4);
        assertAbre(Intent.ACTION_VIEW, "geo:40.4,-3.7?q=40.4%2C-3.7(Sede)", abre(lista, 0));
        assertAbre(Intent.ACTION_DIAL, "tel:000000000", abre(lista, 1));
        String[] correos = {"secretaria@sociedad.example", "sugerencias@sociedad.example"};
        for (int i = 0; i < 2; i++) {
            // Each mail row starts a chooser that wraps a SENDTO intent; the address is the mailto
            // URI's scheme-specific part.
            Intent selector = abre(lista, 2 + i);
            assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
            Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, correo.getAction());
            assertEquals("mailto", correo.getData().getScheme());
            assertEquals(correos[i], correo.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void enLosCreditosSoloLasDosUltimasFilasAbrenSuPagina() {
        abrirApp();
        RecyclerView lista = lista(R.id.nav_informacion, R.id.lista_informacion, 8);
        // Row 0 starts nothing; only rows 6 and 7 open a page.
        assertNull(abre(lista, 0));
        assertAbre(Intent.ACTION_VIEW, "https://www.sociedad.example/Aviso-legal_es_-300.html", abre(lista, 6));
        assertAbre(Intent.ACTION_VIEW, "https://estudio.example", abre(lista, 7));
    }

    private void borrarCache(int boton) {
        // Clicks the clear-cache control, then the given button of the latest dialog; idling after
        // each lets the dialog show and then its action run.
        vista(R.id.borrarcache).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        idle();
    }

    @Test
    public void laConfiguracionMuestraLaVersionYBorraLaCacheAlConfirmar() throws Exception {
        abrirApp();
        abrirDelMenu(R.id.nav_configuracion);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("2.5.1", version);
        assertEquals("Versión: " + version + "\nCompilación: 77",
                ((TextView) vista(R.id.texto_version)).getText().toString());

        // One file sits in the cache root and one in a subfolder, so the clearing is checked on
        // nested content too; mkdirs is asserted so setup fails loudly if the folder can't be
        // made.
        File cache = activity.getCacheDir();
        File carpeta = new File(cache, "imagenes");
        assertTrue(carpeta.mkdirs());
        Files.write(new File(cache, "a.json").toPath(), "{}".getBytes());
        Files.write(new File(carpeta, "b.png").toPath(), new byte[] {1});

        // The negative button must leave both files in place.
        borrarCache(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(carpeta, "b.png").exists());
        assertTrue(new File(cache, "a.json").exists());

        borrarCache(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the cache directory must be empty, subfolder included.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void elInterruptorMarcadoDesactivaLasNotificaciones() {
        abrirApp();
        abrirDelMenu(R.id.nav_configuracion);
        ToggleButton boton = vista(R.id.boton_notificaciones);
        // The defaults given to getBoolean are the opposite of the expected values, so a missing
        // key fails the asserts; a checked toggle stores false and an unchecked one true.
        SharedPreferences datos = activity.getSharedPreferences("MisDatos", 0);
        assertFalse(boton.isChecked());

        boton.performClick();
        assertFalse(datos.getBoolean("NOTIFICACION", true));
        boton.performClick();
        assertTrue(datos.getBoolean("NOTIFICACION", false));
    }
}
