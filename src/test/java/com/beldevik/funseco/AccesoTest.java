/*
 * Drives the login screen, reached from the drawer, through Robolectric. Each test fills the email
 * and password fields, taps accept, then checks three things: the toast shown, which screen is
 * left, and what the "MisDatos" preferences hold. A good login stores the user's fields and moves
 * to the home fragment. A refused, malformed or failed attempt must leave the login screen up with
 * no "Id" stored.
 */
package com.beldevik.funseco;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccesoTest extends PruebaBase {

    private void abrirAcceso() {
        abrirApp();
        abrirDelMenu(R.id.nav_acceso);
        assertTrue(pantalla() instanceof ControlAcceso);
    }

    /**
     * Only sets the fields and clicks; it never runs the looper, so a server reply is seen only
     * through a later wait such as esperarAviso.
     */
    private void entrar(String email, String password) {
        ((EditText) vista(R.id.editText_Usuario)).setText(email);
        ((EditText) vista(R.id.editText_Password)).setText(password);
        vista(R.id.botonAceptar).performClick();
    }

    private static void esperarAviso(String texto) throws InterruptedException {
        // Polls until the latest toast matches. The expected text is the receiver of equals, so a
        // null toast text before any toast has been shown just counts as no match.
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    private SharedPreferences misDatos() {
        // Mode 0 is Context.MODE_PRIVATE; this is the file a successful login writes the user
        // into.
        return activity.getSharedPreferences("MisDatos", 0);
    }

    @Test
    public void conEmailYContrasenaBuenosSeGuardaElUsuarioYSeVaAlInicio() throws Exception {
        arrancarServidor();
        abrirAcceso();
        entrar("usuario@funseco.example", "secreto123");
        esperarAviso("Bienvenido Lucía");

        Fragment inicio = pantalla();
        assertTrue(inicio instanceof FragmentInicio);
        // The home fragment must be the one added under the "INICIO" tag.
        assertEquals("INICIO", inicio.getTag());
        SharedPreferences datos = misDatos();
        assertEquals("1", datos.getString("Id", null));
        assertEquals("Lucía", datos.getString("Nombre", null));
        assertEquals("Martínez Gómez", datos.getString("Apellidos", null));
        // The password, in any form the server sends it, is not kept on the device.
        assertFalse(datos.contains("Contrasena"));
        assertEquals("usuario@funseco.example", datos.getString("Email", null));
    }

    @Test
    public void elServidorRechazaUnaContrasenaMalaYUnEmailDesconocido() throws Exception {
        arrancarServidor();
        abrirAcceso();
        entrar("usuario@funseco.example", "secreto124");
        esperarAviso("Usuario o contraseña incorrectos");
        // The second attempt reuses the same form, so a refusal must leave it usable. Each message
        // is awaited on its own, so the second wait cannot be satisfied by the first toast.
        entrar("nadie@funseco.example", "secreto123");
        esperarAviso("Usuario no registrado");

        assertTrue(pantalla() instanceof ControlAcceso);
        // No "Id" key means neither refusal stored a user.
        assertFalse(misDatos().contains("Id"));
    }

    @Test
    public void unEmailMalFormadoOUnCampoVacioSeAvisanSinPeticion() throws Exception {
        arrancarServidor();
        abrirAcceso();
        View carga = vista(R.id.progreso);
        // A request keeps the progress bar showing until its reply; the looper is not run
        // between the tap and each check, so no reply could have hidden it.
        entrar("usuario@funseco", "secreto123");
        // Read at once without waiting, because the format check answers on the click itself. Here
        // an address with no dot after the @ is refused.
        assertEquals("Campo email incorrecto", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, carga.getVisibility());
        entrar("usuario@funseco.example", "");
        assertEquals("Por favor, rellena todos los campos", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, carga.getVisibility());
        // An empty email gets the empty-field message, not the format one.
        entrar("", "secreto123");
        assertEquals("Por favor, rellena todos los campos", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, carga.getVisibility());

        assertTrue(pantalla() instanceof ControlAcceso);
        assertFalse(misDatos().contains("Id"));
    }

    @Test
    public void sinServidorSeAvisaDelErrorEnLaPeticion() throws Exception {
        arrancarServidor();
        // Stopping the server right after starting it leaves nothing to answer, so the request
        // fails and the app shows its request-error toast.
        pararServidor();
        abrirAcceso();
        entrar("usuario@funseco.example", "secreto123");
        esperarAviso("ERROR EN LA PETICION");

        assertTrue(pantalla() instanceof ControlAcceso);
        assertFalse(misDatos().contains("Id"));
    }
}
