/*
 * Drives the group-class screens through Robolectric against the backend of the Servidor rule,
 * whose JSON data the tests read and change in place. A test logs in with Sesion, opens the screen
 * from the menu and waits for the pager. Helpers then find the current day's page among the
 * pager's ListViews, draw rows, tap them and read dialogs and snackbars. Results are checked both
 * on screen and in the backend's "reservas" array. Because loads arrive later, steps wait with
 * Servidor.esperar, mostly until the pager receives a new adapter.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.activity.ActividadesColectivasActivity;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.ActividadesColectivasPlazasActivity;
import com.alralia.activity.MenuActivity;
import com.alralia.model.ClaseColectiva;
import com.alralia.util.AppSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.psapp_bodyfactory.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Group classes: the timetable, its filters, booking (plain, with credit, with a seat), cancelling, and the public timetable. */
@RunWith(AppRunner.class)
public class ActividadesColectivasTest {
    /**
     * Spanish month names indexed by Calendar.MONTH, which is zero-based, used to build the labels
     * the screens are expected to show.
     */
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
            "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    /**
     * Backend for every test; tests change its data between steps, and later requests from the
     * screen see the change.
     */
    @Rule
    public final Servidor servidor = new Servidor();

    @Test
    public void showsEachDaysClassesWithDayAndWeekLabels() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        // The pager starts with a block of seven days, with today at position 0.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(etiqueta(0), texto(clases, R.id.dia));
        Calendar lunes = dia(0);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 counts the days since
        // Monday: Monday 2 gives 0, Wednesday 4 gives 2 and Sunday 1 gives 6. Subtracting it lands
        // on this week's Monday.
        lunes.add(Calendar.DATE, -((lunes.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Calendar domingo = (Calendar) lunes.clone();
        domingo.add(Calendar.DATE, 6);
        assertEquals("Semana del " + diaMes(lunes) + " al " + diaMes(domingo), texto(clases, R.id.semana));
        int[] botones = {R.id.domingo, R.id.lunes, R.id.martes, R.id.miercoles, R.id.jueves, R.id.viernes, R.id.sabado};
        // The array follows DAY_OF_WEEK order from Sunday, so index DAY_OF_WEEK - 1 is today's
        // button; a Tuesday (3) picks R.id.martes.
        int marcado = botones[dia(0).get(Calendar.DAY_OF_WEEK) - 1];
        for (int boton : botones) {
            // Today's button is drawn in 0xFFFAFAFA and every other one in the letraNavigation
            // color.
            assertEquals(boton == marcado ? 0xFFFAFAFA : clases.getResources().getColor(R.color.letraNavigation),
                    ((TextView) clases.findViewById(boton)).getCurrentTextColor());
        }

        // The classes checked below are tomorrow's.
        derecha(clases);
        View pilates = fila(pager, "Pilates");
        assertEquals("12:00", texto(pilates, R.id.hora));
        assertEquals("Estudio", texto(pilates, R.id.sala));
        assertEquals("Ocupación: 1/1", texto(pilates, R.id.ocupacionTV));
        // A full class, with 1 of 1 places taken, gets a red status background.
        assertEquals(Color.RED, ((ColorDrawable) pilates.findViewById(R.id.fondoEstado).getBackground()).getColor());
        assertEquals(View.VISIBLE, pilates.findViewById(R.id.puedeReservar).getVisibility());
        View bodyPump = fila(pager, "Body Pump");
        // The account already holds a Body Pump booking, so the row shows the booked marker with
        // the green status color.
        assertEquals(View.VISIBLE, bodyPump.findViewById(R.id.marcador).getVisibility());
        assertEquals(0xFF66CC66, ((ColorDrawable) bodyPump.findViewById(R.id.fondoEstado).getBackground()).getColor());
    }

    @Test
    public void movesByDayLoadsTheNextBlockAndRefusesPastDays() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        // Today is the first day offered, so stepping back shows a toast and the day stays the
        // same.
        clases.izquierda(null);
        assertEquals("No se pueden reservar fechas pasadas", ShadowToast.getTextOfLatestToast());
        assertEquals(etiqueta(0), texto(clases, R.id.dia));
        for (int i = 1; i <= 7; i++) {
            derecha(clases);
            assertEquals(etiqueta(i), texto(clases, R.id.dia));
        }
        // Reaching day 7 needs a second block, so the pager grows to 14 pages, with day 7 at
        // position 7.
        assertEquals(14, pager.getAdapter().getCount());
        assertEquals(7, pager.getCurrentItem());

        clases.izquierda(null);
        // (8 - d) % 7 is the number of days to the next Sunday: Sunday 1 gives 0, Monday 2 gives 6
        // and Saturday 7 gives 1. This is therefore the first Sunday on or after day 6, somewhere
        // from day 6 to day 12.
        int domingo = 6 + (8 - dia(6).get(Calendar.DAY_OF_WEEK)) % 7;
        clases.findViewById(R.id.domingo).performClick();
        assertEquals(etiqueta(domingo), texto(clases, R.id.dia));
        clases.findViewById(R.id.lunes).performClick();
        // The Monday button jumps back six days to the Monday of that same week.
        assertEquals(etiqueta(domingo - 6), texto(clases, R.id.dia));
        // Steps on to day 13, the last page of the second block.
        for (int i = domingo - 6; i < 13; i++) {
            derecha(clases);
        }
        // The same rule is applied from day 13. When day 13 is a Wednesday (4), the Sunday is day
        // 17, past the loaded pages, so the tap loads a third block and the pager grows to 21.
        // When day 13 is already a Sunday, the pager stays at 14.
        int siguienteDomingo = 13 + (8 - dia(13).get(Calendar.DAY_OF_WEEK)) % 7;
        clases.findViewById(R.id.domingo).performClick();
        esperarCarga(clases);
        assertEquals(etiqueta(siguienteDomingo), texto(clases, R.id.dia));
        assertEquals(siguienteDomingo > 13 ? 21 : 14, pager.getAdapter().getCount());
    }

    @Test
    public void refreshShowsTheServersChanges() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        derecha(clases);
        // The first stored booking is the one filling Pilates, as the 0/1 read after the refresh
        // shows.
        reservas().remove(0);
        PagerAdapter antes = pager.getAdapter();
        // The refresh builds a new adapter, so a change of adapter instance marks the reload as
        // done.
        clases.onOptionsItemSelected(new RoboMenuItem(R.id.refrescar));
        Servidor.esperar(() -> pager.getAdapter() != antes);
        // After a refresh the screen is back on today.
        assertEquals(etiqueta(0), texto(clases, R.id.dia));
        derecha(clases);
        assertEquals("Ocupación: 0/1", texto(fila(pager, "Pilates"), R.id.ocupacionTV));
    }

