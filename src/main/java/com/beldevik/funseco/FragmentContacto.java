/*
 * Shows a fixed contact list of four rows built in onCreateView from parallel arrays of text, icon
 * and colour. Nothing is loaded from the network. Tapping a row starts an external intent chosen
 * by its position: a map location, the dialer, or an email chooser for one of two addresses.
 * CustomList binds each row's text, icon and colour from a ClaseHerramienta.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldevik.funseco.ClasesAux.RecyclerItemClickListener;

import java.util.ArrayList;

public class FragmentContacto extends Fragment {

    Context context;
    RecyclerView listadoContacto;
    /**
     * This field outlives view recreation, so it is cleared before each refill to avoid duplicate
     * rows.
     */
    ArrayList<ClaseHerramienta> arrayList = new ArrayList<ClaseHerramienta>();
    CustomList adapter;
    public FragmentContacto() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacto, container, false);
        context = getActivity();

        listadoContacto = (RecyclerView) rootView.findViewById(R.id.listadoContacto);
        initViews();

        // Parallel arrays: index i of each describes row i, and that order must match the position
        // branches in onItemClick.
        String[] info_asitencia= {
                "Calle Ejemplo 1, 1º, 00000 Ciudad",
                "Tfno: (00) 000.000.000 ext 000 Fax: (00) 000.000.001",
                "Secretaria técnica (Ana Ejemplo): secretaria@sociedad.example",
                "Sugerencias: sugerencias@sociedad.example"
        };



        Integer[] arrayImagen = {
                R.drawable.ico_location,
                R.drawable.ico_phone,
                R.drawable.ico_mail,
                R.drawable.ico_mail

        };

        // Each entry is parsed by Color.parseColor while binding, and a malformed value throws
        // IllegalArgumentException there.
        String[] arrayColores = {
                "#623089",
                "#623089",
                "#623089",
                "#623089"
        };


        arrayList.clear();

        // The bound comes from arrayImagen, so the other two arrays must be at least as long or
        // indexing throws.
        for (int i = 0; i < arrayImagen.length; i++) {

            ClaseHerramienta clase = new ClaseHerramienta();

            String text_menu = info_asitencia[i];
            Integer icono_menu = arrayImagen[i];
            String text_color = arrayColores[i];

            clase.setTexto_menu(text_menu);
            clase.setIcono_menu(icono_menu);
            clase.setTexto_color(text_color);

            arrayList.add(clase);
        }


        adapter = new CustomList(arrayList);
        listadoContacto.setAdapter(adapter);

        // A new listener is added on each view creation, attached to that view's new RecyclerView.
        listadoContacto.addOnItemTouchListener(new RecyclerItemClickListener(context, listadoContacto, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                Log.e("POSITION-->","" + position);

                // Positions map to rows in array order. Any position above 3 does nothing.
                if (position ==0)
                {
                    // Mapa
                    String latitude = "40.4";
                    String longitude = "-3.7";
                    String labelLocation = "Sede";
                    // Builds geo:40.4,-3.7?q= followed by the encoded query. Uri.encode turns the
                    // comma into %2C and leaves the parentheses, giving 40.4%2C-3.7(Sede), so the
                    // map shows a labelled pin.
                    String uriBegin = "geo:" + latitude + "," + longitude;
                    String query = latitude + "," + longitude + "(" + labelLocation + ")";
                    String encodedQuery = Uri.encode(query);
                    String uriString = uriBegin + "?q=" + encodedQuery;
                    Uri uri = Uri.parse(uriString);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(mapIntent);
                }
                else if (position ==1)
                {
                    // ACTION_DIAL only fills in the number in the dialer and places no call, so no
                    // call permission is needed.
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:000000000"));
                    startActivity(i);
                }
                else if (position ==2)
                {
                    // ACTION_SENDTO with a mailto URI limits the choice to email apps, and
                    // createChooser shows the picker on every tap. Rows 2 and 3 differ only in the
                    // address.
                    Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","secretaria@sociedad.example", null));
                    Email.putExtra(Intent.EXTRA_SUBJECT, "Asunto");
                    Email.putExtra(Intent.EXTRA_TEXT, "Mensaje");
                    startActivity(Intent.createChooser(Email, "Enviar email..."));
                }
                else if (position ==3)
                {
                    Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","sugerencias@sociedad.example", null));
                    Email.putExtra(Intent.EXTRA_SUBJECT, "Asunto");
                    Email.putExtra(Intent.EXTRA_TEXT, "Mensaje");
                    startActivity(Intent.createChooser(Email, "Enviar email..."));
                }


            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));

        return rootView;
    }

    private void initViews() {

        listadoContacto.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listadoContacto.setLayoutManager(llm);


    }

    public class CustomList extends RecyclerView.Adapter<MyViewHolder> {

        private ArrayList<ClaseHerramienta> mArrayList;

        public CustomList(ArrayList<ClaseHerramienta> arrayList) {
            mArrayList = arrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_menu_herramientas, parent, false);

            // Rows take the full display width and the fixed height given by the alto_herramienta
            // dimension.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();

            view.setLayoutParams(new RecyclerView.LayoutParams(width, (int)getResources().getDimension(R.dimen.alto_herramienta)));
            view.setPadding(10,10,10,10);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final ClaseHerramienta clase = mArrayList.get(position);
            holder.titulo_menu.setText(clase.getTexto_menu());
            // The stored Integer is a drawable resource id, which is resolved again on every bind.
            holder.icono_menu.setImageDrawable(getResources().getDrawable(clase.getIcono_menu()));


            holder.titulo_menu.setTextColor(Color.parseColor(clase.getTexto_color()));

        }

        @Override
        public int getItemCount() {
            return mArrayList.size();
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView titulo_menu;
        public ImageView icono_menu;
        public MyViewHolder(View view) {
            super(view);
            icono_menu = (ImageView) view.findViewById(R.id.icono_menu);
            titulo_menu = (TextView) view.findViewById(R.id.texto_menu);

        }

    }
    /**
     * One row's data: the display text, a colour string for Color.parseColor, and a drawable
     * resource id.
     */
    public class ClaseHerramienta {

        private String texto_menu, texto_color;

        private Integer icono_menu;

        public String getTexto_color() {
            return texto_color;
        }

        public void setTexto_color(String texto_color) {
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
