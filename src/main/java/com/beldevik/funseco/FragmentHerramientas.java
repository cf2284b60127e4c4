/*
 * Shows a vertical list of eleven tool entries and, when one is tapped, swaps the main content
 * area for the screen behind that entry. onCreateView builds the rows from three parallel arrays
 * of text, icon and colour resource ids, wraps each row in a ClaseHerramienta and hands the list
 * to the CustomList adapter. CustomList inflates each row at the full display width and a fixed
 * height, and MyViewHolder caches the icon and text views it fills in. The touch listener maps a
 * row position to a fragment, either a dedicated screen or a FragmentWebView configured with a
 * title, icon, local page path and title colour. Each choice is pushed onto the back stack, so
 * pressing back returns to this list.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldevik.funseco.ClasesAux.RecyclerItemClickListener;

import java.util.ArrayList;

public class FragmentHerramientas extends Fragment {

    /**
     * Set to the host activity in onCreateView; the touch listener and
     * CustomList.onCreateViewHolder use it.
     */
    Context context;
    View rootView;
    RecyclerView listaHerramientas;
    CustomList adapter;

    /**
     * A field of the fragment instance, so it lasts longer than the view: it still holds the
     * previous rows when onCreateView runs again on return from the back stack.
     */
    ArrayList<ClaseHerramienta> arrayList= new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_herramientas, container, false);

        context = getActivity();

        setHasOptionsMenu(true);

        listaHerramientas = (RecyclerView) rootView.findViewById(R.id.lista_herramientas);

        // Attaches the layout manager; without one the RecyclerView lays out no rows.
        initViews();


        // These three arrays are parallel: index i in each describes row i, and that index is also
        // the position the click listener switches on, so any entry must be added at the same
        // index in all three and in the branches below.
        String[] textos_menus = {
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

        Integer[] iconos_menu = {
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

        // Colour resource ids, not colour values; onBindViewHolder resolves them through
        // getResources().getColor.
        Integer[] texto_menu_color = {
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



        // Without this clear, each return from the back stack would append another eleven rows to
        // the rows left from the last view, giving 22, 33 and so on.
        arrayList.clear();
        // The bound comes from the icon array only, so the text and colour arrays must be at least
        // as long or the loop throws ArrayIndexOutOfBoundsException.
        for(int i=0; i<iconos_menu.length; i++){
            ClaseHerramienta mClaseHerramienta = new ClaseHerramienta();
            mClaseHerramienta.setTexto_menu(textos_menus[i]);
            mClaseHerramienta.setIcono_menu(iconos_menu[i]);
            mClaseHerramienta.setTexto_color(texto_menu_color[i]);
            arrayList.add(mClaseHerramienta);
        }


        // The adapter keeps a reference to this same list, not a copy, so later changes to
        // arrayList show up in the adapter once it is notified.
        adapter = new CustomList(arrayList);
        listaHerramientas.setAdapter(adapter);


        // RecyclerView has no item click callback of its own; RecyclerItemClickListener turns
        // touches into row positions, and onItemClick dispatches on that position.
        listaHerramientas.addOnItemTouchListener(new RecyclerItemClickListener(context, listaHerramientas, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {

                Log.e("POSITION-->", "" + position);

                // Positions 0 to 9 each have their own branch; the final else takes position 10
                // and any higher position, so a row appended without a new branch would open the
                // surgical waiting list page.
                if(position == 0){

                    Log.e("CLICK", "IMC");
                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentIMC mIMC = new FragmentIMC();
                    // Replacing content_main and recording the transaction under "menu_fragment"
                    // lets back navigation pop to this list; every branch repeats this pattern
                    // with its own fragment and tag.
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mIMC, "IMC")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else if(position == 1){

                    Log.e("CLICK", "VIA CLINICA");
                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView mFragmentWebView = new FragmentWebView();
                    // FragmentWebView is configured through its fields before the commit:
                    // url_local is a relative page path and color_titulo a colour resource id,
                    // matching the values used for the same row in the arrays above.
                    mFragmentWebView.titulo = "VÍA CLÍNICA";
                    mFragmentWebView.ico = getResources().getDrawable(R.drawable.ico_clinica);
                    mFragmentWebView.url_local = "via_clinica/index.html";
                    mFragmentWebView.color_titulo = R.color.via_clinica;
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mFragmentWebView, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else if(position == 2){

                    Log.e("CLICK", "PROFILAXIS");
                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView mFragmentWebView = new FragmentWebView();
                    mFragmentWebView.titulo = "PROFILAXIS ANTITROMBÓTICA";
                    mFragmentWebView.ico = getResources().getDrawable(R.drawable.ico_corazon);
                    mFragmentWebView.url_local = "profilaxis/index.html";
                    mFragmentWebView.color_titulo = R.color.profilaxis;
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mFragmentWebView, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else if(position == 3){

                    Log.e("CLICK", "OPTIMIZACION");
                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView mFragmentWebView = new FragmentWebView();
                    mFragmentWebView.titulo = "OPTIMIZACION NUTRICIONAL";
                    mFragmentWebView.ico = getResources().getDrawable(R.drawable.ico_optimizacion);
                    mFragmentWebView.url_local = "optimizacion/index.html";
                    mFragmentWebView.color_titulo = R.color.optimizacion;
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mFragmentWebView, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else if(position == 4){

                    Log.e("CLICK", "PODCAST");
                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentPodcast mFragmentPodcast = new FragmentPodcast();
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mFragmentPodcast, "PODCASTS")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else if(position == 5){

                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView mFragmentWebView = new FragmentWebView();
                    mFragmentWebView.titulo = "RECOMENDACIONES COVID";
                    mFragmentWebView.ico = getResources().getDrawable(R.drawable.ico_covid);
                    mFragmentWebView.url_local = "covid/index.html";
                    mFragmentWebView.color_titulo = R.color.covid;
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mFragmentWebView, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else if(position == 6){

                    Log.e("CLICK", "SUPLEMENTOS");
                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView mFragmentWebView = new FragmentWebView();
                    mFragmentWebView.titulo = "SUPLEMENTOS NUTRICIONALES";
                    mFragmentWebView.ico = getResources().getDrawable(R.drawable.ico_suplemento);
                    mFragmentWebView.url_local = "suplementos/index.html";
                    mFragmentWebView.color_titulo = R.color.suplemento;
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mFragmentWebView, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else if(position == 7){

                    Log.e("CLICK", "CALCULADORA");
                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView mFragmentWebView = new FragmentWebView();
                    mFragmentWebView.titulo = "RIESGO QUIRÚRGICO";
                    mFragmentWebView.ico = getResources().getDrawable(R.drawable.ico_antibiotic);
                    mFragmentWebView.url_local = "calculadora/index.html";
                    mFragmentWebView.color_titulo = R.color.calculadora;
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mFragmentWebView, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else if(position == 8){

                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentVideoTuit mVideoTuit = new FragmentVideoTuit();
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mVideoTuit, "VIDEOTUIT")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else if(position == 9){

                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView mFragmentWebView = new FragmentWebView();
                    mFragmentWebView.titulo = "FERROTERAPIA";
                    mFragmentWebView.ico = getResources().getDrawable(R.drawable.ico_stomatch);
                    mFragmentWebView.url_local = "ferroterapia/index.html";
                    mFragmentWebView.color_titulo = R.color.ferroterapia;
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mFragmentWebView, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();

                } else {

                    // All pages opened this way share the tag "WEBVIEW", so a lookup by tag cannot
                    // tell one from another.
                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView mFragmentWebView = new FragmentWebView();
                    mFragmentWebView.titulo = "LISTA DE ESPERA QUIRÚRGICA";
                    mFragmentWebView.ico = getResources().getDrawable(R.drawable.ico_lista);
                    mFragmentWebView.url_local = "lista_espera/index.html";
                    mFragmentWebView.color_titulo = R.color.lista;
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content_main, mFragmentWebView, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();

                }



            }

            @Override public void onLongItemClick(View view, int position) {

            }
        }));

        return rootView;
    }

    private void initViews(){
        // Safe to declare because every row gets the same fixed size in onCreateViewHolder,
        // whatever its text.
        listaHerramientas.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listaHerramientas.setLayoutManager(linearLayoutManager);
    }







    /**
     * Inner class so it can use the fragment's context and getResources(); it therefore works only
     * while the fragment is attached.
     */
    public class CustomList extends RecyclerView.Adapter<FragmentHerramientas.MyViewHolder>{
        private ArrayList<ClaseHerramienta> mArrayList;

        public CustomList(ArrayList<ClaseHerramienta> arrayList) {
            mArrayList = arrayList;
        }

        @Override
        public FragmentHerramientas.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_herramientas, parent, false);

            // The inflated row's own layout size is overridden: the width becomes the full display
            // width in pixels and the height comes from a dimension resource.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            int ancho_int = display.getWidth();
            // getDimension returns pixels as a float; the cast drops the fraction, so 120.6 px
            // becomes 120.
            int alto_int = (int)getResources().getDimension(R.dimen.alto_herramienta);

            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ancho_int, alto_int);
            view.setLayoutParams(layoutParams);
            // Raw pixels, not density-independent units, so this spacing looks smaller on denser
            // screens.
            view.setPadding(10,10,10,10);

            return new FragmentHerramientas.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FragmentHerramientas.MyViewHolder holder, int position) {
            // Rows hold only resource ids; the drawable and colour are looked up here on every
            // bind, not when the list is built.
            ClaseHerramienta mClaseHerramienta = mArrayList.get(position);
            holder.titulo_menu.setText(mClaseHerramienta.getTexto_menu());
            holder.icono_menu.setImageDrawable(getResources().getDrawable(mClaseHerramienta.getIcono_menu(), null));
            holder.titulo_menu.setTextColor(getResources().getColor(mClaseHerramienta.getTexto_color()));
        }

        @Override
        public int getItemCount() {
            return mArrayList.size();
        }
    }

    /**
     * Looks up the icon and text views once per inflated row, so binding a recycled row does not
     * search the view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder  {

        public ImageView icono_menu;
        public TextView titulo_menu;

        public MyViewHolder(View view) {

            super(view);

            icono_menu = (ImageView) view.findViewById(R.id.icono_menu);

            titulo_menu = (TextView) view.findViewById(R.id.texto_menu);

        }

    }

    /**
     * Holds one row's label plus its icon and colour as boxed resource ids; unboxing a null id in
     * onBindViewHolder would throw, so the loop in onCreateView sets all three for every row.
     */
    public class ClaseHerramienta {

        private String texto_menu;
        private Integer icono_menu;
        private Integer texto_color;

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

}
