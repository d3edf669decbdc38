/*
 * Robolectric tests of the hilt, saber and background shops, the reward screen that unlocks items
 * with credits or earns credits, the pro purchase and restore, recorded swing sounds, and the
 * share screen. Hilts are added to MainActivity.db for each test, and sabers and backgrounds come
 * from a JSON catalogue passed to setUnityObjects. Outcomes are read from MainActivity.sp, from
 * the Unity log tag, from started intents and from the latest dialogs. The small helpers open a
 * screen through its panel and button, tap views or list rows, and let the looper settle after
 * each step.
 */
package cyneria.io.lightsaber3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.NativeProtocol;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import cyneria.io.lightsaber3d.Fragments.FragCustomSound;
import cyneria.io.lightsaber3d.Fragments.FragReward;
import cyneria.io.lightsaber3d.Fragments.FragShare;
import cyneria.io.lightsaber3d.Fragments.FragShopGrid;
import cyneria.io.lightsaber3d.Fragments.FragShopHilt;
import cyneria.io.lightsaber3d.Fragments.FragShopSaber;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopBackgroundAdapter;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltAdapter;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;
import cyneria.io.lightsaber3d.Play.ContentObject;
import cyneria.io.lightsaber3d.Play.FragPlay;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ShopsRewardTest extends AppTestBase {
    /**
     * Two type 2 entries (s1 and s2) fill the saber shop and one type 3 entry (b1) fills the
     * background grid; s2, with availabilityStatus "1", is the one whose tap opens the reward
     * screen.
     */
    private static final String CATALOGUE = "[{\"type\":2,\"id\":\"s1\",\"img_name\":\"test0\",\"availabilityStatus\":\"0\"},"
            + "{\"type\":2,\"id\":\"s2\",\"img_name\":\"test1\",\"availabilityStatus\":\"1\"},"
            + "{\"type\":3,\"id\":\"b1\",\"img_name\":\"test4\",\"availabilityStatus\":\"0\"}]";
    /**
     * The rate actions must open this address, and each shared text must contain it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=cyneria.io.lightsaber3d";

    /**
     * Each added hilt uses the default hilt image and a "hash-" id; the price decides its tier: 0
     * free, 1 reward, 2 rate.
     */
    private void addHilt(String name, int price) {
        MainActivity.db.addHilt(new ShopHiltItems(name, MainActivity.resourceFilesPath + "/Hilts/hilt_default.png",
                "0", "hash-" + name, price, 0, "", ""));
    }

    private <T extends Fragment> T open(int panel, int button, Class<T> type) {
        click(panel);
        click(button);
        return top(type);
    }

    private static View find(Fragment f, int id) { return f.getView().findViewById(id); }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    private static void tap(Fragment f, int id) {
        find(f, id).performClick();
        idle();
    }

    /**
     * Clicks the row through performItemClick with a freshly made row view, so the list's item
     * listener runs without a layout pass.
     */
    private static void tapItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /**
     * Rows are looked up by name because the shop orders them by price, not in the order they were
     * added.
     */
    private static int indexOfHilt(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (((ShopHiltItems) list.getAdapter().getItem(i)).name.equals(name)) return i;
        throw new AssertionError("no row " + name);
    }

    private static List<String> unity() { return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList()); }

    /**
     * Fails unless the newest dialog is a v7 AlertDialog that is showing with exactly this
     * message.
     */
    private static android.support.v7.app.AlertDialog v7Dialog(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("dialog: " + d, d instanceof android.support.v7.app.AlertDialog && d.isShowing());
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return (android.support.v7.app.AlertDialog) d;
    }

    /**
     * Checks the message of the newest platform AlertDialog and confirms it with its positive
     * button.
     */
    private static void answer(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A price-1 hilt is locked, so tapping it opens the reward screen that the reward tests need.
     */
    private FragReward openHiltReward() {
        addHilt("pro", 1);
        FragShopHilt shop = open(R.id.btnBottom_shop, R.id.btnHilt, FragShopHilt.class);
        ListView list = (ListView) find(shop, R.id.listViewShop);
        tapItem(list, indexOfHilt(list, "pro"));
        return top(FragReward.class);
    }

    /** Hilt shop: rows by price tier, tier 1 locked to the reward screen, tier 2 behind the rate prompt, Save stores. */
    @Test
    public void hiltShopTiersAndSave() {
        start();
        addHilt("rate", 2);
        addHilt("pro", 1);
        addHilt("free", 0);
        FragShopHilt shop = open(R.id.btnBottom_shop, R.id.btnHilt, FragShopHilt.class);
        ListView list = (ListView) find(shop, R.id.listViewShop);
        List<Integer> prices = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) prices.add(((ShopHiltItems) list.getAdapter().getItem(i)).price);
        // Three hilts were added (2, 1, 0), yet the list has four rows in ascending price; the
        // first 0 is a hilt the test did not add.
        assertEquals(List.of(0, 0, 1, 2), prices);

        tapItem(list, indexOfHilt(list, "pro"));
        top(FragReward.class);
        back();
        // Back must return to the same shop instance, not to a new one.
        assertSame(shop, top(FragShopHilt.class));

        tapItem(list, indexOfHilt(list, "rate"));
        ShopHiltAdapter adapter = (ShopHiltAdapter) list.getAdapter();
        // Before the app is rated, tapping a tier-2 hilt keeps the old selection and shows the
        // rate prompt.
        assertEquals("hilt_default.png", adapter.getSelectedName());
        v7Dialog("Do you like the app? Rate it and unlock these hilts.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MainActivity.sp.isHasRatedApp());
        // Answering Yes marks the app as rated and opens the store page with ACTION_VIEW.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        Dialog prompt = ShadowDialog.getLatestDialog();
        tapItem(list, indexOfHilt(list, "rate"));
        // Once rated, the tap selects the hilt with no new prompt, but the saved hilt changes only
        // on Save.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals("rate", adapter.getSelectedName());
        assertEquals("hilt_default.png", MainActivity.sp.getUserHilt());

        tap(shop, R.id.btnShopSave);
        assertEquals("rate", MainActivity.sp.getUserHilt());
        top(FragPlay.class);
    }

    /** A hilt's sound preview: a new tap frees the last preview's player, leaving the shop frees the one playing. */
    @Test
    public void hiltPreviewPlayersAreFreed() {
        start();
        MainActivity.db.addHilt(new ShopHiltItems("loud", MainActivity.resourceFilesPath + "/Hilts/hilt_default.png",
                "0", "hash-loud", 0, 0, "", "/previews/loud.wav"));
        FragShopHilt shop = open(R.id.btnBottom_shop, R.id.btnHilt, FragShopHilt.class);
        ListView list = (ListView) find(shop, R.id.listViewShop);
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        tapItem(list, indexOfHilt(list, "loud"));
        tapItem(list, indexOfHilt(list, "loud"));
        assertEquals(2, players.size());
        // The second tap must release the first preview's player and start a new one; leaving the
        // shop releases that one too.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
        back();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    /** The background list shows each row's picture, the selected row's too. */
    @Test
    public void backgroundListShowsTheSelectedRowsPicture() {
        start();
        ContentObject background = new ContentObject();
        background.objectId = "b1";
        background.nume = "test4";
        ListView list = new ListView(activity);
        // "b1" is passed as the selected id, so row 0 is the selected row, and its picture must
        // still come from the test4 drawable.
        View row = new ShopBackgroundAdapter(activity, new ArrayList<>(List.of(background)), "b1").getView(0, null, list);
        assertEquals(R.drawable.test4,
                shadowOf(((ImageView) row.findViewById(R.id.listViewItemImg)).getDrawable()).getCreatedFromResId());
    }

    /** Saber and background shops from Unity's catalogue: a tap sends the choice to Unity's camera; a locked saber opens the reward screen. */
    @Test
    public void saberAndGridShopsTellUnity() {
        start();
        activity.setUnityObjects(CATALOGUE);
        // A string that is not a catalogue must leave the earlier one in place, which is why two
        // sabers still show.
        activity.setUnityObjects("not a catalogue");
        FragShopSaber sabers = open(R.id.btnBottom_shop, R.id.btnColor, FragShopSaber.class);
        ListView list = (ListView) find(sabers, R.id.listViewShop);
        assertEquals(2, list.getAdapter().getCount());
        tapItem(list, 0);
        // The message to Unity is built as id, "|||", then the type: s1 of type 2 gives "s1|||2".
        assertTrue(unity().contains("Background Camera.didChangeSelectedObject(s1|||2)"));
        tapItem(list, 1);
        top(FragReward.class);
        // The locked saber opens the reward screen and is not sent to Unity.
        assertFalse(unity().contains("Background Camera.didChangeSelectedObject(s2|||2)"));
        back();
        tap(sabers, R.id.btnShopSave);
        assertEquals("s1", MainActivity.sp.getUserSaber());

        FragShopGrid grid = open(R.id.btnBottom_shop, R.id.btnBg, FragShopGrid.class);
        AdapterView<?> cells = (AdapterView<?>) find(grid, R.id.gridview);
        assertEquals(1, cells.getAdapter().getCount());
        tapItem(cells, 0);
        assertTrue(unity().contains("Background Camera.didChangeSelectedObject(b1|||3)"));
        top(FragPlay.class);
    }

    /** Unlocking with credits: 600 a hilt or saber, refused below that; the item is selected and its shop shows again. */
    @Test
    public void rewardUnlocksWithCredits() {
        start();
        activity.setUnityObjects(CATALOGUE);
        // 500 credits is below the 600 price, so the unlock is refused and no credits are taken.
        MainActivity.sp.updateMyCoinsWith(500);
        FragReward reward = openHiltReward();
        tap(reward, R.id.btn_unlock_item);
        v7Dialog("You don't have enough credits. Check out one of the actions below to earn some.").dismiss();
        assertEquals(500, MainActivity.sp.getMyCoins());
        assertFalse(activity.checkIfObjectNameUnlocked("pro"));

        MainActivity.sp.updateMyCoinsWith(200);
        tap(reward, R.id.btn_unlock_item);
        // 500 + 200 = 700, and unlocking takes 600, leaving 100; the hilt is then both unlocked
        // and selected.
        assertEquals(100, MainActivity.sp.getMyCoins());
        assertEquals("pro", MainActivity.sp.getUserHilt());
        assertTrue(activity.checkIfObjectNameUnlocked("pro"));
        top(FragShopHilt.class);
        back();

        FragShopSaber sabers = open(R.id.btnBottom_shop, R.id.btnColor, FragShopSaber.class);
        ListView list = (ListView) find(sabers, R.id.listViewShop);
        tapItem(list, 1);
        // 100 + 600 = 700, and the saber unlock again takes 600, so 100 is left.
        MainActivity.sp.updateMyCoinsWith(600);
        tap(top(FragReward.class), R.id.btn_unlock_item);
        assertEquals(100, MainActivity.sp.getMyCoins());
        assertTrue(activity.checkIfObjectNameUnlocked("s2"));
        assertEquals("s2", MainActivity.sp.getUserSaber());
        assertSame(sabers, top(FragShopSaber.class));
        // the unlocked saber, tapped, is shown by Unity
        tapItem(list, 1);
        assertTrue("Unity got: " + unity(), unity().contains("Background Camera.didChangeSelectedObject(s2|||2)"));
    }

    /** Earning credits: rate once (150), rewarded video, Facebook share success, tweet (50 each). */
    @Test
    public void rewardActionsGiveCredits() {
        start();
        FragReward reward = openHiltReward();
        // Rating gives 150 once and hides its button; a second tap adds nothing.
        tap(reward, R.id.fl_rw_rate);
        assertEquals(150, MainActivity.sp.getMyCoins());
        assertEquals(View.GONE, find(reward, R.id.fl_rw_rate).getVisibility());
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        tap(reward, R.id.fl_rw_rate);
        assertEquals(150, MainActivity.sp.getMyCoins());

        assertEquals(1f, find(reward, R.id.fl_rw_video).getAlpha(), 0f);
        tap(reward, R.id.fl_rw_video);
        // The rewarded video adds RewardedVideoAd.REWARD_AMOUNT on top of the 150.
        assertEquals(150 + RewardedVideoAd.REWARD_AMOUNT, MainActivity.sp.getMyCoins());

        tap(reward, R.id.fl_rw_facebook);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // A protocol result intent with RESULT_OK counts as a successful Facebook share, which
        // adds 50.
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(facebook, new Bundle(), null));
        idle();
        assertEquals(150 + RewardedVideoAd.REWARD_AMOUNT + 50, MainActivity.sp.getMyCoins());

        tap(reward, R.id.fl_rw_twitter);
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
        // An OK result from the tweet's send intent adds a second 50, making 100 from the two
        // shares.
        shadowOf(activity).receiveResult(tweet, Activity.RESULT_OK, null);
        idle();
        assertEquals(150 + RewardedVideoAd.REWARD_AMOUNT + 100, MainActivity.sp.getMyCoins());
    }

    /** Pro version: an unpaid purchase leaves it off; restore fails until the Play Store owns it, then turns it on. */
    @Test
    public void unlockAllAndRestore() {
        start();
        FragReward reward = openHiltReward();
        tap(reward, R.id.btn_unlockAll);
        // The purchase goes through an IntentSender with request code 1001, and its saved intent
        // names the pro_version sku.
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, buy.requestCode);
        Intent purchase = shadowOf(((RoboIntentSender) buy.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals("pro_version", purchase.getStringExtra("sku"));
        // A cancelled result under the same request code must leave the pro version off.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, purchase);
        assertFalse(MainActivity.sp.getIsProVersion());

        tap(reward, R.id.btn_restoreAll);
        answer("Are you willing to restore : Pro Version: every item unlocked, no ads ?");
        answer("Restore failed");
        assertFalse(MainActivity.sp.getIsProVersion());

        // After the purchase is recorded as owned, the same restore steps succeed and turn pro on.
        billing.recordPurchaseForTest("pro_version");
        tap(reward, R.id.btn_restoreAll);
        answer("Are you willing to restore : Pro Version: every item unlocked, no ads ?");
        answer("Congratulations!! \n You have restored the Pro Version.");
        assertTrue(MainActivity.sp.getIsProVersion());
    }

    /** Recorded swing sounds: record (3 s auto-stop), select for the play screen, deselect, delete. */
    @Test
    public void customSoundRecordSelectDelete() throws Exception {
        start();
        FragCustomSound sounds = open(R.id.btnBottom_settings, R.id.btnRec, FragCustomSound.class);
        assertEquals(View.VISIBLE, find(sounds, R.id.fl_recordHelp).getVisibility());
        // the microphone refused once: a tap asks for it again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        tap(sounds, R.id.btnShopSave);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(sounds, R.id.btnShopSave);
        // Recording stops by itself at 3 s: after 2 s nothing is saved, and one more second stores
        // one sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(MainActivity.db.getCustomSounds().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = (ListView) find(sounds, R.id.listViewShop);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Custom Sound 1", ((TextView) row.findViewById(R.id.listviewItemTextCustom)).getText().toString());
        assertEquals(View.GONE, find(sounds, R.id.fl_recordHelp).getVisibility());

        String url = MainActivity.db.getCustomSounds().get(0).url;
        DataSource recorded = DataSource.toDataSource(app, Uri.parse(url));
        List<DataSource> opened = new ArrayList<>();
        // Every data source opened is recorded and given a 1000 ms length, so both the preview and
        // the swing players can be counted.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> opened.add(ds) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        tapItem(list, 0);
        // The row's price field reads 1 after the first tap and 0 after the second, which is how
        // selection is checked.
        assertEquals(1, MainActivity.db.getCustomSounds().get(0).price);
        // the preview plus the play screen's 8 swing players
        assertEquals(1 + 8, opened.stream().filter(recorded::equals).count());
        opened.clear();
        tapItem(list, 0);
        assertEquals(0, MainActivity.db.getCustomSounds().get(0).price);
        assertFalse(opened.isEmpty());
        // Deselecting reopens the swing players with other sounds, none of them the recording.
        assertFalse(opened.contains(recorded));

        File file = new File(url);
        // A file must exist at the sound's path so the test can see the delete remove it.
        assertTrue(file.exists() || file.createNewFile());
        // a long press then lift asks, and the lift doesn't tap the row
        View child = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        float x = child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        // Holding the press for one second on the looper lets the long press fire before the lift.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The price is still 0, so the lift did not tap the row; confirming the dialog deletes
        // both the file and the database row.
        assertEquals(0, MainActivity.db.getCustomSounds().get(0).price);
        v7Dialog("Are you sure?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertTrue(MainActivity.db.getCustomSounds().isEmpty());
        assertEquals(View.VISIBLE, find(sounds, R.id.fl_recordHelp).getVisibility());
    }

    /** Share screen: e-mail chooser (mailto:), social text chooser with the store link, SMS with its body. */
    @Test
    public void shareIntents() {
        start();
        FragShare share = open(R.id.btnBottom_settings, R.id.btnShare, FragShare.class);
        // The e-mail button starts a chooser that wraps a mailto: SENDTO intent with the subject.
        tap(share, R.id.btnShareEmail);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Cool Lightsaber", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Facebook and Twitter both wrap a plain-text SEND intent whose text holds the store link.
        for (int id : new int[]{R.id.btnShareFacebook, R.id.btnShareTwitter}) {
            tap(share, id);
            Intent social = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, social.getAction());
            assertEquals("text/plain", social.getType());
            assertTrue(social.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
        }

        // The message button opens sms: directly, with no chooser, and its body holds the store
        // link.
        tap(share, R.id.btnShareMessage);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(STORE));
    }
}
