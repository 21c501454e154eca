/*
 * Maps element ids to the paths of temporary files that hold their downloaded data, using weak
 * references so that an entry drops out once its path string is no longer held elsewhere.
 * getFilePaths fills the cache, fetching data for any id that has no live entry. getCachedIds
 * answers the reverse question: which of the given paths belong to ids that still exist in the
 * store. The shown code updates the map only under its monitor, and getCachedIds works on a copy
 * taken under that monitor.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.serverDatabase.webservice.client.RemoteDatabaseClient;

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

/**
 * Caches the paths of temporary files where the document file data has been downloaded to.
 */
public class FilePathCache {

    ServerDatabaseStore accessor;

    public FilePathCache(ServerDatabaseStore accessor) {
        this.accessor = accessor;
    }
    /**
     * Keyed by element id. A cleared reference reads as null and is treated as a miss.
     */
    final Map<Integer, WeakReference<String>> weakFilePaths = new HashMap<Integer, WeakReference<String>>();
    
    /**
     * The accessor argument is used here instead of the field.
     */
    Map<String, Integer> getCachedIds(List<String> fileNames, ServerDatabaseStore accessor) throws DatabaseServiceException {

        Map<String, Integer> fileNameToId = new HashMap<String, Integer>();
        Map<Integer, WeakReference<String>> localCopy = null;
        synchronized (weakFilePaths) {
            localCopy = new HashMap<Integer, WeakReference<String>>(weakFilePaths);
        }
        // Matches cached paths against the given names and skips entries whose reference has been
        // cleared.
        for(Map.Entry<Integer, WeakReference<String>> nextEntry : localCopy.entrySet()) {
            String fileName = nextEntry.getValue().get();
            if(fileName != null && fileNames.contains(fileName)) {
                fileNameToId.put(fileName, nextEntry.getKey());
            }
        }
        // Drops ids that are no longer present in the store. Example: with cache {3→"a", 4→"b"},
        // names ["a","b"], and a store holding only 3, the result is {"a"→3}.
        List<Integer> existingIds = accessor.getExistingIds(new ArrayList<Integer>(fileNameToId.values()));
        Map<String, Integer> verifiedFileNameToId = new HashMap<String, Integer>();
        for(Map.Entry<String, Integer> next : fileNameToId.entrySet()) {
            if(existingIds.contains(next.getValue())) {
                verifiedFileNameToId.put(next.getKey(), next.getValue());
            }
        }
        return verifiedFileNameToId;
    }

    Map<String, String> getFilePaths(ServerDatabaseStore accessor, List<String> documentIds, ProgressListener progressListener) throws SQLException, IOException, DatabaseServiceException {
        Map<String, String> filePathMap = new HashMap<String, String>(documentIds.size());

        // One progress subtask per id. Cancellation is checked before each one and raised as
        // ProgressInterruptedIOException.
        CompositeProgressListener split = new CompositeProgressListener(progressListener, documentIds.size());
        for(String nextId : documentIds) {
            split.beginSubtask();
            if(split.isCanceled()) {
                throw new ProgressInputStream.ProgressInterruptedIOException();
            }
            // Ids must be decimal integers; anything else throws NumberFormatException.
            int state = Integer.parseInt(nextId);
            WeakReference<String> ref = weakFilePaths.get(state);
            String filePath = ref != null ? ref.get() : null;
            if(filePath == null) {                
                // Outside Windows, a remote client writes straight into a new temp file. In every
                // other case the element record is streamed into a temp file while progress is
                // reported.
                if(!SystemUtilities.isWindows() && accessor instanceof RemoteDatabaseClient) {
                    File tempFile = FileUtilities.createTempFile("tmp", ".tmp", true);
                    ((RemoteDatabaseClient)accessor).downloadFileDataTo(Integer.parseInt(nextId), tempFile);
                    filePath = tempFile.getPath();
                }
                else {
                    FileData fileData = accessor.getElementRecord(state);
                    if(fileData == null) {
                        // A missing record ends the whole call with an exception, and the paths
                        // gathered so far are not returned.
                        throw new DatabaseServiceException("No file data for id=" + nextId, false);
                    }
                    filePath = ElementTreeLoader.saveToTempFile(new ProgressInputStream(split, fileData.stream, fileData.length)).getPath();
                }
                synchronized (weakFilePaths) {
                    weakFilePaths.put(state, new WeakReference<String>(filePath));
                }
            }
            // The result is keyed by the ids exactly as they were passed in.
            filePathMap.put(nextId, filePath);
        }
        return filePathMap;
    }
}
