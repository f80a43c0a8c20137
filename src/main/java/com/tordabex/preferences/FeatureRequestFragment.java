/*
 * Builds a mailto intent to the support address from string resources, with the app name in the
 * subject and the typed text as the body. It shows a chooser on each tap of send.
 */
package com.tordabex.preferences;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.VirtueMart.MobileAssistant.R;

/**
 * The "Request a feature" page of the settings: the user writes the idea, and it is handed to a
 * mail app addressed to support.
 */
public class FeatureRequestFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pref_feature_request, container, false);
        // Final so that the click listener can read the field; the text is taken at tap time, not
        // when the view is built.
        final EditText requestText = (EditText) view.findViewById(R.id.feature_request_text);

        view.findViewById(R.id.feature_request_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail. The
                // text is sent even when it is empty.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_request_subject, getString(R.string.app_name)));
                intent.putExtra(Intent.EXTRA_TEXT, requestText.getText().toString());
                startActivity(Intent.createChooser(intent, getString(R.string.pref_feature_request)));
            }
        });

        return view;
    }
}
