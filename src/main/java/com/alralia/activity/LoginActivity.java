/*
 * Signs a user in against the remote API and keeps their login options in the "AppPrefs"
 * preferences. onCreate restores the remembered username, password and toggle states, then wires
 * each toggle to write its own flag back as soon as it changes. entrar strips spaces and newlines
 * from the inputs and saves them with the toggle states. It then builds a GET URL from the
 * installation id, the encoded credentials and a hash of the installation id, and runs LoginTask.
 * LoginTask fetches that URL off the UI thread, parses the answer into an ApiResponse, stores the
 * person and password in AppSettings and opens MenuCenterActivity.
 */
package com.alralia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.psapp_bodyfactory.R;
import com.network.http.ConnectionChecker;
import com.common.net.ApiClient;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.ApiResponse;
import com.alralia.util.AppSettings;

public class LoginActivity extends BaseActivity {

    // Campos de entrada
    EditText userInput, passwordInput;

    // Toggles de opciones
    ToggleButton rememberUserToggle, rememberPassToggle, rememberAutoToggle, showPassToggle;

    // Elementos de UI
    ProgressBar progressBar;
    TextView infoText;

    // Flag de login automático
    boolean autoLogin = false;

    boolean ready = true;

    /**
     * Builds a multi-line text with the version name, the ruta_generica string labelled as API
     * version, the version code and one line chosen by the Tipo_Instalacion integer resource, then
     * shows it in infoText.
     */
    private void showAppInfo() {
        PackageInfo packageInfo = null;

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        String versionName = packageInfo.versionName;
        String apiVersion = getString(R.string.ruta_generica);

        String info = "Version app: " + versionName + "\n";
        info += "Version api: " + apiVersion + "\n";
        info += "Version code: " + packageInfo.versionCode + "\n";

        // Type 1 adds ID_Instalacion; types 0 and 2 both print Codigo_Cadena under different
        // labels; any other value adds no line.
        switch (getResources().getInteger(R.integer.Tipo_Instalacion)) {
            case 0:
                info += "App fitnova: " + Integer.toString(getResources().getInteger(R.integer.Codigo_Cadena)) + "\n";
                break;
            case 1:
                info += "Tipo Instalacion 1 \n IDInstalacion: "
                        + Integer.toString(getResources().getInteger(R.integer.ID_Instalacion)) + "\n";
                break;
            case 2:
                info += "Tipo Instalacion 2 \nCodigo Cadena : "
                        + Integer.toString(getResources().getInteger(R.integer.Codigo_Cadena)) + "\n";
                break;
        }

        infoText.setVisibility(View.VISIBLE);
        infoText.setText(info);
    }

    public String stripSpaces(String str) {
        return str.replace(" ", "").replace("\n", "");
    }

