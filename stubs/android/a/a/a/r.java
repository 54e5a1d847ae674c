// Stand-in for the shrunk support-library NotificationCompat: only the Builder members the app
// calls, handing on to android.app.Notification.Builder.
package android.a.a.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class r {
	public static class d {
		private final Notification.Builder builder;

		public d(Context context) {
			builder = new Notification.Builder(context);
		}

		/** setSmallIcon */
		public d a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** setAutoCancel */
		public d a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** setContentTitle */
		public d a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** setContentText */
		public d b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** setContentIntent */
		public d a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** build */
		public Notification a() {
			return builder.build();
		}
	}
}
