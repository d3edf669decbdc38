/*
 * Stores shop content in one SQLite table, userData, where the objType column says what kind each
 * row is: 1 hilt, 2 saber, 3 background, 4 background sound, 5 custom sound. Hilts, background
 * sounds and custom sounds are written with the add methods and read back from the table by type
 * and name. Sabers and backgrounds are also written to the table, but getSabers, getSaber,
 * getBackgrounds and getBackground read only the public JSON array arr_unity_objects, which must
 * be assigned before those calls return anything. deleteRowByName and updateCustomSound change
 * stored rows in place.
 */
package cyneria.io.lightsaber3d.Handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cyneria.io.lightsaber3d.ListViewAdapters.ShopBackgroundItems;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopSaberItems;
import cyneria.io.lightsaber3d.Play.ContentObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandlerSQLite extends SQLiteOpenHelper {
    private static final String TAG = HandlerSQLite.class.getSimpleName();
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table and so
     * deletes every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "lightSaber_tableInfo";
    private static final String TABLE_USER = "userData";
    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "objType";
    private static final String KEY_NAME = "name";
    /**
     * Per row type, the columns carry different fields: for hilts, shadowUrl and previewUrl hold
     * the two sound URLs (sound_hilt, sound_preview), and hiltType holds typeHilt; for sabers,
     * hiltType holds isWide.
     */
    private static final String KEY_URL = "objUrl";
    private static final String KEY_URL_SHADOW = "shadowUrl";
    private static final String KEY_URL_PREVIEW = "previewUrl";
    private static final String KEY_HASH = "hashName";
    private static final String KEY_OBJ_PADDING = "objPadding";
    /**
     * For custom sounds this column also holds the status written by updateCustomSound, not only a
     * price.
     */
    private static final String KEY_OBJ_PRICE = "objPrice";
    private static final String KEY_HILT_TYPE = "hiltType";
    /**
     * Type codes for the objType column and for the JSON "type" field; types 4 (background sound)
     * and 5 (custom sound) appear as literals in their methods instead.
     */
    private static final int HILT_DB = 1;
    private static final int SABER_DB = 2;
    private static final int BACKGROUND_DB = 3;

    /**
     * JSON objects with an int "type", a string "id" and optional "availabilityStatus" and
     * "img_name"; the saber and background getters filter this array, and while it is null they
     * return empty lists or null.
     */
    public JSONArray arr_unity_objects;

    public HandlerSQLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; nothing makes name unique,
        // so adding the same name twice gives two rows.
        String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TYPE + " INTEGER," + KEY_NAME + " TEXT,"
                + KEY_URL + " TEXT," + KEY_OBJ_PRICE + " INTEGER," + KEY_OBJ_PADDING + " TEXT,"
                + KEY_URL_SHADOW + " TEXT," + KEY_URL_PREVIEW + " TEXT," + KEY_HILT_TYPE + " INTEGER,"
                + KEY_HASH + " TEXT)";
        db.execSQL(CREATE_USER_TABLE);
        Log.d(TAG, "Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    /**
     * Columns a background does not use are filled with "" or 0 so the row matches the shape the
     * other types write.
     */
    public void addBackground(ShopBackgroundItems item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, BACKGROUND_DB);
        values.put(KEY_NAME, item.name);
        values.put(KEY_URL, item.url);
        values.put(KEY_HASH, item.hash);
        values.put(KEY_OBJ_PRICE, item.price);
        values.put(KEY_URL_SHADOW, "");
        values.put(KEY_URL_PREVIEW, "");
        values.put(KEY_OBJ_PADDING, "");
        values.put(KEY_HILT_TYPE, 0);
        // insert returns the new row id, or -1 on failure; the result is only logged, so a failed
        // insert goes unnoticed by callers.
        long id = db.insert(TABLE_USER, null, values);
        db.close();
        Log.d(TAG, "New background inserted into SQLite: [ID:" + id + "][NAME:" + item.name + "]" + item.url);
    }

    public List<ContentObject> getBackgrounds() {
        return getUnityObjectsByCategory(BACKGROUND_DB);
    }

    /**
     * Linear search of the JSON-derived backgrounds by objectId, not by a table lookup; the first
     * match wins, and a null name or no match returns null.
     */
    public ContentObject getBackground(String name) {
        List<ContentObject> arr = getUnityObjectsByCategory(BACKGROUND_DB);
        ContentObject obj = null;
        for (ContentObject temp : arr) {
            if (name != null && name.equals(temp.objectId)) {
                obj = temp;
                break;
            }
        }
        return obj;

    }

    public void addSaber(ShopSaberItems item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, SABER_DB);
        values.put(KEY_NAME, item.name);
        values.put(KEY_URL, item.url);
        values.put(KEY_URL_SHADOW, item.urlShadow);
        values.put(KEY_URL_PREVIEW, item.urlPreview);
        values.put(KEY_HASH, item.hash);
        values.put(KEY_OBJ_PRICE, item.price);
        values.put(KEY_HILT_TYPE, item.isWide);
        values.put(KEY_OBJ_PADDING, "");
        long id = db.insert(TABLE_USER, null, values);
        db.close();
        Log.d(TAG, "New saber inserted into SQLite: [ID:" + id + "][NAME:" + item.name + "]" + item.url);
    }


    /**
     * Builds one ContentObject per JSON entry whose "type" equals category, e.g.
     * [{type:2,id:"a"},{type:3,id:"b"}] with category 2 yields one object with objectId "a" and
     * objectType 2. An entry missing "type" or "id" throws, is caught below, and is skipped.
     */
    private List<ContentObject> getUnityObjectsByCategory(final int category) {
        List<ContentObject> arr = new ArrayList<>();
        if (arr_unity_objects != null) {
            for (int i = 0; i < arr_unity_objects.length(); i++) {
                try {
                    JSONObject o = arr_unity_objects.getJSONObject(i);
                    if (o.getInt("type") == category) {
                        ContentObject obj = new ContentObject();
                        try {
                            // "1", compared case-insensitively, gives 1 and any other string gives
                            // 0; a missing key throws, the exception is caught, and the field
                            // keeps its default.
                            obj.availabilityStatus = o.getString("availabilityStatus") == null ? 0 : o.getString("availabilityStatus").equalsIgnoreCase("1")?1:0;
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        obj.objectType = category;
                        // Unlike the two optional fields, a missing id is not caught here, so the
                        // outer catch drops the whole entry before it is added.
                        obj.objectId = o.getString("id");
                        try {
                            // A missing img_name leaves nume unset, but the object is still added.
                            obj.nume = o.getString("img_name");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        arr.add(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return arr;
    }

    public List<ContentObject> getSabers() {
        return getUnityObjectsByCategory(SABER_DB);
    }

        /**
         * Same search as getBackground, over the saber entries: first objectId match, or null.
         */
        public ContentObject getSaber(String name) {
            List<ContentObject> arr = getUnityObjectsByCategory(SABER_DB);
            ContentObject obj = null;
            for (ContentObject temp : arr) {
                if (name != null && name.equals(temp.objectId)) {
                    obj = temp;
                    break;
                }
            }
            return obj;
        }

        /**
         * Individual Table - Hilts
         * 1. Add item to database
         * 2. Get All items from database
         * 3. Get individual item from the database
         */

    /*[START] INDIVIDUAL TABLE - HILTS */
    public void addHilt(ShopHiltItems item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, HILT_DB);
        values.put(KEY_NAME, item.name);
        values.put(KEY_URL, item.url);
        values.put(KEY_HASH, item.hash);
        // getHilts and getHilt read these columns back into the ShopHiltItems constructor in a
        // fixed order, so a new field needs a matching change in both places.
        values.put(KEY_OBJ_PADDING, item.padding);
        values.put(KEY_HILT_TYPE, item.typeHilt);
        values.put(KEY_OBJ_PRICE, item.price);
        values.put(KEY_URL_SHADOW, item.sound_hilt);
        values.put(KEY_URL_PREVIEW, item.sound_preview);
        long id = db.insert(TABLE_USER, null, values);
        db.close();

        Log.d(TAG, "New hilt inserted into SQLite: [ID:" + id + "][NAME:" + item.name + "]" + item.url);
    }

    public List<ShopHiltItems> getHilts() {
        List<ShopHiltItems> itemList = new ArrayList<ShopHiltItems>();
        // The type is quoted as text ('1'), but the column's INTEGER affinity makes SQLite convert
        // it, so rows stored with the int 1 still match.
        String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE " + KEY_TYPE + " = '" + HILT_DB + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst returns false on an empty result, which leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                // Argument order is name, url, padding, hash, price, hiltType, shadowUrl,
                // previewUrl, the same order addHilt fills them.
                ShopHiltItems temp = new ShopHiltItems(cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                        cursor.getString(cursor.getColumnIndex(KEY_URL)),
                        cursor.getString(cursor.getColumnIndex(KEY_OBJ_PADDING)),
                        cursor.getString(cursor.getColumnIndex(KEY_HASH)),
                        cursor.getInt(cursor.getColumnIndex(KEY_OBJ_PRICE)),
                        cursor.getInt(cursor.getColumnIndex(KEY_HILT_TYPE)),
                        cursor.getString(cursor.getColumnIndex(KEY_URL_SHADOW)),
                        cursor.getString(cursor.getColumnIndex(KEY_URL_PREVIEW)));
                itemList.add(temp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return itemList;
    }

    public ShopHiltItems getHilt(String name) {
        // The name is bound as a parameter; String.valueOf turns a null name into the text "null",
        // so a null search only finds an item stored with that literal name.
        String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE " + KEY_TYPE + " = '" + HILT_DB + "' AND " + KEY_NAME + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        // With no match, the caller gets this empty ShopHiltItems, not null; with several rows of
        // that name, the first row the cursor returns is used.
        ShopHiltItems obj = new ShopHiltItems();
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
            obj = new ShopHiltItems(cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                    cursor.getString(cursor.getColumnIndex(KEY_URL)),
                    cursor.getString(cursor.getColumnIndex(KEY_OBJ_PADDING)),
                    cursor.getString(cursor.getColumnIndex(KEY_HASH)),
                    cursor.getInt(cursor.getColumnIndex(KEY_OBJ_PRICE)),
                    cursor.getInt(cursor.getColumnIndex(KEY_HILT_TYPE)),
                    cursor.getString(cursor.getColumnIndex(KEY_URL_SHADOW)),
                    cursor.getString(cursor.getColumnIndex(KEY_URL_PREVIEW)));
        cursor.close();
        db.close();
        return obj;
    }
    /*[END] INDIVIDUAL TABLE - HILTS */

    /**
     * Individual Table - Background Sounds
     * 1. Add item to database
     * 2. Get All items from database
     * 3. Get individual item from the database
     */

    /*[START] INDIVIDUAL TABLE - BACKGROUND SOUNDS */
    public void addBackgroundSound(ShopBackgroundItems item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // 4 is the background-sound type code; getBackgroundSounds and getBackgroundSound filter
        // on the same literal.
        values.put(KEY_TYPE, 4);
        values.put(KEY_NAME, item.name);
        values.put(KEY_URL, item.url);
        values.put(KEY_HASH, item.hash);
        values.put(KEY_OBJ_PRICE, item.price);
        values.put(KEY_URL_SHADOW, "");
        values.put(KEY_URL_PREVIEW, "");
        values.put(KEY_OBJ_PADDING, "");
        values.put(KEY_HILT_TYPE, 0);
        long id = db.insert(TABLE_USER, null, values);
        db.close();

        Log.d(TAG, "New background sound inserted into SQLite: [ID:" + id + "][NAME:" + item.name + "]" + item.url);
    }

    public List<ShopBackgroundItems> getBackgroundSounds() {
        List<ShopBackgroundItems> itemList = new ArrayList<ShopBackgroundItems>();
        String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE " + KEY_TYPE + " = '" + 4 + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Only name, url, hash and price are read back, matching the fields
                // addBackgroundSound stores.
                ShopBackgroundItems temp = new ShopBackgroundItems(cursor.getString(cursor.getColumnIndex(KEY_NAME)), cursor.getString(cursor.getColumnIndex(KEY_URL)), cursor.getString(cursor.getColumnIndex(KEY_HASH)), cursor.getInt(cursor.getColumnIndex(KEY_OBJ_PRICE)));
                itemList.add(temp);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return itemList;
    }

    public ShopBackgroundItems getBackgroundSound(String name) {
        String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE " + KEY_TYPE + " = '" + 4 + "' AND " + KEY_NAME + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        // No match returns this empty object, never null.
        ShopBackgroundItems obj = new ShopBackgroundItems();
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
            obj = new ShopBackgroundItems(cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                    cursor.getString(cursor.getColumnIndex(KEY_URL)),
                    cursor.getString(cursor.getColumnIndex(KEY_HASH)),
                    cursor.getInt(cursor.getColumnIndex(KEY_OBJ_PRICE)));
        cursor.close();
        db.close();
        return obj;
    }
    /*[END] INDIVIDUAL TABLE - BACKGROUND SOUNDS */

    /**
     * Individual Table - Custom Sounds
     * 1. Add item to database
     * 2. Get All items from database
     * 3. Get individual item from the database
     */

    /*[START] INDIVIDUAL TABLE - CUSTOM SOUNDS */
    public void addCustomSound(ShopBackgroundItems item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // 5 is the custom-sound type code, used again by getCustomSounds, getCustomSound and
        // updateCustomSound.
        values.put(KEY_TYPE, 5);
        values.put(KEY_NAME, item.name);
        values.put(KEY_URL, item.url);
        values.put(KEY_OBJ_PRICE, item.price);
        // Custom sounds store an empty hash, so the hash read back by the getters is always "" for
        // them.
        values.put(KEY_HASH, "");
        values.put(KEY_URL_SHADOW, "");
        values.put(KEY_URL_PREVIEW, "");
        values.put(KEY_OBJ_PADDING, "");
        values.put(KEY_HILT_TYPE, 0);
        long id = db.insert(TABLE_USER, null, values);
        db.close();

        Log.d(TAG, "New custom sound sound inserted into SQLite: [ID:" + id + "][NAME:" + item.name + "]" + item.url);
    }

    public List<ShopBackgroundItems> getCustomSounds() {
        List<ShopBackgroundItems> itemList = new ArrayList<ShopBackgroundItems>();
        String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE " + KEY_TYPE + " = '" + 5 + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ShopBackgroundItems temp = new ShopBackgroundItems(cursor.getString(cursor.getColumnIndex(KEY_NAME)), cursor.getString(cursor.getColumnIndex(KEY_URL)), cursor.getString(cursor.getColumnIndex(KEY_HASH)), cursor.getInt(cursor.getColumnIndex(KEY_OBJ_PRICE)));
                itemList.add(temp);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return itemList;
    }

    public ShopBackgroundItems getCustomSound(String name) {
        String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE " + KEY_TYPE + " = '" + 5 + "' AND " + KEY_NAME + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        // As with the other single-item getters, an empty object stands for "not found".
        ShopBackgroundItems obj = new ShopBackgroundItems();
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
            obj = new ShopBackgroundItems(cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                    cursor.getString(cursor.getColumnIndex(KEY_URL)),
                    cursor.getString(cursor.getColumnIndex(KEY_HASH)),
                    cursor.getInt(cursor.getColumnIndex(KEY_OBJ_PRICE)));
        cursor.close();
        db.close();
        return obj;
    }

    /*[END] INDIVIDUAL TABLE - CUSTOM SOUNDS */

    public boolean updateCustomSound(String name, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues args = new ContentValues();
        // The status goes into the price column; getCustomSounds and getCustomSound return it as
        // the item's price. The result is true when at least one row changed.
        args.put(KEY_OBJ_PRICE, status);
        // Only the custom sound (type 5) of that name, not another item that shares it
        return db.update(TABLE_USER, args, KEY_NAME + "=? AND " + KEY_TYPE + "=?", new String[]{String.valueOf(name), "5"}) > 0;
    }

    public void deleteRowByName(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on name alone, so rows of every type with this name are deleted, e.g. a hilt and
        // a custom sound both named "x".
        db.delete(HandlerSQLite.TABLE_USER, KEY_NAME + " = ?", new String[]{String.valueOf(name)});
        db.close();
        Log.d(TAG, "Deleted row data from SQLite: [NAME:" + name + "]");
    }
}
