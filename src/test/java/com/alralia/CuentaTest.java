/*
 * Tests the account screen and the access log, each opened through Sesion as its menu entry would
 * be, against the backend held by the Servidor rule. The account tests read the person record
 * straight from the backend's data, so each save is checked twice: on screen through the snackbar
 * text, and in what was stored. Which fields can be edited is decided by the centre's permissions
 * answer, which arrives before the fields are filled. The access log tests move between months
 * with izquierda and derecha, and wait for the progress bar before reading each page.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.activity.AccesosActivity;
import com.alralia.activity.MiCuentaActivity;
import com.alralia.util.AppSettings;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.psapp_bodyfactory.R;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My account and the access log, from their menu entries, against the stand-in server. */
@RunWith(AppRunner.class)
public class CuentaTest {
    @Rule
    public final Servidor servidor = new Servidor();

    /**
     * Returns the record the backend serves, found in the personas table by IDPersona. Tests read
     * it after a save and change it before a screen loads.
     */
    private JsonObject persona(int id) {
        return servidor.backend().datos().buscar("personas", "IDPersona", id);
    }

    /** Logs in and opens my account from the menu, its fields filled once the permissions came. */
    private MiCuentaActivity abrirCuenta(int idInstalacion, String email, String password) {
        // The fields fill only after the permissions answer has arrived, which the progress bar
        // going away marks.
        Sesion.entrar(idInstalacion, email, password);
        MiCuentaActivity cuenta = (MiCuentaActivity) Sesion.abrirDesdeMenu("miCuenta");
        Servidor.esperar(() -> cuenta.progressBar.getVisibility() != View.VISIBLE);
        return cuenta;
    }

    private static EditText campo(Activity a, int id) {
        return a.findViewById(id);
    }

    private static void escribir(Activity a, int id, String texto) {
        campo(a, id).setText(texto);
    }

    /** Taps Save and waits for the answer; returns the snackbar shown. */
    private static String guardar(MiCuentaActivity cuenta) {
        // guardar is the Save handler, called here with a null view.
        cuenta.guardar(null);
        Servidor.esperar(() -> cuenta.progressBar.getVisibility() != View.VISIBLE);
        return snackbar(cuenta);
    }

    /** The text of the snackbar last shown on the screen, or null. */
    private static String snackbar(Activity a) {
        // An always-true condition lets pending work run once before the views are read.
        Servidor.esperar(() -> true);
        TextView ultimo = null;
        // Several snackbars can be stacked in the container, so the loop keeps the last child that
        // has a snackbar text.
        ViewGroup raiz = a.findViewById(R.id.snackbar);
        for (int i = 0; i < raiz.getChildCount(); i++) {
            TextView texto = raiz.getChildAt(i).findViewById(android.support.design.R.id.snackbar_text);
            if (texto != null) {
                ultimo = texto;
            }
        }
        return ultimo == null ? null : ultimo.getText().toString();
    }

    /** The day the picker has selected, as year-month(from 0)-day. */
    private static String elegido(DatePickerDialog picker) throws Exception {
        // The selected day object has no getters for these parts, so getDeclaredField and
        // setAccessible read its year, month and day fields.
        Object dia = picker.getSelectedDay();
        StringBuilder fecha = new StringBuilder();
        for (String campo : new String[]{"year", "month", "day"}) {
            Field f = dia.getClass().getDeclaredField(campo);
            f.setAccessible(true);
            fecha.append(fecha.length() == 0 ? "" : "-").append(f.get(dia));
        }
        return fecha.toString();
    }

