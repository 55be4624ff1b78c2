/*
 * Singleton giving access to the books config through the ConfigStore held by Provider. The
 * synchronous getters return null while no store is available, whereas getConfigListener waits on
 * the store's Single and maps the emitted store to its listener.
 */
package fi.selbenix.booklibraryui;

import fi.selbenix.common.appconfig.BooksConfig;
import fi.selbenix.common.appconfig.ConfigStore;
import fi.selbenix.common.rx.CurrentValueObservable;
import fi.selbenix.rxjava.Single;

public final class ConfigHolder {
    public static final ConfigHolder INSTANCE = new ConfigHolder();

    private ConfigHolder() {}

    private final ConfigStore<BooksConfig> getConfigStore() {
        // Unchecked cast of whatever the provider currently holds, which may be null.
        return (ConfigStore<BooksConfig>) Provider.INSTANCE.getConfigStore().get();
    }

    public final BooksConfig getConfig() {
        ConfigStore<BooksConfig> configStore = getConfigStore();
        if (configStore != null) {
            return configStore.getConfig();
        } else {
            return null;
        }
    }

    public final String getConfigJsonString() {
        ConfigStore<BooksConfig> configStore = getConfigStore();
        if (configStore != null) {
            return configStore.getConfigJsonString();
        } else {
            return null;
        }
    }

    public final Single<CurrentValueObservable<BooksConfig>> getConfigListener() {
        // Unlike the getters there is no null check here; the mapping runs when the Single emits a
        // store.
        Single single = Provider.INSTANCE.getConfigStore().getSingle();
        final ConfigHolder$$ExternalSyntheticLambda0 unwrap = new ConfigHolder$$ExternalSyntheticLambda0(0);
        Single single1 = single.map(o -> (CurrentValueObservable)unwrap.invoke(o));
        return single1;
    }
}
