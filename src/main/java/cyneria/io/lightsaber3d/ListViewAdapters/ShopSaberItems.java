/*
 * Holds one shop item's name, hash, price, width flag and three file locations.
 */
package cyneria.io.lightsaber3d.ListViewAdapters;

import java.io.File;

/**
 * Basic class used for packing the info for every object we may need to act upon
 */
public class ShopSaberItems {

    public String name, hash, url, urlShadow, urlPreview;
    public int price, isWide;

    public int coin_value = 600;

    public ShopSaberItems() {

        name = "null";
    }

    public ShopSaberItems(String name, String url, String urlShadow, String urlPreview, String hash, int wide, int price) {

        this.name = name;
        this.url = url;
        this.urlShadow = urlShadow;
        this.urlPreview = urlPreview;
        this.hash = hash;
        this.price = price;
        isWide = wide;
    }

    /**
     * Two items match when their hash strings are equal; comp and its hash must not be null.
     */
    public boolean equals(ShopSaberItems comp) {

        return comp.hash.equals(hash);
    }

    /**
     * Each new path is turned into an absolute path, so a relative argument is resolved against
     * the working directory.
     */
    public void updatePath(String newUrl, String newUrlShadow, String newUrlPreview) {

        url = new File(newUrl).getAbsolutePath();
        urlShadow = new File(newUrlShadow).getAbsolutePath();
        urlPreview = new File(newUrlPreview).getAbsolutePath();
    }
}
