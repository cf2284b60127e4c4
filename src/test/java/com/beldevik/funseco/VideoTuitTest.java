package com.beldevik.funseco;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldevik.funseco.ClasesAux.Constantes;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

public class VideoTuitTest extends PruebaBase {

    /**
     * Titles of the three videos in the copied stub data, in the order the list first shows them;
     * T1 is the video with id "1".
     */
    private static final String T1 = "Estiramientos para después de la jornada";
    private static final String T2 = "Cómo tomarse el pulso en 30 segundos";
    private static final String T3 = "Receta rápida: crema de calabacín";

    /** Lists that reached the screen: the fragment logs each reply of json_videotuits.php. */
    private static long listasRecibidas() {
        // Only replies that start as a JSON array of objects led by "id" count, so an HTML error
        // reply logged under the same tag leaves the count as it was.
        return ShadowLog.getLogsForTag("RESPUESTA-->").stream().filter(l -> l.msg.startsWith("[{\"id\"")).count();
    }

    /** Home tile 8; the screen loads the list twice (onCreateView and onResume): both must be in. */
    private RecyclerView abrirVideoTuit() throws InterruptedException {
        // The count is read before the tap so lists received earlier cannot satisfy the wait
        // below.
        long antes = listasRecibidas();
        tocarFila(vista(R.id.menu_herramientas), 8);
        assertTrue(pantalla() instanceof FragmentVideoTuit);
        // Waiting for both loads keeps a late second reply from rebuilding the rows while a test
        // is reading them.
        esperar(() -> listasRecibidas() == antes + 2);
        return vista(R.id.lista_videos);
    }

    /**
     * Scrolls first because the layout manager only has views for laid-out positions;
     * `findViewByPosition` gives null for a row off screen.
     */
    private static View fila(RecyclerView lista, int posicion) {
        lista.scrollToPosition(posicion);
        idle();
        return lista.getLayoutManager().findViewByPosition(posicion);
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /**
     * Reads titles in adapter order, scrolling each row into view, so the result is the full list
     * even when it is taller than the screen.
     */
    private static List<String> titulos(RecyclerView lista) {
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            titulos.add(texto(fila(lista, i), R.id.titulo_video));
        }
        return titulos;
    }

    private void tocar(int id) {
        vista(id).performClick();
        idle();
    }

    private void permitir(String... permisos) {
        shadowOf(activity.getApplication()).grantPermissions(permisos);
    }

    /** What the server lists now (json_videotuits.php). */
    private static JSONArray videos() throws Exception {
        // Goes straight to the server, not through the app, so assertions see what the server
        // really stores after a vote, upload or delete.
        HttpURLConnection conexion = (HttpURLConnection) new URL(Constantes.url_base + "json_videotuits.php").openConnection();
        try (InputStream entrada = conexion.getInputStream()) {
            return new JSONArray(new String(entrada.readAllBytes(), UTF_8));
        }
    }

    /**
     * Gives null when no listed video has the id, which is what the delete checks rely on.
     */
    private static JSONObject video(String id) throws Exception {
        JSONArray videos = videos();
        for (int i = 0; i < videos.length(); i++) {
            if (videos.getJSONObject(i).getString("id").equals(id)) return videos.getJSONObject(i);
        }
        return null;
    }

    /** A video file in the gallery, of the given size and duration. */
    private File clip(String nombre, long bytes, int milisegundos) throws Exception {
        // Writes a short text and then `setLength` pads or cuts the file to exactly `bytes`; with
        // 0 the file ends up empty.
        File fichero = carpeta.newFile(nombre);
        try (RandomAccessFile f = new RandomAccessFile(fichero, "rw")) {
            f.write(("contenido de " + nombre).getBytes(UTF_8));
            f.setLength(bytes);
        }
        // The shadow retriever answers the duration per path, so a file added without this call
        // has no duration to read.
        ShadowMediaMetadataRetriever.addMetadata(fichero.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + milisegundos);
        return fichero;
    }

