/*
 * Lists sabers from MainActivity.db in database order and lets the user pick one. It uses the same
 * lock scheme as the hilt shop, but keyed by availabilityStatus and objectId. Each allowed pick
 * plays the scroll sound and is sent at once to the Unity scene as objectId followed by "|||2", so
 * the saber changes before it is saved. Save stores the adapter's selection and pops the back
 * stack, while doRefresh stores a saber directly.
 */
package cyneria.io.lightsaber3d.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cyneria.io.lightsaber3d.ListViewAdapters.ShopSaberAdapter;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.Play.ContentObject;
import cyneria.io.lightsaber3d.R;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class FragShopSaber extends Fragment {
    ListView list;
    private View view;
    ShopSaberAdapter shopAdapter;
    ArrayList<ContentObject> shopItem;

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

        shopItem = new ArrayList<>();

        List<ContentObject> allSaber = MainActivity.db.getSabers();
        for (ContentObject saber : allSaber) {
            shopItem.add(saber);
        }

        // Starts with the user's saved saber marked.
        shopAdapter = new ShopSaberAdapter(getActivity(), shopItem, MainActivity.sp.getUserSaber());
        list.setAdapter(shopAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentObject obj = shopItem.get(position);

                //advanced items
                if (obj.availabilityStatus == 1) {
                    // Non-pro users select an unlocked saber here and Unity shows it. A locked
                    // saber opens the reward screen, which later calls doRefresh on this fragment.
                    if (!((MainActivity) getActivity()).sp.getIsProVersion()) {
                        if (((MainActivity) getActivity()).checkIfObjectNameUnlocked(obj.objectId)) {
                            shopAdapter.setSelectedName(shopItem.get(position).objectId);
                            shopAdapter.notifyDataSetChanged();
                            ((MainActivity) getActivity()).playScrollSound();
                            UnityPlayer.UnitySendMessage("Background Camera", "didChangeSelectedObject", obj.objectId + "|||2");
                        } else {
                            ((MainActivity) getActivity()).showFragmentReward(obj, FragShopSaber.this);
                        }
                        return;
                    }
                }

                // Status 2 is gated here by pro version alone: non-pro users get the rate prompt
                // on every tap, and pro users fall through.
                if (obj.availabilityStatus == 2) {
                    if (!((MainActivity) getActivity()).sp.getIsProVersion()) {
                        ((MainActivity) getActivity()).doShowRate();
                        return;
                    }
                }

                // pro version or free items
                shopAdapter.setSelectedName(shopItem.get(position).objectId);
                shopAdapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).playScrollSound();
                // For objectId X the message is "X|||2", the same format the grid shop sends for
                // sabers.
                String str = shopItem.get(position).objectId + "|||2";
                UnityPlayer.UnitySendMessage("Background Camera", "didChangeSelectedObject", str);

            }
        });

        Button save = (Button) view.findViewById(R.id.btnShopSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the saber only now; taps change what Unity shows but not the saved value.
                MainActivity.sp.setUserSaber(shopAdapter.getSelectedName());
                MainActivity.fragmentManager.popBackStack();
            }
        });

    }

    /**
     * Saves the saber at once, updates the list selection and plays the scroll sound. Unlike a
     * tap, it sends nothing to Unity.
     */
    public void doRefresh(ContentObject object) {
        MainActivity.sp.setUserSaber(object.objectId);

        shopAdapter.notifyDataSetChanged();
        shopAdapter.setSelectedName(object.objectId);
        shopAdapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).playScrollSound();
    }

}
