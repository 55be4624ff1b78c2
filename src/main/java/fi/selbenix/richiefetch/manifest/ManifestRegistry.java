/*
 * Keeps an in-memory map from each hash ID to the absolute paths where manifests place files with
 * that ID. It also persists the manifest path and content directory pairs behind that map, storing
 * them through a DataStore as serialized bookmark dictionaries. The constructor reads the pairs
 * back and reparses each manifest to rebuild the map. Persistent registration rewrites the whole
 * stored list, while ephemeral registration touches only the map. Shared state is guarded by the
 * instance monitor, which persistRegistry re-enters when called from register or loadRegistry.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.files.DataStore;
import fi.selbenix.common.files.RelativePath;
import fi.selbenix.common.files.RelativePathFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Class for registering manifests from locations on disk
 */
public class ManifestRegistry implements HashIdPathProvider
{
  /**
   * Hash ID to absolute paths; a set keeps a location that is listed twice from being counted
   * twice.
   */
  private final HashMap<String, HashSet<String>> mHashIds = new HashMap<>();
  private final RelativePathFactory mRelativePathFactory;
  /* Dictionary of [manifestPath -> contentPath] */
  private final HashMap<String, String> mRegisteredManifests = new HashMap<>();
  private final DataStore mRegistryFile;

  public ManifestRegistry(DataStore registryFile, RelativePathFactory relativePathFactory)
  {
    mRegistryFile = registryFile;
    mRelativePathFactory = relativePathFactory;
    loadRegistry();
  }

  /**
   * @return A boolean indicating whether the added manifest contained new paths for HashIds
   *         compared to the previous registered paths.
   */
  private boolean addFilesFromManifest(Manifest manifest, String contentPath)
  {
    synchronized (this) {
      boolean dirty = false;
    
      for (ManifestFile manifestFile : manifest.getFiles()) {
        HashSet<String> paths = mHashIds.get(manifestFile.getHashId());
        if (paths == null) {
          paths = new HashSet<>();
          mHashIds.put(manifestFile.getHashId(), paths);
        }
        // Paths are made absolute against the content directory, so the same file reached through
        // two manifests is stored once.
        String filePath = new File(contentPath, manifestFile.getRelativePath()).getAbsolutePath();
        // Parses as (!dirty && contains) ? false : true, so dirty turns true at the first path not
        // already present and then stays true; for example, paths seen, new, seen give false,
        // true, true. A manifest with no files returns false.
        dirty = !dirty && paths.contains(filePath) ? false : true;
        paths.add(filePath);
      }
      return dirty;
    }
  }

  /**
   * @return A boolean indicating whether the added manifest contained new paths for HashIds
   *         compared to the previous registered paths.
   */
  private boolean addFilesFromManifestPath(String manifestPath, String contentPath)
  {
    Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
    if (manifest == null) {
      return false;
    }
    return addFilesFromManifest(manifest, contentPath);
  }
  
  private HashMap<String, String> bookmarkFromPath(String path)
  {
    RelativePath relativePath = mRelativePathFactory.relativePath(path);
    if (relativePath == null) {
      Log.error("Creating bookmark from path failed: " + path);
      return null;
    }
    return relativePath.dictionaryRepresentation();
  }

  private void loadRegistry()
  {
    synchronized (this) {
      List<List<HashMap<String, String>>> registryEntries = null;
      boolean dirty = false;

      byte[] data = mRegistryFile.read();
      if (data == null) {
        Log.debug("Reading persisted registry failed.");
        return;
      }
      // Expects a list of two-element lists, each holding the manifest bookmark and then the
      // content bookmark.
      registryEntries = (List<List<HashMap<String, String>>>)Helpers.deserialize(data);
      if (registryEntries == null) {
        Log.error("Deserializing persisted registry data failed.");
        return;
      }

      for (List<HashMap<String, String>> registryEntry : registryEntries) {
        if (registryEntry == null) {
          Log.error("Parsed registry entry is not valid.");
          // A malformed entry stops the whole load without persisting: entries read so far stay in
          // memory, later ones are not read, and the stored data is left as it was.
          return;
        }
        if (registryEntry.size() != 2) {
          Log.error("Parsed registry entry is not valid.");
          return;
        }
        HashMap<String, String> manifestBookmark = registryEntry.get(0);
        if (manifestBookmark == null) {
          Log.error("Parsed registry entry is not valid.");
          return;
        }
        HashMap<String, String> contentBookmark = registryEntry.get(1);
        if (contentBookmark == null) {
          Log.error("Parsed registry entry is not valid.");
          return;
        }
        String manifestPath = pathFromBookmark(manifestBookmark);
        if (manifestPath == null) {
          Log.info("Cannot parse path from bookmark data: " + manifestBookmark);
          // An unresolvable bookmark does not mark the registry dirty, but any rewrite still drops
          // its entry because the entry never reaches mRegisteredManifests.
          continue;
        }
        String contentPath = pathFromBookmark(contentBookmark);
        if (contentPath == null) {
          Log.info("Cannot parse path from bookmark data: " + contentBookmark);
          continue;
        }
        File manifestFile = new File(manifestPath);
        if (!manifestFile.exists() || manifestFile.isDirectory()) {
          Log.info("Invalid manifest file path: " + manifestPath);
          // A missing manifest or content folder marks the registry dirty, so the rewrite at the
          // end leaves that entry out.
          dirty = true;
          continue;
        }
        File contentDirectory = new File(contentPath);
        if (!contentDirectory.exists() || !contentDirectory.isDirectory()) {
          Log.info("Invalid content dir path: " + contentPath);
          dirty = true;
          continue;
        }
        // Also false when the manifest parses but adds no new path, for example when it is empty
        // or an earlier entry already listed the same paths; such entries are dropped like failed
        // ones.
        boolean couldAddManifest = addFilesFromManifestPath(manifestPath, contentPath);
        if (couldAddManifest) {
          mRegisteredManifests.put(manifestPath, contentPath);
        } else {
          Log.info("Couldn't add manifest at path" + manifestPath);
          dirty = true;
        }
      }
      // The rewrite stores only the pairs that reached mRegisteredManifests.
      if (dirty) {
        persistRegistry();
      }
    }
  }
  
