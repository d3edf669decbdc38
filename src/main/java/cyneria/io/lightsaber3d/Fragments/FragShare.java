/*
 * Shows a share screen whose buttons hand a promotional message with the app's store link to other
 * apps. The view is inflated in onCreateView and the buttons are wired in onActivityCreated, which
 * runs later, so the view field is already set there. Email, the two social buttons and SMS each
 * build their own intent. When no app can handle the intent, the exception is caught and a toast
 * is shown instead of crashing. Cancel closes the screen by popping the shared fragment back
 * stack.
 */
package cyneria.io.lightsaber3d.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.R;

public class FragShare extends Fragment {
    private View view;
    Button btnFacebook, btnTwitter, btnEmail, btnMessage, btnCancel;
    /**
     * Store link added to every message body below: as an HTML anchor in the email, and as plain
     * text in the other two.
     */
    String appDownloadLink = "https://play.google.com/store/apps/details?id=cyneria.io.lightsaber3d";
    public FragShare() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_share, container, false);
        // A clickable root view consumes taps, so touches on empty areas of this screen don't fall
        // through to views underneath it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank Click
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The light background is used only when getUserSide() returns "blue", in any letter case;
        // any other side keeps the layout's own background.
        if(MainActivity.sp.getUserSide().equalsIgnoreCase("blue")){
            ((RelativeLayout) view.findViewById(R.id.rl_share)).setBackgroundResource(R.drawable.frag_share_light);
        }
        this.btnCancel = (Button) view.findViewById(R.id.btnShareCancel);
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top entry of the static fragment manager kept by MainActivity, which
                // removes this screen when it was the last entry pushed.
                MainActivity.fragmentManager.popBackStack();
            }
        });
        this.btnEmail = (Button) view.findViewById(R.id.btnShareEmail);
        this.btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnEmail();
            }
        });
        // The two social buttons share one action; the chooser lets the user pick the target app,
        // so neither button aims at a particular app.
        this.btnFacebook = (Button) view.findViewById(R.id.btnShareFacebook);
        this.btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnSocial();
            }
        });
        this.btnMessage = (Button) view.findViewById(R.id.btnShareMessage);
        this.btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnSMS();
            }
        });
        this.btnTwitter = (Button) view.findViewById(R.id.btnShareTwitter);
        this.btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnSocial();
            }
        });


    }


    private void shareOnEmail() {
        // ACTION_SENDTO with a bare "mailto:" URI limits matches to apps that handle mail
        // addresses, and leaves the recipient empty.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_SUBJECT, "Cool Lightsaber");
        String appDownload = "<small><p><a href=\"" + appDownloadLink + "\">Download from Google Play</a></p></small>";
        String title = "<p>Check out the best Lightsaber app I found!</p>";
        String body = title + appDownload;
        // Html.fromHtml turns the markup into styled text with a link span, so the mail text
        // carries formatting instead of raw tags.
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        try {
            startActivity(Intent.createChooser(i, "Share..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }

    }

    private void shareOnSocial(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String body = "Cool Lightsaber." +
                "\nCheck out the best Lightsaber app I found!\n\nDownload from Google Play:\n" +
                appDownloadLink;
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        // The text/plain type lets any app that accepts plain text appear in the chooser, not only
        // social apps.
        sendIntent.setType("text/plain");

        try {
            startActivity(Intent.createChooser(sendIntent, "Share..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "There are no text clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareOnSMS(){

        // ACTION_VIEW on "sms:" opens a messaging app with no recipient, and "sms_body" prefills
        // the text. There is no chooser, so a default handler can open directly.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        String body = "Cool Lightsaber." +
                "\nCheck out the best Lightsaber app I found!\n\nDownload from Google Play:\n" +
                appDownloadLink;
        smsIntent.putExtra("sms_body", body);
        try {
            startActivity(smsIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "There are no sms clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

}
