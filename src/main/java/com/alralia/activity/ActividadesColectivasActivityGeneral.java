/*
 * Shows the public group-class timetable as a pager with one page per day received from the API.
 * LoadClasesTask fetches the timetable off the main thread and hands the array to cargarClases.
 * cargarClases builds the DiaClases list, attaches DayPagerAdapter and registers a page listener.
 * posicionDia is the shared cursor into clases: the arrow buttons, the weekday buttons and swipes
 * all move it, and actualizarVista then syncs the pager, the date label, the highlighted weekday
 * button and the week range. Navigation only shows a waiting toast until datosCargados is set.
 */
package com.alralia.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActividadesColectivasActivityGeneral extends BaseActivity {

    Button lunesButton;
    Button martesButton;
    Button miercolesButton;
    Button juevesButton;
    Button viernesButton;
    Button sabadoButton;
    Button domingoButton;

    TextView diaText;
    TextView semanaText;

    ProgressBar progressBar;

    /**
     * One entry per day in the order the server sent them; each fecha is parsed as dd-MM-yyyy by
     * several methods here.
     */
    List<DiaClases> clases;

    ViewPager pager;
    DayPagerAdapter pagerAdapter;

    /**
     * Index into clases of the day on screen; every display method reads clases.get(posicionDia),
     * so it must stay within the list.
     */
    public int posicionDia = 0;
    /**
     * Monday of the shown week as dd-MM-yyyy, written by mostrarSemana.
     */
    String fechaInicioSemana;
    Context context;

    boolean datosCargados = false;

    /**
     * Maps "01" to "12" to localized month names and returns an empty string for anything else.
     */
    private String nombreMes(String mes) {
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

    /**
     * @param dia dia de la semana, de 1 (lunes) a 7 (domingo)
     */
    private void irADiaSemana(int dia) {
        // Converts the shown day's weekday to the same Monday-first scale as dia, then moves by
        // the difference in list positions. For example, if the shown day is a Wednesday (scale 3)
        // and dia is 5, the target is posicionDia + 2. That lands on Friday when the list holds
        // consecutive days.
        if (datosCargados) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");

            try {
                calendar.setTime(dt.parse(clases.get(posicionDia).fecha));
                int diaActual = calendar.get(Calendar.DAY_OF_WEEK);
                // Calendar numbers SUNDAY as 1 and MONDAY as 2, so subtracting 1 gives Monday 1 to
                // Saturday 6, and Sunday is moved to 7.
                if (diaActual != Calendar.SUNDAY) {
                    diaActual = diaActual - 1;
                } else {
                    diaActual = 7;
                }

                int nuevosDias = dia - diaActual;
                int nuevaPosicion = posicionDia + nuevosDias;

                if (nuevaPosicion >= 0 && nuevaPosicion < clases.size()) {

                    posicionDia = posicionDia + nuevosDias;
                    // Only the pager is moved here; when the page changes, the onPageSelected
                    // listener registered in cargarClases refreshes the labels and buttons.
                    pager.setCurrentItem(posicionDia, true);
                } else {
                    // A target outside the received days, such as a Monday before the first day
                    // sent, leaves posicionDia unchanged and only shows the toast.
                    mostrarSinDatos();
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(ActividadesColectivasActivityGeneral.this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
        }
    }

    private void mostrarFecha() {
        String fecha;
        String mes;

        // fecha is dd-MM-yyyy, so characters 3 to 5 are the month. A fecha of dd-03-yyyy becomes
        // dd-Marzo-yyyy.
        fecha = clases.get(posicionDia).fecha;
        mes = fecha.substring(3, 5);
        String nombremes = nombreMes(mes);
        fecha = fecha.replace("-" + mes + "-", "-" + nombremes + "-");

        diaText.setText(fecha);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actividades_colectivas);

        setupToolbar();
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.TituloClasesColectivas));

        // Kept for the color lookups in marcarBotonDia.
        context = this;

        progressBar = (ProgressBar) findViewById(R.id.pb1);

        diaText = (TextView) findViewById(R.id.dia);
        semanaText = (TextView) findViewById(R.id.semana);

        lunesButton = (Button) findViewById(R.id.lunes);
        martesButton = (Button) findViewById(R.id.martes);
        miercolesButton = (Button) findViewById(R.id.miercoles);
        juevesButton = (Button) findViewById(R.id.jueves);
        viernesButton = (Button) findViewById(R.id.viernes);
        sabadoButton = (Button) findViewById(R.id.sabado);
        domingoButton = (Button) findViewById(R.id.domingo);

        pager = (ViewPager) findViewById(R.id.pager);

        SecureHasher cifrado = new SecureHasher(SecureHasher.KeyType.Publica, this);

        datosCargados = false;

        // recuperamos actividades Colectivas
        String url = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                + "ActividadesColectivas/GetRecuperarClasesColectivasPublica" + "?idInstalacion="
                + AppSettings.installationId + "&secretKey=" + cifrado.hashIdWithSecret(AppSettings.installationId);

        // The secret is hashed per request from the installation id; the task's constructor shows
        // the progress bar at once.
        new ActividadesColectivasActivityGeneral.LoadClasesTask().execute(new String[]{url});

        AppUtils.requestStoragePermissions(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSettings.init(this);
    }

    /**
     * Metodo pager precedente
     *
     * @param view vista
     */
    public void izquierda(View view) {
        if (datosCargados) {
            // The decrement is undone when it goes below 0, so the first day stays shown and the
            // toast explains why.
            posicionDia--;
            if (posicionDia >= 0) {
                actualizarVista();
            } else {
                posicionDia++;
                mostrarSinDatos();
            }
        } else {
            Toast.makeText(ActividadesColectivasActivityGeneral.this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Metodo pager siguiente
     *
     * @param view vista
     */
    public void derecha(View view) {
        if (datosCargados) {
            // The increment is undone at clases.size(), so the last day stays shown.
            posicionDia++;
            if (posicionDia < clases.size()) {
                actualizarVista();
            } else {
                posicionDia--;
                mostrarSinDatos();
            }
        } else {
            Toast.makeText(ActividadesColectivasActivityGeneral.this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The weekday buttons pass 1 for Monday through 7 for Sunday, the scale irADiaSemana expects.
     */
    public void lunes(View view) {
        irADiaSemana(1);
    }

    public void martes(View view) {
        irADiaSemana(2);
    }

    public void miercoles(View view) {
        irADiaSemana(3);
    }

    public void jueves(View view) {
        irADiaSemana(4);
    }

    public void viernes(View view) {
        irADiaSemana(5);
    }

    public void sabado(View view) {
        irADiaSemana(6);
    }

    public void domingo(View view) {
        irADiaSemana(7);
    }

    public void mostrarSemana() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat dtDiaMes = new SimpleDateFormat("dd-MM");

        try {
            // Starts from the shown day and derives the Monday-to-Sunday range containing it.
            calendar.setTime(dt.parse(clases.get(posicionDia).fecha));
            boolean encontrado = false;
            String dia;
            String mes;

            // retrocedemos hasta el lunes de la semana
            while (!encontrado) {
                int diaActual = calendar.get(Calendar.DAY_OF_WEEK);
                if (diaActual != Calendar.MONDAY) {
                    calendar.add(Calendar.DATE, -1);
                } else {
                    encontrado = true;
                }
            }

            dia = dtDiaMes.format(calendar.getTime());
            fechaInicioSemana = dt.format(calendar.getTime());
            mes = dia.substring(3, 5);
            // For example, a dd-MM string of 05-03 becomes 05-Marzo; the Monday and Sunday ends
            // are named separately, so a week across two months shows both month names.
            dia = dia.replace("-" + mes, "-" + nombreMes(mes));

            // Six days after Monday is the Sunday of the same week; Calendar carries any month or
            // year change.
            calendar.add(Calendar.DATE, 6);
            String diaFin = dtDiaMes.format(calendar.getTime());
            String mesFin = diaFin.substring(3, 5);
            diaFin = diaFin.replace("-" + mesFin, "-" + nombreMes(mesFin));

            semanaText.setText(getString(R.string.Semana) + getString(R.string.del) + " " + dia + " "
                    + getString(R.string.al) + " " + diaFin);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all seven buttons to the unselected look, then highlights one. It expects Calendar
     * DAY_OF_WEEK values (SUNDAY 1 to SATURDAY 7), not the Monday-first scale of irADiaSemana. Any
     * other value leaves every button unselected.
     */
    public void marcarBotonDia(int botonSeleccionado) {
        lunesButton.setBackgroundResource(R.drawable.btnactividadescolectivas);
        lunesButton.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        martesButton.setBackgroundResource(R.drawable.btnactividadescolectivas);
        martesButton.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        miercolesButton.setBackgroundResource(R.drawable.btnactividadescolectivas);
        miercolesButton.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        juevesButton.setBackgroundResource(R.drawable.btnactividadescolectivas);
        juevesButton.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        viernesButton.setBackgroundResource(R.drawable.btnactividadescolectivas);
        viernesButton.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        sabadoButton.setBackgroundResource(R.drawable.btnactividadescolectivas);
        sabadoButton.setTextColor(context.getResources().getColor(R.color.letraNavigation));
        domingoButton.setBackgroundResource(R.drawable.btnactividadescolectivas);
        domingoButton.setTextColor(context.getResources().getColor(R.color.letraNavigation));

        switch (botonSeleccionado) {
            case Calendar.MONDAY:
                lunesButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                lunesButton.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.TUESDAY:
                martesButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                martesButton.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.WEDNESDAY:
                miercolesButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                miercolesButton.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.THURSDAY:
                juevesButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                juevesButton.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.FRIDAY:
                viernesButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                viernesButton.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.SATURDAY:
                sabadoButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                sabadoButton.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
            case Calendar.SUNDAY:
                domingoButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                domingoButton.setTextColor(context.getResources().getColor(R.color.fondoNavigation));
                break;
        }
    }

    public void actualizarBotones() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");

        try {
            calendar.setTime(dt.parse(clases.get(posicionDia).fecha));
            int diaActual = calendar.get(Calendar.DAY_OF_WEEK);
            // The raw Calendar weekday is passed on, matching the cases in marcarBotonDia.
            marcarBotonDia(diaActual);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void mostrarSinDatos() {
        Toast.makeText(ActividadesColectivasActivityGeneral.this, R.string.NoHayDatosParaEsteDia,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The pager moves first; the three label updates all read clases.get(posicionDia) and throw if
     * the list is empty or the index is out of range.
     */
    public void actualizarVista() {
        pager.setCurrentItem(posicionDia);

        mostrarFecha();
        actualizarBotones();
        mostrarSemana();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the pager index is saved. cargarClases sets posicionDia back to 0 when the
        // timetable is loaded again.
        pager.setCurrentItem(savedInstanceState.getInt("posicionPager"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("posicionPager", pager.getCurrentItem());
    }

    /**
     * Rebuilds the day list from the response, attaches a new adapter, shows the first day and
     * starts listening for swipes.
     */
    public void cargarClases(JSONArray clases) {
        this.clases = new ArrayList<>();
        DiaClases diaClase;
        List<ClaseColectiva> clasesColectivas;
        JSONObject jsonDia;
        JSONArray jsonArrayClasesColectivas;

        try {
            // A parse error keeps the days read so far and says the timetable could not be shown
            // whole. An empty result makes actualizarVista index into an empty list, and the
            // calling task reports that as a display problem.
            posicionDia = 0;

            for (int i = 0; i < clases.length(); i++) {
                diaClase = new DiaClases();
                clasesColectivas = new ArrayList<>();

                jsonDia = clases.getJSONObject(i);

                // Day keys are lowercase (fecha, clases) while class keys are capitalized apart
                // from color and idImagen; org.json lookups are case-sensitive, so a mismatch
                // throws.
                diaClase.fecha = jsonDia.getString("fecha");

                jsonArrayClasesColectivas = jsonDia.getJSONArray("clases");

                for (int j = 0; j < jsonArrayClasesColectivas.length(); j++) {
                    JSONObject claseColectiva = jsonArrayClasesColectivas.getJSONObject(j);
                    ClaseColectiva clase = new ClaseColectiva();

                    clase.nombre = claseColectiva.getString("Nombre");
                    clase.horaInicio = claseColectiva.getString("HoraInicio");
                    clase.color = claseColectiva.getInt("color");
                    clase.idImagen = claseColectiva.getInt("idImagen");
                    clase.fechaModificacionImagen = claseColectiva.getString("FechaModificacionImagen");
                    clase.capacidad = claseColectiva.getInt("Capacidad");
                    clase.reservasHechas = claseColectiva.getInt("ReservasHechas");
                    clase.tieneImagen = claseColectiva.getBoolean("TieneImagen");

                    clasesColectivas.add(clase);
                }

                diaClase.clases = clasesColectivas;

                this.clases.add(diaClase);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.ProblemaMostrarClasesColectivas, Toast.LENGTH_LONG).show();
        }

        // The adapter is built from whatever was parsed, so it receives the partial list when
        // parsing stops early.
        pagerAdapter = new DayPagerAdapter(this, this.clases);

        pager.setAdapter(pagerAdapter);

        actualizarVista();

        // Registered after the first actualizarVista, so the initial display does not come from
        // this listener; afterwards each swipe sets posicionDia to the selected page and refreshes
        // the view.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                posicionDia = i;
                actualizarVista();
            }
        });
    }

    class LoadClasesTask extends AsyncTask {

        /**
         * Created from onCreate on the main thread, so the progress bar is visible before the
         * fetch begins.
         */
        public LoadClasesTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String fetchJson(String... urls) {
            return ApiClient.get(urls[0]);
        }

        protected void handleResponse(String json) {
            progressBar.setVisibility(View.INVISIBLE);

            if (json != null) {
                // A literal "null" body is treated as a server-side problem, distinct from a null
                // result with no response at all.
                if (json.equalsIgnoreCase("null")) {
                    Toast.makeText(ActividadesColectivasActivityGeneral.this,
                            getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        cargarClases(new JSONArray(json));
                        // Set only when cargarClases returns normally, which includes its first
                        // actualizarVista; until then every navigation handler shows the waiting
                        // toast.
                        datosCargados = true;
                    } catch (Exception ex) {
                        Toast.makeText(ActividadesColectivasActivityGeneral.this,
                                getString(R.string.ProblemaMostrarClasesColectivas), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivityGeneral.this, getString(R.string.SinConexionAlCentro),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives a String[] as its varargs array, so this cast holds; the result is
            // returned to onPostExecute on the main thread.
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }
    }
}
