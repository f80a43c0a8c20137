/*
 * Lets the user create, change or remove the app-lock PIN through lollipin's LockManager.
 * populateList builds one "enable" row when no passcode is set and "change" and "remove" rows when
 * one is. A row click opens CustomPinActivity with a "type" extra and a matching request code.
 * onActivityResult acts only on RESULT_OK: it enables the lock after creation, and disables it and
 * clears the passcode after removal, rebuilding the list in both cases. PinOptionsAdapter picks
 * each row's icon with the same position and isPasscodeSet() tests the click handler uses.
 */
package com.tordabex.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.util.SettingsHelper;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.analytics.HitBuilders;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class PinConfigActivity extends PinCompatActivity {

    /**
     * Activity reference used inside the click listener and by PinOptionsAdapter's constructor.
     */
    Context activityContext;
    LockManager pinManager;
    ListView listView;
    boolean isResumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;

        SettingsHelper.getInstance().applyLanguage();

        // Track screen view
        try {
            MainApp.getInstance().getTracker().setScreenName("PinConfigActivity Screen");
            MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            Timber.e(e);
        }


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.lock_app_by_pin));
        }


        setContentView(R.layout.pref_pincode_config);

        pinManager = LockManager.getInstance();
        // Sets the logo used by the app lock.
        pinManager.getAppLock().setLogoId(R.drawable.lock_icon);

        listView = (ListView) findViewById(android.R.id.list);
        // 0 is none of the request codes, so the first list depends only on isPasscodeSet().
        populateList(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row 0 creates when isPasscodeSet() is false (type 0, request 1122) and changes when it is
                // true (type 2, request 2233). Row 1 exists only when isPasscodeSet() is true and removes the
                // PIN (type 1, request 3344). These codes must match onActivityResult and
                // populateList.
                Intent intentActivity = new Intent(activityContext, CustomPinActivity.class);
                 // Create new passcode
                if (position == 0 && !pinManager.getAppLock().isPasscodeSet()) {
                    // A new PIN has nothing to recover, so the forgot option is hidden; change and
                    // remove turn it back on.
                    pinManager.getAppLock().setShouldShowForgot(false);
                    intentActivity.putExtra("type", 0);
                    startActivityForResult(intentActivity, 1122);
                }
                 // Change existing passcode
                else if (position == 0 && pinManager.getAppLock().isPasscodeSet()) {
                    pinManager.getAppLock().setShouldShowForgot(true);
                    intentActivity.putExtra("type", 2);
                    startActivityForResult(intentActivity, 2233);
                }
                // Remove existing passcode
                else if (position == 1){
                    pinManager.getAppLock().setShouldShowForgot(true);
                    intentActivity.putExtra("type", 1);
                    startActivityForResult(intentActivity, 3344);
                }
            }
        });
    }

    /**
     * When isPasscodeSet() is true, the list has two rows: change and remove. Otherwise it has the single
     * enable row. Request code 3344 forces the single row, because after a removal the list is
     * rebuilt with that code.
     */
    private void populateList(int requestCode) {

        List<String> optionsAvailables = new ArrayList<>();
        Timber.d("isPasscodeSet: " + pinManager.getAppLock().isPasscodeSet());
        if (pinManager.getAppLock().isPasscodeSet() && requestCode != 3344) {
            optionsAvailables.add(getResources().getString(R.string.change_pincode));
            optionsAvailables.add(getResources().getString(R.string.remove_pincode));
        } else {
            optionsAvailables.add(getResources().getString(R.string.enable_pincode));
        }

        // A fresh adapter replaces the old one on each call, so rows and icons follow the current
        // lock state.
        PinOptionsAdapter adapter = new PinOptionsAdapter(R.layout.preference_item, optionsAvailables);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as the user backing out, leaves the lock state and the rows
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 1122:
                    pinManager.getAppLock().enable();
                    // Since 1122 is not 3344, the rebuilt rows depend only on isPasscodeSet()
                    // after enable().
                    populateList(requestCode);
                    showToast(R.string.pincode_enabled);
                    break;

                case 2233:
                    // A change keeps the same two rows, so the list is not rebuilt.
                    showToast(R.string.pincode_changed);
                    break;

                case 3344:
                    // The passcode is cleared before the rebuild, and passing 3344 yields the
                    // single enable row whatever isPasscodeSet() returns.
                    pinManager.getAppLock().disable();
                    pinManager.getAppLock().setPasscode(null);
                    populateList(requestCode);
                    showToast(R.string.pincode_removed);
                    break;

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and still passes the item on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

    }

    public void showToast(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Raw ArrayAdapter over the option strings, whose getItem returns the string at the given
     * position.
     */
    public class PinOptionsAdapter extends ArrayAdapter {

        List<String> options;
        int layoutResId;

        public PinOptionsAdapter(int resource, List<String> items) {
            super(activityContext, resource, items);
            this.layoutResId = resource;
            this.options = items;
         }

        public String getOption(int position) {
            return options.get(position);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // A recycled row is reused. A new one is inflated without a parent.
            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                view = vi.inflate(layoutResId, null);
            }

            String option = options.get(position);

            if (option != null) {
                // The title and icon IDs come from the support library's R, so preference_item
                // must use those IDs.
                TextView title = (TextView) view.findViewById(android.support.v4.R.id.title);
                title.setText(option);

                // Change icon depending on position
                if (position == 0 && !pinManager.getAppLock().isPasscodeSet()) {
                   ((ImageView)view.findViewById(android.support.v4.R.id.icon)).setImageResource(R.drawable.ic_action_lock_add);
                } else if (position == 0 && pinManager.getAppLock().isPasscodeSet()) {
                    ((ImageView)view.findViewById(android.support.v4.R.id.icon)).setImageResource(R.drawable.ic_action_lock_edit);
                } else if (position == 1) {
                    ((ImageView)view.findViewById(android.support.v4.R.id.icon)).setImageResource(R.drawable.ic_action_lock_cancel);
                }
            }

            return view;
        }

        @Override
        public Object getItem(int position) {
            return getOption(position);
        }
    }

}
