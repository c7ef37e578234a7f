/*
 * Shows the seats of a group class as a grid and lets the user pick a free one. onCreate builds
 * the request URL and starts PlazasLoadTask, which downloads the slots off the UI thread and then
 * fills the list `plazas` that the grid adapter shows. The list always holds filas × columnas
 * entries, with server slots placed at their row-major position. Tapping a free slot returns its
 * id and name to the calling activity with result code 2 and closes this screen.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.b.a.ParkingSlot;
import com.common.net.ApiClient;
import com.psapp_bodyfactory.R;
import com.alralia.adapters.PlazasAdapter;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActividadesColectivasPlazasActivity extends BaseActivity {

    //Variables generales
    List<ParkingSlot> plazas;

    //Elementos del menu
    ProgressBar progressBar;
    RecyclerView recyclerView;
    PlazasAdapter adapter;
    Context contexto;

    /**
     * Función que lanza un SnackBar con el mensaje en color blanco
     * @param mensaje Mensaje a mostrar en el SnackBar
     */
    public void mostrarSnackbar(String mensaje) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white));

        SpannableStringBuilder builder = new SpannableStringBuilder(mensaje);
        // The span covers the whole message, from 0 to its length, so all the text is white.
        builder.setSpan(foregroundColorSpan, 0, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Snackbar.make(findViewById(R.id.snackbar), builder, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actividades_colectivas_plazas);

        //Ajustamos la toolbar
        setupToolbar();

        //Cambiamos el título de la activity
        this.setTitle(getString(R.string.app_name) + " - " + getString(R.string.TituloClasesColectivas));

        //Guardamos la referencia del contexto para el RecyclerView
        contexto = this;

        //Elementos del menu
        progressBar = (ProgressBar) findViewById(R.id.pb1);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        //Creamos los hashIds necesarios
        SecureHasher secureHasher = new SecureHasher(SecureHasher.KeyType.Publica,this);

        // getExtras() must not be null, so the caller has to pass these extras; a missing key is
        // read as 0.
        int idZona = getIntent().getExtras().getInt("idZona");
        int idClase = getIntent().getExtras().getInt("idClaseColectiva");

        String rutaDatos = null;
        try {
            // The secretKey is the hashed installation id, and the app's versionName is appended
            // as the last parameter. If the package lookup fails, rutaDatos stays null and is
            // still handed to the task.
            rutaDatos = "https://"+getString(R.string.url_api)+getString(R.string.ruta_generica)+"ActividadesColectivas/GetPlazasClaseColectiva?idZona="+idZona+"&idClaseColectiva="+idClase+"&idInstalacion="+ AppSettings.installationId+"&secretKey="+secureHasher.hashIdWithSecret(AppSettings.installationId)+"&version="+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new PlazasLoadTask().execute(new String[]{rutaDatos});
    }

    /**
     * Tarea que descarga las plazas de la clase y, si la respuesta es correcta,
     * genera las filas y columnas de la cuadrícula del RecyclerView
     */
    class PlazasLoadTask extends AsyncTask {

        //Esta función se dispara justo antes de iniciarse la tarea en segundo plano
        public PlazasLoadTask() {
            // The constructor runs on the UI thread when the task is created, before execute, so
            // it shows the progress bar as onPreExecute would.
            progressBar.setVisibility(View.VISIBLE);
        }

        //Esta función realiza la conexión con el servidor
        protected String descargar(String... urls) {
            // Runs on the background thread. A null return is treated below as having no
            // connection to the centre.
            return ApiClient.get(urls[0]);
        }

        //Esta función se dispara una vez terminada la tarea en segundo plano
        protected void mostrarResultado(String resultado) {
            progressBar.setVisibility(View.INVISIBLE);
            if (resultado != null) {
                // The literal text "null" from the server is a separate case from a null
                // reference. It is reported as a bad server response rather than a lost
                // connection.
                if(resultado.equalsIgnoreCase("null")){
                    Toast.makeText(ActividadesColectivasPlazasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                }else{
                    try {
                        JSONObject datosJSON = new JSONObject(resultado);

                        int filas = datosJSON.getInt("filas");
                        int columnas = datosJSON.getInt("columnas");

                        JSONArray plazasJSON = datosJSON.getJSONArray("listaPlazas");

                        plazas = new ArrayList<>();

                        // Placeholder slots fill every cell first, so every grid position exists
                        // even when the server lists only some seats.
                        for(int fila = 0; fila < filas; fila++)
                            for(int columna = 0; columna < columnas; columna++){
                                plazas.add(new ParkingSlot());
                            }

                        for(int i = 0; i < plazasJSON.length(); i++){

                            ParkingSlot parkingSlot = new ParkingSlot(plazasJSON.getJSONObject(i));
                            // Row-major position. For example, with columnas = 4, a slot at row 2,
                            // column 1 lands at 2*4+1 = 9. An index outside the grid throws and
                            // ends in the catch below.
                            int index = parkingSlot.getRow() * columnas + parkingSlot.getColumn();
                            // Removing and then inserting at the same index keeps the list size at
                            // filas × columnas. If two slots share a position, the later one wins.
                            plazas.remove(index);
                            plazas.add(index, parkingSlot);

                        }

                        // The span count equals columnas, so the flat list wraps back into the
                        // server's rows.
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(ActividadesColectivasPlazasActivity.this,columnas);

                        adapter = new PlazasAdapter(contexto,plazas);
                        adapter.setOnPlazaClickListener(new PlazasAdapter.OnPlazaClickListener() {
                            @Override
                            public void onPlazaClick(ParkingSlot parkingSlot) {
                                // Only unreserved slots are returned. A reserved one just shows a
                                // snackbar and the screen stays open.
                                if(!parkingSlot.isReserved()){
                                    Intent intent = new Intent();
                                    intent.putExtra("idPlaza",parkingSlot.getSlotId());
                                    intent.putExtra("nombrePlaza", parkingSlot.getName());
                                    setResult(2,intent);
                                    finish();
                                }else{
                                    mostrarSnackbar(getString(R.string.PlazaYaReservada));
                                }
                            }
                        });

                        // The minimum width allows 300 pixels per column.
                        recyclerView.setMinimumWidth(columnas * 300);
                        recyclerView.setLayoutManager(gridLayoutManager);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setAdapter(adapter);

                    } catch (Exception e) {
                        Toast.makeText(ActividadesColectivasPlazasActivity.this, R.string.ProblemaAlRecuperarPlazasClases, Toast.LENGTH_LONG).show();
                    }
                }
            }else{
                Toast.makeText(ActividadesColectivasPlazasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a String[], so the varargs array is that same String[] and this
            // cast holds.
            return descargar((String[]) params);
        }

        @Override
        protected void onPostExecute(Object resultado) {
            // onPostExecute runs on the UI thread, which is why the views and the adapter can be
            // touched in mostrarResultado.
            mostrarResultado((String) resultado);
        }

    }

}
