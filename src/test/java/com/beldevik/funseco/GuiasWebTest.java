/*
 * Tests the WebView guides opened from the home tiles. One test checks that each tile loads its
 * bundled asset page. Another parses every asset HTML page with Jsoup and requires each link
 * either to contain a keyword that FragmentWebView's URL handler tests for, or to name an existing
 * asset. The rest follow specific links, save and reopen an optimisation case, and send emails to
 * a local GreenMail SMTP server. Links are handed to the WebViewClient as a tap would hand them.
 * The fields guia and pagina record the guide and page last checked, so seguir always reads links
 * from the page on screen.
 */
package com.beldevik.funseco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldevik.funseco.ClasesAux.Constantes;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class GuiasWebTest extends PruebaBase {

    /**
     * The prefix a WebView uses for bundled assets. enlaces and existe strip it to get the
     * AssetManager path.
     */
    private static final String ASSETS = "file:///android_asset/";
    /**
     * Only used as a prefix: the tests check that a loaded URL starts with it.
     */
    private static final String DRIVE = "https://drive.google.com/";
    /**
     * The plan link expected in the body of a phase 2 email.
     */
    private static final String PLAN_FASE2 = DRIVE + "file/d/1L3eE73qAyFMZ2YEXeWSF4IkRhYqYI6lx/view?usp=sharing";
    /** The page each home tile opens, by position; null where the tile is not a web guide. */
    private static final String[] GUIAS = {null, "via_clinica/index.html", "profilaxis/index.html",
            "optimizacion/index.html", null, "covid/index.html", "suplementos/index.html",
            "calculadora/index.html", null, "ferroterapia/index.html", "lista_espera/index.html"};

    /**
     * Set by enGuia. web() and cargada() read through it, so enGuia must run again after any
     * change of screen.
     */
    private FragmentWebView guia;
    /**
     * Set by enPagina. seguir takes its links from this page, so the value goes stale unless each
     * navigation is followed by enPagina or enGuia.
     */
    private String pagina;
    /**
     * Stays null unless arrancarCorreo ran, which is why pararCorreo checks it.
     */
    private GreenMail correo;
    private final int puertoCorreo = Constantes.MAIL_PORT;

    /** Keeps every script the app hands to a WebView, where Robolectric keeps only the last one. */
    @Implements(WebView.class)
    public static class WebViewQueAnota extends ShadowWebView {
        /**
         * Static, so it is shared across tests and instances. Tests clear it just before the step
         * whose scripts they inspect.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records the script before delegating, so the base shadow still keeps the last script
            // and its callback.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @After
    public void pararCorreo() {
        if (correo != null) {
            // Stops the mail server and restores the port, so a later test in the same JVM does
            // not send to a closed port.
            correo.stop();
        }
        Constantes.MAIL_PORT = puertoCorreo;
    }

    @Test
    public void cadaGuiaDelInicioCargaSuPaginaDeLosAssets() throws Exception {
        abrirApp();
        for (int posicion = 0; posicion < GUIAS.length; posicion++) {
            // Null positions are tiles that do not open a web guide, so they are skipped.
            if (GUIAS[posicion] != null) {
                abrirHerramienta(posicion);
                // Back returns to the home list, so the next tile tap finds it again.
                activity.onBackPressed();
            }
        }
    }

    @Test
    public void cadaEnlaceDeLasPaginasLlegaASuRamaOAUnaPaginaQueExiste() throws Exception {
        abrirApp();
        List<String> claves = palabrasClave();
        HashSet<String> alcanzadas = new HashSet<>();
        // Walks the asset folder on disk, relative to the working directory; try-with-resources
        // closes the walk stream.
        try (Stream<Path> ficheros = Files.walk(Paths.get("src/main/assets"))) {
            // The method reference is cast to Iterable so the stream can be used in a for-each.
            for (Path p : (Iterable<Path>) ficheros.filter(f -> f.toString().endsWith(".html"))::iterator) {
                // Builds the URL the WebView would show for this file; backslashes become slashes
                // for Windows path separators.
                String url = ASSETS + Paths.get("src/main/assets").relativize(p).toString().replace('\\', '/');
                for (String enlace : enlaces(url)) {
                    // The handler takes the first keyword the URL contains.
                    String clave = claves.stream().filter(enlace::contains).findFirst().orElse(null);
                    if (clave != null) {
                        alcanzadas.add(clave);
                    } else {
                        // A link that no keyword claims must be an existing asset; the message
                        // names the link and the page it is on.
                        assertTrue(enlace + " (on " + url + ")", existe(enlace));
                    }
                }
            }
        }
        // Whatever is left are keywords that no page links to. Comparing with an empty list makes
        // the failure print them.
        claves.removeAll(alcanzadas);
        assertEquals("keywords no link reaches", new ArrayList<>(), claves);
    }

    @Test
    public void cadaTipoDeEnlaceHaceSuAccionDesdeSuPagina() throws Exception {
        abrirApp();
        // Tile 10 is the waiting-list guide. Its link containing "via-clinica-153" must open the
        // clinical pathway guide as a new FragmentWebView, which enGuia confirms.
        abrirHerramienta(10);
        seguir("via-clinica-153");
        enGuia("via_clinica/index.html");
        seguir("link.springer.com");
        // An external article leaves the app through an ACTION_VIEW intent instead of loading in
        // the WebView.
        abreFuera("https://link.springer.com/article/10.1007/s11695-017-3107-6");

        volverAlInicio();
        abrirHerramienta(7);
        seguir("riskcalculator");
        abreFuera("https://riskcalculator.facs.org/RiskCalculator/PatientInfo.jsp");

        volverAlInicio();
        abrirHerramienta(9);
        seguir("hierro-oral");
        // From the iron therapy guide, the oral iron link leads into the supplements guide's
        // deficiencies page.
        enGuia("suplementos/suplementacion/suplementos/deficiencias.html");

        volverAlInicio();
        abrirHerramienta(5);
        seguir("abrir-infografia");
        // The infographic loads its Drive URL in the same WebView, with no intent.
        assertTrue(cargada().startsWith(DRIVE));

        volverAlInicio();
        abrirHerramienta(6);
        seguir("actividad-fisica");
        enGuia("suplementos/actividad/preoperatorio.html");
        // Back from the preoperative page returns to the supplements index guide.
        activity.onBackPressed();
        enGuia("suplementos/index.html");
        seguir("suplementacion-general");
        enGuia("suplementos/suplementacion/suplementos/bucodispersables/index.html");
        // Every product link loads its document in the same view: a Drive file or a PDF path.
        for (String enlace : enlaces(pagina)) {
            tocar(enlace);
            assertTrue(enlace + " -> " + cargada(), cargada().startsWith(DRIVE) || cargada().endsWith(".pdf"));
        }

        volverAlInicio();
        abrirHerramienta(3);
        // Only enPagina is used here: the check is on the URL loaded in the current guide's
        // WebView.
        seguir("preoperatorio/protocolo/fase1.html");
        enPagina("optimizacion/preoperatorio/protocolo/fase1.html");
        seguir("plan-alimentario-fase1");
        assertTrue(cargada().startsWith(DRIVE));
    }

    @Test
    @Config(shadows = WebViewQueAnota.class)
    public void unCasoGuardadoSeListaYSeReabreConSuNombre() throws Exception {
        abrirApp();
        abrirHerramienta(3);
        seguir("preoperatorio/protocolo/fase1.html");
        enPagina("optimizacion/preoperatorio/protocolo/fase1.html");
        // Saving first reads localStorage through evaluateJavascript. The test then plays the
        // callback itself, with the JSON-quoted value that evaluateJavascript returns.
        seguir("guardar");
        ShadowWebView web = shadowOf(web());
        assertEquals("localStorage.getItem('respuesta');", web.getLastEvaluatedJavascript());
        // Trace: "Caso A-fase1-05/03/2024" is stored under the key "05/03/2024 - Caso A" with the
        // value "fase1".
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Caso A-fase1-05/03/2024\"");
        idle();
        assertEquals("fase1", activity.getSharedPreferences("Optimizacion", Context.MODE_PRIVATE)
                .getString("05/03/2024 - Caso A", null));
        assertEquals("Caso guardado correctamente", ShadowToast.getTextOfLatestToast());

        // This is the guide's "Inicio" link; the leading slash matches only the guide root.
        seguir("/optimizacion/index.html");  // "Inicio"
        enPagina("optimizacion/index.html");
        seguir("mostrar-lista");
        assertTrue(pantalla() instanceof FragmentOptimizacionLista);
        ListView lista = vista(R.id.lista_optimizacion);
        assertEquals(1, lista.getCount());
        // Builds row 0 straight from the adapter, both to read its text and to pass it to
        // performItemClick.
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("05/03/2024 - Caso A", ((TextView) fila.findViewById(R.id.texto_menu)).getText().toString());

        // Tapping the row reopens the phase page named by the stored value, with the case key in
        // guia.key.
        lista.performItemClick(fila, 0, 0);
        idle();
        enGuia("optimizacion/preoperatorio/protocolo/fase1.html");
        assertEquals("05/03/2024 - Caso A", guia.key);
        WebViewQueAnota.scripts.clear();
        // Calls onPageFinished by hand so the scripts run for a reopened case are recorded. The
        // list was cleared first, so only these scripts are seen.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), cargada());
        String nombre = "javascript:document.getElementById('nombre').innerHTML=";
        // A failure lists every recorded script.
        String script = WebViewQueAnota.scripts.stream().filter(s -> s.startsWith(nombre)).findFirst()
                .orElseThrow(() -> new AssertionError(WebViewQueAnota.scripts.toString()));
        // The name goes in as a JavaScript string literal.
        assertEquals("05/03/2024 - Caso A",
                new JSONTokener(script.substring(nombre.length(), script.length() - 1)).nextValue());
        // A reopened case has its save link hidden.
        assertTrue(WebViewQueAnota.scripts.contains(
                "javascript:document.getElementById('guardar').style.display='none';"));
    }

    @Test
    @Config(shadows = WebViewQueAnota.class)
    public void unCasoConComillasEnSuClaveTambienSeReabre() throws Exception {
        abrirApp();
        // The key contains double quotes, and the list shows it without them. The case must still
        // reopen, and its page must still run the script that hides the save link.
        activity.getSharedPreferences("Optimizacion", Context.MODE_PRIVATE).edit()
                .putString("05/03/2024 - \"Caso B\"", "fase2").commit();
        abrirHerramienta(3);
        seguir("mostrar-lista");
        ListView lista = vista(R.id.lista_optimizacion);
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("05/03/2024 - Caso B", ((TextView) fila.findViewById(R.id.texto_menu)).getText().toString());
        lista.performItemClick(fila, 0, 0);
        idle();
        enGuia("optimizacion/preoperatorio/protocolo/fase2.html");
        WebViewQueAnota.scripts.clear();
        shadowOf(web()).getWebViewClient().onPageFinished(web(), cargada());
        assertTrue(WebViewQueAnota.scripts.toString(), WebViewQueAnota.scripts.contains(
                "javascript:document.getElementById('guardar').style.display='none';"));
    }

    @Test
    public void elEmailLlevaElPlanAlimentarioElegido() throws Exception {
        arrancarCorreo();
        abrirApp();
        abrirHerramienta(3);
        seguir("preoperatorio/protocolo/fase2.html");
        enPagina("optimizacion/preoperatorio/protocolo/fase2.html");
        seguir("enviar-email-fase2");
        AlertDialog adjuntos = dialogo();
        // marcar asserts the item ends up ticked, so "Plan Alimentario" must start unticked here.
        marcar(adjuntos, "Plan Alimentario", true);
        pulsar(adjuntos, DialogInterface.BUTTON_POSITIVE);
        AlertDialog datos = dialogo();
        // The address is entered in mixed case but arrives in lower case.
        campo(datos, "Email").setText("Paciente@Ejemplo.example");
        campo(datos, "Asunto").setText("Plan de la fase 2");
        pulsar(datos, DialogInterface.BUTTON_POSITIVE);

        assertTrue(correo.waitForIncomingEmail(5000, 1));
        MimeMessage[] recibidos = correo.getReceivedMessages();
        assertEquals(1, recibidos.length);
        assertEquals("paciente@ejemplo.example", recibidos[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Plan de la fase 2", recibidos[0].getSubject());
        String cuerpo = (String) recibidos[0].getContent();
        assertTrue(cuerpo, cuerpo.contains(PLAN_FASE2));
        // No care sheet was ticked, so none goes in the body.
        assertFalse(cuerpo, cuerpo.contains("Cuidados"));
        assertEquals("Email enviado correctamente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void losAdjuntosDeFase1LleganMarcadosYSinDireccionNoSeEnvia() throws Exception {
        arrancarCorreo();
        abrirApp();
        abrirHerramienta(3);
        seguir("preoperatorio/protocolo/fase1.html");
        enPagina("optimizacion/preoperatorio/protocolo/fase1.html");
        seguir("enviar-email-fase1-adjuntos");
        AlertDialog adjuntos = dialogo();
        // The fase 1 care sheet, item 3, starts ticked.
        assertEquals("Fase 1: Cuidados", adjuntos.getListView().getAdapter().getItem(3).toString());
        assertTrue(adjuntos.getListView().isItemChecked(3));
        pulsar(adjuntos, DialogInterface.BUTTON_POSITIVE);
        AlertDialog datos = dialogo();
        campo(datos, "Asunto").setText("Sin destinatario");
        // With no address entered, the app warns and sends nothing.
        pulsar(datos, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Por favor, revise los campos", ShadowToast.getTextOfLatestToast());
        assertEquals(0, correo.getReceivedMessages().length);
    }

    @Test
    public void elEmailLlevaSoloLosAdjuntosQueQuedanMarcados() throws Exception {
        arrancarCorreo();
        abrirApp();
        abrirHerramienta(3);
        irA("preoperatorio/protocolo/fase1.html");
        seguir("enviar-email-fase1-adjuntos");
        AlertDialog adjuntos = dialogo();
        // Unticks the only pre-ticked item, so the first mail carries no fase 1 attachment.
        marcar(adjuntos, "Fase 1: Cuidados", false);
        String cuerpo = enviar(adjuntos, 1);
        assertFalse(cuerpo, cuerpo.contains("Fase 1") || cuerpo.contains("VLCL"));

        irA("index.html");
        irA("preoperatorio/protocolo/fase2.html");
        seguir("enviar-email-respuesta2");
        adjuntos = dialogo();
        // Two items are unticked; the fase 1 and fase 2 care sheets stay ticked and must reach
        // mail 2.
        marcar(adjuntos, "Fase 2: Plan Alimentario", false);
        marcar(adjuntos, "Fase 3: Cuidados", false);
        cuerpo = enviar(adjuntos, 2);
        assertTrue(cuerpo, cuerpo.contains("Fase 1: Cuidados") && cuerpo.contains("Fase 2: Cuidados"));
        assertFalse(cuerpo, cuerpo.contains(PLAN_FASE2) || cuerpo.contains("Fase 3: Cuidados"));

        // The Fase 1 cuidados ticked above do not carry over to the next link.
        irA("index.html");
        irA("preoperatorio/protocolo/fase3.html");
        seguir("enviar-email-respuesta3");
        // The dialog is accepted as it opens, and that alone yields only the fase 3 care sheet.
        cuerpo = enviar(dialogo(), 3);
        assertTrue(cuerpo, cuerpo.contains("Fase 3: Cuidados"));
        assertFalse(cuerpo, cuerpo.contains("Fase 1"));
    }

    // --- navigation through the guides ---

    /** Follows the link to a page of the optimisation guide, given from the guide's folder. */
    private void irA(String enGuia) throws IOException {
        seguir("/optimizacion/" + enGuia);
        enPagina("optimizacion/" + enGuia);
    }

    private void abrirHerramienta(int posicion) throws IOException {
        // Precondition: the home list is shown and the position has a non-null page in GUIAS.
        tocarFila(vista(R.id.menu_herramientas), posicion);
        enGuia(GUIAS[posicion]);
    }

    private void volverAlInicio() {
        // At most five presses, stopping as soon as home shows, so a back that never reaches home
        // fails instead of looping.
        for (int i = 0; i < 5 && !(pantalla() instanceof FragmentInicio); i++) {
            activity.onBackPressed();
        }
        assertTrue(pantalla() instanceof FragmentInicio);
    }

    /** The screen is a guide whose page is in the assets and is the one its WebView loads. */
    private void enGuia(String urlLocal) throws IOException {
        assertTrue(pantalla() instanceof FragmentWebView);
        // Updates guia; enPagina then updates pagina.
        guia = (FragmentWebView) pantalla();
        assertEquals(urlLocal, guia.url_local);
        enPagina(urlLocal);
    }

    /** The guide's WebView shows this asset page, which exists. */
    private void enPagina(String urlLocal) throws IOException {
        // The WebView must have loaded exactly this asset URL, and the file must exist.
        assertEquals(ASSETS + urlLocal, cargada());
        assertTrue(existe(cargada()));
        pagina = cargada();
    }

    private WebView web() {
        return guia.getView().findViewById(R.id.webView);
    }

    private String cargada() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    /** Taps the link of the page shown whose URL contains the text. */
    private void seguir(String texto) throws IOException {
        // Takes the first link, in page order, whose resolved URL contains the text; otherwise it
        // fails with the text and the page.
        tocar(enlaces(pagina).stream().filter(u -> u.contains(texto)).findFirst()
                .orElseThrow(() -> new AssertionError(texto + " is not on " + pagina)));
    }

    /** Hands the link's URL to the app as the WebView does when it is tapped. */
    private void tocar(String url) {
        // The app must claim the link, since shouldOverrideUrlLoading returns true for it. idle
        // then runs the work it posted, such as fragment changes and toasts.
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url));
        idle();
    }

    private void abreFuera(String url) {
        // Takes the next started activity, so each call checks a new intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** The links of an asset page, resolved against its URL as the WebView does. */
    private List<String> enlaces(String url) throws IOException {
        try (InputStream html = activity.getAssets().open(url.substring(ASSETS.length()))) {
            return Jsoup.parse(html, "UTF-8", url).select("a[href]").stream()
                    .map(a -> a.absUrl("href").replaceFirst("^file:/(?!/)", "file:///"))
                    .collect(Collectors.toList());
        }
    }

    private boolean existe(String url) {
        try {
            // Opening comes first, so a missing file throws IOException, and a URL shorter than
            // ASSETS throws StringIndexOutOfBoundsException; both return false. The startsWith
            // check then rejects a URL of another scheme whose tail happens to name an asset.
            activity.getAssets().open(url.substring(ASSETS.length())).close();
            return url.startsWith(ASSETS);
        } catch (IOException | StringIndexOutOfBoundsException e) {
            return false;
        }
    }

    /** The keywords shouldOverrideUrlLoading tests, in the order it tests them. */
    private static List<String> palabrasClave() throws IOException {
        // Reads FragmentWebView's source and collects each literal of url.contains("...") in
        // source order, keeping duplicates. The list is mutable, which the caller's removeAll
        // needs.
        String codigo = new String(Files.readAllBytes(
                Paths.get("src/main/java/com/beldevik/funseco/FragmentWebView.java")), "UTF-8");
        Matcher m = Pattern.compile("url\\.contains\\(\"([^\"]+)\"\\)").matcher(codigo);
        List<String> claves = new ArrayList<>();
        while (m.find()) {
            claves.add(m.group(1));
        }
        // If the pattern matched nothing, an empty list would let the reachability test pass
        // without checking anything.
        assertTrue(claves.size() > 30);
        return claves;
    }

    // --- the email dialogs ---

    private void arrancarCorreo() {
        // Port 0 lets the system pick a free port; the real one is read back and given to the app
        // through the static MAIL_PORT.
        correo = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        correo.start();
        // Registers the app's sending account, so the app can log in to this server with its own
        // credentials.
        correo.setUser(Constantes.EMAIL_ENVIO, Constantes.EMAIL_ENVIO, Constantes.PASS_EMAIL);
        Constantes.MAIL_PORT = correo.getSmtp().getPort();
    }

    private static AlertDialog dialogo() {
        // The latest dialog must be a support AlertDialog and must be showing, or the cast or the
        // assertion fails.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        return dialogo;
    }

    private static void marcar(AlertDialog dialogo, String adjunto, boolean marcado) {
        ListView lista = dialogo.getListView();
        for (int i = 0; i < lista.getCount(); i++) {
            if (adjunto.equals(lista.getAdapter().getItem(i).toString())) {
                // Tapping toggles the item. The assertion on marcado therefore also requires the
                // item to have started in the opposite state.
                lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
                assertEquals(marcado, lista.isItemChecked(i));
                return;
            }
        }
        // Reached only when no item has that label.
        fail(adjunto + " is not in the dialog");
    }

    /** Accepts the attachments, sends them to an address and gives the body of the n-th mail. */
    private String enviar(AlertDialog adjuntos, int n) throws Exception {
        pulsar(adjuntos, DialogInterface.BUTTON_POSITIVE);
        AlertDialog datos = dialogo();
        campo(datos, "Email").setText("paciente@ejemplo.example");
        campo(datos, "Asunto").setText("Adjuntos");
        pulsar(datos, DialogInterface.BUTTON_POSITIVE);
        // n is the number of mails received so far including this one, so the n-th body sits at
        // index n - 1.
        assertTrue(correo.waitForIncomingEmail(5000, n));
        return (String) correo.getReceivedMessages()[n - 1].getContent();
    }

    private static EditText campo(AlertDialog dialogo, String pista) {
        // Searches the dialog's whole window view tree for the field by its hint.
        EditText campo = buscarCampo(dialogo.getWindow().getDecorView(), pista);
        assertNotNull(pista, campo);
        return campo;
    }

    private static EditText buscarCampo(View vista, String pista) {
        // String.valueOf turns a null hint into "null" instead of throwing.
        if (vista instanceof EditText && pista.equals(String.valueOf(((EditText) vista).getHint()))) {
            return (EditText) vista;
        }
        if (vista instanceof ViewGroup) {
            // Depth-first and in child order: the first matching field found wins.
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                EditText campo = buscarCampo(((ViewGroup) vista).getChildAt(i), pista);
                if (campo != null) {
                    return campo;
                }
            }
        }
        return null;
    }
}
