/*
 * Copies two bundled images out of the APK assets into subfolders of
 * MainActivity.resourceFilesPath, computing an MD5 digest as the bytes are written. Each
 * successful copy is recorded in the database and the user's preferences. MainActivity.db, sp and
 * resourceFilesPath must already be set when the constructor runs. The first-use flag is cleared
 * even if one or both copies fail.
 */
package cyneria.io.lightsaber3d.Handlers;

import android.content.Context;
import android.util.Log;

import cyneria.io.lightsaber3d.ListViewAdapters.ShopBackgroundItems;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;
import cyneria.io.lightsaber3d.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * First run: copies the bundled hilt and background from assets into the files path, adds their
 * rows and makes them the user's. The hash is the MD5 of the file, as the content server's.
 */
public class LoadStaticFiles {
    private static final String HILT = "hilt_default.png";
    private static final String BACKGROUND = "background_default.png";

    public LoadStaticFiles(Context context) {
        String hiltHash = copyFromAssets(context, "Hilts", HILT);
        // A failed copy returns null, so no row is added and the user's current choice is left
        // unchanged.
        if (hiltHash != null) {
            String path = MainActivity.resourceFilesPath + "/Hilts/" + HILT;
            MainActivity.db.addHilt(new ShopHiltItems(HILT, path, "0", hiltHash, 0, 0, "", ""));
            MainActivity.sp.setUserHilt(HILT);
        }
        String backgroundHash = copyFromAssets(context, "Backgrounds", BACKGROUND);
        if (backgroundHash != null) {
            String path = MainActivity.resourceFilesPath + "/Backgrounds/" + BACKGROUND;
            MainActivity.db.addBackground(new ShopBackgroundItems(BACKGROUND, path, backgroundHash, 0));
            // The background preference stores the full file path, while the hilt preference above
            // stores only the file name.
            MainActivity.sp.setUserBackgroundImage(path);
        }
        MainActivity.sp.setUserFirstUse(false);
    }

    // Returns the copied file's hash, or null when the copy failed
    private String copyFromAssets(Context context, String dir, String name) {
        File fileDir = new File(MainActivity.resourceFilesPath + "/" + dir + "/");
        // The return value is ignored. If the folder cannot be made, the FileOutputStream below
        // throws and the catch returns null.
        fileDir.mkdirs();
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(new File(fileDir, name))) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // Each chunk goes to the file and the digest in the same pass, so the hash matches
            // exactly the bytes written. The loop ends when read returns -1 at the end of the
            // asset.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                md5.update(buffer, 0, read);
            }
            // BigInteger with signum 1 reads the 16 digest bytes as a positive number. %032x pads
            // with leading zeros, so a digest starting with byte 0x0a still gives 32 hex digits
            // beginning "0a".
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("LoadStaticFiles", "copy failed: " + name, e);
            return null;
        }
    }
}
