/*
 * A dialog that loads the global leaderboard from the leaderboard server and lists it. It loads
 * either the endless high-score board or the duel board. onCreateView builds the view and starts a
 * single Volley GET request. The response is parsed into arr_object for the other players and
 * obj_me for the current user, and populateRankingList then fills a sectioned adapter. The share
 * button stays inert until obj_me is set.
 */
package cyneria.io.lightsaber3d.Others;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import cyneria.io.lightsaber3d.ListViewAdapters.RankingLeaderboardAdapter;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupLeaderboardScore extends DialogFragment {

    private ListView list_users;
    private RankingLeaderboardAdapter mAdapter;
    /**
     * Other players' rows, in the order the server returns them.
     */
    ArrayList<RankingUserObject> arr_object;
    /**
     * The current user's own row; it stays null until a response with a "me" object has been
     * parsed.
     */
    RankingUserObject obj_me;
    /**
     * Must be set before the dialog's view is created, because onCreateView reads it to pick the
     * board.
     */
    public boolean isEndlessMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.popup_leaderboard_score, container, false);
        // An empty listener makes the root view consume taps on the popup's background.
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        list_users = (ListView) rootView.findViewById(R.id.list_ranking);

        Button btn_share = (Button) rootView.findViewById(R.id.btn_share_position);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing to share until the current user's ranking has been loaded
                if (obj_me == null) {
                    return;
                }

                String url = "https://play.google.com/store/apps/details?id=cyneria.io.lightsaber3d";
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                // The subject carries the user's rank, for example "…Leaderboards is 12", and the
                // body is the store link.
                i.putExtra(Intent.EXTRA_SUBJECT, "My place on Lightsaber's Leaderboards is " + obj_me.position);
                i.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(i, "Share URL"));
            }
        });

        rootView.findViewById(R.id.btn_close_store).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        // A new, empty list is made each time the view is created, before the request that fills
        // it starts.
        arr_object = new ArrayList<>();
        getScoreLeaderboardData(isEndlessMode);

        return rootView;
    }

    void getScoreLeaderboardData(final boolean isEndless) {

        JsonObject json = new JsonObject();
        // The request asks for board type 1 when endless and 2 when duel, sends osType 2 and sends
        // the device's id from MainActivity.
        json.addProperty("type", isEndless ? 1 : 2);
        json.addProperty("osType", 2);

        json.addProperty("id", MainActivity.id(getActivity()));

        String jsonURL = null;
        try {
            // The whole JSON query is URL-encoded into the data parameter of a getScore call on
            // the leaderboard server.
            jsonURL = MainActivity.sp.getLeaderboardServer() + "/lightsaber/api.php?f=getScore&data=" + URLEncoder.encode(json.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, jsonURL, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        JSONObject rez = null;
                        try {
                            // A response without a "rezultate" object is logged and leaves rez
                            // null, so nothing is shown.
                            rez = response.getJSONObject("rezultate");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (rez != null) {

                            try {

                                // Endless results come from the "highest" array and duel results
                                // from the "duel" array.
                                JSONArray arr = rez.getJSONArray(isEndless ? "highest" : "duel");
                                boolean currentUser = false;

                                for (int i = 0; i < arr.length(); i++) {

                                    // Each row is parsed on its own, so a row with a missing or
                                    // mistyped key is logged and skipped while the rest still
                                    // load.
                                    try {

                                        JSONObject jobj = arr.getJSONObject(i);
                                        RankingUserObject obj = getLeaderboardUserFromJson(jobj, isEndless, currentUser);

                                        if (currentUser) {

                                            obj_me = obj;
                                        } else {

                                            arr_object.add(obj);
                                        }
                                    } catch (JSONException e) {

                                        Log.d("ERROR JSON", "ERROR JSON initial_interstitial_time");
                                    }
                                }

                                try {

                                    // The user's own entry is read separately from "me". If it is
                                    // absent, obj_me keeps its current value and the list shows
                                    // only the other players.
                                    JSONObject jobj = rez.getJSONObject("me");
                                    obj_me = getLeaderboardUserFromJson(jobj, isEndless, true);
                                } catch (Exception e) {

                                    Log.d("ERROR JSON", "ERROR JSON initial_interstitial_time");
                                }

                                ((MainActivity) getActivity()).runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        populateRankingList(isEndless);
                                    }
                                });

                                Log.i("numar de rezultate", "res " + arr_object.size());

                            } catch (Exception e) {

                                Log.d("ERROR JSON", "ERROR JSON initial_interstitial_time");
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On a network or server error only a log line is written, and the list
                        // stays empty.
                        Log.i("error", "error " + error.getMessage() + " " + error.toString());
                    }
                });

        ((MainActivity) getActivity()).mRequestQueue.add(jsObjRequest);
    }

    /**
     * The current user's object has a different layout: it gives userid, posScore or posDuel, and
     * score. Other players give pozitie, and then either highest for the endless board or wins and
     * loses for the duel board. Any missing key throws a JSONException to the caller.
     */
    private RankingUserObject getLeaderboardUserFromJson(JSONObject jobj, boolean isEndless, boolean isCurrentUser)
            throws JSONException {

        RankingUserObject obj = new RankingUserObject();
        obj.objName = jobj.getString("user");
        if (isCurrentUser) {

            obj.objId = jobj.getString("userid");

            if (isEndless) {

                obj.position = jobj.getInt("posScore");
            } else {

                obj.position = jobj.getInt("posDuel");
            }

            obj.score = jobj.getString("score");
        } else {

            obj.position = jobj.getInt("pozitie");

            if (isEndless) {
                obj.score = jobj.getString("highest");
            } else {
                obj.d_win = jobj.getInt("wins");
                obj.d_lost = jobj.getInt("loses");
            }
        }

        return obj;
    }

    /**
     * The rows are built as a header, the user's own row if there is one, a second header, then
     * every other player. With no obj_me the two headers sit next to each other.
     */
    private void populateRankingList(boolean isEndless) {

        mAdapter = new RankingLeaderboardAdapter(getActivity());

        if (!isEndless) {

            // Duel mode tells the adapter to show wins and losses instead of a score.
            mAdapter.isDuelMode = true;
        }

        mAdapter.addSectionHeaderItem("Section 0");

        if (obj_me != null) {

            mAdapter.addItem(obj_me);
        }

        mAdapter.addSectionHeaderItem("Section 1");

        for (RankingUserObject obj : arr_object) {

            mAdapter.addItem(obj);
        }
        list_users.setAdapter(mAdapter);
    }

    // If you want to override Fragment's onActivityCreated function,
    // call through to the super class

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
