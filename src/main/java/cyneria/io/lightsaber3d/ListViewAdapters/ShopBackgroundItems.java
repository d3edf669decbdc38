/*
 * Holds one downloadable background or sound entry: url starts as the server address and later
 * holds the local path, and hash is what ResourceFiles uses for matching.
 */
package cyneria.io.lightsaber3d.ListViewAdapters;

import java.io.File;

public class ShopBackgroundItems {
    public String name, url, hash;
    public int price;

    public ShopBackgroundItems() {
        name = "null";
    }

    public ShopBackgroundItems(String name,String url,String hash, int price) {
        this.name = name;
        this.url = url;
        this.hash= hash;
        this.price = price;
    }

    //For hash comparasion
    public boolean equals(ShopBackgroundItems o){
        if(o.hash.equals(this.hash)){
                return true;
        }
        return false;
    }

    public void updatePath(String local){
        url = new File(local).getAbsolutePath();
    }

}
