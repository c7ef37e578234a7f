/*
 * Starting screen that loads installation data and, when the user chose to be remembered, logs in
 * with the stored email and password before moving on. Each request task marks its step as
 * requested in its constructor and calls onStepCompleted once its answer is handled, and the next
 * screen opens only when every requested step has finished. The remembered flow leads to
 * MenuCenterActivity with LogeoAutomatico set, the others to MenuActivity, and a failed login goes
 * straight to MenuActivity. With no installation id and no remembered login, MenuActivity opens
 * after splashDelay.
 */
package com.alralia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.network.http.ConnectionChecker;
import com.common.net.ApiClient;
import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.ApiResponse;
import com.alralia.util.AppSettings;

public class SplashActivity extends BaseActivity {
    /**
     * Milliseconds to wait before opening the menu when no request is made.
     */
    final public int splashDelay = 2000;
    /**
     * The requested flags are set by the task constructors and the loaded flags by
     * onStepCompleted; together they decide when navigation may happen.
     */
    public boolean instalacionRequested = false, loginRequested = false,
            personaLoaded = false, instalacionLoaded = false,
            recordarAutomatico = false;
    ProgressBar progressBar;

    String savedPassword;

    public enum Step {
        Persona, DatosInstalacion
    }

    public void onStepCompleted(Step step) {
        switch (step) {
            case Persona:
                personaLoaded = true;
                break;
            case DatosInstalacion:
                instalacionLoaded = true;
                break;
        }
        // Example: with an installation id stored and remembered login on, both tasks are created
        // in onCreate, so both requested flags are true before any answer; the first answer finds
        // the other step unloaded and waits, and the second one navigates.
        if ((!loginRequested || personaLoaded) && (!instalacionRequested || instalacionLoaded)) {
            if (recordarAutomatico) {
                Intent intent = new Intent(this, MenuCenterActivity.class);
                intent.putExtra("LogeoAutomatico", true);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, MenuActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AppSettings.init(this);

        progressBar = (ProgressBar) findViewById(R.id.pb1);
        SharedPreferences settings = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        recordarAutomatico = settings.getBoolean("recordarAuto", false);
        if (ConnectionChecker.isConnected(this)) {
            boolean walkon = true;
            // An id of -1 means no installation is known yet, so its data is not fetched.
            if (AppSettings.installationId != -1) {
                cargarInstalacion();
                // The installation task will navigate once it finishes, so no delayed jump is
                // scheduled.
                walkon = false;
            }
            if (recordarAutomatico) {
                // Email and password are read from preferences, URL-encoded and sent with the
                // installation id and a secretKey hashed from it; the password is kept so it can
                // be stored in AppSettings after login.
                savedPassword = settings.getString("PassRecordado", "");
                SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
                String url = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword?idInstalacion=" + AppSettings.installationId +
                        "&email=" + Uri.encode(settings.getString("UsuarioRecordado", "")) + "&password=" + Uri.encode(savedPassword) + "&secretKey=" + hasher.hashIdWithSecret(AppSettings.installationId);
                new LoginTask().execute(url);
            } else {
                if (walkon) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SplashActivity.this, MenuActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, splashDelay);
                }
            }
        } else {
            // Without a connection only this message is shown and no screen follows.
            Toast.makeText(this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are read again each time the screen returns to the foreground.
        AppSettings.init(this);
    }

    private void cargarInstalacion() {
        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
        InstalacionTask iTask = new InstalacionTask();
        String url = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "RecuperarDatosApp/GetDatosInstalacion?idInstalacion=" + AppSettings.installationId + "&secretKey=" + hasher.hashIdWithSecret(AppSettings.installationId);
        iTask.execute(url);
    }

    class InstalacionTask extends AsyncTask<String, Void, String> {
        public InstalacionTask() {
            instalacionRequested = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String fetchResponse(String... urls) {
            return ApiClient.get(urls[0]);
        }

        protected void showInstalacionResult(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            // The result is handed over as it came, null included, and the step completes whatever
            // it held.
            AppSettings.loadServerUrls(result);
            onStepCompleted(Step.DatosInstalacion);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchResponse(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showInstalacionResult(result);
        }
    }

    class LoginTask extends AsyncTask<String, Void, String> {
        public LoginTask() {
            loginRequested = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String fetchResponse(String... urls) {
            return ApiClient.get(urls[0]);
        }

        protected void showLoginResult(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                // A literal null body is treated as a technical problem and leads to the plain
                // menu.
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(SplashActivity.this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(SplashActivity.this, MenuActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ApiResponse apiResponse = new ApiResponse(result);
                    if (apiResponse.loginAllowed) {
                        if (apiResponse.person != null) {
                            // The installation id of the person returned takes the place of the
                            // stored one when they differ.
                            if (AppSettings.installationId != apiResponse.person.installationId) {
                                AppSettings.setInstallationId(apiResponse.person.installationId);
                            }
                            AppSettings.userProfile = apiResponse.person;
                            AppSettings.userPassword = savedPassword;
                            // The login step completes only when a person came back with the
                            // allowed login.
                            onStepCompleted(Step.Persona);
                        }
                    } else {
                        Toast.makeText(SplashActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(SplashActivity.this, MenuActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            } else {
                Toast.makeText(SplashActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(SplashActivity.this, MenuActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchResponse(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showLoginResult(result);
        }
    }
}
