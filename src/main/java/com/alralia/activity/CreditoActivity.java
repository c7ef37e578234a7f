package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.TpvOperacion;
import com.common.net.ApiClient;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.psapp_bodyfactory.R;
import com.alralia.adapters.CreditHistoryAdapter;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.CreditEntry;
import com.alralia.model.CreditoConfig;
import com.alralia.util.AppSettings;
import com.alralia.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Actividad encargada de gestionar el crédito
 * del centro.
 */
public class CreditoActivity extends BaseActivity {

    //Variables de la clase en cuestión
    public float saldo;
    public boolean cargado = false;
    String mesActual;
    CreditoConfig creditoSeleccionado;
    private String textoVacio = "";
    public boolean comprando = false;

    //Elementos del menu
    TextView creditoTV;
    TextView fechaTV;
    TextView historialVacioTV;
    TextView cantidadTV;
    EditText incrementoET;
    Button comprarBT;
    RecyclerView recyclerView;
    LinearLayout anadirDialog;
    ProgressBar progressBar;
    MaterialSpinner incrementoSpinner;

    //Listas de datos
    List<CreditEntry> historico;
    List<CreditoConfig> configuraciones;

    /**
     * Solicita al servidor la compra de crédito y lanza la TPV con la operación recibida
     */
    private void enviarCompra(float importe, int diasDeCaducidad) {
        //Generamos los datos de acceso
        SecureHasher secureHasher = new SecureHasher(SecureHasher.KeyType.Publica,this);
        String secretKey = secureHasher.hashIdWithSecret(AppSettings.installationId);
        // A value of -1 means the credit does not expire. It is sent as the text "null" instead of
        // a number.
        String diasDeCaducidadString = (diasDeCaducidad!=-1) ? Integer.toString(diasDeCaducidad) : "null";

        // The amount is written with Float.toString, for example 10.0. tipoDePago is always 0 from
        // this screen.
        String rutaDatos = "https://"+getString(R.string.url_api)+getString(R.string.ruta_generica)+"Creditos/PutComprarCredito?idInstalacion="+AppSettings.installationId+"&idPersona="+AppSettings.userProfile.getIdPersona()+"&importe="+importe+"&diasDeCaducidad="+diasDeCaducidadString+"&tipoDePago=0&secretKey="+secretKey;
        new TpvLaunchTask().execute(new String[]{rutaDatos});
    }

    /**
     * Función que suma o resta 1 mes al período de tiempo marcado por el interfaz de usuario
     * @param derecha Si vale true es que el usuario ha usado la flecha derecha del selector de fechas, si es false usó la izquierda
     * @return Retorna el nuevo período del calendario, en formato yyyyMM
     */
    private String cambiarMes(boolean derecha){
        // mesActual is in yyyyMM form: characters 0-3 are the year and 4-5 the month.
        int mesInt = Integer.parseInt(mesActual.substring(4, 6));
        int añoInt = Integer.parseInt(mesActual.substring(0,4));

        if(derecha)
            mesInt = mesInt+1;
        else
            mesInt = mesInt-1;

        // Wrap across years. For example, 202312 to the right gives 202401, and 202401 to the left
        // gives 202312.
        if(mesInt>12){
            añoInt = añoInt+1;
            mesInt = 1;
        }else if(mesInt<1){
            añoInt = añoInt-1;
            mesInt = 12;
        }

        // Months are padded to two digits, so 3 becomes "03" and the yyyyMM form is kept.
        String mesString = (mesInt > 9) ? Integer.toString(mesInt) : "0" + Integer.toString(mesInt);
        String añoString = Integer.toString(añoInt);

        return añoString+mesString;
    }

    /*
     * Funciones para mostrar si hay datos o no que mostrar
     *
     */
    private void mostrarLista(){
        recyclerView.setVisibility(View.VISIBLE);
        historialVacioTV.setVisibility(View.GONE);
    }
    private void mostrarVacio(){
        recyclerView.setVisibility(View.GONE);
        historialVacioTV.setVisibility(View.VISIBLE);
    }

    /**
     * Función que contacta con el servidor y recoge el historial de movimientos del socio
     */
    private void cargarConfiguracion(){
        String mes = mesActual.substring(4, 6);
        String año = mesActual.substring(0,4);

        SecureHasher secureHasher = new SecureHasher(SecureHasher.KeyType.Publica,this);
        String secretKey = secureHasher.hashIdWithSecret(AppSettings.installationId);

        String rutaDatos = "https://"+getString(R.string.url_api)+getString(R.string.ruta_generica)+"Creditos/GetConfiguracionCreditos?idInstalacion="+AppSettings.installationId+"&idPersona="+AppSettings.userProfile.getIdPersona()+"&mes="+mes+"&anyo="+año+"&secretKey="+secretKey;
        new ConfigLoadTask().execute(new String[]{rutaDatos});
    }

    private void mostrarSaldo(){
        String saldoST = "Crédito disponible: "+Float.toString(saldo)+"€";
        creditoTV.setText(saldoST);
    }

