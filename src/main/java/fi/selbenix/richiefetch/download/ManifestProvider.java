package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Delivers a manifest, e.g. by downloading it, once started.
 */
public interface ManifestProvider {

    interface Completion {
        /**
         * @param aManifest  the manifest, null when it could not be had
         * @param aSucceeded whether the manifest was had
         */
        void onComplete(Manifest aManifest, boolean aSucceeded);
    }

    void start(Completion aCompletion);

    void cancel();
}