    @Test
    public void filtersByGroupingAndActivityAndClearsTheFilter() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        View barra = clases.findViewById(R.id.filtroRL);
        ListView lista = clases.findViewById(R.id.filtroLV);
        // The filter bar stays hidden until the filtrarT item shows it.
        assertEquals(View.GONE, barra.getVisibility());
        clases.onOptionsItemSelected(new RoboMenuItem(R.id.filtrarT));
        assertEquals(View.VISIBLE, barra.getVisibility());

        elegir(clases, R.id.agrupacionBT, "Cuerpo y mente");
        assertEquals("Cuerpo y mente", texto(clases, R.id.agrupacionBT));
        // Only the grouping's classes stay on the shown page.
        assertEquals(List.of("Yoga", "Pilates"), nombres(pager));
        clases.findViewById(R.id.actividadBT).performClick();
        // The activity list opens with "Eliminar filtro", followed only by the activities of the
        // chosen grouping.
        assertEquals(List.of("Eliminar filtro", "Yoga", "Pilates"), opciones(lista));
        // Back closes an open filter list, leaving it INVISIBLE, and does not finish the screen.
        clases.onBackPressed();
        assertEquals(View.INVISIBLE, lista.getVisibility());
        assertFalse(clases.isFinishing());
        elegir(clases, R.id.actividadBT, "Pilates");
        assertEquals(List.of("Pilates"), nombres(pager));

