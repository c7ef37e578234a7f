package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.alralia.activity.SplashActivity;
import com.psapp_bodyfactory.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start-up jobs, from the launcher on. */
@RunWith(AppRunner.class)
public class ArranqueTest {
    @Rule
    public final Servidor servidor = new Servidor();

    @Test
    public void launcherStartsTheSplashWithItsLayout() {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), lanzador.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, lanzador).setup().get();
        assertNotNull(splash.findViewById(R.id.pb1));
    }

    @Test
    public void menuEntryOpensItsScreen() {
        Sesion.entrar(1001, "ana.garcia@correo.test", "Ana2024");
        assertEquals("AccesosActivity", Sesion.abrirDesdeMenu("accesso").getClass().getSimpleName());
    }
}
