/*
 * Turns numeric result codes from server calls into user-facing text and shows it either as a
 * centred long toast or, for some codes, through AppUpdateHelper's update dialog. handleResult is
 * the entry point for a ServerSelection: a positive errorId goes through handleErrorCode, which
 * gets text from getErrorMessage and then picks toast or dialog in showMessageOrUpdate. Toasts
 * need an Activity, so only the two-argument constructor builds an instance that can show them.
 */
package com.tordabex.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.connection.ServerSelection;

public class ConnectionErrorHandler {
	/**
	 * Created lazily by getInstance with the application context and no Activity; being public and
	 * non-final, it can also be replaced from outside.
	 */
	public static ConnectionErrorHandler instance;
	
	Context context;
	Activity activity;
	
	/**
	 * Returns the same instance on every call after the first; that instance never has an
	 * Activity, so its toasts are dropped.
	 */
	public static ConnectionErrorHandler getInstance(){
		if (instance == null) {
			instance = new ConnectionErrorHandler();
		}
		
		return instance;
	}
	
	public ConnectionErrorHandler(){
		context = MainApp.getInstance();
	}
	
	public ConnectionErrorHandler(Context context){
		this.context = context;
	}

	public ConnectionErrorHandler(Context context, Activity activity){
		this.context = context;
		this.activity = activity;
	}

	/**
	 * Code 200 yields null text and ends here with nothing shown; every other code, known or not,
	 * produces some text.
	 */
	public void handleErrorCode(int serverId){
		String errorText = getErrorMessage(serverId);
		if(errorText == null){
			return;
		}
		showMessageOrUpdate(serverId, errorText);
	}

	private void showMessageOrUpdate(int serverId, String errorText) {

		// Only these five codes open the update dialog, three with false and two with true; every
		// other code, including ones getErrorMessage does not list, becomes a toast.
		switch (serverId) {
			case 1555568:
			case 1555573:
			case 1555574:
				// The stored activity is passed as it is, which is null for instances built
				// without one.
				AppUpdateHelper.getInstance().showUpdateDialog(activity, errorText, false, context);
				break;
			case 1555572:
			case 1555554:
				AppUpdateHelper.getInstance().showUpdateDialog(activity, errorText, true, context);
				break;
			default:
				showToast(errorText);
				break;
		}
	}

	public void showMessage(String message){
		// String.valueOf turns a null message into the text "null".
		showToast(String.valueOf(message));
	}

