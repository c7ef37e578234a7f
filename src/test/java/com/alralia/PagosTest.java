/*
 * Robolectric tests that drive the pending and paid payments screens, the receipt, the card
 * gateway, PayPal and the credit wallet, checking both what the screens show and the payments data
 * held by the servidor rule's backend. Each test logs in with Sesion, opens a screen from the menu
 * and uses Servidor.esperar to wait for background loads before it acts on views. The card gateway
 * is played in three steps: WebViewDePasarela keeps the form TPVActivity posts, parametrosEnviados
 * decodes that form's merchant parameters, and pasarela follows the URL_OK or URL_KO they name.
 * The PayPal path builds a PaymentConfirmation from parcels and hands it back through
 * receiveResult.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alralia.activity.CreditoActivity;
import com.alralia.activity.DetallesPagoActivity;
import com.alralia.activity.PagosActivity;
import com.alralia.activity.TPVActivity;
import com.alralia.adapters.PendingPaymentsAdapter;
import com.common.net.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.psapp_bodyfactory.R;

import java.net.URLDecoder;
import java.time.YearMonth;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Payments (pending, paid, receipt, card gateway, PayPal) and the credit wallet. */
@RunWith(AppRunner.class)
@Config(shadows = PagosTest.WebViewDePasarela.class)
public class PagosTest {
    /**
     * The backend behind this rule holds the payments sections that seccion, nota, buscar and
     * movimientos read and change, so a test that edits them sees the effect in the screens it
     * opens afterwards.
     */
    @Rule
    public final Servidor servidor = new Servidor();

    /** The WebView keeps the form it posts, which is what the card gateway's page receives. */
    @Implements(WebView.class)
    public static class WebViewDePasarela extends ShadowWebView {
        /**
         * Stays null until TPVActivity posts its form, and parametrosEnviados waits on exactly
         * that change.
         */
        String formulario;

        @Implementation
        protected void postUrl(String url, byte[] datos) {
            // The body is kept as text so that parametrosEnviados can split it on '&' into its
            // fields.
            formulario = new String(datos);
        }
    }

    @Test
    public void listsThePersonsPendingAndPaidPayments() {
        PagosActivity pagos = abrirPagos(1001, "ana.garcia@correo.test", "Ana2024");
        RecyclerView pendientes = lista(pagos, true);
        // Each row string is date, amount and description joined by single spaces through filas
        // and texto, and the amounts are shown with a comma as the decimal mark.
        assertEquals(Arrays.asList("2024-05-01 12,50€ Cuota mensual de mayo", "2024-05-03 7,50€ Alquiler de taquilla"), filas(pendientes));
        // vacio reads the 'nopagos' view beside the list, which is INVISIBLE rather than GONE
        // while the list has rows.
        assertEquals(View.INVISIBLE, vacio(pendientes));
        RecyclerView realizados = lista(pagos, false);
        assertEquals(Arrays.asList("2024-04-03 14,70€ Cuota mensual de abril, Bebida isotónica"), filas(realizados));

        // A second person at the same installation has no notes, so both tabs must show their
        // empty label.
        PagosActivity sinPagos = abrirPagos(1001, "luis.martin@correo.test", "Luis2024");
        assertEquals(0, lista(sinPagos, true).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, vacio(lista(sinPagos, true)));
        assertEquals(View.VISIBLE, vacio(lista(sinPagos, false)));
    }

    @Test
    public void payButtonFollowsTheSelectionOneByOneOrAll() {
        PagosActivity pagos = abrirPagos(1001, "ana.garcia@correo.test", "Ana2024");
        RecyclerView pendientes = lista(pagos, true);
        View pagar = pagos.findViewById(R.id.pagar);
        assertEquals(View.GONE, pagar.getVisibility());
        // Ticking a single row is enough to show the pay button, which starts out GONE.
        pendientes.getChildAt(0).performClick();
        assertTrue(casilla(pendientes, 0).isChecked());
        assertEquals(View.VISIBLE, pagar.getVisibility());
        pendientes.getChildAt(1).performClick();
        // Row 1 is ticked before row 0 is unticked, so one row stays selected and the button must
        // remain visible.
        pendientes.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, pagar.getVisibility());
        pendientes.getChildAt(1).performClick();
        // With no row ticked the button goes back to GONE.
        assertEquals(View.GONE, pagar.getVisibility());

