/*
 * Keeps one Volley request queue for the whole app, created the first time getInstance is called.
 */
package com.beldevik.funseco.ClasesAux;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The app's one Volley request queue. */
public class PeticionSingleton {

    private static PeticionSingleton instancia;
    private final RequestQueue cola;

    private PeticionSingleton(Context context) {
        // The application context keeps the queue from holding on to the activity or fragment that
        // first asked for it.
        cola = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so two first calls can't build two queues; the context passed on later calls is
     * ignored.
     */
    public static synchronized PeticionSingleton getInstance(Context context) {
        if (instancia == null) {
            instancia = new PeticionSingleton(context);
        }
        return instancia;
    }

    public <T> void addToRequestQueue(Request<T> peticion) {
        cola.add(peticion);
    }
}
