/*
 * Shows a help screen whose link text and button both open one video page, and whose address text
 * and button both start a feedback email. Each pair of views shares one handler method, so
 * changing how the video or email is opened means changing only openYouTube or sendFeedbackEmail.
 */
package com.zalterex.simpleGallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class HelpFragment extends android.support.v4.app.Fragment {

    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        TextView youTubeUrl = (TextView) view.findViewById(R.id.helpYouTubeUrl);
        Button helpYouTubeUrl = (Button) view.findViewById(R.id.btnHelpYouTubeUrl);
        Button helpEmail = (Button) view.findViewById(R.id.btnHelpEmail);
        TextView textViewEmail = (TextView) view.findViewById(R.id.helpEmail);
        // Needed so onCreateOptionsMenu below is called for this fragment; it empties the menu so
        // no action items show while help is open.
        setHasOptionsMenu(true);

        youTubeUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYouTube();
            }
        });


        textViewEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackEmail();
            }
        });

        helpYouTubeUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYouTube();
            }
        });

        helpEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackEmail();
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes items that other screens added to the shared action bar menu, and
        // nothing is inflated back in their place.
        menu.clear();

    }

    void openYouTube() {
        // The catch covers the case where no installed app can handle the view intent, such as an
        // ActivityNotFoundException from startActivity; the stack trace is printed and the tap
        // does nothing.
        try {

            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse("https://www.youtube.com/watch?v=exampleVideo"));
            startActivity(viewIntent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    void sendFeedbackEmail() {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email; the recipient goes
        // in EXTRA_EMAIL as a one-element array, the form that extra takes.
        sendIntent.setType("message/rfc822");
        String emailId = getString(R.string.developer_email_id);

        String[] email = new String[]{emailId};
        sendIntent.putExtra(Intent.EXTRA_EMAIL, email);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.query_email_sub));
        // With no app able to send, resolveActivity returns null and the tap does nothing, so
        // startActivity is never reached.
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }
}
