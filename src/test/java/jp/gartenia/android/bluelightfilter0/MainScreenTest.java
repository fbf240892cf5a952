/*
 * Renders MainActivity's first screen to target/main-screen.png with Robolectric's native
 * graphics, so the decor view draws real pixels. The bitmap takes the decor's laid-out size, and
 * the saved path is printed.
 */
package jp.gartenia.android.bluelightfilter0;

import static org.junit.Assert.assertTrue;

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

/**
 * The README's start: launches MainActivity as the launcher does and saves its first screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void launchAndSaveMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Serves the services the launch started before the screen is drawn.
        new Host().run();
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/main-screen.png").getAbsoluteFile();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Main screen saved: " + out);
    }
}
