/*
 * Shows the collective classes open for booking, one day per page of a ViewPager, lets the user
 * filter them by grouping or by activity name, and books or cancels a class through HTTP calls.
 * Days arrive in chunks of diasSemana days. cargarSemana requests the next chunk, LoadClasesTask
 * hands the JSON to cargarClases, which appends the days to listaDias and rebuilds the pager, and
 * actualizarVista brings the header, week range and weekday buttons in line with posicionDia.
 * Tapping a class shows the person's booking, explains why it can't be booked, opens the seat
 * picker or asks for confirmation. Classes tied to an article first fetch price and credit balance
 * in two parallel tasks whose answers comprobarCreditos counts. After every booking or
 * cancellation the days are reloaded from the first chunk.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.net.ApiClient;
import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.alralia.custom.DayPagerAdapter;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.ClaseColectiva;
import com.alralia.model.DiaClases;
import com.alralia.util.AppSettings;
import com.alralia.util.AppUtils;
import com.alralia.util.SiteLauncher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActividadesColectivasActivity extends BaseActivity {

    /**
     * Set by actualizarRangoSemana to the Monday of the shown day's week, in dd-MM-yyyy form.
     */
    String fechaInicioSemana;
    /**
     * Class chosen for booking; confirmarReserva, onActivityResult and reservarConCredito all read
     * it after the tap, so the tap handlers must set it before any of them runs.
     */
    ClaseColectiva claseReserva;
    /**
     * Class whose booking the detail dialog shows; the dialog's cancel button sends this class's
     * id.
     */
    ClaseColectiva claseAnular;
    Button btnAgrupacion;
    Button btnActividad;
    /**
     * Grouping name mapped to the distinct class names seen in loaded days; filled by
     * agregarAgrupacion and replaced with a new map only when a load starts from a null listaDias.
     */
    HashMap<String, List<String>> mapaAgrupaciones = new HashMap<>();
    /**
     * Index of the shown day both in listaDias and in the pager. The two line up because the
     * filters keep every day and drop only classes.
     */
    public int posicionDia = 0;
    /**
     * Becomes true after the first chunk is parsed; the arrows, weekday buttons and filter buttons
     * refuse to act until then.
     */
    boolean datosCargados = false;
    /**
     * Chunk counter; cargarSemana increments it before use, so -1 makes the first request start
     * today.
     */
    int offsetSemana = -1;
    int desplazamiento = 0; //Para cargar el día de la semana siguiente que ver
    /**
     * Parses class start times once their T separator has been replaced by a space.
     */
    SimpleDateFormat formatoFechaHora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat formatoMes = new SimpleDateFormat("MMMM");
    SimpleDateFormat formatoDia = new SimpleDateFormat("dd");
    SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm");
    SimpleDateFormat formatoDiaMes = new SimpleDateFormat("EEEE, MMMM");
    SimpleDateFormat formatoDiaSemana = new SimpleDateFormat("EEEE");
    Date fechaSeleccionada = null;
    String textoFiltro = "";
    /**
     * Days per chunk, read from a resource in onCreate; it is both the dias request parameter and
     * the step, in days, between chunk start dates.
     */
    int diasSemana = 0;
    List<DiaClases> listaDias;
    RelativeLayout layoutFiltro;
    Context context;
    DayPagerAdapter adapter;
    ProgressBar progressBar;
    /**
     * Price of the class and the person's balance, filled by LoadImporteTask and LoadCreditosTask
     * and compared by comprobarCreditos once both have arrived.
     */
    float importeClase = 0;
    float saldoCreditos = 0;
    // Elementos visuales
    ViewPager pager;
    ListView listFiltro;
    TextView tvDia;
    TextView tvSemana;
    Button btnLunes;
    Button btnMartes;
    Button btnMiercoles;
    Button btnJueves;
    Button btnViernes;
    Button btnSabado;
    Button btnDomingo;
    /**
     * Seat picked in confirmarReserva, kept for reservarConCredito, which runs later from another
     * dialog; -1 when the class has no seats to choose.
     */
    int idPlaza = 0;
    /**
     * Counts numeric answers from the price and balance tasks; confirmarReserva resets it to 0
     * before starting each pair.
     */
    public int respuestasPendientes = 0;
    /**
     * Grouping picked in the filter list, empty after the filter is removed, null until a first
     * choice.
     */
    private String filtroAgrupacion;
    /**
     * Activity name picked while a grouping filter is active.
     */
    public String filtroActividad;
    private boolean filtroAgrupacionActivo = false;
    private boolean busquedaActiva = false;
    private boolean filtroActividadActivo = false;
    /**
     * True while the filter list covers the two filter buttons; back and home close the list
     * before doing anything else.
     */
    private boolean panelFiltroVisible = false;

    /**
     * Shows name, date, zone and seat of a class the person already booked. The positive button
     * cancels it by posting installation, class and person ids plus a secret key that SecureHasher
     * computes from the installation id; the same values also go in the URL query. The listener
     * reads claseAnular, which every caller sets to the same class right before calling.
     */
    private void mostrarDetalleReserva(ClaseColectiva clase) {
        try {
            // horaInicio carries a T between date and time; replacing it lets the yyyy-MM-dd
            // HH:mm:ss pattern parse it. If parsing fails, fechaSeleccionada keeps the date of the
            // previous dialog.
            fechaSeleccionada = formatoFechaHora.parse(clase.horaInicio.replace("T", " "));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each formatted piece has its first character upper-cased and the rest appended, so a
        // weekday name that the default locale writes in lowercase shows capitalized, while the
        // day number and hour come out unchanged.
        String textoFecha =
                getString(R.string.Dia) + " " + formatoDia.format(fechaSeleccionada).substring(0, 1).toUpperCase() + formatoDia.format(fechaSeleccionada).substring(1) + "  "
                        + formatoDiaSemana.format(fechaSeleccionada).substring(0, 1).toUpperCase() + formatoDiaSemana.format(fechaSeleccionada).substring(1) + " " + getString(R.string.aLas) + " " + formatoHora.format(fechaSeleccionada).substring(0, 1).toUpperCase()
                        + formatoHora.format(fechaSeleccionada).substring(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.DetallesReserva));
        builder.setMessage(clase.nombre + "\n\n" + textoFecha + "\n\n" + clase.nombreZona + "\n\n" + clase.nombrePlaza);
        builder.setNegativeButton(getString(R.string.Entendido), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(getString(R.string.anularReserva), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SecureHasher secureHasher = new SecureHasher(SecureHasher.KeyType.Publica, ActividadesColectivasActivity.this);
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("idInstalacion", Integer.toString(AppSettings.installationId)));
                nameValuePairs.add(new BasicNameValuePair("idClaseColectiva", Integer.toString(claseAnular.id)));
                nameValuePairs.add(new BasicNameValuePair("idPersona", Integer.toString(AppSettings.userProfile.getIdPersona())));
                nameValuePairs.add(new BasicNameValuePair("secretKey", secureHasher.hashIdWithSecret(AppSettings.installationId)));
                String urlCompleta = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "ActividadesColectivas/PostAnularClaseColectiva?idPersona=" + AppSettings.userProfile.getIdPersona() +
                        "&idClaseColectiva=" + claseAnular.id + "&idInstalacion=" + AppSettings.installationId + "&secretKey=" + secureHasher.hashIdWithSecret(AppSettings.installationId);
                // AnularReservaTask shows the spinner from its constructor; on the answer it
                // reports the result and reloads every day.
                new AnularReservaTask(nameValuePairs).execute(urlCompleta);
            }
        });

        builder.show();
    }

    /**
     * Asks the user to confirm booking claseReserva at the given seat; nombrePlaza is empty and
     * plaza is -1 when the class has no seats to pick. On confirmation it follows one of two paths
     * depending on idArticulo.
     */
    private void confirmarReserva(String nombrePlaza, final int plaza) {
        try {
            fechaSeleccionada = formatoFechaHora.parse(claseReserva.horaInicio.replace("T", " "));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Stored because on the credit path the booking is sent later, from the dialog in
        // comprobarCreditos, after this method has returned.
        idPlaza = plaza;
        String textoCabecera =
                formatoDiaMes.format(fechaSeleccionada).substring(0, 1).toUpperCase() + formatoDiaMes.format(fechaSeleccionada).substring(1) + " " + getString(R.string.de) + " "
                        + formatoMes.format(fechaSeleccionada).substring(0, 1).toUpperCase() + formatoMes.format(fechaSeleccionada).substring(1);
        String textoFecha =
                getString(R.string.Dia) + " " + formatoDia.format(fechaSeleccionada).substring(0, 1).toUpperCase() + formatoDia.format(fechaSeleccionada).substring(1) + "  "
                        + formatoDiaSemana.format(fechaSeleccionada).substring(0, 1).toUpperCase() + formatoDiaSemana.format(fechaSeleccionada).substring(1) + " " + getString(R.string.aLas) + " " + formatoHora.format(fechaSeleccionada).substring(0, 1).toUpperCase()
                        + formatoHora.format(fechaSeleccionada).substring(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ConfirmarReserva));
        builder.setMessage(claseReserva.nombre + "\n\n" + textoFecha + "\n\n" + claseReserva.nombreZona + "\n\n" + nombrePlaza);
        builder.setPositiveButton(getString(R.string.Confirmar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SecureHasher secureHasher = new SecureHasher(SecureHasher.KeyType.Publica, ActividadesColectivasActivity.this);

                // A class whose idArticulo is not -1 is paid with credits: the price and the
                // person's balance are fetched in parallel, and comprobarCreditos opens the final
                // dialog only when both numeric answers are in. Any other class is booked right
                // away with the chosen seat.
                if (claseReserva.idArticulo != -1) {
                    //Se esperan de nuevo las dos respuestas (importe y saldo de creditos)
                    respuestasPendientes = 0;
                    String importeURL =
                            "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "ActividadesColectivas/GetImporteXIDArticulo?idActividadColectiva=" + claseReserva.idImagen + "&idTipoDeCliente=" + AppSettings.userProfile.getTipoCliente().getId() +
                                    "&idInstalacion=" + AppSettings.installationId + "&secretKey=" + secureHasher.hashIdWithSecret(AppSettings.installationId);
                    // The price request sends the class's idImagen as idActividadColectiva
                    // together with the person's client type.
                    new LoadImporteTask().execute(importeURL);

                    String creditosURL = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "Creditos/GetCreditoXPersona?idInstalacion=" + AppSettings.installationId + "&idPersona=" + AppSettings.userProfile.getIdPersona()
                            + "&secretKey=" + secureHasher.hashIdWithSecret(AppSettings.installationId);
                    new LoadCreditosTask().execute(creditosURL);
                } else {
                    String urlCompleta =
                            "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "ActividadesColectivas/PutIntentarReservarClaseColectiva?idPersona=" + AppSettings.userProfile.getIdPersona() + "&idClaseColectiva=" + claseReserva.id + "&idPlaza=" + plaza +
                                    "&idInstalacion=" + AppSettings.installationId + "&secretKey=" + secureHasher.hashIdWithSecret(AppSettings.installationId);

                    // ReservarTask expects a code|message answer, shows the message and reloads
                    // the days.
                    new ReservarTask().execute(urlCompleta);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancelar), null);
        builder.show();
    }

    /**
     * Keeps each class name once per grouping, in first-seen order, so the same class on several
     * days adds a single entry.
     */
    private void agregarAgrupacion(String nombreAgrupacion, String nombreClase) {
        if (mapaAgrupaciones.containsKey(nombreAgrupacion)) { //Si la agrupación existe
            List<String> listaVieja = mapaAgrupaciones.get(nombreAgrupacion);
            if (!listaVieja.contains(nombreClase)) //Si no existe esa clase, la agrego
                listaVieja.add(nombreClase);
            mapaAgrupaciones.put(nombreAgrupacion, listaVieja);
        } else { //La agrupación no existe
            List<String> nuevaLista = new ArrayList<String>();
            nuevaLista.add(nombreClase);
            mapaAgrupaciones.put(nombreAgrupacion, nuevaLista);
        }
    }

    /**
     * Maps a two-digit month, 01 to 12, to its string resource; any other text gives an empty
     * string, and the callers' replace then leaves just the hyphens where the month was.
     */
    private String nombreMes(String mes) {
        String textoDevolver = "";
        switch (mes) {
            case "01":
                textoDevolver = getString(R.string.Enero);
                break;
            case "02":
                textoDevolver = getString(R.string.Febrero);
                break;
            case "03":
                textoDevolver = getString(R.string.Marzo);
                break;
            case "04":
                textoDevolver = getString(R.string.Abril);
                break;
            case "05":
                textoDevolver = getString(R.string.Mayo);
                break;
            case "06":
                textoDevolver = getString(R.string.Junio);
                break;
            case "07":
                textoDevolver = getString(R.string.Julio);
                break;
            case "08":
                textoDevolver = getString(R.string.Agosto);
                break;
            case "09":
                textoDevolver = getString(R.string.Septiembre);
                break;
            case "10":
                textoDevolver = getString(R.string.Octubre);
                break;
            case "11":
                textoDevolver = getString(R.string.Noviembre);
                break;
            case "12":
                textoDevolver = getString(R.string.Diciembre);
                break;
        }
        return textoDevolver;
    }

    // nuevoDia: 1 = lunes ... 7 = domingo
    private void seleccionarDiaSemana(int nuevoDia) {
        // Jumps to weekday nuevoDia of the shown day's week. Calendar numbers Sunday 1 to Saturday
        // 7, so the shown day is first converted to Monday 1 to Sunday 7. Example: Wednesday shown
        // at index 5 of a 7-day list, Friday tapped: DAY_OF_WEEK 4 becomes 3, diferencia is 2, and
        // target 7 is past the end, so desplazamiento becomes 2 and the next chunk loads;
        // cargarClases then moves to 5 + 2 = 7.
        if (datosCargados) {

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formato = new SimpleDateFormat("dd-MM-yyyy");
            Date fecha = null;
            try {
                fecha = formato.parse(listaDias.get(posicionDia).fecha);
                calendar.setTime(fecha);
                int diaActual = calendar.get(Calendar.DAY_OF_WEEK);
                if (diaActual != Calendar.SUNDAY) {
                    diaActual--;
                } else diaActual = 7;
                final int diferencia = nuevoDia - diaActual;
                final int nuevoDiaPosicion = posicionDia + diferencia;
                if (nuevoDiaPosicion < listaDias.size() && nuevoDiaPosicion >= 0) {
                    posicionDia += diferencia;
                    pager.setCurrentItem(posicionDia, true);
                } else if (nuevoDiaPosicion >= 0) {
                    desplazamiento = diferencia;
                    cargarSemana();
                } else mostrarFechaPasada();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else
            Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
    }

    /**
     * Setting panelFiltroVisible lets back and home close the list instead of leaving the screen.
     */
    private void mostrarListaFiltro() {
        listFiltro.setVisibility(View.VISIBLE);
        btnAgrupacion.setVisibility(View.INVISIBLE);
        btnActividad.setVisibility(View.INVISIBLE);
        panelFiltroVisible = true;
    }

    private void ocultarListaFiltro() {
        listFiltro.setVisibility(View.INVISIBLE);
        btnAgrupacion.setVisibility(View.VISIBLE);
        btnActividad.setVisibility(View.VISIBLE);
        panelFiltroVisible = false;
    }

    /**
     * Starts over from today. offsetSemana -1 makes cargarSemana request the first chunk again.
     * With listaDias null, cargarClases builds a new list and grouping map, and its -500 marker
     * leaves the pager on the first day. The pager stays hidden until cargarClases shows it with
     * the new data.
     */
    private void recargarDatos() {
        pager.setVisibility(View.INVISIBLE);
        offsetSemana = -1;
        listaDias = null;
        cargarSemana();
    }

    /**
     * Runs once per numeric answer from the price and balance tasks and acts only on the second.
     * Example: balance 10 and price 3 give floor(10 / 3) = 3 sessions and a confirmation dialog;
     * balance 2 with price 3 gives the not-enough message. A failed answer never calls this
     * method, so that pair never reaches the dialog.
     */
    private void comprobarCreditos() {
        respuestasPendientes++;
        if (respuestasPendientes >= 2) { //Hemos recibido las dos respuestas (saldo de creditos y el importe)
            progressBar.setVisibility(View.INVISIBLE);
            if (saldoCreditos >= importeClase) {
                String mensaje = "Disponibles " + Integer.toString((int) Math.floor(saldoCreditos / importeClase)) + " sesiones\n\nSe descontará 1 sesión";
                AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
                dialogo.setTitle(getString(R.string.ConfirmarReserva));
                dialogo.setMessage(mensaje);
                dialogo.setPositiveButton(getString(R.string.Confirmar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reservarConCredito();
                    }
                });
                dialogo.setNegativeButton(getString(R.string.Cancelar), null);
                dialogo.show();

            } else
                mostrarMensaje("No tienes suficiente sesiones para reservar esa clase");
        }
    }

    /**
     * fecha is dd-MM-yyyy, so characters 3 and 4 are the month. Replacing -MM- with hyphens on
     * both sides touches only the middle field, even when the day has the same digits as the
     * month.
     */
    private void actualizarTituloDia() {
        String textoFecha = listaDias.get(posicionDia).fecha;
        String mes = textoFecha.substring(3, 5);
        String mesCompleto = nombreMes(mes);
        textoFecha = textoFecha.replace("-" + mes + "-", "-" + mesCompleto + "-");
        tvDia.setText(textoFecha);

    }

    /**
     * Books with the seat kept in idPlaza and the fetched price. It runs from the dialog in
     * comprobarCreditos, so claseReserva, idPlaza and importeClase must still hold the values of
     * that confirmation.
     */
    private void reservarConCredito() {
        SecureHasher secureHasher = new SecureHasher(SecureHasher.KeyType.Publica, ActividadesColectivasActivity.this);
        String urlCompleta = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "ActividadesColectivas/PutIntentarReservarClaseColectivaConCredito?idPersona=" + AppSettings.userProfile.getIdPersona() + "&idClaseColectiva="
                + claseReserva.id + "&idPlaza=" + idPlaza + "&importe=" + importeClase + "&idInstalacion=" + AppSettings.installationId + "&secretKey=" + secureHasher.hashIdWithSecret(AppSettings.installationId);
        new ReservarConCreditoTask().execute(urlCompleta);

    }

    /**
     * Rebuilds the pager from a copy of listaDias that keeps, per day, only classes whose name
     * contains the text, ignoring case. Days without matches remain as empty pages, so indexes
     * still match listaDias. An empty text matches every class and so acts as removing the filter.
     * The match runs over all loaded classes, not only those of the selected grouping.
     */
    public void filtrarPorActividad(String actividad) {
        if (actividad.equalsIgnoreCase(""))
            busquedaActiva = false;
        else
            busquedaActiva = true;
        actividad = actividad.toLowerCase();
        int posicionSeleccionada;
        // -500 marks that there is no earlier pager position to keep.
        if (listaDias == null) { // no hemos cargado aun los items
            listaDias = new ArrayList<>();
            posicionSeleccionada = -500;
        } else posicionSeleccionada = pager.getCurrentItem();
        //Se genera una nueva lista, copiada de la anterior, con el filtro y un page adapter
        List<DiaClases> listaDiasFiltrados = new ArrayList<>();
        for (int i = 0; i < listaDias.size(); i++) {
            //Recorremos todos los días
            DiaClases dia = listaDias.get(i);
            DiaClases diaNuevo = new DiaClases();
            diaNuevo.fecha = dia.fecha;
            List<ClaseColectiva> nuevasClases = new ArrayList<>();
            for (int j = 0; j < dia.clases.size(); j++) { //Recorremos las clases del dia
                ClaseColectiva clase = dia.clases.get(j);
                if (clase.nombre.toLowerCase().contains(actividad)) {
                    nuevasClases.add(clase);
                }
            }
            diaNuevo.clases = nuevasClases;
            listaDiasFiltrados.add(diaNuevo);
        }
        // listaDias itself is never altered, so a later filter or its removal starts again from
        // every loaded class.
        adapter = new DayPagerAdapter(this, listaDiasFiltrados);
        adapter.setListener(new DayPagerAdapter.OnClassClickListener() {
            @Override
            public void onClassClick(ClaseColectiva clase) {
                if (clase.reservadaPorLaPersona) {
                    //Ya reservada
                    claseAnular = clase;
                    mostrarDetalleReserva(clase);
                } else if (clase.razonReserva != null) {
                    mostrarMensaje(clase.razonReserva);
                } else {
                    claseReserva = clase;
                    if (clase.plazas > 0) {
                        Intent intent = new Intent(context, ActividadesColectivasPlazasActivity.class);
                        intent.putExtra("idZona", clase.zona);
                        intent.putExtra("idClaseColectiva", clase.id);
                        startActivityForResult(intent, 2);
                    } else {
                        confirmarReserva("", -1);
                    }
                }
            }
        });
        pager.setAdapter(adapter);

        // desplazamiento is applied and cleared as in cargarClases; after a load it is already 0,
        // so the current item stays.
        if (posicionSeleccionada != -500) {
            pager.setCurrentItem(desplazamiento + posicionSeleccionada);
            desplazamiento = 0;
        }
        actualizarVista();
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                posicionDia = i;
                actualizarVista();
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * Appends the days of one JSON chunk to listaDias, registers each class in mapaAgrupaciones
     * and puts the whole list in a new adapter. Each day object holds fecha and a clases array,
     * and every class field is read by name. IDArticulo and razonReserva may be JSON null. On a
     * parse error a toast appears, and the days read before the error are still shown.
     */
    public void cargarClases(JSONArray jsonArray) {
        int posicionSeleccionada;
        if (listaDias == null) { // no hemos cargado aun los items
            listaDias = new ArrayList<>();
            mapaAgrupaciones = new HashMap<>();
            posicionSeleccionada = -500;
        } else posicionSeleccionada = pager.getCurrentItem();
        try {
            // posicionDia is reset to 0 here; on a later load the restored position below replaces
            // it before actualizarVista moves the pager.
            posicionDia = 0;
            //recorremos todos los días del JSONArray
            for (int i = 0; i < jsonArray.length(); i++) {
                DiaClases diaClases = new DiaClases();
                List<ClaseColectiva> clasesColectivas = new ArrayList<>();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                diaClases.fecha = jsonObject.getString("fecha");

                // A day without a clases array throws, which ends parsing at that day.
                JSONArray jsonArrayItems = jsonObject.getJSONArray("clases");

                //Aqui por cada día, recorremos su JSONArray de clases
                for (int j = 0; j < jsonArrayItems.length(); j++) {
                    JSONObject objectItem = jsonArrayItems.getJSONObject(j);

                    ClaseColectiva claseColectiva = new ClaseColectiva();
                    claseColectiva.id = objectItem.getInt("Id");
                    // With a null IDArticulo, idArticulo keeps the value ClaseColectiva starts
                    // with, which confirmarReserva compares against -1.
                    if (!objectItem.isNull("IDArticulo"))
                        claseColectiva.idArticulo = objectItem.getInt("IDArticulo");
                    claseColectiva.nombre = objectItem.getString("Nombre");
                    claseColectiva.horaInicio = objectItem.getString("HoraInicio");
                    claseColectiva.color = objectItem.getInt("color");
                    claseColectiva.plazas = objectItem.getInt("plazas");
                    claseColectiva.zona = objectItem.getInt("Zona");
                    claseColectiva.nombreZona = objectItem.getString("nombreZona");

                    claseColectiva.idImagen = objectItem.getInt("idImagen");
                    claseColectiva.fechaModificacionImagen = objectItem.getString("FechaModificacionImagen");
                    claseColectiva.reservadaPorLaPersona = objectItem.getBoolean("EstaReservadaPorLaPersona");
                    // A non-null razonReserva makes the class unbookable; tapping it only shows
                    // this text.
                    if (!objectItem.isNull("razonReserva"))
                        claseColectiva.razonReserva = objectItem.getString("razonReserva");
                    else
                        claseColectiva.razonReserva = null;
                    // nombrePlaza is read only for classes this person booked; the detail dialog
                    // shows it.
                    if (claseColectiva.reservadaPorLaPersona)
                        claseColectiva.nombrePlaza = objectItem.getString("nombrePlaza");
                    claseColectiva.capacidad = objectItem.getInt("Capacidad");
                    claseColectiva.reservasHechas = objectItem.getInt("ReservasHechas");
                    claseColectiva.nombreAgrupacion = objectItem.getString("NombreAgrupacion");
                    claseColectiva.tieneImagen = objectItem.getBoolean("TieneImagen");

                    //Agregamos al hashmap la agrupacion y clase
                    agregarAgrupacion(claseColectiva.nombreAgrupacion, claseColectiva.nombre);
                    clasesColectivas.add(claseColectiva);

                }

                diaClases.clases = clasesColectivas;
                listaDias.add(diaClases);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.ProblemaMostrarClasesColectivas, Toast.LENGTH_LONG).show();
        }
        //Restauramos el adaptador y lo asociamos al pager
        adapter = new DayPagerAdapter(this, listaDias);
        // Own booking: details with a cancel option. Reason present: the reason is shown. Class
        // with seats: the seat picker opens with request code 2, and its result comes back to
        // onActivityResult. Otherwise: confirmation without a seat. Both filter methods build this
        // same listener.
        adapter.setListener(new DayPagerAdapter.OnClassClickListener() {
            @Override
            public void onClassClick(ClaseColectiva clase) {
                if (clase.reservadaPorLaPersona) {
                    //Ya reservada
                    claseAnular = clase;
                    mostrarDetalleReserva(clase);
                } else if (clase.razonReserva != null) {
                    mostrarMensaje(clase.razonReserva);
                } else {
                    claseReserva = clase;
                    if (clase.plazas > 0) {
                        Intent intent = new Intent(context, ActividadesColectivasPlazasActivity.class);
                        intent.putExtra("idZona", clase.zona);
                        intent.putExtra("idClaseColectiva", clase.id);
                        startActivityForResult(intent, 2);
                    } else {
                        confirmarReserva("", -1);
                    }
                }
            }
        });
        pager.setAdapter(adapter);
        if (posicionSeleccionada != -500) {
            // Example: at index 6 of a 7-day list, derecha raised desplazamiento to 1, so the new
            // position is 7, the first appended day.
            posicionDia = desplazamiento + posicionSeleccionada;
            pager.setCurrentItem(posicionDia);
            desplazamiento = 0;
        }

        actualizarVista();
        // Each rebuild replaces the pager's page listener, so a page change runs actualizarVista
        // once.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                posicionDia = i;
                actualizarVista();
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Shows the pager again after recargarDatos hid it.
        pager.setVisibility(View.VISIBLE);

    }

    /**
     * Same rebuild as filtrarPorActividad, but matching nombreAgrupacion; an empty key keeps every
     * class. The shown day is kept through the pager's current item.
     */
    public void filtrarPorAgrupacion(final String clave) {
        if (clave.equalsIgnoreCase(""))
            busquedaActiva = false;
        else
            busquedaActiva = true;
        String filtro = clave.toLowerCase(); //La pasamos a minúsculas asi ignoramos este pequeño factor
        int posicionSeleccionada;
        if (listaDias == null) { // no hemos cargado aun los items
            listaDias = new ArrayList<>();
            posicionSeleccionada = -500;
        } else posicionSeleccionada = pager.getCurrentItem();
        //Se genera una nueva lista, copiada de la anterior, con el filtro y un page adapter
        List<DiaClases> listaDiasFiltrados = new ArrayList<>();
        for (int i = 0; i < listaDias.size(); i++) {
            //Recorremos todos los días
            DiaClases dia = listaDias.get(i);
            DiaClases diaNuevo = new DiaClases();
            diaNuevo.fecha = dia.fecha;
            List<ClaseColectiva> nuevasClases = new ArrayList<>();
            for (int j = 0; j < dia.clases.size(); j++) { //Recorremos las clases del dia
                ClaseColectiva clase = dia.clases.get(j);
                if (clase.nombreAgrupacion.toLowerCase().contains(filtro)) {
                    nuevasClases.add(clase);
                }
            }
            diaNuevo.clases = nuevasClases;
            listaDiasFiltrados.add(diaNuevo);
        }
        // The unfiltered listaDias stays intact for later filters and for the day lookups that
        // actualizarVista makes with posicionDia.
        adapter = new DayPagerAdapter(this, listaDiasFiltrados);
        adapter.setListener(new DayPagerAdapter.OnClassClickListener() {
            @Override
            public void onClassClick(ClaseColectiva clase) {
                if (clase.reservadaPorLaPersona) {
                    //Ya reservada
                    claseAnular = clase;
                    mostrarDetalleReserva(clase);
                } else if (clase.razonReserva != null) {
                    mostrarMensaje(clase.razonReserva);
                } else {
                    claseReserva = clase;
                    if (clase.plazas > 0) {
                        Intent intent = new Intent(context, ActividadesColectivasPlazasActivity.class);
                        intent.putExtra("idZona", clase.zona);
                        intent.putExtra("idClaseColectiva", clase.id);
                        startActivityForResult(intent, 2);
                    } else {
                        confirmarReserva("", -1);
                    }
                }
            }
        });
        pager.setAdapter(adapter);


        if (posicionSeleccionada != -500) {
            pager.setCurrentItem(desplazamiento + posicionSeleccionada);
            desplazamiento = 0;
        }
        actualizarVista();
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                posicionDia = i;
                actualizarVista();
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a Calendar weekday constant, Sunday 1 to Saturday 7, unlike the Monday-first numbers
     * of seleccionarDiaSemana. All seven buttons are reset first so only the matching one stays
     * highlighted.
     */
    public void marcarBotonDia(int dia) {
        btnLunes.setBackgroundResource(R.drawable.btnactividadescolectivas);
        btnLunes.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        btnMartes.setBackgroundResource(R.drawable.btnactividadescolectivas);
        btnMartes.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        btnMiercoles.setBackgroundResource(R.drawable.btnactividadescolectivas);
        btnMiercoles.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        btnJueves.setBackgroundResource(R.drawable.btnactividadescolectivas);
        btnJueves.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        btnViernes.setBackgroundResource(R.drawable.btnactividadescolectivas);
        btnViernes.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        btnSabado.setBackgroundResource(R.drawable.btnactividadescolectivas);
        btnSabado.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        btnDomingo.setBackgroundResource(R.drawable.btnactividadescolectivas);
        btnDomingo.setTextColor(context.getResources().getColor(R.color.letraNavigation));

        switch (dia) {
            case Calendar.MONDAY:
                btnLunes.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                btnLunes.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.TUESDAY:
                btnMartes.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                btnMartes.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.WEDNESDAY:
                btnMiercoles.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                btnMiercoles.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.THURSDAY:
                btnJueves.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                btnJueves.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.FRIDAY:
                btnViernes.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                btnViernes.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.SATURDAY:
                btnSabado.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                btnSabado.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.SUNDAY:
                btnDomingo.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                btnDomingo.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
        }
    }

    /**
     * Shows the text in a long Snackbar on the snackbar view, turned white by a span covering the
     * whole text.
     */
    public void mostrarMensaje(String mensaje) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white));
        SpannableStringBuilder snackbarText = new SpannableStringBuilder(mensaje);
        snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar.make(findViewById(R.id.snackbar), snackbarText, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Next-day arrow. At the last loaded day it stays put, raises desplazamiento by one and
     * requests the next chunk, and cargarClases then opens the day after the one shown.
     */
    public void derecha(View view) {
        if (datosCargados) {
            posicionDia++;
            if (posicionDia < listaDias.size()) {
                //Mostrar día siguiente
                actualizarVista();
            } else {
                //Cargar página siguiente de días
                posicionDia--; //Nos quedamos en ese día
                desplazamiento++; //Avanzamos en 1 día la semana que cargaremos para que despues se abra el siguiente que vemos
                cargarSemana();
            }
        } else
            Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
    }

    /**
     * Weekday buttons pass Monday-first numbers, 1 for Monday to 7 for Sunday.
     */
    public void domingo(View view) {

        seleccionarDiaSemana(7);
    }

    /**
     * Fills the filter list with activity names. With a grouping chosen, only its activities are
     * offered, and removing the activity filter applies the grouping filter again. Without one,
     * the activities of every grouping are listed in HashMap iteration order, and a name found in
     * several groupings appears once for each.
     */
    public void filtrarActividad(View view) {
        if (datosCargados) {
            if (filtroAgrupacionActivo) {
                // A reload that rebuilt mapaAgrupaciones may have left out the selected grouping;
                // it then has no activities to offer.
                List<String> actividades = mapaAgrupaciones.get(filtroAgrupacion);
                if (actividades == null)
                    actividades = new ArrayList<>();
                // One extra slot for the remove option at index 0, which the click handler checks
                // first.
                final String[] actividadesArray = new String[actividades.size() + 1];
                actividadesArray[0] = "Eliminar filtro";
                int i = 1;
                for (String Actividad : actividades) { //Recorremos las actividades de la agrupación
                    actividadesArray[i] = Actividad;
                    i++;
                }
                ArrayAdapter filtroAdaptador = new ArrayAdapter<>(this, R.layout.simple_text_letra_navigation, actividadesArray);
                mostrarListaFiltro();
                listFiltro.setAdapter(filtroAdaptador);
                listFiltro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        ocultarListaFiltro();
                        if (i == 0) {
                            btnActividad.setText("SELECCIONE ACTIVIDAD");
                            filtroActividadActivo = false;
                            filtroActividad = "";
                            filtrarPorAgrupacion(filtroAgrupacion);
                        } else {
                            btnActividad.setText(actividadesArray[i]);
                            filtroActividadActivo = true;
                            filtroActividad = actividadesArray[i];
                            filtrarPorActividad(filtroActividad);
                        }
                    }
                });
            } else {
                //Lo mismo pero sin filtrar, mostraremos todas las Actividades
                List<String> todasActividades = new ArrayList<>();
                // Entry 0 is the remove option, matching the index 0 check in the click handler.
                todasActividades.add("Eliminar Filtro");
                Iterator<Map.Entry<String, List<String>>> iterator = mapaAgrupaciones.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<String>> entry = iterator.next();
                    for (String actividad : entry.getValue())
                        todasActividades.add(actividad);
                }
                final String[] actividadesArray = todasActividades.toArray(new String[0]);
                ArrayAdapter filtroAdaptador = new ArrayAdapter<>(this, R.layout.simple_text_letra_navigation, actividadesArray);
                mostrarListaFiltro();
                listFiltro.setAdapter(filtroAdaptador);
                listFiltro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        ocultarListaFiltro();
                        if (i == 0) {
                            btnActividad.setText("SELECCIONE ACTIVIDAD");
                            filtroActividadActivo = false;
                            filtrarPorActividad("");
                        } else {
                            btnActividad.setText(actividadesArray[i]);
                            filtroActividadActivo = true;
                            filtrarPorActividad(actividadesArray[i]);
                        }
                    }
                });
            }
        } else
            Toast.makeText(this, "Cargando, por favor espere", Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists grouping names after a remove option. A choice sets the grouping filter, puts the
     * activity button back to its placeholder and refilters. The button texts also act as filter
     * state: LoadClasesTask reads them to reapply a filter after each load, so the placeholder
     * texts must match the ones it compares, ignoring case.
     */
    public void filtrarAgrupacion(View view) {
        if (datosCargados) {
            final String[] agrupaciones = new String[mapaAgrupaciones.size() + 1];
            agrupaciones[0] = "Eliminar filtro";
            Iterator<Map.Entry<String, List<String>>> iterator = mapaAgrupaciones.entrySet().iterator(); //Se recorren todos los elementos
            int i = 1;
            while (iterator.hasNext()) {
                Map.Entry<String, List<String>> entry = iterator.next();
                //Necesitamos obtener las agrupaciones para cargarlas en la lista
                agrupaciones[i] = entry.getKey();
                i++;
            }
            ArrayAdapter filtroAdaptador = new ArrayAdapter<>(this, R.layout.simple_text_letra_navigation, agrupaciones);
            mostrarListaFiltro();
            listFiltro.setAdapter(filtroAdaptador);
            listFiltro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ocultarListaFiltro();
                    if (i == 0) {
                        btnAgrupacion.setText("SELECCIONE AGRUPACIÓN");
                        filtroAgrupacion = "";
                        filtroAgrupacionActivo = false;
                    } else {
                        btnAgrupacion.setText(agrupaciones[i]);
                        filtroAgrupacion = agrupaciones[i];
                        filtroAgrupacionActivo = true;
                    }
                    // Resetting this text matters: LoadClasesTask reapplies an activity filter
                    // whenever the button shows anything but the placeholder.
                    btnActividad.setText("SELECCIONE ACTIVIDAD");
                    filtrarPorAgrupacion(filtroAgrupacion);
                }
            });
        } else
            Toast.makeText(this, "Cargando, por favor espere", Toast.LENGTH_SHORT).show();
    }

    /**
     * Previous-day arrow. Index 0 is the first loaded day and no earlier chunk is ever requested,
     * so going further only shows the past-date notice.
     */
    public void izquierda(View view) {
        if (datosCargados) {
            posicionDia--;
            if (posicionDia >= 0) {
                //Mostrar día anterior
                actualizarVista();
            } else {
                posicionDia++;
                mostrarFechaPasada();
            }
        } else
            Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();

    }

    public void jueves(View view) {
        seleccionarDiaSemana(4);
    }

    @Override
    public void onBackPressed() {
        if (panelFiltroVisible) {
            ocultarListaFiltro();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Request code 2 is the seat picker; it returns idPlaza, defaulting to -1, and nombrePlaza,
     * and confirmarReserva asks for confirmation with them. Without data nothing happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && data != null) {
            final int idPlaza = data.getIntExtra("idPlaza", -1);
            confirmarReserva(data.getStringExtra("nombrePlaza"), idPlaza);
        }
    }

    /**
     * Binds the views and reads the chunk size, then sends the first load; datosCargados stays
     * false until LoadClasesTask parses that answer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actividades_colectivas);

        setupToolbar();

        setTitle(getString(R.string.app_name) + " - " + getString(R.string.TituloClasesColectivas));
        context = this;
        progressBar = (ProgressBar) findViewById(R.id.pb1);
        // asociamos los elementos visuales con sus xml id
        tvDia = (TextView) findViewById(R.id.dia);
        tvSemana = (TextView) findViewById(R.id.semana);
        btnLunes = (Button) findViewById(R.id.lunes);
        btnMartes = (Button) findViewById(R.id.martes);
        btnMiercoles = (Button) findViewById(R.id.miercoles);
        btnJueves = (Button) findViewById(R.id.jueves);
        btnViernes = (Button) findViewById(R.id.viernes);
        btnSabado = (Button) findViewById(R.id.sabado);
        btnDomingo = (Button) findViewById(R.id.domingo);
        btnAgrupacion = (Button) findViewById(R.id.agrupacionBT);
        btnActividad = (Button) findViewById(R.id.actividadBT);
        listFiltro = (ListView) findViewById(R.id.filtroLV);
        pager = (ViewPager) findViewById(R.id.pager);
        layoutFiltro = (RelativeLayout) findViewById(R.id.filtroRL);
        // Installations that SiteLauncher marks as special see the filter panel from the start.
        if (SiteLauncher.isSpecialInstallation(AppSettings.installationId)) {
            layoutFiltro.setVisibility(View.VISIBLE);
        }
        datosCargados = false;

        getResources().getBoolean(R.bool.filtroClasesColectivas);
        // diasSemana sets both the days per request and the start-date step in cargarSemana.
        diasSemana = getResources().getInteger(R.integer.diasClasesColectivas);

        cargarSemana();
        AppUtils.requestStoragePermissions(this);
    }

    /**
     * For special installations the panel is always shown, so both menu toggles are hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_actividades_colectivas, menu);
        if (SiteLauncher.isSpecialInstallation(AppSettings.installationId)) {
            layoutFiltro.setVisibility(View.VISIBLE);
            menu.findItem(R.id.filtrar).setVisible(false);
            menu.findItem(R.id.filtrarT).setVisible(false);

        }
        return true;
    }

    /**
     * Home closes an open filter list before acting as usual; refresh reloads from today; both
     * filter items toggle the panel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (panelFiltroVisible) {
                    ocultarListaFiltro();
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.refrescar:
                recargarDatos();
                break;
            case R.id.filtrarT:
                alternarFiltro();
                break;
            case R.id.filtrar:
                alternarFiltro();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the page that onSaveInstanceState stored under posicionPager.
        pager.setCurrentItem(savedInstanceState.getInt("posicionPager"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; the request builders then read installationId and userProfile from
        // AppSettings.
        AppSettings.init(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("posicionPager", pager.getCurrentItem());
    }

    /**
     * Brings pager, header, weekday button and week range in line with posicionDia; callers change
     * posicionDia first. Each step reads listaDias at posicionDia, so it must be a valid index.
     */
    public void actualizarVista() {

        pager.setCurrentItem(posicionDia);

        //Fecha superior del contenido, con nombre completo
        actualizarTituloDia();
        //pintar el boton correcto
        resaltarDiaActual();
        //Mostrar los dias de la semana
        actualizarRangoSemana();
    }

    /**
     * Steps back one day at a time from the shown day until Monday, at most six steps, then adds
     * six days to reach Sunday and writes the range with month names. Example: a shown Thursday
     * moves back three days to Monday, and the end is that Monday plus six.
     */
    public void actualizarRangoSemana() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdfDiaMes = new SimpleDateFormat("dd-MM");
        Date date = null;
        try {
            date = sdf.parse(listaDias.get(posicionDia).fecha);
            calendar.setTime(date);
            boolean diaEncontrado = false;
            while (!diaEncontrado) {
                diaEncontrado = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? true : false;
                if (!diaEncontrado)
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            String fechaInicio = sdfDiaMes.format(calendar.getTime());
            fechaInicioSemana = sdf.format(calendar.getTime());
            String mes = fechaInicio.substring(3, 5);
            String mesCompleto = nombreMes(mes);
            // dd-MM has a single hyphen, so replacing -MM swaps only the month and leaves the day
            // alone.
            fechaInicio = fechaInicio.replace("-" + mes, "-" + mesCompleto);
            calendar.add(Calendar.DATE, 6);
            String fechaFin = sdfDiaMes.format(calendar.getTime());
            mes = fechaFin.substring(3, 5);
            mesCompleto = nombreMes(mes);
            fechaFin = fechaFin.replace("-" + mes, "-" + mesCompleto);

            tvSemana.setText(getString(R.string.Semana)
                    + getString(R.string.del) + " " + fechaInicio + " "
                    + getString(R.string.al) + " " + fechaFin);
        } catch (ParseException e) {
            e.printStackTrace();
        }


    }


    public void lunes(View view) {
        seleccionarDiaSemana(1);
    }

    /**
     * Passes the shown day's Calendar weekday to marcarBotonDia.
     */
    public void resaltarDiaActual() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Date date = null;
        try {
            date = sdf.parse(listaDias.get(posicionDia).fecha);
            calendar.setTime(date);
            marcarBotonDia(calendar.get(Calendar.DAY_OF_WEEK));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void sabado(View view) {
        seleccionarDiaSemana(6);
    }

    public void viernes(View view) {
        seleccionarDiaSemana(5);
    }

    public void martes(View view) {
        seleccionarDiaSemana(2);
    }

    public void miercoles(View view) {
        seleccionarDiaSemana(3);
    }


    public void mostrarFechaPasada() {
        Toast.makeText(this, R.string.NoSePuedenReservasFechasPasadas, Toast.LENGTH_SHORT).show();
    }


    /**
     * Requests the next chunk, starting today plus offsetSemana times diasSemana days. Example
     * with diasSemana 7: the first call asks from today, the second from today plus 7, the third
     * from today plus 14. LoadClasesTask handles the answer and cargarClases appends it to
     * listaDias.
     */
    public void cargarSemana() {
        offsetSemana++;
        Calendar cal = Calendar.getInstance();
        // The start date goes out as year, then day, then month.
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-dd-MM");
        cal.add(Calendar.DATE, (offsetSemana * diasSemana));
        String date = sdf.format(cal.getTime());
        SecureHasher secureHasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String urlCompleta = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "ActividadesColectivas/GetClasesColectivasParaReservar?idPersona=" + AppSettings.userProfile.getIdPersona() +
                "&idTipoDeCliente=" + AppSettings.userProfile.getTipoCliente().getId() + "&idInstalacion=" + AppSettings.installationId + "&secretKey=" + secureHasher.hashIdWithSecret(AppSettings.installationId)
                + "&fechaAEmpezar=" + date
                + "&dias=" + Integer.toString(diasSemana); //Cargaremos el numero de dias configurados en el integer
        new LoadClasesTask().execute(urlCompleta);
    }

    /**
     * Switches the filter panel between visible and gone.
     */
    public void alternarFiltro() {
        if (layoutFiltro.getVisibility() == View.VISIBLE)
            layoutFiltro.setVisibility(View.GONE);
        else layoutFiltro.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the person's credit balance, running alongside LoadImporteTask and feeding
     * comprobarCreditos. The constructor runs on the calling thread and shows the spinner;
     * doInBackground makes the request off the UI thread, and onPostExecute handles the answer
     * back on it.
     */
    class LoadCreditosTask extends AsyncTask<String, Void, String> {

        protected String fetch(String... urls) {
            return ApiClient.get(urls[0]);
        }

        protected void handleResult(String result) {
            // A null result is reported as no connection, a literal null body as a server problem,
            // and any other non-numeric text is shown as it came.
            if (result != null) {
                if (result.equalsIgnoreCase("null"))
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                else {
                    if (AppUtils.isNumeric(result)) {
                        saldoCreditos = Float.parseFloat(result);
                        comprobarCreditos();
                    } else {
                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
            // A failed lookup brings no dialog, so the spinner it showed is hidden here.
            if (result == null || !AppUtils.isNumeric(result))
                progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String[] params) {
            return fetch(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        public LoadCreditosTask() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the class price the same way as the balance, storing it in importeClase for
     * comprobarCreditos.
     */
    class LoadImporteTask extends AsyncTask<String, Void, String> {

        protected String fetch(String... urls) {
            return ApiClient.get(urls[0]);
        }

        protected void handleResult(String result) {
            if (result != null) {
                if (result.equalsIgnoreCase("null"))
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                else {
                    if (AppUtils.isNumeric(result)) {
                        importeClase = Float.parseFloat(result);
                        comprobarCreditos();
                    } else {
                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
            // A failed lookup brings no dialog, so the spinner it showed is hidden here.
            if (result == null || !AppUtils.isNumeric(result))
                progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String[] params) {
            return fetch(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        public LoadImporteTask() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches one chunk of days and hands it to cargarClases.
     */
    class LoadClasesTask extends AsyncTask<String, Void, String> {

        protected String fetch(String... urls) {
            return ApiClient.get(urls[0]);
        }

        protected void handleResult(String result) {

            // Hidden before any parsing, so a failed or empty answer still clears the spinner.
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null"))
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                else {
                    try {
                        cargarClases(new JSONArray(result));

                        // Data counts as loaded only after a parsed chunk. Then a filter whose
                        // button shows a choice is applied again, with the activity filter taking
                        // precedence over the grouping one.
                        datosCargados = true;
                        if (!btnActividad.getText().toString().equalsIgnoreCase("SELECCIONE ACTIVIDAD")) {
                            filtrarPorActividad(btnActividad.getText().toString());
                        } else if (!btnAgrupacion.getText().toString().equalsIgnoreCase("SELECCIONE AGRUPACIÓN")) {
                            filtrarPorAgrupacion(btnAgrupacion.getText().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.ProblemaMostrarClasesColectivas), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String[] params) {
            return fetch(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        public LoadClasesTask() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the booking with PUT. The body, with quotes removed, is split on the pipe and its
     * second part is shown: a body code|text shows text. A body without a pipe throws on partes[1]
     * and shows the generic booking error without reloading.
     */
    class ReservarTask extends AsyncTask<String, Void, String> {

        protected String fetch(String... urls) {
            return ApiClient.put(urls[0]);
        }

        protected void handleResult(String result) {

            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                // Bodies of null or KO count as a server problem and change nothing.
                if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO"))
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                else {
                    try {
                        result = result.replace("\"", "");
                        // split takes a regular expression, so the pipe is escaped to be matched
                        // literally.
                        String partes[] = result.split("\\|");
                        String mensaje = partes[1];

                        mostrarMensaje(mensaje);

                        // Reloads from today so the class list reflects the new booking state sent
                        // by the server.
                        recargarDatos();

                    } catch (Exception e) {
                        Toast.makeText(ActividadesColectivasActivity.this, R.string.ProblemasAlIntentarReservarClaseColectiva, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String[] params) {
            return fetch(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        public ReservarTask() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the credit booking answer exactly as ReservarTask does, PUT request and code|message
     * body included.
     */
    class ReservarConCreditoTask extends AsyncTask<String, Void, String> {

        protected String fetch(String... urls) {
            return ApiClient.put(urls[0]);
        }

        protected void handleResult(String result) {

            // Hidden first, so every outcome below leaves the spinner off.
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO"))
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                else {
                    try {
                        result = result.replace("\"", "");
                        String partes[] = result.split("\\|");
                        String mensaje = partes[1];

                        mostrarMensaje(mensaje);
                        recargarDatos();

                    } catch (Exception e) {
                        Toast.makeText(ActividadesColectivasActivity.this, R.string.ProblemasAlIntentarReservarClaseColectiva, Toast.LENGTH_LONG).show();
                    }
                }

            } else
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
        }


        @Override
        protected String doInBackground(String[] params) {
            return fetch(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        public ReservarConCreditoTask() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the cancellation with the form pairs given to the constructor. An unquoted KO is
     * caught by the first check, so the KO branch after quote removal runs only for a quoted KO
     * and shows the controller message. Any answer other than OK or KO still shows a message and
     * reloads.
     */
    class AnularReservaTask extends AsyncTask<String, Void, String> {

        ArrayList<NameValuePair> nameValuePairs;

        protected String fetch(String... urls) {
            return ApiClient.post(urls[0], nameValuePairs);
        }

        protected void handleResult(String result) {

            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO")) {
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        result = result.replace("\"", "");
                        if (result.equalsIgnoreCase("OK")) { //Correcto
                            mostrarMensaje(getString(R.string.reservaAnuladaCorrectamente));
                        } else if (result.equalsIgnoreCase("KO")) { //Problema con el centro (controlador)
                            mostrarMensaje(getString(R.string.noAnularReservaCc));
                        } else { //Problema desconocido
                            mostrarMensaje(getString(R.string.noSeHaPodidoAnular));
                        }
                        recargarDatos();

                    } catch (Exception e) {
                        Toast.makeText(ActividadesColectivasActivity.this, R.string.noSeHaPodidoAnular, Toast.LENGTH_LONG).show();
                    }
                }

            } else
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
        }

        @Override
        protected String doInBackground(String[] params) {
            return fetch(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        /**
         * Keeps the pairs for fetch, which runs later on the background thread.
         */
        public AnularReservaTask(ArrayList<NameValuePair> nameValuePairs) {
            this.nameValuePairs = nameValuePairs;
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
