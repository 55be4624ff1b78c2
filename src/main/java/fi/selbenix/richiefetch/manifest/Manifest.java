package fi.selbenix.richiefetch.manifest;

import java.util.Collections;
import java.util.List;

/**
 * The files to download for one piece of content.
 */
public class Manifest {

    private final List<ManifestFile> mFiles;

    public Manifest(List<ManifestFile> aFiles) {
        mFiles = Collections.unmodifiableList(aFiles);
    }

    public List<ManifestFile> getFiles() {
        return mFiles;
    }
}