    private void mostrarFecha(){
        String añoST = mesActual.substring(0, 4);
        String mesST = AppUtils.getMonthName(this,mesActual.substring(4, 6));
        fechaTV.setText(mesST+"-"+añoST);
    }

    private void mostrarHistorial(){
        CreditHistoryAdapter adapter = new CreditHistoryAdapter(this,historico);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Both lists are replaced before parsing. If parsing fails, they are left empty or partly
     * filled and cargado stays false, while saldo keeps its previous value.
     */
    public void procesarRespuesta(String respuesta){
        configuraciones = new ArrayList<>();
        historico = new ArrayList<>();

        try {
            JSONObject respuestaJSON = new JSONObject(respuesta);

            JSONArray listaCreditosJSON = respuestaJSON.getJSONArray("ListaConfiguracionCreditos");
            for(int i = 0; i < listaCreditosJSON.length();i++){
                JSONObject actual = listaCreditosJSON.getJSONObject(i);
                CreditoConfig nueva = new CreditoConfig(actual);

                configuraciones.add(nueva);
            }

            JSONArray historicoJSON = respuestaJSON.getJSONArray("HistoricoPersona");
            for(int i = 0; i < historicoJSON.length(); i++){
                JSONObject actual = historicoJSON.getJSONObject(i);
                CreditEntry nueva = new CreditEntry(actual);

                historico.add(nueva);
            }

            saldo = (float) respuestaJSON.getDouble("SaldoPersona");

            // Set only after configurations, history and balance have all been read, so a purchase
            // dialog is never built from half-parsed data.
            cargado = true;
        } catch (Exception e) {
            Toast.makeText(this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
        }
    }

    public void comprarCredito(View view) {
        // Until a load has finished successfully, the dialog is not opened. Each load clears
        // cargado while it is in flight.
        if(cargado){
            comprando = true;
            final List<String> descripciones = new ArrayList<String>();
            List<String> importes = new ArrayList<String>();

            // The first configuration is preselected, so irTPV has a choice even if the user never
            // touches the spinner.
            boolean primero = true;
            for(CreditoConfig c : configuraciones){

                if(primero){
                    creditoSeleccionado = c;
                    primero = false;
                }

                String descripcion = "Se añadirá a su crédito una cantidad de " + c.getTotal() + "€ (" + Float.toString(c.credit) + " + " + Float.toString(c.increment) + ")";
                if(c.expiryDays!=-1)
                    descripcion = descripcion + "\n caducara en " + c.expiryDays + " dias";

                descripciones.add(descripcion);

                importes.add(Float.toString(c.credit) + "€");
            }

            String[] items = importes.toArray(new String[importes.size()]);

            if(items.length>0) {
                incrementoSpinner.setItems(items);

                incrementoSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                        for (CreditoConfig c : configuraciones){
                            // The configuration is found again by parsing the amount back out of
                            // the label, for example "10.0€" becomes 10.0. If two configurations
                            // share an amount, the last one wins, while the description shown
                            // comes from the spinner position.
                            if (c.credit == Float.parseFloat(item.replace("€", ""))){
                                cantidadTV.setText(descripciones.get(position));
                                creditoSeleccionado = c;
                            }
                        }
                    }
                });
            }else{
                // With no configurations, the user types a free amount instead.
                // creditoSeleccionado keeps any value it had from before.
                incrementoSpinner.setVisibility(View.GONE);
                incrementoET.setVisibility(View.VISIBLE);
            }
            if(descripciones.size()>0)
                cantidadTV.setText(descripciones.get(0));
            anadirDialog.setVisibility(View.VISIBLE);
        }else{
            Toast.makeText(this, getString(R.string.cargando_datos), Toast.LENGTH_SHORT).show();
        }
    }

    public void derecha(View view) {
        mesActual = cambiarMes(true);
        cargarConfiguracion();
    }

    public void irTPV(View view) {
        // A selected configuration takes priority over anything typed in the free amount field.
        if(creditoSeleccionado!=null){
            enviarCompra(creditoSeleccionado.credit, creditoSeleccionado.expiryDays);
        }else{
            if(!incrementoET.getText().toString().equalsIgnoreCase("")){
                // Normalise the input so "12,5 €" becomes "12.5" before parsing. An empty field
                // does nothing.
                String valor = incrementoET.getText().toString().replace("€", "").replace(",",".").replaceAll("\\s+","");
                try {
                    float precio = Float.parseFloat(valor);

                    enviarCompra(precio, -1);

                } catch (Exception e) {
                    Toast.makeText(this, "Introduzca solo la cantidad de credito que quiere", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void izquierda(View view) {
        mesActual = cambiarMes(false);
        cargarConfiguracion();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // 1001 matches the request code used when starting TPVActivity. Only a successful payment
        // closes the dialog and reloads the balance and history.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                anadirDialog.setVisibility(View.INVISIBLE);
                comprando = false;
                cargarConfiguracion();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the purchase dialog is open, back only closes the dialog instead of leaving the
        // screen.
        if(!comprando){
            super.onBackPressed();
        }else{
            anadirDialog.setVisibility(View.GONE);
            comprando = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credito);

        //Ajustamos la toolbar
        setupToolbar();

        //Cambiamos el título de la activity
        this.setTitle(getString(R.string.app_name) + " - " + getString(R.string.gestion_credito));

        //Elementos del menu
        creditoTV = (TextView) findViewById(R.id.creditoTV);
        fechaTV = (TextView) findViewById(R.id.dia);
        historialVacioTV = (TextView) findViewById(R.id.historialVacioTV);
        cantidadTV = (TextView) findViewById(R.id.cantidadCreditoDialogTV);
        comprarBT = (Button) findViewById(R.id.comprarCreditoBT);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        anadirDialog = (LinearLayout) findViewById(R.id.anadirCreditoDialog);
        progressBar = (ProgressBar) findViewById(R.id.pb1);
        incrementoSpinner = (MaterialSpinner) findViewById(R.id.creditoIncrementoSP);
        incrementoET = (EditText) findViewById(R.id.creditoIncrementoET);

        //Asignamos un LinearLayoutManager al RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //Calculamos el mes actual
        Calendar cal = Calendar.getInstance();
        // For four-digit years this pattern gives the full year, for example 202405, which matches
        // the yyyyMM form parsed elsewhere.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMM");
        mesActual = dateFormat.format(cal.getTime());

        incrementoET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cargarConfiguracion();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are re-read on every resume, because the URLs built here use
        // AppSettings.installationId and userProfile.
        AppSettings.init(this);
    }

    /**
     * Función que lanza la TPV en una tarea paralela para que la app no se pare
     */
    class TpvLaunchTask extends AsyncTask {

        //Esta función se dispara justo antes de iniciarse la tarea en segundo plano
        public TpvLaunchTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        //Esta función realiza la conexión con el servidor
        protected String descargar(String... urls) {
            // The purchase is a PUT. The response body is the payment operation handed to the TPV
            // screen.
            return ApiClient.put(urls[0]);
        }

        //Esta función se dispara una vez terminada la tarea en segundo plano
        protected void mostrarResultado(String resultado) {
            progressBar.setVisibility(View.INVISIBLE);
            if (resultado != null) {
                if(resultado.equalsIgnoreCase("null")){
                    Toast.makeText(CreditoActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                }else{
                    //Asumimos que cualquier excepción será a causa de un problema con la parte del servidor
                    try {
                        Log.e("RECILAR",resultado);
                        // Any error building the operation or starting the TPV is caught below and
                        // shown as a server problem; the progress bar is already hidden.
                        TpvOperacion tpvOperacion = new TpvOperacion(resultado);
                        Intent intent = new Intent(CreditoActivity.this, TPVActivity.class);
                        intent.putExtra("TPVOperacion", tpvOperacion);
                        intent.putExtra("tipoDePago", 0);
                        // These extras tell TPVActivity that this is a credit purchase paid with
                        // type 0.
                        intent.putExtra("pagoViene", 1);
                        startActivityForResult(intent,1001);
                    } catch (Exception e) {
                        Toast.makeText(CreditoActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                    }
                }
            }else{
                Toast.makeText(CreditoActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return descargar((String[]) params);
        }

        @Override
        protected void onPostExecute(Object resultado) {
            mostrarResultado((String) resultado);
        }
    }

    /**
     * Función que recoge los datos del historico desde el servidor y tras procesar la respuesta se muestran en pantalla
     */
    class ConfigLoadTask extends AsyncTask{

        //Esta función se dispara justo antes de iniciarse la tarea en segundo plano
        public ConfigLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        //Esta función realiza la conexión con el servidor
        protected String descargar(String... urls) {
            //Marcamos los datos como no cargados mientras se realiza la petición
            cargado=false;
            return ApiClient.get(urls[0]);
        }

        //Esta función se dispara una vez terminada la tarea en segundo plano
        protected void mostrarResultado(String resultado) {
            progressBar.setVisibility(View.INVISIBLE);
            if (resultado != null) {
                if(resultado.equalsIgnoreCase("null")){
                    Toast.makeText(CreditoActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                }else{
                    // If parsing failed, the balance and date below are still drawn, with the old
                    // saldo and an empty history.
                    procesarRespuesta(resultado);

                    mostrarSaldo();
                    mostrarFecha();

                    // Empty history hides the list and shows the empty-state text instead.
                    if(historico.size()>=1){
                        mostrarHistorial();
                        mostrarLista();
                    }else{
                        mostrarVacio();
                    }
                }
            }else{
                Toast.makeText(CreditoActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return descargar((String[]) params);
        }

        @Override
        protected void onPostExecute(Object resultado) {
            mostrarResultado((String) resultado);
        }
    }
}
