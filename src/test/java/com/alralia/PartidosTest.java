/*
 * Robolectric tests that drive the matches screen: a tabbed ViewPager with profile, friends,
 * groups, my matches, open matches and played matches pages, plus a booking summary and an
 * invitation panel placed over the tabs in the fl1 container. abrir logs in and opens the screen
 * from the main menu. pasar advances the main looper so that delayed posts and animations run,
 * pulsar finds a view by its visible text and clicks it, tocar sends a real down and up touch, and
 * deslizar drags the pager. The assertions check what the screens show and, where it matters, the
 * "partidos" section of the server data.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alralia.activity.PartidosActivity;
import com.alralia.activity.PartidosEditarActivity;
import com.alralia.dialogs.partidos.EnviarEmailFragment;
import com.alralia.dialogs.partidos.FriendsListFragment;
import com.alralia.dialogs.partidos.MyMatchesFragment;
import com.alralia.dialogs.partidos.PartidosAbiertosFragment;
import com.alralia.dialogs.partidos.PartidosJugadosFragment;
import com.alralia.dialogs.partidos.PlayersListFragment;
import com.alralia.dialogs.partidos.ProfileFragment;
import com.alralia.dialogs.partidos.ResumenReservaFragment;
import com.carpediem.homer.funswitch.FunSwitch;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.psapp_bodyfactory.R;
import com.serchinastico.coolswitch.CoolSwitch;

import foldable.card.view.FoldableCard;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The matches screens, from the main menu entry of the matches centre, against the stand-in server. */
@RunWith(AppRunner.class)
public class PartidosTest {
    /**
     * Spanish month names matching the played-matches header; indexed by month value minus one.
     */
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
            "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    @Rule
    public final Servidor servidor = new Servidor();

    private PartidosActivity abrir() {
        Sesion.entrar(9900, "pablo.romero@correo.test", "Pablo2024");
        PartidosActivity activity = (PartidosActivity) Sesion.abrirDesdeMenu("partidos");
        MyMatchesFragment mis = fragmento(activity, MyMatchesFragment.class);
        // Ready once the list is either hidden, as when there are no matches, or has its adapter.
        Servidor.esperar(() -> lista(mis).getVisibility() != View.VISIBLE || lista(mis).getAdapter() != null);
        return activity;
    }

