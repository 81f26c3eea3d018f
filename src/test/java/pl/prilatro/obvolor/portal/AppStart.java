/*
 * Boots the app against ApiStubServer through AppTestBase and waits until the splash has gone and
 * another fragment shows. It then draws the window's decor view into a bitmap, writes it as
 * target/screen.png, and prints the screen's visible texts and the file's absolute path.
 */
package pl.prilatro.obvolor.portal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the API stand-in and App_ / MainActivity_ under Robolectric, as the
 * manifest declares them; after the splash it prints the screen's texts and saves it as a PNG.
 * Run by `mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        startApp();
        // Both halves are needed: before the activity adds its first fragment the splash lookup is
        // also null, so an empty fragment list alone would end the wait too early.
        waitFor("the splash to finish", () -> fragment("SplashFragment_") == null && activity.getSupportFragmentManager().getFragments().size() > 0);
        View root = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup() and the looper runs, so its width and height
        // are the real screen size the bitmap copies.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("SCREEN TEXTS: " + visibleTexts(root));
        System.out.println("SCREENSHOT: " + out.getAbsolutePath());
    }
}
