/*
 * Runs the matches screen: a ViewPager of six tab pages whose fragments the pager adapter records
 * so that the AsyncTask loaders can hand them their data. Each loader builds an https URL from
 * AppSettings.installationId, the user's person id and a key hashed from the installation id. It
 * passes the URL to ApiClient.get off the main thread, parses the JSON array into Partido objects
 * in onPostExecute and passes them to the recorded fragment. Choosing an open match layers a
 * booking summary over the tabs with a back-stack transaction, confirming it layers an e-mail
 * fragment, and sending that clears the back stack and brings the tabs back. The month and year
 * held as text drive the played-matches page, and the arrow handlers step them.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.alralia.util.AppSettings;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.Partido;
import com.alralia.model.parcel.Articulo;
import com.alralia.model.parcel.DuracionOpcion;
import com.alralia.model.reservas.ReservaDetallada;
import com.alralia.basura.SlidingTabLayoutPersonalizado;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartidosActivity extends BaseActivity implements com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener, com.alralia.dialogs.partidos.PartidosAbiertosFragment.OnPartidoClickListener, com.alralia.dialogs.partidos.ResumenReservaFragment.OnDuracionSeleccionadaListener, com.alralia.dialogs.partidos.EnviarEmailFragment.OnEnviarEmailListener {
    /**
     * Layout that holds the tabs and pager. It is set to GONE while a summary or e-mail fragment
     * fills fl1, and set visible again once the back stack is empty.
     */
    public LinearLayout mainLL;
    /**
     * Several task results replace this with a fresh list, so it holds whichever of them finished
     * last; MonthlyPartidosTask passes it to the played-matches page.
     */
    public List<Partido> partidosDisponibles;
    /**
     * Filled by OpenPartidosTask and CrearPartidoTask; OpenPartidosTask passes it to the
     * open-matches page.
     */
    public List<Partido> partidosCrear;
    /**
     * Filled by FuturePartidosTask and handed to the my-matches page.
     */
    public List<Partido> partidosFuturos;

    /**
     * Set true at the start of each task's background work, on the worker thread, and set false
     * again in most onPostExecute methods, on the main thread.
     */
    private boolean cargando = false;

    /**
     * Month and year as text. onCreate writes a zero-padded month such as "04", while changeMonth
     * writes an unpadded one such as "5"; getNombreMes and Integer.parseInt accept both forms.
     */
    String mes, anyo;
    private ViewPager pager;
    private SlidingTabLayoutPersonalizado tabs;
    private ProgressBar progressBar;
    /**
     * The activity itself, read by the tab colorizer when it resolves a theme attribute.
     */
    public Context context;
    /**
     * Besides feeding the pager, the adapter keeps the page fragments that the tasks and date
     * callbacks update.
     */
    public PartidosPagerAdapter adapter;
    /**
     * Panels that the floating buttons show and that the panel buttons hide at the end of their
     * timed sequence.
     */
    public ScrollView buscarAmigosLY, buscarGruposLY, nuevoGrupoLY;
    FloatingActionButton fabBuscar, fabNuevo;
    MaterialSpinner actividadAmigosSP, actividadGruposSP;
    CircularProgressButton buscarAmigosBT, buscarGruposBT, nuevoGrupoBT;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partidos);

        setupToolbar();

        this.setTitle(this.getString(R.string.app_name) + " - Partidos");

        // Must be assigned before the tabs are attached, because the colorizer registered below
        // reads it whenever it is asked for an indicator color.
        context = this;
        mainLL = (LinearLayout) findViewById(R.id.mainLL);
        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (SlidingTabLayoutPersonalizado) findViewById(R.id.tabs);
        fabBuscar = (FloatingActionButton) findViewById(R.id.fabBuscar);
        fabNuevo = (FloatingActionButton) findViewById(R.id.fabNuevo);
        buscarAmigosLY = (ScrollView) findViewById(R.id.buscarAmigosLY);
        buscarGruposLY = (ScrollView) findViewById(R.id.buscarGruposLY);
        nuevoGrupoLY = (ScrollView) findViewById(R.id.nuevoGrupoLY);
        actividadAmigosSP = (MaterialSpinner) findViewById(R.id.actividadAmigosSP);
        actividadGruposSP = (MaterialSpinner) findViewById(R.id.actividadGruposSP);
        buscarAmigosBT = (CircularProgressButton) findViewById(R.id.buscarAmigosBT);
        buscarGruposBT = (CircularProgressButton) findViewById(R.id.buscarGruposBT);
        nuevoGrupoBT = (CircularProgressButton) findViewById(R.id.nuevoGrupoBT);
        progressBar = (ProgressBar) findViewById(R.id.pb1);

        // Has to run after the three CircularProgressButton fields are found above, since it
        // attaches listeners to those fields.
        setupButtons();

        // Selecting an item only shows a long Snackbar with its text; the selection is not read
        // anywhere else here.
        actividadAmigosSP.setItems("Ice Cream Sandwich", "Jelly Bean", "KitKat", "Lollipop", "Marshmallow");
        actividadAmigosSP.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {

            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                Snackbar.make(view, "Clicked " + item, Snackbar.LENGTH_LONG).show();
            }
        });

        // The groups spinner gets the same five items and the same listener that only shows a
        // Snackbar.
        actividadGruposSP.setItems("Ice Cream Sandwich", "Jelly Bean", "KitKat", "Lollipop", "Marshmallow");
        actividadGruposSP.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {

            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                Snackbar.make(view, "Clicked " + item, Snackbar.LENGTH_LONG).show();
            }
        });


        // at last set adapter to the ViewPager
        adapter = new PartidosPagerAdapter(getSupportFragmentManager());
        // The pager receives its adapter before the tab strip is attached to it, so the strip is
        // bound to a pager that already has pages and titles.
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(adapter);
        tabs.setMenusEnUnaSolaPagina(4);
        tabs.setDistributeEvenly(false);

        tabs.setViewPager(pager);

        // set default color for the selected tab indicator
        tabs.setCustomTabColorizer(new SlidingTabLayoutPersonalizado.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The theme is resolved on every call, so each tab position gets the same
                // colorPrincipal color. With resolveRefs true the attribute yields a resourceId,
                // and getColor turns it into the color value.
                TypedValue tv = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.colorPrincipal, tv, true);
                return getResources().getColor(tv.resourceId);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.letraNavigation);
            }
        });


        fabBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page indexes follow getItem: 1 is the friends list and 2 the players list. Each
                // case opens the matching search panel after resetting its button to progress 0,
                // so a finished state from an earlier search is not shown. Any other page does
                // nothing.
                switch (pager.getCurrentItem()) {
                    case 1:
                        buscarAmigosBT.setProgress(0);
                        buscarAmigosLY.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        buscarGruposBT.setProgress(0);
                        buscarGruposLY.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        fabNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only page 2 has a "new" panel, and other pages ignore the button.
                switch (pager.getCurrentItem()) {
                    case 2:
                        nuevoGrupoLY.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });


        // Opens on page 3 (matches), which creates MyMatchesFragment and fills fragmentMisPartidos.
        pager.setCurrentItem(3, true);

        // Both formats use the device's default locale and time zone, so the month text is always
        // two digits, for example "04" for April.
        SimpleDateFormat dfMes = new SimpleDateFormat("MM");
        SimpleDateFormat dfAnyo = new SimpleDateFormat("yyyy");
        Date date = new Date();
        mes = dfMes.format(date);
        anyo = dfAnyo.format(date);

        // Back from the summary or the invitation shows the tabs again once nothing is over them.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Reaching zero means neither the summary nor the e-mail fragment is left on top,
                // so the tabs are shown again; this covers both the back key and
                // ClearBackStackTask.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    mainLL.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Maps a month number given as text to the localized month name from the string resources. It
     * returns an empty string for anything outside 1 to 12, and a null argument throws
     * NullPointerException at indexOf.
     */
    public String getNombreMes(String mesId) {
        String nombreMes = "";

        // Strips one leading zero so that "04" and "4" both reach case "4", while "10" keeps its
        // digits because its zero is at index 1. "00" becomes "0", which matches no case and gives
        // an empty name.
        if (mesId.indexOf("0") == 0)
            mesId = mesId.substring(1);

        switch (mesId) {
            case "1":
                nombreMes = this.getString(R.string.Enero);
                break;
            case "2":
                nombreMes = this.getString(R.string.Febrero);
                break;
            case "3":
                nombreMes = this.getString(R.string.Marzo);
                break;
            case "4":
                nombreMes = this.getString(R.string.Abril);
                break;
            case "5":
                nombreMes = this.getString(R.string.Mayo);
                break;
            case "6":
                nombreMes = this.getString(R.string.Junio);
                break;
            case "7":
                nombreMes = this.getString(R.string.Julio);
                break;
            case "8":
                nombreMes = this.getString(R.string.Agosto);
                break;
            case "9":
                nombreMes = this.getString(R.string.Septiembre);
                break;
            case "10":
                nombreMes = this.getString(R.string.Octubre);
                break;
            case "11":
                nombreMes = this.getString(R.string.Noviembre);
                break;
            case "12":
                nombreMes = this.getString(R.string.Diciembre);
                break;
        }

        return nombreMes;
    }


    /**
     * Refreshes the shared settings each time the screen comes to the front; every loader here
     * reads installationId and userProfile from AppSettings.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppSettings.init(this);
    }

    /**
     * The picker reports the month zero-based, so one is added, and both the day and the month are
     * padded to two digits. For example, day 5 with monthOfYear 2 becomes "05-03-" followed by the
     * year. The text goes to the open-matches page through setFechaBusqueda, which needs that page
     * to have been created.
     */
    @Override
    public void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        String dayOfMonthStr = Integer.toString(dayOfMonth);
        Integer mes_i = monthOfYear + 1;
        String monthOfYearStr = Integer.toString(mes_i);

        if (dayOfMonth <= 9)
            dayOfMonthStr = "0" + dayOfMonthStr;
        if (mes_i <= 9)
            monthOfYearStr = "0" + monthOfYearStr;

        String fechaReserva = dayOfMonthStr + "-" + monthOfYearStr + "-" + year;

        adapter.setFechaBusqueda(fechaReserva);
    }

    public void abrirCalendarioPartidosAbiertos(View view) {
        final Calendar calendar = Calendar.getInstance();
        // This activity is passed as the listener, so the chosen date comes back through
        // onDateSet; the dialog opens on today's year, month and day.
        com.fourmob.datetimepicker.date.DatePickerDialog selectDateFragment = com.fourmob.datetimepicker.date.DatePickerDialog.newInstance(PartidosActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        String title = this.getString(R.string.SeleccionarFecha);
        // The year range ends at the current year, so no later year can be picked.
        selectDateFragment.setYearRange(1910, calendar.get(Calendar.YEAR));
        selectDateFragment.setVibrate(false);
        // The localized title string serves as the fragment tag under which the dialog is shown.
        selectDateFragment.show(PartidosActivity.this.getSupportFragmentManager(), title);
    }

    @Override
    public void onPartidoClick(Partido partidoPulsado) {
        // The request key is the SHA-256 hex of the installation id with the secret key, built the
        // same way in every loader below.
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String secretKey = hasher.hashIdWithSecret(AppSettings.installationId);
        // The summary is built only from partidoPulsado, through reservaDe in DetallesPartidoTask.
        PartidosActivity.DetallesPartidoTask detallesPartidoTask = new PartidosActivity.DetallesPartidoTask();
        detallesPartidoTask.partido = partidoPulsado;
        detallesPartidoTask.execute("https://" + this.getString(R.string.url_api) +
                this.getString(R.string.ruta_generica) +
                "partidos/GetPartidosDisponiblesParaUnaPersona?" +
                "idInstalacion=" + AppSettings.installationId +
                "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                "&fecha=" + adapter.fragmentAbiertos.fechaSeleccionada +
                "&secretKey=" + secretKey);
    }

    /**
     * The e-mail fragment's result ends the flow: ClearBackStackTask pops both layered fragments
     * and returns the open-matches tab to its main screen.
     */
    @Override
    public void onEnviarEmail(String emails, int numJugadores, int modo) {
        ClearBackStackTask clearBackStackTask = new PartidosActivity.ClearBackStackTask();
        clearBackStackTask.execute("");
    }

    /**
     * Confirming the summary pushes the e-mail fragment on top of it, so the back key from there
     * returns to the summary.
     */
    @Override
    public void onConfirmarReserva(String duracionSeleccionada, int precioSeleccionado, int idDuracionSeleccionada) {
        ShowListaFragmentTask showListaFragmentTask = new PartidosActivity.ShowListaFragmentTask();
        showListaFragmentTask.execute("");
    }

    /**
     * Same as onPartidoClick, but the match comes from the tapped view's tag. A tag that is not a
     * Partido throws ClassCastException, and a null tag leads reservaDe to build an empty booking.
     */
    public void buscarDetallesPartido(View view) {
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String secretKey = hasher.hashIdWithSecret(AppSettings.installationId);
        PartidosActivity.DetallesPartidoTask detallesPartidoTask = new PartidosActivity.DetallesPartidoTask();
        detallesPartidoTask.partido = (Partido) view.getTag();
        detallesPartidoTask.execute("https://" + this.getString(R.string.url_api) +
                this.getString(R.string.ruta_generica) +
                "partidos/GetPartidosDisponiblesParaUnaPersona?" +
                "idInstalacion=" + AppSettings.installationId +
                "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                "&fecha=" + adapter.fragmentAbiertos.fechaSeleccionada +
                "&secretKey=" + secretKey);
    }

    /**
     * Fetches the open matches for the date selected on the open-matches page, and
     * OpenPartidosTask shows them there.
     */
    public void recuperarPartidosAbiertos(View view) {
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String secretKey = hasher.hashIdWithSecret(AppSettings.installationId);
        PartidosActivity.OpenPartidosTask openPartidosTask = new PartidosActivity.OpenPartidosTask();
        openPartidosTask.execute("https://" + this.getString(R.string.url_api) +
                this.getString(R.string.ruta_generica) +
                "partidos/GetPartidosDisponiblesParaUnaPersona?" +
                "idInstalacion=" + AppSettings.installationId +
                "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                "&fecha=" + adapter.fragmentAbiertos.fechaSeleccionada +
                "&secretKey=" + secretKey);
    }

    /**
     * HorariosLoadTask stores the reply in partidosDisponibles and then fills the open-matches
     * page with three blank entries.
     */
    public void buscarHorariosCrearPartidos(View view) {
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String secretKey = hasher.hashIdWithSecret(AppSettings.installationId);
        PartidosActivity.HorariosLoadTask horariosLoadTask = new PartidosActivity.HorariosLoadTask();
        horariosLoadTask.execute("https://" + this.getString(R.string.url_api) +
                this.getString(R.string.ruta_generica) +
                "partidos/GetPartidosDisponiblesParaUnaPersona?" +
                "idInstalacion=" + AppSettings.installationId +
                "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                "&fecha=" + adapter.fragmentAbiertos.fechaSeleccionada +
                "&secretKey=" + secretKey);
    }

    /**
     * CrearPartidoTask parses the reply into partidosCrear and then offers the two activity names
     * on the open-matches page.
     */
    public void crearPartido(View view) {
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String secretKey = hasher.hashIdWithSecret(AppSettings.installationId);
        PartidosActivity.CrearPartidoTask crearPartidoTask = new PartidosActivity.CrearPartidoTask();
        crearPartidoTask.execute("https://" + this.getString(R.string.url_api) +
                this.getString(R.string.ruta_generica) +
                "partidos/GetPartidosDisponiblesParaUnaPersona?" +
                "idInstalacion=" + AppSettings.installationId +
                "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                "&fecha=" + adapter.fragmentAbiertos.fechaSeleccionada +
                "&secretKey=" + secretKey);
    }

    /**
     * Each of the three buttons runs the same timed chain on click: it sets progress 1 at once,
     * runs a step after 1000 ms and another after a further 1000 ms, then hides its panel after
     * 800 ms, 2.8 s in all. The Handlers are created on the main thread, so each delayed step
     * already runs there, and runOnUiThread runs its runnable at once.
     */
    public void setupButtons() {
        buscarAmigosBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friends button is not put in indeterminate mode, so its progress shows as 1,
                // then 50 after one second, then 100 after two.
                buscarAmigosBT.setProgress(1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PartidosActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                buscarAmigosBT.setProgress(50);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PartidosActivity.this.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                buscarAmigosBT.setProgress(100);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PartidosActivity.this.runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                // INVISIBLE rather than GONE keeps the panel's space
                                                                // in the layout. A second tap during the chain
                                                                // starts another chain alongside it, and the panel
                                                                // is hidden by whichever chain ends first.
                                                                buscarAmigosLY.setVisibility(View.INVISIBLE);
                                                            }
                                                        });
                                                    }
                                                }, 800);
                                            }
                                        });
                                    }
                                }, 1000);
                            }
                        });
                    }
                }, 1000);
            }
        });


        // In indeterminate mode the button spins from progress 1 until it is set to 100, so the
        // groups chain has no 50 step and its first delay only schedules the next one.
        buscarGruposBT.setIndeterminateProgressMode(true);
        buscarGruposBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscarGruposBT.setProgress(1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PartidosActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PartidosActivity.this.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                buscarGruposBT.setProgress(100);

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PartidosActivity.this.runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                buscarGruposLY.setVisibility(View.INVISIBLE);
                                                            }
                                                        });
                                                    }
                                                }, 800);
                                            }
                                        });
                                    }
                                }, 1000);
                            }
                        });
                    }
                }, 1000);
            }
        });


        // Same indeterminate chain as the groups button. fabNuevo shows this panel again without
        // resetting the button's progress.
        nuevoGrupoBT.setIndeterminateProgressMode(true);
        nuevoGrupoBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nuevoGrupoBT.setProgress(1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PartidosActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PartidosActivity.this.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                nuevoGrupoBT.setProgress(100);

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PartidosActivity.this.runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                nuevoGrupoLY.setVisibility(View.INVISIBLE);
                                                            }
                                                        });
                                                    }
                                                }, 800);
                                            }
                                        });
                                    }
                                }, 1000);
                            }
                        });
                    }
                }, 1000);
            }
        });
    }

    /**
     * changeMonth has to run first, because loadPartidosMes reads mes and anyo as it builds the
     * URL and the task.
     */
    public void izquierda(View view) {
        changeMonth(false);
        loadPartidosMes();
    }

    /**
     * Steps to the next month before the reload, in the same order as izquierda.
     */
    public void derecha(View view) {
        changeMonth(true);
        loadPartidosMes();
    }

    /**
     * Steps the month by one and wraps the year. Going forward from December gives 13, which
     * becomes month 1 of the next year; going back from January gives 0, which becomes month 12 of
     * the previous year. The results are written unpadded, so "03" stepped back becomes "2".
     */
    private void changeMonth(boolean go_forward) {
        int month_i = Integer.parseInt(mes);
        int year_i = Integer.parseInt(anyo);
        if (go_forward) {
            month_i += 1;
        } else {
            month_i -= 1;
        }

        if (month_i > 12) {
            year_i += 1;
            month_i = 1;
        } else if (month_i < 1) {
            year_i -= 1;
            month_i = 12;
        }

        mes = Integer.toString(month_i);
        anyo = Integer.toString(year_i);
    }

    /**
     * The summary's booking for the chosen match: its activity, zone and start, one duration from
     * its start to its end (a match carries no price; without both times, an empty one), and no
     * articles. Without a match, an empty booking.
     */
    ReservaDetallada reservaDe(Partido p) {
        ReservaDetallada r = new ReservaDetallada();
        if (p != null) {
            r.idActividad = p.activityId;
            r.actividad = p.activityName;
            r.idZona = p.zoneId;
            r.zona = p.zoneName;
            r.fechaHora = p.startTime;
            DuracionOpcion duracion = new DuracionOpcion();
            // Both times are parsed in the device's default time zone, so the zone cancels out of
            // the difference except across a daylight-saving change. Integer division drops
            // leftover seconds. A start of 10:00:00 and an end of 11:30:00 on the same day differ
            // by 5,400,000 ms, which gives 90 minutes. An end before the start gives a negative
            // count.
            if (p.startTime != null && p.endTime != null) try {
                SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                duracion.minutos = (int) ((formato.parse(p.endTime).getTime() - formato.parse(p.startTime).getTime()) / 60000);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            r.duraciones = new ArrayList<DuracionOpcion>();
            r.duraciones.add(duracion);
            r.articulos = new ArrayList<Articulo>();
        }
        return r;
    }

    /**
     * Opens PartidosEditarActivity with no extras.
     */
    public void editar(View view) {
        final Intent inicio = new Intent(PartidosActivity.this, PartidosEditarActivity.class);
        startActivity(inicio);
    }

    /**
     * Runs the open-matches query and records the reply in partidosDisponibles. Like the other
     * tasks, it is built on the main thread, so its constructor can show the shared progress bar
     * before the request starts.
     */
    class HorariosLoadTask extends AsyncTask<String, String, String> {
        public HorariosLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... arg0) {
            cargando = true;
            // A null reply is handled in onPostExecute as no connection and leads to the
            // SinConexionAlCentro toast.
            return com.common.net.ApiClient.get(arg0[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {

                try {
                    // If the JSON fails to parse, the exception stops the loop and leaves the
                    // matches read so far in the list, with no message to the user.
                    partidosDisponibles = new ArrayList<Partido>();

                    JSONArray partidos_array = new JSONArray(result);
                    for (int i = 0; i < partidos_array.length(); i++) {
                        JSONObject partido_json = partidos_array.getJSONObject(i);
                        Partido p = new Partido();
                        p.fromJson(partido_json);
                        partidosDisponibles.add(p);
                    }
                } catch (JSONException e) {
                }

            } else {
                Toast.makeText(PartidosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            // This runs whether or not the request succeeded, as long as the open-matches page has
            // been created.
            if (adapter.fragmentAbiertos != null) {


                // three empty entries are shown instead of the loaded list
                List<Partido> listaFalsa = new ArrayList<Partido>();
                listaFalsa.add(new Partido());
                listaFalsa.add(new Partido());
                listaFalsa.add(new Partido());
                adapter.fragmentAbiertos.mostrarPartidos(listaFalsa);
            }

            cargando = false;
        }
    }

    /**
     * Loads open matches into partidosCrear and shows them on the open-matches page. After a JSON
     * error the entries parsed before the error are shown; after a null reply only the toast
     * appears.
     */
    class OpenPartidosTask extends AsyncTask<String, String, String> {
        public OpenPartidosTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... arg0) {
            cargando = true;
            return com.common.net.ApiClient.get(arg0[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {

                try {
                    partidosCrear = new ArrayList<Partido>();

                    JSONArray partidos_array = new JSONArray(result);
                    for (int i = 0; i < partidos_array.length(); i++) {
                        JSONObject partido_json = partidos_array.getJSONObject(i);
                        Partido p = new Partido();
                        p.fromJson(partido_json);
                        partidosCrear.add(p);
                    }
                } catch (JSONException e) {
                }

                if (adapter.fragmentAbiertos != null) {
                    adapter.fragmentAbiertos.mostrarPartidos(partidosCrear);
                }

            } else {
                Toast.makeText(PartidosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            cargando = false;
        }
    }

    /**
     * Parses the reply into partidosCrear the same way OpenPartidosTask does, but the open-matches
     * page is given the fixed list of two activity names.
     */
    class CrearPartidoTask extends AsyncTask<String, String, String> {
        public CrearPartidoTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... arg0) {
            cargando = true;
            return com.common.net.ApiClient.get(arg0[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {

                try {
                    partidosCrear = new ArrayList<Partido>();

                    JSONArray partidos_array = new JSONArray(result);
                    for (int i = 0; i < partidos_array.length(); i++) {
                        JSONObject partido_json = partidos_array.getJSONObject(i);
                        Partido p = new Partido();
                        p.fromJson(partido_json);
                        partidosCrear.add(p);
                    }
                } catch (JSONException e) {
                }

                if (adapter.fragmentAbiertos != null) {
                    String[] actividades = new String[]{"Padel", "Tenis"};
                    adapter.fragmentAbiertos.mostrarActividades(actividades);
                }

            } else {
                Toast.makeText(PartidosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            cargando = false;

            if (adapter.fragmentAbiertos != null) {
                String[] actividades = new String[]{"Padel", "Tenis"};
                adapter.fragmentAbiertos.mostrarActividades(actividades);
            }
        }
    }

    /**
     * partido has to be set before execute, because onPostExecute builds the summary from it
     * through reservaDe.
     */
    class DetallesPartidoTask extends AsyncTask<String, String, String> {
        Partido partido;

        public DetallesPartidoTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... arg0) {
            cargando = true;
            // no request is sent; the summary fragment is shown directly
            return "";
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            // The background step returns "", which is never null, so the toast branch cannot run.
            // new JSONArray("") throws JSONException, which leaves partidosDisponibles as a new
            // empty list and replaces any list MonthlyPartidosTask stored.
            if (result != null) {

                try {
                    partidosDisponibles = new ArrayList<Partido>();

                    JSONArray partidos_array = new JSONArray(result);
                    for (int i = 0; i < partidos_array.length(); i++) {
                        JSONObject partido_json = partidos_array.getJSONObject(i);
                        Partido p = new Partido();
                        p.fromJson(partido_json);
                        partidosDisponibles.add(p);
                    }
                } catch (JSONException e) {
                }

            } else {
                Toast.makeText(PartidosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            com.alralia.dialogs.partidos.ResumenReservaFragment resumenReservaFragment = com.alralia.dialogs.partidos.ResumenReservaFragment.newInstance(reservaDe(partido));

            mainLL.setVisibility(View.GONE);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The four animations are, in order, enter, exit, pop-enter and pop-exit, so the back
            // key plays the reverse slide.
            fragmentTransaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
            fragmentTransaction.replace(R.id.fl1, resumenReservaFragment);
            // Adding the transaction to the back stack lets the back key remove the summary, and
            // the listener in onCreate then shows mainLL again.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            cargando = false;
        }
    }

    /**
     * Follows the same steps as DetallesPartidoTask, including leaving partidosDisponibles empty,
     * but pushes the e-mail fragment over the summary.
     */
    class ShowListaFragmentTask extends AsyncTask<String, String, String> {
        public ShowListaFragmentTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... arg0) {
            cargando = true;
            // no request is sent; the e-mail fragment is shown directly
            return "";
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {

                try {
                    partidosDisponibles = new ArrayList<Partido>();

                    JSONArray partidos_array = new JSONArray(result);
                    for (int i = 0; i < partidos_array.length(); i++) {
                        JSONObject partido_json = partidos_array.getJSONObject(i);
                        Partido p = new Partido();
                        p.fromJson(partido_json);
                        partidosDisponibles.add(p);
                    }
                } catch (JSONException e) {
                }

            } else {
                Toast.makeText(PartidosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            com.alralia.dialogs.partidos.EnviarEmailFragment enviarEmailFragment = com.alralia.dialogs.partidos.EnviarEmailFragment.newInstance();
            mainLL.setVisibility(View.GONE);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
            fragmentTransaction.replace(R.id.fl1, enviarEmailFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            cargando = false;
        }
    }

    /**
     * Follows the same steps as the other tasks that make no request, and finishes by removing
     * every layered fragment.
     */
    class ClearBackStackTask extends AsyncTask<String, String, String> {
        public ClearBackStackTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... arg0) {
            cargando = true;
            // no request is sent; the back stack is cleared directly
            return "";
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {

                try {
                    partidosDisponibles = new ArrayList<Partido>();

                    JSONArray partidos_array = new JSONArray(result);
                    for (int i = 0; i < partidos_array.length(); i++) {
                        JSONObject partido_json = partidos_array.getJSONObject(i);
                        Partido p = new Partido();
                        p.fromJson(partido_json);
                        partidosDisponibles.add(p);
                    }
                } catch (JSONException e) {
                }

            } else {
                Toast.makeText(PartidosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            // The main layout is shown again before the fragments layered over it are removed, and
            // then the open-matches tab goes back to its main screen if its page exists.
            mainLL.setVisibility(View.VISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            // popBackStack only queues a pop, so the entry count does not change while the loop
            // runs and one pop is queued per entry. With the summary and e-mail fragments stacked,
            // the count is 2 and two pops are queued.
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }

            if (adapter.fragmentAbiertos != null) {
                adapter.fragmentAbiertos.mostrarPantallaPrincipal();
            }
        }
    }


    /**
     * The month and year are copied at construction. The header therefore names the month that was
     * requested even if the arrows move the outer fields before the reply arrives. When several
     * requests overlap, the page shows whichever reply is handled last.
     */
    class MonthlyPartidosTask extends AsyncTask<String, String, String> {
        private String mes;
        private String anyo;

        public MonthlyPartidosTask(String mes, String anyo) {
            progressBar.setVisibility(View.VISIBLE);
            this.mes = mes;
            this.anyo = anyo;
        }

        protected String doInBackground(String... arg0) {
            cargando = true;
            return com.common.net.ApiClient.get(arg0[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {

                try {
                    partidosDisponibles = new ArrayList<Partido>();

                    JSONArray partidos_array = new JSONArray(result);
                    for (int i = 0; i < partidos_array.length(); i++) {
                        JSONObject partido_json = partidos_array.getJSONObject(i);
                        Partido p = new Partido();
                        p.fromJson(partido_json);
                        partidosDisponibles.add(p);
                    }
                } catch (JSONException e) {
                }

                if (adapter.fragmentPartidosJugados != null) {
                    // The month text may be padded, as in "04", or not, as in "4"; getNombreMes
                    // turns either into the month's name, which is joined to the year with " - ".
                    adapter.fragmentPartidosJugados.mostrarFecha(getNombreMes(mes) + " - " + anyo);
                    adapter.fragmentPartidosJugados.mostrarPartidos(partidosDisponibles);
                }

            } else {
                Toast.makeText(PartidosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            cargando = false;
        }
    }

    /**
     * mes goes into the URL exactly as stored, padded from onCreate or unpadded after an arrow
     * step.
     */
    public void loadPartidosMes() {
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String secretKey = hasher.hashIdWithSecret(AppSettings.installationId);
        PartidosActivity.MonthlyPartidosTask monthlyPartidosTask = new PartidosActivity.MonthlyPartidosTask(mes, anyo);
        monthlyPartidosTask.execute("https://" + this.getString(R.string.url_api) +
                this.getString(R.string.ruta_generica) +
                "partidos/GetPartidosXIDPersonaYMes?" +
                "idInstalacion=" + AppSettings.installationId +
                "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                "&mes=" + mes +
                "&anyo=" + anyo +
                "&secretKey=" + secretKey);
    }

    /**
     * Loads upcoming matches for the user into partidosFuturos and shows them on the my-matches
     * page. An empty array gives an empty list, and after a JSON error the entries parsed before
     * the error are shown.
     */
    class FuturePartidosTask extends AsyncTask<String, String, String> {
        public FuturePartidosTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... arg0) {
            cargando = true;
            return com.common.net.ApiClient.get(arg0[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {
                partidosFuturos = new ArrayList<Partido>();

                try {
                    JSONArray partidos_array = new JSONArray(result);

                    for (int i = 0; i < partidos_array.length(); i++) {
                        JSONObject partido_json = partidos_array.getJSONObject(i);
                        Partido partido = new Partido();
                        partido.fromJson(partido_json);
                        partidosFuturos.add(partido);
                    }
                } catch (JSONException e) {
                }

                // There is no null check here, which relies on getItem and instantiateItem setting
                // fragmentMisPartidos before they call loadFuturePartidos.
                adapter.fragmentMisPartidos.setMatches(partidosFuturos);
                adapter.fragmentMisPartidos.showMatches();

            } else {
                Toast.makeText(PartidosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            cargando = false;
        }
    }

    /**
     * Called only when the my-matches page is created or restored.
     */
    public void loadFuturePartidos() {
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String secretKey = hasher.hashIdWithSecret(AppSettings.installationId);
        PartidosActivity.FuturePartidosTask getPartidosFuturosTask = new PartidosActivity.FuturePartidosTask();
        getPartidosFuturosTask.execute("https://" + this.getString(R.string.url_api) +
                this.getString(R.string.ruta_generica) +
                "partidos/GetPartidosFuturosXIDPersona?" +
                "idInstalacion=" + AppSettings.installationId +
                "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                "&secretKey=" + secretKey);
    }


    /**
     * Builds the six tab pages and keeps the three fragments that the tasks write to. The fields
     * are filled when getItem creates a page or when instantiateItem receives one restored by the
     * fragment manager.
     */
    class PartidosPagerAdapter extends FragmentPagerAdapter {
        /**
         * Six titles, and getCount returns this length, so the pager asks only for positions 0 to
         * 5.
         */
        String[] titulos = {"Perfil", "Mis amigos", "Mis grupos", "Mis partidos", "Partido abiertos", "Partidos Jugados"};
        com.alralia.dialogs.partidos.PartidosAbiertosFragment fragmentAbiertos;
        com.alralia.dialogs.partidos.MyMatchesFragment fragmentMisPartidos;
        com.alralia.dialogs.partidos.PartidosJugadosFragment fragmentPartidosJugados;

        public PartidosPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment pagina;

            switch (position) {
                case 0:
                    pagina = com.alralia.dialogs.partidos.ProfileFragment.newInstance(position, fabBuscar, fabNuevo);
                    break;
                case 1:
                    pagina = com.alralia.dialogs.partidos.FriendsListFragment.newInstance(position, fabBuscar, fabNuevo);
                    break;
                case 2:
                    pagina = com.alralia.dialogs.partidos.PlayersListFragment.newInstance(position, fabBuscar, fabNuevo);
                    break;
                case 3:
                    pagina = com.alralia.dialogs.partidos.MyMatchesFragment.newInstance(position, fabBuscar, fabNuevo);
                    // The field is set before the load starts, so FuturePartidosTask finds the
                    // fragment when its reply arrives.
                    fragmentMisPartidos = (com.alralia.dialogs.partidos.MyMatchesFragment) pagina;
                    loadFuturePartidos();
                    break;
                case 4:
                    pagina = com.alralia.dialogs.partidos.PartidosAbiertosFragment.newInstance(position, fabBuscar, fabNuevo);
                    fragmentAbiertos = (com.alralia.dialogs.partidos.PartidosAbiertosFragment) pagina;
                    // The activity becomes this page's match-click listener, so taps reach
                    // onPartidoClick.
                    fragmentAbiertos.setListener(PartidosActivity.this);
                    break;
                case 5:
                    pagina = com.alralia.dialogs.partidos.PartidosJugadosFragment.newInstance(position);
                    fragmentPartidosJugados = (com.alralia.dialogs.partidos.PartidosJugadosFragment) pagina;
                    // Loads the month held in mes and anyo, which starts as the current month.
                    loadPartidosMes();
                    break;
                case 6:
                    pagina = com.alralia.dialogs.partidos.ResumenReservaFragment.newInstance(new ReservaDetallada());
                    break;
                default:
                    pagina = com.alralia.dialogs.partidos.PlayersListFragment.newInstance(position, fabBuscar, fabNuevo);
                    break;
            }

            return pagina;
        }

        /**
         * After a recreation the fragment manager gives the pages back without calling getItem,
         * so the fields, the listener and the loads that getItem sets up are set up here for them.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object pagina = super.instantiateItem(container, position);
            // The identity checks stop a page from being handled twice. When super.instantiateItem
            // has just called getItem, the field already equals pagina and nothing is loaded
            // again. Only a restored fragment that is not yet recorded gets its field, listener or
            // load here.
            if (pagina instanceof com.alralia.dialogs.partidos.MyMatchesFragment && pagina != fragmentMisPartidos) {
                fragmentMisPartidos = (com.alralia.dialogs.partidos.MyMatchesFragment) pagina;
                loadFuturePartidos();
            } else if (pagina instanceof com.alralia.dialogs.partidos.PartidosAbiertosFragment && pagina != fragmentAbiertos) {
                fragmentAbiertos = (com.alralia.dialogs.partidos.PartidosAbiertosFragment) pagina;
                fragmentAbiertos.setListener(PartidosActivity.this);
            } else if (pagina instanceof com.alralia.dialogs.partidos.PartidosJugadosFragment && pagina != fragmentPartidosJugados) {
                fragmentPartidosJugados = (com.alralia.dialogs.partidos.PartidosJugadosFragment) pagina;
                loadPartidosMes();
            }
            return pagina;
        }

        /**
         * Dereferences fragmentAbiertos, so it throws NullPointerException if the open-matches
         * page has not been created yet.
         */
        public void setFechaBusqueda(String fecha) {
            fragmentAbiertos.mostrarFecha(fecha);
        }


        @Override
        public int getCount() {
            return titulos.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes the title array directly, so a position outside 0 to 5 throws
            // ArrayIndexOutOfBoundsException.
            return titulos[position];
        }
    }
}
