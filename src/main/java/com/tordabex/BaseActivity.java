package com.tordabex;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Base of the app's activities that are not behind the PIN lock: short messages shown as toasts.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
