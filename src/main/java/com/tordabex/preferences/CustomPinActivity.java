/*
 * Runs a small step machine over one PIN field. The type extra picks the first step. Each entry
 * then either checks the stored passcode through the lollipin AppLock, records a new PIN, or
 * confirms that new PIN. The fields step and newPin carry state from one entry to the next, and
 * showStep resets the field and title for the current step. Pressing back on the unlock screen
 * sends the task to the background instead of closing the screen.
 */
package com.tordabex.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.VirtueMart.MobileAssistant.R;
import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * The app's PIN screen. The "type" extra says what for: setting a new PIN (entered twice),
 * changing it (current PIN first), removing it or unlocking the app (current PIN). A wrong PIN is
 * refused. The result is RESULT_OK once the PIN was accepted.
 */
public class CustomPinActivity extends AppCompatActivity {

    /**
     * Only entries of exactly this length reach the step logic; any other length just shows the
     * length error.
     */
    private static final int PIN_LENGTH = 4;

    /**
     * The enable type starts at STEP_NEW, and every other type starts at STEP_CURRENT.
     */
    private static final int STEP_CURRENT = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    private AppLock appLock;
    private int type;
    private int step;
    /**
     * The first new entry, held until STEP_CONFIRM compares the second entry against it.
     */
    private String newPin;

    private TextView titleView;
    private EditText pinField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_pin);

        appLock = LockManager.getInstance().getAppLock();
        // Without the extra, the screen acts as an unlock screen.
        type = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        step = type == AppLock.ENABLE_PINLOCK ? STEP_NEW : STEP_CURRENT;

        titleView = (TextView) findViewById(R.id.pin_title);
        pinField = (EditText) findViewById(R.id.pin_code);
        ImageView logoView = (ImageView) findViewById(R.id.pin_logo);
        // A zero logo id is skipped, and the layout's own image stays.
        if (appLock.getLogoId() != 0) {
            logoView.setImageResource(appLock.getLogoId());
        }

        View forgotView = findViewById(R.id.pin_forgot);
        // The forgot link shows only when the lock allows it and the first step asks for the
        // current PIN.
        forgotView.setVisibility(appLock.shouldShowForgot() && step == STEP_CURRENT ? View.VISIBLE : View.GONE);
        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(CustomPinActivity.this)
                        .setTitle(R.string.pin_forgot)
                        .setMessage(R.string.pin_forgot_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });

        ((Button) findViewById(R.id.pin_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPinEntered(pinField.getText().toString());
            }
        });
        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions return false and get the default handling.
                if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                onPinEntered(pinField.getText().toString());
                return true;
            }
        });

        showStep();
    }

    private void showStep() {
        pinField.setText("");
        if (step == STEP_NEW) {
            titleView.setText(R.string.pin_enter_new);
        } else if (step == STEP_CONFIRM) {
            titleView.setText(R.string.pin_confirm);
        } else {
            titleView.setText(R.string.pin_enter);
        }
    }

    private void onPinEntered(String pin) {
        // Example: 123 or 12345 is refused here, whatever the step.
        if (pin.length() != PIN_LENGTH) {
            showMessage(R.string.pin_length_error);
            return;
        }

        switch (step) {
            case STEP_CURRENT:
                // A wrong current PIN clears the field and stays on this step, so the user can
                // retry without limit.
                if (!appLock.checkPasscode(pin)) {
                    showMessage(R.string.pin_wrong);
                    pinField.setText("");
                    return;
                }
                // A change goes on to ask for the new PIN; every other type ends here as accepted.
                if (type == AppLock.CHANGE_PIN) {
                    step = STEP_NEW;
                    showStep();
                } else {
                    finishAccepted();
                }
                break;

            case STEP_NEW:
                newPin = pin;
                step = STEP_CONFIRM;
                showStep();
                break;

            case STEP_CONFIRM:
                // On a mismatch the flow goes back to STEP_NEW, so both entries are asked again;
                // for example, 1234 then 1243 restarts the new-PIN pair.
                if (!pin.equals(newPin)) {
                    showMessage(R.string.pin_mismatch);
                    step = STEP_NEW;
                    showStep();
                    return;
                }
                // The passcode is stored only after the confirmation matches, so a change left
                // halfway keeps the old PIN.
                appLock.setPasscode(pin);
                finishAccepted();
                break;
        }
    }

    private void finishAccepted() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void showMessage(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // The locked app stays behind its PIN: going back leaves the app instead.
        if (type == AppLock.UNLOCK_PIN) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
