/*
 * Lists hilts from MainActivity.db sorted by price, where price also acts as a lock code. Price 1
 * needs the pro version or an unlocked name, and price 2 needs the app to have been rated. A tap
 * on an available hilt marks it selected in the adapter and plays its sound preview; a locked one
 * opens the reward or rate screen instead. The choice is stored only by the Save button or by
 * doRefresh, and the single preview player is freed in onDestroy.
 */
package cyneria.io.lightsaber3d.Fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltAdapter;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragShopHilt extends Fragment {
    ListView list;
    private View view;
    ShopHiltAdapter shopAdapter;
    /**
     * Sorted list shared with the adapter, so click positions index it directly.
     */
    ArrayList<ShopHiltItems> shopItem;
    // The sound preview playing now; one player at a time, freed with the shop
    MediaPlayer mpHiltSound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_store, container, false);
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

        shopItem = new ArrayList<ShopHiltItems>();

        List<ShopHiltItems> allHilt = MainActivity.db.getHilts();
        for (ShopHiltItems hilt : allHilt) {
            shopItem.add(hilt);
        }

        // Ascending by price: prices 3 and 5 give 3 - 5 = -2, so the 3 comes first. Equal prices
        // keep their database order because Collections.sort is stable.
        Collections.sort(shopItem, new Comparator<ShopHiltItems>() {
            @Override
            public int compare(ShopHiltItems p1, ShopHiltItems p2) {
                return p1.price - p2.price;
            }
        });

        // The user's saved hilt name is the initial selection.
        shopAdapter = new ShopHiltAdapter(getActivity(), shopItem, MainActivity.sp.getUserHilt());
        list.setAdapter(shopAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopHiltItems obj = shopItem.get(position);

                //advanced items
                if (obj.price == 1) {
                    if (!((MainActivity) getActivity()).sp.getIsProVersion()) {
                        if (((MainActivity) getActivity()).checkIfObjectNameUnlocked(obj.name)) {
                            shopAdapter.setSelectedName(shopItem.get(position).name);
                            shopAdapter.notifyDataSetChanged();
                            playPreview(position);
                        } else {
                            ((MainActivity) getActivity()).showFragmentReward(obj, FragShopHilt.this);
                        }
                        return;
                    }
                }

                //rate to unlock
                if (obj.price == 2) {
                    if (!MainActivity.sp.isHasRatedApp()) {
                        ((MainActivity) getActivity()).doShowRate();
                        return;
                    }
                }

                // pro version or free items
                shopAdapter.setSelectedName(shopItem.get(position).name);
                shopAdapter.notifyDataSetChanged();
                playPreview(position);
            }
        });

        Button save = (Button) view.findViewById(R.id.btnShopSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the adapter's current selection, which may differ from the stored hilt if
                // the user only browsed. Taps alone never write the stored hilt.
                MainActivity.sp.setUserHilt(shopAdapter.getSelectedName());
                MainActivity.fragmentManager.popBackStack();
            }
        });

    }

    private void playPreview(int position) {
        // An empty preview path falls back to the generic scroll sound.
        if (!shopAdapter.getItem(position).sound_preview.equals("")) {
            // MediaPlayer.create returns null when the URI cannot be played, so start() throws.
            // That exception is caught and only logged. The previous preview's player is freed
            // first.
            try {
                if (mpHiltSound != null) mpHiltSound.release();
                mpHiltSound = MediaPlayer.create(getContext(), Uri.parse(shopAdapter.getItem(position).sound_preview));
                mpHiltSound.start();
            } catch (NullPointerException ex) {
                Log.d("ERROR", "[Hilt Sound Preview] NullPointerException MediaPlayer - file URL");
            }
        } else {
            ((MainActivity) getActivity()).playScrollSound();
        }
    }

    @Override
    public void onDestroy() {
        // Frees the last preview player so its audio doesn't outlive the shop.
        if (mpHiltSound != null) mpHiltSound.release();
        super.onDestroy();
    }

    /**
     * Unlike a tap, this stores the hilt at once, then marks it selected and redraws the list.
     */
    public void doRefresh(ShopHiltItems object) {
        MainActivity.sp.setUserHilt(object.name);

        shopAdapter.notifyDataSetChanged();
        shopAdapter.setSelectedName(object.name);
        shopAdapter.notifyDataSetChanged();

    }

}
