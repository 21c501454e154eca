/*
 * On initialize, registers a factory that hands out one ClassifyingSmartFolder per destination
 * folder and counts the requests for each. createSmartFolderFor reuses an existing folder and
 * raises its count, or creates and initialises a new one, returning null if initialisation fails.
 * removeSmartFolder lowers the count and, at zero, stops the folder and forgets it. initialize
 * throws unless a key resource is on the class path.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.common.privateapi.SmartFolder;
import com.nordedex.geneious.common.privateapi.SmartFolderFactory;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SmartFolderPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Smart Folders";
    }

    public String getDescription() {
        return "Provides smart folders which are intelligent folders that group similar documents together.";

    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    private SmartFolderFactory.SmartFolderFactoryImplementation factoryImplementation = new SmartFolderFactory.SmartFolderFactoryImplementation() {

        // Folder by destination, and open requests per folder. Every path keeps them in step, so a
        // folder is in both maps or in neither.
        Map<WritableDatabaseService, ClassifyingSmartFolder> folders = new HashMap<WritableDatabaseService, ClassifyingSmartFolder>();
        Map<ClassifyingSmartFolder, Integer> folderCounts = new HashMap<ClassifyingSmartFolder, Integer>();

        public boolean started = false;

        public synchronized SmartFolder createSmartFolderFor(WritableDatabaseService destination) {
            if (!started) {
                started = true;
            }
            ClassifyingSmartFolder folder = folders.get(destination);
            if (folder != null) {
                folderCounts.put(folder, folderCounts.get(folder) + 1);
                return folder;
            }
            folder = new ClassifyingSmartFolder(destination);
            // A failed folder is not cached, so the next request for the same destination tries
            // again with a new instance.
            if (!folder.initialise()) {
                return null;
            }
            folders.put(destination, folder);
            folderCounts.put(folder, 1);
            return folder;
        }

        // Ignores other SmartFolder types. A count of 3 drops to 2; at 1 the folder is stopped and
        // removed from both maps, so a later request builds a fresh one.
        public void removeSmartFolder(SmartFolder smartFolder) {
            if (!(smartFolder instanceof ClassifyingSmartFolder)) {
                return;
            }
            ClassifyingSmartFolder folder = (ClassifyingSmartFolder) smartFolder;
            int count = folderCounts.get(folder);

            if (count > 1) {
                folderCounts.put(folder, count - 1);
                return;
            }

            folderCounts.remove(folder);
            folder.stop();
            folders.remove(folder.getDestination());
        }
    };

    public void initialize(File pluginFile, File dataDirectory) {
        // The plugin refuses to load by throwing when this resource is absent from the class path.
        final String s = "/com/reeltwo/config/reeltwo.key";

        if (getClass().getResource(s) == null) {
            throw new RuntimeException("Can't find " + s);
        }
        SmartFolderFactory.setImplementation(factoryImplementation);
    }
}
