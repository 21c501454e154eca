/*
 * Plugin entry point whose initialize checks that a bundled resource exists and then registers a
 * factory that hands out one reference-counted SmartFolder per writable folder. Repeated acquires
 * of the same folder share one handle and raise its count. Each release lowers the count, and the
 * last release stops the handle and forgets the folder, so a later acquire builds and initialises
 * a new one.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.common.privateapi.FolderHandle;
import com.nordedex.geneious.common.privateapi.PluginRegistry;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SmartFolderPlugin extends NordedexGeneiousPlugin {

    public String getName()
    {
        return "Smart Folders";
    }

    public String getDescription()
    {
        return "Provides smart folders which are intelligent folders that group similar documents together.";
    }

    public String getVersion()
    {
        return "5.6.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    /**
     * A missing resource at this path aborts plugin loading with a RuntimeException before any
     * factory is registered.
     */
    public void initialize(File pluginFile, File resourceFolder)
    {
        String path = "/com/reeltwo/config/reeltwo.key";
        if (getClass ().getResource (path) == null) {
            throw new RuntimeException ("Can't find "+path);
        }
        PluginRegistry.register(handleFactory);
    }

    private PluginRegistry.HandleFactory handleFactory = new PluginRegistry.HandleFactory()
    {
        // Handle per folder and the number of outstanding acquires per handle; an entry is added
        // to both maps together.
        Map<WritableDatabaseService, SmartFolder> handles = new HashMap<WritableDatabaseService, SmartFolder>();
        Map<SmartFolder, Integer> refCounts = new HashMap<SmartFolder, Integer>();

        public boolean initialised = false;

        // Example: two acquires of folder F return the same handle with a count of 2. If
        // initialise fails, null is returned and nothing is stored, so the next acquire tries
        // again with a new handle.
        public synchronized FolderHandle acquire(WritableDatabaseService folder) {

            if (!initialised) {
                initialised = true;
            }

            SmartFolder handle = handles.get(folder);
            if (handle != null) {
                refCounts.put(handle, refCounts.get(handle)+1);
                return handle;
            }
            handle = new SmartFolder(folder);
            if (!handle.initialise())
                return null;
            handles.put(folder, handle);
            refCounts.put(handle, 1);
            return handle;
        }

        public void release(FolderHandle handle) {
            if (!(handle instanceof SmartFolder))
                return;

            SmartFolder folder = (SmartFolder)handle;

            int refCount = refCounts.get(folder);
            // Above one, only the count drops; at one, the handle is stopped and its entries in
            // both maps are removed.
            if (refCount > 1) {
                refCounts.put(folder, refCount-1);
                return;
            }
            refCounts.remove(folder);
            folder.stop();
            handles.remove(folder.getFolder());
        }
    };

}
