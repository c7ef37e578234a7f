/*
 * Shows the current profile's access records one month at a time. onCreate builds a request from
 * the installation id, the person id and a hashed secret, then runs LoadAccesosTask. The task
 * fetches the JSON off the main thread. Back on the main thread it stores the server's yyyyMM
 * period in periodoActual, labels it, and either fills the list or shows the empty message. The
 * arrow handlers derive the adjacent month from periodoActual and send the same request with a
 * fecha parameter.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.common.net.ApiClient;
import com.psapp_bodyfactory.R;
import com.alralia.adapters.AccesosAdapter;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.Acceso;
import com.alralia.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccesosActivity extends BaseActivity {

    ListView listAccesos;

    TextView diaText;

    ProgressBar progressBar;
    TextView noAccesosText;

    AccesosAdapter accesosAdapter;

    public int posicion = 0;

    /**
     * Hashed once in onCreate and reused by derecha and izquierda, so every request from this
     * screen carries the same value.
     */
    String secretKey;

    boolean datosCargados = false;

    // periodo en formato yyyyMM
    String periodoActual;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accesos);

        setupToolbar();
        setTitle(getString(R.string.app_name) + " - " + "Accesos");
        listAccesos = (ListView) findViewById(R.id.listView1);
        progressBar = (ProgressBar) findViewById(R.id.pb1);
        diaText = (TextView) findViewById(R.id.dia);
        noAccesosText = (TextView) findViewById(R.id.noaccesos);

        posicion = 0;
        datosCargados = false;

        SecureHasher cifrado = new SecureHasher(SecureHasher.KeyType.Publica, this);
        secretKey = cifrado.hashIdWithSecret(AppSettings.installationId);

        // recuperamos servicio GetAccesosxPersona
        String url = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                + "Accesos/GetAccesosXPersona" + "?idInstalacion="
                + AppSettings.installationId + "&idPersona=" + AppSettings.userProfile.getIdPersona()
                + "&secretKey=" + secretKey;

        // This first request has no fecha parameter, so the server picks the period; the Fecha
        // field of its answer is what seeds periodoActual.
        new LoadAccesosTask().execute(new String[]{url});

    }

    @Override
    public void onResume() {
        super.onResume();
        AppSettings.init(this);
    }

    /**
     * Steps periodoActual (yyyyMM) one month forward or back, rolling the year over at the edges.
     * For example, 202312 forward gives 202401, and 202401 back gives 202312. It requires
     * periodoActual to be set, so the arrows do nothing until a first response has set it.
     */
    private String calcularMesAdyacente(boolean siguiente) {
        int mes = Integer.parseInt(periodoActual.substring(4, 6));
        int anio = Integer.parseInt(periodoActual.substring(0, 4));

        if (siguiente) {
            mes++;
        } else {
            mes--;
        }

        if (mes > 12) {
            mes = 1;
            anio++;
        } else if (mes < 1) {
            mes = 12;
            anio--;
        }

        String sMes;
        if (mes > 9) {
            sMes = Integer.toString(mes);
        } else {
            sMes = '0' + Integer.toString(mes);
        }

        return Integer.toString(anio) + sMes;
    }

    public void derecha(View v) {
        if (periodoActual == null) return;
        String fecha = calcularMesAdyacente(true);

        String url = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                + "Accesos/GetAccesosXPersona" + "?idInstalacion="
                + AppSettings.installationId + "&idPersona=" + AppSettings.userProfile.getIdPersona()
                + "&secretKey=" + secretKey + "&fecha=" + fecha;

        // Each tap starts a new task, but periodoActual only changes when a response arrives, so
        // two quick taps both compute from the same month and request the same period.
        new LoadAccesosTask().execute(new String[]{url});
    }

    public void izquierda(View v) {
        if (periodoActual == null) return;
        String fecha = calcularMesAdyacente(false);

        String url = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                + "Accesos/GetAccesosXPersona" + "?idInstalacion="
                + AppSettings.installationId + "&idPersona=" + AppSettings.userProfile.getIdPersona()
                + "&secretKey=" + secretKey + "&fecha=" + fecha;

        new LoadAccesosTask().execute(new String[]{url});
    }

    /**
     * Raw AsyncTask: doInBackground runs ApiClient.get on a worker thread and onPostExecute hands
     * the string to handleResponse on the main thread.
     */
    class LoadAccesosTask extends AsyncTask {

        /**
         * The constructor runs on the thread that creates the task, which here is always the main
         * thread (onCreate or a click handler), so the progress bar can be shown before the fetch
         * starts.
         */
        public LoadAccesosTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String fetchJson(String... urls) {
            return ApiClient.get(urls[0]);
        }

        /**
         * Three outcomes: null means no response, so the no-connection toast is shown; the literal
         * text "null" means the server answered without data; anything else is parsed as an object
         * with Fecha and Accesos.
         */
        protected void handleResponse(String json) {
            progressBar.setVisibility(View.INVISIBLE);

            if (json != null) {
                if (json.equalsIgnoreCase("null")) {
                    Toast.makeText(AccesosActivity.this, R.string.problemaRespuestaServidor,
                            Toast.LENGTH_LONG).show();
                } else {
                    JSONArray accesos;
                    JSONObject respuesta;

                    try {
                        respuesta = new JSONObject(json);
                        // Fecha is read and shown before the list, so a response whose Accesos
                        // part fails still moves the month label. A missing Fecha throws into the
                        // catch below and leaves periodoActual as it was.
                        periodoActual = respuesta.getString("Fecha");

                        mostrarPeriodo();

                        // isNull is true both when Accesos is absent and when it is JSON null, and
                        // either case shows the no-records text instead of the list.
                        if (respuesta.isNull("Accesos")) {
                            noAccesosText.setVisibility(View.VISIBLE);
                            listAccesos.setVisibility(View.GONE);
                        } else {
                            listAccesos.setVisibility(View.VISIBLE);
                            noAccesosText.setVisibility(View.GONE);
                            accesos = respuesta.getJSONArray("Accesos");
                            cargarAccesos(accesos);
                        }

                        datosCargados = true;

                    } catch (Exception ex) {
                        Toast.makeText(AccesosActivity.this, R.string.contacte_centro_accesos,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(AccesosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with a String[] as its varargs array, so params really is a
            // String[] and this cast holds.
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }
    }

    /**
     * Maps "01" to "12" to localized month names; any other text yields an empty string.
     */
    public String nombreMes(String mes) {
        String ret = "";

        switch (mes) {
            case "01":
                ret = getString(R.string.Enero);
                break;
            case "02":
                ret = getString(R.string.Febrero);
                break;
            case "03":
                ret = getString(R.string.Marzo);
                break;
            case "04":
                ret = getString(R.string.Abril);
                break;
            case "05":
                ret = getString(R.string.Mayo);
                break;
            case "06":
                ret = getString(R.string.Junio);
                break;
            case "07":
                ret = getString(R.string.Julio);
                break;
            case "08":
                ret = getString(R.string.Agosto);
                break;
            case "09":
                ret = getString(R.string.Septiembre);
                break;
            case "10":
                ret = getString(R.string.Octubre);
                break;
            case "11":
                ret = getString(R.string.Noviembre);
                break;
            case "12":
                ret = getString(R.string.Diciembre);
                break;
            default:
                break;
        }

        return ret;
    }

    public void mostrarPeriodo() {
        String anio;
        String mes;

        anio = periodoActual.substring(0, 4);
        mes = nombreMes(periodoActual.substring(4, 6));

        // For example, a periodoActual of 202401 splits into year 2024 and month "01", which is
        // shown as Enero-2024.
        diaText.setText(mes + "-" + anio);
    }

    /**
     * Builds a fresh list and replaces the adapter on every response. If an entry lacks Fecha,
     * Hora or Mensaje, the loop stops there and the entries read before it are still shown.
     */
    public void cargarAccesos(JSONArray accesos) {
        List<Acceso> data = new ArrayList<>();
        Acceso acceso;
        JSONObject accesoJson;

        try {
            for (int i = 0; i < accesos.length(); i++) {
                accesoJson = accesos.getJSONObject(i);

                acceso = new Acceso();

                acceso.fecha = accesoJson.getString("Fecha");
                acceso.hora = accesoJson.getString("Hora");
                acceso.mensaje = accesoJson.getString("Mensaje");

                data.add(acceso);
            }
        } catch (Exception e) {
        }

        accesosAdapter = new AccesosAdapter(this, data);

        // mostrar la lista
        listAccesos.setAdapter(accesosAdapter);
    }
}
