package com.alralia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alralia.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): plays the host for the app under Robolectric against the stand-in
 * server. It launches SplashActivity, follows each screen the app opens until one waits for the
 * user, and saves that screen as target/pantalla-inicio.png. Not one of the tests: run it with
 * mvn -B test -Dtest=StartApp.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public final Servidor servidor = new Servidor();

    @Test
    public void start() throws Exception {
        Activity pantalla = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The timer restarts whenever a new screen opens. The loop ends only after three seconds
        // of wall time with no screen started.
        long quieta = System.currentTimeMillis();
        while (System.currentTimeMillis() - quieta < 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets the app's background calls to the server answer while the looper
            // clock moves on.
            Thread.sleep(100);
            Intent siguiente = shadowOf(pantalla).getNextStartedActivity();
            if (siguiente != null) {
                Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
                pantalla = Robolectric.buildActivity(clase, siguiente).setup().get();
                quieta = System.currentTimeMillis();
            }
        }
        View vista = pantalla.getWindow().getDecorView();
        // A view that was never laid out is 0 wide or 0 high, and createBitmap throws on a zero
        // size, so each side is at least 1 pixel.
        Bitmap imagen = Bitmap.createBitmap(Math.max(vista.getWidth(), 1), Math.max(vista.getHeight(), 1), Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(imagen));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        File fichero = new File("target/pantalla-inicio.png");
        try (FileOutputStream out = new FileOutputStream(fichero)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla " + pantalla.getClass().getSimpleName() + " guardada en " + fichero.getAbsolutePath());
    }
}
