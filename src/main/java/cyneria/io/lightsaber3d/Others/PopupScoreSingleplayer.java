/*
 * A minimal single-player result popup. It reads the "score" argument and shows it in a title-less
 * dialog with a transparent background. It has no buttons.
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
import android.widget.TextView;

import cyneria.io.lightsaber3d.R;

public class PopupScoreSingleplayer extends DialogFragment {

    Bundle arguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.popup_score_me, container, false);
        // Consumes taps on the popup's background.
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        // Unlike the multiplayer popup, this one leaves the cancel-on-outside-touch behaviour at
        // its default.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        arguments = getArguments();

        // A missing "score" argument shows as 0.
        int score = arguments.getInt("score");

        TextView tvScore = (TextView) rootView.findViewById(R.id.textView_score_me);
        tvScore.setText("" + score);

        return rootView;
    }

    // If you want to override Fragment's onActivityCreated function,
    // call through to the super class

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
