package fi.selbenix.host;

import android.content.Context;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play's own fakes in place of the Play Store services, for the start and the tests: the app's
 * AppUpdateManagerFactory.create / ReviewManagerFactory.create calls get one FakeAppUpdateManager /
 * FakeReviewManager per run (the Play packages must be in the run's instrumentedPackages).
 */
public final class PlayFakes {
    public static FakeAppUpdateManager appUpdateManager;
    public static FakeReviewManager reviewManager;

    private PlayFakes() {}

    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        @Implementation
        public static AppUpdateManager create(Context context) {
            if (appUpdateManager == null) appUpdateManager = new FakeAppUpdateManager(context);
            return appUpdateManager;
        }
    }

    @Implements(ReviewManagerFactory.class)
    public static class ShadowReviewManagerFactory {
        @Implementation
        public static ReviewManager create(Context context) {
            if (reviewManager == null) reviewManager = new FakeReviewManager(context);
            return reviewManager;
        }
    }
}
