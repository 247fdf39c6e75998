// The start: runs the app in Robolectric (its host) as Android does. The stand-in server comes up,
// AugustService is bound, and the launcher activity starts from the manifest; it prints what the
// screen shows and saves a screenshot to target/start.png. Run: see README.
package stubs.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = Launcher.startServer();
        try {
            Launcher.bindService();
            Activity activity = Launcher.launch().get();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // the display draws a frame every 100 ms, so view animations run as they do on a device
            for (long t = Long.getLong("start.seconds", 3) * 1000; t > 0; t -= 100) {
                Launcher.idle(100);
                screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, screen.getWidth(), screen.getHeight());
                bitmap.eraseColor(0);
                screen.draw(new Canvas(bitmap));
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:\n" + Launcher.screenText(screen));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }
}
