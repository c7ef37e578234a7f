package com.alralia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.alralia.util.AppSettings;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in server in-process for one test, seeded afresh from its data file, and lets a
 * test wait for the app's background calls to come back.
 */
public class Servidor extends ExternalResource {
    private BackendServer backend;

    @Override
    protected void before() throws Throwable {
        // Settings are emptied before the server starts, so a login, centre or context left by an
        // earlier test never reaches this one.
        reiniciarAjustes();
        backend = BackendServer.start(BackendServer.PORT);
    }

    /**
     * Empties AppSettings, which lives as long as the process: each test starts as a freshly
     * launched app, holding no context of an earlier test's application.
     */
    public static void reiniciarAjustes() throws Exception {
        AppSettings.installationType = -1;
        AppSettings.chainCode = -1;
        AppSettings.baseUrl = null;
        AppSettings.activeId = 0;
        AppSettings.installationId = -1;
        AppSettings.installationName = null;
        AppSettings.userPassword = null;
        AppSettings.userProfile = null;
        AppSettings.menuOptions = null;
        AppSettings.serverUrls = null;
        // appContext is cleared through reflection. A static field takes null as its target. If
        // the field is renamed, getDeclaredField throws NoSuchFieldException and every test using
        // this rule fails in before().
        Field contexto = AppSettings.class.getDeclaredField("appContext");
        contexto.setAccessible(true);
        contexto.set(null, null);
    }

    @Override
    protected void after() {
        // The server is stopped after each test because every start uses the same fixed
        // BackendServer.PORT.
        backend.stop();
    }

    public BackendServer backend() {
        return backend;
    }

    /** The person's credit on the server: the sum of their credit movements. */
    public double credito(int idPersona) {
        // All of the person's movements are summed, whatever their centre. A person with none gets
        // 0, and movements of 50 and -12.5 give 37.5.
        double saldo = 0;
        for (JsonElement movimiento : backend.datos().seccion("pagos").getAsJsonArray("movimientosDeCredito")) {
            if (movimiento.getAsJsonObject().get("IDPersona").getAsInt() == idPersona) {
                saldo += movimiento.getAsJsonObject().get("Importe").getAsDouble();
            }
        }
        return saldo;
    }

    /** Spends some of the person's credit on the server, as a purchase at the centre would. */
    public void gastar(int idPersona, int idInstalacion, double importe) {
        JsonObject movimiento = new JsonObject();
        movimiento.addProperty("IDPersona", idPersona);
        movimiento.addProperty("IDInstalacion", idInstalacion);
        movimiento.addProperty("Fecha", "2024-01-01T00:00:00");
        // The movement is stored negated, so spending 10 from a credit of 30 leaves credito() at
        // 20.
        movimiento.addProperty("Importe", -importe);
        movimiento.add("FechaDeCaducidad", JsonNull.INSTANCE);
        movimiento.addProperty("TipoDeMovimiento", "Compra en el centro");
        backend.datos().seccion("pagos").getAsJsonArray("movimientosDeCredito").add(movimiento);
    }

    /** The person's charge notes still to pay on the server. */
    public List<JsonObject> pendientes(int idPersona) {
        List<JsonObject> notas = new ArrayList<JsonObject>();
        for (JsonElement nota : backend.datos().seccion("pagos").getAsJsonArray("notasDeCargo")) {
            // A note is pending only while IDFactura is a JSON null. A note with no IDFactura key
            // makes get() return null, and isJsonNull() then throws NullPointerException.
            if (nota.getAsJsonObject().get("IDPersona").getAsInt() == idPersona && nota.getAsJsonObject().get("IDFactura").isJsonNull()) {
                notas.add(nota.getAsJsonObject());
            }
        }
        return notas;
    }

    /**
     * Runs the main looper, with its clock moving on, until the condition holds; fails after ten
     * seconds.
     */
    public static void esperar(BooleanSupplier condicion) {
        // The limit is wall-clock time, not the looper's clock. Each round moves the looper clock
        // on by 100 ms but takes only about 20 ms of real time plus the work done.
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("La condición no se cumplió a tiempo");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The sleep gives real threads, such as the app's calls to the server, time to
                // answer. idleFor only runs main-looper tasks and does not wait for them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This runs the main-looper tasks already due once the condition holds, so callbacks
        // posted with the result have run before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
