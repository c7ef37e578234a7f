/*
 * Holds process-wide installation settings in static fields. init must run before the other
 * methods because it stores the Context they use for shared preferences and the toast. init fills
 * the installation type, chain code and base URL from app resources and restores the name and id
 * from the "AppPrefs" preferences. It then derives activeId from the installation type. Each field
 * is loaded only while it still holds its sentinel (-1 or null), so a later init keeps values
 * already set in memory.
 */
package com.alralia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.model.MenuOption;
import com.alralia.model.ServerUrls;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {
    /**
     * -1 marks a value that is not yet loaded. init reads this sentinel to decide whether to load.
     */
    public static int installationType = -1;
    public static int chainCode = -1;
    public static String baseUrl = null;
    public static int activeId = 0;
    public static int installationId = -1;
    public static String installationName = null;
    public static String userPassword = null;
    public static com.b.a.UserProfile userProfile = null;
    public static List<MenuOption> menuOptions;
    public static ServerUrls serverUrls;

    private static Context appContext;

    /**
     * Updates the field and persists it under "IDInstalacion". commit writes synchronously, so a
     * later init in a new process reads this id back for types 0 and 2.
     */
    public static void setInstallationId(int id) {
        installationId = id;
        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("IDInstalacion", installationId);
        editor.commit();
    }

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // Only the first Context passed in is kept.
        if (appContext == null) {
            appContext = context;
        }
        if (installationType == -1) {
            installationType = appContext.getResources().getInteger(R.integer.Tipo_Instalacion);
        }
        if (chainCode == -1) {
            chainCode = appContext.getResources().getInteger(R.integer.Codigo_Cadena);
        }
        if (baseUrl == null) {
            baseUrl = appContext.getResources().getString(R.string.url_base);
        }
        if (prefs.contains("NombreInstalacion") && installationName == null) {
            installationName = prefs.getString("NombreInstalacion", "");
        }
        // Type 0 sets activeId to -9999, type 1 uses the resource installation id, and type 2 uses
        // the chain code. For example, type 2 with chain code 8 gives activeId 8. Any other type
        // leaves activeId at its previous value, initially 0.
        switch (installationType) {
            case 0:
                if (prefs.contains("IDInstalacion") && installationId == -1) {
                    installationId = prefs.getInt("IDInstalacion", -1);
                }
                activeId = -9999;
                break;
            case 1:
                if (installationId == -1) {
                    installationId = appContext.getResources().getInteger(R.integer.ID_Instalacion);
                }
                activeId = installationId;
                break;
            case 2:
                if (prefs.contains("IDInstalacion") && installationId == -1) {
                    installationId = prefs.getInt("IDInstalacion", -1);
                }
                activeId = chainCode;
                break;
        }
    }

    /**
     * Parses the server URL JSON. If either key is missing or the text is malformed, serverUrls
     * becomes an empty ServerUrls. A null argument leaves serverUrls unchanged and shows a
     * no-connection toast.
     */
    public static void loadServerUrls(String json) {
        if (json != null) {
            try {
                JSONObject joReturn = new JSONObject(json);

                ServerUrls serverUrls = new ServerUrls();
                serverUrls.signUpUrl = joReturn.getString("URL_DarDeAlta");
                serverUrls.passwordReminderUrl = joReturn.getString("URL_RecordarCotnraseña");
                // Published only after both keys are read, so a failed parse never leaves a
                // half-filled object in place.
                AppSettings.serverUrls = serverUrls;
            } catch(JSONException je) { AppSettings.serverUrls = new ServerUrls(); }
        }
        else
            Toast.makeText(appContext, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
    }

    /**
     * Mirrors setInstallationId for the name, which init restores from "NombreInstalacion".
     */
    public static void setInstallationName(String name) {
        installationName = name;
        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NombreInstalacion", installationName);
        editor.commit();
    }
}
