package com.alralia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.alralia.util.AppSettings;

import java.lang.reflect.Field;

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
        AppSettings.pendingName = null;
        AppSettings.httpClient = null;
        AppSettings.centers = null;
        AppSettings.serverUrls = null;
        Field contexto = AppSettings.class.getDeclaredField("appContext");
        contexto.setAccessible(true);
        contexto.set(null, null);
    }

    @Override
    protected void after() {
        backend.stop();
    }

    public BackendServer backend() {
        return backend;
    }

    /**
     * Runs the main looper, with its clock moving on, until the condition holds; fails after ten
     * seconds.
     */
    public static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("La condición no se cumplió a tiempo");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
