package com.tordabex.preferences;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.VirtueMart.MobileAssistant.R;

/**
 * The "Discussion group" page of the settings: what the users' group is for and a button that
 * opens it in the browser.
 */
public class GroupDiscussionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pref_group_discussion, container, false);

        view.findViewById(R.id.group_discussion_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.group_discussion_url))));
            }
        });

        return view;
    }
}
