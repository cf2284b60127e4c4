/*
 * Shows one bundled HTML page from the app's assets in a WebView under a coloured title bar, and
 * routes every link the page asks to open through a chain of keyword checks. Depending on the
 * keyword, a link opens an outside app, pushes a new instance of this fragment with another asset
 * page, loads a hosted document in place, saves a case from the page's localStorage into
 * SharedPreferences, or starts a two-dialog email flow. Thirteen boolean flags are the shared
 * state of that flow: a branch presets them, the checklist dialog toggles them, and EnviarEmail
 * reads them to build the message body. The caller must fill the public fields before the
 * fragment's view is created.
 */
package com.beldevik.funseco;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyLog;
import com.beldevik.funseco.ClasesAux.Constantes;
import com.beldevik.funseco.ClasesAux.GMailSender;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The page, title, icon, colour and case key are plain public fields rather than fragment
 * arguments; every branch below that opens a new instance assigns them right after the no-argument
 * constructor and before committing the transaction, which is the order onCreateView needs to find
 * them set.
 */
public class FragmentWebView extends Fragment {
    View rootView;
    public String url_local;
    public String titulo;
    public Drawable ico;
    TextView titulo_webview;
    AppCompatImageView ico_webview;
    /**
     * When not null, onPageFinished compares it with the names of the saved cases in the
     * Optimizacion preferences and, on a match, turns the loaded page into a read-only view of
     * that case.
     */
    public String key;
    /**
     * Private preference file "Optimizacion". The guardar callback writes saved cases to it and
     * onPageFinished reads them. The editor is created once in onCreateView and reused for each
     * save.
     */
    SharedPreferences prefs_optimizacion;
    SharedPreferences.Editor editor_optimizacion;
    /**
     * Subject and recipient of the next email. The ENVIAR handler fills both just before it calls
     * EnviarEmail, which reads them and nothing else sets them.
     */
    String asunto,send_to;
    WebView webView;
    Context context;
    /**
     * Screen density taken in onCreateView, for example 2.0 on a 320 dpi display, since Android
     * density is dpi divided by 160.
     */
    float initialScale;
    /**
     * Each flag, when true, adds one link or text block to the email body in EnviarEmail. Every
     * one of the eight email branches assigns all thirteen before showing its dialog, so choices
     * from an earlier dialog never carry into a later email.
     */
    boolean plan1,planDieta,plan2,plan31,plan32,cuidados1,cuidados2,cuidados3,plan41,plan42,cuidados41,cuidados42,dietaVCLC;
    LinearLayout linear_titulo;
    /**
     * A colour resource id, not a colour value; onCreateView resolves it through
     * getResources().getColor. Callers that open a supplements page set it to R.color.suplemento,
     * and the default covers the clinical pathway pages.
     */
    public int color_titulo = R.color.via_clinica;

    public FragmentWebView() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Inflates the layout, applies title, icon and colour from the public fields, resets the email
     * flags, builds the WebViewClient that does all link routing, and finally loads the asset
     * page. The client is attached before the first load, so taps on that first page already pass
     * through the routing chain.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        // Kept in a field because every dialog, toast and preference call inside the nested
        // callbacks below uses it; it is the host activity at the time the view is created.
        context = getActivity();
        setHasOptionsMenu(true);
        // Replace the VM policy with an empty one so no file URI exposure checks apply
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        linear_titulo = (LinearLayout) rootView.findViewById(R.id.linear_titulo);
        // getColor turns the resource id in color_titulo into an ARGB value before it is applied
        // as the title bar's background.
        linear_titulo.setBackgroundColor(getResources().getColor(color_titulo));
        titulo_webview = (TextView) rootView.findViewById(R.id.titulo_webview);
        titulo_webview.setText(titulo);
        ico_webview = (AppCompatImageView) rootView.findViewById(R.id.ico_webview);
        ico_webview.setImageDrawable(ico);

        // MODE_PRIVATE keeps the file readable by this app only; the same name must be used by any
        // other screen that lists the saved cases.
        prefs_optimizacion = context.getSharedPreferences("Optimizacion", Context.MODE_PRIVATE);
        editor_optimizacion = prefs_optimizacion.edit();
        // Starts every new view with no attachment chosen; the email branches set their own
        // presets later.
        plan1 = false;
        planDieta = false;
        plan2 = false;
        plan31 = false;
        plan32 = false;
        cuidados1 = false;
        cuidados2 = false;
        cuidados3 = false;
        cuidados41 = false;
        cuidados42 = false;
        plan41 = false;
        plan42 = false;
        dietaVCLC = false;

        // shouldOverrideUrlLoading tests the requested URL with contains, top to bottom, and the
        // first match wins. A keyword that is part of a longer one must therefore come after it:
        // enviar-email-fase1 sits below enviar-email-fase1-adjuntos, and enviar-email-fase2 below
        // enviar-email-fase21-adjuntos, because contains would otherwise send those longer links
        // to the shorter branch.
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Logs every requested URL before routing, which shows which keyword a page link
                // carries when a branch does not fire.
                Log.e("CLICK URL-->","" +url);
                // Any URL that contains the keyword opens the same fixed address in an outside app
                // through ACTION_VIEW; the path or query of the clicked link is ignored. Because
                // the method returns true, the WebView stays on the current page.
                if(url.contains("riskcalculator")){
                    Log.e("RISK_CALC-->","SI");
                    Uri uriUrl = Uri.parse("https://riskcalculator.facs.org/RiskCalculator/PatientInfo.jsp");
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                }
                else if(url.contains("link.springer.com")){
                    // As with the risk calculator, the clicked link only picks the branch; the
                    // fixed address here is what the outside app receives.
                    Uri uriUrl = Uri.parse("https://link.springer.com/article/10.1007/s11695-017-3107-6");
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                }
                else if(url.contains("via-clinica-153")){
                    // getActivity() must still return the host here; the new page replaces the
                    // container content_main, is tagged WEBVIEW, and is put on the back stack as
                    // menu_fragment, so Back returns to the page that held the link.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // A fresh instance of this same fragment; its fields are set below before
                    // commit, which is when onCreateView will read them.
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo = "VÍA CLÍNICA";
                    fragment.ico = getResources().getDrawable(R.drawable.ico_clinica);
                    fragment.url_local = "via_clinica/index.html";
                    fragment.color_titulo = R.color.via_clinica;
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_main, fragment, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();
                }
                else if(url.contains("suplementacion-general")){
                    // Opens the supplements section at its bucodispersables page, with the
                    // supplements colour and icon in the title bar.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo = "SUPLEMENTOS NUTRICIONALES";
                    fragment.ico = getResources().getDrawable(R.drawable.ico_suplemento);
                    fragment.url_local = "suplementos/suplementacion/suplementos/bucodispersables/index.html";
                    fragment.color_titulo = R.color.suplemento;
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_main, fragment, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();
                }
                else if(url.contains("actividad-fisica")){
                    // Uses the supplements title, icon and colour as well, though it loads the
                    // preoperative activity page.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo = "SUPLEMENTOS NUTRICIONALES";
                    fragment.ico = getResources().getDrawable(R.drawable.ico_suplemento);
                    fragment.url_local = "suplementos/actividad/preoperatorio.html";
                    fragment.color_titulo = R.color.suplemento;
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_main, fragment, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();
                }

