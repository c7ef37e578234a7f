package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.common.net.ApiClient;
import com.psapp_bodyfactory.R;
import com.alralia.adapters.PaymentDetailAdapter;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.PaymentConcept;
import com.alralia.model.PaymentDetail;
import com.alralia.model.ReciboIva;
import com.alralia.util.AppSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetallesPagoActivity extends BaseActivity {

    //Elementos de la toolbar
    TextView diaTV;

    //Variables generales del interfaz
    private RecyclerView recyclerView;
    PaymentDetailAdapter adapter;
    public int indice = 0;
    boolean cargado = false;
    TextView noAccesosTV;

    //Elementos del menu
    ProgressBar progressBar;

    //Parametros que se usaran para pedir los datos al servicio
    String facturaId;

    /**
     * Función principal de la Activity
     * @param savedInstanceState Estado guardado de la Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_pago);

        //Ajustamos la toolbar
        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.pb1);
        diaTV = (TextView) findViewById(R.id.dia);
        noAccesosTV = (TextView) findViewById(R.id.noaccesos);

        //Paramteros que se usaran para pedir los datos al servicio
        facturaId = Integer.toString(getIntent().getExtras().getInt("idFactura"));

        indice = 0;
        cargado = false;

        //Cargamos los datos por los que se busca
        SecureHasher secureHasher = new SecureHasher(SecureHasher.KeyType.Publica,this);
        String rutaDatos = "https://"+getString(R.string.url_api)+getString(R.string.ruta_generica)+"Pagos/GetDetallePagoRealizadoXID?idFactura="+facturaId+"&idInstalacion="+AppSettings.installationId+"&secretKey="+secureHasher.hashIdWithSecret(AppSettings.installationId);
        new ReciboLoadTask().execute(new String[]{rutaDatos});
    }

    @Override
    public void onResume() {
        super.onResume();

        AppSettings.init(this);
    }

    /**
     * Tarea que descarga el detalle del pago y lo muestra en el RecyclerView
     */
    class ReciboLoadTask extends AsyncTask{

        //Esta función se dispara justo antes de iniciarse la tarea en segundo plano
        public ReciboLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        //Esta función realiza la conexión con el servidor
        protected String descargar(String... urls) {
            return ApiClient.get(urls[0]);
        }

        //Esta función se dispara una vez terminada la tarea en segundo plano
        protected void mostrarResultado(String resultado) {
            progressBar.setVisibility(View.INVISIBLE);
            if (resultado != null) {
                if(resultado.equalsIgnoreCase("null")){
                    Toast.makeText(DetallesPagoActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                }else{
                    try {
                        JSONObject json = new JSONObject(resultado);

                        PaymentDetail detalle = new PaymentDetail();

                        //Asignamos los datos generales como numero de recibo, fecha de emision y codigo del cliente
                        detalle.recibo = json.getString("Recibo");
                        detalle.fecha = json.getString("Fecha");
                        detalle.codigoCliente = json.getString("CodigoCliente");

                        detalle.iva = (float) json.getDouble("Iva");
                        detalle.baseImponible = (float) json.getDouble("BaseImponible");

                        //Inicializamos los arrays de conceptos e iva
                        detalle.conceptos = new ArrayList<PaymentConcept>();
                        detalle.ivas = new ArrayList<ReciboIva>();
                        JSONArray conceptos = json.getJSONArray("ListaConceptos");

                        //Tipos de fila: 0 recibo, 1 concepto, 2 cabecera de iva, 3 detalle de iva, 4 resumen
                        int[] tipos = new int[conceptos.length() + json.getJSONArray("ListaIva").length() + 3];

                        int tipoIndex = 0;
                        tipos[tipoIndex] = 0;
                        tipoIndex++;

                        //recogemos cada uno de los conceptos y los guardamos en el array final
                        for(int i = 0; i < conceptos.length(); i++) {
                            JSONObject concepto = conceptos.getJSONObject(i);
                            PaymentConcept pago = new PaymentConcept();
                            pago.base = concepto.getString("Base");
                            pago.concepto = concepto.getString("Concepto");
                            detalle.conceptos.add(pago);
                            tipos[tipoIndex] = 1;
                            tipoIndex++;
                        }

                        // The VAT header always follows the last concept, even when there are no
                        // VAT entries.
                        tipos[tipoIndex] = 2;
                        tipoIndex++;
                        //recogemos cada una de las entradas de iva y las procesamos
                        JSONArray ivas = json.getJSONArray("ListaIva");
                        for(int a = 0; a < ivas.length(); a++) {
                            JSONObject iva = ivas.getJSONObject(a);

                            ReciboIva lineaIva = new ReciboIva();
                            lineaIva.subtotal = iva.getString("Subtotal");
                            lineaIva.base = iva.getString("Base");
                            lineaIva.iva = iva.getString("Iva");
                            lineaIva.importe = iva.getString("Importe");

                            // The totals are float sums of the string fields. A non-numeric value
                            // throws and shows the data error toast.
                            detalle.totalBase += Float.parseFloat(lineaIva.base);
                            detalle.totalSubtotal += Float.parseFloat(lineaIva.subtotal);
                            detalle.totalImporte += Float.parseFloat(lineaIva.importe);
                            detalle.ivas.add(lineaIva);
                            tipos[tipoIndex] = 3;
                            tipoIndex++;
                        }

                        // The summary is always the last slot, filling the array exactly.
                        tipos[tipoIndex] = 4;

                        adapter = new PaymentDetailAdapter(detalle,tipos);
                        recyclerView.setAdapter(adapter);

                        // Set only when the whole receipt was parsed and bound to the list.
                        cargado = true;
                    } catch (Exception e) {
                        Toast.makeText(DetallesPagoActivity.this, R.string.ProblemasDatosPago, Toast.LENGTH_LONG).show();
                    }
                }
            }else{
                Toast.makeText(DetallesPagoActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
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
