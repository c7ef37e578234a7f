/*
 * Checks the two things start-up rests on. The first is ApiResponse turning a login answer string
 * into a code, a message, a login flag and a UserProfile. The second is AppSettings filling its
 * static fields from the AppPrefs shared preferences and from a server URL answer. AppSettings
 * keeps everything in static fields, which outlive a test, so every test starts after
 * Servidor.reiniciarAjustes has reset them.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alralia.model.ApiResponse;
import com.alralia.util.AppSettings;
import com.b.a.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** What the start-up jobs rest on: reading the login answer, and the settings kept per installation type. */
@RunWith(AppRunner.class)
public class ArranqueModelosTest {
    /**
     * A complete person record as the login answer carries it. The address comes twice: as one
     * line, and split into street type, name and number, which is what getAddressDetail reads.
     */
    private static final String PERSONA = "{\"IDPersona\":7,\"IDInstalacion\":1002,\"Email\":\"a@b.c\",\"CodigoUsuario\":\"U7\","
            + "\"CodigoCentro\":\"C1\",\"IDTipoDeCliente\":3,\"TipoDeCliente\":\"Abonado\",\"Nombre\":\"Ana\",\"DNI\":\"1Z\","
            + "\"Direccion\":\"C/ Sol 1\",\"Provincia\":\"Madrid\",\"DireccionTipoDeVia\":\"C\",\"DireccionNombreVia\":\"Sol\","
            + "\"DireccionNumero\":\"1\"}";

    private Context contexto;

    @Before
    public void limpiar() throws Exception {
        // The reset has to come first so that no value set by an earlier test leaks into this one.
        Servidor.reiniciarAjustes();
        contexto = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginAnswerGivesThePersonOnlyWithCodeZero() {
        // A JSON null Mensaje comes out as an empty string, not as null.
        ApiResponse bien = new ApiResponse("{\"Codigo\":0,\"Mensaje\":null,\"LoginPermitido\":true,\"Persona\":" + PERSONA + "}");
        assertTrue(bien.loginAllowed);
        assertEquals("", bien.message);
        UserProfile persona = bien.person;
        assertEquals(7, persona.getIdPersona());
        assertEquals(1002, persona.installationId);
        assertEquals(3, persona.getTipoCliente().getId());
        assertEquals("Abonado", persona.getTipoCliente().getValor());
        assertEquals("U7", persona.getUserCode());
        assertEquals("C1", persona.centerCode);
        assertEquals("C/ Sol 1", persona.getAddress());
        assertEquals("Sol", persona.getAddressDetail().getStreetName());

        // A non-zero code keeps the message but leaves person null, even though the JSON holds a
        // full person.
        ApiResponse otroCodigo = new ApiResponse("{\"Codigo\":2,\"Mensaje\":\"No\",\"LoginPermitido\":false,\"Persona\":" + PERSONA + "}");
        assertNull(otroCodigo.person);
        assertEquals("No", otroCodigo.message);

        // Text that is not JSON does not throw. The answer falls back to code -1, no login, and a
        // message that begins with the generic error text.
        ApiResponse roto = new ApiResponse("<html>");
        assertEquals(-1, roto.code);
        assertFalse(roto.loginAllowed);
        assertTrue(roto.message.startsWith("Ha ocurrido un error"));
    }

    @Test
    public void personWithoutStructuredAddressHasNoDetail() {
        // With the street type null, getAddressDetail returns null, although the other person
        // fields still parse.
        ApiResponse respuesta = new ApiResponse("{\"Codigo\":0,\"Mensaje\":null,\"LoginPermitido\":true,\"Persona\":"
                + "{\"IDPersona\":8,\"IDInstalacion\":1,\"DireccionTipoDeVia\":null}}");
        assertNull(respuesta.person.getAddressDetail());
    }

    @Test
    public void settingsFollowTheInstallationType() {
        // commit, not apply, so the values are written before init reads them. Type 0 takes the
        // stored id and name as they are.
        contexto.getSharedPreferences("AppPrefs", 0).edit().putInt("IDInstalacion", 2001).putString("NombreInstalacion", "Triana").commit();
        AppSettings.init(contexto);
        assertEquals(0, AppSettings.installationType);
        assertEquals(2001, AppSettings.installationId);
        assertEquals(-9999, AppSettings.activeId);
        assertEquals("Triana", AppSettings.installationName);

        // installationId is cleared to -1 before each further init so the assertions show that
        // init refilled it. Type 1 gives 1001 even though the preferences still hold 2001, so for
        // that type the stored centre is not what decides.
        AppSettings.installationType = 1;
        AppSettings.installationId = -1;
        AppSettings.init(contexto);
        assertEquals(1001, AppSettings.installationId);
        assertEquals(1001, AppSettings.activeId);

        // Type 2 sets a different active id from the one type 1 sets.
        AppSettings.installationType = 2;
        AppSettings.installationId = -1;
        AppSettings.init(contexto);
        assertEquals(2001, AppSettings.installationId);
        assertEquals(77, AppSettings.activeId);
    }

    @Test
    public void serverUrlsKeepTheLastGoodAnswer() {
        AppSettings.init(contexto);
        // The keys must be spelled exactly as written here for loadServerUrls to find them.
        AppSettings.loadServerUrls("{\"URL_DarDeAlta\":\"https://a/alta\",\"URL_RecordarCotnraseña\":\"https://a/rec\"}");
        assertEquals("https://a/alta", AppSettings.serverUrls.signUpUrl);
        assertEquals("https://a/rec", AppSettings.serverUrls.passwordReminderUrl);

        // A null answer keeps the URLs from the last good answer, while an empty object replaces
        // them with an object whose fields are null.
        AppSettings.loadServerUrls(null);
        assertEquals("https://a/alta", AppSettings.serverUrls.signUpUrl);

        AppSettings.loadServerUrls("{}");
        assertNull(AppSettings.serverUrls.signUpUrl);
    }
}
