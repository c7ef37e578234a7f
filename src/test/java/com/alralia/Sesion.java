package com.alralia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.alralia.activity.MenuCenterActivity;
import com.alralia.model.ApiResponse;
import com.alralia.model.MenuOption;
import com.alralia.util.AppSettings;
import com.common.net.ApiClient;
import com.alralia.gestores.SecureHasher;
import com.psapp_bodyfactory.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A logged-in person, as LoginActivity leaves the app after a good login, and the way into a
 * screen through its main-menu entry.
 */
public final class Sesion {
    private Sesion() {
    }

    /** Chooses the centre and logs in through the server's login call, as LoginActivity does. */
    public static void entrar(int idInstalacion, String email, String password) {
        // init gives AppSettings back the application that Servidor.reiniciarAjustes cleared,
        // before the centre is set.
        AppSettings.init(RuntimeEnvironment.getApplication());
        AppSettings.setInstallationId(idInstalacion);
        String clave = new SecureHasher(SecureHasher.KeyType.Publica, RuntimeEnvironment.getApplication()).hashIdWithSecret(idInstalacion);
        // Values go into the query unencoded, so the email and password must not contain &, =, #,
        // + or spaces.
        ApiResponse respuesta = new ApiResponse(ApiClient.get("https://localhost:8443/api/login/GetPersonaXEmailPassword?idInstalacion="
                + idInstalacion + "&email=" + email + "&password=" + password + "&secretKey=" + clave));
        if (respuesta.person == null) {
            throw new AssertionError("No se pudo entrar: " + respuesta.message);
        }
        AppSettings.userProfile = respuesta.person;
        AppSettings.userPassword = password;
    }

    /**
     * Opens the main menu, taps the entry that routes to the given key (irDirecto) and returns the
     * screen it starts, created and resumed.
     */
    public static Activity abrirDesdeMenu(String irDirecto) {
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        GridView rejilla = menu.findViewById(R.id.gridView1);
        // The grid's adapter is null until the menu options arrive. Counting its entries before
        // then would throw NullPointerException.
        Servidor.esperar(() -> rejilla.getAdapter() != null);
        for (int i = 0; i < rejilla.getAdapter().getCount(); i++) {
            if (irDirecto.equals(((MenuOption) rejilla.getAdapter().getItem(i)).goDirect)) {
                // The click goes to a fresh cell built by the adapter, not one laid out in the
                // grid. Only a listener the adapter sets on the cell fires, and the grid's
                // item-click listener is not called.
                View celda = rejilla.getAdapter().getView(i, null, rejilla);
                celda.performClick();
                return abrirSiguiente(menu);
            }
        }
        throw new AssertionError("El menú no tiene la entrada " + irDirecto);
    }

    /** The screen that the activity has just started, created and resumed. */
    public static Activity abrirSiguiente(Activity desde) {
        // getNextStartedActivity consumes the intent, so a second call for the same start gives
        // null.
        Intent siguiente = shadowOf(desde).getNextStartedActivity();
        if (siguiente == null) {
            throw new AssertionError("No se abrió ninguna pantalla");
        }
        try {
            // The started intent must name its component explicitly. An implicit intent has a null
            // component and fails here with NullPointerException.
            Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(clase, siguiente).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
