/*
 * Checks whether the connected store's module version meets requirements, stores parsed revision
 * numbers per connection, and shows a dialog that points to installation instructions when an
 * update is needed. A lazily created singleton keeps the application context taken from MainApp.
 * saveRevision parses a revision string and stores it under a key built from the current
 * connection id. showUpdateDialog uses MainApp's pin-enabled flag as a guard so only one such
 * dialog is up at a time: the flag is set before posting and cleared on dismissal or whenever the
 * dialog cannot be shown.
 */
package com.tordabex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.connection.ServerConfig;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.VersionUtils;
import com.tordabex.versions.VersionTable;
import com.google.android.gms.analytics.HitBuilders;
import com.tordabex.util.Logger;

public class AppUpdateHelper {

	private static AppUpdateHelper instance;
	private static Context appContext;

	private AppUpdateHelper() {

	}

	/**
	 * The shared context is filled from MainApp on the first call, before the instance is created,
	 * and is reused by later calls.
	 */
	public static AppUpdateHelper getInstance() {
		if (null == appContext) {
			appContext = MainApp.getInstance().getContext();
		}
		if (null == instance) {
			instance = new AppUpdateHelper();
		}
		return instance;
	}

	public boolean isVersionSupported(ServerConfig config) {
		// The store's moduleVersion must be at least MainApp.dataSource; an equal value counts as
		// supported.
		return config.moduleVersion >= MainApp.dataSource;
	}

	/**
	 * Any exception from parsing or storing is logged and swallowed, so callers never see a
	 * failure.
	 */
	public void saveRevision(String revision) {
        try {
            int rev = parseRevision(revision);
            saveModuleVersion(rev);
        } catch (Exception ex) {
        	Logger.logError(ex);
        }
	}

    public void saveModuleVersion(int revision) {
        // Nothing is stored for a revision of zero or less, which parseRevision returns for null
        // or blank input, or when the current connection id is negative.
        if (0 < revision) {
            if (MainApp.getInstance().getCurrentConnection().id > -1) {
                PreferenceController prefController = new PreferenceController(appContext);
                // The key is per connection, so connection id 3 stores its value under
                // "module_version_3".
                prefController.putInt("module_version_" + MainApp.getInstance().getCurrentConnection().id, revision);
            }
        }
    }

    /**
     * The "$" and "Revision:" markers are removed and the rest trimmed, so "$Revision: 123 $"
     * becomes "123" before VersionUtils.parseInt; null, the literal text "null" and empty input
     * all return 0.
     */
    public static int parseRevision(String revision) {
        int rev = 0;
        if (revision != null && !revision.equals("null") && revision.length() > 0) {
            String revisionSecond = revision.replace("$", "").replace("Revision:", "");
			revisionSecond = revisionSecond.trim();
            if (revisionSecond.length() > 0) {
                rev = VersionUtils.parseInt(revisionSecond);
            }
        }
        return rev;
    }

	/**
	 * The module's version text from VersionTable replaces the [module_version] placeholder in the
	 * localized message, and the dialog is requested as closeable.
	 */
	public void showUpdateRequiredDialog(Activity activity, Context context, int moduleId) {
		String msg = VersionTable.getModuleVersion(moduleId);
		msg = context.getResources().getString(R.string.new_version_requires).replace(
                "[module_version]", msg);
		showUpdateDialog(activity, msg, true, context);
	}

	public void showUpdateDialog(final Activity activity, final String message, final boolean isCloseable,
	                             final Context context) {
		// The pin-enabled flag doubles as the guard: when it is already set, by a PIN screen or an
		// earlier dialog, nothing is shown.
		if (MainApp.getInstance().isPinEnabled()) {
			return;
		}
		if (activity == null) return;
		if (activity.isFinishing()) {
			return;
		}
		// The flag is set here, before the runnable is posted, so a second call arriving before
		// the UI thread runs is already rejected.
		MainApp.getInstance().setPinEnabled(true);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.myDialog));
				builder.setTitle(context.getResources().getString(R.string.app_name));
				builder.setMessage(message);
				builder.setCancelable(true);
				// The only button logs an analytics event, where tracker failures are just logged,
				// and then opens MainApp.helpUrl with a view intent.
				builder.setNegativeButton(R.string.view_installation_instructions_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						try {
							MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Tap button").setAction("Installation instructions").build());
						} catch (Exception e) {
							Logger.logError(e);
						}

						Uri uri = Uri.parse(MainApp.helpUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);
					}
				});
				boolean closeable = isCloseable;
				final AlertDialog dialog = builder.create();

				// Clearing the flag on dismissal lets the next update dialog be shown.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss (DialogInterface dialog) {
						MainApp.getInstance().setPinEnabled(false);
					}
				});

				// The activity may start finishing between posting and running, so this is checked
				// again; both this path and a BadTokenException clear the flag, otherwise later
				// dialogs would stay blocked.
				if (!activity.isFinishing()) {
					try {
						dialog.show();
					} catch (WindowManager.BadTokenException bte) {
						Logger.logError(bte);
						MainApp.getInstance().setPinEnabled(false);
					}
				} else {
					MainApp.getInstance().setPinEnabled(false);
				}
			}
		});
	}

	/**
	 * Returns false with no current connection, and true when VersionTable gives -1 (no minimum)
	 * or the store's version reaches the minimum. For example, a version of 5 against a minimum of
	 * 7 gives false.
	 */
	public boolean isModuleSupported(int module) {
		ServerConfig config = MainApp.getInstance().getCurrentConnection();
		if (config==null) {
			return false;
		}
		int ver = config.moduleVersion;
		int min = VersionTable.getMinBuild(module);
		if (min==-1 || ver>=min) {
			return true;
		}
		return false;
	}
}