                else if(url.contains("plan-alimentario-fase1")){
                    // Hosted documents load inside this WebView instead of an outside app. The
                    // same address appears in EnviarEmail under plan1 and plan41, so changing it
                    // here does not change the emailed link.
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1TFkBjKVGMzWFgXLjg7vbvsNF3NorrDcT/view?usp=sharing");
                }
                else if(url.contains("plan-alimentario-fase2")){
                    // Same address as the plan2 and plan42 links in EnviarEmail.
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1L3eE73qAyFMZ2YEXeWSF4IkRhYqYI6lx/view?usp=sharing");
                }
                else if(url.contains("dieta-baja-calorias")){
                    // Same address as the planDieta link, which EnviarEmail labels as the
                    // 800-calorie plan.
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1hvjgjeXjV2vtUVrn5VEykpyupIjd6EzG/view?usp=sharing");
                }
                else if(url.contains("dieta-1800-kcal")){
                    // Same address as the plan31 link in EnviarEmail, labelled the 1800-calorie
                    // plan.
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1UEOa18b-NKZOW1Gy4fFMeLpkLMwpvFZB/view?usp=sharing");
                }
                else if(url.contains("dieta-2100-kcal")){
                    // Same address as the plan32 link in EnviarEmail, labelled the 2100-calorie
                    // plan.
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/18buwX_LOw0UECBSY838FEsXAVCVKCRIS/view?usp=sharing");
                }