    private static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void myAccountShowsThePersonAndLocksWhatTheCentreForbids() {
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        assertEquals("Ana", campo(cuenta, R.id.nombreEt).getText().toString());
        assertEquals("García López", campo(cuenta, R.id.apellidosEt).getText().toString());
        // The birth date is shown as day-month-year.
        assertEquals("12-04-1985", ((TextView) cuenta.findViewById(R.id.fechaTV)).getText().toString());
        assertTrue(cuenta.femaleRadioButton.isChecked());
        assertEquals("Madrid", cuenta.provinceSpinner.getSelectedItem());
        assertEquals("Calle", cuenta.streetTypeSpinner.getSelectedItem());
        // The stored bank string is split across four boxes and joined with bars here so that one
        // assertion covers them all.
        assertEquals("ES91|2100|04|18450200051332", campo(cuenta, R.id.entidad).getText() + "|" + campo(cuenta, R.id.oficina).getText()
                + "|" + campo(cuenta, R.id.dc).getText() + "|" + campo(cuenta, R.id.cuentaEt).getText());
        // Centre 1001 forbids the DNI only.
        assertTrue(campo(cuenta, R.id.nombreEt).isFocusable());
        // A forbidden field is made unfocusable, and clicking it only shows the refusal snackbar.
        assertFalse(campo(cuenta, R.id.dniEt).isFocusable());
        campo(cuenta, R.id.dniEt).performClick();
        assertEquals(texto(R.string.NoPermitirCambiarDato), snackbar(cuenta));
        // Nothing touched, nothing sent.
        assertEquals(texto(R.string.NoDetectadoCambiosDatos), guardar(cuenta));
    }

    @Test
    public void theCentresPermissionsLockAddressBirthDateEmailAndBank() {
        // Centre 2001 locks the address, the e-mail and its repeat, the bank boxes and the DNI,
        // while the phone stays editable.
        MiCuentaActivity cuenta = abrirCuenta(2001, "carmen.sanchez@correo.test", "Carmen2024");
        for (int id : new int[]{R.id.direccionEt, R.id.emailEt, R.id.verificarEmailEt, R.id.entidad, R.id.cuentaEt, R.id.dniEt}) {
            assertFalse(campo(cuenta, id).isFocusable());
        }
        assertTrue(campo(cuenta, R.id.telefonoEt).isFocusable());
        // A locked birth date opens no picker, so nothing is found under the picker's tag.
        cuenta.findViewById(R.id.fechaTV).performClick();
        assertEquals(texto(R.string.NoPermitirCambiarDato), snackbar(cuenta));
        assertNull(cuenta.getSupportFragmentManager().findFragmentByTag(texto(R.string.SeleccionarFecha)));
    }

    @Test
    public void aBadPermissionsAnswerShowsTheErrorAndNoAnswerLocksTheDate() {
        // Dropping EditarNick from the first permissions entry makes that answer unreadable.
        // dataLoaded stays false and the fields stay empty.
        servidor.backend().datos().seccion("cuenta").getAsJsonArray("permisos").get(0).getAsJsonObject().remove("EditarNick");
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        assertEquals(texto(R.string.ProblemaCargaDatosPersonales), ShadowToast.getTextOfLatestToast());
        assertFalse(cuenta.dataLoaded);
        assertEquals("", campo(cuenta, R.id.nombreEt).getText().toString());

        // With no permissions entry at all, the screen reports a server problem and treats the
        // date as locked.
        servidor.backend().datos().seccion("cuenta").getAsJsonArray("permisos").remove(0);
        MiCuentaActivity sinPermisos = (MiCuentaActivity) Sesion.abrirDesdeMenu("miCuenta");
        Servidor.esperar(() -> sinPermisos.progressBar.getVisibility() != View.VISIBLE);
        assertEquals(texto(R.string.problemaRespuestaServidor), ShadowToast.getTextOfLatestToast());
        sinPermisos.findViewById(R.id.fechaTV).performClick();
        assertEquals(texto(R.string.NoPermitirCambiarDato), snackbar(sinPermisos));
    }

