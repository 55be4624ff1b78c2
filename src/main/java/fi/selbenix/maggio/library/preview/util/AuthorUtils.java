/*
 * Switches the app between preview accounts. switchSelectedAccount reports success at once when
 * the loaded configuration already belongs to the account's server. Otherwise it records the
 * account's identifiers, wipes downloads and cached data through cleanUp, and asks the shared
 * MaggioStandalone to reset the app. The constructor subscribes the instance to app state changes,
 * and onAppStateChanged turns the reset's end states into a result. notifyListener delivers that
 * result and unsubscribes, so a later switch on the same instance that needs a reset gets no state
 * callback.
 */
package fi.selbenix.maggio.library.preview.util;

import android.content.Context;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.util.MaggioPrivateApi;

import java.io.File;

public final class AuthorUtils implements MaggioStandalone.AppStateListener {
    public interface Listener {
        void onFinishLoadingConfiguration(boolean success);
    }

    private final MaggioStandalone mMaggioStandalone;

    private UserProfile mUserProfile;

    /**
     * Static, so all instances share them; switchSelectedAccount sets them before cleanup and the
     * reset begin.
     */
    public static String previewId;
    public static String richieAppId;

    private Listener mListener;

    public void switchSelectedAccount(Context context, Account account, Listener listener) {
        // Stored before the early return so the immediate success report also reaches this
        // listener.
        mListener = listener;
        MaggioPrivateApi.invalidateInstance();
        AppConfig appConfig = mUserProfile.getAppConfig();
        // A null configuration, as cleanUp leaves behind, never counts as a match, so it leads to
        // a reset.
        if (appConfig != null && appConfig.serverName.equals(account.server)) {
            notifyListener(true);
            return;
        }

        previewId = account.server;
        richieAppId = account.richieAppId;
        mUserProfile.setString("preview.accountName", account.name);
        // Runs before the reset starts so the reset does not find the previous account's stored
        // configuration or cached issues.
        cleanUp(context);

        mMaggioStandalone.startResettingApp();
    }

    private void notifyListener(Boolean success) {
        if (mListener != null) {
            mListener.onFinishLoadingConfiguration(success);
        }
        mMaggioStandalone.removeAppStateListener(this);
    }

    public AuthorUtils(UserProfile userProfile) {
        mMaggioStandalone = MaggioStandalone.INSTANCE;
        mUserProfile = userProfile;
        mMaggioStandalone.addAppStateListener(this);
    }

    public static void cleanUp(Context context) {
        // Downloads are cancelled before the directories they could write into are deleted.
        AppdataNetworkingHolder.INSTANCE.getAppdataNetworking().cancelAllDownloads();
        UserProfile userProfile = UserProfile.newInstance(context);
        userProfile.clearAppConfig();
        // Clearing the stored ETag means the next issues request carries no cached tag to validate
        // against.
        userProfile.getIssuesEtagStore().setEtag(null);
        IOUtils.deleteDirQuietly(DataStorage.issuesCacheDir(context, userProfile.storageLocation()));

        final File assetPackRootFolder = AssetPackDownloader.assetPackRootFolder(context);
        final File maggioNewsDataFolder = DataStorage.maggioNewsDir(context, userProfile.storageLocation());
        Helpers.deleteDirectory(assetPackRootFolder);
        // The news directory lookup may return null, in which case there is nothing to delete.
        if (maggioNewsDataFolder != null)
        {
            Helpers.deleteDirectory(maggioNewsDataFolder);
        }
    }

    @Override
    public void onAppStateChanged(AppState state, String appStateDetail) {
        // Ordinals 3 and 4 finish loading the configuration; 0 to 2 are not expected here
        switch (state.ordinal()) {
            // These states are only logged and leave the listener registered; ordinals above 4
            // match no case and do nothing.
            case 0:
            case 1:
            case 2:
                Log.warn("Unexpected state: " + state);
                break;
            case 3:
                notifyListener(false);
                break;
            case 4:
                notifyListener(true);
                break;
        }
    }
}
