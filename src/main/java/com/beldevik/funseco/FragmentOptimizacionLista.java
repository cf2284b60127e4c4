/*
 * Lists the cases saved in the "Optimizacion" preferences and opens one in FragmentWebView.
 * onCreateView rebuilds arrayList from every preference key with its double quotes removed, and
 * CustomAdapter shows those titles. A tap finds the key whose stripped form matches the tapped
 * title and passes a local page path built from its value, together with the key, to the web view.
 * Rows come in the order of the map from getAll, which SharedPreferences does not define.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

public class FragmentOptimizacionLista extends Fragment {

    Context context;
    CustomAdapter adapter;
    SharedPreferences prefs_optimizacion;
    SharedPreferences.Editor editor_optimizacion;

    ListView listaLinks;

    /**
     * Kept on the fragment, so it outlives the view and must be cleared at each onCreateView.
     */
    ArrayList<ItemCaso> arrayList = new ArrayList<>();

    View rootView;


    public FragmentOptimizacionLista() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_lista_optimizacion, container, false);
        context=getActivity();
        setHasOptionsMenu(true);

        // Coming back from the back stack runs onCreateView again on the same instance, and
        // without this clear every key would be added once more.
        arrayList.clear();

        prefs_optimizacion = context.getSharedPreferences("Optimizacion", Context.MODE_PRIVATE);
        editor_optimizacion = prefs_optimizacion.edit();

        Map<String,?> keys = prefs_optimizacion.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            Log.e("OPTIMIZACION-->KEY:",entry.getKey()+"||| VALUE "+entry.getValue().toString());

            ItemCaso mArrayItem = new ItemCaso();
            // Only the key is shown: a stored key "\"Caso 1\"" appears as Caso 1. The value is
            // read again on a tap.
            mArrayItem.setTitulo(entry.getKey().replace("\"",""));

            arrayList.add(mArrayItem);

        }



       // With no keys the toast is shown and the list is still set up, empty.
       if(arrayList.size()==0){
           Toast.makeText(context, "No hay casos guardados", Toast.LENGTH_LONG).show();
       }

        listaLinks= (ListView) rootView.findViewById(R.id.lista_optimizacion);

        adapter= new CustomAdapter(arrayList,context);
        listaLinks.setAdapter(adapter);

        listaLinks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentWebView fragment = new FragmentWebView();

                fragment.titulo="OPTIMIZACIÓN NUTRICIONAL";
                fragment.ico= getResources().getDrawable(R.drawable.ico_optimizacion);


                // Preferences are read again at tap time and matched by title, since ItemCaso
                // holds no value.
                Map<String,?> keys = prefs_optimizacion.getAll();

                for(Map.Entry<String,?> entry : keys.entrySet()){
                    Log.e("CLICKED-->KEY:",entry.getKey()+"|||"+arrayList.get(position).getTitulo());

                    // The key is compared with its double quotes stripped, as the title shows it.
                    if(entry.getKey().replace("\"","").equals(arrayList.get(position).getTitulo())){

                        // The value names the page: a value of caso1 gives
                        // "optimizacion/preoperatorio/protocolo/caso1.html".
                        String url_local ="optimizacion/preoperatorio/protocolo/"+entry.getValue().toString()+".html";
                        String key =entry.getKey().replace("\"","");

                        Log.e("respuesta", "" + url_local);
                        fragment.url_local=url_local;
                        fragment.key=key;
                        // These fields are set on the new fragment before the commit, so they are
                        // in place when it builds its view.
                        fragment.color_titulo=R.color.optimizacion;

                        // Preference keys are unique, so unless two differ only in double quotes,
                        // at most one transaction is committed per click.
                        manager.beginTransaction()
                                .replace(R.id.content_main, fragment, "WEBVIEW")
                                .addToBackStack("menu_fragment")
                                .commit();
                    }


                }

            }
        });


        return rootView;


    }

    /**
     * Shows each ItemCaso's title in an item_caso row, reusing recycled rows through a ViewHolder
     * kept in the row's tag.
     */
    public class CustomAdapter extends ArrayAdapter<ItemCaso> {
        private ArrayList<ItemCaso> mArrayList;
        private ArrayList<ItemCaso> dataSet;
        Context mContext;

        private class ViewHolder {
            TextView txtName;
        }

        public CustomAdapter(ArrayList<ItemCaso> data, Context context) {
            super(context, R.layout.item_caso, data);
            this.dataSet = data;
            this.mContext=context;

        }



        private int lastPosition = -1;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ItemCaso dataModel = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            final View result;

            // A row is inflated only when no recycled view is offered; its holder goes into the
            // tag so later reuse skips findViewById.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.item_caso, parent, false);

                viewHolder.txtName = (TextView) convertView.findViewById(R.id.texto_menu);


                result=convertView;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result=convertView;
            }

            // The text is set on every call, new or recycled, so a reused row never keeps an
            // earlier title.
            viewHolder.txtName.setText(dataModel.getTitulo());


            return result;
        }
    }


    /**
     * Holds only the shown title, stripped of double quotes; the preference value is found from it
     * on a tap.
     */
    class ItemCaso{
        String titulo;

        public ItemCaso() {
        }

        public String getTitulo() {
            return titulo;
        }

        public void setTitulo(String titulo) {
            this.titulo = titulo;
        }
    }


}