    private static <T extends Fragment> T fragmento(PartidosActivity activity, Class<T> clase) {
        // Returns the first fragment of that class, or null when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (clase.isInstance(f)) {
                return clase.cast(f);
            }
        }
        return null;
    }

    private static RecyclerView lista(Fragment f) {
        return f.getView().findViewById(R.id.recycler_view);
    }

    private static int filas(Fragment f) {
        // A list with no adapter yet counts as empty.
        return lista(f).getAdapter() == null ? 0 : lista(f).getAdapter().getItemCount();
    }

    private static void pasar(long ms) {
        // Advances the looper clock by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void pestana(PartidosActivity activity, int i) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
        pasar(1000);
    }

    /** The view under root that shows the text, as a person finds a button. */
    private static View conTexto(View root, String texto) {
        // Depth-first in child order, returning the first match; contentEquals compares character
        // content, so a styled text still matches.
        if (root instanceof TextView && texto.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = conTexto(((ViewGroup) root).getChildAt(i), texto);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static void pulsar(View root, String texto) {
        // Throws a NullPointerException when no view shows that text.
        conTexto(root, texto).performClick();
        pasar(500);
    }

    private static void tocar(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at (5, 5), 50 ms apart, for the switches that react to touches rather
        // than to performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        pasar(1000);
    }

    private static FoldableCard tarjeta(Fragment f, int posicion) {
        // Throws when the row at that position is not bound.
        return (FoldableCard) lista(f).findViewHolderForAdapterPosition(posicion).itemView;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private PartidosAbiertosFragment abiertos(PartidosActivity activity) {
        pestana(activity, 4);
        return fragmento(activity, PartidosAbiertosFragment.class);
    }

    private void buscarAbiertos(PartidosActivity activity, PartidosAbiertosFragment abiertos) {
        int antes = ShadowToast.shownToastCount();
        pulsar(abiertos.getView(), "Buscar partidos");
        // An empty search shows a toast instead of rows, so the toast count taken before the click
        // is the other way out of the wait.
        Servidor.esperar(() -> filas(abiertos) > 0 || ShadowToast.shownToastCount() > antes);
    }

    private static void elegirFecha(PartidosActivity activity, LocalDate dia) {
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Seleccionar fecha");
        // The picker takes a zero-based month, so May is passed as 4.
        picker.onDayOfMonthSelected(dia.getYear(), dia.getMonthValue() - 1, dia.getDayOfMonth());
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        pasar(500);
    }

    /** Opens the summary of today's first open match through its card's share button. */
    private ResumenReservaFragment abrirResumen(PartidosActivity activity) {
        PartidosAbiertosFragment abiertos = abiertos(activity);
        buscarAbiertos(activity, abiertos);
        pasar(500);
        // The card is unfolded first, then its share button is pressed.
        tarjeta(abiertos, 0).performClick();
        pasar(1000);
        tarjeta(abiertos, 0).findViewById(R.id.share_button).performClick();
        Servidor.esperar(() -> encima(activity) instanceof ResumenReservaFragment);
        return (ResumenReservaFragment) encima(activity);
    }

    /** The fragment shown over the tabs. */
    private static Fragment encima(PartidosActivity activity) {
        // Null while only the tabs are shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl1);
    }

    private JsonObject partido(int idReserva) {
        // Returns the live object, so edits made before abrir are seen by the screen.
        for (JsonElement e : servidor.backend().datos().seccion("partidos").getAsJsonArray("partidos")) {
            if (e.getAsJsonObject().get("IDReserva").getAsInt() == idReserva) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static ViewPager pager(PartidosActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    private static void botones(PartidosActivity activity, boolean buscar, boolean nuevo) {
        assertEquals(buscar, visible(activity, R.id.fabBuscar));
        assertEquals(nuevo, visible(activity, R.id.fabNuevo));
    }

    /** Drags the pager from right to left, as a finger does to reach the next page. */
    private static void deslizar(PartidosActivity activity) {
        ViewPager pager = pager(activity);
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // The drag starts 10 px from the right edge and takes ten moves of width/12 each; with a
        // width of 1200 it goes from 1190 down to 190, then lifts at width/6 = 200.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * pager.getWidth() / 12f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, pager.getWidth() / 6f, y, 0));
        // The pager settles as it is drawn, frame after frame.
        View pantalla = activity.getWindow().getDecorView();
        Canvas lienzo = new Canvas(Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty frames of 25 ms with a draw each let the pager's scroll settle, and a final 500 ms
        // lets the page change finish.
        for (int i = 0; i < 40; i++) {
            pasar(25);
            pantalla.draw(lienzo);
        }
        pasar(500);
    }

    @Test
    public void tabsShowOrHideTheirButtons() {
        PartidosActivity activity = abrir();
        // The screen opens on page 3, my matches.
        assertEquals(3, pager(activity).getCurrentItem());
        botones(activity, false, false);
        pestana(activity, 0);
        botones(activity, false, false);
        // Swiping from page 0 reaches page 1, which shows only the search button.
        deslizar(activity);
        assertEquals(1, pager(activity).getCurrentItem());
        botones(activity, true, false);
        deslizar(activity);
        assertEquals(2, pager(activity).getCurrentItem());
        botones(activity, true, true);
        // Jumping to tab 5 after page 2 leaves both buttons shown.
        pestana(activity, 5);
        assertEquals(5, pager(activity).getCurrentItem());
        botones(activity, true, true);
        pestana(activity, 4);
        botones(activity, false, false);
    }

    @Test
    public void aRecreatedScreenStillShowsOrHidesTheButtonsOfEachTab() {
        Sesion.entrar(9900, "pablo.romero@correo.test", "Pablo2024");
        ActivityController<PartidosActivity> pantalla = Robolectric.buildActivity(PartidosActivity.class).setup();
        // Every tab is visited before recreating, so each page has a fragment to restore.
        for (int i = 0; i <= 5; i++) {
            pestana(pantalla.get(), i);
        }
        PartidosActivity activity = pantalla.recreate().get();
        pestana(activity, 0);
        botones(activity, false, false);
        pestana(activity, 1);
        botones(activity, true, false);
        pestana(activity, 2);
        botones(activity, true, true);
        pestana(activity, 3);
        botones(activity, false, false);
        pestana(activity, 4);
        botones(activity, false, false);
    }

    @Test
    public void myUpcomingMatchesFoldAndCancelOnScreen() {
        PartidosActivity activity = abrir();
        MyMatchesFragment mis = fragmento(activity, MyMatchesFragment.class);
        // Three upcoming matches; each player line shows a name and a level.
        assertEquals(3, filas(mis));
        FoldableCard primera = tarjeta(mis, 0);
        assertEquals("Pista 1", texto(primera, R.id.zonaTV));
        assertEquals("Pádel", texto(primera, R.id.actividadTV));
        assertEquals("pablor Intermedio\nluciav Intermedio\n", texto(primera, R.id.juadoresTV));
        assertTrue(primera.isFolded());

        primera.performClick();
        pasar(1000);
        assertFalse(primera.isFolded());
        // The details button folds the card again.
        primera.findViewById(R.id.detallesBT).performClick();
        pasar(1000);
        assertTrue(primera.isFolded());

        primera.findViewById(R.id.anularBT).performClick();
        pasar(2000);
        assertEquals(2, filas(mis));
        assertEquals("Pista 2", texto(tarjeta(mis, 0), R.id.zonaTV));
        // After cancelling, the row leaves the list, yet the server's match 7001 still contains
        // "901" in its players; only the screen is checked.
        assertTrue(partido(7001).getAsJsonArray("Jugadores").toString().contains("901"));
    }

    @Test
    public void foldStatesFollowTheRowsAfterARemoval() {
        PartidosActivity activity = abrir();
        MyMatchesFragment mis = fragmento(activity, MyMatchesFragment.class);
        // Row 1 is unfolded, then row 0 is cancelled, so the unfolded state has to move with its
        // row up to position 0.
        tarjeta(mis, 1).performClick();
        pasar(1000);
        tarjeta(mis, 0).findViewById(R.id.anularBT).performClick();
        pasar(2000);
        assertEquals("Pista 2", texto(tarjeta(mis, 0), R.id.ezonaTV));
        assertFalse(tarjeta(mis, 0).isFolded());
        assertTrue(tarjeta(mis, 1).isFolded());
    }

    @Test
    public void withoutMatchesEachListSaysSo() {
        for (JsonElement e : servidor.backend().datos().seccion("partidos").getAsJsonArray("partidos")) {
            // Every match gets the same four other players, so none of them includes the logged-in
            // player.
            e.getAsJsonObject().add("Jugadores", JsonParser.parseString("[921, 922, 923, 924]"));
        }
        PartidosActivity activity = abrir();
        assertEquals(View.VISIBLE, fragmento(activity, MyMatchesFragment.class).getView().findViewById(R.id.noPartidosTV).getVisibility());

        PartidosAbiertosFragment abiertos = abiertos(activity);
        buscarAbiertos(activity, abiertos);
        assertEquals("No hay partidos creados para ese dia", ShadowToast.getTextOfLatestToast());
        assertTrue(abiertos.mainLayout.getVisibility() == View.VISIBLE);

        pestana(activity, 5);
        PartidosJugadosFragment jugados = fragmento(activity, PartidosJugadosFragment.class);
        Servidor.esperar(() -> jugados.noPartidosTextView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void openMatchesOfTodayAreListed() {
        PartidosActivity activity = abrir();
        PartidosAbiertosFragment abiertos = abiertos(activity);
        // Before any pick, the date reads as today in dd/MM/yyyy.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), abiertos.fechaTextView.getText().toString());
        buscarAbiertos(activity, abiertos);
        assertEquals(View.VISIBLE, abiertos.seleccionLayout.getVisibility());
        assertEquals(2, filas(abiertos));
        assertEquals("Pista 3", texto(tarjeta(abiertos, 0), R.id.zonaTV));
        assertEquals("Pista de tenis", texto(tarjeta(abiertos, 1), R.id.zonaTV));
    }

    @Test
    public void theDatePickedIsTheDateSearched() {
        // The picker offers years up to the current one: the open match is moved to yesterday.
        LocalDate ayer = LocalDate.now().minusDays(1);
        // Match 7013 is moved to yesterday, and only match 7013 is.
        partido(7013).addProperty("HoraInicio", ayer + "T09:00:00");
        partido(7013).addProperty("HoraFin", ayer + "T10:30:00");
        PartidosActivity activity = abrir();
        PartidosAbiertosFragment abiertos = abiertos(activity);
        LocalDate anteayer = ayer.minusDays(1);
        pulsar(abiertos.getView(), "Cambiar fecha");
        elegirFecha(activity, anteayer);
        // After a pick, the date is shown as dd-MM-yyyy, not in the slash format shown at start.
        assertEquals(anteayer.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), abiertos.fechaTextView.getText().toString());
        buscarAbiertos(activity, abiertos);
        assertEquals("No hay partidos creados para ese dia", ShadowToast.getTextOfLatestToast());

        pulsar(abiertos.getView(), "Cambiar fecha");
        elegirFecha(activity, ayer);
        buscarAbiertos(activity, abiertos);
        assertEquals(1, filas(abiertos));
        assertEquals("Pista 2", texto(tarjeta(abiertos, 0), R.id.zonaTV));
    }

    @Test
    public void newMatchShowsActivitiesThenThreeScheduleCardsKeepingTheDate() {
        PartidosActivity activity = abrir();
        PartidosAbiertosFragment abiertos = abiertos(activity);
        String hoy = abiertos.fechaTextView.getText().toString();
        pulsar(abiertos.getView(), "Crear partido");
        Servidor.esperar(() -> abiertos.nuevoPartidoLayout.getVisibility() == View.VISIBLE);
        Spinner actividades = abiertos.actividadesSpinner;
        // The activities spinner offers two entries, and 'Buscar horarios' gives three schedule
        // cards.
        assertEquals(2, actividades.getAdapter().getCount());
        assertEquals("Padel", actividades.getAdapter().getItem(0));
        assertEquals("Tenis", actividades.getAdapter().getItem(1));

        pulsar(abiertos.getView(), "Buscar horarios");
        Servidor.esperar(() -> abiertos.seleccionLayout.getVisibility() == View.VISIBLE);
        assertEquals(3, filas(abiertos));
        assertEquals(hoy, abiertos.fechaTextView.getText().toString());
        // The chosen day is kept both in the text field and in fechaSeleccionada.
        assertEquals(hoy, abiertos.fechaSeleccionada);

        // The next search still asks for that day.
        pulsar(abiertos.getView(), "Buscar partidos");
        // The search runs for the same day and brings back today's two open matches.
        Servidor.esperar(() -> filas(abiertos) == 2);
    }

    @Test
    public void detailsOfAnOpenMatchAndJoiningAScheduleCardOpenTheirOwnSummary() {
        PartidosActivity activity = abrir();
        PartidosAbiertosFragment abiertos = abiertos(activity);
        buscarAbiertos(activity, abiertos);
        // The details button of row 1 opens the summary of the tennis match.
        tarjeta(abiertos, 1).findViewById(R.id.detallesBT).performClick();
        Servidor.esperar(() -> encima(activity) instanceof ResumenReservaFragment);
        assertEquals("Zona: Pista de tenis", texto(encima(activity).getView(), R.id.zona));
        activity.onBackPressed();
        pasar(1000);

        pulsar(abiertos.getView(), "Crear partido");
        Servidor.esperar(() -> abiertos.nuevoPartidoLayout.getVisibility() == View.VISIBLE);
        pulsar(abiertos.getView(), "Buscar horarios");
        Servidor.esperar(() -> filas(abiertos) == 3);
        // A blank card has no times: its summary opens with nothing to show.
        tarjeta(abiertos, 0).findViewById(R.id.share_button).performClick();
        Servidor.esperar(() -> encima(activity) instanceof ResumenReservaFragment);
        // Even a blank schedule card opens a summary over the tabs, hiding mainLL.
        assertEquals(View.GONE, activity.mainLL.getVisibility());
    }

    @Test
    public void shareOpensTheSummaryOfTheChosenMatch() {
        PartidosActivity activity = abrir();
        ResumenReservaFragment resumen = abrirResumen(activity);
        assertEquals(View.GONE, activity.mainLL.getVisibility());
        View v = resumen.getView();
        assertEquals("Pádel", texto(v, R.id.actividad));
        assertEquals("Zona: Pista 3", texto(v, R.id.zona));
        assertTrue(texto(v, R.id.fecha).startsWith("Fecha: "));
        assertEquals("Hora: 20:00 - 21:30", texto(v, R.id.hora));
        // The duration spinner shows 90 min at 0.0€, and the total is also 0.0€.
        assertEquals("90 min - 0.0€", ((Spinner) v.findViewById(R.id.duracionesSp)).getSelectedItem());
        assertEquals("0.0€", texto(v, R.id.precioTotalTv));

        // The summary's button opens the invitation panel on top of it.
        v.findViewById(R.id.button).performClick();
        Servidor.esperar(() -> encima(activity) instanceof EnviarEmailFragment);

        // Back goes through the summary to the tabs.
        activity.onBackPressed();
        pasar(1000);
        assertEquals("Hora: 20:00 - 21:30", texto(encima(activity).getView(), R.id.hora));
        // A second back removes the summary and shows the tabs again.
        activity.onBackPressed();
        pasar(1000);
        assertEquals(null, encima(activity));
        assertEquals(View.VISIBLE, activity.mainLL.getVisibility());
    }

    @Test
    public void invitationAllExcludesTheOthersAndReturnsToTheTabs() {
        PartidosActivity activity = abrir();
        abrirResumen(activity).getView().findViewById(R.id.button).performClick();
        Servidor.esperar(() -> encima(activity) instanceof EnviarEmailFragment);
        View v = encima(activity).getView();
        FunSwitch todos = v.findViewById(R.id.todosSwitch);
        FunSwitch mismoNivel = v.findViewById(R.id.mismoNivelSwitch);
        FunSwitch grupoAmigos = v.findViewById(R.id.grupoAmigosSwitch);
        FunSwitch amigos = v.findViewById(R.id.amigosSwitch);

        tocar(mismoNivel);
        tocar(amigos);
        tocar(todos);
        assertTrue(todos.getState());
        assertFalse(mismoNivel.getState() || amigos.getState() || grupoAmigos.getState());
        tocar(grupoAmigos);
        assertTrue(grupoAmigos.getState());
        assertFalse(todos.getState());
        tocar(todos);
        assertTrue(todos.getState());
        assertFalse(grupoAmigos.getState());

        // Sending the invitation closes both panels and empties the back stack, leaving the
        // open-matches page visible.
        v.findViewById(R.id.button).performClick();
        Servidor.esperar(() -> encima(activity) == null);
        assertEquals(View.VISIBLE, activity.mainLL.getVisibility());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, fragmento(activity, PartidosAbiertosFragment.class).mainLayout.getVisibility());
    }

    /** Pablo's matches that started before now in the month, as the seeded data holds them. */
    private long jugadosEn(YearMonth mes) {
        long n = 0;
        // Counts a match when its player list text contains "901", it starts within the given
        // month, and it starts before now.
        for (JsonElement e : servidor.backend().datos().seccion("partidos").getAsJsonArray("partidos")) {
            LocalDateTime inicio = LocalDateTime.parse(e.getAsJsonObject().get("HoraInicio").getAsString());
            if (e.getAsJsonObject().getAsJsonArray("Jugadores").toString().contains("901")
                    && YearMonth.from(inicio).equals(mes) && inicio.isBefore(LocalDateTime.now())) {
                n++;
            }
        }
        return n;
    }

    private static void verMes(PartidosJugadosFragment jugados, YearMonth mes, long partidos) {
        Servidor.esperar(() -> jugados.fechaBuscadaTextView.getText().toString().equals(MESES[mes.getMonthValue() - 1] + " - " + mes.getYear()));
        // When the empty label is visible the count is 0, whatever rows the adapter still holds.
        assertEquals(partidos, filas(jugados) * (jugados.noPartidosTextView.getVisibility() == View.VISIBLE ? 0 : 1));
    }

    @Test
    public void playedMatchesOfTheMonthAndTheMonthsAround() {
        PartidosActivity activity = abrir();
        pestana(activity, 5);
        PartidosJugadosFragment jugados = fragmento(activity, PartidosJugadosFragment.class);
        YearMonth mes = YearMonth.now();
        verMes(jugados, mes, jugadosEn(mes));
        pulsar(jugados.getView(), "Anterior");
        verMes(jugados, mes.minusMonths(1), jugadosEn(mes.minusMonths(1)));
        pulsar(jugados.getView(), "Siguiente");
        // Two presses go from the previous month to the next one, where nothing has been played
        // yet.
        pulsar(jugados.getView(), "Siguiente");
        verMes(jugados, mes.plusMonths(1), 0);
    }

    @Test
    public void monthChangeCrossesTheYear() {
        JsonObject diciembre = partido(7022);
        // Match 7022 is moved to 15 December of last year, so that month is sure to have a played
        // match.
        diciembre.addProperty("HoraInicio", (LocalDate.now().getYear() - 1) + "-12-15T11:00:00");
        diciembre.addProperty("HoraFin", (LocalDate.now().getYear() - 1) + "-12-15T12:30:00");
        PartidosActivity activity = abrir();
        pestana(activity, 5);
        PartidosJugadosFragment jugados = fragmento(activity, PartidosJugadosFragment.class);
        // One 'Anterior' press per month elapsed this year: in March, three presses go to
        // February, January and then December of last year.
        for (int i = 0; i < LocalDate.now().getMonthValue(); i++) {
            pulsar(jugados.getView(), "Anterior");
        }
        verMes(jugados, YearMonth.of(LocalDate.now().getYear() - 1, 12), jugadosEn(YearMonth.of(LocalDate.now().getYear() - 1, 12)));
        assertTrue(jugadosEn(YearMonth.of(LocalDate.now().getYear() - 1, 12)) > 0);
        // 'Siguiente' from December goes to January of the current year.
        pulsar(jugados.getView(), "Siguiente");
        verMes(jugados, YearMonth.of(LocalDate.now().getYear(), 1), jugadosEn(YearMonth.of(LocalDate.now().getYear(), 1)));
    }

    @Test
    public void friendsAndGroupsPanelsOpenAndCloseByThemselves() {
        PartidosActivity activity = abrir();
        pestana(activity, 1);
        assertEquals(6, filas(fragmento(activity, FriendsListFragment.class)));
        assertEquals(6, filas(fragmento(activity, PlayersListFragment.class)));
        // On the friends tab the new-group panel does not open, while the search panel does.
        activity.findViewById(R.id.fabNuevo).performClick();
        assertFalse(visible(activity, R.id.nuevoGrupoLY));
        activity.findViewById(R.id.fabBuscar).performClick();
        assertTrue(visible(activity, R.id.buscarAmigosLY));
        activity.findViewById(R.id.buscarAmigosBT).performClick();
        // Three seconds give the search request time to finish and the panel time to close.
        pasar(3000);
        assertFalse(visible(activity, R.id.buscarAmigosLY));

        pestana(activity, 2);
        activity.findViewById(R.id.fabBuscar).performClick();
        assertTrue(visible(activity, R.id.buscarGruposLY));
        activity.findViewById(R.id.buscarGruposBT).performClick();
        pasar(3000);
        assertFalse(visible(activity, R.id.buscarGruposLY));
        activity.findViewById(R.id.fabNuevo).performClick();
        assertTrue(visible(activity, R.id.nuevoGrupoLY));
        activity.findViewById(R.id.nuevoGrupoBT).performClick();
        pasar(3000);
        assertFalse(visible(activity, R.id.nuevoGrupoLY));
    }

    @Test
    public void profileEditorOpensAvailabilityAndPreferences() {
        PartidosActivity activity = abrir();
        pestana(activity, 0);
        assertNotNull(((ImageView) fragmento(activity, ProfileFragment.class).getView().findViewById(R.id.perfilIV)).getDrawable());
        pulsar(activity.findViewById(R.id.pager), "Editar perfil");
        PartidosEditarActivity editor = (PartidosEditarActivity) Sesion.abrirSiguiente(activity);
        // The editor shows two level rows and six availability rows.
        assertEquals(2, editor.levelsLayout.getChildCount());
        assertEquals(6, editor.availabilityLayout.getChildCount());

        pulsar(editor.findViewById(android.R.id.content), "Disponibilidad para jugar");
        Activity disponibilidad = Sesion.abrirSiguiente(editor);
        CoolSwitch lunes = disponibilidad.findViewById(R.id.cool_switcher_green);
        pulsar(disponibilidad.findViewById(android.R.id.content), "Lunes");
        assertTrue(lunes.isChecked());
        // A second press on 'Lunes' unticks it.
        pulsar(disponibilidad.findViewById(android.R.id.content), "Lunes");
        assertFalse(lunes.isChecked());
        pulsar(disponibilidad.findViewById(android.R.id.content), "Añadir horario");
        assertEquals("Horario añadido", ShadowToast.getTextOfLatestToast());

        pulsar(editor.findViewById(android.R.id.content), "Preferencias de comunicación");
        Activity preferencias = Sesion.abrirSiguiente(editor);
        RecyclerView tarjetas = preferencias.findViewById(R.id.recycler_view);
        FoldableCard tarjeta = (FoldableCard) tarjetas.findViewHolderForAdapterPosition(0).itemView;
        // The first switch unfolds the preferences card, and the second one folds it again.
        tocar(tarjeta.findViewById(R.id.generalSwitch));
        assertFalse(tarjeta.isFolded());
        FunSwitch misPreferencias = tarjeta.findViewById(R.id.acordeMisPreferenciasSwitch);
        FunSwitch todos = tarjeta.findViewById(R.id.todosSwitch);
        tocar(todos);
        assertTrue(todos.getState());
        assertFalse(misPreferencias.getState());
        tocar(tarjeta.findViewById(R.id.generalSwitch2));
        assertTrue(tarjeta.isFolded());
    }

    @Test
    public void afterARotationThePlayedMatchesPageLoadsAgain() {
        Sesion.entrar(9900, "pablo.romero@correo.test", "Pablo2024");
        ActivityController<PartidosActivity> pantalla = Robolectric.buildActivity(PartidosActivity.class).setup();
        pestana(pantalla.get(), 5);
        // After recreating, the restored played-matches page has to load the current month again.
        pantalla.recreate();
        YearMonth mes = YearMonth.now();
        verMes(fragmento(pantalla.get(), PartidosJugadosFragment.class), mes, jugadosEn(mes));
    }
}