	private void showToast(String message) {
		// Without an Activity there is no UI thread to post to, so the message is dropped
		// silently.
		if(activity == null){
			return;
		}
		// Posting to the UI thread lets background callers use this; on the UI thread itself the
		// runnable runs at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The toast is built with the stored context, and the text first passes through
				// VersionUtils.getDisplayText.
				Toast toast = Toast.makeText(context, VersionUtils.getDisplayText(message), Toast.LENGTH_LONG);
				//Center toast message
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	public String getErrorMessage(int serverId){
		if (serverId == 200) {
			return null;
		}

		// This default covers every code missing from the switch; an unlisted 401, for example,
		// yields the unknown-connection-error text.
		String errorText = context.getResources().getString(R.string.conn_error_unknown_connection_error);
		
		switch (serverId) {
			case 1555576:
				errorText = context.getResources().getString(R.string.conn_error_unknown_connection_error);
				break;
				
			case 1555556:
				errorText = context.getResources().getString(R.string.conn_error_db_connection_error);
				break;

			case 1555555:
				errorText = context.getResources().getString(R.string.conn_error_auth_error);
				break;

			case 1555575:
				// Joins the authentication error and the SSL hint with ". ".
				errorText = context.getResources().getString(R.string.conn_error_auth_error)
						+ ". " + context.getResources().getString(R.string.try_to_use_ssl);
				break;

			case 1555552:
				errorText = context.getResources().getString(R.string.conn_error_no_response);
				break;

			case 1555550:
				errorText = context.getResources().getString(R.string.conn_error_no_internet);
				break;

			case 1555553:
				errorText = context.getResources().getString(R.string.conn_error_empty_response);
				break;

			case 1555558:
				errorText = context.getResources().getString(R.string.conn_error_bridge_test_success);
				break;

			case 1555551:
				errorText = context.getResources().getString(R.string.conn_error_empty_url);
				break;
				
			case 500:
				errorText = context.getResources().getString(R.string.conn_error_500);
				break;
			
			// 404 shares its text with 1555568, but only 1555568 goes to the update dialog.
			case 404:
				errorText = context.getResources().getString(R.string.err_no_bridge_or_module);
				break;

			case 503:
				errorText = context.getResources().getString(R.string.conn_error_503);
				break;

			case 1555557:
				errorText = context.getResources().getString(R.string.conn_error_unknown_cart_type);
				break;
			case 1555564:
				// Hard-coded rather than taken from resources, so this text is not localized.
				errorText = "Service: Authentication Error";
				break;
			case 1555559:
				errorText = context.getResources().getString(R.string.conn_error_login_success);
				break;
			case 1555560:
				errorText = context.getResources().getString(R.string.conn_error_incorrect_login);
				break;
			case 1555561:
				errorText = context.getResources().getString(R.string.conn_error_no_connections);
				break;
			case 1555562:
				errorText = context.getResources().getString(R.string.conn_error_bridge_sent_success);
				break;

			case 1555563:
				errorText = context.getResources().getString(R.string.conn_error_wrong_email);
				break;
			
			case 1555565:
				errorText = context.getResources().getString(R.string.err_no_store_orders_statuses_found);
				break;

			case 1555566:
				errorText = context.getResources().getString(R.string.err_no_carriers_found);
				break;
				
			case 1555567:
				errorText = context.getResources().getString(R.string.err_module_disabled);
				break;
				
			case 1555568:
				errorText = context.getResources().getString(R.string.err_no_bridge_or_module);
				break;
				
			case 1555569:
				errorText = context.getResources().getString(R.string.msg_module_was_detected);
				break;
				
			case 1555570:
				errorText = context.getResources().getString(R.string.msg_bridge_was_detected);
				break;
				
			case 1555571:
				errorText = context.getResources().getString(R.string.err_incorrect_certificate);
				break;
				
			case 1555572:
				errorText = context.getResources().getString(R.string.update_module_message);
				break;

			case 1555573:
				errorText = context.getResources().getString(R.string.err_module_not_found);
				break;

			case 1555574:
				errorText = context.getResources().getString(R.string.err_bridge_not_found);
				break;
				
			case 1555554:
				errorText = context.getResources().getString(R.string.feature_requires_connector);
				break;
			case 1555578:
				errorText = context.getResources().getString(R.string.conn_error_action_forbidden);
				break;
			case 1555579:
				errorText = context.getResources().getString(R.string.conn_timedout_error);
				break;
			case 1555580:
				errorText = context.getResources().getString(R.string.user_disabled);
				break;
			case 1555581:
				errorText = context.getResources().getString(R.string.response_invalid);
				break;
			case 1555582:
				errorText = context.getResources().getString(R.string.server_not_available);
				break;
			case 1555583:
				errorText = context.getResources().getString(R.string.wrong_ssl);
				break;
			case 1555584:
				errorText = context.getResources().getString(R.string.wrong_url);
				break;

			case 403:
				// Also hard-coded, so it stays in English whatever the device language.
				errorText = "Server response error:\nForbidden: You don't have permission to access on this server";
				break;
		}
		
		return errorText;
	}

	/**
	 * A positive errorId is treated as a result code. Zero or negative means errorText carries
	 * text to show as is, and a null name shows nothing.
	 */
	public void handleResult(ServerSelection serverSelection) {
		// For example, errorId 200 reaches handleErrorCode and shows nothing, while errorId 0 with
		// non-null errorText shows that text as a toast.
		int serverId = serverSelection.errorId;
		if (serverId > 0) {
			handleErrorCode(serverId);
		} else {
			String serverResponseText = serverSelection.errorText;
			if (serverResponseText != null) {
				showMessage(serverResponseText);
			}
		}
	}
}
