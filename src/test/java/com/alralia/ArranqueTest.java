/*
 * Drives the start-up screens with Robolectric, from the launcher intent through the splash,
 * centre choice, first-time panel and login to the main menu grid. Each test runs against the
 * backend the Servidor rule holds. Screens pass state through the AppPrefs shared preferences and
 * the static AppSettings fields, so tests seed preferences with commit before building an
 * activity. Server answers come back asynchronously, so any assertion that depends on one first
 * waits through Servidor.esperar. Sesion.entrar and Sesion.abrirDesdeMenu give a logged-in session
 * and open menu entries without going through the login screen.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.LoginActivity;
import com.alralia.activity.MenuActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.SplashActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.model.MenuOption;
import com.alralia.util.AppSettings;
import com.psapp_bodyfactory.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start-up jobs, from the launcher to the main menu, against the stand-in server. */
@RunWith(AppRunner.class)
public class ArranqueTest {
    /**
     * The rule owns the backend for each test. entrarWithTheServerUnreachableAsksOnce stops it
     * through backend() partway through a test.
     */
    @Rule
    public final Servidor servidor = new Servidor();

    /** As SplashActivity leaves the settings before any other screen opens. */
    @Before
    public void arrancado() {
        // Fills the static settings from the preferences before any screen is built, as the splash
        // would.
        AppSettings.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The file name must match the one the app's screens and
     * AppSettings.init read.
     */
    private static SharedPreferences preferencias() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0);
    }

    /**
     * peekNextStartedActivity only looks, so the wait sees the intent without using it up.
     * getNextStartedActivity then removes it, so a later call sees only activities started after
     * this one.
     */
    private static Intent siguiente(Activity pantalla) {
        Servidor.esperar(() -> shadowOf(pantalla).peekNextStartedActivity() != null);
        return shadowOf(pantalla).getNextStartedActivity();
    }

    @Test
    public void launcherStartsTheSplashWhichGoesToTheCentreChoice() {
        // The launch intent comes from the manifest, so this checks that the splash is the
        // declared entry point.
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), lanzador.getComponent().getClassName());
        // setup takes the splash through create, start and resume. Finding pb1 shows its layout
        // was inflated.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, lanzador).setup().get();
        assertNotNull(splash.findViewById(R.id.pb1));
        // With no automatic login saved, the splash ends on the centre chooser.
        assertEquals(MenuActivity.class.getName(), siguiente(splash).getComponent().getClassName());
    }

    @Test
    public void splashWithAutomaticLoginGoesStraightToTheMainMenu() {
        // An automatic login flag plus a remembered user and password make the splash log in
        // without any screen input.
        preferencias().edit().putBoolean("recordarAuto", true).putInt("IDInstalacion", 1001)
                .putString("UsuarioRecordado", "ana.garcia@correo.test").putString("PassRecordado", "Ana2024").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent menu = siguiente(splash);
        assertEquals(MenuCenterActivity.class.getName(), menu.getComponent().getClassName());
        // LogeoAutomatico tells the main menu that it was reached without the login screen.
        assertTrue(menu.getBooleanExtra("LogeoAutomatico", false));
        assertEquals(501, AppSettings.userProfile.getIdPersona());
        assertEquals("Ana2024", AppSettings.userPassword);
        // The server URLs were loaded during this start, with the saved installation id in the
        // sign-up link.
        assertTrue(AppSettings.serverUrls.signUpUrl.contains("Alta.aspx?idInstalacion=1001"));
    }

    @Test
    public void centreIsChosenByProvinceAndRemembered() {
        // entrar stays invisible until a centre has been chosen. pb1 turning invisible marks the
        // province list as loaded.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Spinner provincias = menu.findViewById(R.id.provinciaSp);
        ListView lista = menu.findViewById(R.id.listView1);
        View entrar = menu.findViewById(R.id.entrar);
        assertEquals(View.INVISIBLE, entrar.getVisibility());
        Servidor.esperar(() -> menu.findViewById(R.id.pb1).getVisibility() == View.INVISIBLE);

        // Choosing a province fills the centre list from the server, so the wait needs both an
        // adapter and the expected count.
        provincias.setSelection(40);
        Servidor.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 3);
        assertEquals("Centro Deportivo Nervión", ((TextView) lista.getAdapter().getView(1, null, lista)).getText().toString());

        // Clicking a centre that is still in development only shows a toast, and installationId
        // stays at -1.
        lista.getAdapter().getView(1, null, lista).performClick();
        assertEquals("Aplicación En desarrollo", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, AppSettings.installationId);

        // A usable centre sets installationId and stores its name under CENTROELEGIDOB. The label
        // puts the word Centro in front of the name, which is why the word appears twice.
        lista.getAdapter().getView(0, null, lista).performClick();
        assertEquals(2001, AppSettings.installationId);
        assertEquals("Centro Deportivo Triana", preferencias().getString("CENTROELEGIDOB", null));
        assertEquals("Centro Centro Deportivo Triana", ((TextView) menu.findViewById(R.id.centro)).getText().toString());
        assertEquals(View.VISIBLE, entrar.getVisibility());
        // The chooser panel rl1 is hidden once the choice is saved, and cambiarCentro shows it
        // again.
        Servidor.esperar(() -> menu.findViewById(R.id.rl1).getVisibility() == View.GONE);

        menu.findViewById(R.id.cambiarCentro).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.rl1).getVisibility());

        // A fresh MenuActivity reads the saved choice, so the centre survives the screen being
        // rebuilt.
        MenuActivity otraVez = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("Centro Centro Deportivo Triana", ((TextView) otraVez.findViewById(R.id.centro)).getText().toString());
        assertEquals(2001, AppSettings.installationId);
    }

    @Test
    public void entrarShowsTheFirstTimePanelOnceThenTheLogin() {
        // Seeding both keys makes entrar usable without going through the province list.
        preferencias().edit().putInt("IDInstalacion", 1001).putString("CENTROELEGIDOB", "Centro Deportivo Norte").commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View preguntas = menu.findViewById(R.id.rlPreguntas);

        // The first press of entrar shows the first-time panel instead of the login.
        menu.findViewById(R.id.entrar).performClick();
        Servidor.esperar(() -> preguntas.getVisibility() == View.VISIBLE);

        menu.findViewById(R.id.darDeAlta).performClick();
        Intent alta = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), alta.getComponent().getClassName());
        // WebViewActivity gets the page in the ir extra, with tipoRedireccion 2. The URL carries
        // the installation id.
        assertEquals(2, alta.getIntExtra("tipoRedireccion", -1));
        assertEquals("https://localhost:8443/portal/Alta.aspx?idInstalacion=1001", alta.getStringExtra("ir"));
        // The handler is called directly with a null view, since only the intent it starts is
        // checked.
        menu.recordarContrasena(null);
        assertEquals("https://localhost:8443/portal/RecordarContrasena.aspx?idInstalacion=1001",
                shadowOf(menu).getNextStartedActivity().getStringExtra("ir"));

        // Going on to the login hides the panel. A second entrar then goes straight to the login,
        // so the panel shows only once.
        menu.findViewById(R.id.irAlLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, preguntas.getVisibility());

        menu.findViewById(R.id.entrar).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, preguntas.getVisibility());

        // Group classes are open without logging in.
        menu.findViewById(R.id.actividadesColectivas).performClick();
        assertEquals(ActividadesColectivasActivityGeneral.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Back asks before leaving. The negative button only closes the dialog.
        menu.onBackPressed();
        android.app.AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(salir.isShowing());
        salir.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Servidor.esperar(() -> !salir.isShowing());
    }

    @Test
    public void entrarWithTheServerUnreachableAsksOnce() {
        // The backend is stopped only after the province list has loaded, so the request that
        // fails is the one entrar makes.
        preferencias().edit().putInt("IDInstalacion", 1001).commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Servidor.esperar(() -> menu.findViewById(R.id.pb1).getVisibility() == View.INVISIBLE);
        servidor.backend().stop();
        int avisos = ShadowToast.shownToastCount();
        menu.findViewById(R.id.entrar).performClick();
        Servidor.esperar(() -> ShadowToast.shownToastCount() > avisos);
        // Waiting 1.5 seconds after the first toast shows that no retry produces a second warning.
        long hasta = System.currentTimeMillis() + 1500;
        Servidor.esperar(() -> System.currentTimeMillis() > hasta);
        assertEquals(avisos + 1, ShadowToast.shownToastCount());
        // Nothing was loaded, so serverUrls is still null.
        assertNull(AppSettings.serverUrls);
    }

    @Test
    public void loginRemembersTheTogglesAndOpensTheMainMenu() {
        // Only the installation is seeded, so the login screen opens with nothing remembered.
        preferencias().edit().putInt("IDInstalacion", 1001).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText usuario = login.findViewById(R.id.usuario);
        EditText clave = login.findViewById(R.id.password);
        ((ToggleButton) login.findViewById(R.id.user)).setChecked(true);
        ((ToggleButton) login.findViewById(R.id.auto)).setChecked(true);
        ((ToggleButton) login.findViewById(R.id.verpass)).setChecked(true);
        // With verpass on, the password variation bit is cleared so the text is visible. The
        // toggle's state is stored in the preferences straight away.
        assertEquals(0, clave.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertTrue(preferencias().getBoolean("recordarVerPass", false));

        // The surrounding spaces are trimmed before the name is stored.
        usuario.setText(" ana.garcia@correo.test ");
        clave.setText("Mal");
        login.entrar(null);
        // A wrong password keeps the user on the screen, shows the error toast and sets no
        // profile.
        Servidor.esperar(() -> "El e-mail o la contraseña no son correctos".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppSettings.userProfile);

        clave.setText("Ana2024");
        login.entrar(null);
        // The right password opens the main menu.
        assertEquals(MenuCenterActivity.class.getName(), siguiente(login).getComponent().getClassName());
        assertEquals(501, AppSettings.userProfile.getIdPersona());
        // The user and auto toggles store the name and the automatic login. The password toggle
        // stayed off, so recordarPass is false.
        assertEquals("ana.garcia@correo.test", preferencias().getString("UsuarioRecordado", null));
        assertTrue(preferencias().getBoolean("recordarAuto", false));
        assertFalse(preferencias().getBoolean("recordarPass", true));

        // A new login screen refills the remembered user but leaves the password empty.
        LoginActivity otraVez = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ana.garcia@correo.test", ((EditText) otraVez.findViewById(R.id.usuario)).getText().toString());
        assertEquals("", ((EditText) otraVez.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void loginRefusedWithoutAppAccessAndDiagnosticsForTheFixedUser() {
        // Installation 1002 holds a user who is refused app access.
        preferencias().edit().putInt("IDInstalacion", 1002).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText("sin.acceso@correo.test");
        ((EditText) login.findViewById(R.id.password)).setText("Nada2024");
        login.entrar(null);
        Servidor.esperar(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Su usuario no tiene acceso"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login stores an empty string as the remembered password.
        assertEquals("", preferencias().getString("PassRecordado", null));

        ((EditText) login.findViewById(R.id.usuario)).setText("fitnovainfo");
        ((EditText) login.findViewById(R.id.password)).setText("fitnovainfo1");
        // A fixed diagnostic user and password fill infotext with version data and the active id
        // instead of logging in, and the text must not contain the SECRET_KEY string.
        login.entrar(null);
        TextView info = login.findViewById(R.id.infotext);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString().contains("Version app: 1.0\nVersion api: /api/\nVersion code: 1"));
        assertTrue(info.getText().toString().contains("App fitnova: 77"));
        assertFalse(info.getText().toString().contains(login.getString(R.string.SECRET_KEY)));
    }

    @Test
    public void mainMenuRoutesEachEntry() {
        // Logs in directly, so the menu is built with a session already in AppSettings.
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        GridView rejilla = menu.findViewById(R.id.gridView1);
        Servidor.esperar(() -> rejilla.getAdapter() != null);
        // Each pair is an entry's goDirect key and the simple name of the activity its tap starts,
        // in grid order. The last key is a URL, which opens in the web view.
        String[][] esperado = {{"reservas", "ReservasActivity"}, {"servicios", "ServiciosActivity"},
                {"clasesColectivas", "ActividadesColectivasActivity"}, {"pagosPendientes", "PagosActivity"},
                {"credito", "CreditoActivity"}, {"miCuenta", "MiCuentaActivity"}, {"accesso", "AccesosActivity"},
                {"https://localhost:8443/portal/Noticias.aspx", "WebViewActivity"}};
        assertEquals(esperado.length, rejilla.getAdapter().getCount());
        Intent web = null;
        for (int i = 0; i < esperado.length; i++) {
            MenuOption entrada = (MenuOption) rejilla.getAdapter().getItem(i);
            assertEquals(esperado[i][0], entrada.goDirect);
            // Popping each intent as it is checked means the next pass reads the intent for the
            // next entry.
            rejilla.getAdapter().getView(i, null, rejilla).performClick();
            web = shadowOf(menu).getNextStartedActivity();
            assertEquals("com.alralia.activity." + esperado[i][1], web.getComponent().getClassName());
        }
        // After the loop, web holds the news entry's intent.
        assertEquals(2, web.getIntExtra("tipoRedireccion", -1));
        assertEquals("https://localhost:8443/portal/Noticias.aspx", web.getStringExtra("ir"));

        assertEquals("AccesosActivity", Sesion.abrirDesdeMenu("accesso").getClass().getSimpleName());
    }

    @Test
    public void upClosesAScreenAndDesconectarLeavesTheMainMenu() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        Activity accesos = Sesion.abrirDesdeMenu("accesso");
        // Up (android.R.id.home) finishes the screen.
        shadowOf(accesos).clickMenuItem(android.R.id.home);
        assertTrue(accesos.isFinishing());

        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        // desconectar goes back to the centre chooser and finishes the main menu.
        shadowOf(menu).clickMenuItem(R.id.desconectar);
        assertEquals(MenuActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void mainMenuAddsTheMatchesEntryForItsCentre() {
        // Installation 9900 gets an extra Partidos entry added as the last cell.
        Sesion.entrar(9900, "pablo.romero@correo.test", "Pablo2024");
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        GridView rejilla = menu.findViewById(R.id.gridView1);
        Servidor.esperar(() -> rejilla.getAdapter() != null);
        MenuOption ultima = (MenuOption) rejilla.getAdapter().getItem(rejilla.getAdapter().getCount() - 1);
        assertEquals("Partidos", ultima.name);
        assertEquals(R.drawable.partidos, ultima.imageResId);
        rejilla.getAdapter().getView(rejilla.getAdapter().getCount() - 1, null, rejilla).performClick();
        assertEquals("com.alralia.activity.PartidosActivity", shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
