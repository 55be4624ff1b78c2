/*
 * Persists playback settings for each album as a JSON string in a private SharedPreferences file,
 * with one entry per album id, and announces each write on a shared flow. get reads and decodes
 * the album's entry. When nothing was stored, it falls back to default settings. set encodes the
 * settings and writes them with apply, then emits the album id so that collectors of updateFlow
 * can reload that album.
 */
package fi.selbenix.booklibraryui.settings;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.Guid;
import fi.selbenix.common.JsonSerialization;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.Json;

public final class AlbumPlaybackSettingsStore {
    private final MutableSharedFlow<Guid> _updateFlow;
    private final SharedPreferences prefs;
    private final Json json = JsonSerialization.INSTANCE.getDefault();
    private final SharedFlow<Guid> updateFlow;

    public AlbumPlaybackSettingsStore(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("album_playback_settings", 0);
        this.prefs = sharedPreferences;
        // Without replay, a new collector sees only later writes. With ten buffered ids and
        // DROP_OLDEST, tryEmit never suspends or fails; it discards the oldest id when slow
        // collectors fall behind.
        this._updateFlow = SharedFlowKt.MutableSharedFlow(0, 10, BufferOverflow.DROP_OLDEST);
        this.updateFlow = FlowKt.asSharedFlow(this._updateFlow);
    }

    private final String key(Guid albumId) {
        // The key is the prefix plus the Guid's string form, so each album gets its own entry.
        return "album_playback_settings_" + albumId;
    }

    public final AlbumPlaybackSettings get(Guid albumId) {
        String key = key(albumId);
        SharedPreferences sharedPreferences = this.prefs;
        AlbumPlaybackSettings.Companion companion = AlbumPlaybackSettings.Companion;
        String string = sharedPreferences.getString(key, null);
        // When no entry is stored, this returns a fresh default settings object instead of null.
        if (string == null) {
            return new AlbumPlaybackSettings();
        }
        return (AlbumPlaybackSettings) this.json.decodeFromString((KSerializer) companion.serializer(), string);
    }

    public final SharedFlow<Guid> getUpdateFlow() {
        return this.updateFlow;
    }

    public final void set(Guid albumId, AlbumPlaybackSettings settings) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(key(albumId), this.json.encodeToString((KSerializer) AlbumPlaybackSettings.Companion.serializer(), settings));
        edit.apply();
        // The emit comes after apply, which has already updated the in-memory preferences, so a
        // listener calling get sees the new value.
        this._updateFlow.tryEmit(albumId);
    }
}