        // The select-all box sits two parents above the list, in the pending page's layout; it has
        // the same 'cb' id that lista uses to recognise the pending tab.
        CheckBox todos = ((View) pendientes.getParent().getParent()).findViewById(R.id.cb);
        todos.performClick();
        // Both ticks are polled with Servidor.esperar instead of being asserted straight after the
        // click.
        Servidor.esperar(() -> casilla(pendientes, 0).isChecked() && casilla(pendientes, 1).isChecked());
        assertEquals(View.VISIBLE, pagar.getVisibility());
        pendientes.getChildAt(0).performClick();
        pagar.performClick();
        // Unticking row 0 leaves only row 1 at 7,50€, so the dialog total reads 7.5€; the message
        // contains two spaces before the amount.
        assertEquals("Importe total a pagar:  7.5€", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        todos.performClick();
        Servidor.esperar(() -> !casilla(pendientes, 0).isChecked() && !casilla(pendientes, 1).isChecked());
        assertEquals(View.GONE, pagar.getVisibility());
    }

    @Test
    public void aTickedRowStaysTickedAfterScrollingAndSelectAllTakesRowsNeverShown() {
        // Fifteen copies of note 9 with ids 30 to 44 raise the pending list to 2 + 15 = 17 rows,
        // more than the screen can show at once.
        for (int id = 30; id < 45; id++) {
            JsonObject cargo = nota(9).deepCopy();
            cargo.addProperty("IDNotaDeCargo", id);
            seccion("notasDeCargo").add(cargo);
        }
        PagosActivity pagos = abrirPagos(1001, "ana.garcia@correo.test", "Ana2024");
        RecyclerView pendientes = lista(pagos, true);
        PendingPaymentsAdapter notas = (PendingPaymentsAdapter) pendientes.getAdapter();
        pendientes.getChildAt(0).performClick();
        // Scrolling to the last row, position 16, recycles the first row's view, so on the way
        // back the tick has to come from the adapter's selection rather than from the reused view.
        desplazar(pendientes, 16);
        desplazar(pendientes, 0);
        assertTrue(casilla(pendientes, 0).isChecked());
        assertEquals(1, notas.getSelected().size());

        ((View) pendientes.getParent().getParent()).findViewById(R.id.cb).performClick();
        // All 17 notes count as selected, including rows that were never bound to a view.
        assertEquals(17, notas.getSelected().size());
    }

