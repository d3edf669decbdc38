/*
 * Supplies grid cells that each show one ContentObject's picture, found as a drawable resource
 * named by its nume field. A cell is inflated once, given a height that depends on the store type,
 * and then reused through a ViewHolder kept in its tag. Only getCount and getView draw on the item
 * list; getItem and getItemId return fixed values.
 */
package cyneria.io.lightsaber3d;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cyneria.io.lightsaber3d.Fragments.FragShopGrid;
import cyneria.io.lightsaber3d.Play.ContentObject;

import java.util.ArrayList;

public class ShopGridAdapter extends BaseAdapter {
    private final Context context;
    ArrayList<ContentObject> items;
    String selectedName;
    /**
     * Decides cell height: background-store cells are twice as tall as the others.
     */
    FragShopGrid.StoreType storeType;

    public ShopGridAdapter(Context context, ArrayList<ContentObject> items, String selectedName, FragShopGrid.StoreType storeType) {
        this.context = context;
        this.items = items;
        this.selectedName = selectedName;
        this.storeType = storeType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentObject contentObject = items.get(position);

        // Height and holder are set only when a cell is first inflated, and recycled cells keep
        // them; that is consistent because storeType is fixed for the adapter's lifetime.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_grid_shop, null);

            Resources r = context.getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();

            // Converts dp to pixels with densityDpi/160: on a 480-dpi screen the factor is 3,
            // giving 900 px for backgrounds and 450 px otherwise.
            float heightInPixels = (storeType == FragShopGrid.StoreType.STORE_BACKGROUND ? 300 : 150) * (metrics.densityDpi / 160f);

            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) heightInPixels));

            ImageView img_bg = (ImageView) convertView.findViewById(R.id.cell_grid_img);
            // The holder caches the ImageView so recycled cells skip findViewById.
            ViewHolder viewHolder = new ViewHolder(img_bg);
            convertView.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();


        Drawable d = null;
        try {
            // The drawable is looked up by name; if no drawable has that name, getDrawable throws,
            // the exception is caught below and the cell is cleared, so a recycled cell shows no
            // other item's picture.
            d = context.getResources().getDrawable(context.getResources().getIdentifier(contentObject.nume, "drawable", context.getPackageName()));
            viewHolder.itemImage.setImageDrawable(d);
        } catch (Exception e) {
            Log.i("Crash loading res", "crashh");
            viewHolder.itemImage.setImageDrawable(null);
        }
        return convertView;
    }


    private class ViewHolder {
        private final ImageView itemImage;


        public ViewHolder(ImageView itemImage) {
            this.itemImage = itemImage;
        }
    }


}