  private String pathFromBookmark(HashMap<String, String> bookmarkData)
  {
    RelativePath relativePath = mRelativePathFactory.relativePath(bookmarkData);
    if (relativePath == null) {
      Log.error("Creating bookmark from bookmark failed: " + bookmarkData);
      return null;
    }
    return relativePath.absolutePath();
  }
  
  private void persistRegistry()
  {
    synchronized (this) {
      List<List<HashMap<String, String>>> sharedRegistryEntries = new ArrayList<>();
      for (String manifestPath : mRegisteredManifests.keySet()) {
        String contentPath = mRegisteredManifests.get(manifestPath);
        // A pair whose bookmark cannot be made is left out of the stored list but stays registered
        // in memory.
        HashMap<String, String> manifestBookmark = bookmarkFromPath(manifestPath);
        HashMap<String, String> contentBookmark = bookmarkFromPath(contentPath);
        if (manifestBookmark != null && contentBookmark != null) {
          ArrayList<HashMap<String, String>> bookmarkPair = new ArrayList<>(Arrays.asList(manifestBookmark, contentBookmark));
          sharedRegistryEntries.add(bookmarkPair);
        }
      }
      byte[] serializedSharedRegistry = Helpers.serialize(sharedRegistryEntries);
      if (serializedSharedRegistry == null) {
        Log.error("Creating persistable registry failed.");
        return;
      }
      // Failures are only logged; the in-memory registry is left unchanged.
      if (!mRegistryFile.write(serializedSharedRegistry)) {
        Log.error("Persisting registry failed with error.");
      }
    }
  }
  
  private void register(String manifestPath, String contentPath)
  {
    synchronized (this) {
      mRegisteredManifests.put(manifestPath, contentPath);
      persistRegistry();
    }
  }
  
  @Override
  public List<String> potentialPathsForHashId(String hashId)
  {
    synchronized (this) {
      HashSet<String> paths = mHashIds.get(hashId);

      if (paths != null) {
        // Returns a copy so callers cannot change the shared set; an unknown ID gives an empty
        // list, and order follows the HashSet.
        return new ArrayList<>(paths);
      }
      return new ArrayList<>();
    }
  }

  /**
   * Registers the files of the given Manifest with its content path in memory only.
   * The registry is not persisted.
   */
  public void registerEphemeralManifest(Manifest manifest, String contentPath)
  {
    // The paths can be looked up at once, but the pair is never stored, so a registry built later
    // from the DataStore will not have them.
    addFilesFromManifest(manifest, contentPath);
  }

  /**
   * Registers the manifest from the given path and the content path from where the data is located.
   * The registry is updated and persisted if new paths were added for a HashId or the manifest
   * was not registered before.
   */
  public void registerManifestFromPath(String manifestPath, String contentPath)
  {
    // A new manifest path is always registered and persisted, even if its manifest fails to parse;
    // a known path is registered again only if it brought new paths, which also replaces its
    // stored content path.
    boolean previouslyRegistered = mRegisteredManifests.containsKey(manifestPath);
    boolean addedNewSources = addFilesFromManifestPath(manifestPath, contentPath);
    if (addedNewSources || !previouslyRegistered) {
      register(manifestPath, contentPath);
    }
  }
}