    /** "Publicar" → "Seleccionar de galería" → the chooser answers with the file. */
    private void elegirDeGaleria(File video) {
        elegirDeGaleria(Uri.fromFile(video));
    }

    private void elegirDeGaleria(Uri video) {
        tocar(R.id.btn_addvideo);
        // The dialog's negative button is the gallery choice; the positive one opens the camera.
        pulsar(dialogo("Publicar Video-Tuit"), DialogInterface.BUTTON_NEGATIVE);
        Intent selector = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app starts a chooser whose wrapped intent asks for any video type.
        assertEquals("video/*", ((Intent) selector.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Hands the picked uri back as the chooser's OK result, as `onActivityResult` would get
        // it.
        shadowOf(activity).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(video));
        idle();
    }

    /** From home: a gallery video published with title and name, up to the review screen. */
    private FragmentRevisarVideoTuit subir(File video, String titulo) throws Exception {
        abrirVideoTuit();
        elegirDeGaleria(video);
        ((TextView) vista(R.id.editText_titulo)).setText(titulo);
        ((TextView) vista(R.id.edittext_nombreyapellidos)).setText("Luis Soto");
        tocar(R.id.btn_publicar);
        esperar(() -> pantalla() instanceof FragmentRevisarVideoTuit);
        return (FragmentRevisarVideoTuit) pantalla();
    }

    /** From now on the server answers this path with what the supplier gives, when it gives it. */
    private void responder(String ruta, Callable<String> respuesta) {
        // The handler runs on the server's thread, so a supplier that blocks on a queue holds the
        // reply until the test adds one; when `poll` times out it gives null, `getBytes` throws
        // and the client gets a 500 with no body.
        servidor.createContext(ruta, ex -> {
            try {
                byte[] cuerpo = respuesta.call().getBytes(UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                ex.sendResponseHeaders(200, cuerpo.length);
                ex.getResponseBody().write(cuerpo);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
            // Closed in both branches so the client's request ends either way.
            ex.close();
        });
    }

    /** A tap at a point of a view, as the finger gives it. */
    private static void tocarEn(View vista, float x, float y) {
        // Down and up share the down time and are 50 ms apart, a short tap at one point rather
        // than a long press.
        long t = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void comprobarCorazon(View fila, int color) {
        int esperado = activity.getResources().getColor(color);
        // Compares the whole filter, colour and SRC_ATOP mode alike, then the like count's text
        // colour.
        assertEquals("color del corazón", new PorterDuffColorFilter(esperado, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) fila.findViewById(R.id.btn_votar)).getColorFilter());
        assertEquals("color de los votos", esperado, ((TextView) fila.findViewById(R.id.likes_number)).getCurrentTextColor());
    }

    @Test
    public void laListaSeOrdenaSeVotaYAbreElVideo() throws Exception {
        arrancarServidor();
        abrirApp();
        RecyclerView lista = abrirVideoTuit();
        // Default order as it comes from the server.
        assertEquals(List.of(T1, T2, T3), titulos(lista));

        TextView ordenar = vista(R.id.btn_ordenar);
        tocar(R.id.btn_ordenar);
        // First tap: label "Más actual" with T3 first; second tap: "Más votados" with T2, T1, T3.
        assertEquals("Más actual", ordenar.getText().toString());
        assertEquals(List.of(T3, T1, T2), titulos(lista));
        tocar(R.id.btn_ordenar);
        assertEquals("Más votados", ordenar.getText().toString());
        assertEquals(List.of(T2, T1, T3), titulos(lista));

        // After sorting by votes, position 1 is T1, so the opened URL must be video "1"'s file:
        // the tap maps to the sorted row, not to the server order.
        tocarFila(lista, 1);
        assertTrue(pantalla() instanceof FragmentVideoTuitExtendido);
        assertEquals(video("1").getString("fichero"), ((FragmentVideoTuitExtendido) pantalla()).url_video);

        long antes = listasRecibidas();
        // Going back builds the list screen again with two fresh loads, so the new RecyclerView is
        // looked up by id and shows the default order.
        activity.onBackPressed();
        esperar(() -> listasRecibidas() == antes + 2);
        RecyclerView otra = vista(R.id.lista_videos);
        assertEquals(T1, texto(fila(otra, 0), R.id.titulo_video));
        // The accent colour marks a video not yet voted.
        comprobarCorazon(fila(otra, 0), R.color.colorAccent);

        fila(otra, 0).findViewById(R.id.btn_votar).performClick();
        pulsar(dialogo("VOTAR"), DialogInterface.BUTTON_POSITIVE);
        // Video 1 starts at 9 likes; voting makes it 10 in the row and on the server, with the
        // heart in the primary colour.
        esperar(() -> "10".equals(texto(fila(otra, 0), R.id.likes_number)));
        assertEquals("10", video("1").getString("likes"));
        comprobarCorazon(fila(otra, 0), R.color.colorPrimary);

        fila(otra, 0).findViewById(R.id.btn_votar).performClick();
        // A second tap on a voted heart offers "Cancelar Voto", and accepting brings both counts
        // back to 9.
        pulsar(dialogo("Cancelar Voto"), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "9".equals(texto(fila(otra, 0), R.id.likes_number)));
        assertEquals("9", video("1").getString("likes"));
        comprobarCorazon(fila(otra, 0), R.color.colorAccent);
    }

    @Test
    public void laListaNoDejaFilasViejasNiAntesNiDespuesDeRecargar() throws Exception {
        arrancarServidor();
        abrirApp();
        // Read before the list path is replaced, so this is the server's real list, fed back by
        // the test below.
        String todos = videos().toString();
        BlockingQueue<String> listas = new LinkedBlockingQueue<>();
        // Each list request waits up to 10 s for a body the test adds to the queue.
        responder("/json_videotuits.php", () -> listas.poll(10, TimeUnit.SECONDS));
        // A vote reply whose only object has nothing but an id.
        responder("/votarVideoTuit.php", () -> "[{\"id\":\"1\"}]");

        // Sorting before the list has come.
        tocarFila(vista(R.id.menu_herramientas), 8);
        // Sorting is tapped while both loads are still pending: the label changes, yet the rows
        // that arrive later are in server order.
        tocar(R.id.btn_ordenar);
        assertEquals("Más actual", ((TextView) vista(R.id.btn_ordenar)).getText().toString());
        listas.add(todos);
        listas.add(todos);
        // ShadowLog starts empty for each test, so two means both loads of this screen.
        esperar(() -> listasRecibidas() == 2);
        RecyclerView lista = vista(R.id.lista_videos);
        assertEquals(List.of(T1, T2, T3), titulos(lista));

        // The screen resumes and asks again: until the reply, the old rows are not there to tap.
        View fila = fila(lista, 1);
        // Centre of row 1, taken before the reload so it can be tapped where the row used to be.
        float x = fila.getLeft() + fila.getWidth() / 2f, y = fila.getTop() + fila.getHeight() / 2f;
        // Pausing and resuming the activity runs the fragment's `onResume`, which asks for the
        // list again.
        Instrumentation pantallaApagada = new Instrumentation();
        pantallaApagada.callActivityOnPause(activity);
        pantallaApagada.callActivityOnResume(activity);
        idle();
        // Tapped before the reply comes: the screen must stay on the list, as no row is there to
        // open a video.
        tocarEn(lista, x, y);
        assertTrue(pantalla() instanceof FragmentVideoTuit);
        listas.add(todos);
        esperar(() -> listasRecibidas() == 3);
        assertEquals(List.of(T1, T2, T3), titulos(lista));

        // A vote answered with an object short of keys keeps the rows.
        fila(lista, 0).findViewById(R.id.btn_votar).performClick();
        pulsar(dialogo("VOTAR"), DialogInterface.BUTTON_POSITIVE);
        // Waits for the vote's success log; the rows must survive that short reply.
        esperar(() -> !ShadowLog.getLogsForTag("VOTAR_SUCCESS-->").isEmpty());
        assertEquals(List.of(T1, T2, T3), titulos(lista));

        // A reload answered with what is not a list leaves the saved copy as it was.
        pantallaApagada.callActivityOnPause(activity);
        pantallaApagada.callActivityOnResume(activity);
        // A reply that is not a list; once it is logged, the saved copy read through `leerFichero`
        // must still be the earlier list.
        listas.add("<html>Error</html>");
        esperar(() -> ShadowLog.getLogsForTag("RESPUESTA-->").stream().anyMatch(l -> l.msg.startsWith("<html>")));
        assertEquals(todos, Constantes.leerFichero("videotuits.json", activity));
    }

    @Test
    public void unVideoDeGaleriaDentroDeLosLimitesSePublicaConTituloYNombre() throws Exception {
        arrancarServidor();
        abrirApp();
        // Name and surnames stored in "MisDatos"; the publish form later fills its name field as
        // "Ana Gil Ruiz".
        activity.getSharedPreferences("MisDatos", Context.MODE_PRIVATE).edit()
                .putString("Nombre", "Ana").putString("Apellidos", "Gil Ruiz").commit();
        permitir(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        abrirVideoTuit();

        // 41000 ms is over the 40 s limit: a toast, and the list stays on screen.
        elegirDeGaleria(clip("largo.mp4", 1000, 41000));
        assertEquals("La duración supera los 40 segundos.", ShadowToast.getTextOfLatestToast());
        assertTrue(pantalla() instanceof FragmentVideoTuit);
        // 101 MB is 105,906,176 bytes, over the 100 MB limit.
        elegirDeGaleria(clip("grande.mp4", 101L * 1024 * 1024, 30000));
        assertEquals("El tamaño supera los 100 MB.", ShadowToast.getTextOfLatestToast());
        assertTrue(pantalla() instanceof FragmentVideoTuit);

        // Picks with no file path, or with no duration, are refused as well.
        ResolveInfo descargas = new ResolveInfo();
        descargas.providerInfo = new ProviderInfo();
        descargas.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), descargas);
        // A content uri of an unknown provider, a downloads document and a file with no duration:
        // each must end in the same toast.
        for (Uri elegido : List.of(Uri.parse("content://com.example.galeria/video/7"),
                DocumentsContract.buildDocumentUri(descargas.providerInfo.authority, "raw:/sdcard/Download/clip.mp4"),
                Uri.fromFile(carpeta.newFile("sin_duracion.mp4")))) {
            elegirDeGaleria(elegido);
            assertEquals("No se ha podido leer el video.", ShadowToast.getTextOfLatestToast());
            assertTrue(pantalla() instanceof FragmentVideoTuit);
        }

        // Exactly 40000 ms is accepted, so only a duration above 40 s is refused.
        File corto = clip("corto.mp4", 5000, 40000);
        elegirDeGaleria(corto);
        FragmentPublicarVideoTuit publicar = (FragmentPublicarVideoTuit) pantalla();
        assertEquals(corto.getPath(), publicar.url_video);
        assertEquals("Ana Gil Ruiz", ((TextView) vista(R.id.edittext_nombreyapellidos)).getText().toString());

        // With the title empty, publishing shows a toast, keeps the progress bar hidden and stays
        // on the same fragment.
        tocar(R.id.btn_publicar);
        assertEquals("Por favor, rellena todos los campos", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, vista(R.id.progreso).getVisibility());
        assertSame(publicar, pantalla());

        ((TextView) vista(R.id.editText_titulo)).setText("Mi primer VideoTuit");
        tocar(R.id.btn_publicar);
        esperar(() -> pantalla() instanceof FragmentRevisarVideoTuit);
        FragmentRevisarVideoTuit revisar = (FragmentRevisarVideoTuit) pantalla();
        // The stub data holds three videos, so the upload gets id 4 and the server then lists
        // four.
        assertEquals("4", revisar.idVideo);
        JSONObject subido = video("4");
        assertEquals(4, videos().length());
        assertEquals("Mi primer VideoTuit", subido.getString("titulo"));
        assertEquals("Ana Gil Ruiz", subido.getString("nombre"));
        assertTrue(subido.getString("fichero").endsWith("/videos/" + revisar.fichero));
        // The stored file must match the picked one byte for byte.
        assertArrayEquals(Files.readAllBytes(corto.toPath()), Files.readAllBytes(datos.resolve("videos").resolve(revisar.fichero)));
    }

    @Test
    public void unaSubidaFallidaAvisaYSeQuedaEnPublicar() throws Exception {
        arrancarServidor();
        abrirApp();
        permitir(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        abrirVideoTuit();
        // A 0-byte clip: the server's first answer is "Faltan datos".
        elegirDeGaleria(clip("vacio.mp4", 0, 10000));
        Fragment publicar = pantalla();
        ((TextView) vista(R.id.editText_titulo)).setText("Vacío");
        ((TextView) vista(R.id.edittext_nombreyapellidos)).setText("Luis Soto");

        tocar(R.id.btn_publicar);
        esperar(() -> "Faltan datos".equals(ShadowToast.getTextOfLatestToast()));
        // With the server down, the second try fails as a request error and the form stays,
        // progress bar hidden.
        pararServidor();
        tocar(R.id.btn_publicar);
        esperar(() -> "ERROR EN LA PETICION".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(publicar, pantalla());
        assertEquals(View.GONE, vista(R.id.progreso).getVisibility());
    }

    @Test
    public void seGrabaUnVideoDeHasta40sYPasaAPublicarse() throws Exception {
        arrancarServidor();
        abrirApp();
        permitir(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        abrirVideoTuit();
        // The checks below hold only when the maker that Build reports is not "samsung".
        assertNotEquals("samsung", Build.MANUFACTURER);
        tocar(R.id.btn_addvideo);
        pulsar(dialogo("Publicar Video-Tuit"), DialogInterface.BUTTON_POSITIVE);
        Camera2VideoFragment camara = (Camera2VideoFragment) pantalla();
        ((TextureView) vista(R.id.texture)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        idle();

        TextView grabar = vista(R.id.video);
        // First tap records: label "Detener", the recorder running with a 40000 ms limit and an
        // .mp4 under the app's external Movies folder.
        tocar(R.id.video);
        assertEquals("Detener", grabar.getText().toString());
        ShadowMediaRecorder grabadora = shadowOf(camara.grabadora);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, grabadora.getState());
        assertEquals(40000, grabadora.getMaxDuration());
        String ruta = grabadora.getOutputPath();
        assertTrue(ruta, ruta.startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/") && ruta.endsWith(".mp4"));

        // Second tap stops and releases the recorder and opens publishing with that same path.
        tocar(R.id.video);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, grabadora.getState());
        assertEquals(ruta, ((FragmentPublicarVideoTuit) pantalla()).url_video);

        // Back to the camera: this time the recorder itself stops at its 40 s limit.
        activity.onBackPressed();
        camara = (Camera2VideoFragment) pantalla();
        ((TextureView) vista(R.id.texture)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        idle();
        tocar(R.id.video);
        MediaRecorder segunda = camara.grabadora;
        // Firing max-duration-reached plays the recorder stopping at its own limit; publishing
        // gets this second recording's path.
        shadowOf(segunda).getInfoListener().onInfo(segunda, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(shadowOf(segunda).getOutputPath(), ((FragmentPublicarVideoTuit) pantalla()).url_video);
    }

    @Test
    public void trasSubirSeConfirmaOSeEliminaEnElServidor() throws Exception {
        arrancarServidor();
        abrirApp();
        permitir(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File clip = clip("revision.mp4", 3000, 20000);

        subir(clip, "Se queda");
        // The review screen prefixes "Título: " and "Nombre: ".
        assertEquals("Título: Se queda", ((TextView) vista(R.id.editText_titulo)).getText().toString());
        assertEquals("Nombre: Luis Soto", ((TextView) vista(R.id.edittext_nombreyapellidos)).getText().toString());
        tocar(R.id.buttonConfirmar);
        pulsar(dialogo("Video-Tuit subido correctamente"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(pantalla() instanceof FragmentInicio);
        assertEquals("Se queda", video("4").getString("titulo"));

        FragmentRevisarVideoTuit revisar = subir(clip, "Se borra");
        // The first upload stays on the server, so this one gets id 5.
        assertEquals("5", revisar.idVideo);
        assertTrue(Files.exists(datos.resolve("videos").resolve(revisar.fichero)));
        tocar(R.id.buttonDelete);
        // Deleting sends the user home, removes the video from the list and its file from the
        // server's videos folder.
        pulsar(dialogo("Eliminar Video-Tuit"), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> pantalla() instanceof FragmentInicio);
        assertEquals("VideoTuit eliminado", ShadowToast.getTextOfLatestToast());
        assertNull(video("5"));
        assertFalse(Files.exists(datos.resolve("videos").resolve(revisar.fichero)));
        assertEquals(4, videos().length());

        // Both countdowns were stopped: their end does not move the app again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(pantalla() instanceof FragmentInicio);
    }

    @Test
    public void alSalirDeRevisarNiLaCuentaNiElBorradoCambianLaPantalla() throws Exception {
        arrancarServidor();
        abrirApp();
        permitir(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BlockingQueue<String> borrados = new LinkedBlockingQueue<>();
        responder("/eliminarVideoTuit.php", () -> borrados.poll(10, TimeUnit.SECONDS));
        subir(clip("salida.mp4", 3000, 20000), "Me voy");

        abrirDelMenu(R.id.nav_links);
        // Away on the links screen, the review's countdown running out must not bring the app
        // home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(pantalla() instanceof FragmentLinks);

        // Back on the review, with a new countdown; the delete is answered once the user has left.
        activity.onBackPressed();
        // Coming back starts a new countdown at 2 min 0 s.
        assertEquals("Dispones de 2 min y 0 s para eliminar el video-tuit directamente",
                ((TextView) vista(R.id.textviewTimer)).getText().toString());
        tocar(R.id.buttonDelete);
        pulsar(dialogo("Eliminar Video-Tuit"), DialogInterface.BUTTON_POSITIVE);
        abrirDelMenu(R.id.nav_links);
        // The delete is answered only after the user left; its text after "#" is shown as a toast,
        // yet the screen stays on links.
        borrados.add("OK#VideoTuit eliminado");
        esperar(() -> "VideoTuit eliminado".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pantalla() instanceof FragmentLinks);
    }

    @Test
    public void sinRespuestaEnDosMinutosSeVuelveAlInicioYElVideoSeQueda() throws Exception {
        arrancarServidor();
        abrirApp();
        permitir(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        subir(clip("espera.mp4", 3000, 20000), "Sin decidir");
        TextView cuenta = vista(R.id.textviewTimer);
        assertEquals("Dispones de 2 min y 0 s para eliminar el video-tuit directamente", cuenta.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // 2 min minus 25 s gives 1 min 35 s.
        assertEquals("Dispones de 1 min y 35 s para eliminar el video-tuit directamente", cuenta.getText().toString());
        assertTrue(pantalla() instanceof FragmentRevisarVideoTuit);

        // 25 + 96 = 121 s, past the 2 min: the app goes home and the video stays on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(96));
        assertTrue(pantalla() instanceof FragmentInicio);
        assertEquals("Sin decidir", video("4").getString("titulo"));
    }
}
