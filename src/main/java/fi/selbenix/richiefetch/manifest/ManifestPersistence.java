package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads manifests stored as JSON:
 * <pre>
 * {"files": [{"remote_url": "https://host/a/b.png", "relative_path": "a/b.png", "hash_id": "9f2c...", "size": 1234}]}
 * </pre>
 * "size" is optional (-1: unknown). A "remote_url" may be relative to the manifest's own URL.
 */
public final class ManifestPersistence {

    private ManifestPersistence() {
    }

    /**
     * @return the manifest in the file, or null when it cannot be read or parsed.
     */
    public static Manifest parseManifestFromPath(String aPath) {
        return parseManifestFromPath(aPath, null);
    }

    /**
     * Like {@link #parseManifestFromPath(String)}; relative remote URLs are resolved against
     * aManifestUrl when it is given.
     */
    public static Manifest parseManifestFromPath(String aPath, String aManifestUrl) {
        String json = Helpers.loadStringFromDisk(new File(aPath));
        if (json == null) {
            Log.error("Cannot read manifest: " + aPath);
            return null;
        }
        try {
            JSONArray files = new JSONObject(json).getJSONArray("files");
            List<ManifestFile> manifestFiles = new ArrayList<>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String remoteUrl = file.getString("remote_url");
                if (aManifestUrl != null) {
                    remoteUrl = new URL(new URL(aManifestUrl), remoteUrl).toString();
                }
                manifestFiles.add(new ManifestFile(remoteUrl, file.getString("relative_path"), file.getString("hash_id"), file.optLong("size", -1), 0));
            }
            return new Manifest(manifestFiles);
        } catch (JSONException | MalformedURLException e) {
            Log.error("Cannot parse manifest: " + aPath, e);
            return null;
        }
    }
}
