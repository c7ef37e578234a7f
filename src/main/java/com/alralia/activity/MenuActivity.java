/*
 * Lets the user pick a center and then go on to login or to collective activities, with the flow
 * set by AppSettings.installationType. Type 1 has a fixed center: no list is loaded and the
 * change-center button is hidden. Other types fetch the center list in onCreate through
 * LoadCentersTask; type 0 lists centers by the chosen province, and type 2 hides the spinner and
 * lists them all. Picking an active center stores it in AppSettings and "CENTROELEGIDOB", slides
 * the panel away and shows the enter button. entrar needs server URLs; when they are missing,
 * LoadInstallationTask fetches them and calls entrar again. The flags centersLoaded, menuHidden
 * and animating make list taps and filtering do nothing before data arrives or while the panel is
 * hidden or animating.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.LetterNavigationAdapter;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.Centro;
import com.alralia.util.AppSettings;
import com.alralia.util.SiteLauncher;
import com.network.http.ConnectionChecker;
import com.common.net.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends BaseActivity implements LetterNavigationAdapter.LetterSelectedListener {

    // Spinner de provincias
    Spinner provinceSpinner;

    // Paneles principales
    RelativeLayout menuPanel, questionsPanel;

    // Lista de centros y botones
    ListView centerList;
    Button enterButton, changeCenterButton, collectiveActivitiesButton;

    // Elementos de UI
    ProgressBar progressBar;
    TextView centerLabel, instructionText;

    // Datos de centros
    List<Centro> centers;
    /**
     * Set only after a non-null center response; filterCenters and showAllCenters return early
     * until then.
     */
    boolean centersLoaded = false;
    /**
     * True from the moment the panel starts sliding out until showMainPanel brings it back.
     */
    boolean menuHidden = false;
    /**
     * True only while the hide animation of the panel is running.
     */
    boolean animating = false;
    /**
     * Last spinner entry chosen; it is also the text passed to filterCenters.
     */
    String selectedProvince = "";

    // Lista de provincias españolas
    String[] provinces = {
            "Pulse aquí para seleccionar provincia",
            "Álava", "Albacete", "Alicante", "Almería", "Asturias",
            "Ávila", "Badajoz", "Barcelona", "Burgos", "Cáceres",
            "Cádiz", "Cantabria", "Castellón", "Ciudad Real", "Córdoba",
            "La Coruña", "Cuenca", "Gerona", "Granada", "Guadalajara",
            "Guipúzcoa", "Huelva", "Huesca", "Islas Baleares", "Jaén",
            "León", "Lérida", "Lugo", "Madrid", "Málaga",
            "Murcia", "Navarra", "Orense", "Palencia", "Las Palmas",
            "Pontevedra", "La Rioja", "Salamanca", "Segovia", "Sevilla",
            "Soria", "Tarragona", "Santa Cruz de Tenerife", "Teruel",
            "Toledo", "Valencia", "Valladolid", "Vizcaya", "Zamora", "Zaragoza"
    };

    /**
     * Filtra los centros mostrados según la provincia seleccionada
     */
    private void filterCenters(String criteria) {
        // A selection made before the list arrives does nothing and is not reapplied when loading
        // ends.
        if (!centersLoaded)
            return;

        List<Centro> filteredList = new ArrayList<>();

        for (Centro c : centers) {
            // A center matches if its province contains the criteria, equals it ignoring case, or
            // is contained in it. For example, a center with province "Palmas" matches "Las
            // Palmas" through the third test. A center with an empty province matches every
            // criteria, because contains("") is true.
            if (c.province.contains(criteria) || c.province.equalsIgnoreCase(criteria) || criteria.contains(c.province)) {
                filteredList.add(c);
            }
        }

        // A new adapter is built on each filter, and the listener must be attached again so taps
        // reach onCenterSelected.
        LetterNavigationAdapter adapter = new LetterNavigationAdapter(this, filteredList);
        adapter.setListener(this);
        centerList.setAdapter(adapter);
    }

    /**
     * Oculta el panel de menú con animación
     */
    private void hideMenuPanel() {
        // Setting menuHidden before the animation means taps during the slide-out are already
        // ignored.
        menuHidden = true;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.center_to_right);
        animation.setFillBefore(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel goes GONE only when the slide ends, so it stays visible while it
                // moves.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuPanel.setVisibility(View.GONE);
                    }
                });
                animating = false;
            }
        });

        menuPanel.startAnimation(animation);
        // showMainPanel enables the home button again when the panel returns.
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    /**
     * Oculta el panel de preguntas frecuentes
     */
    private void dismissQuestions() {
        SharedPreferences preferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A true value means the questions panel was already seen; entrar checks this key. apply
        // saves asynchronously, unlike the commit calls elsewhere.
        editor.putBoolean("PRIMERAVEZPREGUNTAS", true);
        editor.apply();
        questionsPanel.setVisibility(View.GONE);
    }

    /**
     * Muestra todos los centros en la lista
     */
    private void showAllCenters() {
        if (!centersLoaded)
            return;

        // Shows the full list with no province filter; this is used by every type except 0 once
        // the centers load.
        LetterNavigationAdapter adapter = new LetterNavigationAdapter(this, centers);
        adapter.setListener(this);
        centerList.setAdapter(adapter);
    }

    /**
     * Callback cuando se selecciona un centro de la lista
     */
    @Override
    public void onCenterSelected(final Centro c) {
        // Taps are ignored while the panel slides or is hidden, so a center cannot be chosen twice
        // in one transition.
        if (animating || menuHidden)
            return;

        // An active center becomes the current installation, and its id and name go to AppSettings
        // before the panel hides.
        if (c.active) {
            // Centro activo - guardar y continuar
            AppSettings.setInstallationId(c.id);
            AppSettings.setInstallationName(c.name);
            setSelectedCenter(c.name);
            hideMenuPanel();

            // The collective activities button appears only when the ClasesColectivas resource is
            // true.
            if (getResources().getBoolean(R.bool.ClasesColectivas)) {
                collectiveActivitiesButton.setVisibility(View.VISIBLE);
            }

            enterButton.setVisibility(View.VISIBLE);
        } else {
            // Centro no activo todavía
            Toast.makeText(this, "Aplicación En desarrollo", Toast.LENGTH_LONG).show();

            // An inactive center only shows a toast and opens its website by id; nothing is
            // stored.
            SiteLauncher.openWebsite(MenuActivity.this, c.id);
        }
    }

    /**
     * Establece el centro seleccionado y lo guarda en preferencias
     */
    public void setSelectedCenter(String centerName) {
        // The name saved here is what onCreate shows in the label on the next start.
        centerLabel.setText(getString(R.string.Centro) + " " + centerName);
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CENTROELEGIDOB", centerName);
        editor.commit();
    }

    /**
     * Botón cambiar centro - vuelve a mostrar lista de provincias
     */
    public void cambiarCentro(View view) {
        // A fresh adapter over the same province list is set before the panel slides back in.
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, provinces);
        provinceSpinner.setAdapter(provinceAdapter);
        showMainPanel();
    }

    /**
     * Botón actividades colectivas
     */
    public void clasesColectivas(View view) {
        // Type 1 always opens collective activities; other types need installationId other than
        // -1, and otherwise the panel reopens so a center can be picked.
        if (AppSettings.installationType != 1) {
            if (AppSettings.installationId != -1) {
                Intent intent = new Intent(this, ActividadesColectivasActivityGeneral.class);
                startActivity(intent);
            } else {
                showMainPanel();
            }
        } else {
            Intent intent = new Intent(this, ActividadesColectivasActivityGeneral.class);
            startActivity(intent);
        }
    }

    /**
     * Botón dar de alta - abre web de alta en navegador interno
     */
    public void darDeAlta(View view) {
        // AppSettings.serverUrls must already be loaded, since its signUpUrl is read here.
        Intent webIntent = new Intent(this, WebViewActivity.class);
        webIntent.putExtra("tipoRedireccion", 2);
        webIntent.putExtra("ir", AppSettings.serverUrls.signUpUrl);
        startActivity(webIntent);
    }

    /**
     * Botón entrar - va al login o carga datos si es necesario
     */
    public void entrar(View view) {
        // Example: type 0, a center chosen, serverUrls null → loadInstallationData. Its task loads
        // the URLs and calls entrar again. If the questions flag is not set, the questions panel
        // appears; otherwise the login screen opens.
        if (AppSettings.installationType != 1) {
            if (AppSettings.installationId != -1) {
                if (AppSettings.serverUrls != null) {
                    SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                    boolean didReadQuestions = prefs.getBoolean("PRIMERAVEZPREGUNTAS", false);

                    if (!didReadQuestions) {
                        questionsPanel.setVisibility(View.VISIBLE);
                    } else {
                        irAlLogin(null);
                    }
                } else {
                    loadInstallationData();
                }
            } else {
                showMainPanel();
            }
        } else {
            // Type 1 skips the installation id check and goes straight to the server URL and
            // questions checks.
            if (AppSettings.serverUrls != null) {
                SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                boolean didReadQuestions = prefs.getBoolean("PRIMERAVEZPREGUNTAS", false);

                if (!didReadQuestions) {
                    questionsPanel.setVisibility(View.VISIBLE);
                } else {
                    irAlLogin(null);
                }
            } else {
                loadInstallationData();
            }
        }
    }

    /**
     * Va directamente al login
     */
    public void irAlLogin(View view) {
        // Marking the questions as read after starting login means the questions panel appears at
        // most once; the view argument is unused, so entrar passes null.
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        dismissQuestions();
    }

    /**
     * Carga los datos de la instalación desde el servidor
     */
    public void loadInstallationData() {
        // The installation URL carries the current installation id and its hash under the Publica
        // key.
        SecureHasher publicHasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        String installationUrl = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                + "RecuperarDatosApp/GetDatosInstalacion?idInstalacion=" + AppSettings.installationId
                + "&secretKey=" + publicHasher.hashIdWithSecret(AppSettings.installationId);

        new LoadInstallationTask().execute(new String[]{installationUrl});
    }

    /**
     * Muestra el panel principal con animación
     */
    public void showMainPanel() {
        // menuHidden is cleared before the animation, so list taps are accepted again at once,
        // while the slide itself starts 300 ms later.
        menuHidden = false;
        getSupportActionBar().setHomeButtonEnabled(true);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_to_center);
        animation.setFillAfter(true);
        animation.setStartOffset(300);
        menuPanel.startAnimation(animation);
        menuPanel.setVisibility(View.VISIBLE);

        // For type 0 the list is emptied, so centers appear only after a province is chosen again.
        if (AppSettings.installationType == 0) {
            centerList.setAdapter(null);
        }

        // The progress bar shows while the center list is still loading; onCentersLoaded hides it.
        if (!centersLoaded) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog cannot be dismissed by touching outside; Yes kills the whole process, and No
        // just closes the dialog.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.SeguroQuieresSalir);

        alertBuilder.setCancelable(false).setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        setupToolbar();

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // Inicializar vistas
        this.progressBar = (ProgressBar) findViewById(R.id.pb1);
        this.centerList = (ListView) findViewById(R.id.listView1);
        this.menuPanel = (RelativeLayout) findViewById(R.id.rl1);
        this.questionsPanel = (RelativeLayout) findViewById(R.id.rlPreguntas);
        this.centerLabel = (TextView) findViewById(R.id.centro);
        this.instructionText = (TextView) findViewById(R.id.textView1);
        this.provinceSpinner = (Spinner) findViewById(R.id.provinciaSp);
        this.collectiveActivitiesButton = (Button) findViewById(R.id.actividadesColectivas);
        this.changeCenterButton = (Button) findViewById(R.id.cambiarCentro);
        this.enterButton = (Button) findViewById(R.id.entrar);

        // An empty listener makes the panel clickable, so touches on it do not reach the views
        // behind it.
        this.menuPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Configurar según tipo de instalación
        if (AppSettings.installationType == 1) {
            // Tipo 1: centro fijo, no hay cambio de centro
            this.changeCenterButton.setVisibility(View.GONE);
        } else {
            // Tipos 0 y 2: verificar si ya hay centro seleccionado
            SharedPreferences preferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            // Without a saved center, the enter and collective buttons stay invisible until
            // onCenterSelected shows them.
            if (preferences.contains("CENTROELEGIDOB")) {
                this.centerLabel.setText(
                        getString(R.string.Centro) + " " +
                                preferences.getString("CENTROELEGIDOB", ""));
            } else {
                this.enterButton.setVisibility(View.INVISIBLE);
                this.collectiveActivitiesButton.setVisibility(View.INVISIBLE);
            }

            // Cargar lista de centros desde servidor
            if (ConnectionChecker.isConnected(this)) {
                // The center list is requested by chain code and signed with hashDefault, not with
                // an installation id.
                SecureHasher defaultHasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
                String centersUrl = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                        + "InstalacionesApp/GetInstalacionesApp?codigoCadena=" + AppSettings.chainCode
                        + "&secretKey=" + defaultHasher.hashDefault();

                new LoadCentersTask().execute(new String[]{centersUrl});
            } else {
                Toast.makeText(this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
            }
        }

        // Configurar spinner de provincias
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, provinces);
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.provinceSpinner.setAdapter(provinceAdapter);

        this.provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.letraNavigation));
                // position indexes provinces directly, and position 0 is the prompt entry, which
                // is filtered like any other text.
                selectedProvince = provinces[position];
                filterCenters(selectedProvince);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Ocultar clases colectivas según configuración
        if (!getResources().getBoolean(R.bool.ClasesColectivas)) {
            // The resource is checked here and again in onCenterSelected, so the button never
            // shows when it is false.
            this.collectiveActivitiesButton.setVisibility(View.GONE);
        }

        // Si es tipo 2, ocultar spinner y mostrar texto diferente
        if (AppSettings.installationType == 2) {
            // Type 2 has no province step; the list is filled by showAllCenters once loading ends.
            this.provinceSpinner.setVisibility(View.GONE);
            this.instructionText.setText("Seleccione su centro");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Home hides the panel; the desconectar item replays the button slide-in, staggered at 0,
        // 150 and 300 ms.
        switch (item.getItemId()) {
            case android.R.id.home:
                hideMenuPanel();
                getSupportActionBar().setHomeButtonEnabled(false);
                handled = true;
                break;
            case R.id.desconectar:
                // Animar los botones escalonadamente
                Animation animEnter = AnimationUtils.loadAnimation(this, R.anim.right_to_center);
                animEnter.setFillAfter(true);
                enterButton.startAnimation(animEnter);

                Animation animChange = AnimationUtils.loadAnimation(this, R.anim.right_to_center);
                animChange.setFillAfter(true);
                animChange.setStartOffset(150);
                changeCenterButton.startAnimation(animChange);

                Animation animCollective = AnimationUtils.loadAnimation(this, R.anim.right_to_center);
                animCollective.setFillAfter(true);
                animCollective.setStartOffset(300);
                collectiveActivitiesButton.startAnimation(animCollective);

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Animación de aparición de botones con delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 600 ms after each resume, the three buttons slide in at 0, 150 and 300 ms
                // offsets.
                Animation animEnter = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.right_to_center);
                animEnter.setFillAfter(true);
                enterButton.startAnimation(animEnter);

                Animation animChange = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.right_to_center);
                animChange.setFillAfter(true);
                animChange.setStartOffset(150);
                changeCenterButton.startAnimation(animChange);

                Animation animCollective = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.right_to_center);
                animCollective.setFillAfter(true);
                animCollective.setStartOffset(300);

                animCollective.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Mostrar el label del centro con fade in
                        centerLabel.setVisibility(View.VISIBLE);
                        // The center label fades in only after the last button's slide ends, 300
                        // ms after that.
                        Animation fadeIn = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.abc_fade_in);
                        fadeIn.setFillAfter(true);
                        fadeIn.setStartOffset(300);
                        centerLabel.setAnimation(fadeIn);
                    }
                });

                collectiveActivitiesButton.startAnimation(animCollective);
            }
        }, 600);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSettings.init(this);
    }

    public void recordarContrasena(View view) {
        Intent webIntent = new Intent(this, WebViewActivity.class);
        webIntent.putExtra("tipoRedireccion", 2);
        webIntent.putExtra("ir", AppSettings.serverUrls.passwordReminderUrl);
        startActivity(webIntent);
    }

    /**
     * AsyncTask para cargar la lista de centros desde el servidor
     */
    class LoadCentersTask extends AsyncTask {

        /**
         * No progress bar is shown here; the bar visible from showMainPanel is hidden when loading
         * ends.
         */
        public LoadCentersTask() {
        }

        protected String requestCenters(String... params) {
            return ApiClient.get(params[0]);
        }

        protected void onCentersLoaded(String jsonResponse) {
            progressBar.setVisibility(View.INVISIBLE);

            // On a JSON error, centers keeps the entries parsed before the failure, and
            // centersLoaded is still set true.
            if (jsonResponse != null) {
                centers = new ArrayList<Centro>();
                try {
                    JSONArray centersArray = new JSONArray(jsonResponse);
                    for (int i = 0; i < centersArray.length(); i++) {
                        JSONObject centerJson = centersArray.getJSONObject(i);
                        Centro center = new Centro();
                        center.fromJson(centerJson);
                        centers.add(center);
                    }
                } catch (JSONException jsone) {
                    Toast.makeText(MenuActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                }

                centersLoaded = true;
                // Type 0 waits for a province selection; other types list every center at once.
                if (AppSettings.installationType != 0) {
                    showAllCenters();
                }
            } else {
                // With no response the center panel is made invisible, so no center can be picked.
                Toast.makeText(MenuActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                menuPanel.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestCenters((String[]) params);
        }

        @Override
        protected void onPostExecute(Object param) {
            onCentersLoaded((String) param);
        }
    }

    /**
     * AsyncTask para cargar los datos de la instalación desde el servidor
     */
    class LoadInstallationTask extends AsyncTask {

        public LoadInstallationTask() {
            // The progress bar shows from construction and is hidden in onInstallationLoaded.
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String requestInstallation(String... params) {
            return ApiClient.get(params[0]);
        }

        protected void onInstallationLoaded(String jsonResponse) {
            progressBar.setVisibility(View.INVISIBLE);
            // loadServerUrls is called even with a null body, before entrar is retried.
            AppSettings.loadServerUrls(jsonResponse);
            // Without an answer the data stays missing, so asking again would loop.
            if (jsonResponse != null)
                entrar(null);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestInstallation((String[]) params);
        }

        @Override
        protected void onPostExecute(Object param) {
            onInstallationLoaded((String) param);
        }
    }
}
