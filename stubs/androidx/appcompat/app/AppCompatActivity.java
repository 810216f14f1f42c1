/*
 * Stand-in for AndroidX AppCompat, which is served only as an AAR that needs Gradle's resource
 * merging: a plain Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
