/*
 * Shows an unlock screen for the single shop item held in object, letting the user spend credits
 * on it or earn credits by watching a rewarded video, rating the app, sharing a link on Facebook
 * or posting a tweet. Each earning path ends in getRewardFor, which adds an amount through
 * MainActivity.sp.updateMyCoinsWith and redraws the balance. Unlocking checks the balance and
 * unlock state, saves the item, deducts its cost, asks myParent to refresh and then goes back. The
 * fragment also binds to the Play billing service and, once connected, uses it to buy or restore
 * the "pro_version" product. object is read in onActivityCreated, so a caller has to set it before
 * then for a price and image to appear.
 */
package cyneria.io.lightsaber3d.Fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopSaberItems;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.Play.ContentObject;
import cyneria.io.lightsaber3d.R;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.chartboost.ChartboostAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.koushikdutta.ion.Ion;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RewardedVideoAdListener so that every rewarded-video callback from mAd lands on this
 * fragment and can credit coins or reload the next ad.
 */
public class FragReward extends Fragment implements RewardedVideoAdListener {

    /**
     * Created in onCreateView; onResume, onPause and onDestroy forward the lifecycle to it, so
     * those callbacks expect it to be non-null.
     */
    private RewardedVideoAd mAd;
    /**
     * After a successful unlock, only a FragShopSaber or FragShopHilt parent is refreshed and the
     * screen closed; a null or other parent leaves this screen open.
     */
    public Fragment myParent;

    private FrameLayout fl_video;
    /**
     * These codes are passed to getRewardFor, which turns each one into a credit amount and an
     * analytics label.
     */
    private int TYPE_RW_VIDEO = 0;
    private int TYPE_RW_RATE = 1;
    private int TYPE_RW_FACEBOOK = 2;
    private int TYPE_RW_TWITTER = 3;
    /**
     * Default video credit; onRewarded overwrites it with the amount reported by the ad before
     * crediting.
     */
    private int videoReward = 200;

    /**
     * Null until mServiceConn.onServiceConnected runs, and set back to null on disconnect;
     * onDestroy only unbinds when it is non-null.
     */
    IInAppBillingService mService;

