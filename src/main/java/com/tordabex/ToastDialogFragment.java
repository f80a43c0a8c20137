/*
 * A dialog fragment base whose showToast displays a short toast only while the fragment is added,
 * not detached and not being removed.
 */
package com.tordabex;

import android.support.v4.app.DialogFragment;
import android.widget.Toast;

public class ToastDialogFragment extends DialogFragment {

    public void showToast(String message){
        // Otherwise the message is silently dropped, so no toast is created without an attached
        // activity.
        if (isFragmentActive()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }			
    }
	
    public boolean isFragmentActive() {
        return isAdded() && !isDetached() && !isRemoving();			
    }
}
