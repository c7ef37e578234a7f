/*
 * Exercises the app's push messaging path and the screens it leads to, under Robolectric with a
 * local test server. Tests register the device from the centre menu, then check what reaches the
 * server's notifications section and the shared preferences. Others deliver fake push broadcasts
 * through the app's receiver into its intent service and read the posted notification and its
 * pending intent. The rest drive the web screen's URL building, link handling, back key and menu,
 * and tap outside menu entries to inspect the intent each one starts. Session values are static
 * fields of AppSettings, set through Sesion and sometimes changed by tests directly.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alralia.activity.LoginActivity;
import com.alralia.activity.MenuActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.NotificationActivity;
import com.alralia.activity.SplashActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.gestores.NotificacionManager;
import com.alralia.model.MenuOption;
import com.alralia.util.AppSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.psapp_bodyfactory.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Push registration and messages, the notification screen, the web screen and the menu's outside entries. */
@RunWith(AppRunner.class)
public class NotificacionesTest {
    /**
     * Base page of the portal on the local test server; as the URL assertions show, the web screen
     * appends a query built from the session to it.
     */
    private static final String PORTAL = "https://localhost:8443/portal/Default.aspx";

    /**
     * JUnit rule giving each test the local backend; its data holds the registered devices and
     * also serves as the lock in tocarEntrada.
     */
    @Rule
    public final Servidor servidor = new Servidor();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginRegistersTheDeviceForPushMessages() {
        // Without this package the menu shows a warning toast instead of registering, as the next
        // test shows.
        instalarPlayServices();
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        Robolectric.buildActivity(MenuCenterActivity.class).setup();
        // Loading the menu triggers registration, and the device record reaches the server
        // asynchronously, hence the wait.
        Servidor.esperar(() -> dispositivos().size() == 1);

        JsonObject dispositivo = dispositivos().get(0).getAsJsonObject();
        assertEquals(501, dispositivo.get("IDPersona").getAsInt());
        assertEquals(1001, dispositivo.get("IDInstalacion").getAsInt());
        assertEquals("Android", dispositivo.get("TipoDispositivo").getAsString());
        // The id is saved only after the server call, so its presence is awaited on its own; it
        // must equal the code sent, and the first-registration flag must have been cleared.
        Servidor.esperar(() -> prefs().contains("regIdClaveDeGoogle"));
        assertEquals(dispositivo.get("Codigo").getAsString(), prefs().getString("regIdClaveDeGoogle", null));
        assertFalse(prefs().getBoolean("PRIMERAVWEZREGISTROGCM", true));
    }