        elegir(clases, R.id.agrupacionBT, "Fuerza");
        assertEquals(List.of("Body Pump", "Body Combat"), nombres(pager));
        // The grouping filter is kept across a refresh.
        PagerAdapter antes = pager.getAdapter();
        clases.onOptionsItemSelected(new RoboMenuItem(R.id.refrescar));
        Servidor.esperar(() -> pager.getAdapter() != antes);
        assertEquals(List.of("Body Pump", "Body Combat"), nombres(pager));
        elegir(clases, R.id.actividadBT, "Body Combat");
        assertEquals(List.of("Body Combat"), nombres(pager));
        // Clearing the activity filter falls back to the grouping filter alone; clearing the
        // grouping then restores the button's prompt and brings back the other groupings' classes.
        elegir(clases, R.id.actividadBT, "Eliminar filtro");
        assertEquals(List.of("Body Pump", "Body Combat"), nombres(pager));
        elegir(clases, R.id.agrupacionBT, "Eliminar filtro");
        assertEquals("SELECCIONE AGRUPACIÓN", texto(clases, R.id.agrupacionBT));
        assertTrue(nombres(pager).containsAll(List.of("Body Pump", "Yoga", "Pilates", "Spinning", "Body Combat")));

        // The filtrar item hides the bar again.
        clases.onOptionsItemSelected(new RoboMenuItem(R.id.filtrar));
        assertEquals(View.GONE, barra.getVisibility());
    }

    @Test
    public void activityFilterAfterARefreshThatDropsTheChosenGrouping() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        elegir(clases, R.id.agrupacionBT, "Fuerza");
        // Every activity is moved to another grouping in the backend, so after the refresh the
        // chosen grouping matches none and the activity list offers only "Eliminar filtro".
        for (JsonElement actividad : servidor.backend().datos().seccion("actividadesColectivas").getAsJsonArray("actividades")) {
            actividad.getAsJsonObject().addProperty("NombreAgrupacion", "Otra");
        }
        PagerAdapter antes = pager.getAdapter();
        clases.onOptionsItemSelected(new RoboMenuItem(R.id.refrescar));
        Servidor.esperar(() -> pager.getAdapter() != antes);
        clases.findViewById(R.id.actividadBT).performClick();
        assertEquals(List.of("Eliminar filtro"), opciones(clases.findViewById(R.id.filtroLV)));
    }

    @Test
    public void booksAPlainClass() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        derecha(clases);
        // The class id is read before booking so that the stored booking of account 501 can be
        // found afterwards.
        int idClase = clase(pager, "Body Combat").id;
        fila(pager, "Body Combat").performClick();
        AlertDialog dialogo = dialogo("Confirmar reserva");
        // The message starts with the class name, a blank line and "Día" with tomorrow's two-digit
        // day of month.
        assertTrue(mensaje(dialogo).startsWith("Body Combat\n\nDía " + new SimpleDateFormat("dd").format(dia(1).getTime())));
        confirmarYEsperar(clases, dialogo);
        snackbar(clases, "Reserva realizada correctamente");
        JsonObject reserva = reservaDe(501, idClase);
        // A class without seats is stored with seat id -1.
        assertEquals(-1, reserva.get("IDPlaza").getAsInt());
        // The reload after the answer shows today again, so the test steps back to tomorrow.
        derecha(clases);
        assertEquals(View.VISIBLE, fila(pager, "Body Combat").findViewById(R.id.marcador).getVisibility());
        // Occupancy now counts the new booking: 1 of 15.
        assertEquals("Ocupación: 1/15", texto(fila(pager, "Body Combat"), R.id.ocupacionTV));
    }

    @Test
    public void bookingWithCreditChecksAndDeductsTheBalance() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        derecha(clases);
        int idClase = clase(pager, "Yoga").id;
        fila(pager, "Yoga").performClick();
        // Confirming this class leads to a second dialog about the available sessions, which
        // appears only after the server answers.
        dialogo("Confirmar reserva").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Servidor.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && mensaje((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Disponibles"));
        AlertDialog sesiones = (AlertDialog) ShadowDialog.getLatestDialog();
        // Account 501 has 7 sessions, and this class takes 1.
        assertEquals("Disponibles 7 sesiones\n\nSe descontará 1 sesión", mensaje(sesiones));
        confirmarYEsperar(clases, sesiones);
        snackbar(clases, "Reserva realizada correctamente");
        // The backend lowers the balance of 501 to 27 and stores the booking with an amount of 4.
        assertEquals(27, servidor.credito(501), 0.001);
        assertEquals(4, reservaDe(501, idClase).get("Importe").getAsDouble(), 0.001);

        // Account 502, with a balance of 0, is refused after the first dialog: a snackbar appears,
        // with no session dialog and no stored booking.
        ActividadesColectivasActivity luis = abrir("luis.martin@correo.test", "Luis2024");
        ViewPager pagerLuis = luis.findViewById(R.id.pager);
        derecha(luis);
        fila(pagerLuis, "Yoga").performClick();
        dialogo("Confirmar reserva").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        snackbar(luis, "No tienes suficiente sesiones para reservar esa clase");
        assertEquals(0, servidor.credito(502), 0.001);
        assertNull(reservaDe(502, idClase));
    }

    @Test
    public void booksAFreeSeatFromTheSeatGrid() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        derecha(clases);
        int idClase = clase(pager, "Spinning").id;
        fila(pager, "Spinning").performClick();
        // A class with seats opens the seat screen instead of a dialog, passing zone 11 and the
        // class id.
        ActividadesColectivasPlazasActivity plazas = (ActividadesColectivasPlazasActivity) Sesion.abrirSiguiente(clases);
        assertEquals(11, plazas.getIntent().getIntExtra("idZona", 0));
        assertEquals(idClase, plazas.getIntent().getIntExtra("idClaseColectiva", 0));
        RecyclerView rejilla = rejilla(plazas);
        // There are six cells. Position 1 is a gap with no seat and is drawn INVISIBLE; of the
        // named seats, only B1 at position 0 shows the booked block.
        assertEquals(6, rejilla.getAdapter().getItemCount());
        String[] nombres = {"B1", null, "B2", "B3", "B4", "B5"};
        for (int i = 0; i < nombres.length; i++) {
            View celda = rejilla.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(nombres[i] == null ? View.INVISIBLE : View.VISIBLE, celda.findViewById(R.id.rl1).getVisibility());
            if (nombres[i] != null) {
                assertEquals(nombres[i], texto(celda, R.id.nombre));
                assertEquals(i == 0 ? View.VISIBLE : View.GONE, celda.findViewById(R.id.block).getVisibility());
            }
        }

        // Tapping the booked B1 only shows a snackbar; tapping the free B4 at position 4 ends the
        // seat screen with its result.
        rejilla.findViewHolderForAdapterPosition(0).itemView.performClick();
        snackbar(plazas, "Esta plaza ya está reservada");
        assertFalse(plazas.isFinishing());
        rejilla.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue(plazas.isFinishing());
        // Robolectric does not hand the result back by itself, so the test passes the seat
        // screen's result code and intent to the class screen. That screen then asks for
        // confirmation, with the zone and seat at the end of the message.
        shadowOf(clases).receiveResult(plazas.getIntent(), shadowOf(plazas).getResultCode(), shadowOf(plazas).getResultIntent());
        AlertDialog dialogo = dialogo("Confirmar reserva");
        assertTrue(mensaje(dialogo).endsWith("Sala de ciclo\n\nB4"));
        confirmarYEsperar(clases, dialogo);
        snackbar(clases, "Reserva realizada correctamente");
        // The chosen seat is stored as seat id 1104.
        assertEquals(1104, reservaDe(501, idClase).get("IDPlaza").getAsInt());
        derecha(clases);
        assertEquals("B4", texto(fila(pager, "Spinning"), R.id.plaza));
    }

    @Test
    public void refusesWhatCantBeBookedWithTheReason() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        derecha(clases);
        fila(pager, "Pilates").performClick();
        // The refusal reason for a full class shows in the snackbar, and no dialog opens.
        snackbar(clases, "La clase está completa");
        assertNull(ShadowDialog.getLatestDialog());

        int idClase = clase(pager, "Spinning").id;
        fila(pager, "Spinning").performClick();
        ActividadesColectivasPlazasActivity plazas = (ActividadesColectivasPlazasActivity) Sesion.abrirSiguiente(clases);
        RecyclerView rejilla = rejilla(plazas);
        // Another account takes seat 1104 in the backend after the grid has loaded. B4 therefore
        // still looks free, and the refusal comes only when the booking is confirmed.
        JsonObject otra = new JsonObject();
        otra.addProperty("IDPersona", 502);
        otra.addProperty("IDPlaza", 1104);
        otra.addProperty("Importe", 0);
        otra.addProperty("IDClaseColectiva", idClase);
        reservas().add(otra);
        rejilla.findViewHolderForAdapterPosition(4).itemView.performClick();
        shadowOf(clases).receiveResult(plazas.getIntent(), shadowOf(plazas).getResultCode(), shadowOf(plazas).getResultIntent());
        confirmarYEsperar(clases, dialogo("Confirmar reserva"));
        snackbar(clases, "Esa plaza ya está reservada");
        assertNull(reservaDe(501, idClase));

        // Account 502 is refused Body Combat, with the reason shown in the snackbar.
        ActividadesColectivasActivity luis = abrir("luis.martin@correo.test", "Luis2024");
        derecha(luis);
        fila(luis.findViewById(R.id.pager), "Body Combat").performClick();
        snackbar(luis, "Esta clase es solo para abonados");
    }

    @Test
    public void cancelsABookedClass() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        derecha(clases);
        int idClase = clase(pager, "Body Pump").id;
        fila(pager, "Body Pump").performClick();
        // Tapping a class the account has booked opens its details; the positive button there
        // cancels the booking.
        AlertDialog detalle = dialogo("Detalles de la reserva");
        assertTrue(mensaje(detalle).startsWith("Body Pump\n\nDía "));
        assertTrue(mensaje(detalle).contains("a las 08:00\n\nSala multiusos"));
        confirmarYEsperar(clases, detalle);
        snackbar(clases, "Reserva anulada correctamente");
        assertNull(reservaDe(501, idClase));
        derecha(clases);
        // The booked marker disappears from the row after the reload.
        assertEquals(View.INVISIBLE, fila(pager, "Body Pump").findViewById(R.id.marcador).getVisibility());

        // A booking that the centre no longer holds can't be cancelled.
        fila(pager, "Body Combat").performClick();
        // Body Combat is booked first, so that its row opens the details dialog on the next tap.
        confirmarYEsperar(clases, dialogo("Confirmar reserva"));
        derecha(clases);
        fila(pager, "Body Combat").performClick();
        AlertDialog otra = dialogo("Detalles de la reserva");
        // The booking is removed from the backend while the details dialog is open, so the cancel
        // is refused.
        reservas().remove(reservaDe(501, clase(pager, "Body Combat").id));
        confirmarYEsperar(clases, otra);
        snackbar(clases, "El centro no ha permitido anular la reserva");
    }

    @Test
    public void publicTimetableBeforeLoggingIn() {
        // This test does not log in. Only the installation id and the chosen centre's name are
        // stored, and the menu's group-class entry then opens the public timetable.
        AppSettings.init(RuntimeEnvironment.getApplication());
        AppSettings.setInstallationId(1001);
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0).edit()
                .putString("CENTROELEGIDOB", "Centro Deportivo Norte").commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.actividadesColectivas).performClick();
        ActividadesColectivasActivityGeneral clases = (ActividadesColectivasActivityGeneral) Sesion.abrirSiguiente(menu);
        ViewPager pager = clases.findViewById(R.id.pager);
        Servidor.esperar(() -> pager.getAdapter() != null);
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(etiqueta(0), texto(clases, R.id.dia));
        clases.izquierda(null);
        // The public timetable refuses a step back from today with its own no-data toast.
        assertEquals("No hay datos para este día", ShadowToast.getTextOfLatestToast());

        clases.derecha(null);
        assertEquals(etiqueta(1), texto(clases, R.id.dia));
        View pilates = fila(pager, "Pilates");
        assertEquals("Ocupación: 1/1", texto(pilates, R.id.ocupacionTV));
        assertEquals(Color.RED, ((ColorDrawable) pilates.findViewById(R.id.fondoEstado).getBackground()).getColor());
        View yoga = fila(pager, "Yoga");
        assertEquals("Ocupación: 0/12", texto(yoga, R.id.ocupacionTV));
        assertEquals(0xFF66CC66, ((ColorDrawable) yoga.findViewById(R.id.fondoEstado).getBackground()).getColor());
        // Rows of the public timetable open no dialog when tapped.
        yoga.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        for (int i = 2; i < 7; i++) {
            clases.derecha(null);
        }
        // The public timetable stops at day 6: one more step only shows the no-data toast and
        // loads no further block.
        clases.derecha(null);
        assertEquals("No hay datos para este día", ShadowToast.getTextOfLatestToast());
        assertEquals(etiqueta(6), texto(clases, R.id.dia));
        clases.findViewById(R.id.lunes).performClick();
        // The Monday button goes back (d + 5) % 7 days from day 6 to the Monday of its week, as in
        // the first test.
        assertEquals(etiqueta(6 - (dia(6).get(Calendar.DAY_OF_WEEK) + 5) % 7), texto(clases, R.id.dia));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void classAndSeatImagesAreCachedByVersion() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        derecha(clases);
        ImageView spinning = fila(pager, "Spinning").findViewById(R.id.imagen);
        // Waits until the centre pixel of Spinning's picture, fetched from the backend, shows that
        // picture's colour.
        Servidor.esperar(() -> color(spinning) == 0xFF1565C0);

        fila(pager, "Spinning").performClick();
        ActividadesColectivasPlazasActivity plazas = (ActividadesColectivasPlazasActivity) Sesion.abrirSiguiente(clases);
        RecyclerView rejilla = rejilla(plazas);
        ImageView bicicleta = rejilla.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imagen);
        // The seat images of the grid load the same way.
        Servidor.esperar(() -> color(bicicleta) == 0xFF546E7A);

        // A new picture under the same version is not fetched again; a new version is.
        JsonObject actividad = servidor.backend().datos().seccion("actividadesColectivas").getAsJsonArray("actividades").get(0).getAsJsonObject();
        // Only the file changes; FechaModificacionImagen stays as it was.
        actividad.addProperty("Imagen", "actividad_zumba.png");
        ActividadesColectivasActivity otra = (ActividadesColectivasActivity) Sesion.abrirDesdeMenu("clasesColectivas");
        ViewPager pagerOtra = otra.findViewById(R.id.pager);
        Servidor.esperar(() -> pagerOtra.getAdapter() != null);
        ImageView cacheada = fila(pagerOtra, "Spinning").findViewById(R.id.imagen);
        // Waits for any picture, then checks that it is still the first one.
        Servidor.esperar(() -> color(cacheada) != 0);
        assertEquals(0xFF1565C0, color(cacheada));
        // A new version value is sent on the next refresh, after which the new picture is fetched
        // and shown.
        actividad.addProperty("FechaModificacionImagen", "2024-06-01T09:00:00");
        PagerAdapter antes = pagerOtra.getAdapter();
        otra.onOptionsItemSelected(new RoboMenuItem(R.id.refrescar));
        Servidor.esperar(() -> pagerOtra.getAdapter() != antes);
        ImageView nueva = fila(pagerOtra, "Spinning").findViewById(R.id.imagen);
        Servidor.esperar(() -> color(nueva) == 0xFFEF6C00);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowReusedForAClassWithItsImageInMemoryKeepsThatImage() {
        ActividadesColectivasActivity clases = abrir("ana.garcia@correo.test", "Ana2024");
        ViewPager pager = clases.findViewById(R.id.pager);
        derecha(clases);
        // Spinning's row lies below the screen, so its image is not loaded yet; Yoga's is. The
        // row asks for Spinning's image, then is reused for Yoga before that download ends.
        Servidor.esperar(() -> color(fila(pager, "Yoga").findViewById(R.id.imagen)) != 0);
        View fila = fila(pager, "Spinning");
        // Passing the Spinning row as convertView rebinds that same View to Yoga.
        pagina(pager).getView(nombres(pager).indexOf("Yoga"), fila, pager);
        Servidor.esperar(() -> color(fila(pager, "Spinning").findViewById(R.id.imagen)) == 0xFF1565C0);
        Servidor.esperar(() -> true);
        // The reused row keeps Yoga's picture and its progress bar stays hidden, even though
        // Spinning's download ended after the reuse.
        assertEquals(0xFF2E7D32, color(fila.findViewById(R.id.imagen)));
        assertEquals(View.GONE, fila.findViewById(R.id.pb1).getVisibility());
    }

    private ActividadesColectivasActivity abrir(String email, String password) {
        // Logs in to installation 1001, opens the screen through the menu entry and returns once
        // the pager has its first adapter.
        Sesion.entrar(1001, email, password);
        ActividadesColectivasActivity clases = (ActividadesColectivasActivity) Sesion.abrirDesdeMenu("clasesColectivas");
        ViewPager pager = clases.findViewById(R.id.pager);
        Servidor.esperar(() -> pager.getAdapter() != null);
        return clases;
    }

    /** Taps "next day" and waits for the block of days it may load. */
    private static void derecha(ActividadesColectivasActivity clases) {
        clases.derecha(null);
        esperarCarga(clases);
    }

    /** The seat grid once loaded, laid out wide enough for all its columns. */
    private static RecyclerView rejilla(ActividadesColectivasPlazasActivity plazas) {
        RecyclerView rejilla = plazas.findViewById(R.id.recycler_view);
        Servidor.esperar(() -> rejilla.getAdapter() != null);
        // Without a measured and laid-out size the RecyclerView binds no cells, and
        // findViewHolderForAdapterPosition would return null.
        rejilla.measure(View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        rejilla.layout(0, 0, 1800, 1200);
        return rejilla;
    }

    /** Waits for the screen's own spinner (rows have one too) to hide: the load it shows has come back. */
    private static void esperarCarga(Activity clases) {
        // The screen's spinner is taken as the last child of the pager's parent; the wait ends
        // once it is GONE or INVISIBLE.
        ViewGroup marco = (ViewGroup) clases.findViewById(R.id.pager).getParent();
        Servidor.esperar(() -> marco.getChildAt(marco.getChildCount() - 1).getVisibility() != View.VISIBLE);
    }

    /** Taps the dialog's positive button and waits for the answer and the reload it brings. */
    private static void confirmarYEsperar(ActividadesColectivasActivity clases, AlertDialog dialogo) {
        ViewPager pager = clases.findViewById(R.id.pager);
        // The adapter is read before the tap, because the reload that follows the server's answer
        // puts a new one in place.
        PagerAdapter antes = pager.getAdapter();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Servidor.esperar(() -> pager.getAdapter() != antes);
    }

    /** Opens the filter list of the button and picks the entry. */
    private static void elegir(ActividadesColectivasActivity clases, int boton, String entrada) {
        clases.findViewById(boton).performClick();
        ListView lista = clases.findViewById(R.id.filtroLV);
        int posicion = opciones(lista).indexOf(entrada);
        // The position is passed as the row id too, and no row View is needed for the click.
        lista.performItemClick(null, posicion, posicion);
        ViewPager pager = clases.findViewById(R.id.pager);
        // Waits until the pager shows a page again after the filter is applied.
        Servidor.esperar(() -> pager.getChildCount() > 0);
    }

    private static List<String> opciones(ListView lista) {
        List<String> opciones = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            opciones.add((String) lista.getAdapter().getItem(i));
        }
        return opciones;
    }

    /** The list of classes of the page shown, or null when the day has none. */
    private static Adapter pagina(ViewPager pager) {
        // The pager keeps neighbouring pages as children too, so the shown page is the ListView
        // whose first class starts on the current item's date, where position n is n days from
        // today. An empty day matches no ListView.
        String fecha = new SimpleDateFormat("yyyy-MM-dd").format(dia(pager.getCurrentItem()).getTime());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ListView) {
                Adapter adapter = ((ListView) pager.getChildAt(i)).getAdapter();
                if (adapter.getCount() > 0 && ((ClaseColectiva) adapter.getItem(0)).horaInicio.startsWith(fecha)) {
                    return adapter;
                }
            }
        }
        return null;
    }

    private static List<String> nombres(ViewPager pager) {
        List<String> nombres = new ArrayList<>();
        Adapter pagina = pagina(pager);
        for (int i = 0; pagina != null && i < pagina.getCount(); i++) {
            nombres.add(((ClaseColectiva) pagina.getItem(i)).nombre);
        }
        return nombres;
    }

    private static ClaseColectiva clase(ViewPager pager, String nombre) {
        return (ClaseColectiva) pagina(pager).getItem(nombres(pager).indexOf(nombre));
    }

    /** The row of the class on the page shown, as its list draws it. */
    private static View fila(ViewPager pager, String nombre) {
        int posicion = nombres(pager).indexOf(nombre);
        assertTrue(nombre + " no está en el día", posicion >= 0);
        // A null convertView makes the adapter build a fresh row on each call, so tests fetch the
        // row again after every reload instead of keeping an old one.
        return pagina(pager).getView(posicion, null, pager);
    }

    private static AlertDialog dialogo(String titulo) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing and must carry the given title in the AppCompat
        // title view.
        assertTrue(dialogo.isShowing());
        assertEquals(titulo, ((TextView) dialogo.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return (AlertDialog) dialogo;
    }

    private static String mensaje(AlertDialog dialogo) {
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the screen's snackbar shows the text. */
    private static void snackbar(Activity activity, String texto) {
        ViewGroup raiz = activity.findViewById(R.id.snackbar);
        Servidor.esperar(() -> {
            // Looks through the children of the R.id.snackbar view for a snackbar text exactly
            // equal to the wanted one.
            for (int i = 0; i < raiz.getChildCount(); i++) {
                TextView mensaje = raiz.getChildAt(i).findViewById(android.support.design.R.id.snackbar_text);
                if (mensaje != null && mensaje.getText().toString().equals(texto)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static int color(ImageView imagen) {
        // Anything other than a BitmapDrawable, or no drawable at all, counts as no picture yet.
        if (!(imagen.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        android.graphics.Bitmap bitmap = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        // The centre pixel, as an ARGB int, tells which test picture is drawn.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private com.google.gson.JsonArray reservas() {
        // This is the backend's live array, so changing it changes what the server answers next.
        return servidor.backend().datos().seccion("actividadesColectivas").getAsJsonArray("reservas");
    }

    /**
     * Returns the first booking of the person for the class, or null when there is none.
     */
    private JsonObject reservaDe(int idPersona, int idClase) {
        for (JsonElement reserva : reservas()) {
            JsonObject r = reserva.getAsJsonObject();
            if (r.get("IDPersona").getAsInt() == idPersona && r.get("IDClaseColectiva").getAsInt() == idClase) {
                return r;
            }
        }
        return null;
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private static Calendar dia(int desdeHoy) {
        // Keeps the current time of day; only the date moves.
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DATE, desdeHoy);
        return dia;
    }

    /** The day label the screens show: dd-Month-yyyy. */
    private static String etiqueta(int desdeHoy) {
        Calendar dia = dia(desdeHoy);
        // The day is zero-padded to two digits, and the month name comes from MESES by the
        // zero-based month index.
        return String.format("%02d-%s-%d", dia.get(Calendar.DAY_OF_MONTH), MESES[dia.get(Calendar.MONTH)], dia.get(Calendar.YEAR));
    }

    private static String diaMes(Calendar dia) {
        return String.format("%02d-%s", dia.get(Calendar.DAY_OF_MONTH), MESES[dia.get(Calendar.MONTH)]);
    }
}
