/*
 * Holds one hilt entry from the server. url, sound_hilt and sound_preview first hold server
 * addresses, and ResourceFiles swaps them for absolute local paths through the update methods.
 * Entries are matched by hash alone.
 */
package cyneria.io.lightsaber3d.ListViewAdapters;

import java.io.File;

public class ShopHiltItems {
    /**
     * An empty sound_hilt or sound_preview means the hilt has no such sound, and ResourceFiles
     * then skips downloading or deleting it.
     */
    public String name, url, padding, hash, sound_hilt, sound_preview;
    public int price, typeHilt;
    public int coin_value = 600;

    public ShopHiltItems() {
        name = "null";
    }

    public ShopHiltItems(String name, String url, String padding, String hash, int price, int typeHilt, String sound, String sound_preview) {
        this.name = name;
        this.url = url;
        this.padding = padding;
        this.hash = hash;
        this.price = price;
        this.typeHilt = typeHilt;
        this.sound_hilt = sound;
        this.sound_preview = sound_preview;
    }

    //For hash comparasion
    public boolean equals(ShopHiltItems o) {
        if (o.hash.equals(this.hash)) {
            return true;
        }
        return false;
    }

    /**
     * getAbsolutePath leaves an absolute path as it is and resolves a relative one against the
     * working directory.
     */
    public void updatePath(String local) {
        url = new File(local).getAbsolutePath();
    }

    public void updatePathSound(String sound) {
        sound_hilt = new File(sound).getAbsolutePath();
    }

    public void updatePathPreview(String preview) {
        sound_preview = new File(preview).getAbsolutePath();
    }
}
