/*
 * Stands in for android.support.v7.app.AppCompatActivity (com.android.support:appcompat-v7:28.0.0).
 * Not served in a usable form: appcompat-v7 resolves, but its dependencies android.arch.lifecycle
 * runtime/livedata/viewmodel are not served, and AppCompatActivity's base classes need them.
 * ViewerActivityBase and SecondAppIcon use it only as their base class and call on super only
 * android.app.Activity's own methods, so a plain Activity stands in.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
