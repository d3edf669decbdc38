/*
 * Shows hilts as tiles whose images load from local files. Each tile gets an overlay chosen in a
 * fixed order: the lock for price 1, then the rate prompt for price 2, then the selection
 * highlight. An early return at either of the first two steps means a locked or rate-gated tile
 * never shows as selected.
 */
package cyneria.io.lightsaber3d.ListViewAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.R;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class ShopHiltAdapter extends BaseAdapter {

    Context context;
    ArrayList<ShopHiltItems> items;
    String selectedName;

    public ShopHiltAdapter(Context context, ArrayList<ShopHiltItems> items, String selectedName) {
        this.context = context;
        this.items = items;
        this.selectedName = selectedName;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ShopHiltItems getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listview_shop_item, null);
        }
        ImageView itemImg = (ImageView) view.findViewById(R.id.listViewItemImg);
        // The row keeps a file path; Ion loads it as a file: URI
        String imgPath = "file://" + items.get(position).url;
        Ion.with(context).load(imgPath).withBitmap().intoImageView(itemImg);

        ImageView itemSelected = (ImageView) view.findViewById(R.id.listViewItemBg);

        //verific pretul
        //2-rating

        if ((items.get(position).price) == 1) {
            // Casts the context to MainActivity, so the adapter must be built with that activity.
            if (!((MainActivity) context).sp.getIsProVersion()) { //lock system for pro
                if (!((MainActivity) context).checkIfObjectNameUnlocked(items.get(position).name)) { // check unlocks
                    itemSelected.setImageResource(R.drawable.listview_item_test_locked);
                    return view;
                }
            }
        }

        // A price 2 hilt shows the rate prompt until the user has rated the app.
        if ((items.get(position).price) == 2) {
            if (!MainActivity.sp.isHasRatedApp()) {
                itemSelected.setImageResource(R.drawable.listview_item_test_rate);
                return view;
            }
        }

        if (selectedName.equals(items.get(position).name)) {
            // A "blue" side, in any letter case, gets the light highlight; any other side gets the
            // dark one.
            if (MainActivity.sp.getUserSide().equalsIgnoreCase("blue")) {
                itemSelected.setImageResource(R.drawable.listview_item_test_selected_light);
            } else {
                itemSelected.setImageResource(R.drawable.listview_item_test_selected);
            }
        } else {
            itemSelected.setImageResource(R.drawable.listview_item_test);
        }

        return view;
    }


    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
    }

    public String getSelectedName() {
        return selectedName;
    }

}
