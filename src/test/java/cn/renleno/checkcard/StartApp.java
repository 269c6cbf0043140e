package cn.renleno.checkcard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alrilor.HostLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start: `mvn test -Dtest=StartApp [-Dcard=sscard.card] [-Dseconds=4]`. Robolectric is
 * the Android host; the reader stand-in holds a sample card from stubs/reader/cards. It presses
 * 启动, runs the main looper, prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.reader.attach();
        host.reader.insert(System.getProperty("card", "4442.card"));
        MainActivity activity = host.launch().get();
        activity.findViewById(R.id.btnStart).performClick();
        long seconds = Long.parseLong(System.getProperty("seconds", "4"));
        HostLooper.runUntil(() -> false, seconds * 1000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- the screen ----");
        System.out.print(AppHost.describe(screen));
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        host.shutDown();
    }
}