    @Test
    public void registrationNeedsPlayServicesAndIsSentOnlyForANewId() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        menuCargado();
        // First menu load without Play Services gives a toast and makes no server call.
        assertEquals("Necesitas la aplicación Google Play Services para recibir notificaciones", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        menuCargado();
        assertNull("the warning shows once", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dispositivos().size());

        instalarPlayServices();
        menuCargado();
        Servidor.esperar(() -> dispositivos().size() == 1);
        String codigo = dispositivos().get(0).getAsJsonObject().get("Codigo").getAsString();
        // Removing the record lets the next load show whether anything was sent again.
        dispositivos().remove(0);
        menuCargado();
        assertEquals("the same id is not sent again", 0, dispositivos().size());

        // A different stored id makes the current one count as new, so the next load sends it
        // again with the same code as before.
        prefs().edit().putString("regIdClaveDeGoogle", "idAnterior").commit();
        menuCargado();
        Servidor.esperar(() -> dispositivos().size() == 1);
        assertEquals(codigo, dispositivos().get(0).getAsJsonObject().get("Codigo").getAsString());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensItsText() {
        // recibir returns notification id 1; the message's title and alert extras become its title
        // and text.
        Notification notificacion = recibir(mensaje("Personalizada").putExtra("idTexto", "71"));
        assertEquals("Horario de verano", notificacion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Novedades en tu centro", notificacion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The intent saved in the PendingIntent is what a tap would start; starting the screen
        // with it shows the message's title.
        Intent toque = shadowOf(notificacion.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), toque.getComponent().getClassName());
        NotificationActivity pantalla = Robolectric.buildActivity(NotificationActivity.class, toque).setup().get();
        assertEquals("Horario de verano", ((TextView) pantalla.findViewById(R.id.titulo)).getText().toString());
        // Its text is loaded before the test ends, so no late answer reaches the next test.
        Servidor.esperar(() -> ((TextView) pantalla.findViewById(R.id.body)).getText().length() > 0);
    }

    @Test
    public void theMessageTipoChoosesTheScreenItOpens() {
        // tipo "Automatica" opens the login screen.
        Intent toque = shadowOf(recibir(mensaje("Automatica")).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), toque.getComponent().getClassName());

        // tipo "Web" opens the web screen, and its "ir" extra becomes the notificacion parameter
        // of the portal URL.
        toque = shadowOf(recibir(mensaje("Web").putExtra("ir", "Reservas.aspx")).contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), toque.getComponent().getClassName());
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, toque).setup().get();
        // The query is URL-encoded, so the @ of the email appears as %40.
        assertEquals(PORTAL + "?idInstalacion=1001&email=ana.garcia%40correo.test&contrasenia=Ana2024&notificacion=Reservas.aspx",
                shadowOf((WebView) web.findViewById(R.id.webkit)).getLastLoadedUrl());

        // A message of another type (here, messages deleted on the server) shows nothing.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared so that the count below reflects only this delivery.
        nm.cancelAll();
        entregar(mensaje("Personalizada").putExtra("message_type", "deleted_messages"));
        // The release of the latest wake lock marks the end of handling; only then can the absence
        // of a notification be checked.
        Servidor.esperar(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void notificationScreenShowsTheServersTextAndHomeGoesToTheSplash() {
        // The screen fetches the body for idTexto 72 from the server while the title comes from
        // the extra.
        NotificationActivity pantalla = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("title", "Cierre por obras").putExtra("idTexto", "72")).setup().get();
        TextView cuerpo = pantalla.findViewById(R.id.body);
        Servidor.esperar(() -> cuerpo.getText().length() > 0);
        assertEquals("La sala de musculación estará cerrada el lunes 3 de junio por obras de mejora.", cuerpo.getText().toString());

        // The home item starts the splash screen and finishes this one.
        pantalla.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(SplashActivity.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pantalla.isFinishing());

        // With the backend stopped the fetch fails, and the NoRecuperadoElMensaje toast appears
        // instead of a body.
        servidor.backend().stop();
        Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("title", "Cierre por obras").putExtra("idTexto", "72")).setup();
        Servidor.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.NoRecuperadoElMensaje), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webScreenLoadsThePortalOrTheGivenPage() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        // Without extras, the portal URL carries the centre id, email and password from the
        // session.
        assertEquals(PORTAL + "?idInstalacion=1001&email=ana.garcia%40correo.test&contrasenia=Ana2024",
                urlCargada(new Intent(app, WebViewActivity.class)));
        // An & in the password shows that it is encoded as %26; with tipoRedireccion 1, the ir
        // extra is added as the notificacion parameter.
        AppSettings.userPassword = "Ana&2024";
        assertEquals(PORTAL + "?idInstalacion=1001&email=ana.garcia%40correo.test&contrasenia=Ana%262024&notificacion=Pagos.aspx",
                urlCargada(new Intent(app, WebViewActivity.class).putExtra("tipoRedireccion", 1).putExtra("ir", "Pagos.aspx")));

        // A menu entry holding a full URL loads that URL as it is, without the session query.
        Activity noticias = Sesion.abrirDesdeMenu("https://localhost:8443/portal/Noticias.aspx");
        assertEquals("https://localhost:8443/portal/Noticias.aspx",
                shadowOf((WebView) noticias.findViewById(R.id.webkit)).getLastLoadedUrl());
    }

    @Test
    public void webScreenFollowsLinksGoesBackAndDisconnects() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();
        WebView vista = web.findViewById(R.id.webkit);
        // Each loaded page is pushed into the shadow's history by hand, so the back key below
        // finds a page to return to.
        shadowOf(vista).pushEntryToHistory(shadowOf(vista).getLastLoadedUrl());
        // Returning true means the app handles the portal link itself, loading it in the same
        // view, and the page keeps the Android bridge.
        assertTrue(shadowOf(vista).getWebViewClient().shouldOverrideUrlLoading(vista, "https://localhost:8443/portal/Reservas.aspx"));
        assertEquals("https://localhost:8443/portal/Reservas.aspx", shadowOf(vista).getLastLoadedUrl());
        assertNotNull(shadowOf(vista).getJavascriptInterface("Android"));
        shadowOf(vista).pushEntryToHistory(shadowOf(vista).getLastLoadedUrl());

        KeyEvent atras = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries, the first back press goes back once and keeps the screen open.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, atras);
        assertEquals(1, shadowOf(vista).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, atras);
        assertTrue("back past the first page closes it", web.isFinishing());

        web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();
        vista = web.findViewById(R.id.webkit);
        // The portal's Login.aspx?salir=1 link finishes the screen instead of loading.
        shadowOf(vista).getWebViewClient().shouldOverrideUrlLoading(vista, "https://localhost:8443/portal/Login.aspx?salir=1");
        assertTrue("the portal's login link closes it", web.isFinishing());

        web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();
        // A PopupMenu supplies a real Menu to inflate into, so the disconnect item can be found
        // and selected; selecting it starts MenuActivity and finishes the web screen.
        Menu barra = new PopupMenu(web, web.findViewById(R.id.webkit)).getMenu();
        web.onCreateOptionsMenu(barra);
        web.onOptionsItemSelected(barra.findItem(R.id.desconectar));
        assertEquals(MenuActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void anOutsidePageGetsNoBridge() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();
        WebView vista = web.findViewById(R.id.webkit);
        shadowOf(vista).pushEntryToHistory(shadowOf(vista).getLastLoadedUrl());
        // A link to another host loads without the Android bridge, so that page cannot call into
        // the app.
        shadowOf(vista).getWebViewClient().shouldOverrideUrlLoading(vista, "https://otro.example/pagina.html");
        assertNull(shadowOf(vista).getJavascriptInterface("Android"));
        shadowOf(vista).pushEntryToHistory(shadowOf(vista).getLastLoadedUrl());
        // Back on the portal's page, the page has its bridge again.
        web.goBack();
        assertNotNull(shadowOf(vista).getJavascriptInterface("Android"));
    }

    @Test
    public void outsideMenuEntriesOpenTheirSitesAndApps() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        // Centre 5272's menu holds these two entries, and each opens its site through the data URI
        // of the intent.
        assertEquals("http://neofit.info/inicio/login_externo/U501/MN01", tocarEntrada(5272, "neofit").getDataString());
        assertEquals("http://www.aplifitplay.com/es", tocarEntrada(5272, "aplifit").getDataString());

        // With the target app absent, the entry shows the appnoisntalada toast and opens the app's
        // store page with ACTION_VIEW on a market URI.
        Intent tienda = tocarEntrada(5212, "mywellness");
        assertEquals(app.getString(R.string.appnoisntalada), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("market://details?id=com.technogym.viding", tienda.getDataString());

        // Registering a launcher activity for the package makes the entry start that app directly,
        // here from centre 9242's menu.
        ComponentName mywellness = new ComponentName("com.technogym.viding", "com.technogym.viding.Inicio");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mywellness);
        IntentFilter lanzador = new IntentFilter(Intent.ACTION_MAIN);
        lanzador.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mywellness, lanzador);
        assertEquals(mywellness, tocarEntrada(9242, "mywellness").getComponent());
    }

    /** Opens the main menu, shown for the centre once its call has gone out, taps the entry and returns the intent it starts. */
    private Intent tocarEntrada(int idInstalacion, String irDirecto) {
        // The session's own centre id is kept so it can be restored once the menu has loaded.
        MenuCenterActivity menu;
        int propia = AppSettings.installationId;
        synchronized (servidor.backend().datos()) {
            // The server answers the menu call for the own centre only after the test has set the other one.
            menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
            AppSettings.installationId = idInstalacion;
        }
        GridView rejilla = menu.findViewById(R.id.gridView1);
        Servidor.esperar(() -> rejilla.getAdapter() != null);
        // Restored only after the grid has its adapter, so later steps and tests use the session's
        // own centre again.
        AppSettings.installationId = propia;
        // Finds the first option whose goDirect equals irDirecto, clicks a view the adapter builds
        // for it and returns the intent the click started.
        for (int i = 0; i < rejilla.getAdapter().getCount(); i++) {
            if (irDirecto.equals(((MenuOption) rejilla.getAdapter().getItem(i)).goDirect)) {
                View celda = rejilla.getAdapter().getView(i, null, rejilla);
                celda.performClick();
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        // Reached only when no option matches.
        throw new AssertionError("El menú no tiene la entrada " + irDirecto);
    }

    /**
     * Builds the web screen for the intent and returns the URL its WebView loaded last.
     */
    private String urlCargada(Intent intent) {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.webkit)).getLastLoadedUrl();
    }

    /**
     * Opens the centre menu and waits for its grid adapter, that is, for the menu call to finish;
     * push registration runs as part of this load.
     */
    private void menuCargado() {
        GridView rejilla = Robolectric.buildActivity(MenuCenterActivity.class).setup().get().findViewById(R.id.gridView1);
        Servidor.esperar(() -> rejilla.getAdapter() != null);
    }

    /**
     * Builds a push broadcast with the RECEIVE action and the app's package as category, plus
     * fixed title and alert extras; tipo picks the screen a tap opens.
     */
    private Intent mensaje(String tipo) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "Horario de verano").putExtra("alert", "Novedades en tu centro").putExtra("tipo", tipo);
    }

    /** Hands the message to the app's receiver and runs the service it starts. */
    private void entregar(Intent mensaje) {
        // Idling the main looper runs the receiver, which must start GCMIntentService; the
        // service's command is then run by hand.
        app.sendBroadcast(mensaje);
        shadowOf(Looper.getMainLooper()).idle();
        Intent servicio = shadowOf(app).getNextStartedService();
        // Fails the test if the receiver started any other service.
        assertEquals(NotificacionManager.GCMIntentService.class.getName(), servicio.getComponent().getClassName());
        Robolectric.buildService(NotificacionManager.GCMIntentService.class, servicio).create().startCommand(0, 1);
    }

    /**
     * Cancels earlier notifications before delivering, so a stale notification with id 1 cannot
     * satisfy the wait.
     */
    private Notification recibir(Intent mensaje) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        entregar(mensaje);
        Servidor.esperar(() -> shadowOf(nm).getNotification(1) != null);
        return shadowOf(nm).getNotification(1);
    }

    /**
     * Registers a package named like Play Services with the shadow package manager, which lets the
     * app's check pass.
     */
    private void instalarPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /**
     * Same preferences file in which the app stores the push id and the first-registration flag.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Device records the server received, read live from the backend data; tests remove entries
     * from this array directly.
     */
    private JsonArray dispositivos() {
        return servidor.backend().datos().seccion("notificaciones").getAsJsonArray("dispositivos");
    }
}
