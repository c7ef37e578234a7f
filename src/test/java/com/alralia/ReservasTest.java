/*
 * Runs the court-booking and service screens end to end under Robolectric. Each test logs a client
 * in through Sesion and opens a main-menu entry. It then taps through the list, detail, search
 * form, free slots, zones and confirm screen, and checks both the views and the JSON the Servidor
 * rule holds. After each tap that starts a request, the helpers at the bottom wait on a view
 * condition with Servidor.esperar, because the screens answer asynchronously. The server-state
 * helpers read and edit the rule's JSON sections directly, so a test can book a zone behind the
 * app's back or change a price before paying.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alralia.activity.ReservasActivity;
import com.alralia.activity.ServiciosActivity;
import com.alralia.activity.TPVActivity;
import com.b.a.a.PaymentRequest;
import com.b.a.a.TpvOperacion;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.common.net.ApiClient;
import com.psapp_bodyfactory.R;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Court bookings (ReservasActivity) and services (ServiciosActivity) from their main-menu
 * entries, against the stand-in server. The seed data books Ana's courts and services in June
 * 2030, so the searches go to that month.
 */
@RunWith(AppRunner.class)
public class ReservasTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule; every
     * server-state helper below reaches the data through this field.
     */
    @Rule
    public final Servidor servidor = new Servidor();

    @Test
    public void listsMyBookingsOpensOneAndCancelsIt() {
        Activity pantalla = abrir(1001, "ana.garcia@correo.test", "Ana2024", "reservas");
        // The past booking, the cancelled one and Luis's aren't listed.
        assertEquals(2, lista(pantalla).getAdapter().getItemCount());
        // Row labels join the activity name and the start hour; the hour part depends on the start
        // being readable (see the next test).
        assertEquals("Pádel - Hora: 18:00", texto(fila(pantalla, 0), R.id.actividad));

        fila(pantalla, 0).performClick();
        // The detail fragment has no list, so its descripcion view appearing marks that the row's
        // detail has loaded.
        Servidor.esperar(() -> pantalla.findViewById(R.id.descripcion) != null);
        assertEquals("Hora: 18:00 - 19:30", texto(pantalla, R.id.hora));
        assertEquals("Pista de pádel 1", texto(pantalla, R.id.zona));
        // The add button stays hidden while a detail is shown and comes back with the list after
        // the cancellation.
        assertEquals(View.INVISIBLE, pantalla.findViewById(R.id.fab).getVisibility());

        pulsarTexto(pantalla, "Anular reserva");
        AlertDialog dialogo = dialogo();
        assertEquals("Se le han devuelto 13.50 € de crédito", texto(dialogo.getWindow().getDecorView(), android.R.id.message));
        cerrar(dialogo, pantalla);
        // Closing the result dialog reloads the list, which now holds only the tennis booking.
        assertEquals(1, lista(pantalla).getAdapter().getItemCount());
        assertEquals("Tenis - Hora: 10:00", texto(fila(pantalla, 0), R.id.actividad));
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.fab).getVisibility());
        // The server keeps the cancelled booking and changes its state rather than deleting it.
        assertEquals("Anulada", reserva(9001).get("Estado").getAsString());
        // The 13.50 € refund is added to the 31 € the member starts with (the credit option below
        // shows 31.0€), giving 44.5.
        assertEquals(44.5, servidor.credito(501), 0.001);

        // Cancelling the last one leaves the no-bookings text, and Back leaves the screen
        // rather than bringing a cancelled booking back.
        anular(pantalla, 0);
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.noReservas).getVisibility());
        // After the last cancellation the fragment container holds no fragment, so Back has
        // nothing to pop and finishes the activity.
        assertEquals(0, ((ViewGroup) pantalla.findViewById(R.id.fl1)).getChildCount());
        pantalla.onBackPressed();
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void aBookingWhoseStartCantBeReadIsListedWithoutItsDay() {
        // Drops the seconds from the first booking's start, a form the list then fails to parse.
        reserva(9001).addProperty("FechaHoraInicio", "2030-06-17T18:00");
        Activity pantalla = abrir(1001, "ana.garcia@correo.test", "Ana2024", "reservas");
        assertEquals("", texto(fila(pantalla, 0), R.id.fechaInicio));
        // With no readable start, both the day and the " - Hora: ..." suffix are left out, but the
        // row is still listed and kept first.
        assertEquals("Pádel", texto(fila(pantalla, 0), R.id.actividad));
        assertEquals("Tenis - Hora: 10:00", texto(fila(pantalla, 1), R.id.actividad));
        fila(pantalla, 0).performClick();
        Servidor.esperar(() -> pantalla.findViewById(R.id.descripcion) != null);
        // The detail still opens from such a row and fills the zone.
        assertEquals("Pista de pádel 1", texto(pantalla, R.id.zona));
    }

    @Test
    public void withoutBookingsShowsTheTextAndTheFormOffersTheActivitiesOfTheClientType() {
        // This member of another centre has no bookings at all.
        Activity pantalla = abrir(2001, "carmen.sanchez@correo.test", "Carmen2024", "reservas");
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.noReservas).getVisibility());
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.fab).getVisibility());
        // The activity spinner lists only the activities with prices for this member's client
        // type.
        assertEquals(2, actividades(pantalla).getAdapter().getCount());
        // Back from the form brings the text and the button back.
        pantalla.onBackPressed();
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.noReservas).getVisibility());
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.fab).getVisibility());

        // Frontón has prices only for subscribers (client type 1); Luis is type 2.
        Spinner deLuis = actividades(abrir(1001, "luis.martin@correo.test", "Luis2024", "reservas"));
        // The third item is Tenis, so Frontón is missing from this client's list.
        assertEquals(3, deLuis.getAdapter().getCount());
        assertEquals("Tenis", deLuis.getAdapter().getItem(2));
    }

    @Test
    public void searchListsFreeSlotsThenTheirZonesThenOpensTheConfirmScreen() {
        Activity pantalla = abrir(1001, "ana.garcia@correo.test", "Ana2024", "reservas");
        // Opens the form without choosing an activity, so the search is refused with a toast.
        actividades(pantalla);
        pantalla.findViewById(R.id.botonBuscarReservas).performClick();
        assertEquals("Elige una actividad antes de buscar", ShadowToast.getTextOfLatestToast());
        // The add button stays hidden while the form is shown.
        assertEquals(View.INVISIBLE, pantalla.findViewById(R.id.fab).getVisibility());

        buscar(pantalla, "Pádel", 17, 17);
        // The slots screen repeats the chosen activity as its header.
        assertEquals("Pádel", texto(pantalla, R.id.actividad));
        // 17:30 to 18:30 has both courts taken (Ana's and Luis's bookings at 18:00), so it's left out.
        assertEquals("17:00", texto(fila(pantalla, 0), R.id.fechaInicio));
        assertEquals("Zonas libres: 2", texto(fila(pantalla, 0), R.id.zonasLibres));
        assertEquals("19:00", texto(fila(pantalla, 1), R.id.fechaInicio));
        assertEquals("Zonas libres: 1", texto(fila(pantalla, 1), R.id.zonasLibres));

        // Row 1 is the 19:00 slot, which has one free zone.
        fila(pantalla, 1).performClick();
        esperarZonas(pantalla);
        assertEquals(1, lista(pantalla).getAdapter().getItemCount());
        assertEquals("Pista de pádel 2", texto(fila(pantalla, 0), R.id.zona));
        fila(pantalla, 0).performClick();
        // Tapping a zone loads the confirm screen, which starts with the shortest duration.
        esperarCarga(pantalla);
        assertEquals("Hora: 19:00 - 20:00", texto(pantalla, R.id.hora));
        assertEquals("Zona: Pista de pádel 2", texto(pantalla, R.id.zona));

        // Back walks the screens back: the slots, the form, the list with its button.
        for (int i = 0; i < 3; i++) {
            // Servidor.esperar with an always-true condition lets queued work run once before the
            // next Back.
            pantalla.onBackPressed();
            Servidor.esperar(() -> true);
        }
        // The list is back with its two bookings, not reloaded empty.
        assertEquals(2, lista(pantalla).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void preCheckShowsTheServerReasonWhenTheZoneWasTakenMeanwhile() {
        Activity pantalla = abrir(1001, "ana.garcia@correo.test", "Ana2024", "reservas");
        actividades(pantalla);
        buscar(pantalla, "Tenis", 18, 11);
        fila(pantalla, 0).performClick();
        esperarZonas(pantalla);
        // A booking is slipped into the only free tennis court between listing the zones and
        // tapping one, so the server's pre-check finds it taken.
        otraReserva(111, "2030-06-18T11:00:00", "2030-06-18T12:00:00");
        fila(pantalla, 0).performClick();
        esperarCarga(pantalla);
        assertEquals("No queda tiempo libre en Pista de tenis 1 a esa hora", ShadowToast.getTextOfLatestToast());
        // The duration spinner is absent, which shows the confirm screen was never built.
        assertNull(pantalla.findViewById(R.id.duracionesSp));
    }

    @Test
    public void totalFollowsTheDurationAndTheExtrasWithTheMandatoryOnesLocked() {
        // Second slot of a search from 19:00 on the 17th, which the hour text shows to be the
        // 19:30 slot, first zone.
        Activity pantalla = confirmar("Pádel", 17, 19, 1, 0);
        Spinner duraciones = pantalla.findViewById(R.id.duracionesSp);
        // Two durations are offered; the hour text shows one as 60 minutes and the other as 90.
        assertEquals(2, duraciones.getAdapter().getCount());
        assertEquals("Hora: 19:30 - 20:30", texto(pantalla, R.id.hora));
        assertEquals("10.0€", texto(pantalla, R.id.precioTotalTv));

        RecyclerView articulos = pantalla.findViewById(R.id.fl1).findViewById(R.id.recycler_view);
        // Row 1 is a mandatory extra: it starts ticked and its checkbox is disabled.
        CheckBox luz = articulos.getChildAt(1).findViewById(R.id.cb);
        assertTrue(luz.isChecked());
        assertFalse(luz.isEnabled());
        // Tapping the locked row only shows the toast; the tick stays.
        articulos.getChildAt(1).performClick();
        assertEquals("Este suplemento es obligatorio", ShadowToast.getTextOfLatestToast());
        assertTrue(luz.isChecked());

        articulos.getChildAt(0).performClick();
        // Ticking the first extra adds 3.0 €, from 10.0 to 13.0.
        assertEquals("13.0€", texto(pantalla, R.id.precioTotalTv));
        duraciones.setSelection(1);
        Servidor.esperar(() -> true);
        assertEquals("Hora: 19:30 - 21:00", texto(pantalla, R.id.hora));
        // The 90-minute option raises the total to 16.5, and unticking drops it by 3.0 to 13.5, so
        // the extra costs the same at either duration.
        assertEquals("16.5€", texto(pantalla, R.id.precioTotalTv));
        articulos.getChildAt(0).performClick();
        assertEquals("13.5€", texto(pantalla, R.id.precioTotalTv));
    }

    @Test
    public void payingWithCreditBooksAtOnceAndTheListReloadsWithTheBooking() {
        Activity pantalla = confirmar("Pádel", 17, 19, 1, 0);
        // The confirm button opens a list dialog of payment methods; the test reads it, then
        // dismisses it so pagarCon can open it again.
        pantalla.findViewById(R.id.button).performClick();
        // Ana may pay by card, PayPal, credit or at the centre; she has no bonus for pádel.
        ListView opciones = dialogo().getListView();
        assertEquals(4, opciones.getAdapter().getCount());
        // The credit option shows the current balance of 31.0€; the label has no accent, which is
        // why pagarCon matches "credito".
        assertEquals("Pagar con credito: 31.0€", opciones.getAdapter().getItem(2));
        dialogo().dismiss();

        pagarCon(pantalla, "credito");
        AlertDialog resultado = dialogo();
        // 31 € minus the 10 € total leaves 21.
        assertEquals("Pagada con crédito. Le quedan 21.00 €", texto(resultado.getWindow().getDecorView(), android.R.id.message));
        cerrar(resultado, pantalla);
        assertEquals(3, lista(pantalla).getAdapter().getItemCount());
        // The new 19:30 booking sits between the two existing ones, at row 1.
        assertEquals("Pádel - Hora: 19:30", texto(fila(pantalla, 1), R.id.actividad));
        JsonObject reserva = reserva(9006);
        assertEquals(2, reserva.get("TipoDePago").getAsInt());
        // The end is the start plus the default 60-minute duration.
        assertEquals("2030-06-17T20:30:00", reserva.get("FechaHoraFin").getAsString());
        assertEquals(21, servidor.credito(501), 0.001);

        // With 9 € left, a 10 € booking is refused.
        servidor.gastar(501, 1001, 12);
        Activity otra = confirmar("Pádel", 17, 19, 1, 0);
        pagarCon(otra, "credito");
        AlertDialog rechazo = dialogo();
        assertEquals("No tiene crédito suficiente: le quedan 9.00 €", texto(rechazo.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void bonusSessionsPayOnlyWithoutExtrasAndFreeCourtsBookWithoutAsking() {
        // Tennis on the 18th from 12:00, first slot and first zone.
        Activity pantalla = confirmar("Tenis", 18, 12, 0, 0);
        RecyclerView articulos = pantalla.findViewById(R.id.fl1).findViewById(R.id.recycler_view);
        // Ticks the first extra, which bonus payment refuses.
        articulos.getChildAt(0).performClick();
        pantalla.findViewById(R.id.button).performClick();
        // The bonus option is the fourth item and shows the 3 sessions the seed data holds for
        // this activity.
        assertEquals("Pagar con bonos: 3 sesiones", dialogo().getListView().getAdapter().getItem(3));
        dialogo().dismiss();
        pagarCon(pantalla, "bonos");
        assertEquals("Los artículos no se pueden pagar con bonos", ShadowToast.getTextOfLatestToast());
        // No booking 9006 means the refused payment created nothing on the server.
        assertNull(reserva(9006));

        // Unticking the extra lets the bonus payment through.
        articulos.getChildAt(0).performClick();
        pagarCon(pantalla, "bonos");
        cerrar(dialogo(), pantalla);
        assertEquals(3, reserva(9006).get("TipoDePago").getAsInt());
        // One session is used, leaving 2 under the activity's key in the bonos object.
        assertEquals(2, saldo(501).getAsJsonObject("bonos").get("12").getAsInt());

        Activity fronton = confirmar("Frontón", 19, 10, 0, 0);
        fronton.findViewById(R.id.button).performClick();
        // A free court is booked directly, with no payment dialog, so the test only waits for the
        // load.
        esperarCarga(fronton);
        assertEquals("Reserva gratuita", texto(dialogo().getWindow().getDecorView(), android.R.id.message));
        assertEquals(5, reserva(9007).get("TipoDePago").getAsInt());
    }

    @Test
    public void aDoubleTapOnConfirmSendsOneBooking() {
        Activity fronton = confirmar("Frontón", 19, 10, 0, 0);
        // The second tap comes before any worker has taken up the first tap's request.
        List<Runnable> peticiones = new ArrayList<>();
        // From here on each request's work is collected in the list instead of run, so the first
        // tap's request is still pending when the second tap comes.
        ShadowPausedAsyncTask.overrideExecutor(peticiones::add);
        fronton.findViewById(R.id.button).performClick();
        fronton.findViewById(R.id.button).performClick();
        // Only one request is queued, so the second tap sent nothing.
        assertEquals(1, peticiones.size());
    }

    @Test
    public void payingAtTheCentreLeavesAChargeThatCancellingTakesAway() {
        Activity pantalla = confirmar("Pádel", 17, 19, 1, 0);
        // "complejo" picks the pay-at-the-centre option.
        pagarCon(pantalla, "complejo");
        cerrar(dialogo(), pantalla);
        // The seed data holds two pending charges, so the booking's charge is the third, at index
        // 2.
        JsonObject cargo = servidor.pendientes(501).get(2);
        assertEquals(10.0, cargo.get("Importe").getAsDouble(), 0.001);
        // The description is built from the activity name and the booking's start day and hour.
        assertEquals("Reserva de Pádel 17/06/2030 19:30", cargo.get("Descripcion").getAsString());

        anular(pantalla, 1);
        // Cancelling the booking removes its charge, leaving the two seeded ones.
        assertEquals(2, servidor.pendientes(501).size());
    }

    @Test
    public void cardAndPaypalOpenThePaymentScreenWithTheServerOperation() {
        Activity pantalla = confirmar("Pádel", 17, 19, 1, 0);
        pagarCon(pantalla, "Tarjeta");
        Intent tpv = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(TPVActivity.class.getName(), tpv.getComponent().getClassName());
        // The intent carries the payment type and where the payment comes from as int extras; -1
        // as default makes a missing extra fail the assert.
        assertEquals(0, tpv.getIntExtra("tipoDePago", -1));
        assertEquals(1, tpv.getIntExtra("pagoViene", -1));
        TpvOperacion operacion = tpv.getParcelableExtra("TPVOperacion");
        // The merchant parameters are Base64-encoded JSON; flag 0 decodes with Android's default
        // options.
        JsonObject parametros = JsonParser.parseString(new String(Base64.decode(operacion.getMerchantParameters(), 0))).getAsJsonObject();
        // The 10.0 € total is sent as 1000, in hundredths.
        assertEquals("1000", parametros.get("DS_MERCHANT_AMOUNT").getAsString());
        // The order number must match the operation the server stored for booking 9006.
        assertEquals(operacion(9006).get("Orden").getAsString(), parametros.get("DS_MERCHANT_ORDER").getAsString());
        assertEquals("HMAC_SHA256_V1", operacion.getSignatureVersion());
        // Until the gateway confirms, the booking is held as pending payment.
        assertEquals("PendientePago", reserva(9006).get("Estado").getAsString());

        // Coming back from the payment screen reloads the list (the held booking isn't active yet).
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(pantalla);
        esperarCarga(pantalla);
        assertEquals(2, lista(pantalla).getAdapter().getItemCount());
        // The gateway's OK page confirms the payment to the centre: the booking becomes active.
        assertTrue(ApiClient.get(parametros.get("DS_MERCHANT_URLOK").getAsString()).contains("Pago realizado"));
        assertEquals("Activa", reserva(9006).get("Estado").getAsString());

        // Third slot of a search from 20:00; the new booking gets the next id, 9007.
        Activity otra = confirmar("Pádel", 17, 20, 2, 0);
        pagarCon(otra, "Paypal");
        Intent paypal = shadowOf(otra).getNextStartedActivity();
        assertEquals(1, paypal.getIntExtra("tipoDePago", -1));
        PaymentRequest pedido = paypal.getParcelableExtra("TPVOperacion");
        // PayPal's request carries the same 10 € total written with two decimals.
        assertEquals("10.00", pedido.getAmount());
        assertEquals(operacion(9007).get("Orden").getAsString(), pedido.getOrder());
        assertEquals("AcNorte-paypal-pruebas", TPVActivity.paypalClientId);
    }

    @Test
    public void takenZoneAndWrongTotalAreRefusedWithTheirToasts() {
        Activity pantalla = confirmar("Pádel", 17, 19, 1, 0);
        // A 20:00 to 21:00 booking overlaps the chosen 19:30 to 20:30 slot in the same zone.
        otraReserva(101, "2030-06-17T20:00:00", "2030-06-17T21:00:00");
        pagarCon(pantalla, "credito");
        assertEquals("La zona ya está reservada a esa hora", ShadowToast.getTextOfLatestToast());

        Activity otra = confirmar("Pádel", 17, 19, 1, 0);
        // Changes the server's price for the first activity's first price to 9.00, so it no longer
        // matches the 10.0 € the app sends.
        servidor.backend().datos().seccion("reservas").getAsJsonArray("actividades").get(0).getAsJsonObject()
                .getAsJsonObject("precios").getAsJsonArray("1").get(0).getAsJsonObject().addProperty("importe", "9.00");
        pagarCon(otra, "credito");
        assertEquals("El importe de la reserva no es correcto", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the credit untouched and create no booking.
        assertEquals(31, servidor.credito(501), 0.001);
        assertNull(reserva(9006));
    }

    @Test
    public void servicesListDetailCancelAndSearchEndingInTheFreeZones() {
        Activity pantalla = abrir(1001, "ana.garcia@correo.test", "Ana2024", "servicios");
        assertEquals(2, lista(pantalla).getAdapter().getItemCount());
        // Service rows show the monitor's name.
        assertEquals("Marta Gil", texto(fila(pantalla, 0), R.id.monitor));
        fila(pantalla, 1).performClick();
        // Service details are marked by the maquina view.
        Servidor.esperar(() -> pantalla.findViewById(R.id.maquina) != null);
        assertEquals("Jorge Ruiz", texto(pantalla, R.id.monitor));
        assertEquals("Cinta de correr 3", texto(pantalla, R.id.maquina));
        pulsarTexto(pantalla, "Anular reserva");
        AlertDialog dialogo = dialogo();
        assertEquals("El servicio de Entrenamiento personal ha quedado anulado", texto(dialogo.getWindow().getDecorView(), android.R.id.message));
        cerrar(dialogo, pantalla);
        // Cancelling a service reloads the list with one row left.
        assertEquals(1, lista(pantalla).getAdapter().getItemCount());

        // The form lists the services of my bookings and sends the search the form built; its
        // answer shows in the slots screen, where a zone leads nowhere: services have no booking
        // step.
        actividades(pantalla);
        pantalla.findViewById(R.id.botonBuscarReservas).performClick();
        // The service form's empty-search toast differs from the courts' one.
        assertEquals("Elige un servicio para buscar", ShadowToast.getTextOfLatestToast());
        buscar(pantalla, "Fisioterapia", 17, 10);
        assertEquals("10:00", texto(fila(pantalla, 0), R.id.fechaInicio));
        // The physio room is taken at 11:00 by my booking.
        assertEquals("Zonas libres: 2", texto(fila(pantalla, 2), R.id.zonasLibres));
        fila(pantalla, 2).performClick();
        esperarZonas(pantalla);
        assertEquals("Sala de máquinas", texto(fila(pantalla, 0), R.id.zona));
        // Tapping a zone opens no confirm screen; the wait lets the tap's work run.
        fila(pantalla, 0).performClick();
        Servidor.esperar(() -> true);
        // The screen shows the two-row list again instead.
        assertEquals(2, lista(pantalla).getAdapter().getItemCount());
    }

    @Test
    public void cancellingTheLastServiceOrLeavingTheEmptyFormKeepsTheNoServicesText() {
        Activity pantalla = abrir(1001, "ana.garcia@correo.test", "Ana2024", "servicios");
        // Both services are cancelled, each time taking row 0.
        anular(pantalla, 0);
        anular(pantalla, 0);
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.noServicios).getVisibility());
        pantalla.onBackPressed();
        assertTrue(pantalla.isFinishing());

        Activity sinServicios = abrir(2001, "carmen.sanchez@correo.test", "Carmen2024", "servicios");
        sinServicios.findViewById(R.id.fab).performClick();
        // The form is open once its search button exists.
        Servidor.esperar(() -> sinServicios.findViewById(R.id.botonBuscarReservas) != null);
        sinServicios.onBackPressed();
        // Back from the empty form brings back the no-services text and the add button.
        assertEquals(View.VISIBLE, sinServicios.findViewById(R.id.noServicios).getVisibility());
        assertEquals(View.VISIBLE, sinServicios.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void withoutTheFirstLoadTheAddButtonOpensNoForm() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        // Stopping the backend before any screen is built makes each screen's first load fail.
        servidor.backend().stop();
        for (Class<? extends Activity> clase : List.of(ReservasActivity.class, ServiciosActivity.class)) {
            // setup() runs the activity through create, start and resume, which starts the first
            // load.
            Activity pantalla = Robolectric.buildActivity(clase).setup().get();
            esperarCarga(pantalla);
            pantalla.findViewById(R.id.fab).performClick();
            Servidor.esperar(() -> true);
            // Without the first load's data the add button shows a toast instead of the form.
            assertNull(pantalla.findViewById(R.id.botonBuscarReservas));
            assertEquals("No se ha podido conectar con el centro", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theServiceDetailAndTheFreeSlotsComeBackWholeFromTheirSavedState() {
        Activity pantalla = abrir(1001, "ana.garcia@correo.test", "Ana2024", "servicios");
        fila(pantalla, 1).performClick();
        Servidor.esperar(() -> pantalla.findViewById(R.id.maquina) != null);
        // The saved state is rebuilt from the fragment's arguments alone, so these asserts show
        // that the arguments carry the whole detail.
        restaurar(pantalla);
        assertEquals("Jorge Ruiz", texto(pantalla, R.id.monitor));
        assertEquals("Cinta de correr 3", texto(pantalla, R.id.maquina));
        assertEquals("Plan de fuerza", texto(pantalla, R.id.descripcion));

        Activity reservas = abrir(1001, "ana.garcia@correo.test", "Ana2024", "reservas");
        actividades(reservas);
        buscar(reservas, "Pádel", 17, 17);
        restaurar(reservas);
        // The restored slots fragment lays out its rows after the replace, so the test waits for
        // the second row.
        Servidor.esperar(() -> fila(reservas, 1) != null);
        assertEquals("19:00", texto(fila(reservas, 1), R.id.fechaInicio));
        fila(reservas, 1).performClick();
        esperarZonas(reservas);
        // The zones still load from the restored slot, so the slot's data survives the parcel too.
        assertEquals("Pista de pádel 2", texto(fila(reservas, 0), R.id.zona));
    }

    // ---- the way through the screens

    /**
     * Builds the screen's fragment again from its arguments written to a parcel and read back, as
     * Android does when it brings back a screen the app left in the background.
     */
    private static void restaurar(Activity pantalla) {
        // The screens keep their current fragment in fl1.
        FragmentManager gestor = ((FragmentActivity) pantalla).getSupportFragmentManager();
        Fragment antes = gestor.findFragmentById(R.id.fl1);
        Parcel parcel = Parcel.obtain();
        // The arguments must survive being written to a parcel, as saved state does.
        parcel.writeBundle(antes.getArguments());
        // Rewinds the parcel so readBundle starts at what writeBundle wrote.
        parcel.setDataPosition(0);
        // The activity's class loader is passed so readBundle can rebuild Parcelable values of the
        // app's own classes.
        Fragment despues = Fragment.instantiate(pantalla, antes.getClass().getName(), parcel.readBundle(pantalla.getClassLoader()));
        // Returns the parcel to Android's pool once the bundle is read.
        parcel.recycle();
        // commitNow swaps the fragment at once, so the caller's asserts see the new views.
        gestor.beginTransaction().replace(R.id.fl1, despues).commitNow();
    }

    /** Opens the booking at that row, cancels it and closes the result; gives its message. */
    private static String anular(Activity pantalla, int posicion) {
        // Positions are indexes of laid-out rows, so they match list order only while the list
        // isn't scrolled.
        fila(pantalla, posicion).performClick();
        Servidor.esperar(() -> pantalla.findViewById(R.id.descripcion) != null);
        pulsarTexto(pantalla, "Anular reserva");
        AlertDialog dialogo = dialogo();
        String mensaje = texto(dialogo.getWindow().getDecorView(), android.R.id.message);
        cerrar(dialogo, pantalla);
        return mensaje;
    }

    /**
     * Logs in, opens the menu entry and waits until the first load hides the progress bar.
     */
    private Activity abrir(int centro, String email, String clave, String entrada) {
        Sesion.entrar(centro, email, clave);
        Activity pantalla = Sesion.abrirDesdeMenu(entrada);
        esperarCarga(pantalla);
        return pantalla;
    }

    /** Ana's confirm screen for a slot of the day in June 2030 from the hour, and a zone. */
    private Activity confirmar(String actividad, int dia, int hora, int hueco, int zona) {
        // Always logs in as the same member of centre 1001, so every confirm screen works on that
        // member's credit and bookings.
        Activity pantalla = abrir(1001, "ana.garcia@correo.test", "Ana2024", "reservas");
        actividades(pantalla);
        buscar(pantalla, actividad, dia, hora);
        fila(pantalla, hueco).performClick();
        esperarZonas(pantalla);
        fila(pantalla, zona).performClick();
        esperarCarga(pantalla);
        return pantalla;
    }

    private static Spinner actividades(Activity pantalla) {
        // The add button opens the search form; its activity spinner appearing marks the form as
        // loaded.
        pantalla.findViewById(R.id.fab).performClick();
        Servidor.esperar(() -> pantalla.findViewById(R.id.actividadesSp) != null);
        return pantalla.findViewById(R.id.actividadesSp);
    }

    /**
     * Expects the form already open; selects the activity, the day and the first hour, then
     * searches and waits for the slot rows.
     */
    private void buscar(Activity pantalla, String actividad, int dia, int hora) {
        Spinner actividades = pantalla.findViewById(R.id.actividadesSp);
        // Every match is selected, so the last one wins; with no match the selection is left as it
        // was and the search uses it.
        for (int i = 0; i < actividades.getAdapter().getCount(); i++) {
            if (actividad.equals(actividades.getAdapter().getItem(i))) {
                actividades.setSelection(i);
            }
        }
        pantalla.findViewById(R.id.fechaTv).performClick();
        Servidor.esperar(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 5 is the sixth month, the one the seed bookings
        // use.
        fecha.updateDate(2030, 5, dia);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pantalla.findViewById(R.id.primeraHora).performClick();
        Servidor.esperar(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog primera = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only the hour is set; minutes are 0.
        primera.updateTime(hora, 0);
        primera.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pantalla.findViewById(R.id.botonBuscarReservas).performClick();
        esperarCarga(pantalla);
        // The slots screen is recognised by its zonasLibres view, which only slot rows have.
        Servidor.esperar(() -> pantalla.findViewById(R.id.zonasLibres) != null);
    }

    /** Taps the confirm button and the payment method whose label holds the word. */
    private void pagarCon(Activity pantalla, String palabra) {
        // Opens the payment dialog each call, so callers that read the dialog first must dismiss
        // it.
        pantalla.findViewById(R.id.button).performClick();
        ListView opciones = dialogo().getListView();
        for (int i = 0; i < opciones.getAdapter().getCount(); i++) {
            // The match is case-sensitive and takes the first option whose label contains the
            // word.
            if (opciones.getAdapter().getItem(i).toString().contains(palabra)) {
                shadowOf(opciones).performItemClick(i);
                esperarCarga(pantalla);
                return;
            }
        }
        // Fails the test when no option matches, for example when the bonus option isn't offered.
        throw new AssertionError("No se ofrece " + palabra);
    }

    private static void esperarCarga(Activity pantalla) {
        // Waits for the progress bar to stop showing; the activity's layout must hold
        // progressBar1.
        Servidor.esperar(() -> pantalla.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
    }

    private static void esperarZonas(Activity pantalla) {
        // Zone rows are told from slot rows by their zona view.
        Servidor.esperar(() -> fila(pantalla, 0) != null && fila(pantalla, 0).findViewById(R.id.zona) != null);
    }

    /** Closes the result dialog with its "Ok" and waits for the list it reloads. */
    private static void cerrar(AlertDialog dialogo, Activity pantalla) {
        // The dialog's Ok is its negative button.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog must be gone before the reload is awaited, or the progress bar could still be
        // hidden from before.
        Servidor.esperar(() -> !dialogo.isShowing());
        esperarCarga(pantalla);
    }

    private static AlertDialog dialogo() {
        // Robolectric's last shown dialog; the cast fails if that dialog isn't an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pulsarTexto(Activity pantalla, String texto) {
        // Searches only the fragment's touchable views, so a dialog's buttons aren't matched.
        for (View vista : pantalla.findViewById(R.id.fl1).getTouchables()) {
            if (vista instanceof TextView && texto.contentEquals(((TextView) vista).getText())) {
                vista.performClick();
                esperarCarga(pantalla);
                return;
            }
        }
        // Fails the test when the fragment has no such button.
        throw new AssertionError("No hay botón " + texto);
    }

    private static RecyclerView lista(Activity pantalla) {
        // The list is looked up inside fl1, so a recycler_view elsewhere in the activity isn't
        // matched.
        return pantalla.findViewById(R.id.fl1).findViewById(R.id.recycler_view);
    }

    private static View fila(Activity pantalla, int posicion) {
        // getChildAt gives the laid-out row at that index, or null when there is none; the wait
        // conditions rely on that null.
        return lista(pantalla).getChildAt(posicion);
    }

    private static String texto(View raiz, int id) {
        // Throws if the id isn't under the root or isn't a TextView.
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static String texto(Activity pantalla, int id) {
        // Searches within the fragment container only.
        return texto(pantalla.findViewById(R.id.fl1), id);
    }

    // ---- the server's state

    private JsonObject reserva(int id) {
        // Reads the bookings array in the server's reservas section.
        for (com.google.gson.JsonElement reserva : servidor.backend().datos().seccion("reservas").getAsJsonArray("reservas")) {
            if (reserva.getAsJsonObject().get("IDReserva").getAsInt() == id) {
                return reserva.getAsJsonObject();
            }
        }
        // A null result means the server holds no booking with that id, which tests use to show
        // nothing was booked.
        return null;
    }

    /** The card or PayPal operation the payments calls keep for the booking. */
    private JsonObject operacion(int idReserva) {
        for (com.google.gson.JsonElement operacion : servidor.backend().datos().seccion("pagos").getAsJsonArray("operaciones")) {
            // Checks for IDReserva first, since an operation may lack it and getAsInt would then
            // fail on a null element.
            if (operacion.getAsJsonObject().has("IDReserva") && operacion.getAsJsonObject().get("IDReserva").getAsInt() == idReserva) {
                return operacion.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject saldo(int idPersona) {
        // Balances are per person and hold the bonus sessions.
        for (com.google.gson.JsonElement saldo : servidor.backend().datos().seccion("reservas").getAsJsonArray("saldos")) {
            if (saldo.getAsJsonObject().get("IDPersona").getAsInt() == idPersona) {
                return saldo.getAsJsonObject();
            }
        }
        return null;
    }

    /** Someone else books the zone at the centre meanwhile. */
    private void otraReserva(int idZona, String inicio, String fin) {
        JsonObject otra = new JsonObject();
        // A fixed id, so each test calls this at most once.
        otra.addProperty("IDReserva", 9500);
        otra.addProperty("IDInstalacion", 1001);
        otra.addProperty("IDPersona", 502);
        // Gives zone 111 the activity 12 and any other zone 11, the activities of the zones the
        // tests pass.
        otra.addProperty("IDActividad", idZona == 111 ? 12 : 11);
        otra.addProperty("IDZona", idZona);
        otra.addProperty("FechaHoraInicio", inicio);
        otra.addProperty("FechaHoraFin", fin);
        otra.addProperty("Estado", "Activa");
        otra.addProperty("TipoDePago", 4);
        otra.addProperty("Importe", "9.00");
        // Added straight into the server data, so the app learns of it only from the server's
        // answers.
        servidor.backend().datos().seccion("reservas").getAsJsonArray("reservas").add(otra);
    }
}
