package com.beldevik.funseco.ClasesAux;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Values and small helpers shared by the screens: the server's address and failure reply, the
 * network check, the files that keep the last server replies for offline use, date formats and the
 * account that sends the guides' emails.
 */
public class Constantes {

    /** Base URL of the app's server. By default the stand-in server of stubs/ on this machine. */
    public static String url_base = "http://localhost:8080/";

    /** Reply of the server when a request fails, alone or before "#" and a message. */
    public static final String NOK = "NOK";

    /** SMTP server that sends the guides' emails; by default one on this machine. */
    public static String MAIL_HOST = "localhost";
    public static int MAIL_PORT = 3025;
    public static final String EMAIL_ENVIO = "app@funseco.example";
    public static final String PASS_EMAIL = "funseco";

    public static boolean checkInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        return red != null && red.isConnected();
    }

    /** Saves the text in the app's private files; a failure is only logged. */
    public static void guardaFichero(String nombre, String datos, Context context) {
        try {
            FileOutputStream salida = context.openFileOutput(nombre, Context.MODE_PRIVATE);
            salida.write(datos.getBytes("UTF-8"));
            salida.close();
        } catch (IOException e) {
            Log.e("GUARDA_FICHERO-->", "" + e.getMessage());
        }
    }

    /** Reads back a file saved by guardaFichero; IOException when it was never saved. */
    public static String leerFichero(String nombre, Context context) throws IOException {
        InputStream entrada = context.openFileInput(nombre);
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int leidos;
        while ((leidos = entrada.read(buffer)) != -1) {
            datos.write(buffer, 0, leidos);
        }
        entrada.close();
        return datos.toString("UTF-8");
    }

    /** Rewrites a date from one format to another; a date that doesn't parse is returned as it is. */
    public static String formateDateFromstring(String formatoEntrada, String formatoSalida, String fecha) {
        try {
            return new SimpleDateFormat(formatoSalida, Locale.getDefault())
                    .format(new SimpleDateFormat(formatoEntrada, Locale.getDefault()).parse(fecha));
        } catch (ParseException e) {
            return fecha;
        }
    }

    /** Server date and time "yyyy-MM-dd HH:mm:ss" as "dd-MM-yyyy HH:mm". */
    public static String formatearFecha(String fecha) {
        return formateDateFromstring("yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm", fecha);
    }
}
