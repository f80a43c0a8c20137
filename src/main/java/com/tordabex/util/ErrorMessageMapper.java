/*
 * Converts a numeric error code into the string resource id of a user-facing message. Four HTTP
 * status codes and a set of codes between 1555550 and 1555582 each select a fixed message, with
 * two codes sharing the authentication text. Every other code gets the generic unknown-connection
 * message.
 */
package com.tordabex.util;

import android.support.annotation.StringRes;

import com.VirtueMart.MobileAssistant.R;

public class ErrorMessageMapper {
    @StringRes
    public static int getErrorMessageRes(int mErrCode) {
        // This starting value never reaches the return, because every branch of the switch,
        // default included, assigns errorMessageRes.
        int errorMessageRes = R.string.conn_error_auth_error;
        switch (mErrCode) {
            // HTTP codes
            case 404: {
                errorMessageRes = R.string.err_no_module;
                break;
            }
            case 403: {
                errorMessageRes = R.string.you_dont_have_permission;
                break;
            }
            case 503: {
                errorMessageRes = R.string.conn_error_503;
                break;
            }
            case 500: {
                errorMessageRes = R.string.conn_error_500;
                break;
            }
            // custom connection error codes
            case 1555550: {
                errorMessageRes = R.string.conn_error_no_internet;
                break;
            }
            case 1555551: {
                errorMessageRes = R.string.conn_error_empty_url;
                break;
            }
            case 1555552: {
                errorMessageRes = R.string.conn_error_no_response;
                break;
            }
            case 1555553: {
                errorMessageRes = R.string.conn_error_empty_response;
                break;
            }
            // Both codes fall through to the same authentication-error message.
            case 1555555:
            case 1555575: {
                errorMessageRes = R.string.conn_error_auth_error;
                break;
            }
            case 1555557: {
                errorMessageRes = R.string.conn_error_unknown_cart_type;
                break;
            }
            case 1555567: {
                errorMessageRes = R.string.err_module_disabled;
                break;
            }
            case 1555571: {
                errorMessageRes = R.string.err_incorrect_certificate;
                break;
            }
            case 1555578: {
                errorMessageRes = R.string.conn_error_action_forbidden;
                break;
            }
            case 1555579: {
                errorMessageRes = R.string.conn_timedout_error;
                break;
            }
            case 1555580: {
                errorMessageRes = R.string.user_disabled;
                break;
            }
            case 1555581: {
                errorMessageRes = R.string.response_invalid;
                break;
            }
            case 1555582: {
                errorMessageRes = R.string.server_not_available;
                break;
            }
            // Catches any code not listed above. That includes unlisted HTTP statuses and unused
            // numbers inside the custom range, such as 1555554.
            default: {
                errorMessageRes = R.string.conn_error_unknown_connection_error;
                break;
            }
        }

        return errorMessageRes;
    }
}
