// Stand-in for Lollipin's PinCompatActivity: the base of the app's lockable screens; LockManager's app lock watches them come to the front.
package com.github.omadahealth.lollipin.lib;

import android.support.v7.app.AppCompatActivity;

public abstract class PinCompatActivity extends AppCompatActivity {
}
