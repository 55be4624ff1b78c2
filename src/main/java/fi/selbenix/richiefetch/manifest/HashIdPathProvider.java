package fi.selbenix.richiefetch.manifest;

import java.util.List;

/**
 * Knows where files with a given hash id may already be on disk.
 */
public interface HashIdPathProvider {
    /**
     * @return the absolute paths where a file with the hash id may be; the files may no longer
     *         exist. An empty list when none are known.
     */
    List<String> potentialPathsForHashId(String hashId);
}
