package nl.valtetra.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import nl.valtetra.stubs.ApiStub;

/**
 * The start: serves the API stand-in from stubs/api.json, points the app's API and internet probes at it, opens MainActivity
 * as the host does and writes what its screen shows to target/screen.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    static ApiStub api;

    static MainActivity open() throws Exception {
        if (api == null) { api = new ApiStub("stubs/api.json"); System.setProperty("valtetra.api", api.url()); System.setProperty("valtetra.check", api.url() + "/generate_204"); System.setProperty("valtetra.trace", api.url() + "/generate_204"); }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void start() throws Exception {
        View v = open().getWindow().getDecorView(); Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888); v.draw(new Canvas(b));
        File f = new File("target/screen.png"); try (OutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); } System.out.println(f.getAbsolutePath());
    }
}
