/*
 * Shows the signed-in person's services as a list, a detail view, a new-search form and a
 * cuadrante of free times, all swapped into one container, R.id.fl1. On creation, and again after
 * a cancellation or on resume when reloadOnResume is set, CargarServiciosTask fetches the
 * services, stores them in servicios and puts a ReservasListFragment in the container. Selecting
 * an entry opens ServiceDetailFragment and records idReserva, which anular sends to cancel that
 * service. The floating button opens NuevaReservaFragment, whose search comes back through
 * onSearch and BuscarServiciosTask. The three tasks share the cargando flag, which blocks new
 * navigation while a request is in flight.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.ReservationService;
import com.common.net.ApiClient;
import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.alralia.dialogs.reservas.NuevaReservaFragment;
import com.alralia.dialogs.reservas.ReservasListFragment;
import com.alralia.dialogs.reservas.ServiceDetailFragment;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.parcel.FechaDisponible;
import com.alralia.model.reservas.ReservaDetallada;
import com.alralia.reservas.ReservasCuadranteFragment;
import com.alralia.util.AppSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener interface is one callback from a fragment placed in fl1: the list reports a
 * selection and its return, the form reports a search, and the cuadrante reports a date and a
 * chosen zone.
 */
public class ServiciosActivity extends BaseActivity implements ServiceDetailFragment.ServiceDetailListener, ReservasListFragment.ListadoListener, ReservasListFragment.ResumeListener,
        NuevaReservaFragment.ReservaListener, ReservasCuadranteFragment.FechaListener, ReservasCuadranteFragment.CuadranteSelectListener {

    RecyclerView recyclerView;
    ArrayList<ReservationService> servicios;
    /**
     * Id of the service last opened in the detail view; it stays -1 until one is selected, and
     * anular sends it as idReserva.
     */
    public int idReserva = -1;
    ProgressBar progressBar;
    TextView noServiciosText;
    Context context;
    FloatingActionButton fab;
    FrameLayout fragmentContainer;

    /**
     * Set by the floating button from the size of servicios when the form opens.
     */
    boolean sinServicios = false;
    /**
     * Read in onResume; when true, each return to the foreground drops the back stack and reloads
     * the list from the server.
     */
    boolean reloadOnResume = false;

    /**
     * Kept so that a successful cancellation can remove the list it points to before reloading.
     */
    Fragment listFragment;
    Fragment detailFragment;

    /**
     * Set in each task's constructor and cleared at the end of its result handler, so it stays
     * true from the request until the answer has been shown or reported as an error.
     */
    boolean cargando = false;

    /**
     * Callers skip their action on true; the toast tells the user why nothing happened.
     */
    public boolean checkCargando() {
        if (cargando)
            Toast.makeText(context, "Cargando, espere por favor", Toast.LENGTH_SHORT).show();
        return cargando;
    }

    @Override
    public void onServicioSelected(ReservationService servicio, int position) {
        if (!checkCargando()) {
            detailFragment = ServiceDetailFragment.newInstance(servicio);

            // Kept for anular, which builds the cancellation URL from it.
            idReserva = servicio.getId();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Enter and exit animations for the forward step, then the pair used when Back pops
            // this entry and the list returns.
            ft.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_right);
            ft.replace(R.id.fl1, detailFragment);
            // The back-stack entry lets Back return to the list, which then calls onResumeAt to
            // show the button again.
            ft.addToBackStack(null);
            ft.commit();

            // Hidden so no new search can be opened from the detail view.
            fab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by NuevaReservaFragment with the search URL it built; the free times and zones of the
     * answer are shown in a ReservasCuadranteFragment, as ReservasActivity does for courts.
     */
    @Override
    public void onSearch(String url, String nameOfService, int idActivity, int mode) {
        if (!checkCargando()) {
            new BuscarServiciosTask(nameOfService, idActivity).execute(url);
        }
    }

    /**
     * Services have no booking step, so choosing a zone in the cuadrante does nothing here.
     */
    @Override
    public void onReservaSelected(ReservaDetallada reserva, int tipoOperacion) {
    }

    public void anular(View v) {
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        AnularReservaTask anularTask = new AnularReservaTask();
        // Sends the installation, reservation and person ids, with a secretKey hashed from the
        // installation id, for the service whose id idReserva holds.
        String url = "https://" + getString(R.string.url_api) + "/api/Servicios/GetAnularReservaServicio?idInstalacion=" + AppSettings.installationId + "&idReserva=" + idReserva + "&idPersona=" + AppSettings.userProfile.getIdPersona() + "&secretKey=" + hasher.hashIdWithSecret(AppSettings.installationId);
        anularTask.execute(url);
    }

    @Override
    public void onResumeAt(int position) {
        fab.setVisibility(View.VISIBLE);
    }

    public void cargarServicios() {
        // Clears every back-stack entry first, so the detail, form or cuadrante screens are
        // dropped before the fresh list arrives.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, context);
        CargarServiciosTask srvTask = new CargarServiciosTask();
        String url = "https://" + getString(R.string.url_api) + "/api/Servicios/GetDatosServiciosXPersona?idInstalacion=" + AppSettings.installationId + "&idPersona=" + AppSettings.userProfile.getIdPersona() + "&tipoDeCliente=" + AppSettings.userProfile.getTipoCliente().getValor() + "&secretKey=" + hasher.hashIdWithSecret(AppSettings.installationId);
        srvTask.execute(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicios);
        setupToolbar();
        this.setTitle(getString(R.string.app_name) + " - Servicios");
        // Kept for the toasts, dialogs and hashers built inside listeners and tasks, where this no
        // longer names the activity.
        context = this;

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        noServiciosText = (TextView)findViewById(R.id.noServicios);
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        fab = (FloatingActionButton)findViewById(R.id.fab);
        fragmentContainer = (FrameLayout)findViewById(R.id.fl1);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkCargando()) {
                    // Until a load has brought the list, the form has nothing to offer.
                    if (servicios == null) {
                        Toast.makeText(context, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                        return;
                    }
                    NuevaReservaFragment rfragment = NuevaReservaFragment.newInstance(servicios);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_left);
                    ft.replace(R.id.fl1, rfragment);
                    ft.addToBackStack(null);
                    ft.commit();

                    fab.setVisibility(View.INVISIBLE);
                    noServiciosText.setVisibility(View.INVISIBLE);

                    // Records whether the person had any service when the form was opened.
                    if (servicios.size() > 0)
                        sinServicios = false;
                    else
                        sinServicios = true;
                }
            }
        });

        // Initial load, the same request as cargarServicios but without popping the back stack.
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        CargarServiciosTask srvTask = new CargarServiciosTask();
        String url = "https://" + getString(R.string.url_api) + "/api/Servicios/GetDatosServiciosXPersona?idInstalacion=" + AppSettings.installationId + "&idPersona=" + AppSettings.userProfile.getIdPersona() + "&tipoDeCliente=" + AppSettings.userProfile.getTipoCliente().getValor() + "&secretKey=" + hasher.hashIdWithSecret(AppSettings.installationId);
        srvTask.execute(url);
    }

    /**
     * Back from the new-booking screens to a person without services shows the no-services text
     * and the button again, as no list comes back to do it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Checked after super.onBackPressed has popped, so a count of 0 means the last pushed
        // screen has just closed.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && servicios != null && servicios.isEmpty()) {
            noServiciosText.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reloadOnResume)
            cargarServicios();
    }

    /**
     * Sends the cancellation request; because the constructor runs before execute, the spinner and
     * the cargando flag are set before the request starts.
     */
    class AnularReservaTask extends AsyncTask<String, Void, String> {
        public AnularReservaTask() {
            progressBar.setVisibility(View.VISIBLE);
            cargando = true;
        }

        protected String fetchResponse(String... urls) {
            return ApiClient.get(urls[0]);
        }

        protected void showResult(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            // A null result is reported as no connection to the centre.
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    String titulo = "";
                    // The answer is an object whose boolean reservaRealizada picks the dialog
                    // title and whose mensaje text is its body; a missing key throws and ends in
                    // the generic error toast.
                    if (json.getBoolean("reservaRealizada")) {
                        titulo = getString(R.string.ReservaAnuladaCorrectamente);
                    } else {
                        titulo = getString(R.string.NoHaPodidoAnularReserva);
                    }
                    String mensaje = json.getString("mensaje");

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(titulo).setMessage(mensaje).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Back to the list first, so no back-stack entry can bring the
                            // cancelled service back; then the list goes too.
                            getSupportFragmentManager().popBackStackImmediate();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_right);
                            // Removing the list leaves the container empty until the reload below
                            // fills it again.
                            ft.remove(listFragment);
                            ft.commit();
                            SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, context);
                            CargarServiciosTask srvTask = new CargarServiciosTask();
                            String url = "https://" + getString(R.string.url_api) + "/api/Servicios/GetDatosServiciosXPersona?idInstalacion=" + AppSettings.installationId + "&idPersona=" + AppSettings.userProfile.getIdPersona() + "&tipoDeCliente=" + AppSettings.userProfile.getTipoCliente().getValor() + "&secretKey=" + hasher.hashIdWithSecret(AppSettings.installationId);
                            srvTask.execute(url);
                            // The button was hidden when the detail opened; no list callback
                            // shows it again when no service is left.
                            fab.setVisibility(View.VISIBLE);
                        }
                    }).create().show();
                } catch (Exception e) {
                    Toast.makeText(ServiciosActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(ServiciosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();

            // Cleared as soon as the dialog is shown, not when it is dismissed.
            cargando = false;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchResponse(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }
    }

    /**
     * Searches the free times of one service; the name and activity id from the form are passed on
     * to the cuadrante it opens.
     */
    class BuscarServiciosTask extends AsyncTask<String, Void, String> {
        private String nombreServicio;
        private int idActividad;

        public BuscarServiciosTask(String nombreServicio, int idActividad) {
            progressBar.setVisibility(View.VISIBLE);
            this.nombreServicio = nombreServicio;
            this.idActividad = idActividad;
            cargando = true;
        }

        protected String fetchResponse(String... urls) {
            return ApiClient.get(urls[0]);
        }

        protected void showHorarios(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                try {
                    JSONArray json = new JSONArray(result);
                    // Each array element becomes one FechaDisponible; an answer that is not a JSON
                    // array goes to the generic error toast.
                    ArrayList<FechaDisponible> horarios = FechaDisponible.listaDe(json);
                    ReservasCuadranteFragment cuadrante = ReservasCuadranteFragment.newInstance(horarios, nombreServicio, idActividad);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
                    ft.replace(R.id.fl1, cuadrante);
                    // Back returns from the cuadrante to the form.
                    ft.addToBackStack(null);
                    ft.commit();
                } catch (JSONException e) {
                    Toast.makeText(ServiciosActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ServiciosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            cargando = false;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchResponse(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showHorarios(result);
        }
    }

    /**
     * Loads the person's active services; the container stays hidden while loading, so no older
     * screen can be used meanwhile.
     */
    class CargarServiciosTask extends AsyncTask<String, Void, String> {
        public CargarServiciosTask() {
            progressBar.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.INVISIBLE);
            cargando = true;
        }

        protected String fetchResponse(String... urls) {
            return ApiClient.get(urls[0]);
        }

        protected void showServicios(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            fragmentContainer.setVisibility(View.VISIBLE);
            if (result != null) {
                try {
                    // The answer is an object whose listaServiciosActivos array holds one value
                    // per service, which ReservationService.loadFromJson reads from its string
                    // form.
                    JSONObject json = new JSONObject(result);
                    JSONArray listaServiciosActivos = json.getJSONArray("listaServiciosActivos");
                    // A new list replaces the old one on every parse that gets this far, so the
                    // floating button and onBackPressed see the latest count.
                    servicios = new ArrayList();
                    for (int i=0; i<listaServiciosActivos.length(); i++) {
                        ReservationService servicio = new ReservationService();
                        servicio.loadFromJson(listaServiciosActivos.getString(i));
                        servicios.add(servicio);
                    }

                    // With two services, for example, the list is built and shown; with zero, only
                    // the no-services text appears and the container keeps whatever it held.
                    if (servicios.size() > 0) {
                        noServiciosText.setVisibility(View.INVISIBLE);
                        listFragment = ReservasListFragment.newInstance(servicios);
                        // Any screens left on the back stack are dropped before the new list is
                        // placed.
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.top_to_center, R.anim.center_to_top);
                        ft.setCustomAnimations(R.anim.top_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_top);
                        ft.replace(R.id.fl1, listFragment);
                        // Committed without addToBackStack, so Back from the list leaves the
                        // activity instead of emptying the container.
                        ft.commit();
                    } else {
                        noServiciosText.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(ServiciosActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ServiciosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            cargando = false;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchResponse(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showServicios(result);
        }
    }
}
