/*
 * Picks the one-pane or two-pane screen from an integer resource, starts it and finishes itself so
 * this activity does not stay in the back stack. Extras on the incoming intent are translated for
 * the target: the open_list value becomes the intent action, which OnePaneActivity matches against
 * open_ordersFragment and open_customersFragment. A positive connection id is saved and made
 * current before the target starts.
 */
package com.tordabex;

import android.content.Intent;
import android.os.Bundle;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.DebugLog;
import com.tordabex.util.VersionUtils;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;

public class MainActivity extends PinCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preload_layout);

        // check if it is a tablet
        boolean tablet = ((getResources().getInteger(R.integer.tablet_pc)) == 1);

        // tablets get the two-pane layout
        Class targetActivity = (tablet) ? TwoPaneActivity.class : OnePaneActivity.class;

        Intent intent = new Intent(MainActivity.this, targetActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent incomingIntent = getIntent();

        if (incomingIntent != null) {
            if (incomingIntent.hasExtra("open_list")) {
                String openList = incomingIntent.getStringExtra("open_list");
                intent.setAction(openList);
            }

            if (incomingIntent.hasExtra("open_connection_id")) {
                int openConnectionId = incomingIntent.getIntExtra("open_connection_id", 0);
                DebugLog.log("openConnectionId: " + openConnectionId);

                if (openConnectionId > 0) {
                    // The id is saved even when no store has it; setCurrentConnectionId then
                    // leaves the cache null, so the next getCurrentConnection reloads from this
                    // saved id.
                    new PreferenceController(this).putInt("current_connection", openConnectionId);

                    MainApp.getInstance().setCurrentConnectionId(openConnectionId);
                }
            }

            if (incomingIntent.hasExtra("open_order_id")) {
                // Ids arrive as strings and are passed on as ints, because the target reads them
                // with getIntExtra, which returns its default for a String extra.
                intent.putExtra("open_order_id", VersionUtils.toInt(incomingIntent.getStringExtra("open_order_id")));
            }

            if (incomingIntent.hasExtra("open_customer_id")) {
                intent.putExtra("open_customer_id", VersionUtils.toInt(incomingIntent.getStringExtra("open_customer_id")));
            }
        }

        startActivity(intent);

        finish();
    }
}
