// Stand-in for the shrunk support-library FragmentActivity: only the member the app calls, handing
// on to android.app.Activity.
package android.a.a.a;

import android.app.Activity;
import android.app.FragmentManager;

public class f extends Activity {
	/** getSupportFragmentManager */
	public FragmentManager e() {
		return getFragmentManager();
	}
}
