/*
 * Persists user settings in the private SharedPreferences file LightSaberUserPref: chosen saber,
 * hilt, background image and sound, side, music and first-use flags, ad IDs and timings, rating
 * and pro flags, server addresses, the coin balance and a JSON list of saved item ids. Each setter
 * writes through an editor and commits synchronously, and each getter reads the stored value with
 * a fixed default, so separate instances share state through the file. It also converts between
 * pixels and dp using the display metrics.
 */
package cyneria.io.lightsaber3d.Handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.json.JSONArray;
import org.json.JSONException;

public class HandlerSharedPreferences {
    /**
     * Kept only in memory on this instance, unlike the preference-backed values, so it is not
     * saved across instances.
     */
    public  boolean isDueling;
    public static final String MyPREFERENCES = "LightSaberUserPref" ;
    public static final String userSaber = "userSaber";
    public static final String userHilt = "userHilt";
    public static final String musicStatus = "musicStatus";
    public static final String userBackgroundImage = "userBackgroundImage";
    public static final String userBackgroundSound = "userBackgroundSound";
    public static final String userSide = "userSide";
    public static final String userFirstUse = "userFirstUse";
    public static final String contentServer = "contentServer";
    public static final String leaderboardServer = "leaderboardServer";
    public Context context;
    SharedPreferences sharedPreferences;
    public boolean willIgnoreMovement;
    /**
     * These fields are assigned by some setters, but the getters read the stored preferences, not
     * these fields.
     */
    private boolean hasRatedApp;
    private boolean isProVersion;
    private  String admob_appId;
    private String admob_bannerId;
    private String admob_interstitialId;
    private int initial_interstitial_time;
    private int interstitial_time;

    public HandlerSharedPreferences(Context context){
        this.context = context;
        sharedPreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
    }

    public void setDefaults_admob_appId(String appId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("admob_appId", appId);
        // commit writes synchronously and returns whether it succeeded; these setters ignore that
        // result.
        editor.commit();
    }

    public void setDefaults_admob_bannerId(String bannerId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("admob_bannerId", bannerId);
        editor.commit();
    }

    public void setDefaults_admob_interstitialId(String interstitialId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("admob_interstitialId", interstitialId);
        editor.commit();
    }

    public void setDefaults_initial_interstitial_time(int initial_interstitial_time) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("initial_interstitial_time", initial_interstitial_time);
        editor.commit();
    }

    public void setDefaults_interstitial_time(int interstitial_time) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("interstitial_time", interstitial_time);
        editor.commit();
    }

    public boolean isHasRatedApp() {
        return sharedPreferences.getBoolean("hasRatedApp", false);
    }

    public void setHasRatedApp(boolean hasRatedApp) {
        this.hasRatedApp = hasRatedApp;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("hasRatedApp",hasRatedApp);
        editor.commit();
    }

    public boolean isHasRatedRewardApp() {
        // A separate key from "hasRatedApp", so the two flags are stored and read independently.
        return sharedPreferences.getBoolean("_hasRatedRewardApp", false);
    }

    public void setHasRatedRewardApp(boolean hasRatedApp) {
        this.hasRatedApp = hasRatedApp;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("_hasRatedRewardApp",hasRatedApp);
        editor.commit();
    }

    public String getAdmob_appId() {
        return sharedPreferences.getString("admob_appId", "ca-app-pub-0000000000000000~0000000000");
    }

    public int getInitial_interstitial_time() {
        // 30 until setDefaults_initial_interstitial_time stores a value; getInterstitial_time
        // falls back to 90 the same way.
        return sharedPreferences.getInt("initial_interstitial_time", 30);
    }

    public int getInterstitial_time() {
        return sharedPreferences.getInt("interstitial_time", 90);
    }

    public static float convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by the density scale densityDpi/160, e.g. 300 px at 480 dpi is 300 / 3 = 100 dp.
        return px / (metrics.densityDpi / 160f);
    }

    public float convertDpToPixels(float dp){
        // The inverse of convertPixelsToDp, using the display density, e.g. 100 dp at density 3.0
        // gives 300 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void setUserBackgroundSound(String path) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userBackgroundSound, path);
        editor.commit();
    }

    public boolean getIsProVersion() {
        return sharedPreferences.getBoolean("isProVersion", false);
    }

    public void setProVersion(boolean isProVersion) {
        this.isProVersion = isProVersion;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isProVersion",isProVersion);
        editor.commit();
    }

    public String getUserBackgroundSound() {
        // The default here is "default", while the image, hilt, saber and side getters default to
        // the text "null", not a null reference, so callers must compare strings.
        return sharedPreferences.getString(userBackgroundSound, "default");
    }

    public void setUserBackgroundImage(String path) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userBackgroundImage, path);
        editor.commit();
    }

    public String getUserBackgroundImage() {
        return sharedPreferences.getString(userBackgroundImage, "null");
    }


    public void setUserHilt(String path) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userHilt, path);
        editor.commit();
    }

    public String getUserHilt() {
        return sharedPreferences.getString(userHilt, "null");
    }

    public void setUserSaber(String path) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userSaber, path);
        editor.commit();
    }

    public String getUserSaber() {
        return sharedPreferences.getString(userSaber, "null");
    }

    public void setBackgroundMusic(Boolean s) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(musicStatus, s);
        editor.commit();
    }
    public Boolean getBackgroundMusic() {
        // Music is on until set otherwise, and getUserFirstUse likewise reports true until it is
        // stored as false.
        return sharedPreferences.getBoolean(musicStatus, true);
    }

    public void setUserSide(String s) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userSide, s);
        editor.commit();
    }

    public String getUserSide() {
        return sharedPreferences.getString(userSide, "null");
    }

    public void setUserFirstUse(Boolean s) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(userFirstUse, s);
        editor.commit();
    }

    public Boolean getUserFirstUse() {
        return sharedPreferences.getBoolean(userFirstUse, true);
    }

    /**
     * Address of the content server (hilts and sounds); the live server until one is set.
     */
    public String getContentServer() {
        return sharedPreferences.getString(contentServer, "http://content-server.example");
    }

    public void setContentServer(String address) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(contentServer, address);
        editor.commit();
    }

    /**
     * Address of the leaderboard server; the live server until one is set.
     */
    public String getLeaderboardServer() {
        return sharedPreferences.getString(leaderboardServer, "https://leaderboard.example");
    }

    public void setLeaderboardServer(String address) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(leaderboardServer, address);
        editor.commit();
    }

    public int getMyCoins(){
        return sharedPreferences.getInt("_myCoins", 0);
    }
    public void updateMyCoinsWith(int plusValue){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Reads the current balance and writes back the sum, so a negative argument spends coins,
        // e.g. 50 plus -20 stores 30. Nothing bounds the result: it can go negative, and int
        // addition wraps on overflow.
        editor.putInt("_myCoins", getMyCoins()+plusValue);
        editor.commit();
    }
    public JSONArray getSavedItems(){
        // The list is stored as a JSON string under "_mySavedItems", with "[]" when nothing is
        // saved yet; unparseable text is logged and replaced by an empty array, so this never
        // returns null.
        String jsonString = sharedPreferences.getString("_mySavedItems", new JSONArray().toString());
        JSONArray obj = null;
        try {
            obj = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj == null ? new JSONArray(): obj;
    }

    public boolean addItemToSaved(String object_id){
        // Appends without checking for duplicates, so saving the same id twice stores it twice;
        // the return value is the commit result.
        JSONArray arr = getSavedItems();
        arr.put(object_id);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("_mySavedItems", arr.toString());
        return editor.commit();
    }

}