    @Test
    public void saveSendsOnlyChangedFieldsAndASecondLoginSeesThem() {
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        // The mobile box is emptied and the new e-mail is not repeated in its check box, so
        // neither is sent. Index 29 selects the province checked below.
        escribir(cuenta, R.id.nombreEt, "Ana María");
        escribir(cuenta, R.id.telefonoEt, "910000002");
        escribir(cuenta, R.id.movilEt, "");
        escribir(cuenta, R.id.emailEt, "ana.nueva@correo.test");
        cuenta.provinceSpinner.setSelection(29);
        assertEquals(texto(R.string.CambiosRealizados), guardar(cuenta));
        assertEquals("Ana María", persona(501).get("Nombre").getAsString());
        assertEquals("910000002", persona(501).get("Telefono").getAsString());
        assertEquals("Málaga", persona(501).get("Provincia").getAsString());
        // Empty fields and an e-mail its check box doesn't repeat are not sent.
        assertEquals("600111222", persona(501).get("Movil").getAsString());
        assertEquals("ana.garcia@correo.test", persona(501).get("Email").getAsString());
        // A successful save also updates the in-memory profile.
        assertEquals("Ana María", AppSettings.userProfile.getFirstName());
        // Saved again, the same values (the province's accent too) are no change.
        assertEquals(texto(R.string.NoDetectadoCambiosDatos), guardar(cuenta));

        // A fresh login reads back what the backend stored.
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        assertEquals("Ana María", AppSettings.userProfile.getFirstName());
        assertEquals("Málaga", AppSettings.userProfile.getProvince());
    }

    @Test
    public void passwordChangesOnlyWhenBothBoxesMatchAndAreNotThePlaceholder() {
        // A remembered password makes the box show eight asterisks. Saving with that placeholder
        // left in place is not a change.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .edit().putString("PassRecordado", "Ana2024").commit();
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        assertEquals("********", campo(cuenta, R.id.contrasenaEt).getText().toString());
        assertEquals(texto(R.string.NoDetectadoCambiosDatos), guardar(cuenta));
        escribir(cuenta, R.id.contrasenaEt, "Nueva2025");
        escribir(cuenta, R.id.confirmarContrasenaEt, "Nueva2026");
        // Two different boxes are not a change either. Only a matching pair is sent.
        assertEquals(texto(R.string.NoDetectadoCambiosDatos), guardar(cuenta));
        escribir(cuenta, R.id.confirmarContrasenaEt, "Nueva2025");
        assertEquals(texto(R.string.CambiosRealizados), guardar(cuenta));
        assertEquals("Nueva2025", persona(501).get("Password").getAsString());
        Sesion.entrar(1001, "ana.garcia@correo.test", "Nueva2025");
        // Sesion.entrar fails with an AssertionError when a login is refused, so catching it
        // proves the old password is rejected. Reaching the throw means the old password still
        // logged in.
        try {
            Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
            throw new IllegalStateException("The old password still logs in");
        } catch (AssertionError esperado) {
            // refused
        }
    }

    @Test
    public void theAddressPanelRebuildsTheAddressLineThatIsSaved() {
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        View panel = cuenta.findViewById(R.id.direccionExtendida);
        // The address panel starts hidden.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Clicking the address line opens the panel, filled from the stored street name.
        campo(cuenta, R.id.direccionEt).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Mayor", campo(cuenta, R.id.nombreViaEt).getText().toString());
        // Index 0 is the street type whose code and label appear in the saved record below.
        cuenta.streetTypeSpinner.setSelection(0);
        escribir(cuenta, R.id.nombreViaEt, "de la Paz");
        escribir(cuenta, R.id.numeroET, "12");
        // Back closes the panel before it would close the screen, and rebuilds the line from type,
        // name, number, floor and door. Parts left empty still add their separating space, hence
        // the trailing spaces.
        cuenta.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("Avenida de la Paz 12 2 B  ", campo(cuenta, R.id.direccionEt).getText().toString());
        assertEquals(texto(R.string.CambiosRealizados), guardar(cuenta));
        JsonObject ana = persona(501);
        // The structured parts and the rebuilt line are all stored.
        assertEquals("AV|de la Paz|12|2|Avenida de la Paz 12 2 B  ", ana.get("DireccionTipoDeVia").getAsString() + "|"
                + ana.get("DireccionNombreVia").getAsString() + "|" + ana.get("DireccionNumero").getAsString() + "|"
                + ana.get("DireccionPiso").getAsString() + "|" + ana.get("Direccion").getAsString());
    }

