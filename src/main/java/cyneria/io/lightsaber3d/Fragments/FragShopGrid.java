/*
 * Shows either sabers or backgrounds from MainActivity.db in a grid, chosen by the public
 * storeType field, which the caller must set before onActivityCreated runs. Tapping an item tells
 * the Unity scene which object to show. It saves the item first when it is a background, then
 * leaves the screen through the activity's back handling. The Save button only goes back, so
 * nothing is stored there.
 */
package cyneria.io.lightsaber3d.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import cyneria.io.lightsaber3d.LSingleton;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopBackgroundAdapter;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.Play.ContentObject;
import cyneria.io.lightsaber3d.R;
import cyneria.io.lightsaber3d.ShopGridAdapter;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class FragShopGrid extends Fragment {
    ListView list;
    private View view;
    public enum StoreType {
        STORE_BACKGROUND, STORE_SABER
    }
    /**
     * If left null, neither branch below matches: the grid stays empty and uses three columns.
     */
    public StoreType storeType;
    ShopBackgroundAdapter shopAdapter;
    ArrayList<ContentObject> shopItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_store_grid, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank Click
            }
        });

        ((MainActivity) getActivity()).loadAdInShopView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        list = (ListView) view.findViewById(R.id.listViewShop);

        // Rebuilt on each onActivityCreated, so a recreated view never doubles the items. This
        // same list goes to the adapter, so click positions index it directly.
        shopItem = new ArrayList<>();

        if (storeType == StoreType.STORE_SABER) {
            List<ContentObject> allSabers = MainActivity.db.getSabers();
            for (ContentObject saber : allSabers) {
                shopItem.add(saber);
            }
        } else if (storeType == StoreType.STORE_BACKGROUND) {
            List<ContentObject> allBg = MainActivity.db.getBackgrounds();
            for (ContentObject bg : allBg) {
                shopItem.add(bg);
            }
        }


        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        // Backgrounds use two columns; every other value, null included, uses three.
        gridView.setNumColumns((storeType == StoreType.STORE_BACKGROUND) ? 2 : 3);
        gridView.setHorizontalSpacing(10);
        gridView.setVerticalSpacing(10);
        // Column widths stretch to fill the width left after the 10-pixel gaps.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        ShopGridAdapter gridAdapter = new ShopGridAdapter((MainActivity) getActivity(), shopItem, "", storeType);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (storeType == StoreType.STORE_SABER) {
                    // Sent to the method didChangeSelectedObject on the Unity object "Background
                    // Camera". The suffix is 2 for sabers and 3 for backgrounds, so an item whose
                    // objectId is X sends "X|||2".
                    String str = shopItem.get(position).objectId + "|||2";
                    UnityPlayer.UnitySendMessage("Background Camera", "didChangeSelectedObject", str);
                } else if (storeType == StoreType.STORE_BACKGROUND) {
                    String str = shopItem.get(position).objectId + "|||3";
                    // Only backgrounds are saved on tap; a saber chosen here reaches Unity without
                    // being stored.
                    MainActivity.sp.setUserBackgroundImage(shopItem.get(position).objectId);
                    UnityPlayer.UnitySendMessage("Background Camera", "didChangeSelectedObject", str);
                }
                // Any tap, of either type, closes the grid right after the choice.
                LSingleton.getActivity().onBackPressed();
            }
        });

        Button save = (Button) view.findViewById(R.id.btnShopSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });
    }
}
