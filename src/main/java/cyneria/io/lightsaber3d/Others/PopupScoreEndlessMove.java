/*
 * An end-of-run popup for endless mode. It shows theScore and exposes its title, ranking text and
 * five buttons as public fields. It attaches no click handlers apart from the empty one that
 * swallows background taps, so the host fragment must wire the buttons.
 */
package cyneria.io.lightsaber3d.Others;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cyneria.io.lightsaber3d.R;

public class PopupScoreEndlessMove extends DialogFragment {

    Bundle arguments;
    /**
     * These stay null until onCreateView has run, so the host may only touch them after the view
     * exists.
     */
    public TextView tvScore, txt_title, txt_worldwidePosition;
    public Button btn_tryAgain, btn_disconnect, btn_share, btn_leaderboard, btn_close;
    /**
     * Read once in onCreateView; changing it later does not update the shown text.
     */
    public int theScore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.popup_score_endless_move, container, false);
        // Consumes taps on the popup's background.
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        tvScore = (TextView) rootView.findViewById(R.id.txtv_score);
        // The int is shown as plain decimal text, so 1250 appears as "1250".
        tvScore.setText("" + theScore);

        txt_title = (TextView)rootView.findViewById(R.id.txt_endlessPopup_title);
        txt_worldwidePosition = (TextView) rootView.findViewById(R.id.txtv_ranking);

        btn_tryAgain = (Button) rootView.findViewById(R.id.btnMultiplayerPlay);
        btn_disconnect = (Button) rootView.findViewById(R.id.btn_disconnect);
        btn_share = (Button) rootView.findViewById(R.id.btn_share_leaderboard);
        btn_leaderboard = (Button) rootView.findViewById(R.id.btn_leaderboard);
        btn_close = (Button) rootView.findViewById(R.id.btn_close_endless_duel);

        return rootView;
    }

    // If you want to override Fragment's onActivityCreated function,
    // call through to the super class

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
