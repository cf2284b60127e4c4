/*
 * Tests the body-mass-index calculator on home tile 0. It checks results in metric and US units,
 * and how the fields convert or empty when the unit radio buttons change. It also checks the lower
 * limit of each band, the warnings for empty and non-numeric input, and Spanish decimal commas.
 * abrirImc keeps the two input fields, and the other helpers read and write them directly.
 */
package com.beldevik.funseco;

import static org.junit.Assert.*;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class ImcTest extends PruebaBase {

    private EditText peso;
    private EditText estatura;

    /** Home tile 0, as the user reaches the calculator. */
    private void abrirImc() throws Exception {
        arrancarServidor();
        abrirApp();
        // Tile 0 of the home list opens FragmentIMC.
        tocarFila(vista(R.id.menu_herramientas), 0);
        assertTrue(pantalla() instanceof FragmentIMC);
        peso = vista(R.id.edit_peso);
        estatura = vista(R.id.edit_estatura);
    }

    /**
     * Fills both fields, taps accept, and returns the result text, which stays empty when the
     * input is refused.
     */
    private String calcular(String kg, String cm) {
        peso.setText(kg);
        estatura.setText(cm);
        vista(R.id.aceptar).performClick();
        return resultado();
    }

    private String resultado() {
        return ((TextView) vista(R.id.resultado)).getText().toString();
    }

    private void unidadesUs(boolean us) {
        RadioGroup grupo = vista(R.id.radio_group);
        ((RadioButton) grupo.getChildAt(us ? 1 : 0)).setChecked(true);
        idle();
    }

    @Test
    public void calculaEnUnidadesMetricasYUsConvirtiendoAlCambiar() throws Exception {
        abrirImc();
        // 70 / 1.75² = 22.857, shown rounded as 22.86.
        assertEquals("Su IMC es: 22.86\nNormopeso.", calcular("70", "175"));

        unidadesUs(true);
        // 154.00 lb from 70 kg means 2.2 lb per kg, and 175 cm / 2.54 = 68.8976 gives 68.90 in.
        assertEquals("154.00", peso.getText().toString());
        assertEquals("68.90", estatura.getText().toString());
        // The keyboard's Done key on the height field calculates like the button.
        estatura.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 22.81 rather than 22.86: the result comes from the rounded US values, not from the
        // original metric ones.
        assertEquals("Su IMC es: 22.81\nNormopeso.", resultado());

        unidadesUs(false);
        // 154 / 2.2 gives back exactly 70.00 kg.
        assertEquals("70.00", peso.getText().toString());
        // 68.90 in were rounded from 68.8977: back in cm they give 175.01.
        assertEquals("175.01", estatura.getText().toString());
    }

    @Test
    public void cadaBandaEmpiezaEnSuLimite() throws Exception {
        abrirImc();
        // A height of 100 cm is 1 m, and 1 squared is 1, so the BMI equals the weight. Each case
        // sits on a band's lower limit, or just below the first one, to show that each limit
        // belongs to the band above.
        String[][] casos = {
                {"18.4", "18.40\nPeso bajo.\nNecesario valorar signos de desnutrición."},
                {"18.5", "18.50\nNormopeso."},
                {"25", "25.00\nSobrepeso."},
                {"30", "30.00\nObesidad moderada (Grado I)"},
                {"35", "35.00\nObesidad grave (Grado II)"},
                {"40", "40.00\nObesidad mórbida (Grado III)"},
                {"50", "50.00\nDoble Obesidad \nmórbida (Grado IV)"},
        };
        for (String[] caso : casos) {
            // Every result is shown with two decimals before the band text.
            assertEquals("Su IMC es: " + caso[1], calcular(caso[0], "100"));
        }
    }

    @Test
    public void unCampoVacioAvisaYAlCambiarDeUnidadesSeVacianAmbos() throws Exception {
        abrirImc();
        // An empty height gives an empty result and a warning.
        assertEquals("", calcular("70", ""));
        assertEquals("Por favor, rellena todos los campos", ShadowToast.getTextOfLatestToast());

        unidadesUs(true);
        // Switching units empties the weight as well, since the height was empty.
        assertEquals("", peso.getText().toString());
        assertEquals("Peso (lb)", peso.getHint().toString());
        assertEquals("Estatura (in)", estatura.getHint().toString());
        unidadesUs(false);
        assertEquals("Peso (kg)", peso.getHint().toString());
        assertEquals("Estatura (cm)", estatura.getHint().toString());
    }

    @Test
    public void unPuntoSoloAvisaAlCalcularYSeVaciaAlCambiarDeUnidades() throws Exception {
        abrirImc();
        // A lone dot is refused with the numeric-value warning.
        assertEquals("", calcular(".", "175"));
        assertEquals("Por favor, introduce valores numéricos", ShadowToast.getTextOfLatestToast());
        peso.setText("70");
        estatura.setText(".");
        // The Done key refuses a lone-dot height in the same way, and the result stays empty.
        estatura.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", resultado());

        unidadesUs(true);
        assertEquals("", peso.getText().toString());
        assertEquals("", estatura.getText().toString());
        assertEquals("Peso (lb)", peso.getHint().toString());
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void conComaDecimalEnEspanolTambienConvierteYCalcula() throws Exception {
        abrirImc();
        assertEquals("Su IMC es: 22,86\nNormopeso.", calcular("70", "175"));
        unidadesUs(true);
        assertEquals("154,00", peso.getText().toString());
        // Pressing accept after the switch must parse "154,00" and "68,90", so both formatting and
        // parsing follow the locale.
        vista(R.id.aceptar).performClick();
        assertEquals("Su IMC es: 22,81\nNormopeso.", resultado());
        unidadesUs(false);
        assertEquals("70,00", peso.getText().toString());
    }
}
