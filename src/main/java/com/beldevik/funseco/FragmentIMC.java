/*
 * Computes body mass index (IMC) from a weight and height typed in either metric or US customary
 * units, and shows the value with a category label and a tinted circle. The radio group chooses
 * the unit system. Switching it rewrites the entered values in the other units and swaps the field
 * hints. The Aceptar button and the Done action on the height field both call calcularIMC, which
 * hides the keyboard, parses both fields, applies the formula for the selected system and picks
 * the category. The label of checked_radioButton is the only state shared between the listener and
 * the calculation.
 */
package com.beldevik.funseco;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentIMC extends Fragment {

    Context context;
    View rootView;

    Button aceptar;
    /**
     * Holds the last computed index; each successful calculation overwrites it.
     */
    double imc;

    TextView resultado;
    AppCompatEditText peso;
    AppCompatEditText estatura;
    AppCompatImageView circulo;

    Button borrar;

    RadioGroup rGroup;
    /**
     * Starts as the button checked in the layout and is replaced in the change listener;
     * calcularIMC reads its label to choose the formula.
     */
    RadioButton checked_radioButton;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_imc, container, false);

        context = getActivity();
        setHasOptionsMenu(true);

        circulo = (AppCompatImageView) rootView.findViewById(R.id.img_circulo);

        rGroup = (RadioGroup)rootView.findViewById(R.id.radio_group);
        checked_radioButton = (RadioButton)rGroup.findViewById(rGroup.getCheckedRadioButtonId());

        resultado = (TextView)rootView.findViewById(R.id.resultado);

        peso = (AppCompatEditText) rootView.findViewById(R.id.edit_peso);
        // The decimal flag allows a separator; a comma typed here is turned into a point before
        // every parse.
        peso.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );

        estatura = (AppCompatEditText) rootView.findViewById(R.id.edit_estatura);
        estatura.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action triggers the calculation; returning true for it consumes
                // the event, and false for any other action leaves that action to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    calcularIMC();
                    handled = true;

                }
                return handled;
            }
        });

        aceptar = (Button) rootView.findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                calcularIMC();

            }
        });



        // Switching units converts the entered values (kg <-> lb, cm <-> in)
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {

            // Scratch values that keep only the result of the latest conversion.
            double resultado_peso = 0d;
            double resultado_estatura = 0d;

            public void onCheckedChanged(RadioGroup group, int checkedId)
            {

                checked_radioButton = (RadioButton)group.findViewById(checkedId);

                // The unit system is chosen by comparing the label text, so any label other than
                // "Internacional" takes the US customary branch.
                if(checked_radioButton.getText().equals("Internacional")){
                    Log.e("CHECK-->", "SI");

                    // If either field is empty, both are cleared, so values are only ever
                    // converted as a pair.
                    if(peso.getText().toString().length() == 0 || estatura.getText().toString().length() == 0){
                        peso.setText("");
                        peso.setHint("Peso (kg)");
                        estatura.setText("");
                        estatura.setHint("Estatura (cm)");
                    } else {
                        peso.setHint("Peso (kg)");
                        estatura.setHint("Estatura (cm)");
                        // A value that is not a number, such as a lone decimal point, cannot be
                        // converted either: both fields are cleared as when one is empty.
                        try {
                            // Pounds to kilograms and inches to centimetres, e.g. 154 lb / 2.2 =
                            // 70.00 kg and 70 in / 0.393701 ≈ 177.80 cm.
                            resultado_peso = (Float.parseFloat(peso.getText().toString().replace(",", ".")))/2.2;
                            // String.format uses the default locale and may write a comma, e.g.
                            // "70,00"; the replace before each parse turns it back into a point.
                            peso.setText(String.format("%.2f",resultado_peso));
                            resultado_estatura = (Float.parseFloat(estatura.getText().toString().replace(",", ".")))/0.393701;
                            estatura.setText(String.format("%.2f",resultado_estatura));
                        } catch (NumberFormatException e) {
                            peso.setText("");
                            estatura.setText("");
                        }
                    }

                }else{

                    Log.e("CHECK-->", "USC");

                    if(peso.getText().toString().length() == 0 || estatura.getText().toString().length() == 0){
                        peso.setText("");
                        peso.setHint("Peso (lb)");
                        estatura.setText("");
                        estatura.setHint("Estatura (in)");
                    } else {
                        peso.setHint("Peso (lb)");
                        estatura.setHint("Estatura (in)");
                        try {
                            // The reverse conversion, e.g. 70 kg × 2.2 = 154.00 lb and 180 cm ×
                            // 0.393701 ≈ 70.87 in.
                            resultado_peso = (Float.parseFloat(peso.getText().toString().replace(",", ".")))*2.2;
                            peso.setText(String.format("%.2f",resultado_peso));
                            resultado_estatura = (Float.parseFloat(estatura.getText().toString().replace(",", ".")))*0.393701;
                            estatura.setText(String.format("%.2f",resultado_estatura));
                        } catch (NumberFormatException e) {
                            peso.setText("");
                            estatura.setText("");
                        }
                    }
                }

            }
        });



        return rootView;
    }

    public void calcularIMC(){

        hideKeyboard();

        // Both fields must be filled, and with numbers: a value such as a lone decimal point is
        // rejected with a message, as an empty field is.
        if( peso.getText().length() != 0 &&  estatura.getText().length() != 0){

            double peso_double, estatura_double;
            try {
                peso_double = Double.parseDouble(peso.getText().toString().replace(",", "."));
                estatura_double = Double.parseDouble(estatura.getText().toString().replace(",", "."));
            } catch (NumberFormatException e) {
                Toast.makeText(context, "Por favor, introduce valores numéricos", Toast.LENGTH_LONG).show();
                return;
            }

            // Metric: kg divided by the square of the height in metres, e.g. 70 / (175/100)² = 70
            // / 3.0625 ≈ 22.86.
            if(checked_radioButton.getText().equals("Internacional")){
                imc = peso_double / Math.pow(estatura_double/100, 2);
            }else{
                // US customary: lb divided by the square of the height in inches, then times 703,
                // e.g. 154 / 70² × 703 ≈ 22.09.
                imc = peso_double / Math.pow(estatura_double, 2);
                imc = imc * 703;
            }


            // The bands are half-open: below 18.5, then [18.5, 25), [25, 30), [30, 35), [35, 40),
            // [40, 50) and from 50 up. A height of 0 with a positive weight gives Infinity and
            // falls in the last band, while 0 over 0 gives NaN, matches no band and leaves the
            // previous text and tint unchanged.
            if(imc < 18.5){
                resultado.setText("Su IMC es: " + String.format("%.2f",imc) + "\nPeso bajo.\nNecesario valorar signos de desnutrición.");
                circulo.setColorFilter(Color.parseColor("#fc865a"));

            }else if(imc >= 18.5 && imc < 25){
                resultado.setText("Su IMC es: " + String.format("%.2f",imc) + "\nNormopeso.");
                circulo.setColorFilter(Color.parseColor("#9bfba1"));

            }else if(imc >= 25 && imc < 30) {
                resultado.setText("Su IMC es: " + String.format("%.2f",imc) + "\nSobrepeso.");
                circulo.setColorFilter(Color.parseColor("#fc865a"));

            }else if(imc >= 30 && imc < 35){
                resultado.setText("Su IMC es: " + String.format("%.2f",imc) + "\nObesidad moderada (Grado I)");
                circulo.setColorFilter(Color.parseColor("#ff6c6c"));

            }else if(imc >= 35 && imc < 40){
                resultado.setText("Su IMC es: " + String.format("%.2f",imc)+ "\nObesidad grave (Grado II)");
                circulo.setColorFilter(Color.parseColor("#fd5353"));

            }else if(imc >= 40 && imc < 50){
                resultado.setText("Su IMC es: " + String.format("%.2f",imc) + "\nObesidad mórbida (Grado III)");
                circulo.setColorFilter(Color.parseColor("#fd3d3d"));

            }else if(imc >= 50){
                resultado.setText("Su IMC es: " + String.format("%.2f",imc)+ "\nDoble Obesidad \nmórbida (Grado IV)");
                circulo.setColorFilter(Color.parseColor("#ff0404"));
            }

        }else{
            Toast.makeText(context, "Por favor, rellena todos los campos", Toast.LENGTH_LONG).show();
        }

    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager =(InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the window token of the fragment's root view, so the keyboard is closed whichever
        // field has focus.
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }


}
