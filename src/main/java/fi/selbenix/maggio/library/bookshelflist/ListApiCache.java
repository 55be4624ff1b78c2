/*
 * Stores one JSON string through a ListApiCachePersistence, running every save, delete and read on
 * the shared filesystem executor rather than on the caller's thread. cache and delete return at
 * once without reporting the outcome, while read delivers the stored string or the read's
 * exception through a Single.
 */
package fi.selbenix.maggio.library.bookshelflist;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.SingleEmitter;

import java.io.File;
import java.util.concurrent.Executor;

public final class ListApiCache {
    public static final int $stable = 8;
    private final Executor fsExecutor;
    private final ListApiCachePersistence persistence;

    /**
     * Persists to the given file through a ListApiCacheFile.
     */
    public ListApiCache(File file) {
        this(new ListApiCacheFile(file));
    }

    public ListApiCache(ListApiCachePersistence persistence) {
        this.persistence = persistence;
        this.fsExecutor = ExecutorPool.INSTANCE.getFsExecutor();
    }

    public static void $r8$lambda$47zRlpeVytMicuU8VeLieDhGdPc(ListApiCache cache) {
        delete$lambda$0(cache);
    }

    /**
     * Static entry point to read$lambda$0; ListApiCache$$ExternalSyntheticLambda1 calls it for
     * class id 0.
     */
    public static void $r8$lambda$y_3EG8xUEKB13YTBkEw4jr2GokI(ListApiCache cache, SingleEmitter emitter) {
        read$lambda$0(cache, emitter);
    }

    public final void cache(String json) {
        this.fsExecutor.execute(() -> this.persistence.save(json));
    }

    public final void delete() {
        this.fsExecutor.execute(() -> delete$lambda$0(this));
    }

    private static final void delete$lambda$0(ListApiCache cache) {
        cache.persistence.delete();
    }

    public final Single<String> read() {
        Single<String> singleCreate = Single.create(emitter -> this.fsExecutor.execute(
                () -> read$lambda$0(this, emitter)));
        return singleCreate;
    }

    /**
     * Any Exception thrown by the persistence read is passed to onError, so read failures reach
     * subscribers as errors instead of escaping on the executor thread.
     */
    private static final void read$lambda$0(ListApiCache cache, SingleEmitter emitter) {
        try {
            String strRead = cache.persistence.read();
            emitter.onSuccess(strRead);
        } catch (Exception e) {
            emitter.onError(e);
        }
    }
}
