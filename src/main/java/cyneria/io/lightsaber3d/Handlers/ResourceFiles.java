/*
 * Keeps the app's downloadable hilts and background sounds in step with a content server. The
 * constructor picks the path: on first use it hands over to LoadStaticFiles, and otherwise, with a
 * network, it starts the loaders. Each loader with a body fetches a JSON listing and parses it
 * into items. It then compares them by hash with the rows in MainActivity.db, deletes files and
 * rows that no longer match, and downloads what is left into MainActivity.resourceFilesPath/<dir>/
 * before adding rows for it. Every request runs through an Ion callback, so the constructor
 * returns before any sync has finished.
 */
package cyneria.io.lightsaber3d.Handlers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cyneria.io.lightsaber3d.ListViewAdapters.ShopBackgroundItems;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;
import cyneria.io.lightsaber3d.MainActivity;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceFiles {

    /**
     * Used for the Ion requests and for the connectivity service lookup.
     */
    Context context;
    /**
     * Each name is a subfolder of MainActivity.resourceFilesPath and is used both as the download
     * target and inside the path stored in the database row, so the two always agree.
     */
    private String BACKGROUNDS_DIR = "Backgrounds";
    private String HILTS_DIR = "Hilts";
    private String SABERS_DIR = "Sabers";
    private String SOUNDS_DIR = "Sounds";

    /**
     * Construction alone starts the sync, so building an instance has side effects on disk and in
     * the database.
     */
    public ResourceFiles(Context context) {
        this.context = context;

        //Intai verificam daca aplicatia este deschisa pentru prima data
        if (MainActivity.sp.getUserFirstUse()) {
            //Daca da, copiem din assets hiltul si fundalul
            new LoadStaticFiles(context);
        } else {
            //Verificam apoi daca daca avem acces la internet
            if (isNetworkAvailable()) {
                //daca avem acces, trebuie sa descarcam fisierele actualizate
                loadBackgrounds();
                // Each call issues its own asynchronous request, so this order only decides which
                // request goes out first, not which one completes first.
                loadHilts();
                loadSabers();
                loadBackgroundSounds();
            }
        }
    }

    /* *****************************************************************************************************************
        Functie generica si repetitiva pentru fiecare tip de fisier
        Aceste fisiere (Hilturi, Sabii, Fundaluri) sunt stocate pe un server.
        Trebuie sa facem doua request-uri:
        1) Pentru a obtine continutul din baza de date
        2) Sa descarcam fisierele propriu-zise (pornind de la url-ul descarcat in baza de date)
     ******************************************************************************************************************/

    private void loadHilts() {
        // Asks the content server for the hilt list with functie=getHilts; the callback runs
        // whether the request succeeds or fails.
        Ion.with(context)
                .load(MainActivity.sp.getContentServer() + "/apps/lightsaber/android_api/?functie=getHilts")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    // The exception is not read; a failed request is recognised only by a null
                    // result.
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        //Fara raspuns de la server pastram ce avem
                        if (result == null) return;
                        //Ne pregatim locatia unde vom salva fisierul
                        saveFile(HILTS_DIR, "", "");

                        //Preluam din baza de date tipul de hilt din baza de date pentru comparatie
                        List<ShopHiltItems> localData = MainActivity.db.getHilts();
                        // Server items that match a local row are removed from this list during
                        // the comparison, so what remains afterwards is exactly the set to
                        // download.
                        ArrayList<ShopHiltItems> serverData = new ArrayList<>();

                        //Parsez toate rezultatele
                        try {
                            // The string round trip converts the Gson object into org.json, which
                            // expects a top-level array named "rezultate".
                            JSONObject bigJson = new JSONObject(result.toString());
                            JSONArray rez = bigJson.getJSONArray("rezultate");

                            for (int i = 0; i < rez.length(); i++) {
                                JSONObject hilt = rez.getJSONObject(i);
                                String name = hilt.getString("name");
                                String url = hilt.getString("url");
                                String hash = hilt.getString("hash_nume");
                                // getString and getInt throw JSONException on a missing key or bad
                                // type, which sends the whole sync to the catch below and leaves
                                // everything unchanged.
                                int price = hilt.getInt("priceCategory");
                                int typeHilt = hilt.getInt("typeHilt");
                                String padding = hilt.getString("paddingHilt");

                                //Sound
                                String sound = hilt.getString("sound");
                                String sound_preview = hilt.getString("sound_preview");

                                // The url here is still the server address; it is replaced with
                                // the local file path only after the download is started below.
                                ShopHiltItems temp = new ShopHiltItems(name, url, padding, hash, price, typeHilt, sound, sound_preview);
                                serverData.add(temp);
                            }

                        } catch (JSONException e1) {
                            Log.d("ERROR JSON", "ERROR JSON DOWNLOAD - HILTS");
                            //O lista incompleta ar sterge ce nu a fost citit
                            return;
                        }


                        //incepem partea de comparatie
                        boolean save;
                        // A local row is kept only when some server item has the same hash and its
                        // file still exists. For example, with local [A with file, C] and server
                        // [A, B], A is kept and dropped from serverData, C is deleted, and B is
                        // downloaded.
                        for (ShopHiltItems local : localData) {
                            save = false;
                            for (ShopHiltItems server : serverData) {
                                //Un fisier lipsa (descarcare esuata) se descarca din nou
                                if (local.equals(server) && new File(local.url).exists()) {
                                    // Removing inside the for-each is followed at once by break,
                                    // so the iterator is never advanced after the list changes.
                                    serverData.remove(server);
                                    save = true;
                                    break;
                                }
                            }
                            if (!save) {
                                //delete old file
                                deleteOldFile(local.url);

                                //delete sound
                                if (!local.sound_hilt.equals("")) {
                                    // An empty string marks a hilt with no sound, so there is
                                    // nothing to delete.
                                    deleteOldFile(local.sound_hilt);
                                }

                                //delete sound preview
                                if (!local.sound_preview.equals("")) {
                                    deleteOldFile(local.sound_preview);
                                }


                                ///delete row from db
                                MainActivity.db.deleteRowByName(local.name);
                            }
                        }

                        //avem din nou datele noi adaugate
                        for (ShopHiltItems server : serverData) {
                            // Entries whose name resolves outside the Hilts folder are skipped
                            // entirely: they get no download and no row.
                            if (!isInsideDir(HILTS_DIR, server.name)) {
                                continue;
                            }
                            // The download only starts here; the row is added below without
                            // waiting. Because the comparison above checks that the file exists, a
                            // row whose file never arrived is fetched again on the next sync.
                            saveFile(HILTS_DIR, server.url, server.name);
                            server.updatePath(MainActivity.resourceFilesPath + "/" + HILTS_DIR + "/" + server.name);
                            //Salvam si sunetul
                            if (!server.sound_hilt.equals("")) {
                                // The stored file name is the last '/' segment of the URL, so
                                // "x/y/zap.mp3" becomes "zap.mp3". Sounds share the Hilts folder,
                                // so two URLs ending in the same name map to one file.
                                String[] soundName = server.sound_hilt.split("/");
                                // saveFile runs its own isInsideDir check on this name before
                                // writing.
                                saveFile(HILTS_DIR, server.sound_hilt, soundName[soundName.length - 1]);
                                server.updatePathSound(MainActivity.resourceFilesPath + "/" + HILTS_DIR + "/" + soundName[soundName.length - 1]);
                            }

                            if (!server.sound_preview.equals("")) {
                                String[] previewName = server.sound_preview.split("/");
                                saveFile(HILTS_DIR, server.sound_preview, previewName[previewName.length - 1]);
                                server.updatePathPreview(MainActivity.resourceFilesPath + "/" + HILTS_DIR + "/" + previewName[previewName.length - 1]);
                            }
                            // The row is stored with local paths in url, sound_hilt and
                            // sound_preview.
                            MainActivity.db.addHilt(server);
                        }


                    }
                });
    }

    private void loadSabers() {

    }

    private void loadBackgrounds() {

    }


    /**
     * Follows the same fetch, compare, delete and download steps as loadHilts, but for
     * functie=getSounds into the Sounds folder, with no extra sound or preview files per entry.
     */
    private void loadBackgroundSounds() {
        Ion.with(context)
                .load(MainActivity.sp.getContentServer() + "/apps/lightsaber/android_api/?functie=getSounds")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        //Fara raspuns de la server pastram ce avem
                        if (result == null) return;
                        //Ne pregatim locatia unde vom salva fisierul
                        saveFile(SOUNDS_DIR, "", "");

                        //Preluam din baza de date sunetele pentru comparatie
                        List<ShopBackgroundItems> localData = MainActivity.db.getBackgroundSounds();
                        ArrayList<ShopBackgroundItems> serverData = new ArrayList<>();

                        //Parsez toate rezultatele
                        try {
                            JSONObject bigJson = new JSONObject(result.toString());
                            JSONArray rez = bigJson.getJSONArray("rezultate");

                            for (int i = 0; i < rez.length(); i++) {
                                JSONObject bg = rez.getJSONObject(i);
                                String name = bg.getString("name");
                                String url = bg.getString("url");
                                String hash = bg.getString("hash_nume");

                                // Every server sound gets a price of -1 here.
                                ShopBackgroundItems temp = new ShopBackgroundItems(name, url, hash, -1);
                                serverData.add(temp);
                            }

                        } catch (JSONException e1) {
                            Log.d("ERROR JSON", "ERROR JSON DOWNLOAD - SOUNDS");
                            //O lista incompleta ar sterge ce nu a fost citit
                            return;
                        }

                        //incepem partea de comparatie
                        boolean save;
                        for (ShopBackgroundItems local : localData) {
                            save = false;
                            for (ShopBackgroundItems server : serverData) {
                                // The same keep rule as for hilts applies: the hash must match and
                                // the local file must exist.
                                if (local.equals(server) && new File(local.url).exists()) {
                                    serverData.remove(server);
                                    save = true;
                                    break;
                                }
                            }
                            if (!save) {
                                //delete old file
                                deleteOldFile(local.url);

                                ///delete row from db
                                MainActivity.db.deleteRowByName(local.name);
                            }
                        }

                        //avem din nou datele noi adaugate
                        for (ShopBackgroundItems server : serverData) {
                            // Names that resolve outside the Sounds folder get no download and no
                            // row.
                            if (!isInsideDir(SOUNDS_DIR, server.name)) {
                                continue;
                            }
                            saveFile(SOUNDS_DIR, server.url, server.name);
                            server.updatePath(MainActivity.resourceFilesPath + "/" + SOUNDS_DIR + "/" + server.name);
                            MainActivity.db.addBackgroundSound(server);

                        }


                    }
                });

    }

    /* *****************************************************************************************************************
        Salveaza pe hard-disk fisierele descarcare (hilt, fundal, sunete)
        RESOURCE FILES PATH
        /Backgrounds/
        /Hilts/
        /Sabers/
        /Sounds/
     ******************************************************************************************************************/
    private void saveFile(String dir, String url, String name) {
        // mkdirs creates any missing parent folders and leaves existing ones as they are. The
        // loaders call saveFile with an empty url and name first, to make sure the folder exists.
        File fileDir = new File(MainActivity.resourceFilesPath + "/" + dir + "/");
        fileDir.mkdirs();
        // The name is checked against canonical paths before any file object is built or any write
        // starts.
        if (!isInsideDir(dir, name)) {
            return;
        }
        final File file = new File(fileDir, name);
        // Ion writes the response body into the file asynchronously, so this method returns before
        // the download ends.
        Ion.with(context)
                .load(url)
                .write(file)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        //O descarcare esuata nu lasa fisier pe jumatate (directorul ramane)
                        if (e != null && file.isFile()) file.delete();
                    }
                });
    }

    /**
     * Resolves both paths canonically, which collapses ".." and follows symbolic links. It accepts
     * the target only if it equals the base or starts with the base path plus a separator, so
     * "../Sounds/x" gives false, and a sibling such as "Hilts2" does not match "Hilts". An
     * IOException also gives false.
     */
    private boolean isInsideDir(String dir, String name) {
        try {
            File base = new File(MainActivity.resourceFilesPath + "/" + dir + "/").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The result of delete is ignored, so a file that is already gone causes no error.
     */
    private void deleteOldFile(String path) {
        File file = new File(path);
        file.delete();
    }



    /* *****************************************************************************************************************
       Functii generice
    ******************************************************************************************************************/
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is treated as
        // offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
