/*
 * Launches the app's main activity under Robolectric against two local HTTP servers and saves a
 * PNG of its first screen. The content server is fed from a resources folder and the leaderboard
 * server from a scores file. Each server gets a free port, and its address is written into the
 * app's settings before start() runs, so the settings are in place when the activity starts. After
 * the root view is drawn into a bitmap, both servers are stopped.
 */
package cyneria.io.lightsaber3d;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import cyneria.io.lightsaber3d.Handlers.HandlerSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import servers.ContentServer;
import servers.LeaderboardServer;

/**
 * Starts the app: MainActivity under Robolectric with the stand-ins and the two stand-in servers
 * on this machine, and writes a screenshot of its first screen to target/start.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        HttpServer content = ContentServer.start(new File("src/test/resources/content"), 0);
        HttpServer leaderboard = LeaderboardServer.start(new File("src/test/resources/scores.tsv"), 0);
        HandlerSharedPreferences settings = new HandlerSharedPreferences(app);
        settings.setContentServer("http://127.0.0.1:" + content.getAddress().getPort());
        settings.setLeaderboardServer("http://127.0.0.1:" + leaderboard.getAddress().getPort());
        start();

        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the root view's laid-out size, so start() must already have laid the
        // window out; a width or height of zero makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            // compress returns false when it cannot write the image, which fails the test.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot: target/start.png");
        content.stop(0);
        leaderboard.stop(0);
    }
}
