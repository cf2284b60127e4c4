/*
 * Builds the home screen: a grid of eleven tools, each opening its own screen, and a horizontal
 * strip of sliders whose images link to web pages. onCreateView sets the shared context that the
 * adapters, tasks and helpers read, so they only work once it has run. The slider list comes from
 * a JSON endpoint and is copied to a local file, which is read back when the device is offline or
 * the request fails. A Handler scrolls the sliders to a random entry every 7000 ms until
 * onDestroyView stops it. Each onStart scrapes the Play Store page in a background task and offers
 * a dialog when the published version number is higher.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beldevik.funseco.ClasesAux.AppRater;
import com.beldevik.funseco.ClasesAux.Constantes;
import com.beldevik.funseco.ClasesAux.EqualSpacingItemDecoration;
import com.beldevik.funseco.ClasesAux.PeticionSingleton;
import com.beldevik.funseco.ClasesAux.RecyclerItemClickListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentInicio extends Fragment {

    /**
     * One entry per tool. An entry's place in this list is the position the grid's click handler
     * matches on.
     */
    private ArrayList<ClaseHerramienta> arrayHerramientas = new ArrayList<>();
    /**
     * Shared by rellenarDatosSliders, which refills it, by SliderAdapter, which reads it, and by
     * the auto-scroll runnable, which uses its size to pick a target.
     */
    private ArrayList<ClaseSlider> arraySliders = new ArrayList<>();
    private CustomListHerramienta adapterHerramienta;
    private SliderAdapter mAdapter;
    private RecyclerView herramientas,sliders;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the runnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set in onCreateView. The adapters, background tasks and helper methods all read it, so none
     * of them may run before that.
     */
    Context context;
    int numColumns;
    /**
     * The "MisDatos" store. It holds a pending notification under "MSG" that is shown when the
     * view is created.
     */
    SharedPreferences prefs;
    /**
     * Set in onStart before CheckVersionTask starts. web_update uses it both to read the installed
     * version and to build the store URL.
     */
    String package_name;
    /**
     * Filled by web_update on the background thread and read in onPostExecute after that thread
     * has finished.
     */
    String novedades="";
    /**
     * Name of the local file that keeps the last slider JSON that parsed.
     */
    String nombre_ficheros_slider;
    View rootView;
    /**
     * The touch listener currently attached to the slider list. It is held so that each bind can
     * remove the old listener before adding a new one.
     */
    RecyclerItemClickListener escucha_sliders;

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stops the pending auto-scroll so it cannot touch the destroyed RecyclerView.
        // onCreateView posts it again when the view is rebuilt.
        handler.removeCallbacks(runnable);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Locks the host activity to portrait. The column count and paddings below are computed
        // once from the width at this point.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        rootView = inflater.inflate(R.layout.fragment_inicio, container, false);
        context = getActivity();
        setHasOptionsMenu(true);

        SharedPreferences sp = context.getSharedPreferences("apprater", 0);
        // The "apprater" preference is only read here to be logged.
        Log.e("NO MOSTRAR VALORAR-->", ""+sp.getBoolean("dontshowagain", false));

        AppRater.app_launched(context);

        sliders=(RecyclerView)rootView.findViewById(R.id.sliders);
        initViewSliders();

        herramientas=(RecyclerView)rootView.findViewById(R.id.menu_herramientas);
        // Must run before initViewHerramientas, which gives this count to the GridLayoutManager.
        numColumns=calculateNoOfColumns(context);
        initViewHerramientas();

        // The three arrays are parallel: index i gives the title, icon and colour of tool i. The
        // click handler below uses the same order, so a new tool needs an entry in all three
        // arrays and its own branch. The loop runs over the titles, so a shorter icon or colour
        // array throws ArrayIndexOutOfBoundsException.
        String titulo_herramientas[] = new String[] {
                "IMC (Índice de Masa Corporal)",
                "Vía Clínica",
                "Profilaxis Antitrombótica",
                "Optimización Nutricional",
                "Podcasts",
                "Recomendaciones COVID",
                "Suplementos Nutricionales",
                "Riesgo Quirúrgico",
                "VideoTuit 4.0",
                "Ferroterapia",
                "Lista de Espera Quirúrgica"
        };

        Integer[] icono_herramientas = new Integer[] {
                R.drawable.ico_imc,
                R.drawable.ico_clinica,
                R.drawable.ico_corazon,
                R.drawable.ico_optimizacion,
                R.drawable.ico_podcast_herramienta,
                R.drawable.ico_covid,
                R.drawable.ico_suplemento,
                R.drawable.ico_antibiotic,
                R.drawable.ico_videotuit,
                R.drawable.ico_stomatch,
                R.drawable.ico_lista
        };

        Integer[] colores_herramientas = new Integer[]
                {
                    R.color.imc,
                    R.color.via_clinica,
                    R.color.profilaxis,
                    R.color.optimizacion,
                    R.color.seco,
                    R.color.covid,
                    R.color.suplemento,
                    R.color.calculadora,
                    R.color.videotuit,
                    R.color.ferroterapia,
                    R.color.lista
                };

        // Cleared first so that a recreated view does not append a second copy of every tool.
        arrayHerramientas.clear();
        for(int i = 0; i< titulo_herramientas.length; i++)
        {
            ClaseHerramienta item = new ClaseHerramienta();
            item.setTexto_menu(titulo_herramientas[i]);
            item.setIcono_menu(icono_herramientas[i]);
            item.setTexto_color(colores_herramientas[i]);
            arrayHerramientas.add(item);
        }
        // The adapter keeps this same list, not a copy made here.
        adapterHerramienta=new CustomListHerramienta(arrayHerramientas);
        herramientas.setAdapter(adapterHerramienta);

        // Maps a tapped grid position to a screen. Every branch replaces R.id.content_main and
        // adds the transaction to the "menu_fragment" back stack, so Back returns to this screen.
        // For example, a tap on the third cell gives position 2 and opens the antithrombotic
        // prophylaxis page.
        herramientas.addOnItemTouchListener(new RecyclerItemClickListener(context, herramientas ,new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                Log.e("POSITION-->", ""+position);

                if(position==0)
                {
                    Log.e("CLICK", "IMC");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentIMC fragment = new FragmentIMC();
                    fm.beginTransaction().replace(R.id.content_main, fragment, "IMC").addToBackStack("menu_fragment").commit();
                }
                else if(position==1)
                {
                    Log.e("CLICK", "VIA CLINICA");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // FragmentWebView is set up through its public fields, which are assigned on
                    // the instance before the transaction is committed.
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo="VÍA CLÍNICA";
                    fragment.ico=getResources().getDrawable(R.drawable.ico_clinica);
                    // The path is relative, and FragmentWebView resolves it.
                    fragment.url_local="via_clinica/index.html";
                    fragment.color_titulo = R.color.via_clinica;

                    fm.beginTransaction().replace(R.id.content_main, fragment, "WEBVIEW").addToBackStack("menu_fragment").commit();
                }
                else if(position==2)
                {
                    Log.e("CLICK", "PROFILAXIS");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo="PROFILAXIS ANTITROMBÓTICA";
                    fragment.ico=getResources().getDrawable(R.drawable.ico_corazon);
                    fragment.url_local="profilaxis/index.html";
                    fragment.color_titulo = R.color.profilaxis;

                    fm.beginTransaction().replace(R.id.content_main, fragment, "WEBVIEW").addToBackStack("menu_fragment").commit();
                }
                else if(position==3)
                {
                    Log.e("CLICK", "OPTIMIZACION");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo="OPTIMIZACION NUTRICIONAL";
                    fragment.ico=getResources().getDrawable(R.drawable.ico_optimizacion);
                    fragment.url_local="optimizacion/index.html";
                    fragment.color_titulo = R.color.optimizacion;

                    fm.beginTransaction().replace(R.id.content_main, fragment, "WEBVIEW").addToBackStack("menu_fragment").commit();
                }
                else if(position==4)
                {
                    Log.e("CLICK", "PODCAST");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentPodcast fragment = new FragmentPodcast();
                    fm.beginTransaction().replace(R.id.content_main, fragment, "PODCASTS").addToBackStack("menu_fragment").commit();
                }
                else if(position==5)
                {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo="RECOMENDACIONES COVID";
                    fragment.ico=getResources().getDrawable(R.drawable.ico_covid);
                    fragment.url_local="covid/index.html";
                    fragment.color_titulo = R.color.covid;

                    fm.beginTransaction().replace(R.id.content_main, fragment, "WEBVIEW").addToBackStack("menu_fragment").commit();
                }
                else if(position==6)
                    {
                    Log.e("CLICK", "SUPLEMENTOS");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo="SUPLEMENTOS NUTRICIONALES";
                    fragment.ico=getResources().getDrawable(R.drawable.ico_suplemento);
                    fragment.url_local="suplementos/index.html";
                    fragment.color_titulo = R.color.suplemento;

                    fm.beginTransaction().replace(R.id.content_main, fragment, "WEBVIEW").addToBackStack("menu_fragment").commit();
                }
                else if(position==7)
                {
                    Log.e("CLICK", "CALCULADORA");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo="RIESGO QUIRÚRGICO";
                    fragment.ico=getResources().getDrawable(R.drawable.ico_antibiotic);
                    fragment.url_local="calculadora/index.html";
                    fragment.color_titulo = R.color.calculadora;

                    fm.beginTransaction().replace(R.id.content_main, fragment, "WEBVIEW").addToBackStack("menu_fragment").commit();
                }
                else if(position==8)
                {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentVideoTuit fragment = new FragmentVideoTuit();
                    fm.beginTransaction().replace(R.id.content_main, fragment, "VIDEOTUIT").addToBackStack("menu_fragment").commit();
                }
                else if(position==9) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo = "FERROTERAPIA";
                    fragment.ico = getResources().getDrawable(R.drawable.ico_stomatch);
                    fragment.url_local = "ferroterapia/index.html";
                    fragment.color_titulo = R.color.ferroterapia;

                    fm.beginTransaction().replace(R.id.content_main, fragment, "WEBVIEW").addToBackStack("menu_fragment").commit();
                }
                else {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentWebView fragment = new FragmentWebView();
                        fragment.titulo = "LISTA DE ESPERA QUIRÚRGICA";
                        fragment.ico = getResources().getDrawable(R.drawable.ico_lista);
                        fragment.url_local = "lista_espera/index.html";
                        fragment.color_titulo = R.color.lista;

                        fm.beginTransaction().replace(R.id.content_main, fragment, "WEBVIEW").addToBackStack("menu_fragment").commit();
                    }
            }

            @Override public void onLongItemClick(View view, int position) {
            }
        }));

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        // The dp sizes are only logged here; the grid methods compute their own width.
        Log.e("PANTALLA-->W:"+dpWidth,"|H:"+dpHeight);

        prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        String msg = prefs.getString("MSG", "");
        // An empty string means nothing is pending. The message is cleared only when the positive
        // button is pressed, so a dialog closed any other way is shown again the next time the
        // view is created.
        if(!msg.isEmpty())
        {
            new android.support.v7.app.AlertDialog.Builder(context)
                    .setTitle("Notificación")
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("MSG","");
                            editor.apply();
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }

        nombre_ficheros_slider = "sliders.json";

        // The endpoint is expected to return a JSON array of slider objects, or the Constantes.NOK
        // marker.
        String urlJsonObj = Constantes.url_base + "json_sliders.php";

        if (Constantes.checkInternet(context)) {

            // Volley delivers both callbacks on the main thread, so they can touch the views and
            // the shared list.
            StringRequest request = new StringRequest(Request.Method.GET, urlJsonObj, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        String dato = response.toString();

                        // A NOK reply only shows a toast. It neither overwrites the stored file
                        // nor loads it, so the strip stays empty for this view.
                        if (dato.equalsIgnoreCase(Constantes.NOK)) {

                            Toast.makeText(context, "ERROR PETICION", Toast.LENGTH_LONG).show();
                            Log.e("RESPUESTA-->", "" + dato);

                            } else {

                            Log.e("RESPUESTA-->", "" + dato);

                            // The response is stored once it parses, so that a later offline start
                            // or failed request can rebuild the sliders from this file.
                            rellenarDatosSliders(dato);
                            Constantes.guardaFichero(nombre_ficheros_slider, dato, context);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that does not parse is a failed request: the stored sliders are
                        // shown, as in onErrorResponse.
                        try {
                            rellenarDatosSliders(Constantes.leerFichero(nombre_ficheros_slider, context));
                        } catch (IOException | JSONException e1) {
                            Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network failure: the sliders are rebuilt from the file saved by an earlier
                    // successful reply. If no file has been written yet, IOException leads to the
                    // "ERROR CONEXIÓN" toast.
                    try {

                        String cadena = Constantes.leerFichero(nombre_ficheros_slider, context);
                        rellenarDatosSliders(cadena);

                    }catch (IOException e) {
                        Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            // Adding request to request queue
            PeticionSingleton.getInstance(context).addToRequestQueue(request);

        } else {

            // Offline: the stored sliders are loaded, and the "No hay conexión a internet" toast
            // is shown whether or not that load worked.
            try {

                String cadena = Constantes.leerFichero(nombre_ficheros_slider, context);
                rellenarDatosSliders(cadena);

            }catch (IOException e) {
                    Toast.makeText(context, "ERROR CONEXIÓN", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Toast.makeText(context, "No hay conexión a internet", Toast.LENGTH_LONG).show();
        }

        // The first auto-scroll happens 7000 ms after the view is built. After that the runnable
        // reposts itself.
        handler.postDelayed(runnable, 7000);
        return rootView;
    }

    @Override
    public void onStart() {
        // Runs on every start, so the version check repeats each time the fragment becomes visible
        // again.
        super.onStart();

        package_name = "com.beldevik.funseco";
        if (Build.VERSION.SDK_INT > 9) {
            // Replaces the calling thread's StrictMode policy with one that permits every
            // operation.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // The network check runs in a background task, and only its result reaches the UI thread.
        new CheckVersionTask().execute();
        Log.v("COMPRUEBA", "Comprueba estado app");
    }

    /**
     * doInBackground stores web_update's answer in actualizar. onPostExecute reads it on the main
     * thread and shows the dialog only when it is true.
     */
    class CheckVersionTask extends AsyncTask<Void, Void, Void> {
        boolean actualizar;
        @Override
        protected Void doInBackground(Void... params) {
            actualizar = web_update();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if (actualizar) {
                // The scraped text can contain the two characters backslash and n. They are turned
                // into real line breaks before display.
                String cadena="Pulsa OK para descargar la nueva versión.\n\nNOVEDADES:\n"+novedades;
                cadena=cadena.replace("\\n","\n");
                new android.app.AlertDialog.Builder(context)
                        .setTitle("Actualización disponible")
                        .setMessage(cadena)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The button opens the store listing with ACTION_VIEW, using the
                                // same URL that web_update scraped.
                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + package_name + "&hl=es");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }


    /**
     * Returns true only when the version scraped from the store page is numerically greater than
     * the installed versionName. It clears novedades first so that a repeated check does not
     * append to the old text. Any exception, such as no network, a changed page layout or a part
     * that is not a number, gives false, so no dialog appears.
     */
    private boolean web_update() {
        try {
            novedades="";
            String curVersion=context.getPackageManager().getPackageInfo(package_name, 0).versionName;
            Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id="+package_name+"&hl=es").get();

            // Takes the text of the seventh span with that class as the store version. If fewer
            // than seven spans match, get throws and the catch returns false.
            String newVersion = doc.select("span[class=htlgb]").get(6).text();
            // Every description block's text is appended to novedades, one per line, for the
            // dialog.
            Elements el = doc.select("div[itemprop=description]");
            for(Element e: el)
            {
                String novedad = e.text();
                novedades=novedades+novedad+"\n";
            }

            Log.e("NOVEDADES--->", ""+novedades);
            Log.e("INSTALLED_VERSION--->", ""+curVersion );
            Log.e("GOOGLEPLAY_VERSION--->", ""+newVersion);

            // The versions are compared part by part as numbers, a missing part counting as 0, so
            // "2.10" is newer than "2.9.1". A part that is not a number throws
            // NumberFormatException, which the catch below turns into "no update".
            String[] cVersion=curVersion.split("\\.");
            String[] nVersion=newVersion.split("\\.");
            // Trace: installed "1.4.0" against store "1.4" gives 1=1, 4=4, then 0 against the
            // missing part counted as 0, so the loop ends and no update is reported.
            for (int i = 0; i < Math.max(cVersion.length, nVersion.length); i++) {
                int c = i < cVersion.length ? Integer.parseInt(cVersion[i]) : 0;
                int n = i < nVersion.length ? Integer.parseInt(nVersion[i]) : 0;
                if (c != n)
                    return c < n;
            }
            // Equal versions, part by part, mean no update.
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adapter for the tool grid. It reads the list passed to its constructor, and getItemCount is
     * that list's size.
     */
    public class CustomListHerramienta extends RecyclerView.Adapter<MyViewHolderHerramientas>  {
        private ArrayList<ClaseHerramienta> mArrayList;
        public CustomListHerramienta(ArrayList<ClaseHerramienta> arrayList) {
            this.mArrayList=arrayList;
        }
        @Override
        public MyViewHolderHerramientas onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_herramienta, parent, false);

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int width = display.getWidth();

            // Every cell gets a fixed width and height from dimension resources, whatever the
            // number of columns.
            v.setLayoutParams(new RecyclerView.LayoutParams((int)getResources().getDimension(R.dimen.ancho_menu_herramienta), (int)getResources().getDimension(R.dimen.alto_menu_herramienta)));
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

            // The padding values are raw pixels, not dp: 20 on screens wider than 400 dp and 5
            // otherwise.
            if(dpWidth>400)
                v.setPadding(20, 20, 20, 20);
            else
                v.setPadding(5, 5, 5, 5);

            return new MyViewHolderHerramientas(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolderHerramientas holder, final int position) {

            ClaseHerramienta item = mArrayList.get(position);

            holder.titulo_menu.setText(item.getTexto_menu());

            // The id fields of ClaseHerramienta hold drawable and colour resource ids. They are
            // resolved here on every bind.
            holder.icono_menu.setImageDrawable(getResources().getDrawable(item.getIcono_menu(), null));

            holder.titulo_menu.setTextColor(getResources().getColor(item.getTexto_color()));
        }
        @Override
        public int getItemCount() {
            return mArrayList.size();
        }
    }

    /**
     * Keeps the icon and title views of a grid cell so that binding does not look them up again.
     */
    public class MyViewHolderHerramientas extends RecyclerView.ViewHolder {

        public AppCompatImageView icono_menu;
        public TextView titulo_menu;

        public MyViewHolderHerramientas(View view) {
            super(view);
            icono_menu = (AppCompatImageView) view.findViewById(R.id.image_herramienta);
            titulo_menu = (TextView) view.findViewById(R.id.titulo_herramienta);
        }
    }

    /**
     * One tool entry: the menu title, a drawable resource id and a colour resource id for the
     * title text.
     */
    public class ClaseHerramienta {

        private Integer icono_menu;
        private Integer texto_color;
        private String texto_menu;



        public Integer getTexto_color() {
            return texto_color;
        }

        public void setTexto_color(Integer texto_color) {
            this.texto_color = texto_color;
        }

        public String getTexto_menu() {
            return texto_menu;
        }

        public void setTexto_menu(String texto_menu) {
            this.texto_menu = texto_menu;
        }

        public Integer getIcono_menu() {
            return icono_menu;
        }

        public void setIcono_menu(Integer icono_menu) {
            this.icono_menu = icono_menu;
        }
    }

    /**
     * The spacing decoration is added only for widths strictly between 400 and 600 dp. The method
     * runs once per freshly inflated RecyclerView, so decorations do not pile up.
     */
    private void initViewHerramientas() {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        Log.e("DP_WIDTH-->", ""+dpWidth);

        herramientas.setHasFixedSize(true);

        if( (dpWidth>400) && (dpWidth<600))
        {
            herramientas.addItemDecoration(new EqualSpacingItemDecoration(35));
        }

        herramientas.setLayoutManager(new GridLayoutManager(context, numColumns));
    }

    /**
     * Horizontal list in normal order. The auto-scroll runnable moves it with
     * smoothScrollToPosition.
     */
    private void initViewSliders() {

        sliders.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        sliders.setLayoutManager(llm);
    }

    /**
     * Divides the width in dp by a per-band cell size and drops the fraction. For example, 360 dp
     * uses 180 and gives 2 columns, 480 dp uses 200 and gives 2, and 800 dp uses 270 and gives 2.
     */
    public static int calculateNoOfColumns(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        Log.e("DP_WIDTH-->", ""+dpWidth);

        int scalingFactor=280;
        if((dpWidth>400) && (dpWidth<600))
            scalingFactor=200;
        else if(dpWidth<=400)
            scalingFactor=180;
        else if(dpWidth>=600)
            scalingFactor=270;

        int numColumns=(int)(dpWidth/scalingFactor);
        Log.e("NUM_COLUMNS-->", ""+numColumns);
        return numColumns;
    }

    /**
     * One slider: the image URL and the link opened on tap. The image value "nulo" marks a slider
     * without a picture.
     */
    public class ClaseSlider {

        private String imagen;
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getImagen() {
            return imagen;
        }

        public void setImagen(String imagen) {
            this.imagen = imagen;
        }

    }

    /**
     * Adapter for the slider strip. Images are taken from the cache directory, or else downloaded
     * by CargarImagenTask.
     */
    public class SliderAdapter extends RecyclerView.Adapter<MyViewHolder>  {
        private ArrayList<ClaseSlider> mArrayList;
        public SliderAdapter(ArrayList<ClaseSlider> arrayList) {
            this.mArrayList=arrayList;
        }
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_slider, parent, false);

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int height = display.getHeight();

            int item_height = height / 2;

            // MATCH_PARENT in a horizontal list makes each slider as wide as the RecyclerView, so
            // one slider fills the strip.
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            v.setPadding(0, 0, 0, 0);

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            ClaseSlider item = mArrayList.get(position);

            String url = item.getImagen().trim();
            // The view keeps the url of the slider it shows, so a late download for an earlier
            // slider is not set into it.
            holder.img_slider.setTag(url);

            // The cache name is the last path segment. For example, ".../img/banner1.jpg" gives
            // "banner1.jpg", stored as "P_banner1.jpg". A value without '/' gives lastIndexOf -1,
            // so the whole string is used.
            String nombreImagenLocal=item.getImagen().substring(item.getImagen().lastIndexOf('/') + 1);
            Log.e("URL_IMAGEN-->",""+url);

            // The "nulo" marker shows the launcher icon and starts no download.
            if(!item.imagen.equals("nulo"))
            {
                File file = new File(context.getCacheDir(), "P_" + nombreImagenLocal);

                // A cached file is decoded at once on the main thread. Otherwise the view is
                // blanked first so that it does not keep a bitmap from an earlier slider.
                if(file.exists()){

                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    holder.img_slider.setImageBitmap(b);

                }else {
                    holder.img_slider.setImageBitmap(null);

                    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                    // With no active network the view stays blank until a later bind finds the
                    // image cached.
                    if (networkInfo != null) {

                        if(item.getImagen()!="nulo")
                        {
                            // A new task is started on every bind of an uncached slider. Its
                            // onPreExecute shows the launcher icon until the bitmap arrives.
                            new CargarImagenTask(url,item,holder.img_slider).execute();
                        }
                        else {
                            holder.img_slider.setImageResource(R.mipmap.ic_launcher);
                        }
                    }
                }
            }
            else
            {
                holder.img_slider.setImageResource(R.mipmap.ic_launcher);
            }

            // One listener serves the sliders: each bind replaces the one the previous bind added.
            sliders.removeOnItemTouchListener(escucha_sliders);
            // The listener reads mArrayList by the tapped position, so it follows the adapter that
            // was bound last.
            sliders.addOnItemTouchListener(escucha_sliders = new RecyclerItemClickListener(context, sliders ,new RecyclerItemClickListener.OnItemClickListener() {
                @Override public void onItemClick(View view, int position) {

                    Log.e("LINK-->", ""+mArrayList.get(position).getUrl());
                    // The slider's url is opened with ACTION_VIEW, which lets the system pick the
                    // handling app.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mArrayList.get(position).getUrl()));
                    startActivity(intent);
                }

                @Override public void onLongItemClick(View view, int position) {
                }
            }));
        }
        @Override
        public int getItemCount() {
            return mArrayList.size();
        }
    }

    /**
     * Downloads one slider image off the main thread, saves it to the cache directory and sets it
     * into the view if the view still shows that slider.
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap>
    {
        String url="";
        ImageView ImagenItem=null;
        ClaseSlider item=null;

        public CargarImagenTask(String imagen,ClaseSlider cs,ImageView iv)
        {
            url=imagen;
            item=cs;
            ImagenItem=iv;
        }
        @Override
        protected void onPreExecute()
        {
            // Mientras se descarga, mostramos el icono de la app
            ImagenItem.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            URL imageUrl = null;
            Bitmap imagen = null;

            boolean consigue=true;

            try {
                // A malformed URL is an IOException and is caught below, leaving imagen null.
                imageUrl = new URL(url);

                Log.e("URL_IMAGEN_DESCARGAR-->", ""+url);

                if(url.equals("nulo"))
                {
                    consigue=false;
                    Log.e("COGEMOS NO_IMAGEN", "");
                }
                else
                {
                    // Plain HttpURLConnection download. decodeStream returns null for data it
                    // cannot decode, and that null is passed on to onPostExecute.
                    HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    imagen = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Guardamos la imagen descargada en la cache
            if(consigue && imagen != null)
            {
                // The cache name is derived exactly as in onBindViewHolder, so the next bind finds
                // this file and skips the download.
                String nombreImagenLocal=item.getImagen().substring(item.getImagen().lastIndexOf('/') + 1);
                File file = new File(context.getCacheDir(), "P_" + nombreImagenLocal);

                // Only a decoded bitmap reaches this point. It is written as JPEG at quality 100,
                // and try-with-resources closes the file stream even when compress or flush fails.
                try (FileOutputStream fileOutS = new FileOutputStream(file)) {

                    BufferedOutputStream bufferedOutS = new BufferedOutputStream(fileOutS);
                    imagen.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutS);

                    bufferedOutS.flush();
                    bufferedOutS.close();

                } catch (FileNotFoundException e1) {
                    Log.w("TAG", "Error saving image file: " + e1.getMessage());
                } catch (IOException e2) {
                    Log.w("TAG", "Error saving image file: " + e2.getMessage());
                }
            }

            // Returned even when saving failed, so the view can still show the image.
            return imagen;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // Cuando termina la tarea ponemos la imagen, si la vista sigue en su slider
            if (url.equals(ImagenItem.getTag())) {
                ImagenItem.setImageBitmap(result);
            }
        }
    }

    /**
     * Holds the ImageView of a slider cell. Its tag is the URL of the slider currently bound to
     * it.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView img_slider;

        public MyViewHolder(View view) {
            super(view);
            img_slider = (ImageView) view.findViewById(R.id.imagen_slider);
        }
    }

    /**
     * Expects a JSON array whose objects each have "imagen" and "url" strings. A non-array input,
     * or an object missing either key, throws JSONException before the new adapter is set.
     */
    private void rellenarDatosSliders(String cadena) throws JSONException
    {
        JSONArray jArray = new JSONArray(cadena);

        Log.e("JSON_LENGTH-->", ""+jArray.length());

        // Cleared so that each call replaces the sliders instead of adding to them.
        arraySliders.clear();

        for (int i=0; i < jArray.length(); i++)
        {
            JSONObject objeto = jArray.getJSONObject(i);

            String imagen = objeto.getString("imagen");
            String link = objeto.getString("url");

            ClaseSlider item_slider = new ClaseSlider();
            item_slider.setImagen(imagen);
            item_slider.setUrl(link);

            arraySliders.add(item_slider);

        }
        // A fresh adapter over the same shared list is set on every call, so the strip shows the
        // latest parse.
        mAdapter=new SliderAdapter(arraySliders);
        sliders.setAdapter(mAdapter);
        Log.e("ARRAY_COUNT-->", ""+arraySliders.size());
        mAdapter.notifyDataSetChanged();

    }

    // creamos el Runnable
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {

            //LLAMAMOS AL METODO DE DESLIZAMIENTO

            int min = 0;
            // max is the last slider's position. With no sliders loaded it is -1, and no scroll is
            // made.
            int max = arraySliders.size() - 1;
            Random r = new Random();
            // Example: with 5 sliders max is 4, and nextInt(5) gives a target from 0 to 4.
            // Random's range is inclusive of min and exclusive of max + 1.
            int randomNumber = max < min ? -1 : r.nextInt(max - min + 1) + min;
            Log.e("SLIDER_POS-->", ""+randomNumber);
            if (randomNumber >= 0) {
                sliders.smoothScrollToPosition(randomNumber);
            }

            // Reposting itself keeps the auto-scroll running every 7000 ms until onDestroyView
            // removes it.
            handler.postDelayed(this, 7000);
        }
    };
}
