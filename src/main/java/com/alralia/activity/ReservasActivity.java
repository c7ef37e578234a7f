/*
 * Hosts the booking screens in the single container fl1: the list of active bookings, a booking's
 * detail, the new-booking form, the schedule grid and the confirmation form. Fragments report user
 * actions through the listener methods, and each action starts an AsyncTask that calls ApiClient
 * off the UI thread and swaps the fragment in fl1 when the reply arrives. All tasks share the
 * cargando flag: each sets it in its constructor and clears it at the end of its result handler,
 * and guarded entry points check it through isCargando. The usual path is onCreate loading the
 * bookings, then the button opening the form, then onBuscarReservas, onReservaSelected and
 * onReservaRequested. After that, either a payment screen opens or a result dialog appears, and
 * the list is reloaded.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.Actividad;
import com.b.a.Reservation;
import com.b.a.a.PaymentRequest;
import com.b.a.a.TpvOperacion;
import com.common.net.ApiClient;
import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.parcel.Articulo;
import com.alralia.model.parcel.DuracionOpcion;
import com.alralia.model.parcel.FechaDisponible;
import com.alralia.model.reservas.ReservaDetallada;
import com.alralia.reservas.ReservaConfirmFragment;
import com.alralia.reservas.ReservaDetalleFragment;
import com.alralia.reservas.ReservaNuevaFragment;
import com.alralia.reservas.ReservasCuadranteFragment;
import com.alralia.reservas.ReservasListadoFragment;
import com.alralia.util.AppSettings;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservasActivity extends BaseActivity implements ReservaConfirmFragment.ReservaRequestListener, ReservasCuadranteFragment.FechaListener,ReservasCuadranteFragment.CuadranteSelectListener,
        ReservaDetalleFragment.DetalleListener, ReservasListadoFragment.ReservaClickListener, ReservasListadoFragment.ListadoListener, ReservaNuevaFragment.OnBuscarReservasListener {

    /**
     * Active bookings from the last successful ReservasTask; null until one succeeds, and read by
     * the button handler and onBackPressed to tell an empty list from one never loaded.
     */
    ArrayList<Reservation> reservasActivas;
    /**
     * Activities offered in the new-booking form, rebuilt by every successful ReservasTask; null
     * until then, which the button handler checks before opening the form.
     */
    ArrayList<Actividad> actividadesAReservar;
    RecyclerView recyclerView;
    android.support.design.widget.FloatingActionButton fab;
    FrameLayout flContainer;
    TextView noReservasText;
    ProgressBar progressBar;
    /**
     * listaReservasFragment is only assigned when a load brings at least one booking; AnularTask
     * removes it before reloading.
     */
    Fragment listaReservasFragment, detalleReservaFragment;
    Context context;
    /**
     * Stays -1 until a booking is clicked in the list; anular sends whatever value it holds as
     * idReserva.
     */
    public int idReservaSeleccionada = -1;
    /**
     * Written by the button handler when the form opens: true if a loaded list was empty, false if
     * it had bookings, left as it was if nothing was loaded yet.
     */
    boolean sinReservas = false;
    /**
     * True only between starting a payment screen from PagoTask and the next onResume, which
     * resets it and reloads.
     */
    boolean recargarAlReanudar = false;
    /**
     * One boolean for all tasks, not a counter: whichever task finishes last in time is the one
     * whose clearing counts.
     */
    boolean cargando = false;


    /**
     * Cuando el usuario clicka una reserva en el listado, se llama a esta funcion para mostrar el detalle.
     * @param reserva El DataModel de la reserva clickada
     * @param position Con valor 0 se muestra el detalle; cualquier otro valor se ignora.
     */
    @Override
    public void onReservaClicked(Reservation reserva, int position) {
        // Only position 0 acts; the detail replaces the list in fl1 and goes on the back stack, so
        // Back returns to the list.
        switch (position) {
            case 0: // Mostramos el detalle de la reserva.
                if (!isCargando()) {
                    detalleReservaFragment = ReservaDetalleFragment.newInstance(reserva);
                    // Kept so that anular, called from the detail screen, knows which booking to
                    // cancel.
                    idReservaSeleccionada = reserva.getId();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // The four animations are enter, exit, and the pair used when Back pops this
                    // transaction.
                    transaction.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_right);
                    transaction.replace(R.id.fl1, detalleReservaFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    // Hidden while the detail is shown; onListadoCargado makes it visible again
                    // once the list reports a load.
                    fab.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cuando se selecciona una reserva
     * @param reserva el objeto reserva seleccionado
     * @param extra no se usa
     */
    @Override
    public void onReservaSelected(ReservaDetallada reserva, int extra) {

        if (!isCargando()) {
            // The same public-key hash of installationId goes as secretKey on every request built
            // here.
            SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
            String hash = hasher.hashIdWithSecret(AppSettings.installationId);
            // The reply fills this same ReservaDetallada with prices, articles and payment options
            // before the confirmation form opens; the slot's date-time and zone come from the grid
            // selection.
            new DetalleNuevaReservaTask(reserva).execute("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "Reservas/GetDetallesNuevaReservaXActividadYPersona" +
                            "?idInstalacion=" + AppSettings.installationId + "&idActividad=" +  reserva.idActividad +
                            "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                            "&idTipoCliente=" + AppSettings.userProfile.getTipoCliente().getId() +
                            "&fechaHoraDeseada=" + reserva.fechaHora +
                            "&secretKey=" + hash +
                            "&idZona=" + reserva.idZona
            );
        }

    }

    /**
     * Esta función es llamada desde ReservaConfirmFragment, cuando el usuario ha introducido todos los parametros.
     * En esta función se lanza la request para hacer la reserva.
     * @param url La URL que se usa para hacer la reserva.
     * @param tipoPago Tipo de Pago seleccionado.
     * @param extra no se usa
     */
    @Override
    public void onReservaRequested(String url, int tipoPago, int extra) {
        // The URL arrives fully built from the confirmation form; tipoPago only decides how
        // showPagoResult treats the reply (0 card screen, 1 second payment screen, anything else a
        // result dialog).
        if (!isCargando()) {
            new PagoTask(tipoPago).execute(url);
        }
    }

    /**
     * usado desde ReservaNuevaFragment cuando se quieren buscar los horarios para una actividad.
     * @param url La URL que se usa para devolver los horarios
     * @param nombreActividad El nombre de la actividad que se está buscando.
     * @param idActividad El id de la actividad
     * @param extra no se usa
     */
    @Override
    public void onBuscarReservas(String url, String nombreActividad, int idActividad, int extra) {
        if (!isCargando()) {
            new HorariosTask(nombreActividad, idActividad).execute(url);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It cancels the booking held in
     * idReservaSeleccionada, sending the ids and hash both in the query string and as POST body
     * pairs.
     */
    public void anular(View view) {
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String hash = hasher.hashIdWithSecret(AppSettings.installationId);
        ArrayList<NameValuePair> nvparams = new ArrayList<>();
        nvparams.add(new BasicNameValuePair("idInstalacion",Integer.toString(AppSettings.installationId)));
        nvparams.add(new BasicNameValuePair("idReserva",Integer.toString(idReservaSeleccionada)));
        nvparams.add(new BasicNameValuePair("idPersona",Integer.toString(AppSettings.userProfile.getIdPersona())));
        nvparams.add(new BasicNameValuePair("secretKey",hash));
        new AnularTask(nvparams).execute("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "Reservas/PostAnularReserva" +
                "?idInstalacion=" + AppSettings.installationId + "&idReserva=" + idReservaSeleccionada +
                "&idPersona=" + AppSettings.userProfile.getIdPersona() + "&secretKey=" + hash);
    }

    @Override
    public void onListadoCargado(int pagina) {
        // Called by the list fragment after it loads, so the new-booking button reappears once the
        // list is back on screen.
        fab.setVisibility(View.VISIBLE);
    }

    /**
     * Besides answering, shows a waiting toast when busy, so callers only need to return; e.g. a
     * tap on the button while HorariosTask runs shows the toast and opens nothing.
     */
    public boolean isCargando() {
        if (cargando) {
            Toast.makeText(context,R.string.CargandoDatosPorfavorEspere,Toast.LENGTH_SHORT).show();
        }
        return cargando;
    }

    public void loadReservas() {
        // Empties the whole back stack first, so the reloaded list becomes the root of fl1 and
        // Back cannot reach screens of a finished booking.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, context);
        String hash = hasher.hashIdWithSecret(AppSettings.installationId);
        // Same request as in onCreate; used after a payment dialog's Ok and when returning from a
        // payment screen.
        new ReservasTask().execute("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona" +
                "?idInstalacion=" + AppSettings.installationId + "&idPersona="+ AppSettings.userProfile.getIdPersona() + "&tipoDeCliente=" + AppSettings.userProfile.getTipoCliente().getId() +
                "&secretKey=" + hash
        );
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservas);
        setupToolbar();
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.Reservas));
        // Must be set before any task, toast or dialog runs, since isCargando and the tasks use it
        // as their Context.
        context=this;

        /*
         * Boton que nos lleva a la pantalla para hacer una reserva nueva.
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // These lookups must come before the initial load below, because the ReservasTask
        // constructor touches progressBar and flContainer.
        noReservasText = (TextView) findViewById(R.id.noReservas);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        fab = (android.support.design.widget.FloatingActionButton) findViewById(R.id.fab);
        flContainer = (FrameLayout)findViewById(R.id.fl1);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isCargando()) {
                    // Uses the activities from the last ReservasTask; until one has brought
                    // them, the form has nothing to offer.
                    if (actividadesAReservar == null) {
                        Toast.makeText(context, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The form receives the activity list from the last load and reports a search
                    // back through onBuscarReservas.
                    ReservaNuevaFragment reservaNueva = ReservaNuevaFragment.newInstance(actividadesAReservar);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // el metodo transaction.setCustomAnimations() recibe la animacion a usar, al entrar y al salir.
                    transaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_left);
                    transaction.replace(R.id.fl1, reservaNueva);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    fab.setVisibility(View.INVISIBLE);
                    // The no-bookings text would otherwise show through behind the form;
                    // onBackPressed shows it again when coming back to an empty list.
                    noReservasText.setVisibility(View.INVISIBLE);
                    if (reservasActivas != null)
                         if ( reservasActivas.size() > 0) {
                              sinReservas = false;
                         } else {
                              sinReservas = true;
                         }
                }
            }
        });

        // cargarReservas
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String hash = hasher.hashIdWithSecret(AppSettings.installationId);
        // Initial load; the task hides fl1 and shows the progress bar until the reply is handled.
        new ReservasTask().execute("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona" +
                "?idInstalacion=" + AppSettings.installationId + "&idPersona="+ AppSettings.userProfile.getIdPersona() + "&tipoDeCliente=" + AppSettings.userProfile.getTipoCliente().getId() +
                "&secretKey=" + hash
        );
    }

    /**
     * Raw AsyncTask: doInBackground receives the URL as Object and casts it. The result handler
     * runs on the UI thread, turning a JSON array of free slots into FechaDisponible items and
     * opening the schedule grid for that activity.
     */
    class HorariosTask extends AsyncTask {
        private int idActividad;
        private String nombreActividad;
        public HorariosTask(String nombreActividad,int idActividad) {
           progressBar.setVisibility(View.VISIBLE);
           // Set at once on the UI thread and cleared in onPostExecute. Between those points
           // every guarded action is refused.
           cargando = true;
            this.nombreActividad=nombreActividad;
            this.idActividad=idActividad;
      }

        /**
         * A null reply is what showHorarios treats as no connection to the centre.
         */
        protected String fetchHorarios(String... args) {
            return ApiClient.get(args[0]);
        }

        protected void showHorarios(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            // A null reply gives the SinConexionAlCentro toast, a reply that is not a JSON array
            // gives ErrorGenerico, and in both cases no screen changes.
            if (result != null) {
                try {
                    JSONArray json = new JSONArray(result);
                    ArrayList<FechaDisponible> horarios = FechaDisponible.listaDe(json);
                    ReservasCuadranteFragment cuadrante = ReservasCuadranteFragment.newInstance(horarios,nombreActividad,idActividad);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
                    transaction.replace(R.id.fl1, cuadrante);
                    transaction.addToBackStack(null);
                    transaction.commit();

                } catch (JSONException e) {
                    Toast.makeText(ReservasActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            // Cleared after every branch, so a failed search does not leave the guarded actions
            // blocked.
            cargando = false;
        }

        @Override
        protected Object doInBackground(Object[] param) {
            return fetchHorarios((String) param[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            showHorarios((String) result);
        }
    }

    /**
     * Asks whether the person can book the chosen slot and, if so, writes credit, vouchers,
     * payment options, durations and articles into the passed object itself before opening the
     * confirmation form.
     */
    class DetalleNuevaReservaTask extends AsyncTask {
        private ReservaDetallada actividad;

        public DetalleNuevaReservaTask(ReservaDetallada act) {
            actividad = act;
            progressBar.setVisibility(View.VISIBLE);
            cargando = true;
        }

        protected String fetchDetalle(String... args) {
            return ApiClient.get(args[0]);
        }

        protected void showDetalle(String result) {

            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // When puedeReservar is false, the server's own mensaje is shown instead and
                    // the grid stays on screen.
                    if (json.getBoolean("puedeReservar")) {
                        actividad.sesionesBonos = json.getInt("cantidadBonos");
                        // Amounts arrive as JSON strings and are parsed with Float.parseFloat,
                        // unlike the integer and boolean fields read directly.
                        actividad.credito = Float.parseFloat(json.getString("cantidadCredito"));
                        actividad.pagoRecepcion = json.getBoolean("permitirPagosPendientes");
                        actividad.pagoPaypal = json.getBoolean("permitirPagarPaypal");
                        actividad.pagoTarjeta = json.getBoolean("permitirPagarTPV");
                        // Fresh lists each time, so selecting the same slot twice does not append
                        // a second copy of prices and articles.
                        actividad.duraciones = new ArrayList<>();
                        actividad.articulos = new ArrayList<>();

                        JSONArray precios =  json.getJSONArray("listaPrecios");
                        for (int i = 0; i < precios.length(); i++) {
                            JSONObject precioj = precios.getJSONObject(i);
                            DuracionOpcion duracion = new DuracionOpcion();
                            // Each listaPrecios entry becomes one duration option; e.g.
                            // {"duracion":60,"importe":"12.50"} gives minutos 60 and precio 12.5.
                            duracion.minutos = precioj.getInt("duracion");
                            duracion.precio = Float.parseFloat(precioj.getString("importe"));
                            actividad.duraciones.add(duracion);
                        }

                        JSONArray articulos =  json.getJSONArray("listaArticulos");
                        for (int i = 0; i < articulos.length(); i++) {
                            JSONObject articuloj = articulos.getJSONObject(i);
                            Articulo articulo = new Articulo();
                            articulo.id = articuloj.getInt("idArticulo");
                            articulo.nombre = articuloj.getString("nombre");
                            articulo.precio = Float.parseFloat(articuloj.getString("importe"));
                            // esObligatorio marks articles the confirmation form must include.
                            articulo.obligatorio = articuloj.getBoolean("esObligatorio");
                            actividad.articulos.add(articulo);
                        }

                        ReservaConfirmFragment confirm = ReservaConfirmFragment.newInstance(actividad);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // el método transaction.setCustomAnimations() recibe la animación a usar, al entrar y al salir.
                        transaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right , R.anim.right_to_center, R.anim.center_to_left);
                        transaction.replace(R.id.fl1, confirm);
                        transaction.addToBackStack(null);
                        transaction.commit();

                    } else {
                        // The refusal reason comes from the server and is shown as it is.
                        Toast.makeText(ReservasActivity.this, json.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(ReservasActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            cargando = false;
        }

        @Override
        protected Object doInBackground(Object[] param) {
            return fetchDetalle((String) param[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            showDetalle((String) result);
        }
    }

    /**
     * Loads the person's active bookings and bookable activities, and shows either the list or the
     * no-bookings text.
     */
    class ReservasTask extends AsyncTask {
        public ReservasTask() {
            progressBar.setVisibility(View.VISIBLE);
            // fl1 is hidden during the load so the previous fragment is not seen behind the
            // progress bar.
            flContainer.setVisibility(View.INVISIBLE);
            cargando = true;
        }
        protected String fetchReservas(String... args) {
            return ApiClient.get(args[0]);
        }

        protected void showReservas(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            flContainer.setVisibility(View.VISIBLE);
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray listaReservasActivas = json.getJSONArray("listaReservasActivas");
                    // Both lists are replaced only after listaReservasActivas is found; if
                    // listaActividadesAReservar is missing, the new bookings stay but the activity
                    // list is left empty.
                    actividadesAReservar = new ArrayList<>();
                    reservasActivas = new ArrayList<>();
                    for (int i = 0; i < listaReservasActivas.length(); i++) {
                        Reservation reserva = new Reservation();
                        // Each element is passed to Reservation as its JSON text, read with
                        // getString.
                        reserva.loadFromJson(listaReservasActivas.getString(i));
                        reservasActivas.add(reserva);
                    }
                    JSONArray listaActividadesAReservar =  json.getJSONArray("listaActividadesAReservar");
                    for ( int i = 0; i < listaActividadesAReservar.length(); i++) {
                        Actividad actividad  = new Actividad(listaActividadesAReservar.getString(i));
                        actividadesAReservar.add(actividad);
                    }

                    // With bookings, the back stack is emptied and the list replaces fl1 without a
                    // back-stack entry, so it is the base screen. With none, only the text is
                    // shown and fl1 keeps what it holds.
                    if (reservasActivas.size() > 0) {
                        noReservasText.setVisibility(View.INVISIBLE);
                        listaReservasFragment = ReservasListadoFragment.newInstance(reservasActivas);
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                        // el método transaction.setCustomAnimations() recibe la animación a usar, al entrar y al salir.
                        transaction.setCustomAnimations(R.anim.top_to_center, R.anim.center_to_top);
                        transaction.replace(R.id.fl1, listaReservasFragment);
                        transaction.commit();
                    }
                    else {
                        noReservasText.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(ReservasActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }

            } else {
                // A null reply leaves both lists as they were, so the button still offers the
                // activities from an earlier load.
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            cargando = false;
        }
        @Override
        protected Object doInBackground(Object[] param) {
            return fetchReservas((String) param[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            showReservas((String) result);
        }
    }

    /**
     * Sends the booking request and, by tipoPago, opens a payment screen or shows the booking
     * result.
     */
    class PagoTask extends AsyncTask {

        private int tipoPago;

        public PagoTask(int tipoPago) {
            this.tipoPago = tipoPago;
            progressBar.setVisibility(View.VISIBLE);
            cargando = true;
        }
        protected String fetchPago(String... args) {
            // POST with no body; everything the server needs travels in the URL built by the
            // confirmation form.
            return ApiClient.post(args[0]);
        }

        protected void showPagoResult(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                // Two refusals come back as a bare JSON string, compared with its quotes and
                // ignoring case, before any attempt to parse an object.
                if (result.equalsIgnoreCase("\"ImporteIncorrecto\"")) {
                    Toast.makeText(ReservasActivity.this,R.string.ImporteIncorrecto, Toast.LENGTH_LONG).show();
                } else if (result.equalsIgnoreCase("\"ReservaOcupada\"")) {
                    Toast.makeText(ReservasActivity.this,R.string.ReservaOcupada,Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        Log.e("RECILAR", result);
                        // Case 0 builds a TpvOperacion from the reply and case 1 a PaymentRequest.
                        // Both open TPVActivity with the same extra keys, differing only in
                        // tipoDePago and the operation object. Any other value expects
                        // reservaRealizada and mensaje.
                        switch (tipoPago) {
                            case 0 :
                                TpvOperacion tpv = new TpvOperacion(result);
                                Intent tpvactivity = new Intent(context, com.alralia.activity.TPVActivity.class);
                                tpvactivity.putExtra("TPVOperacion", tpv);
                                tpvactivity.putExtra("tipoDePago",0);
                                tpvactivity.putExtra("pagoViene", 1);
                                // Set before leaving for TPVActivity, so that onResume reloads the
                                // list when the user comes back after paying; onResume resets it.
                                recargarAlReanudar = true;
                                startActivity(tpvactivity);
                                break;
                            case 1 :
                                // A static field of TPVActivity, set before startActivity so that
                                // activity can read it when it starts.
                                TPVActivity.paypalClientId = json.getString("DS_MERCHANT_MERCHANTCODE");
                                PaymentRequest op = new PaymentRequest();
                                op.loadFromJson(result);
                                Intent paypalactivity = new Intent(context, com.alralia.activity.TPVActivity.class);
                                paypalactivity.putExtra("TPVOperacion", op);
                                paypalactivity.putExtra("tipoDePago",1);
                                paypalactivity.putExtra("pagoViene", 1);
                                recargarAlReanudar = true;
                                startActivity(paypalactivity);
                                break;
                            default:
                                // Title chosen by reservaRealizada: true gives the success string,
                                // false the failure string, with the server's mensaje as body
                                // either way.
                                String titulo = json.getBoolean("reservaRealizada") ? getString(R.string.ReservaRealizadaCorrectamente) : getString(R.string.NoHaPodidoRealizarReserva);

                                String msg = json.getString("mensaje");
                                new android.support.v7.app.AlertDialog.Builder(context).setTitle(titulo).setMessage(msg).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The list is reloaded only once the user closes the
                                        // dialog, and loadReservas also empties the back stack of
                                        // booking screens.
                                        loadReservas();
                                    }
                                }).create().show();
                        }

                    } catch (JSONException e) {
                        // A reply that is neither a known refusal nor valid JSON gets its own
                        // errorRespuestaReserva message, not ErrorGenerico.
                        Toast.makeText(context,R.string.errorRespuestaReserva,Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            // Cleared when the payment screen is started or the dialog shown, not when the user
            // comes back or presses Ok.
            cargando = false;
        }
        @Override
        protected Object doInBackground(Object[] param) {
            return fetchPago((String) param[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPagoResult((String) result);
        }
    }

    /**
     * Sends the cancellation with the given pairs as POST body and, on a readable reply, shows a
     * dialog whose Ok rebuilds the list.
     */
    class AnularTask extends AsyncTask {
        ArrayList<NameValuePair> params;
        public AnularTask(ArrayList<NameValuePair> params) {
            this.params = params;
            progressBar.setVisibility(View.VISIBLE);
            cargando = true;
        }
        protected String fetchAnulacion(String... args) {
            return ApiClient.post(args[0],params);
        }

        protected void showAnulacionResult(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result!= null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The reply uses the same reservaRealizada key as a booking, here meaning the
                    // cancellation succeeded.
                    String titulo = json.getBoolean("reservaRealizada") ? getString(R.string.ReservaAnuladaCorrectamente) : getString(R.string.NoHaPodidoAnularReserva);

                    String msg = json.getString("mensaje");
                    new android.support.v7.app.AlertDialog.Builder(context).setTitle(titulo).setMessage(msg).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Back to the list first, so no back-stack entry can bring
                                    // the cancelled booking back; then the list goes too.
                                    getSupportFragmentManager().popBackStackImmediate();
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_right);
                                    // The list fragment is removed before ReservasTask runs, so
                                    // fl1 is empty until the reload puts back a new list or the
                                    // no-bookings text.
                                    transaction.remove(listaReservasFragment);
                                    transaction.commit();
                                    SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, context);
                                    String hash = hasher.hashIdWithSecret(AppSettings.installationId);
                                    new ReservasTask().execute("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona" +
                                            "?idInstalacion=" + AppSettings.installationId + "&idPersona="+ AppSettings.userProfile.getIdPersona() + "&tipoDeCliente=" + AppSettings.userProfile.getTipoCliente().getId() +
                                            "&secretKey=" + hash
                                    );
                                    // Shown here because no detail screen remains to hide it; the
                                    // reload does not change its visibility.
                                    fab.setVisibility(View.VISIBLE);
                                }
                            }).create().show();
                } catch (Exception e) {
                    Toast.makeText(ReservasActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            // Cleared as soon as the dialog is shown, before the user presses Ok and the reload
            // sets it again.
            cargando = false;
        }
        @Override
        protected Object doInBackground(Object[] param) {
            return fetchAnulacion((String) param[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            showAnulacionResult((String) result);
        }
    }
    /**
     * Back from the new-booking screens to a person without bookings shows the no-bookings text
     * and the button again, as no list comes back to do it.
     */
    @Override
    public void onBackPressed() {
        // The superclass pops first, so the count read next already reflects the pop; a count of 0
        // means the user is back at the base screen.
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && reservasActivas != null && reservasActivas.isEmpty()) {
            noReservasText.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (recargarAlReanudar) {
            // Reset before reloading, so a later resume without a new payment does not reload
            // again.
            recargarAlReanudar = false;
            loadReservas();
        }
    }
}