                else if(url.contains("guardar")){
                    Log.e("GUARDAR","SI");
                    // evaluateJavascript runs asynchronously and hands the result to the callback
                    // on the UI thread as a JSON value, so a stored string arrives wrapped in
                    // double quotes and a missing item arrives as null.
                    webView.evaluateJavascript("localStorage.getItem('respuesta');", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("RESULT-->",""+value);
                            // The stored string must hold at least three dash-separated parts,
                            // since parts[0] to parts[2] are read. Tracing "\"a-b-c\"" gives parts
                            // \"a, b and c\", the key c - a once quotes are stripped, and the
                            // value b. A fourth part, as in a-b-c-d, is dropped.
                            String[] parts = value.split("-");
                            // The preference key is third part, " - ", first part. The example
                            // above gives z - x once the quotes are removed.
                            String st = parts[2] + " - " + parts[0];
                            // Only the key has its quotes stripped; parts[1] is the middle segment
                            // and holds no quote. Saving a case under a name already present
                            // replaces its earlier value.
                            editor_optimizacion.putString(st.replace("\"",""), parts[1]);
                            // apply queues the write in the background, and commit then writes the
                            // same edits synchronously, so the entry is on disk before the toast
                            // below shows.
                            editor_optimizacion.apply();
                            editor_optimizacion.commit();
                            Toast.makeText(context,"Caso guardado correctamente", Toast.LENGTH_LONG).show();
                            // Reads the entry back with the same stripped key, which logs the
                            // stored value or an empty string if the write failed.
                            Log.e("CASO GUARDADO-->",""+ prefs_optimizacion.getString(st.replace("\"",""),""));
                        }
                    });
                }
                else if(url.contains("mostrar-lista")){
                    // Opens the saved-case list in place of this page, tagged OPTIMIZACION, with
                    // Back returning here.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentOptimizacionLista fragment = new FragmentOptimizacionLista();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_main, fragment, "OPTIMIZACION")
                            .addToBackStack("menu_fragment")
                            .commit();
                }

                else if(url.contains("enviar-email-fase1-adjuntos")){
                    // Starts with the Fase 1 cuidados set, matching the one ticked entry in
                    // checkadjuntos.
                    cuidados1 = true;
                    plan1 = false;
                    planDieta = false;
                    dietaVCLC = false;
                    plan2 = false;
                    plan31 = false;
                    plan32 = false;
                    cuidados2 = false;
                    cuidados3 = false;
                    cuidados41 = false;
                    cuidados42 = false;
                    plan41 = false;
                    plan42 = false;
                    final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                    alert2.setTitle("Selecciona para adjuntar");
                    // Labels and initial ticks are parallel arrays; the listener below ties each
                    // index to one flag, so a new entry needs a matching slot in both arrays and a
                    // matching index test.
                    String[] nombreAdjuntos = {"Fase 1: Plan 1000 cal","Fase 1: Plan 800 cal","Fase 1: Dieta VLCL","Fase 1: Cuidados"};
                    final boolean[] checkadjuntos = {false, false, false, true};
                    // The listener reads checkadjuntos rather than isChecked. This works because
                    // the dialog writes each toggle into the array it was given before calling the
                    // listener, so both hold the same value.
                    alert2.setMultiChoiceItems(nombreAdjuntos, checkadjuntos, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int indice1, boolean isChecked) {
                            // Index 0 is the 1000-calorie plan and drives plan1; unticking it sets
                            // the flag back to false.
                            if (indice1 == 0) { //Plan 1000
                                if (checkadjuntos[0]) {
                                    plan1 = true;
                                } else {
                                    plan1 = false;
                                }
                            }
                            // Index 1 drives planDieta, which EnviarEmail sends as the 800-calorie
                            // plan link.
                            if (indice1 == 1) { //Plan 800
                                if (checkadjuntos[1]) {
                                    planDieta = true;
                                } else {
                                    planDieta = false;
                                }
                            }
                            // Index 2 drives dietaVCLC, which adds a block of text to the email
                            // rather than a link.
                            if (indice1 == 2) { //Plan dieta
                                if (checkadjuntos[2]) {
                                    dietaVCLC = true;
                                } else {
                                    dietaVCLC = false;
                                }
                            }
                            if (indice1 == 3) { //Cuidado Fase 1
                                // Assigns the array value directly, which has the same effect as
                                // the if/else form used for the other entries.
                                cuidados1 = checkadjuntos[3];
                            }
                        }
                    });
                    // ACEPTAR only opens the second dialog; the flags already hold the choices
                    // made in the checklist. If the second dialog is cancelled, the flags stay as
                    // chosen until the next email branch assigns them again.
                    alert2.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The form is built in code: a vertical LinearLayout with an address
                            // field and a subject field.
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Datos Email");
                            alert.setMessage("Completa los siguientes campos");
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText emailBox = new EditText(context);
                            emailBox.setHint("Email");
                            // Sets the email address keyboard variation only; nothing here checks
                            // the address format, so any non-empty text reaches EnviarEmail.
                            emailBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            layout.addView(emailBox);

                            final EditText asuntoBox = new EditText(context);
                            asuntoBox.setHint("Asunto");
                            layout.addView(asuntoBox);
                            // The dialog closes after ENVIAR even when a field is empty, so after
                            // the warning toast the user has to tap the page link again and redo
                            // the checklist.
                            alert.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both fields must hold at least one character; whitespace
                                    // alone counts as filled.
                                    if((emailBox.getText().toString().length() != 0) && (asuntoBox.getText().toString().length() != 0)) {
                                        send_to = emailBox.getText().toString().toLowerCase();
                                        asunto = asuntoBox.getText().toString();
                                        // The email is built and sent right here, in the button's
                                        // click handler.
                                        EnviarEmail();
                                    }
                                    else{
                                        Toast.makeText(context,"Por favor, revise los campos", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            // A null listener makes Cancelar just close the dialog.
                            alert.setNegativeButton("Cancelar", null);
                            AlertDialog dialog = alert.create();
                            // setView is called on the created dialog and before show(), which is
                            // when the layout is applied.
                            dialog.setView(layout);
                            dialog.show();
                        }
                    });
                    alert2.setNegativeButton("Cancelar",null);
                    // The checklist is shown and the branch returns at once; everything after that
                    // happens in the button callbacks.
                    alert2.create().show();
                }

                else if(url.contains("enviar-email-fase21-adjuntos")){
                    // Presets three attachments: Fase 1 cuidados and both Fase 2 items. They match
                    // the three ticks at indices 3, 4 and 5 below.
                    cuidados1 = true;
                    plan2 = true;
                    cuidados2 = true;
                    plan1 = false;
                    planDieta = false;
                    plan31 = false;
                    plan32 = false;
                    cuidados3 = false;
                    cuidados41 = false;
                    cuidados42 = false;
                    plan41 = false;
                    plan42 = false;
                    dietaVCLC = false;
                    final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                    alert2.setTitle("Selecciona para adjuntar");
                    String[] nombreAdjuntos = {"Fase 1: Plan 1000 cal","Fase 1: Plan 800 cal","Fase 1: Dieta VLCL","Fase 1: Cuidados","Fase 2: Plan Alimentario","Fase 2: Cuidados"};
                    // Six entries whose last three start ticked, as the three flags preset above.
                    final boolean[] checkadjuntos = {false, false, false, true, true, true};
                    alert2.setMultiChoiceItems(nombreAdjuntos, checkadjuntos, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int indice1, boolean isChecked) {
                            if (indice1 == 0) { //Plan 1000
                                if (checkadjuntos[0]) {
                                    plan1 = true;
                                } else {
                                    plan1 = false;
                                }
                            }
                            if (indice1 == 1) { //Plan 800
                                if (checkadjuntos[1]) {
                                    planDieta = true;
                                } else {
                                    planDieta = false;
                                }
                            }
                            if (indice1 == 2) { //Plan dieta
                                if (checkadjuntos[2]) {
                                    dietaVCLC = true;
                                } else {
                                    dietaVCLC = false;
                                }
                            }
                            if (indice1 == 3) { //Cuidado Fase 1
                                cuidados1 = checkadjuntos[3];
                            }
                            if (indice1 == 4) { //Plan Fase 2
                                // Index 4 drives plan2 and index 5 drives cuidados2, in the order
                                // of the labels.
                                plan2 = checkadjuntos[4];
                            }
                            if (indice1 == 5) { //Cuidado Fase 2
                                cuidados2 = checkadjuntos[5];
                            }
                        }
                    });
                    alert2.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Datos Email");
                            alert.setMessage("Completa los siguientes campos");
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText emailBox = new EditText(context);
                            emailBox.setHint("Email");
                            emailBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            layout.addView(emailBox);

                            final EditText asuntoBox = new EditText(context);
                            asuntoBox.setHint("Asunto");
                            layout.addView(asuntoBox);
                            alert.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if((emailBox.getText().toString().length() != 0) && (asuntoBox.getText().toString().length() != 0)) {
                                        send_to = emailBox.getText().toString().toLowerCase();
                                        asunto = asuntoBox.getText().toString();
                                        EnviarEmail();
                                    }
                                    else{
                                        Toast.makeText(context,"Por favor, revise los campos", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            alert.setNegativeButton("Cancelar", null);
                            AlertDialog dialog = alert.create();
                            dialog.setView(layout);
                            dialog.show();
                        }
                    });
                    alert2.setNegativeButton("Cancelar",null);
                    alert2.create().show();
                }

                else if(url.contains("enviar-email-fase1")){
                    // Nothing is preset and every entry starts unticked, so ACEPTAR followed by
                    // ENVIAR with no ticks sends the greeting alone without the attachment list.
                    plan1 = false;
                    planDieta = false;
                    plan2 = false;
                    plan31 = false;
                    plan32 = false;
                    cuidados1 = false;
                    cuidados2 = false;
                    cuidados3 = false;
                    cuidados41 = false;
                    cuidados42 = false;
                    plan41 = false;
                    plan42 = false;
                    dietaVCLC = false;
                    final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                    alert2.setTitle("Selecciona para adjuntar");
                    // The labels here spell the calories out in full; the index-to-flag mapping
                    // below is the same as in the adjuntos branch.
                    String[] nombreAdjuntos = {"Fase 1: Plan 1.000 calorías","Fase 1: Plan 800 calorías","Fase 1: Dieta VLCL","Fase 1: Cuidados"};
                    final boolean[] checkadjuntos = {false, false, false, false};
                    alert2.setMultiChoiceItems(nombreAdjuntos, checkadjuntos, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int indice1, boolean isChecked) {
                            if (indice1 == 0) { //Plan 1.000
                                if (checkadjuntos[0]) {
                                    plan1 = true;
                                    // Logs each toggle of the first entry, which shows in the log
                                    // whether plan1 will reach EnviarEmail.
                                    Log.e("PLAN1-->","true");
                                } else {
                                    plan1 = false;
                                    Log.e("PLAN1-->","false");
                                }
                            }
                            if (indice1 == 1) { //Plan 800
                                if (checkadjuntos[1]) {
                                    planDieta = true;
                                } else {
                                    planDieta = false;
                                }
                            }
                            if (indice1 == 2) { //Dieta VLCL
                                if (checkadjuntos[2]) {
                                    dietaVCLC = true;
                                } else {
                                    dietaVCLC = false;
                                }
                            }
                            if (indice1 == 3) { //Cuidado
                                if (checkadjuntos[3]) {
                                    cuidados1 = true;
                                } else {
                                    cuidados1 = false;
                                }
                            }
                        }
                    });
                    alert2.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Datos Email");
                            alert.setMessage("Completa los siguientes campos");
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText emailBox = new EditText(context);
                            emailBox.setHint("Email");
                            emailBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            layout.addView(emailBox);

                            final EditText asuntoBox = new EditText(context);
                            asuntoBox.setHint("Asunto");
                            layout.addView(asuntoBox);
                            alert.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if((emailBox.getText().toString().length() != 0) && (asuntoBox.getText().toString().length() != 0)) {
                                        send_to = emailBox.getText().toString().toLowerCase();
                                        asunto = asuntoBox.getText().toString();
                                        EnviarEmail();
                                    }
                                    else{
                                        Toast.makeText(context,"Por favor, revise los campos", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            alert.setNegativeButton("Cancelar", null);
                            AlertDialog dialog = alert.create();
                            dialog.setView(layout);
                            dialog.show();
                        }
                    });
                    alert2.setNegativeButton("Cancelar",null);
                    alert2.create().show();
                }

                else if(url.contains("enviar-email-fase2")){
                    // Fase 2 only: index 0 drives plan2 and index 1 drives cuidados2. The branch
                    // sits below enviar-email-fase21-adjuntos, which contains this keyword.
                    plan1 = false;
                    planDieta = false;
                    plan2 = false;
                    plan31 = false;
                    plan32 = false;
                    cuidados1 = false;
                    cuidados2 = false;
                    cuidados3 = false;
                    cuidados41 = false;
                    cuidados42 = false;
                    plan41 = false;
                    plan42 = false;
                    dietaVCLC = false;
                    final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                    alert2.setTitle("Selecciona para adjuntar");
                    // Two unprefixed labels; the mapping in the listener below ties them to the
                    // Fase 2 flags.
                    String[] nombreAdjuntos = {"Plan Alimentario","Cuidados"};
                    final boolean[] checkadjuntos = {false, false};
                    alert2.setMultiChoiceItems(nombreAdjuntos, checkadjuntos, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int indice1, boolean isChecked) {
                            if (indice1 == 0) { //Plan
                                if (checkadjuntos[0]) {
                                    plan2 = true;
                                    Log.e("PLAN2-->","true");
                                } else {
                                    plan2 = false;
                                    Log.e("PLAN2-->","false");
                                }
                            }
                            if (indice1 == 1) { //Cuidado
                                if (checkadjuntos[1]) {
                                    cuidados2 = true;
                                } else {
                                    cuidados2 = false;
                                }
                            }
                        }
                    });
                    alert2.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Datos Email");
                            alert.setMessage("Completa los siguientes campos");
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText emailBox = new EditText(context);
                            emailBox.setHint("Email");
                            emailBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            layout.addView(emailBox);

                            final EditText asuntoBox = new EditText(context);
                            asuntoBox.setHint("Asunto");
                            layout.addView(asuntoBox);
                            alert.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if((emailBox.getText().toString().length() != 0) && (asuntoBox.getText().toString().length() != 0)) {
                                        send_to = emailBox.getText().toString().toLowerCase();
                                        asunto = asuntoBox.getText().toString();
                                        EnviarEmail();
                                    }
                                    else{
                                        Toast.makeText(context,"Por favor, revise los campos", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            alert.setNegativeButton("Cancelar", null);
                            AlertDialog dialog = alert.create();
                            dialog.setView(layout);
                            dialog.show();
                        }
                    });
                    alert2.setNegativeButton("Cancelar",null);
                    alert2.create().show();
                }

                else if(url.contains("enviar-email-fase3")){
                    // Fase 3 only: index 0 drives plan31, index 1 drives plan32 and index 2 drives
                    // cuidados3. Nothing is ticked at first.
                    plan1 = false;
                    planDieta = false;
                    plan2 = false;
                    plan31 = false;
                    plan32 = false;
                    cuidados1 = false;
                    cuidados2 = false;
                    cuidados3 = false;
                    cuidados41 = false;
                    cuidados42 = false;
                    plan41 = false;
                    plan42 = false;
                    dietaVCLC = false;
                    final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                    alert2.setTitle("Selecciona para adjuntar");
                    // These two plans match the dieta-1800-kcal and dieta-2100-kcal documents
                    // routed above.
                    String[] nombreAdjuntos = {"Plan 1800 calorías","Plan 2100 calorías","Cuidados"};
                    final boolean[] checkadjuntos = {false, false, false};
                    alert2.setMultiChoiceItems(nombreAdjuntos, checkadjuntos, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int indice1, boolean isChecked) {
                            if (indice1 == 0) { //Plan 1800
                                if (checkadjuntos[0]) {
                                    plan31 = true;
                                } else {
                                    plan31 = false;
                                }
                            }
                            if (indice1 == 1) { //Plan 2100
                                if (checkadjuntos[1]) {
                                    plan32 = true;
                                } else {
                                    plan32 = false;
                                }
                            }
                            if (indice1 == 2) { //Cuidado
                                if (checkadjuntos[2]) {
                                    cuidados3 = true;
                                } else {
                                    cuidados3 = false;
                                }
                            }
                        }
                    });
                    alert2.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Datos Email");
                            alert.setMessage("Completa los siguientes campos");
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText emailBox = new EditText(context);
                            emailBox.setHint("Email");
                            emailBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            layout.addView(emailBox);

                            final EditText asuntoBox = new EditText(context);
                            asuntoBox.setHint("Asunto");
                            layout.addView(asuntoBox);
                            alert.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if((emailBox.getText().toString().length() != 0) && (asuntoBox.getText().toString().length() != 0)) {
                                        send_to = emailBox.getText().toString().toLowerCase();
                                        asunto = asuntoBox.getText().toString();
                                        EnviarEmail();
                                    }
                                    else{
                                        Toast.makeText(context,"Por favor, revise los campos", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            alert.setNegativeButton("Cancelar", null);
                            AlertDialog dialog = alert.create();
                            dialog.setView(layout);
                            dialog.show();
                        }
                    });
                    alert2.setNegativeButton("Cancelar",null);
                    alert2.create().show();
                }

                else if(url.contains("enviar-email-fase4")){
                    // Offers Fase 1 and Fase 2 items with nothing ticked at first. The order of
                    // labels differs from the fase21 branch: here the Fase 2 plan is index 3 and
                    // Fase 1 cuidados is index 4.
                    plan1 = false;
                    planDieta = false;
                    plan2 = false;
                    plan31 = false;
                    plan32 = false;
                    cuidados1 = false;
                    cuidados2 = false;
                    cuidados3 = false;
                    cuidados41 = false;
                    cuidados42 = false;
                    plan41 = false;
                    plan42 = false;
                    dietaVCLC = false;
                    final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                    alert2.setTitle("Selecciona para adjuntar");
                    String[] nombreAdjuntos = {"Fase 1: Plan 1000 cal","Fase 1: Plan 800 cal","Fase 1: Dieta VLCL","Fase 2: Plan Alimentario","Fase 1: Cuidados","Fase 2: Cuidados"};
                    final boolean[] checkadjuntos = {false, false, false, false, false, false};
                    alert2.setMultiChoiceItems(nombreAdjuntos, checkadjuntos, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int indice1, boolean isChecked) {
                            if (indice1 == 0) { //Plan 1000
                                if (checkadjuntos[0]) {
                                    plan1 = true;
                                } else {
                                    plan1 = false;
                                }
                            }
                            if (indice1 == 1) { //Plan 800
                                if (checkadjuntos[1]) {
                                    planDieta = true;
                                } else {
                                    planDieta = false;
                                }
                            }
                            if (indice1 == 2) { //Plan dieta
                                if (checkadjuntos[2]) {
                                    dietaVCLC = true;
                                } else {
                                    dietaVCLC = false;
                                }
                            }
                            // Index 3 is the Fase 2 plan in this list, so it drives plan2.
                            if (indice1 == 3) { //Plan Fase 2
                                if (checkadjuntos[3]) {
                                    plan2 = true;
                                } else {
                                    plan2 = false;
                                }
                            }
                            // Index 4 is Fase 1 cuidados in this list, so it drives cuidados1.
                            if (indice1 == 4) { //Cuidado Fase 1
                                if (checkadjuntos[4]) {
                                    cuidados1 = true;
                                } else {
                                    cuidados1 = false;
                                }
                            }
                            // Index 5 drives cuidados2, the last item of the list.
                            if (indice1 == 5) { //Cuidado Fase 2
                                if (checkadjuntos[5]) {
                                    cuidados2 = true;
                                } else {
                                    cuidados2 = false;
                                }
                            }
                        }
                    });
                    alert2.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Datos Email");
                            alert.setMessage("Completa los siguientes campos");
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText emailBox = new EditText(context);
                            emailBox.setHint("Email");
                            emailBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            layout.addView(emailBox);

                            final EditText asuntoBox = new EditText(context);
                            asuntoBox.setHint("Asunto");
                            layout.addView(asuntoBox);
                            alert.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if((emailBox.getText().toString().length() != 0) && (asuntoBox.getText().toString().length() != 0)) {
                                        send_to = emailBox.getText().toString().toLowerCase();
                                        asunto = asuntoBox.getText().toString();
                                        EnviarEmail();
                                    }
                                    else{
                                        Toast.makeText(context,"Por favor, revise los campos", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            alert.setNegativeButton("Cancelar", null);
                            AlertDialog dialog = alert.create();
                            dialog.setView(layout);
                            dialog.show();
                        }
                    });
                    alert2.setNegativeButton("Cancelar",null);
                    alert2.create().show();
                }

                else if(url.contains("enviar-email-respuesta2")){
                    // Presets the cuidados and plans of Fase 1 through 3 except the three Fase 1
                    // diet options. They match the ticks at indices 3 to 8 below.
                    cuidados1 = true;
                    plan2 = true;
                    cuidados2 = true;
                    plan31 = true;
                    plan32 = true;
                    cuidados3 = true;
                    plan1 = false;
                    planDieta = false;
                    cuidados41 = false;
                    cuidados42 = false;
                    plan41 = false;
                    plan42 = false;
                    dietaVCLC = false;
                    final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                    alert2.setTitle("Selecciona para adjuntar");
                    String[] nombreAdjuntos = {"Fase 1: Plan 1000 cal", "Fase 1: Plan 800 cal", "Fase 1: Dieta VLCL","Fase 1 Cuidados",  "Fase 2: Plan Alimentario","Fase 2: Cuidados","Fase 3: Plan 1800 calorías", "Fase 3: Plan 2100 calorías", "Fase 3: Cuidados"};
                    // Nine initial ticks, one per label; indices 3 to 8 start ticked to mirror the
                    // six flags set true above.
                    final boolean[] checkadjuntos = {false, false, false, true, true, true,true,true,true};
                    alert2.setMultiChoiceItems(nombreAdjuntos, checkadjuntos, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int indice1, boolean isChecked) {
                            if (indice1 == 0) { //Plan 1000
                                if (checkadjuntos[0]) {
                                    plan1 = true;
                                } else {
                                    plan1 = false;
                                }
                            }
                            if (indice1 == 1) { //Plan 800
                                if (checkadjuntos[1]) {
                                    planDieta = true;
                                } else {
                                    planDieta = false;
                                }
                            }
                            if (indice1 == 2) { //Plan dieta
                                if (checkadjuntos[2]) {
                                    dietaVCLC = true;
                                } else {
                                    dietaVCLC = false;
                                }
                            }
                            if (indice1 == 3) { //Cuidado Fase 1
                                cuidados1 = checkadjuntos[3];
                            }
                            if (indice1 == 4) { //Plan Fase 2
                                plan2 = checkadjuntos[4];
                            }
                            if (indice1 == 5) { //Cuidado Fase 2
                                cuidados2 = checkadjuntos[5];
                            }
                            // Indices 6 to 8 drive the Fase 3 flags: plan31, plan32 and cuidados3,
                            // in the order of the labels.
                            if (indice1 == 6) { //Plan 1800
                                plan31 = checkadjuntos[6];
                            }
                            if (indice1 == 7) { //Plan 2100
                                plan32 = checkadjuntos[7];
                            }
                            if (indice1 == 8) { //Cuidado Fase 3
                                cuidados3 = checkadjuntos[8];
                            }
                        }
                    });
                    alert2.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Datos Email");
                            alert.setMessage("Completa los siguientes campos");
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText emailBox = new EditText(context);
                            emailBox.setHint("Email");
                            emailBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            layout.addView(emailBox);

                            final EditText asuntoBox = new EditText(context);
                            asuntoBox.setHint("Asunto");
                            layout.addView(asuntoBox);
                            alert.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if((emailBox.getText().toString().length() != 0) && (asuntoBox.getText().toString().length() != 0)) {
                                        send_to = emailBox.getText().toString().toLowerCase();
                                        asunto = asuntoBox.getText().toString();
                                        EnviarEmail();
                                    }
                                    else{
                                        Toast.makeText(context,"Por favor, revise los campos", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            alert.setNegativeButton("Cancelar", null);
                            AlertDialog dialog = alert.create();
                            dialog.setView(layout);
                            dialog.show();
                        }
                    });
                    alert2.setNegativeButton("Cancelar",null);
                    alert2.create().show();
                }

                else if(url.contains("enviar-email-respuesta3")){
                    // Presets the Fase 2 and Fase 3 attachments, five in all, and clears every
                    // Fase 1 flag, cuidados1 included.
                    plan2 = true;
                    cuidados2 = true;
                    plan31 = true;
                    plan32 = true;
                    cuidados3 = true;

                    cuidados1 = false;
                    plan1 = false;
                    planDieta = false;
                    cuidados41 = false;
                    cuidados42 = false;
                    plan41 = false;
                    plan42 = false;
                    dietaVCLC = false;
                    // This dialog is built from a title and two buttons only, with no checklist.
                    // The five flags set true above therefore reach EnviarEmail unchanged once
                    // ACEPTAR and ENVIAR are pressed.
                    final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                    alert2.setTitle("Selecciona para adjuntar");
                    String[] nombreAdjuntos = {"Fase 2 Plan Alimentario","Fase 2 Cuidados","Fase 3 Plan 1800 calorías","Fase 3 Plan 2100 calorías","Fase 3 Cuidados"};
                    alert2.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Datos Email");
                            alert.setMessage("Completa los siguientes campos");
                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText emailBox = new EditText(context);
                            emailBox.setHint("Email");
                            emailBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            layout.addView(emailBox);

                            final EditText asuntoBox = new EditText(context);
                            asuntoBox.setHint("Asunto");
                            layout.addView(asuntoBox);
                            alert.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if((emailBox.getText().toString().length() != 0) && (asuntoBox.getText().toString().length() != 0)) {
                                        send_to = emailBox.getText().toString().toLowerCase();
                                        asunto = asuntoBox.getText().toString();
                                        EnviarEmail();
                                    }
                                    else{
                                        Toast.makeText(context,"Por favor, revise los campos", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            alert.setNegativeButton("Cancelar", null);
                            AlertDialog dialog = alert.create();
                            dialog.setView(layout);
                            dialog.show();
                        }
                    });
                    alert2.setNegativeButton("Cancelar",null);
                    alert2.create().show();
                }

                else if(url.contains("hierro-oral")){
                    // Opens the supplements deficiencias page in a new instance with the
                    // supplements title, icon and colour.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentWebView fragment = new FragmentWebView();
                    fragment.titulo = "SUPLEMENTOS NUTRICIONALES";
                    fragment.ico = getResources().getDrawable(R.drawable.ico_suplemento);
                    fragment.url_local = "suplementos/suplementacion/suplementos/deficiencias.html";
                    fragment.color_titulo = R.color.suplemento;
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_main, fragment, "WEBVIEW")
                            .addToBackStack("menu_fragment")
                            .commit();
                }

                else if(url.contains("optifast-batido-chocolate")){
                    // Product sheets load in place in this WebView, as the diet plans do; support
                    // for zoom is turned on first so the document can be enlarged.
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1aqTBj-w04bitrTLmqmBkzhbLSpLgkSQw/view?usp=sharing");
                }
                else if(url.contains("optifast-batido-cafe")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1N6py7KwrjdOTCF8ZMoQDCTcJ0yvtOg0E/view?usp=sharing");
                }

                else if(url.contains("optifast-batido-fresa")){
                    webView.getSettings().setSupportZoom(true);
                    // This branch and the vainilla one pass an asset path to loadUrl instead of a
                    // hosted address.
                    webView.loadUrl("optimizacion_nutricional/pdfs/optifast-batido-fresa.pdf");
                }

                else if(url.contains("optifast-batido-vainilla")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("optimizacion_nutricional/pdfs/optifast-batido-vainilla.pdf");
                }

                else if(url.contains("optifast-barrita-capuchino")){
                    webView.getSettings().setSupportZoom(true);
                    // Loads the same address as the optifast-batido-cafe branch above.
                    webView.loadUrl("https://drive.google.com/file/d/1N6py7KwrjdOTCF8ZMoQDCTcJ0yvtOg0E/view?usp=sharing");
                }
                else if(url.contains("optifast-barrita-chocolate")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1iFo-QatlPqWOx6fsSdDIlsEOrgRsh9Hc/view?usp=sharing");
                }
                else if(url.contains("optifast-barrita-frutos")){
                    webView.getSettings().setSupportZoom(true);
                    // The optifast branches follow one pattern: one keyword, one hosted address. A
                    // new product needs its own branch placed so that no shorter keyword above
                    // already contains it.
                    webView.loadUrl("https://drive.google.com/file/d/1gHPR_oGt7LntonY4sQhDKBLoJ3EjHZ1P/view?usp=sharing");
                }

                else if(url.contains("optifast-natillas-chocolate")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1_ewSbEluM5PS4DFsiEq8Eag4B7FFaQbY/view?usp=sharing");
                }
                else if(url.contains("optifast-natillas-vainilla")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1AF0yLThojnkrRj3gqsyrMnWmuxs6T9pf/view?usp=sharing");
                }

                else if(url.contains("optifast-sopa-verduras")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1d1UK-2QKexftJbCPvCXupy1a2JcOzTEy/view?usp=sharing");
                }

                else if(url.contains("optisource-batido-chocolate")){
                    // The optisource batido keywords differ from the optifast ones in their first
                    // word, so the two groups cannot catch each other's links.
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1fpUdfGl-_cstI1Afe7RJOQahnjrrGnHS/view?usp=sharing");
                }

                else if(url.contains("optisource-batido-fresa")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1M4YjRdebASKSQc4R3K61rRcuXOHKcV07/view?usp=sharing");
                }

                else if(url.contains("optisource-batido-vainilla")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1SOueMpv_SRrX9SSYTXf_ceVzPpODxEz6/view?usp=sharing");
                }

                else if(url.contains("optisource-plus-brick-chocolate")){
                    // The three brick keywords share the prefix optisource-plus-brick and differ
                    // in the flavour at the end.
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1co3BGmqr02Kbgr6NhnZ8vfQPIMskFuvi/view?usp=sharing");
                }

                else if(url.contains("optisource-plus-brick-tropical")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1IFnFqfn89mTM33oO93EiKbgddKFPn-Kq/view?usp=sharing");
                }

                else if(url.contains("optisource-plus-brick-vainilla")){
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1HwwFcHLDmWVuDxiTyNW8FNsP_JT9uaiq/view?usp=sharing");
                }

                else if(url.contains("abrir-infografia")){
                    // The infographic is another hosted document shown in place.
                    webView.getSettings().setSupportZoom(true);
                    webView.loadUrl("https://drive.google.com/file/d/1bpro0X2Oexu6gumYZS-omXwVHF08NzRw/view?usp=sharing");
                }

                else{
                    // Any URL that matches no keyword lands here. The settings are applied again
                    // before the load, because returning true below means the WebView never loads
                    // a URL on its own.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.clearFormData();
                    // Cache mode is set only in this fallback, so pages reached through ordinary
                    // links skip the cache while the first asset page loads with the default mode.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    view.loadUrl(url);
                }
                // Returning true for every URL tells the WebView that this method handled the
                // navigation; each branch above is the only source of what is shown next.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);

                // Logs the asset path this fragment was opened with, not the url argument, so it
                // names the first page even after later navigations.
                Log.e("LODADED_URL-->","file:///android_asset/" + url_local);
                // With no key, pages load as they are and the saved cases are not read.
                if(key != null) {
                    Log.e("KEY-->", ""+key);
                    Map<String, ?> prefs = prefs_optimizacion.getAll();
                    // Scans every saved entry for a match on key, which the list passes with its
                    // double quotes stripped. A key that is not among the saved cases leaves the
                    // page untouched.
                    for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                        if (entry.getKey().replace("\"","").equals(key)) {
                            // JSONObject.quote produces an escaped string literal, so a key such
                            // as Caso "A" becomes "Caso \"A\"" and cannot break out of the script.
                            // The element with id nombre then shows the case name.
                            webView.evaluateJavascript("javascript:document.getElementById('nombre').innerHTML="+JSONObject.quote(key)+";", null);
                            // Hides atras and guardar and widens inicio to full width. An element
                            // with that id must exist in the page, or the script fails in the page
                            // with no effect on the app.
                            webView.evaluateJavascript("javascript:document.getElementById('atras').style.display='none';", null);
                            webView.evaluateJavascript("javascript:document.getElementById('inicio').style.width='100%';", null);
                            webView.evaluateJavascript("javascript:document.getElementById('guardar').style.display='none';", null);
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged; the WebView shows its own error page and nothing
                // here retries the request.
                Log.e("ERROR LOADING", "URL-->"+failingUrl);
            }
        };
        webView = (WebView) rootView.findViewById(R.id.webView);
        // Display density, used as the value of initialScale.
        initialScale = context.getResources().getDisplayMetrics().density;
        // The client is set before the first loadUrl, so the first page's onPageFinished and link
        // taps already go through it.
        webView.setWebViewClient(webViewClient);
        // JavaScript and DOM storage must be on for the guardar branch: it reads localStorage and
        // runs evaluateJavascript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setDomStorageEnabled(true);
        // Clears saved autofill data, so the form fields of the pages start empty.
        webView.clearFormData();
        // The asset page is loaded last, after every setting and the client are in place.
        webView.loadUrl("file:///android_asset/" + url_local);
        // Downloads are not stored by the app; the download URL is handed to whatever outside app
        // handles ACTION_VIEW for it.
        webView.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String Url, String userAgent,String contentDisposition, String mimetype,long contentLength){
                Intent intent= new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Url));
                startActivity(intent);
            }
        });
        return rootView;
    }

    /**
     * Builds an HTML body from the thirteen flags and sends it with asunto as the subject to
     * send_to, with the account from Constantes as the sender. A toast reports success or failure.
     * The link order comes from the order of the if blocks below, not the order of the dialog
     * entries.
     */
    private void EnviarEmail(){
        try {
            // Accented letters are written as HTML entities such as &oacute;, which keeps the body
            // ASCII; text added below follows the same form. The div opened here is closed after
            // the links.
            String cuerpo = "<div style='width:100%;text-align:center'><img src='https://www.sociedad-ejemplo.example/images_web/logo.png'/><br><br>"+"Usted ha recibido este email desde la aplicaci&oacute;n m&oacute;vil EJEMPLO.";
            // The attachment heading is added only when at least one flag is true; with all
            // thirteen false the body is the logo and the greeting only.
            if(plan1 == true || planDieta == true || dietaVCLC == true || plan2 == true || plan31 == true || plan32 == true || cuidados1 == true || cuidados2 == true || cuidados3 == true || plan41 == true || plan42 == true || cuidados41 == true || cuidados42 == true ){
                cuerpo = cuerpo + "<br>Puede descargar los siguientes ficheros adjuntos:<br>";
                // Traced for the fase21 presets (cuidados1, plan2, cuidados2): the heading comes
                // first, then the Fase 2 plan, Fase 1 cuidados and Fase 2 cuidados links, in that
                // order.
                if(plan1 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1TFkBjKVGMzWFgXLjg7vbvsNF3NorrDcT/view?usp=sharing'>Fase 1: Plan Alimentario 1000 calor&iacute;as</a>";
                }
                if(planDieta == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1hvjgjeXjV2vtUVrn5VEykpyupIjd6EzG/view?usp=sharing'>Fase 1: Plan Alimentario 800 calor&iacute;as</a>";
                }
                if(dietaVCLC == true){
                    // Adds a plain description of the VLCL diet rather than a download link; like
                    // the other lines it starts with br, so it sits on its own line.
                    cuerpo = cuerpo + "<br>Dieta VLCL:<br>DIETA VLCL, l&iacute;quida completa, hipocal&oacute;rica e hiperproteica: 4 briks/d&iacute;a de OPTISOURCE&reg; PLUS, exclusivamente durante las 2-4 semanas previas a la cirug&iacute;a,<br> bajo supervisi&oacute;n m&eacute;dica estricta y con ingesta abundante de agua y l&iacute;quidos acal&oacute;ricos.";
                }
                if(plan2 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1L3eE73qAyFMZ2YEXeWSF4IkRhYqYI6lx/view?usp=sharing'>Fase 2: Plan Alimentario</a>";
                }
                if(plan31 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1UEOa18b-NKZOW1Gy4fFMeLpkLMwpvFZB/view?usp=sharing'>Fase 3: Plan Alimentario 1800 calor&iacute;as</a>";
                }
                if(plan32 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/18buwX_LOw0UECBSY838FEsXAVCVKCRIS/view?usp=sharing'>Fase 3: Plan Alimentario 2100 calor&iacute;as</a>";
                }
                if(cuidados1 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1jbhuZCFSBieKIZFlt8GXt5_E1aqxoXoI/view?usp=sharing'>Fase 1: Cuidados</a>";
                }
                if(cuidados2 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1EvzTITknx0dBs2XKQRS79uCsffrNsu4B/view?usp=sharing'>Fase 2: Cuidados</a>";
                }
                if(cuidados3 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1EmlzFc3mzXPDhZP3FqkJOf58D3u-sS2w/view?usp=sharing'>Fase 3: Cuidados</a>";
                }

                // The last four flags add links to the same addresses as plan1, plan2, cuidados1
                // and cuidados2, with shorter labels; the email branches here set them to false.
                if(plan41 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1TFkBjKVGMzWFgXLjg7vbvsNF3NorrDcT/view?usp=sharing'>Fase 1: Plan Alimentario</a>";
                }
                if(plan42 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1L3eE73qAyFMZ2YEXeWSF4IkRhYqYI6lx/view?usp=sharing'>Fase 2: Plan Alimentario</a>";
                }
                if(cuidados41 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1jbhuZCFSBieKIZFlt8GXt5_E1aqxoXoI/view?usp=sharing'>Fase 1: Cuidados</a>";
                }
                if(cuidados42 == true){
                    cuerpo = cuerpo + "<br><a href='https://drive.google.com/file/d/1EvzTITknx0dBs2XKQRS79uCsffrNsu4B/view?usp=sharing'>Fase 2: Cuidados</a>";
                }
            }
            // Closes the centred div opened with the logo, whether or not any link was added.
            cuerpo = cuerpo + "</div>";
            // The body is complete here. The subject comes from asunto, and the recipient from
            // send_to.
            GMailSender sender = new GMailSender(Constantes.MAIL_HOST, Constantes.EMAIL_ENVIO, Constantes.PASS_EMAIL);
            sender.sendMail(asunto, cuerpo, Constantes.EMAIL_ENVIO, send_to);
            Log.e("SendMail","OK");
            // Shown only when sendMail returns without throwing.
            Toast.makeText(context,"Email enviado correctamente", Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
            Toast.makeText(context,"Error al enviar el email", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Copies an asset into the app's private files folder through openFileOutput, then asks an
     * outside app to show a file URI under that folder as application/pdf. The tittle argument is
     * not read in the method.
     */
    private void openPDFFiles(String tittle, final String assets) {

        AssetManager assetManager = context.getAssets();
        // The name passed to openFileOutput below is taken from this File, whose path is the files
        // folder itself with an empty child.
        File file = new File(context.getFilesDir(),"");
        try {
            InputStream in = assetManager.open(assets);
            // openFileOutput with MODE_PRIVATE creates the file, or overwrites it if present, in
            // the app's files folder.
            OutputStream out = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);

            // copyFile only moves bytes; closing and flushing are done here, after the copy ends.
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch(Exception e) {
            // A failed copy is only logged, and the method goes on to the viewer step below.
            Log.e(VolleyLog.TAG, e.getMessage());
        }
        try {
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(Uri.parse("file://" + context.getFilesDir() + "/" + assets), "application/pdf");
           startActivity(target);
        }catch (RuntimeException t){
            Toast.makeText(context,"There's no PDF Reader found in your device",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads into a 1024-byte buffer and writes only the bytes each read returned. A 2500-byte
     * asset is written as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends.
     * Neither stream is closed here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}
