/*
 * A popup shown after a multiplayer round. It reads both scores from its arguments and shows them.
 * The Play button gets the "try" background when the player lost. Disconnect calls
 * FragPlayMultiplayer.disconnectDevice and Play calls FragPlayMultiplayer.sendInvite, and each
 * then dismisses the popup.
 */
package cyneria.io.lightsaber3d.Others;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cyneria.io.lightsaber3d.Play.FragPlayMultiplayer;
import cyneria.io.lightsaber3d.R;

public class PopupScoreMultiplayer extends DialogFragment {

    Bundle arguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.popup_score_multiplayer, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        // The dialog has no title bar and a transparent window, so only the layout's own artwork
        // shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Taps outside the dialog don't close it, so the player has to use one of the two buttons.
        getDialog().setCanceledOnTouchOutside(false);

        arguments = getArguments();

        // Bundle.getInt returns 0 for a missing key, so a popup shown without these arguments
        // displays 0 to 0.
        int scoreMe = arguments.getInt("scoreMe");
        int scoreOp = arguments.getInt("scoreOpponent");

        TextView tvScore = (TextView) rootView.findViewById(R.id.textView_score_me);
        tvScore.setText("" + scoreMe);

        TextView tvScoreOp = (TextView) rootView.findViewById(R.id.textView_score_opponent);
        tvScoreOp.setText("" + scoreOp);

        Button btnPlay = (Button) rootView.findViewById(R.id.btnMultiplayerPlay);
        Button btnDisconnect = (Button) rootView.findViewById(R.id.btnMultiplayerDisconnect);

        // Only a strict loss swaps the background: 3 to 5 shows the try image, while 5 to 5 or 5
        // to 3 keeps the layout's default.
        if (scoreOp > scoreMe) {

            btnPlay.setBackgroundResource(R.drawable.scoreboard_btn_try);
        }

        btnDisconnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragPlayMultiplayer.disconnectDevice();
                dismiss();
            }
        });

        // Play sends a new invite through FragPlayMultiplayer's static method; each button closes the popup.
        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragPlayMultiplayer.sendInvite();
                dismiss();
            }
        });

        return rootView;
    }

    // If you want to override Fragment's onActivityCreated function,
    // call through to the super class

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
