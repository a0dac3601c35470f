package jp.gr.java_conf.hdak.home.eco;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the home screen in its host, Robolectric, and saves a picture of its window
 * under target/. Run it with the README's start command; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {
    /**
     * Native graphics mode is needed, or drawing the window onto the bitmap gives no real pixels.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = HomeHost.start();

        View root = activity.getWindow().getDecorView();
        // The decor view has its size only after start has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY); // where the system draws the wallpaper
        root.draw(canvas);
        // The path is relative to the working directory, and the write throws if target/ does not
        // exist.
        File file = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen picture: " + file);
    }
}
