package fi.selbenix.host;

import android.content.Context;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import fi.selbenix.stubs.billing.StandInBillingClient;
import java.io.File;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Play's own fakes in place of the Play Store services, for the start and the tests: the app's
 * AppUpdateManagerFactory.create / ReviewManagerFactory.create calls get one FakeAppUpdateManager /
 * FakeReviewManager per run (the Play packages must be in the run's instrumentedPackages). The billing library's
 * client builder builds the billing service stand-in instead (stubs/src/play), over the store catalogue that the
 * system property {@link #BILLING_CATALOGUE} names (the data folder's billing/products.json).
 */
public final class PlayFakes {
    public static FakeAppUpdateManager appUpdateManager;
    public static FakeReviewManager reviewManager;

    public static final String BILLING_CATALOGUE = "play.billing.catalogue";

    private PlayFakes() {}

    @Implements(className = "com.android.billingclient.api.BillingClient$Builder")
    public static class ShadowBillingClientBuilder {
        @RealObject
        private Object builder;

        /** The stand-in client with the listener the app gave the builder. */
        @Implementation
        public BillingClient build() throws IllegalAccessException {
            PurchasesUpdatedListener listener = null;
            for (Field field : builder.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(builder) instanceof PurchasesUpdatedListener given) listener = given;
            }
            return new StandInBillingClient(listener, new File(System.getProperty(BILLING_CATALOGUE)));
        }
    }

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
