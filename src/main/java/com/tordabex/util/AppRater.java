/*
 * Shows a rating prompt once the app has been launched enough times over enough days, keeping its
 * counters in the "app_rater" preferences. checkAndShowRatePrompt is meant to run once per launch.
 * It raises the launch count, records the first-launch time and, when both thresholds are met,
 * hands its open editor to showRateDialog. The dialog's buttons write back through that same
 * editor. Rating or declining sets the flag that ends every later check, while "later" or
 * cancelling resets the launch count.
 */
package com.tordabex.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import com.VirtueMart.MobileAssistant.R;

public class AppRater {

    public static void checkAndShowRatePrompt(Context context)
	{
		// Mode 0 is Context.MODE_PRIVATE.
		final SharedPreferences prefs = context.getSharedPreferences("app_rater", 0);

		if (prefs.getBoolean("do_not_show_again", false)) //if user turned off rate
		{
			return;
		}

		final SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		// Only staged here; it is written by the apply call at the end of the method.
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
		// A stored 0 means no first launch was recorded yet, so the window is counted from the
		// first launch that ran this check.
		if (date_firstLaunch == 0)
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_first_launch", date_firstLaunch);
		}

		//run the requirements conditions and the show prompt if needed
		if (launch_count >= 20)
		{
			// Five days is 432,000,000 ms, which fits in an int. A 20th launch six days after the
			// first shows the dialog. A 20th launch on day two does not, but the count keeps
			// rising, so the first launch after day five shows it.
			if (System.currentTimeMillis() >= date_firstLaunch + (5 * 24 * 60 * 60 * 1000)) //the app was first launched minimum of 5 days ago
			{
				showRateDialog(context, editor);
			}
		}

		// The dialog does not block, so this runs right after it appears and saves the new count
		// at once; the button handlers reuse the same editor later.
		editor.apply();
	}

	private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, android.support.design.R.style.ThemeOverlay_AppCompat_Dialog);
		builder.setTitle(context.getResources().getString(R.string.rate_us));
		builder.setMessage(context.getResources().getString(R.string.rate_message,
				context.getResources().getString(R.string.app_name)));
		builder.setPositiveButton(context.getResources().getString(R.string.rate_now),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (editor != null) {
							editor.putBoolean("do_not_show_again", true);
							// commit writes synchronously, so the flag is stored before the store
							// page opens.
							editor.commit();
						}

						// rate now
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.VirtueMart.MobileAssistant"));
						context.startActivity(goToMarket);
					}
				});

		builder.setNegativeButton(context.getResources().getString(R.string.no_thanks),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (editor != null) {
							editor.putBoolean("do_not_show_again", true);
							editor.commit();
						}
					}
				});
		builder.setNeutralButton(context.getResources().getString(R.string.later),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// later
                        if (editor != null) {
                            // With the count back at 0, the prompt returns only after 20 more
                            // launches; by then the five-day check still passes.
                            editor.putLong("launch_count", 0);
                            editor.apply();
                        }
					}
				});

		Dialog dialog = builder.create();
		// A tap outside the dialog reaches the cancel listener below, which acts the same as
		// "later".
		dialog.setCanceledOnTouchOutside(true);
		//handle cancel event on the dialog
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (editor != null) {
					editor.putLong("launch_count", 0);
					editor.apply();
				}
			}
		});
		dialog.show();
	}
}
