/*
 * Exercises the app's storage helpers directly once the activity has created them. HandlerSQLite
 * keeps hilts, background sounds and custom sounds as separate row types in one store, and reads
 * sabers and backgrounds from a Unity JSON array held in a public field. HandlerSharedPreferences
 * holds coins, saved items and rating flags.
 */
package cyneria.io.lightsaber3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cyneria.io.lightsaber3d.Handlers.HandlerSQLite;
import cyneria.io.lightsaber3d.Handlers.HandlerSharedPreferences;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopBackgroundItems;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;

import org.json.JSONArray;
import org.junit.Test;

public class HandlersTest extends AppTestBase {

    /** Rows of each type stay apart; a name lookup that misses gives an empty item; a delete by name takes every type. */
    @Test
    public void sqliteRowsByType() {
        start();
        HandlerSQLite db = MainActivity.db;
        // One hilt and one background sound share the name gold, to show that lookups stay within
        // their type and that a delete by name does not.
        db.addHilt(new ShopHiltItems("gold", "/h/gold.png", "4", "h1", 1, 2, "/h/hum.wav", "/h/preview.wav"));
        db.addBackgroundSound(new ShopBackgroundItems("gold", "/s/gold.wav", "h2", -1));
        db.addCustomSound(new ShopBackgroundItems("rec.3gp", "/c/rec.3gp", "", 0));
        ShopHiltItems gold = db.getHilt("gold");
        assertEquals("/h/hum.wav", gold.sound_hilt);
        assertEquals("/h/preview.wav", gold.sound_preview);
        assertEquals(2, gold.typeHilt);
        // Looking up a custom sound's name as a hilt does not return null. It returns an item
        // whose name is the string "null".
        assertEquals("null", db.getHilt("rec.3gp").name);
        assertEquals(1, db.getBackgroundSounds().size());
        assertTrue(db.updateCustomSound("rec.3gp", 1));
        assertEquals(1, db.getCustomSound("rec.3gp").price);
        // Removes both gold rows, hilt and background sound alike, but not the custom sound. The
        // one hilt left is not gold.
        db.deleteRowByName("gold");
        assertEquals(1, db.getHilts().size());
        assertTrue(db.getBackgroundSounds().isEmpty());
        assertEquals(1, db.getCustomSounds().size());
    }

    /** Unity's catalogue: only "1" locks, an entry without a type is skipped, one without an image still counts. */
    @Test
    public void unityCatalogueRules() throws Exception {
        start();
        HandlerSQLite db = MainActivity.db;
        // Assigned directly, so these lookups read this array rather than anything fetched.
        db.arr_unity_objects = new JSONArray("[{\"type\":2,\"id\":\"a\",\"availabilityStatus\":\"1\"},"
                + "{\"type\":2,\"id\":\"b\",\"img_name\":\"test0\",\"availabilityStatus\":\"2\"},{\"id\":\"c\"},"
                + "{\"type\":3,\"id\":\"a\",\"img_name\":\"test4\"}]");
        // Only the type-2 entries a and b count as sabers; c has no type and is skipped.
        assertEquals(2, db.getSabers().size());
        assertEquals(1, db.getSaber("a").availabilityStatus);
        assertNull(db.getSaber("a").nume);
        // A status of "2" reads as 0, just as a missing status would; only "1" gives 1.
        assertEquals(0, db.getSaber("b").availabilityStatus);
        // Id a also names a type-3 entry, which is found as a background with its image test4.
        assertEquals("test4", db.getBackground("a").nume);
        assertNull(db.getSaber(null));
    }

    /** Credits may go below zero; unreadable saved items read as none, and the next unlock replaces them. */
    @Test
    public void preferencesRules() {
        start();
        HandlerSharedPreferences sp = MainActivity.sp;
        sp.updateMyCoinsWith(100);
        sp.updateMyCoinsWith(-600);
        // 100 and then -600 added to the starting credits give -500 here, with no floor at zero.
        assertEquals(-500, sp.getMyCoins());
        activity.getSharedPreferences(HandlerSharedPreferences.MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("_mySavedItems", "not json").commit();
        // A saved-items value that is not JSON reads as an empty array.
        assertEquals(0, sp.getSavedItems().length());
        assertTrue(sp.addItemToSaved("s2"));
        // Adding an item already saved succeeds again and stores a second copy.
        assertTrue(sp.addItemToSaved("s2"));
        assertEquals("[\"s2\",\"s2\"]", sp.getSavedItems().toString());
        sp.setHasRatedRewardApp(true);
        // The reward-rating flag is separate from the has-rated flag.
        assertFalse(sp.isHasRatedApp());
    }
}