    @Test
    public void birthDateIsPickedFromTheStoredDateAndSaved() throws Exception {
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        // The picker is added as a fragment tagged with the SeleccionarFecha text. The wait lets
        // that transaction run before the lookup.
        cuenta.findViewById(R.id.fechaTV).performClick();
        Servidor.esperar(() -> true);
        DatePickerDialog picker = (DatePickerDialog) cuenta.getSupportFragmentManager().findFragmentByTag(texto(R.string.SeleccionarFecha));
        // The picker counts months from 0, so the stored month shows one lower.
        assertEquals("1985-3-12", elegido(picker));
        // Years run from 1910 to the current year.
        assertEquals(1910, picker.getMinYear());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getMaxYear());
        // onDayOfMonthSelected followed by done does what a user's choice would. The screen shows
        // day-month-year, and the save stores a date-time at midnight.
        picker.onDayOfMonthSelected(1990, Calendar.MARCH, 5);
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        assertEquals("05-03-1990", ((TextView) cuenta.findViewById(R.id.fechaTV)).getText().toString());
        assertEquals(texto(R.string.CambiosRealizados), guardar(cuenta));
        assertEquals("1990-03-05T00:00:00", persona(501).get("FechaDeNacimiento").getAsString());
    }

    @Test
    public void withNoStoredBirthDateThePickerOpensOnToday() throws Exception {
        // A JSON null birth date leaves the text empty and opens the picker on today, again with
        // the month counted from 0.
        persona(501).add("FechaDeNacimiento", JsonNull.INSTANCE);
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        assertEquals("", ((TextView) cuenta.findViewById(R.id.fechaTV)).getText().toString());
        cuenta.findViewById(R.id.fechaTV).performClick();
        Servidor.esperar(() -> true);
        DatePickerDialog picker = (DatePickerDialog) cuenta.getSupportFragmentManager().findFragmentByTag(texto(R.string.SeleccionarFecha));
        Calendar hoy = Calendar.getInstance();
        assertEquals(hoy.get(Calendar.YEAR) + "-" + hoy.get(Calendar.MONTH) + "-" + hoy.get(Calendar.DAY_OF_MONTH),
                elegido(picker));
    }

    @Test
    public void anEmptyStoredBirthDateLeavesTheOtherFieldsFilled() {
        // An empty string, unlike null, must not stop the remaining fields from filling.
        persona(501).addProperty("FechaDeNacimiento", "");
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        assertEquals("", ((TextView) cuenta.findViewById(R.id.fechaTV)).getText().toString());
        assertEquals("Madrid", cuenta.provinceSpinner.getSelectedItem());
    }

    @Test
    public void aChangeTheServerRefusedIsSentAgainByTheNextSave() {
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        // Moving the stored person to another installation makes the server refuse the save. The
        // change stays pending and goes out with the next save once the installation matches
        // again.
        persona(501).addProperty("IDInstalacion", 1002);
        escribir(cuenta, R.id.nombreEt, "Ana María");
        assertEquals(texto(R.string.NoRealizadosCambios), guardar(cuenta));
        persona(501).addProperty("IDInstalacion", 1001);
        assertEquals(texto(R.string.CambiosRealizados), guardar(cuenta));
        assertEquals("Ana María", persona(501).get("Nombre").getAsString());
    }

    @Test
    public void theBankBoxesMoveOnAndJoinIntoTheAccount() {
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        // Typing the digits in each box moves focus to the next box. The four boxes are saved
        // joined into one string without separators.
        campo(cuenta, R.id.entidad).requestFocus();
        escribir(cuenta, R.id.entidad, "2100");
        assertTrue(campo(cuenta, R.id.oficina).hasFocus());
        escribir(cuenta, R.id.oficina, "0418");
        assertTrue(campo(cuenta, R.id.dc).hasFocus());
        escribir(cuenta, R.id.dc, "45");
        assertTrue(campo(cuenta, R.id.cuentaEt).hasFocus());
        escribir(cuenta, R.id.cuentaEt, "0200051332");
        assertEquals(texto(R.string.CambiosRealizados), guardar(cuenta));
        assertEquals("21000418450200051332", persona(501).get("Banco").getAsString());
    }

    @Test
    public void theBackItemLeavesMyAccount() {
        MiCuentaActivity cuenta = abrirCuenta(1001, "ana.garcia@correo.test", "Ana2024");
        // The atras item in the options menu finishes the screen.
        shadowOf(cuenta).clickMenuItem(R.id.atras);
        assertTrue(cuenta.isFinishing());
    }

    /**
     * pb1 stays visible while a month's accesses load.
     */
    private static AccesosActivity esperarAccesos(AccesosActivity accesos) {
        Servidor.esperar(() -> accesos.findViewById(R.id.pb1).getVisibility() != View.VISIBLE);
        return accesos;
    }

    private static String mes(AccesosActivity accesos) {
        return ((TextView) accesos.findViewById(R.id.dia)).getText().toString();
    }

    @Test
    public void theAccessLogShowsTheLatestMonthWithAccesses() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        AccesosActivity accesos = esperarAccesos((AccesosActivity) Sesion.abrirDesdeMenu("accesso"));
        // The first page is the most recent month that has accesses, labelled as month name, a
        // dash and the year.
        assertEquals("Mayo-2024", mes(accesos));
        ListView lista = accesos.findViewById(R.id.listView1);
        assertEquals(3, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(0, null, lista);
        // Each row shows date, time and message.
        assertEquals("03/05/2024 08:15 Entrada", ((TextView) fila.findViewById(R.id.fecha)).getText() + " "
                + ((TextView) fila.findViewById(R.id.hora)).getText() + " " + ((TextView) fila.findViewById(R.id.mensaje)).getText());
        assertEquals(View.GONE, accesos.findViewById(R.id.noaccesos).getVisibility());
    }

    @Test
    public void theArrowsWaitForAFirstAnswer() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        // With the backend stopped no month ever loads. The arrows do nothing until one has, so
        // the label stays empty.
        servidor.backend().stop();
        AccesosActivity accesos = esperarAccesos(Robolectric.buildActivity(AccesosActivity.class).setup().get());
        accesos.izquierda(null);
        accesos.derecha(null);
        assertEquals("", mes(accesos));
    }

    @Test
    public void theArrowsStepMonthsAcrossTheYearAndShowEmptyMonths() {
        Sesion.entrar(1001, "luis.martin@correo.test", "Luis2024");
        AccesosActivity accesos = esperarAccesos((AccesosActivity) Sesion.abrirDesdeMenu("accesso"));
        ListView lista = accesos.findViewById(R.id.listView1);
        assertEquals("Enero-2024", mes(accesos));
        assertEquals(2, lista.getAdapter().getCount());
        // Stepping left from the first month of the year crosses into the previous year's last
        // month.
        accesos.izquierda(null);
        esperarAccesos(accesos);
        assertEquals("Diciembre-2023", mes(accesos));
        assertEquals(1, lista.getAdapter().getCount());
        // Two steps right reach a month with no accesses, where the noaccesos text shows and the
        // list is hidden.
        accesos.derecha(null);
        esperarAccesos(accesos);
        accesos.derecha(null);
        esperarAccesos(accesos);
        assertEquals("Febrero-2024", mes(accesos));
        assertEquals(View.VISIBLE, accesos.findViewById(R.id.noaccesos).getVisibility());
        assertEquals(View.GONE, lista.getVisibility());
    }
}