    /**
     * The inputs are saved before the connectivity check, so the typed username is stored even
     * when no request is made.
     */
    public void entrar(View view) {
        String usuario = stripSpaces(this.userInput.getText().toString());
        String contrasena = stripSpaces(this.passwordInput.getText().toString());

        // Easter egg: mostrar info de la app
        if (usuario.equalsIgnoreCase("fitnovainfo") && contrasena.equalsIgnoreCase("fitnovainfo1")) {
            showAppInfo();
        } else {
            // Guardar credenciales y opciones de recordar
            SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The username is stored whatever rememberUserToggle says; onCreate only puts it back
            // into the field when recordarUser is true.
            editor.putString("UsuarioRecordado", usuario);
            // The password is kept only for the toggles that use it: remember it or log in automatically.
            editor.putString("PassRecordado", this.rememberPassToggle.isChecked() || this.rememberAutoToggle.isChecked() ? contrasena : "");
            editor.putBoolean("recordarUser", this.rememberUserToggle.isChecked());
            editor.putBoolean("recordarPass", this.rememberPassToggle.isChecked());
            editor.putBoolean("recordarAuto", this.rememberAutoToggle.isChecked());
            // commit writes synchronously, so the stored options are already persisted before the
            // request starts.
            editor.commit();

            if (ConnectionChecker.isConnected(this)) {
                // Clave de seguridad de la instalación
                SecureHasher publicHasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
                // The secretKey is derived only from AppSettings.installationId with the Publica
                // key, the same value that goes into idInstalacion.
                String secretKey = publicHasher.hashIdWithSecret(AppSettings.installationId);

                // Construir URL de login
                String loginUrl = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                        + "login/GetPersonaXEmailPassword?idInstalacion=" + AppSettings.installationId
                        + "&email=" + Uri.encode(usuario) + "&password=" + Uri.encode(contrasena)
                        + "&secretKey=" + secretKey;

                // LoginTask reads only params[0], so the URL travels as a one-element array; the
                // task's constructor shows the progress bar, so it must be built on the UI thread.
                new LoginTask().execute(new String[]{loginUrl});
            } else {
                Toast.makeText(this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // autoLogin is set only by the LogeoAutomatico extra; in that case back opens MenuActivity
        // and closes this screen instead of the default back behaviour.
        if (autoLogin) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupToolbar();

        this.infoText = (TextView) findViewById(R.id.infotext);
        this.userInput = (EditText) findViewById(R.id.usuario);
        this.passwordInput = (EditText) findViewById(R.id.password);
        this.rememberUserToggle = (ToggleButton) findViewById(R.id.user);
        this.rememberPassToggle = (ToggleButton) findViewById(R.id.pass);
        this.showPassToggle = (ToggleButton) findViewById(R.id.verpass);
        this.rememberAutoToggle = (ToggleButton) findViewById(R.id.auto);
        this.progressBar = (ProgressBar) findViewById(R.id.pb1);

        // Verificar si viene por login automático
        if (getIntent().getBooleanExtra("LogeoAutomatico", false)) {
            this.autoLogin = true;
        }

        // Cargar preferencias guardadas
        final SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

        // Toggles are restored before their listeners are attached further down, so these
        // setChecked calls do not write to preferences again.
        if (prefs.getBoolean("recordarUser", false)) {
            this.rememberUserToggle.setChecked(true);
            this.userInput.setText(prefs.getString("UsuarioRecordado", ""));
        }

        if (prefs.getBoolean("recordarPass", false)) {
            this.rememberPassToggle.setChecked(true);
            // PassRecordado is blank unless the last entrar had the remember-password or auto
            // toggle on.
            this.passwordInput.setText(prefs.getString("PassRecordado", ""));
        }

        if (prefs.getBoolean("recordarAuto", false)) {
            this.rememberAutoToggle.setChecked(true);
        }

        // The show-password choice is persisted as well, and restoring it switches the field to
        // plain text without suggestions.
        if (prefs.getBoolean("recordarVerPass", false)) {
            this.showPassToggle.setChecked(true);
            this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        // Listener para recordar usuario
        this.rememberUserToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle listener commits only its own flag, so a stored flag follows the
                // toggle even if entrar is never pressed.
                SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
                editor.putBoolean("recordarUser", isChecked);
                editor.commit();
            }
        });

        // Listener para recordar contraseña
        this.rememberPassToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
                editor.putBoolean("recordarPass", isChecked);
                editor.commit();
            }
        });

        // Listener para auto-login
        this.rememberAutoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
                editor.putBoolean("recordarAuto", isChecked);
                editor.commit();
            }
        });

        // Listener para mostrar/ocultar contraseña
        this.showPassToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
                editor.putBoolean("recordarVerPass", isChecked);
                editor.commit();

                if (isChecked) {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else {
                    // Hiding again restores the password variation so the characters are masked.
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSettings.init(this);
    }

    /**
     * Raw AsyncTask: doInBackground runs requestLogin on a worker thread, and onPostExecute passes
     * the string to onLoginResult on the UI thread.
     */
    public class LoginTask extends AsyncTask {

        public LoginTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String requestLogin(String... params) {
            return ApiClient.get(params[0]);
        }

        protected void onLoginResult(String jsonResponse) {
            progressBar.setVisibility(View.INVISIBLE);

            // A null body or "KO" shows SinConexionAlCentro, the literal text "null" shows
            // problemasTecnicos, and anything else is parsed as a response.
            if (jsonResponse != null && !jsonResponse.equalsIgnoreCase("KO")) {
                if (jsonResponse.equalsIgnoreCase("null")) {
                    Toast.makeText(LoginActivity.this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
                } else {
                    ApiResponse apiResponse = new ApiResponse(jsonResponse);

                    if (apiResponse.loginAllowed) {
                        // When login is allowed but no person comes back, nothing is shown and the
                        // screen stays as it is.
                        if (apiResponse.person != null) {
                            // Actualizar installationId si es diferente
                            if (AppSettings.installationId != apiResponse.person.installationId) {
                                AppSettings.setInstallationId(apiResponse.person.installationId);
                            }

                            AppSettings.userProfile = apiResponse.person;
                            // The raw field text is stored, not the stripped value sent to the
                            // server, so " abc" is kept with its leading space.
                            AppSettings.userPassword = passwordInput.getText().toString();

                            Intent menuIntent = new Intent(LoginActivity.this, MenuCenterActivity.class);
                            // This activity is not finished, so back from the next screen returns
                            // here.
                            startActivity(menuIntent);
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(LoginActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute received the String[] itself as its varargs array.
            return requestLogin((String[]) params);
        }

        @Override
        protected void onPostExecute(Object param) {
            onLoginResult((String) param);
        }
    }
}
