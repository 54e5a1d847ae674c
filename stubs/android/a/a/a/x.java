// Stand-in for the shrunk support-library TaskStackBuilder: only the members the app calls,
// handing on to android.app.TaskStackBuilder.
package android.a.a.a;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class x {
	private final TaskStackBuilder builder;

	private x(Context context) {
		builder = TaskStackBuilder.create(context);
	}

	/** create */
	public static x a(Context context) {
		return new x(context);
	}

	/** addParentStack */
	public x a(Class<?> sourceActivityClass) {
		builder.addParentStack(sourceActivityClass);
		return this;
	}

	/** addNextIntent */
	public x a(Intent nextIntent) {
		builder.addNextIntent(nextIntent);
		return this;
	}

	/** getPendingIntent */
	public PendingIntent a(int requestCode, int flags) {
		return builder.getPendingIntent(requestCode, flags);
	}
}
