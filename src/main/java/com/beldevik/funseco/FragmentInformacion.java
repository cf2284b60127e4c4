/*
 * Builds a fixed eight-row information list and shows it in a vertical RecyclerView. onCreateView
 * combines four parallel arrays (titles, credit lines, icon drawables and hex colours) into one
 * ClaseHerramienta per index, hands that list to CustomList, and attaches a touch listener.
 * CustomList inflates each row at full display width and paints both text lines in that row's
 * colour. Only taps on rows 6 and 7 do anything: each opens a web page through an ACTION_VIEW
 * intent, while the other rows and all long presses are ignored.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldevik.funseco.ClasesAux.RecyclerItemClickListener;

import java.util.ArrayList;

public class FragmentInformacion extends Fragment {

    //region DECLARACIÓN VARIABLES

    //VARIABLES DE CLASE
    Context context;
    /**
     * Holds the last address assigned. onCreateView sets a start value, but the click handler
     * overwrites it before each intent, so only the handler's values are ever opened.
     */
    String url = "";
    /**
     * Shared with the adapter: CustomList stores this same list object, so it renders whatever
     * this field holds.
     */
    ArrayList<ClaseHerramienta> arrayList = new ArrayList<ClaseHerramienta>(); //Lista del Array
    RecyclerView listaInformacion;
    CustomList adapter;
    TextView beldevik;

    //endregion

    //region onCreateView

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_informacion, container, false);
        context = getActivity();
        url = "http://www.estudio.example";

        // Entry i of this array and of the next three arrays together form row i, so all four must
        // keep the same length and order. The click handler relies on the legal-notice and credits
        // rows sitting at indexes 6 and 7.
        String [] arrayTextoInformacion = new String[]{
                "Vía Clínica",
                "Profilaxis Antitrombótica",
                "Riesgo Quirúrgico",
                "Suplementos Nutricionales",
                "Optimización Nutricional",
                "Ferroterapia",
                "Aviso Legal",
                "Diseño y Desarrollo"
        };

        // Second text line of each row. The empty string at index 6 leaves the legal row with a
        // blank names line.
        String [] arrayTextoNombres = new String[]{
                "Elena Prieto Molina",
                "Tomás Lorenzo Iglesias",
                "Pablo Ortega Nieto, Diego Moreno Castillo",
                "Marta Serrano, Laura Gil, Miguel Ramos y Jorge Navarro Blanco",
                "Miguel Ramos, Laura Gil, Sergio Delgado, Jorge Navarro Blanco",
                "Rosa Medina Cano, Clara Herrero Vidal y Jorge Navarro Blanco",
                "",
                "Estudio Ejemplo"
        };

        Integer [] arrayIconosInformacion =  new Integer[]{
                R.drawable.ico_clinica,
                R.drawable.ico_corazon,
                R.drawable.ico_antibiotic,
                R.drawable.ico_suplemento,
                R.drawable.ico_optimizacion,
                R.drawable.ico_stomatch,
                R.drawable.ico_legal,
                R.drawable.ico_app
        };

        // Parsed by Color.parseColor when a row is bound. A string it cannot read throws
        // IllegalArgumentException at that point, not here.
        String [] arrayColores = new String[]{
                "#623089",
                "#40c2cc",
                "#e95e2b",
                "#666666",
                "#116995",
                "#FF0000",
                "#000000",
                "#b1b81d"
        };

        listaInformacion = (RecyclerView) rootView.findViewById(R.id.lista_informacion);

        // Must follow the findViewById above, since initViews calls methods on listaInformacion.
        initViews();

        // The field outlives the view, and onCreateView can run again for the same fragment
        // instance when its view is rebuilt. Without this the loop would append a second set,
        // giving 16 rows.
        arrayList.clear(); //Limpiamos Array

        // The bound comes from the icon array, so a shorter array among the other three would
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arrayIconosInformacion.length; i++) {
            ClaseHerramienta objTool = new ClaseHerramienta();
            objTool.setTexto_menu(arrayTextoInformacion[i]);
            objTool.setIcono_menu(arrayIconosInformacion[i]);
            objTool.setTexto_color(arrayColores[i]);
            objTool.setNombres(arrayTextoNombres[i]);
            arrayList.add(objTool);
        }

        adapter = new CustomList(arrayList);
        listaInformacion.setAdapter(adapter);

        // Positions are adapter positions, which match the array indexes here because the list is
        // built in order. Tapping the row built from index 6 opens the legal page, and index 7
        // opens the credits page.
        listaInformacion.addOnItemTouchListener(new RecyclerItemClickListener(context, listaInformacion, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                if(position==6){
                    url = "https://www.sociedad.example/Aviso-legal_es_-300.html";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

                if(position==7){
                    url = "https://estudio.example";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }

            @Override public void onLongItemClick(View view, int position) {
            }
        }));

        return rootView;
    }

    //endregion

    private void initViews() {
        //Mejora el rendimiento
        listaInformacion.setHasFixedSize(true);

        //Comandos para RECYCLERVIEW
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listaInformacion.setLayoutManager(llm);
    }

    //region ADAPTADOR DE RECYCLE

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Child views are looked up once per holder and reused on every rebind, instead of
         * searching the row's view tree each time.
         */
        public TextView titulo_menu;
        public ImageView icono_menu;
        public TextView texto_nombres;

        public MyViewHolder(View itemView) {
            super(itemView);
            //ENLACE DE VARIABLES
            icono_menu = (ImageView) itemView.findViewById(R.id.icono_menu);
            titulo_menu = (TextView) itemView.findViewById(R.id.titulo_menu);
            texto_nombres = (TextView) itemView.findViewById(R.id.nombres);
        }
    }

    /**
     * Adapter over the list passed in. It keeps the reference, so the row count and contents
     * follow that list.
     */
    public class CustomList extends RecyclerView.Adapter<MyViewHolder> {
        private ArrayList<ClaseHerramienta> mArrayList;

        public CustomList(ArrayList<ClaseHerramienta> mArrayList) {
            this.mArrayList = mArrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_informacion, parent, false);

            // Every row is forced to the full display width in pixels and to the height of the
            // alto_herramienta dimension, replacing the inflated row's own layout params.
            // getDimension returns pixels as a float, which the cast truncates.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int ancho_viewholder = display.getWidth();

            itemView.setLayoutParams(new RecyclerView.LayoutParams(ancho_viewholder, (int) getResources().getDimension(R.dimen.alto_herramienta)));
            // Padding values are raw pixels, so the gap looks smaller on denser screens.
            itemView.setPadding(5, 5, 5, 5);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ClaseHerramienta item = mArrayList.get(position);

            //INYECTAR DATOS
            holder.titulo_menu.setText(item.getTexto_menu());
            // The same stored colour paints the title and the names line. Every bind sets both, so
            // a recycled holder never keeps a previous row's colour.
            holder.titulo_menu.setTextColor(Color.parseColor(item.getTexto_color()));

            holder.texto_nombres.setText(item.getNombres());
            holder.texto_nombres.setTextColor(Color.parseColor(item.getTexto_color()));

            // The stored Integer is unboxed to a drawable resource id. A null would throw
            // NullPointerException, but the loop in onCreateView sets one for every row.
            holder.icono_menu.setImageDrawable(getResources().getDrawable(item.getIcono_menu()));
        }

        @Override
        public int getItemCount() {
            return mArrayList.size();
        }
    }

    /**
     * Plain value holder for one row: title, names line, colour string and icon id, with no checks
     * on any of them.
     */
    public class ClaseHerramienta {

        public String getNombres() {
            return nombres;
        }

        public void setNombres(String nombres) {
            this.nombres = nombres;
        }

        private String nombres;

        public String getTexto_color() {
            return texto_color;
        }

        public void setTexto_color(String texto_color) {
            this.texto_color = texto_color;
        }

        private String texto_color;
        private String texto_menu;
        private Integer icono_menu;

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

    //endregion

}
