/*
 * Covers the main activity's start-up: the bundled default hilt on first use, syncing hilts and
 * sounds with a content server on later starts, background music, and the pro purchase result.
 * Sync is checked by pointing the preferences at a local HTTP server, destroying the activity and
 * starting again. The tests then wait until files appear or disappear under resourceFilesPath and
 * compare the database's hilt rows. One test uses a shared ContentServer fed from a temp copy of
 * the test resources, and the others use contentServer, which can cut a download short and counts
 * requests.
 */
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
import cyneria.io.lightsaber3d.ListViewAdapters.ShopBackgroundItems;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;
import cyneria.io.lightsaber3d.Play.FragPlay;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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

    /**
     * Joins names with commas and splits them again, so the result is a list of strings. split
     * drops the trailing empty piece, so "a,b," becomes [a, b], while no hilts at all gives [""].
     */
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
        // The play screen must turn the Unity saber on, which shows up as this message in the
        // Unity log tag.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("MySaber.setSaberStatusOn()")));

        assertFalse(MainActivity.sp.getUserFirstUse());
        assertEquals("hilt_default.png", MainActivity.sp.getUserHilt());
        // The bundled default hilt is copied to the files folder on first start, and it is the
        // only row in the hilt shop.
        assertTrue(new File(MainActivity.resourceFilesPath + "/Hilts/hilt_default.png").length() > 0);
        assertTrue(new File(MainActivity.sp.getUserBackgroundImage()).isFile());
        ListView list = openHiltShop().getView().findViewById(R.id.listViewShop);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("hilt_default.png", ((ShopHiltItems) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void laterStartsSyncHiltsAndSoundsWithTheContentServer() throws Exception {
        // The resources are copied to a temp folder because the test later rewrites hilts.tsv
        // there.
        File folder = tmp.newFolder("content");
        for (File f : new File("src/test/resources/content").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Port 0 lets the system choose a free port, which is read back from the server address.
        HttpServer server = ContentServer.start(folder, 0);
        try {
            start();
            // The server address is stored and the activity destroyed, because sync only happens
            // on the following start.
            MainActivity.sp.setContentServer("http://127.0.0.1:" + server.getAddress().getPort());
            controller.pause().stop().destroy();

            start();
            final String dir = MainActivity.resourceFilesPath;
            // Downloads run off the main thread, so this waits for the last of the expected files
            // to be non-empty.
            idleUntil(() -> new File(dir + "/Hilts/preview_gold.wav").length() > 0
                    && new File(dir + "/Sounds/forest.wav").length() > 0 && new File(dir + "/Hilts/hilt_dual.png").length() > 0);
            // The database keeps gold before dual, while the shop lists dual first.
            assertEquals(java.util.Arrays.asList("hilt_gold.png", "hilt_dual.png"), hiltNames());
            assertEquals(new File(dir + "/Hilts/hum_gold.wav").getAbsolutePath(), MainActivity.db.getHilt("hilt_gold.png").sound_hilt);
            assertEquals(1, MainActivity.db.getBackgroundSounds().size());
            // Once server content arrives, the bundled default hilt file is deleted.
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
            // With no active network the start fetches nothing, even though the full list is back
            // on the server.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            start();
            // Real time is given for any background fetch to run before the main looper is idled
            // and the rows are checked.
            Thread.sleep(300);
            idle();
            assertEquals(java.util.Arrays.asList("hilt_dual.png"), hiltNames());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Left open so each test can add more entries and close it with "]}". PORT is replaced by the
     * server's own port when the request is answered.
     */
    private static final String GOLD = "{\"rezultate\":[{\"name\":\"gold.png\",\"url\":\"http://127.0.0.1:PORT/gold.png\","
            + "\"hash_nume\":\"h1\",\"priceCategory\":0,\"typeHilt\":0,\"paddingHilt\":\"0\",\"sound\":\"\",\"sound_preview\":\"\"}";
    /**
     * 4000 zero bytes; a cut answer sends only 2000 of them while its header promises 4000.
     */
    private static final byte[] PNG = new byte[4000];

    /** A content server of the test's own: each list gets its text; gold.png comes whole, or cut short while cut is set. */
    private static HttpServer contentServer(String hilts, String sounds, AtomicBoolean cut, AtomicInteger answered) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // String.valueOf turns a missing query into "null", which matches neither list and so
            // gets an empty body.
            String query = String.valueOf(ex.getRequestURI().getQuery());
            byte[] body = (query.endsWith("getHilts") ? hilts : query.endsWith("getSounds") ? sounds : "")
                    .replace("PORT", "" + ex.getLocalAddress().getPort()).getBytes();
            try {
                if (ex.getRequestURI().getPath().equals("/gold.png")) {
                    ex.sendResponseHeaders(200, PNG.length);
                    // Writing or closing less than the declared length throws IOException, which
                    // the catch below swallows.
                    ex.getResponseBody().write(PNG, 0, cut.get() ? PNG.length / 2 : PNG.length);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                }
                ex.close();
            } catch (java.io.IOException e) {
                // a cut file: the connection ends before it does
            } finally {
                // Counted in finally, so a cut download still counts as answered.
                answered.incrementAndGet();
            }
        });
        server.start();
        return server;
    }

    /**
     * The address is stored in preferences before the restart, because sync reads it during start.
     */
    private void restartWithServer(String address) {
        MainActivity.sp.setContentServer(address);
        controller.pause().stop().destroy();
        start();
    }

    private static void idleFor(long ms) throws Exception {
        // Unlike the looper-time idleFor in the Bluetooth test, this waits in real time, idling
        // every 10 ms so replies from background threads get handled.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) idle();
    }

    /** A list cut short by a bad entry, or no answer at all, deletes nothing here. */
    @Test
    public void aBrokenOrFailedListKeepsTheLocalHiltsAndSounds() throws Exception {
        start();
        File forest = new File(MainActivity.resourceFilesPath + "/Sounds/forest.wav");
        forest.getParentFile().mkdirs();
        Files.write(forest.toPath(), new byte[]{1});
        // A local background sound with its file, which a failed sync must leave in place.
        MainActivity.db.addBackgroundSound(new ShopBackgroundItems("forest.wav", forest.getPath(), "h0", -1));
        // The second entry has only a name, so parsing fails after gold has been read. Two ERROR
        // JSON logs are awaited, one for the hilt list and one for the sound list.
        String broken = GOLD + ",{\"name\":\"broken\"}]}";
        AtomicInteger answered = new AtomicInteger();
        HttpServer server = contentServer(broken, broken, new AtomicBoolean(), answered);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            restartWithServer(address);
            idleUntil(() -> ShadowLog.getLogsForTag("ERROR JSON").size() == 2);
        } finally {
            server.stop(0);
        }
        // The first pass checks the state after the broken lists. The second checks it after
        // restarting while the server is stopped, where no answer comes at all.
        for (int run = 0; run < 2; run++) {
            assertEquals(java.util.Arrays.asList("hilt_default.png"), hiltNames());
            assertTrue(new File(MainActivity.resourceFilesPath + "/Hilts/hilt_default.png").exists());
            assertEquals(1, MainActivity.db.getBackgroundSounds().size());
            assertTrue(forest.exists());
            // the server is down now
            restartWithServer(address);
            idleFor(500);
        }
    }

    /** A file whose download broke off is fetched again at the next start. */
    @Test
    public void aBrokenDownloadIsFetchedAgain() throws Exception {
        start();
        AtomicBoolean cut = new AtomicBoolean(true);
        AtomicInteger answered = new AtomicInteger();
        HttpServer server = contentServer(GOLD + "]}", "{\"rezultate\":[]}", cut, answered);
        try {
            restartWithServer("http://127.0.0.1:" + server.getAddress().getPort());
            // Three requests: the hilt list, the sound list and the cut gold.png.
            idleUntil(() -> answered.get() == 3);
            idleFor(500);
            // The gold row is stored even though its file arrived half-length.
            assertEquals(java.util.Arrays.asList("gold.png"), hiltNames());
            cut.set(false);
            restartWithServer("http://127.0.0.1:" + server.getAddress().getPort());
            File gold = new File(MainActivity.resourceFilesPath + "/Hilts/gold.png");
            // With cut off, the restart fetches gold.png again until the file is the full 4000
            // bytes.
            idleUntil(() -> gold.length() == PNG.length);
            assertEquals(java.util.Arrays.asList("gold.png"), hiltNames());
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
        // Turning music off clears the player rather than pausing it. A restart with music off
        // leaves it null and shows the volume-off icon.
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
        // Request code 1001 is the purchase result. A cancelled result, another product or missing
        // purchase data all leave pro unset, and only an OK result for pro_version sets it.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, pro);
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other\"}"));
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertFalse(MainActivity.sp.getIsProVersion());
        activity.onActivityResult(1001, Activity.RESULT_OK, pro);
        assertTrue(MainActivity.sp.getIsProVersion());
    }
}