    /**
     * Expected to be a ShopHiltItems, ShopSaberItems or ContentObject; any other value leaves the
     * cost at 0 and the id empty in btnPressed_unlockItem.
     */
    public Object object;
    int totalWidth = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_reward, null);
        // An empty click listener makes the root view clickable, so taps on blank areas are
        // consumed here instead of reaching views underneath this fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The listener is registered before loadRewardedVideoAd so the loaded or failed callback
        // for this first request reaches this fragment.
        mAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        mAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();
        return view;
    }



    @Override
    public void onResume() {
        mAd.resume(getActivity());
        super.onResume();
    }
    @Override
    public void onPause() {
        mAd.pause(getActivity());
        super.onPause();
    }
    @Override
    public void onDestroy() {
        mAd.destroy(getActivity());
        // A bind that has not connected yet leaves mService null, and in that case no unbind is
        // made here.
        if (mService != null) {
            getActivity().unbindService(mServiceConn);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setting the package makes the bind intent explicit, which Android requires for
        // bindService on newer releases.
        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // Binding is asynchronous: mService stays null until mServiceConn reports the connection.
        MainActivity.sp.context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        ImageButton btn_unlockAll = (ImageButton) getView().findViewById(R.id.btn_unlockAll);
        ImageButton btn_restoreAll = (ImageButton) getView().findViewById(R.id.btn_restoreAll);

        ImageView imgv_item = (ImageView) getView().findViewById(R.id.imgv_item);
        ImageView imgv_background = (ImageView) getView().findViewById(R.id.imgv_background);
        final ImageButton btn_unlockItem = (ImageButton) getView().findViewById(R.id.btn_unlock_item);
        btn_unlockItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPressed_unlockItem();
            }
        });
        TextView txt_cost = (TextView) getView().findViewById(R.id.txt_cost);
        fl_video = (FrameLayout) getView().findViewById(R.id.fl_rw_video);
        FrameLayout fl_rate = (FrameLayout) getView().findViewById(R.id.fl_rw_rate);
        FrameLayout fl_facebook = (FrameLayout) getView().findViewById(R.id.fl_rw_facebook);
        FrameLayout fl_twitter = (FrameLayout) getView().findViewById(R.id.fl_rw_twitter);
        ImageButton btn_close = (ImageButton) getView().findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        fl_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPressed_video();
            }
        });
        fl_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPressed_rate();
            }
        });
        fl_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPressed_facebook();
            }
        });
        fl_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPressed_twitter();
            }
        });
        btn_unlockAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBuyProcess();

            }
        });
        btn_restoreAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRestoreProcess();
            }
        });
        // If object is null or of another type, imgPath stays empty and Ion is given an empty
        // path.
        String imgPath = "";
        refreshMyCoins();
        if (object != null) {
            if (object instanceof ShopHiltItems) {
                ShopHiltItems obj = (ShopHiltItems) object;
                txt_cost.setText(obj.coin_value + " credits");
                imgPath = "file://" + obj.url;
            } else if (object instanceof ShopSaberItems) {
                ShopSaberItems obj = (ShopSaberItems) object;
                txt_cost.setText(obj.coin_value + " credits");
                imgPath = obj.url;
            } else if (object instanceof ContentObject) {
                // A Unity saber: its image is its drawable
                ContentObject obj = (ContentObject) object;
                txt_cost.setText(obj.coin_value + " credits");
                // The drawable named obj.nume is looked up in this package and turned into an
                // android.resource URI; getIdentifier returns 0 when no drawable has that name.
                imgPath = "android.resource://" + getActivity().getPackageName() + "/"
                        + getResources().getIdentifier(obj.nume, "drawable", getActivity().getPackageName());
            }
        }

        Ion.with(getActivity())
                .load(imgPath)
                .withBitmap()
                .intoImageView(imgv_item);
        // Once rated, the rate tile stays hidden, so the rating reward can be taken only once.
        if (MainActivity.sp.isHasRatedRewardApp()) {
            fl_rate.setVisibility(View.GONE);
        }else {
            fl_rate.setVisibility(View.VISIBLE);
        }

        // A side of "red", in any letter case, picks the dark artwork; every other value picks the
        // light artwork.
        if (MainActivity.sp.getUserSide().equalsIgnoreCase("red")) {
            btn_unlockAll.setImageResource(R.drawable.btn_unlock_all);
            imgv_background.setImageResource(R.drawable.bg_store_dark);
            btn_close.setImageResource(R.drawable.icon_close_dark);
        } else {
            btn_unlockAll.setImageResource(R.drawable.btn_unloc_all_blue);
            imgv_background.setImageResource(R.drawable.bg_store_light);
            btn_close.setImageResource(R.drawable.icon_close_light);
        }
        // The video tile stays dimmed until onRewardedVideoAdLoaded restores full opacity.
        makeVideoUnavailable();
    }
    /**
     * The null check is needed because loadRewardedVideoAd first runs from onCreateView, before
     * fl_video is assigned in onActivityCreated.
     */
    private void makeVideoUnavailable() {
        if (fl_video != null) {
            fl_video.setAlpha(.25f);
        }
    }

    /**
     * Finds the cost, id and analytics label of object, then unlocks it when the balance covers
     * the cost and it is not already unlocked, otherwise shows the not-enough-credits dialog.
     */
    private void btnPressed_unlockItem() {

        int coinValue = 0;
        String object_id = "";
        // Used only as the analytics attribute; it has no effect on what is unlocked.
        String item_unlocked = "default";

        if (object instanceof ShopHiltItems) {
            ShopHiltItems obj = (ShopHiltItems) object;
            coinValue = obj.coin_value;
            object_id = obj.name;
            item_unlocked = "hilt";
        } else if (object instanceof ShopSaberItems) {
            ShopSaberItems obj = (ShopSaberItems) object;
            coinValue = obj.coin_value;
            object_id = obj.name;
            item_unlocked = "saber";
        } else if (object instanceof ContentObject) {
            ContentObject obj = (ContentObject) object;
            coinValue = obj.coin_value;
            // Unity sabers are keyed by objectId, while shop hilts and sabers are keyed by name,
            // and that key is what gets saved and checked.
            object_id = obj.objectId;
            item_unlocked = "saber";
        }

        MainActivity activity = (MainActivity) getActivity();
        // Both conditions must hold: with 120 credits and a cost of 150 the dialog is shown. An
        // item that is already unlocked also falls to the else branch and shows the same dialog.
        if (MainActivity.sp.getMyCoins() >= coinValue && !((MainActivity)getActivity()).checkIfObjectNameUnlocked(object_id)) {

            MainActivity activity1 = (MainActivity) getActivity();
            // Credits are deducted only when addItemToSaved returns true; a false result leaves
            // the balance and the screen as they are.
            if (MainActivity.sp.addItemToSaved(object_id)) {

                if (Answers.getInstance() != null) {
                    Answers.getInstance().logCustom(new CustomEvent("Item unlocked")
                            .putCustomAttribute("item_unlocked", item_unlocked));
                }


                MainActivity activity2 = (MainActivity) getActivity();
                // The cost is passed as a negative amount, so a 150-credit item calls
                // updateMyCoinsWith(-150).
                MainActivity.sp.updateMyCoinsWith(coinValue * -1);
                // going back to parent
                if (myParent != null ) {
                    // A FragShopSaber parent is refreshed with object cast to ContentObject and a
                    // FragShopHilt parent with object cast to ShopHiltItems, then the back press
                    // closes this screen.
                    if (myParent instanceof FragShopSaber) {
                        ((FragShopSaber) myParent).doRefresh((ContentObject) object);
                        getActivity().onBackPressed();
                    } else if (myParent instanceof FragShopHilt) {
                        ((FragShopHilt) myParent).doRefresh((ShopHiltItems) object);
                        getActivity().onBackPressed();
                    }
                }
            }

        } else {
            // The dialog's button has an empty handler, so tapping it only dismisses the dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("You don't have enough credits. Check out one of the actions below to earn some.")
                    .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Reads the balance text view through getView, so it can only run once the view exists;
     * getRewardFor calls it after each credit.
     */
    private void refreshMyCoins() {
        TextView txt_myCoins = (TextView) getView().findViewById(R.id.txt_myCoins);
        txt_myCoins.setText(MainActivity.sp.getMyCoins() + " credits");
    }

    /**
     * Dims the video tile first so it looks unavailable until a new ad reports loaded. The request
     * carries a Chartboost extras bundle and an empty AdMob extras bundle.
     */
    private void loadRewardedVideoAd() {
        makeVideoUnavailable();
        Bundle extras = new Bundle();
        Bundle chartboostBundle = new ChartboostAdapter.ChartboostExtrasBundleBuilder().build();

        // Build an AdRequest object.
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(ChartboostAdapter.class, chartboostBundle)
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        // Start loading a rewarded video ad.
        mAd.loadAd("ca-app-pub-0000000000000000/0000000000", adRequest);
    }

    /**
     * A tap while no ad is loaded does nothing; the tile's opacity is the only sign of that state.
     */
    private void btnPressed_video() {
        if (mAd.isLoaded()) {
            mAd.show();
        }
    }

    /**
     * The flag is saved, the tile hidden and 150 credits added before MainActivity.btnPressed_rate
     * runs, so the credit is given on the tap itself and the guard keeps it to one time.
     */
    private void btnPressed_rate() {
        if (!MainActivity.sp.isHasRatedRewardApp()) {
            MainActivity.sp.setHasRatedRewardApp(true);
            FrameLayout fl_rating = (FrameLayout) getView().findViewById(R.id.fl_rw_rate);
            fl_rating.setVisibility(View.GONE);
            getRewardFor(TYPE_RW_RATE);
            ((MainActivity)getActivity()).btnPressed_rate();
        }
    }

    /**
     * Shares the store link through the Facebook share dialog; 50 credits are added only in
     * onSuccess, while cancel and error add nothing.
     */
    private void btnPressed_facebook() {
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=cyneria.io.lightsaber3d"))
                .build();
        ShareDialog shareDialog = new ShareDialog(getActivity());
        // Handle callback
        shareDialog.registerCallback(((MainActivity)getActivity()).cManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                getRewardFor(TYPE_RW_FACEBOOK);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
        shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);

    }

    /**
     * Opens the tweet composer with fixed text and the store link; request code 3222 ties the
     * result back to onActivityResult here.
     */
    private void btnPressed_twitter() {

        Intent intent = null;
        try {
            intent = new TweetComposer.Builder(getActivity())
                    .text("Great App")
                    .url(new URL("https://play.google.com/store/apps/details?id=cyneria.io.lightsaber3d"))
                    .createIntent();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        startActivityForResult(intent, 3222);

    }
    /**
     * getPackageInfo throws NameNotFoundException when the Twitter app is absent, which yields
     * false; a found package yields true when its info string contains the package name.
     */
    private boolean checkIfTwitterInstalled() {
        boolean app_installed = false;
        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.twitter.android", 0);
            String apkname = info.toString();
            if (apkname.contains("com.twitter.android")) {
                app_installed = true;

            } else {
                app_installed = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3222) {
            // Credit is withheld only when the result is not OK and the Twitter app is installed.
            // A RESULT_OK result earns credit, and so does any result when the app is not
            // installed.
            if (resultCode != Activity.RESULT_OK && checkIfTwitterInstalled()) {

            } else {
                getRewardFor(TYPE_RW_TWITTER);
            }
        }
        // Other request codes pass straight through to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Maps a reward code to credits: video uses videoReward, Facebook and Twitter 50 each, rating
     * 150. An unknown code adds 0 but is still logged with the label "default".
     */
    private void getRewardFor(int type) {
        String rewardType = "default";
        int rewardValue = 0;
        if (type == TYPE_RW_VIDEO) {
            // video reward
            rewardValue = videoReward;
            rewardType = "video";
        } else if (type == TYPE_RW_FACEBOOK) {
            rewardValue = 50;
            rewardType = "facebook";
        } else if (type == TYPE_RW_TWITTER) {
            rewardValue = 50;
            rewardType = "twitter";
        } else if (type == TYPE_RW_RATE) {
            rewardValue = 150;
            rewardType = "rate";
        }
        // Logging is skipped when Answers has no instance, and the credit is added either way.
        if (Answers.getInstance() != null) {
            Answers.getInstance().logCustom(new CustomEvent("Get Reward")
                    .putCustomAttribute("reward_type", rewardType));
        }
        MainActivity.sp.updateMyCoinsWith(rewardValue);
        refreshMyCoins();

    }

    @Override
    public void onRewarded(RewardItem reward) {
        // The amount reported by the ad replaces the default, so an ad reporting 10 credits adds
        // 10 instead of 200.
        this.videoReward = reward.getAmount();
        getRewardFor(TYPE_RW_VIDEO);
        // Requests the next ad right away so the tile can become available again.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

        // Leaving the app through the ad also starts a new load, which dims the tile until it
        // loads.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing the ad triggers another load so the tile is ready for the next tap.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // A failed load only logs the code; the tile stays dimmed and nothing here retries.
        Log.i("rewarded_video", "Failed to Load Rewarded Video " + errorCode);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Full opacity marks the tile as ready; btnPressed_video then finds the ad loaded and
        // shows it.
        fl_video.setAlpha(1f);
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
        // A new load begins as soon as playback starts, and that load dims the tile again.
        loadRewardedVideoAd();
    }
    /**
     * Holds the billing service stub for startBuyProcess and startRestoreProcess; both call
     * mService directly, so they rely on the connection having arrived.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };


    /**
     * Queries billing API version 3 for the "pro_version" in-app product, then, for each returned
     * detail, gets a buy intent and starts the purchase flow.
     */
    private void startBuyProcess() {
        String buyItem = "pro_version";
        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add(buyItem);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails = null;
        int response = 0;
        try {
            skuDetails = mService.getSkuDetails(3,
                    getActivity().getPackageName(), "inapp", querySkus);
            response = skuDetails.getInt("RESPONSE_CODE");

            // Any response code other than 0 ends the method without a message to the user.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(thisResponse);
                        // getString throws JSONException when a key is missing, which is caught
                        // below so the loop moves on to the next detail entry.
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        String description = object.getString("description");

                        Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(),
                                sku, "inapp", "devpayload");

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        // Without a PendingIntent there is nothing to launch, so a toast is shown
                        // and the remaining entries are skipped.
                        if (pendingIntent == null) {
                            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            try {
                                // Launched through the activity with request code 1001 and zero
                                // flags, so the purchase result goes to the activity's
                                // onActivityResult, not to this fragment's.
                                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        1001, new Intent(), Integer.valueOf(0),
                                        Integer.valueOf(0), Integer.valueOf(0));
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Response code the billing service returns for success; both the buy and the restore flow
     * compare against it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Runs the same product query as the purchase flow, then asks for confirmation for each detail
     * entry; on Yes it lists owned purchases and marks the app as pro when "pro_version" is among
     * them.
     */
    private void startRestoreProcess() {
        String restoreItem = "pro_version";
        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add(restoreItem);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails = null;
        int response = 0;
        try {
            skuDetails = mService.getSkuDetails(3,
                    getActivity().getPackageName(), "inapp", querySkus);
            response = skuDetails.getInt("RESPONSE_CODE");

            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        // A final copy of the SKU so the Yes listener can capture it.
                        final String productId = sku;
                        String price = object.getString("price");
                        String description = object.getString("description");

                        Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(),
                                sku, "inapp", "devpayload");

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        try {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                            builder.setMessage("Are you willing to restore : " + description + " ?")
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            "Yes",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    Bundle ownedItems = null;
                                                    try {
                                                        // A null continuation token asks for the first page
                                                        // of owned in-app purchases.
                                                        ownedItems = mService.getPurchases(3, getActivity().getPackageName(),
                                                                "inapp", null);
                                                        int response = ownedItems.getInt("RESPONSE_CODE");

                                                        // A non-zero response skips both result dialogs, so
                                                        // the user sees nothing further.
                                                        if (response == 0) {
                                                            ArrayList<String> ownedSkus =
                                                                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                                                            ArrayList<String> purchaseDataList =
                                                                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                                                            // ownedSkus and purchaseDataList are read as
                                                            // parallel lists, so index i in one is matched with
                                                            // the same index in the other.
                                                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                                                String currentSku = ownedSkus.get(i);

                                                                if(productId != null) {
                                                                    // The comparison ignores letter case, so an owned
                                                                    // "PRO_VERSION" also matches "pro_version".
                                                                    if (currentSku.equalsIgnoreCase(productId)) {
                                                                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                                                                        builder.setMessage("Congratulations!! \n You have restored the Pro Version.")
                                                                                .setCancelable(false)
                                                                                .setPositiveButton("OK",
                                                                                        new DialogInterface.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                                MainActivity activity = (MainActivity) getActivity();
                                                                                                // The pro flag is saved before the activity is
                                                                                                // recreated, so the rebuilt screens read the new
                                                                                                // state.
                                                                                                MainActivity.sp.setProVersion(true);
                                                                                                ((MainActivity)getActivity()).recreate();
                                                                                            }

                                                                                        });
                                                                        android.app.AlertDialog alert = builder.create();
                                                                        alert.show();
                                                                        // Returning here skips the "Restore failed" dialog
                                                                        // below.
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                            // Reached when no owned SKU matches, including when
                                                            // the owned list is empty.
                                                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                                                            builder.setMessage("Restore failed")
                                                                    .setCancelable(false)
                                                                    .setPositiveButton(
                                                                            "OK",
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int id) {

                                                                                }
                                                                            });
                                                            android.app.AlertDialog alert = builder.create();
                                                            alert.show();
                                                        }
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }


                                                }
                                            })
                                    .setNegativeButton(
                                            "No",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Cancelling only closes the confirmation dialog; no
                                                    // purchase query is made.
                                                    dialog.cancel();
                                                }
                                            });
                            android.app.AlertDialog alert = builder.create();
                            alert.show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