    @Test
    public void withoutPayPalTheSelectionGoesToTheCardGatewayAndItsOkPaysTheNotes() {
        PagosActivity pagos = abrirPagos(2001, "carmen.sanchez@correo.test", "Carmen2024");
        lista(pagos, true).getChildAt(0).performClick();
        pagos.findViewById(R.id.pagar).performClick();
        // For this installation no choice dialog appears; the pay button goes straight to the card
        // screen.
        assertEquals(null, ShadowDialog.getLatestDialog());
        Intent aTpv = shadowOf(pagos).getNextStartedActivity();
        // The note ids are sent joined by '|' (two notes give "4|9" further down), and tipoDePago
        // 0 is the card path while 1 is PayPal.
        assertEquals("21", aTpv.getStringExtra("IdsNotasDeCargo"));
        assertEquals(0, aTpv.getIntExtra("tipoDePago", -1));

        // Robolectric does not launch the started activity, so the test builds TPVActivity from
        // the captured intent.
        TPVActivity tpv = Robolectric.buildActivity(TPVActivity.class, aTpv).setup().get();
        JSONObject parametros = parametrosEnviados(tpv);
        // The amount is sent in cents: "3000" stands for 30.00€.
        assertEquals("3000", parametros.optString("DS_MERCHANT_AMOUNT"));
        // Before the gateway answers, the note has no invoice.
        assertTrue(nota(21).get("IDFactura").isJsonNull());

        // A good payment brings the success toast, closes the screen with RESULT_OK and gives the
        // note an invoice.
        pasarela(tpv, parametros, true);
        assertEquals(pagos.getString(R.string.PagoRealizadoExito), ShadowToast.getTextOfLatestToast());
        assertTrue(tpv.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tpv).getResultCode());
        assertFalse(nota(21).get("IDFactura").isJsonNull());
        // Its page is served once: a second visit to the same URL_OK applies nothing more.
        assertEquals("KO", ApiClient.get(parametros.optString("DS_MERCHANT_URLOK")));
    }

    @Test
    public void theDialogOffersPayPalOrCardForTheSelectedTotalAndTheGatewayKoPaysNothing() {
        PagosActivity pagos = abrirPagos(1001, "ana.garcia@correo.test", "Ana2024");
        RecyclerView pendientes = lista(pagos, true);
        pendientes.getChildAt(0).performClick();
        pendientes.getChildAt(1).performClick();
        pagos.findViewById(R.id.pagar).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // The two selected notes add up to 12,50€ + 7,50€ = 20.0€; the positive button leads to
        // PayPal and the neutral one to card.
        assertEquals("Importe total a pagar:  20.0€", ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Paypal", dialogo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Tarjeta", dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        IntentForResult aTpv = iniciada(pagos, TPVActivity.class);
        // The ids appear in the order of the rows.
        assertEquals("4|9", aTpv.intent.getStringExtra("IdsNotasDeCargo"));
        assertEquals(0, aTpv.intent.getIntExtra("tipoDePago", -1));

        TPVActivity tpv = Robolectric.buildActivity(TPVActivity.class, aTpv.intent).setup().get();
        JSONObject parametros = parametrosEnviados(tpv);
        assertEquals("2000", parametros.optString("DS_MERCHANT_AMOUNT"));
        // A refused payment closes the screen with RESULT_CANCELED and leaves both notes without
        // an invoice.
        pasarela(tpv, parametros, false);
        assertEquals(pagos.getString(R.string.PagoNoRealizado), ShadowToast.getTextOfLatestToast());
        assertTrue(tpv.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tpv).getResultCode());
        assertTrue(nota(4).get("IDFactura").isJsonNull());
        assertTrue(nota(9).get("IDFactura").isJsonNull());
    }

    @Test
    public void payPalsConfirmationPaysTheOrderAndTheListReloads() throws Exception {
        PagosActivity pagos = abrirPagos(1001, "ana.garcia@correo.test", "Ana2024");
        // Row 1 is note 9, for 7,50€.
        lista(pagos, true).getChildAt(1).performClick();
        pagos.findViewById(R.id.pagar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IntentForResult aTpv = iniciada(pagos, TPVActivity.class);
        assertEquals(1, aTpv.intent.getIntExtra("tipoDePago", -1));
        TPVActivity tpv = Robolectric.buildActivity(TPVActivity.class, aTpv.intent).setup().get();
        // For tipoDePago 1 the TPVActivity starts PayPal's PaymentActivity for a result instead of
        // loading the gateway page.
        IntentForResult aPayPal = iniciada(tpv, PaymentActivity.class);
        PayPalPayment pago = aPayPal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        JSONObject pedido = pago.toJSONObject();
        // PayPal's order carries the amount in euros with two decimals, unlike the cents sent to
        // the card gateway.
        assertEquals("7.50", pedido.getString("amount"));
        // The first item's sku is the order code that the server later stores as the invoice's
        // Orden.
        String orden = pedido.getJSONObject("item_list").getJSONArray("items").getJSONObject(0).getString("sku");

        // PayPal's answer, made by the SDK's own creators: the proof of a sale approved for this payment.
        Parcel prueba = Parcel.obtain();
        // ProofOfPayment.CREATOR reads these five strings back in the order they are written here;
        // the position is rewound to 0 before reading.
        for (String campo : new String[]{"approved", "PAY-4GH21398LT553125UKQ2XZVI", "2024-05-20T10:00:00Z", "sale", null}) {
            prueba.writeString(campo);
        }
        prueba.setDataPosition(0);
        // The confirmation parcel holds an environment string, then the payment and the proof, in
        // the order PaymentConfirmation.CREATOR reads them.
        Parcel confirmacion = Parcel.obtain();
        confirmacion.writeString("mock");
        confirmacion.writeParcelable(pago, 0);
        confirmacion.writeParcelable((ProofOfPayment) ProofOfPayment.CREATOR.createFromParcel(prueba), 0);
        confirmacion.setDataPosition(0);
        Intent resultado = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                (PaymentConfirmation) PaymentConfirmation.CREATOR.createFromParcel(confirmacion));
        assertTrue(nota(9).get("IDFactura").isJsonNull());
        // Delivers the confirmation to TPVActivity's onActivityResult as PayPal would.
        shadowOf(tpv).receiveResult(aPayPal.intent, Activity.RESULT_OK, resultado);
        // The server call that follows the confirmation runs in the background, so the test waits
        // for the screen to finish before asserting.
        Servidor.esperar(tpv::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tpv).getResultCode());
        assertEquals(pagos.getString(R.string.PagoRealizadoExito), ShadowToast.getTextOfLatestToast());
        JsonElement factura = nota(9).get("IDFactura");
        assertFalse(factura.isJsonNull());
        assertEquals(orden, buscar("facturas", "IDFactura", factura.getAsInt()).get("Orden").getAsString());

        // Handing TPVActivity's result back to PagosActivity makes it reload its lists: the paid
        // tab grows to two rows, and only note 4 is left pending.
        shadowOf(pagos).receiveResult(aTpv.intent, shadowOf(tpv).getResultCode(), shadowOf(tpv).getResultIntent());
        Servidor.esperar(() -> lista(pagos, false).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("2024-05-01 12,50€ Cuota mensual de mayo"), filas(lista(pagos, true)));
    }

    @Test
    public void aNotePaidMeanwhileGetsNoOperationAndRefreshShowsTheListsAsTheyAreNow() {
        PagosActivity pagos = abrirPagos(1001, "ana.garcia@correo.test", "Ana2024");
        // At the centre's desk: note 4 is paid under a new invoice, and a new charge is made.
        JsonObject factura = buscar("facturas", "IDFactura", 70).deepCopy();
        factura.addProperty("IDFactura", 71);
        seccion("facturas").add(factura);
        nota(4).addProperty("IDFactura", 71);
        JsonObject cargo = nota(9).deepCopy();
        cargo.addProperty("IDNotaDeCargo", 30);
        cargo.addProperty("Descripcion", "Clase de pádel");
        seccion("notasDeCargo").add(cargo);

        // Row 0 still shows note 4 from the earlier load, and the payment is attempted for it.
        lista(pagos, true).getChildAt(0).performClick();
        pagos.findViewById(R.id.pagar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Robolectric.buildActivity(TPVActivity.class, iniciada(pagos, TPVActivity.class).intent).setup();
        // The server refuses to start a payment for a note that is already paid, the screen shows
        // problemaRespuestaServidor, and no operation is recorded.
        Servidor.esperar(() -> pagos.getString(R.string.problemaRespuestaServidor).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, seccion("operaciones").size());

        // The refresh menu item reloads both tabs: the paid tab now holds 2 invoices, and the
        // pending tab holds note 9 and the new charge 30.
        shadowOf(pagos).clickMenuItem(R.id.refrescar);
        Servidor.esperar(() -> lista(pagos, false).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("2024-05-03 7,50€ Alquiler de taquilla", "2024-05-03 7,50€ Clase de pádel"), filas(lista(pagos, true)));
    }

    @Test
    public void aRecreatedScreenShowsTheListsAgain() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        ActivityController<PagosActivity> pantalla = Robolectric.buildActivity(PagosActivity.class).setup();
        // The test waits for the paid page before recreating, then for the pending page of the new
        // instance, whose list must still hold 2 rows.
        Servidor.esperar(() -> lista(pantalla.get(), false) != null);
        pantalla.recreate();
        Servidor.esperar(() -> lista(pantalla.get(), true) != null);
        assertEquals(2, lista(pantalla.get(), true).getAdapter().getItemCount());
    }

    @Test
    public void receiptShowsItsConceptsVatLinesAndTotals() {
        PagosActivity pagos = abrirPagos(1001, "ana.garcia@correo.test", "Ana2024");
        // The 'ver' button of the first paid row opens DetallesPagoActivity for invoice 70.
        lista(pagos, false).getChildAt(0).findViewById(R.id.ver).performClick();
        Activity recibo = Sesion.abrirSiguiente(pagos);
        assertEquals(DetallesPagoActivity.class, recibo.getClass());
        assertEquals(70, recibo.getIntent().getIntExtra("idFactura", 0));
        RecyclerView filas = recibo.findViewById(R.id.recycler_view);
        // Seven rows: a header, the concepts, then the VAT lines and a totals row; only the rows
        // that are checked are read.
        Servidor.esperar(() -> filas.getAdapter() != null && filas.getChildCount() == 7);
        assertEquals("R-1001-000070 2024/04/03 U501", texto(filas.getChildAt(0), R.id.recibo, R.id.fecha, R.id.codigo));
        assertEquals("Cuota mensual de abril 10.33", texto(filas.getChildAt(1), R.id.concepto, R.id.base));
        assertEquals("Bebida isotónica 2.00", texto(filas.getChildAt(2), R.id.concepto, R.id.base));
        // At 21%, a base of 10.33 plus 2.17 VAT gives 12.50.
        assertEquals("21% 2.17€ 10.33€ 12.50€", texto(filas.getChildAt(4), R.id.iva, R.id.importe, R.id.base, R.id.subtotal));
        // At 10%, a base of 2.00 plus 0.20 VAT gives 2.20.
        assertEquals("10% 0.20€ 2.00€ 2.20€", texto(filas.getChildAt(5), R.id.iva, R.id.importe, R.id.base, R.id.subtotal));
        // The totals are 2.17 + 0.20 = 2.37 VAT and 10.33 + 2.00 = 12.33 base, and the total 14.7
        // is shown without a trailing zero.
        assertEquals("2.37€ 12.33€ 14.7€", texto(filas.getChildAt(6), R.id.iva, R.id.baseimponible, R.id.total));
    }

    @Test
    public void creditShowsTheBalanceAndEachMonthsMovements() {
        CreditoActivity credito = abrirCredito(1001, "ana.garcia@correo.test", "Ana2024");
        assertEquals("Crédito disponible: 31.0€", texto(credito, R.id.creditoTV));
        // The header is the month name and the year, built by nombreMes; the seeded movements are
        // dated relative to the current month.
        YearMonth mes = YearMonth.now();
        assertEquals(nombreMes(credito, mes), texto(credito, R.id.dia));
        RecyclerView movimientos = credito.findViewById(R.id.recycler_view);
        Servidor.esperar(() -> movimientos.getChildCount() == 2);
        String fecha = mes + "-01 \n 09:15:00";
        YearMonth caduca = mes.plusMonths(2);
        // The expiry falls two months ahead on day 30, or on the last day if that month is
        // shorter: when it is February with 28 days, the day is 28.
        assertEquals(fecha + " 12.0€ Caduca en " + caduca.atDay(Math.min(30, caduca.lengthOfMonth())) + " \n 09:15:00 Compra de crédito",
                texto(movimientos.getChildAt(0), R.id.fecha, R.id.importe, R.id.fechaCaducidad, R.id.descripcion));

        // izquierda moves back one month, which holds a single 25.0€ movement.
        credito.izquierda(null);
        Servidor.esperar(() -> texto(credito, R.id.dia).equals(nombreMes(credito, mes.minusMonths(1))) && movimientos.getChildCount() == 1);
        assertEquals("25.0€", texto(movimientos.getChildAt(0), R.id.importe));
        // Each month is awaited: a load still running when the next starts shows its list under the next header.
        credito.derecha(null);
        Servidor.esperar(() -> texto(credito, R.id.dia).equals(nombreMes(credito, mes)) && movimientos.getChildCount() == 2);
        credito.derecha(null);
        // The month after the current one has no movements, so the empty label is shown and the
        // list is GONE.
        Servidor.esperar(() -> texto(credito, R.id.dia).equals(nombreMes(credito, mes.plusMonths(1))));
        assertEquals(View.VISIBLE, credito.findViewById(R.id.historialVacioTV).getVisibility());
        assertEquals(View.GONE, movimientos.getVisibility());
    }

    @Test
    public void buyingAPackAddsItsCreditOnlyWhenTheGatewayConfirms() throws Exception {
        CreditoActivity credito = abrirCredito(1001, "ana.garcia@correo.test", "Ana2024");
        credito.findViewById(R.id.comprarCreditoBT).performClick();
        assertEquals(View.VISIBLE, credito.findViewById(R.id.anadirCreditoDialog).getVisibility());
        MaterialSpinner packs = credito.findViewById(R.id.creditoIncrementoSP);
        // There are two packs, each offering a bonus; the first one is shown as 10.0 + 2.0 = 12.0€
        // with the 90-day notice.
        assertEquals(Arrays.asList("10.0€", "20.0€"), packs.getItems());
        assertEquals("Se añadirá a su crédito una cantidad de 12.0€ (10.0 + 2.0)\n caducara en 90 dias", texto(credito, R.id.cantidadCreditoDialogTV));
        // Position 0 of the drop-down list selects the 20.0€ pack, which brings a 5.0€ bonus.
        packs.getListView().performItemClick(null, 0, 0);
        assertEquals("Se añadirá a su crédito una cantidad de 25.0€ (20.0 + 5.0)", texto(credito, R.id.cantidadCreditoDialogTV));
        credito.irTPV(null);
        IntentForResult aTpv = iniciada(credito, TPVActivity.class);
        // The credit screen starts the card screen with request code 1001.
        assertEquals(1001, aTpv.requestCode);
        TPVActivity tpv = Robolectric.buildActivity(TPVActivity.class, aTpv.intent).setup().get();
        JSONObject parametros = parametrosEnviados(tpv);
        // 20.00€ is charged (2000 cents), but 25.0€ is credited: the pack plus its bonus.
        assertEquals("2000", parametros.optString("DS_MERCHANT_AMOUNT"));
        assertEquals(3, movimientos(501).size());

        pasarela(tpv, parametros, true);
        // The result goes back with no data; the balance becomes 31.0 + 25.0 = 56.0€ and a fourth
        // movement of 25.0 is stored.
        shadowOf(credito).receiveResult(aTpv.intent, shadowOf(tpv).getResultCode(), null);
        Servidor.esperar(() -> texto(credito, R.id.creditoTV).equals("Crédito disponible: 56.0€"));
        assertEquals(View.INVISIBLE, credito.findViewById(R.id.anadirCreditoDialog).getVisibility());
        assertEquals(25.0, movimientos(501).get(3).getAsJsonObject().get("Importe").getAsDouble(), 0);
    }

    @Test
    public void withoutPacksAFreeAmountIsBoughtAndACancelledPaymentAddsNothing() {
        CreditoActivity credito = abrirCredito(2001, "carmen.sanchez@correo.test", "Carmen2024");
        assertEquals("Crédito disponible: 0.0€", texto(credito, R.id.creditoTV));
        assertEquals(View.VISIBLE, credito.findViewById(R.id.historialVacioTV).getVisibility());
        credito.findViewById(R.id.comprarCreditoBT).performClick();
        // With no packs for this installation, the pack spinner is hidden and a free amount field
        // is shown instead.
        assertEquals(View.GONE, credito.findViewById(R.id.creditoIncrementoSP).getVisibility());
        EditText cantidad = credito.findViewById(R.id.creditoIncrementoET);
        assertEquals(View.VISIBLE, cantidad.getVisibility());
        // Text with no number in it is rejected with a toast and nothing is started.
        cantidad.setText("quince");
        credito.irTPV(null);
        assertEquals("Introduzca solo la cantidad de credito que quiere", ShadowToast.getTextOfLatestToast());

        // A comma decimal and a euro sign are accepted: "15,5 €" is sent as 1550 cents.
        cantidad.setText("15,5 €");
        credito.irTPV(null);
        IntentForResult aTpv = iniciada(credito, TPVActivity.class);
        TPVActivity tpv = Robolectric.buildActivity(TPVActivity.class, aTpv.intent).setup().get();
        JSONObject parametros = parametrosEnviados(tpv);
        assertEquals("1550", parametros.optString("DS_MERCHANT_AMOUNT"));
        pasarela(tpv, parametros, false);
        shadowOf(credito).receiveResult(aTpv.intent, shadowOf(tpv).getResultCode(), null);
        // A refused payment adds no movement for person 601.
        assertEquals(0, movimientos(601).size());

        // Back closes the panel; buying can start again.
        credito.onBackPressed();
        assertEquals(View.GONE, credito.findViewById(R.id.anadirCreditoDialog).getVisibility());
        assertFalse(credito.isFinishing());
        credito.findViewById(R.id.comprarCreditoBT).performClick();
        assertEquals(View.VISIBLE, credito.findViewById(R.id.anadirCreditoDialog).getVisibility());
    }

    /** The next screen of that class the activity started (for a result), once its background call is back. */
    private static IntentForResult iniciada(Activity desde, Class<? extends Activity> clase) {
        IntentForResult[] iniciada = new IntentForResult[1];
        Servidor.esperar(() -> {
            for (IntentForResult i; iniciada[0] == null && (i = shadowOf(desde).getNextStartedActivityForResult()) != null; ) {
                iniciada[0] = i.intent.getComponent().getClassName().equals(clase.getName()) ? i : null;
            }
            return iniciada[0] != null;
        });
        return iniciada[0];
    }

    private static PagosActivity abrirPagos(int idInstalacion, String email, String password) {
        Sesion.entrar(idInstalacion, email, password);
        PagosActivity pagos = (PagosActivity) Sesion.abrirDesdeMenu("pagosPendientes");
        // The screen counts as ready once the pager is visible and the paid page's list exists.
        Servidor.esperar(() -> pagos.findViewById(R.id.pager).getVisibility() == View.VISIBLE && lista(pagos, false) != null);
        return pagos;
    }

    private static CreditoActivity abrirCredito(int idInstalacion, String email, String password) {
        Sesion.entrar(idInstalacion, email, password);
        CreditoActivity credito = (CreditoActivity) Sesion.abrirDesdeMenu("credito");
        // The balance text is empty until the first load completes.
        Servidor.esperar(() -> !texto(credito, R.id.creditoTV).isEmpty());
        return credito;
    }

    /** The list of the pending tab (the one with the select-all box) or of the paid tab. */
    private static RecyclerView lista(PagosActivity pagos, boolean pendientes) {
        // Returns null until the matching page has a view, and the pending page is the only one
        // with a 'cb' box.
        for (Fragment pagina : pagos.getSupportFragmentManager().getFragments()) {
            if (pagina.isAdded() && pagina.getView() != null && (pagina.getView().findViewById(R.id.cb) != null) == pendientes) {
                return pagina.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    private static int vacio(RecyclerView lista) {
        // The empty label is a sibling of the list inside the same parent.
        return ((View) lista.getParent()).findViewById(R.id.nopagos).getVisibility();
    }

    private static void desplazar(RecyclerView lista, int fila) {
        lista.scrollToPosition(fila);
        // Waits until the row at that adapter position is bound to a view.
        Servidor.esperar(() -> lista.findViewHolderForAdapterPosition(fila) != null);
    }

    private static CheckBox casilla(RecyclerView lista, int fila) {
        // Takes a child index, which is the position among the attached views and not the adapter
        // position.
        return lista.getChildAt(fila).findViewById(R.id.cb);
    }

    private static java.util.List<String> filas(RecyclerView lista) {
        java.util.List<String> filas = new java.util.ArrayList<String>();
        // Only attached children are read, so rows that are scrolled off the screen are left out.
        for (int i = 0; i < lista.getChildCount(); i++) {
            filas.add(texto(lista.getChildAt(i), R.id.fecha, R.id.importe, R.id.descripcion));
        }
        return filas;
    }

    private static String texto(View vista, int... ids) {
        StringBuilder texto = new StringBuilder();
        for (int id : ids) {
            // Adds a single space before every text except the first.
            texto.append(texto.length() > 0 ? " " : "").append(((TextView) vista.findViewById(id)).getText());
        }
        return texto.toString();
    }

    private static String texto(Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    private static String nombreMes(Activity pantalla, YearMonth mes) {
        int[] nombres = {R.string.Enero, R.string.Febrero, R.string.Marzo, R.string.Abril, R.string.Mayo, R.string.Junio,
                R.string.Julio, R.string.Agosto, R.string.Septiembre, R.string.Octubre, R.string.Noviembre, R.string.Diciembre};
        // The month value starts at 1, so May gives index 4, the 'Mayo' string, then "-" and the
        // year.
        return pantalla.getString(nombres[mes.getMonthValue() - 1]) + "-" + mes.getYear();
    }

    /** The merchant parameters TPVActivity posted to the gateway's page, decoded. */
    private static JSONObject parametrosEnviados(TPVActivity tpv) {
        WebViewDePasarela web = Shadow.extract(tpv.findViewById(R.id.webView));
        Servidor.esperar(() -> web.formulario != null);
        try {
            for (String campo : web.formulario.split("&")) {
                // The prefix "DS_MERCHANTPARAMETERS=" is 22 characters long, so substring(22) is
                // the value, which is URL-decoded, then Base64-decoded and parsed as JSON.
                if (campo.startsWith("DS_MERCHANTPARAMETERS=")) {
                    return new JSONObject(new String(Base64.decode(URLDecoder.decode(campo.substring(22), "UTF-8"), Base64.DEFAULT), "UTF-8"));
                }
            }
        } catch (Exception e) {
            // Decoding and parsing failures become assertion failures.
            throw new AssertionError(e);
        }
        // Reached when the form has no merchant parameters field.
        throw new AssertionError("No se enviaron los parámetros del comercio");
    }

    /**
     * Plays the card gateway: after a good payment it sends the buyer to the centre's URL_OK page
     * (the WebView loads it from the centre's server), after a refused one to URL_KO.
     */
    private static void pasarela(TPVActivity tpv, JSONObject parametros, boolean ok) {
        String pagina = parametros.optString(ok ? "DS_MERCHANT_URLOK" : "DS_MERCHANT_URLKO");
        if (ok) {
            // Fetching the URL_OK page from the server is what records the payment; a second fetch
            // returns "KO".
            assertTrue(ApiClient.get(pagina).contains("Pago realizado"));
        }
        WebView web = tpv.findViewById(R.id.webView);
        // Runs the page-finished callbacks first, so the WebViewClient has seen the gateway page
        // load.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // Hands the result URL to the activity's WebViewClient, as when the gateway redirects the
        // buyer.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pagina);
        Servidor.esperar(() -> true);
    }

    private JsonObject nota(int id) {
        // Returns the live object from the server data, so editing it changes what the screens
        // load next.
        return buscar("notasDeCargo", "IDNotaDeCargo", id);
    }

    private JsonObject buscar(String lista, String clave, int valor) {
        for (JsonElement elemento : seccion(lista)) {
            // A value of the wrong type under the key, or a missing key, throws; a section with no
            // match gives null.
            if (elemento.getAsJsonObject().get(clave).getAsInt() == valor) {
                return elemento.getAsJsonObject();
            }
        }
        return null;
    }

    /** A list of the server's payments state. */
    private JsonArray seccion(String lista) {
        // The lists sit under the "pagos" section of the backend's data.
        return servidor.backend().datos().seccion("pagos").getAsJsonArray(lista);
    }

    private java.util.List<JsonElement> movimientos(int idPersona) {
        java.util.List<JsonElement> suyos = new java.util.ArrayList<JsonElement>();
        // Keeps the server's order, which movimientos(501).get(3) relies on.
        for (JsonElement movimiento : seccion("movimientosDeCredito")) {
            if (movimiento.getAsJsonObject().get("IDPersona").getAsInt() == idPersona) {
                suyos.add(movimiento);
            }
        }
        return suyos;
    }
}
