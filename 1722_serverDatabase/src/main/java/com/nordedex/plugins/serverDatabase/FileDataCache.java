/*
 * Caches, per integer file id, a weakly held path to a temporary file holding that file's data.
 * downloadFiles fills the cache, fetching each missing id into a new temp file, while
 * findCachedIds maps cached path strings back to visible file ids using a snapshot of the map.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerClient;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/** Maps file ids to the paths of the temporary files they were downloaded into.
 *
 */
public class FileDataCache {
    ServerDatabaseBackend source;

    public FileDataCache(ServerDatabaseBackend source) {
        this.source = source;
    }

    /**
     * Values are weak, so a path can be cleared once nothing else holds the string; a cleared
     * entry stays in the map and reads as a cache miss.
     */
    final Map<Integer, WeakReference<String>> cachedPaths = new HashMap<Integer, WeakReference<String>>();   //todo forget about old file caches periodically


    Map<String, Integer> findCachedIds(List<String> ids, ServerDatabaseBackend new_empty) throws DatabaseServiceException {
        Map<String, Integer> result = new HashMap<String, Integer>();
        Map<Integer, WeakReference<String>> pathsCopy;
        synchronized(cachedPaths) {
            pathsCopy = new HashMap<Integer, WeakReference<String>>(cachedPaths);
        }

        for(Map.Entry<Integer, WeakReference<String>> entry : pathsCopy.entrySet()) {
            String currentId = entry.getValue().get();
            // The cached value is the path string, so the given strings are matched against paths;
            // entries whose reference was cleared are skipped.
            if(currentId != null && ids.contains(currentId)) {
                result.put(currentId, entry.getKey());
            }
        }

        List<Integer> fileIds = new ArrayList<Integer>(result.values());
        // Only paths whose file id survives new_empty.filterVisibleFolderIds are returned; e.g.
        // cached {3:"p", 4:"q"}, ids [p, q] and visible [4] give {q:4}.
        List<Integer> visibleIds = new_empty.filterVisibleFolderIds(fileIds);
        Map<String, Integer> visibleResult = new HashMap<String, Integer>();
        for(Map.Entry<String, Integer> resultEntry : result.entrySet()) {
            if(visibleIds.contains(resultEntry.getValue())) {
                visibleResult.put(resultEntry.getKey(), resultEntry.getValue());
            }
        }

        return visibleResult;
    }

    Map<String, String> downloadFiles(ServerDatabaseBackend source, List<String> fileIds, ProgressListener progress) throws SQLException, IOException, DatabaseServiceException {
            Map<String, String> map = new HashMap<String, String>(fileIds.size());
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, fileIds.size());
            for(String id : fileIds) {
                compositeProgress.beginSubtask();
                // Cancellation is checked before each file and ends the whole call with an
                // exception, so the returned map is lost, though files already downloaded stay
                // cached.
                if(compositeProgress.isCanceled()) {
                    throw new ProgressInputStream.ProgressInterruptedIOException();
                }
                Integer docFileId = Integer.parseInt(id);
                WeakReference<String> cachedPathRef = cachedPaths.get(docFileId);
                String cachedPath = cachedPathRef != null ? cachedPathRef.get() : null;
                // A missing or cleared entry triggers a download; a duplicate id later in the list
                // normally reuses the path just cached.
                if(cachedPath == null) {
                    // On non-Windows systems a ServerClient backend writes the file straight to
                    // disk; otherwise the folder stream is copied, reporting progress into the
                    // current subtask.
                    if(!SystemUtilities.isWindows() && source instanceof ServerClient) {
                        File tempFile = FileUtilities.createTempFile("tmp", ".tmp", true);
                        ((ServerClient)source).downloadFile(Integer.parseInt(id), tempFile);
                        cachedPath = tempFile.getPath();
                    } else {
                        ProgressiveInputStream folderStream = source.getFolderStream(docFileId);
                        if(folderStream == null) {
                            throw new DatabaseServiceException("No file data for id=" + id, false);
                        }
                        ProgressInputStream progressInputStream = new ProgressInputStream(compositeProgress, folderStream.stream, folderStream.length);
                        cachedPath = FileDataManager.writeToTempFile(progressInputStream).getPath();
                    }
                    synchronized(cachedPaths) {
                        cachedPaths.put(docFileId, new WeakReference<String>(cachedPath));
                    }
                }

                map.put(id, cachedPath);
            }
        return map;
    }
}
