package cyneria.io.lightsaber3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import cyneria.io.lightsaber3d.Fragments.FragShopHilt;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;
import cyneria.io.lightsaber3d.Play.FragPlay;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;

import servers.ContentServer;

public class MainActivityTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FragShopHilt openHiltShop() {
        click(R.id.btnBottom_shop);
        click(R.id.btnHilt);
        return top(FragShopHilt.class);
    }

    private List<String> hiltNames() {
        StringBuilder names = new StringBuilder();
        for (ShopHiltItems h : MainActivity.db.getHilts()) names.append(h.name).append(',');
        return java.util.Arrays.asList(names.toString().split(","));
    }

    @Test
    public void firstStartShowsPlayScreenOverUnityWithBundledHilt() {
        start();
        top(FragPlay.class);
        assertSame(activity, LSingleton.getActivity());
        assertNotNull(activity.mRequestQueue);
        assertNotNull(activity.cManager);
        assertEquals(activity.getFilesDir().getAbsolutePath(), MainActivity.resourceFilesPath);
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("MySaber.setSaberStatusOn()")));

        assertFalse(MainActivity.sp.getUserFirstUse());
        assertEquals("hilt_default.png", MainActivity.sp.getUserHilt());
        assertTrue(new File(MainActivity.resourceFilesPath + "/Hilts/hilt_default.png").length() > 0);
        assertTrue(new File(MainActivity.sp.getUserBackgroundImage()).isFile());
        ListView list = openHiltShop().getView().findViewById(R.id.listViewShop);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("hilt_default.png", ((ShopHiltItems) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void laterStartsSyncHiltsAndSoundsWithTheContentServer() throws Exception {
        File folder = tmp.newFolder("content");
        for (File f : new File("src/test/resources/content").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        HttpServer server = ContentServer.start(folder, 0);
        try {
            start();
            MainActivity.sp.setContentServer("http://127.0.0.1:" + server.getAddress().getPort());
            controller.pause().stop().destroy();

            start();
            final String dir = MainActivity.resourceFilesPath;
            idleUntil(() -> new File(dir + "/Hilts/preview_gold.wav").length() > 0
                    && new File(dir + "/Sounds/forest.wav").length() > 0 && new File(dir + "/Hilts/hilt_dual.png").length() > 0);
            assertEquals(java.util.Arrays.asList("hilt_gold.png", "hilt_dual.png"), hiltNames());
            assertEquals(new File(dir + "/Hilts/hum_gold.wav").getAbsolutePath(), MainActivity.db.getHilt("hilt_gold.png").sound_hilt);
            assertEquals(1, MainActivity.db.getBackgroundSounds().size());
            assertFalse(new File(dir + "/Hilts/hilt_default.png").exists());
            ListView list = openHiltShop().getView().findViewById(R.id.listViewShop);
            assertEquals("hilt_dual.png", ((ShopHiltItems) list.getAdapter().getItem(0)).name);
            assertEquals("hilt_gold.png", ((ShopHiltItems) list.getAdapter().getItem(1)).name);
            controller.pause().stop().destroy();

            // The server drops the gold hilt: its files and row go
            Files.write(new File(folder, "hilts.tsv").toPath(), "hilt_dual.png\t0\t1\t2\thilt_dual.png\t-\t-\n".getBytes());
            start();
            idleUntil(() -> !new File(dir + "/Hilts/hilt_gold.png").exists());
            assertFalse(new File(dir + "/Hilts/hum_gold.wav").exists());
            assertEquals(java.util.Arrays.asList("hilt_dual.png"), hiltNames());
            controller.pause().stop().destroy();

            // No network: nothing is fetched
            Files.copy(new File("src/test/resources/content/hilts.tsv").toPath(), new File(folder, "hilts.tsv").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            start();
            Thread.sleep(300);
            idle();
            assertEquals(java.util.Arrays.asList("hilt_dual.png"), hiltNames());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void musicButtonStopsAndRestartsTheBackgroundSound() {
        start();
        assertTrue(MainActivity.backgroundPlayer.isPlaying());
        click(R.id.btnMagic_music);
        assertFalse(MainActivity.sp.getBackgroundMusic());
        assertNull(MainActivity.backgroundPlayer);
        // started again with music off, the icon says off
        controller.pause().stop().destroy();
        start();
        assertNull(MainActivity.backgroundPlayer);
        assertEquals(R.drawable.volume_off,
                shadowOf(((ImageButton) activity.findViewById(R.id.btnMagic_music)).getDrawable()).getCreatedFromResId());
        click(R.id.btnMagic_music);
        assertTrue(MainActivity.sp.getBackgroundMusic());
        assertTrue(MainActivity.backgroundPlayer.isPlaying());
    }

    @Test
    public void onlyAPaidProVersionPurchaseSetsPro() {
        start();
        Intent pro = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pro_version\"}");
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, pro);
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other\"}"));
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertFalse(MainActivity.sp.getIsProVersion());
        activity.onActivityResult(1001, Activity.RESULT_OK, pro);
        assertTrue(MainActivity.sp.getIsProVersion());
    }
}
