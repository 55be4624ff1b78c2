/*
 * Lets code elsewhere look up an AdPlacementProvider by Guid without keeping it alive; an entry
 * whose provider has been collected reads as null.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Static registry of ad placement providers, held weakly and keyed by Guid.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
class AdPlacementProviderHolder {

    private static final Map<Guid, WeakReference<AdPlacementProvider>> sAdPlacementProviders = new HashMap<>();

    private AdPlacementProviderHolder() { }

    @Nullable
    public static AdPlacementProvider get(@NonNull Guid guid) {
        WeakReference<AdPlacementProvider> reference = sAdPlacementProviders.get(guid);
        // A missing key and a collected provider both give null.
        return reference != null ? reference.get() : null;
    }

    public static void put(@NonNull Guid guid, @NonNull AdPlacementProvider object) {
        WeakReference<AdPlacementProvider> reference = sAdPlacementProviders.get(guid);
        // A live provider is never replaced: a second put is logged and dropped. A cleared
        // reference counts as absent and is overwritten.
        if (reference != null && reference.get() != null) {
            Log.warn("Provider has already been added.");
            return;
        }
        sAdPlacementProviders.put(guid, new WeakReference<>(object));
    }

    public static void remove(@NonNull Guid guid) {
        // Entries leave the map only here; otherwise cleared weak references stay as keys.
        sAdPlacementProviders.remove(guid);
    }

}
