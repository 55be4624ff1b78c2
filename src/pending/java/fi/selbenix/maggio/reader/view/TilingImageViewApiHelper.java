/*
 * Static wrappers that each make one platform call on a view, a gradient drawable or the
 * notification manager and keep no state. The two notification methods set the Google Play
 * services package as delegate and reset it with null.
 */
package fi.selbenix.maggio.reader.view;

import android.app.NotificationManager;
import android.graphics.drawable.GradientDrawable;

public abstract class TilingImageViewApiHelper {

	public static void disableForceDark(TilingImageView tilingImageView) {
		tilingImageView.setForceDarkAllowed(false);
	}

	public static void setInnerRadius(GradientDrawable gradientDrawable) {
		gradientDrawable.setInnerRadiusRatio(2.5f);
	}

	public static void setGmsNotificationDelegate(NotificationManager notificationManager) {
		notificationManager.setNotificationDelegate("com.google.android.gms");
	}

	public static void clearNotificationDelegate(NotificationManager notificationManager) {
		notificationManager.setNotificationDelegate(null);
	}
}
