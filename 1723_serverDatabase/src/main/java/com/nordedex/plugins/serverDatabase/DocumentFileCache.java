package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.serverDatabase.webservice.client.WebServiceAccessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A lightweight GC based cache of local file-paths for database files
 */
public class DocumentFileCache {
    FileDataService service;

    public DocumentFileCache(FileDataService service) {
        this.service = service;
    }

    /**
     * Values are weak references, so an entry may read as null once its path string is collected;
     * callers then treat the id as not cached.
     */
    final Map<Integer, WeakReference<String>> idToPathCache = new HashMap<Integer, WeakReference<String>>();

    /**
     * Returns a map of cached paths -> ids for each of the given paths that is in the cache and whose id still exists
     * in the database.
     *
     * @param ids The paths to find in the cache
     * @param service the database service used to check which ids still exist
     * @return a map of cached paths to their ids
     */
    Map<String, Integer> getCachedIds(List<String> ids, FileDataService service) throws DatabaseServiceException {
        Map<String, Integer> pathsToIds = new HashMap<String, Integer>();
        Map<Integer, WeakReference<String>> current;
        synchronized(idToPathCache) {
            // A copy taken under the lock lets the loop run without holding it. Writers in
            // downloadFiles also lock, but the get() in downloadFiles does not.
            current = new HashMap<Integer, WeakReference<String>>(idToPathCache); //snapshot to iterate over
        }
        for(Map.Entry<Integer, WeakReference<String>> idToPathEntry : current.entrySet()) {
            String path = idToPathEntry.getValue().get();
            if(path != null && ids.contains(path)) {
                pathsToIds.put(path, idToPathEntry.getKey());
            }
        }
        // Cached paths may point at rows deleted since download, so only ids the service still
        // reports are returned.
        List<Integer> existingIds = service.filterExistingIds(new ArrayList(pathsToIds.values()));
        Map<String, Integer> result = new HashMap<String, Integer>();
        for(Map.Entry<String, Integer> pathToId : pathsToIds.entrySet()) {
            if(existingIds.contains(pathToId.getValue())) {
                result.put(pathToId.getKey(), pathToId.getValue());
            }
        }
        return result;
    }

    /**
     * Downloads all files represented by ids (Strings) to the local filesystem return a mapping of the ids to the file paths
     *
     * @param service the service to download the files from
     * @param ids   the ids to download to the local filesystem
     * @param progress  an update for the download progress
     * @return  mapping of the ids to local file paths containing the downloaded file data
     *
     * @throws java.sql.SQLException  if problems occur retrieving ids from a database
     * @throws java.io.IOException  if there are problems retrieving the files, or if progress is canceled
     * @throws DatabaseServiceException if there is no file data for an id
     */
    Map<String, String> downloadFiles(FileDataService service, List<String> ids, ProgressListener progress)
            throws SQLException, IOException, DatabaseServiceException {
        Map<String,String> result = new HashMap<String,String>(ids.size());
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, ids.size());
        for (String id : ids) {
            compositeProgress.beginSubtask();
            if(compositeProgress.isCanceled()) {
                throw new ProgressInputStream.ProgressInterruptedIOException();//the progress update should also have done this, but just in case
            }
            // Ids arrive as strings and must parse as ints; a non-numeric id throws
            // NumberFormatException.
            int dbId = Integer.parseInt(id);
            WeakReference<String> cachePathRef = idToPathCache.get(dbId);
            String path = cachePathRef != null ? cachePathRef.get() : null; //if is not in cache already
            boolean downloadSucceeded = false;
            if(path == null) {
                // Outside Windows a WebServiceAccessor writes straight to a temp file. This path
                // bypasses ProgressInputStream, so no byte progress is reported for it.
                if(!SystemUtilities.isWindows() && service instanceof WebServiceAccessor) {
                    // download directly to a file, except on Windows
                    File targetFile = FileUtilities.createTempFile("tmp", ".tmp", true);
                    ((WebServiceAccessor) service).downloadToFile(Integer.parseInt(id), targetFile);
                    downloadSucceeded = true;
                    path = targetFile.getPath();
                } else {
                    FileStreamData fileData = service.getFileData(dbId);
                    if(fileData != null) {
                        InputStream inputStream = new ProgressInputStream(compositeProgress, fileData.stream, fileData.length);
                        File tempXmlFile = StreamToFile.toTempFile(inputStream);
                        downloadSucceeded = true;
                        path = tempXmlFile.getPath();
                    } else {
                        // A null FileStreamData aborts the whole batch; files already downloaded
                        // stay cached but are not returned.
                        throw new DatabaseServiceException("No file data for id=" + id, false);
                    }
                }
            }
            // Only fresh downloads are stored. A cache hit keeps its existing reference.
            if(downloadSucceeded && path != null) {
                synchronized(idToPathCache) {
                    idToPathCache.put(dbId, new WeakReference<String>(path));
                }
            }
            result.put(id, path);
        }
        return result;
    }
}
