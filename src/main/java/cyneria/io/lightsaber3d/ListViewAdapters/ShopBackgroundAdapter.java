/*
 * Shows ContentObject entries as picture tiles in a shop list. The tile's highlight depends on the
 * user's side and on whether the entry's objectId equals selectedName. Callers change the
 * selection with setSelectedName and then need to notify the adapter so rows are redrawn.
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

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class ShopBackgroundAdapter extends BaseAdapter {

    Context context;
    ArrayList<ContentObject> items;
    String selectedName;
    /**
     * Read once when the adapter is created, so a later change of side needs a new adapter.
     */
    String userSide = MainActivity.sp.getUserSide();

    public ShopBackgroundAdapter(Context context, ArrayList<ContentObject> items, String selectedName) {
        this.context = context;
        this.items = items;
        this.selectedName = selectedName;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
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

        int resIdSpeaker;
        int resIdSelected;

        // "red" picks the dark speaker and selected drawables; any other side picks the light
        // ones.
        if(userSide.equals("red")){
            resIdSpeaker = R.drawable.ico_speaker_dark;
            resIdSelected = R.drawable.listview_item_test_selected;
        }else{
            resIdSpeaker = R.drawable.ico_speaker_light;
            resIdSelected = R.drawable.listview_item_test_selected_light;
        }


        // A negative availabilityStatus starts an Ion load of the speaker drawable through an
        // android.resource URI.
        if(items.get(position).availabilityStatus < 0) {
            Ion.with(context)
                    .load("android.resource://"+context.getPackageName()+"/"+resIdSpeaker)
                    .withBitmap()
                    .intoImageView(itemImg);
        }

        ImageView itemSelected = (ImageView) view.findViewById(R.id.listViewItemBg);
        // selectedName is compared by calling equals on it, so it must not be null.
        if (selectedName.equals(items.get(position).objectId)) {
            itemSelected.setImageResource(resIdSelected);
        }else{
            itemSelected.setImageResource(R.drawable.listview_item_test);
        }

        // Every row shows its picture, the selected one too
        String mDrawableName = items.get(position).nume;
        // Looks the drawable up by the entry's nume; getIdentifier returns 0 when no drawable has
        // that name.
        int resID = context.getResources().getIdentifier(mDrawableName , "drawable", context.getPackageName());
        itemImg.setImageResource(resID);

        return view;
    }


    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
    }

    public String getSelectedName() {
        return selectedName;
    }

}
