/*
 * Lists the user's custom recorded sounds, labelling each row by its index and drawing it as
 * selected or not. Calling notifyDataSetChanged reloads the list from
 * MainActivity.db.getCustomSounds(), which replaces the list passed to the constructor.
 */
package cyneria.io.lightsaber3d.ListViewAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsRecordAdapter extends BaseAdapter {

    Context context;
    /**
     * Swapped for a fresh list on every notify, so later changes to the list given to the
     * constructor are not shown after that.
     */
    ArrayList<ShopBackgroundItems> items;

    public SettingsRecordAdapter(Context context, ArrayList<ShopBackgroundItems> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ShopBackgroundItems getItem(int i) {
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
            view = inflater.inflate(R.layout.listview_shop_item_rec, null);
        }

        TextView itemText = (TextView) view.findViewById(R.id.listviewItemTextCustom);
        // The label comes from the position, not the item's name; the third row reads "Custom
        // Sound 3".
        itemText.setText("Custom Sound " + (position + 1));

        ImageView itemSelected = (ImageView) view.findViewById(R.id.listViewItemSelect);
        ImageView bg_selection = (ImageView) view.findViewById(R.id.listViewItemBg);

        // Here price acts as the selection flag: 1 draws the selected icon and background, and any
        // other value draws the deselected ones.
        if ((items.get(position).price) == 1) {
            itemSelected.setImageResource(R.drawable.ic_sound_selected);
            bg_selection.setImageResource(R.drawable.bg_sound_selected);
        } else {
            itemSelected.setImageResource(R.drawable.ic_sound_deselected);
            bg_selection.setImageResource(R.drawable.bg_sound_deselected);
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // A new list is built rather than clearing the old one, so the caller's original list is
        // left untouched.
        items = new ArrayList<>();

        List<ShopBackgroundItems> allCustomSound = MainActivity.db.getCustomSounds();
        for (ShopBackgroundItems sound : allCustomSound) {
            items.add(sound);
        }

        super.notifyDataSetChanged();
    }
}
