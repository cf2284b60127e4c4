/*
 * Shows five link entries in a vertical RecyclerView and opens the matching web page when one is
 * tapped. onCreateView pairs two parallel arrays (titles and icon drawables) into ClaseHerramienta
 * rows and hands them to CustomList. Both the title colour in onBindViewHolder and the address in
 * the click handler are picked from the row position, not from the row data. The order of the
 * arrays, the colour branches and the address branches must therefore stay in step.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class FragmentLinks extends Fragment {

    //region DECLARACIÓN VARIABLES

    //VARIABLES DE CLASE
    View rootView;
    Context context;
    /**
     * The adapter keeps this same list object. It is cleared before refilling so that a rebuilt
     * view does not show each link twice.
     */
    ArrayList<ClaseHerramienta> arrayList = new ArrayList<ClaseHerramienta>(); //Lista del Array
    RecyclerView listaLinks;
    CustomList adapter;

    //endregion

    //region onCreateView

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_links, container, false);
        context = getActivity();
        // Asks the host to include this fragment in its options-menu callbacks.
        setHasOptionsMenu(true);

        listaLinks = (RecyclerView) rootView.findViewById(R.id.lista_links);

        // Runs only once the RecyclerView has been found, because initViews sets its size flag and
        // layout manager.
        initViews();

        // Index i here and in the icon array makes row i. That same position, 0 to 4, also selects
        // the address and the title colour below.
        String [] arrayMenu = new String[]{
            "SOCEX",
            "Campus SOCEX",
            "Fundación SOCEX",
            "Multidisciplinar SOCEX",
            "Revista SOCEX"
        };

        Integer [] arrayIcones =  new Integer[]{
                R.drawable.ico_fundacion,
                R.drawable.ico_campus,
                R.drawable.ico_funseco,
                R.drawable.ico_multi,
                R.drawable.ico_bmi
        };

        arrayList.clear(); //Limpiamos Array

        // The icon array gives the bound, so a shorter title array would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arrayIcones.length; i++) {
            ClaseHerramienta objTool = new ClaseHerramienta();
            objTool.setTexto_menu(arrayMenu[i]);
            objTool.setIcono_menu(arrayIcones[i]);
            arrayList.add(objTool);
        }

        adapter = new CustomList(arrayList);
        listaLinks.setAdapter(adapter);

        listaLinks.addOnItemTouchListener(new RecyclerItemClickListener(context, listaLinks, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
               Log.e("POSITION-->", ""+position);
                String url = "";
                // Positions 0 to 3 each have their own address. Every other position falls through
                // to the last branch, so position 4 opens the journal site, and any row added
                // later would too unless a branch is added for it.
                if(position==0){
                    url = "http://www.sociedad.example";
                }
                else if(position==1){
                    url = "http://www.campus.example";
                }
                else if(position==2){
                    url = "http://www.sociedad.example/Fundacion_es_0_10.html";
                }
                else if(position==3){
                    url = "http://www.sociedad.example/Multidisciplinar_es_0_5.html";
                }
                else{
                    url = "http://www.revista.example";
                }

                // Every tap ends here, so each row opens some address through an ACTION_VIEW
                // intent.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                startActivity(intent);
            }

            @Override public void onLongItemClick(View view, int position) {
            }
        }));

        return rootView;
    }

    //endregion

    private void initViews() {
        //Mejora el rendimiento
        listaLinks.setHasFixedSize(true);

        //Comandos para RECYCLERVIEW
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listaLinks.setLayoutManager(llm);
    }

    //region ADAPTADOR DE RECYCLE

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder. This row layout names its title view texto_menu.
         */
        public TextView titulo_menu;
        public ImageView icono_menu;

        public MyViewHolder(View itemView) {
            super(itemView);
            //ENLACE DE VARIABLES
            icono_menu = (ImageView) itemView.findViewById(R.id.icono_menu);
            titulo_menu = (TextView) itemView.findViewById(R.id.texto_menu);
        }
    }

    public class CustomList extends RecyclerView.Adapter<MyViewHolder> {
        private ArrayList<ClaseHerramienta> mArrayList;

        public CustomList(ArrayList<ClaseHerramienta> mArrayList) {
            this.mArrayList = mArrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_menu_herramientas, parent, false);

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int ancho_viewholder = display.getWidth();

            // Rows take the full display width in pixels and the alto_herramienta height,
            // replacing the inflated layout params.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ancho_viewholder, (int) getResources().getDimension(R.dimen.alto_herramienta)));
            itemView.setPadding(10, 10, 10, 10);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ClaseHerramienta item = mArrayList.get(position);

            //INYECTAR DATOS
            holder.titulo_menu.setText(item.getTexto_menu());
            // Set on each bind, along with the colour below, so a recycled holder always ends up
            // styled for its new row.
            holder.titulo_menu.setTypeface(null, Typeface.BOLD);
            holder.icono_menu.setImageDrawable(getResources().getDrawable(item.getIcono_menu()));

            // Each branch sets a colour, so no recycled holder keeps the colour of the row it
            // showed before. Position 0 uses the app's colorPrimary resource, and positions past 3
            // use the last hex value.
            if(position==0){
                holder.titulo_menu.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
            else if(position==1){
                holder.titulo_menu.setTextColor(Color.parseColor("#6d3292"));
            }
            else if(position==2){
                holder.titulo_menu.setTextColor(Color.parseColor("#009037"));
            }
            else if(position==3){
                holder.titulo_menu.setTextColor(Color.parseColor("#ff2562"));
            }
            else{
                holder.titulo_menu.setTextColor(Color.parseColor("#006c8d"));
            }
        }

        @Override
        public int getItemCount() {
            return mArrayList.size();
        }
    }

    /**
     * Value holder for one link row: its title text and icon resource id.
     */
    public class ClaseHerramienta {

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
