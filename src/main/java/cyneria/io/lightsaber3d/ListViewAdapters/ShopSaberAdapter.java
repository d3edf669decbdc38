/*
 * Backs a shop list with one row per ContentObject: each row shows the item's drawable looked up
 * by name, over a background that marks it locked, rate-gated, selected or plain. The background
 * is chosen from the item's availabilityStatus, the pro-version and unlock state kept by
 * MainActivity, and the selectedName held here. The caller changes the selection through
 * setSelectedName.
 */
package cyneria.io.lightsaber3d.ListViewAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.Play.ContentObject;
import cyneria.io.lightsaber3d.R;

import java.util.ArrayList;

public class ShopSaberAdapter extends BaseAdapter {

    Context context;
    ArrayList<ContentObject> items;
    /**
     * The objectId of the highlighted row; it must not be null, because getView calls equals on
     * it.
     */
    String selectedName;

    public ShopSaberAdapter(Context context, ArrayList<ContentObject> items, String selectedName) {
        this.context = context;
        this.items = items;
        this.selectedName = selectedName;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so callers must identify rows by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A recycled row is reused as it is; only a new row is inflated, and both paths then get
        // fresh images below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listview_shop_item, null);
        }

        ImageView itemImg = (ImageView) v.findViewById(R.id.listViewItemImg);
        String mDrawableName = items.get(position).nume;
        // The item's nume field is used as a drawable resource name; getIdentifier returns 0 when
        // no drawable has that name.
        int resID = context.getResources().getIdentifier(mDrawableName, "drawable", context.getPackageName());
        itemImg.setImageResource(resID);

        ImageView itemSelected = (ImageView) v.findViewById(R.id.listViewItemBg);
        // The checks run in order and the first match wins: status 1 shows locked unless the app
        // is pro or this objectId was unlocked, status 2 shows the rate background unless the app
        // is pro, then the selected item, then the plain background.
        if (items.get(position).availabilityStatus == 1 && !MainActivity.sp.getIsProVersion() && !((MainActivity) context).checkIfObjectNameUnlocked(items.get(position).objectId)) {

            itemSelected.setImageResource(R.drawable.listview_item_test_locked);
        }
        else if (items.get(position).availabilityStatus == 2 && !MainActivity.sp.getIsProVersion()) {

            itemSelected.setImageResource(R.drawable.listview_item_test_rate);
        }
        else if (selectedName.equals(items.get(position).objectId)) {

            // The blue side gets the light selected background; any other side value gets the
            // default one.
            if (MainActivity.sp.getUserSide().equalsIgnoreCase("blue")) {

                itemSelected.setImageResource(R.drawable.listview_item_test_selected_light);
            } else {

                itemSelected.setImageResource(R.drawable.listview_item_test_selected);
            }
        } else {

            itemSelected.setImageResource(R.drawable.listview_item_test);
        }

        return v;
    }

    /**
     * Only the field changes; rows already on screen keep their old background until the adapter
     * is told to redraw them.
     */
    public void setSelectedName(String selectedName) {

        this.selectedName = selectedName;
    }

    public String getSelectedName() {

        return selectedName;
    }
}
