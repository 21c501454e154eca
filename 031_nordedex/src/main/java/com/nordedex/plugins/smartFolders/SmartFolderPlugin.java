/*
 * Declares the plugin and, on initialize, installs a factory that hands out one shared
 * SmartFolderImplementation per database service and counts how many times each has been handed
 * out. The first request also installs the JVM-wide "urn" URL handler, bound to the service of
 * that first request. Repeat requests for the same service raise the count. removeSmartFolder
 * lowers it and, at the last release, stops the implementation and forgets it. initialize first
 * requires a key resource on the system class path.
 */
package com.nordedex.plugins.smartFolders;

import com.nordedex.geneious.common.privateapi.ExtendedDatabaseService;
import com.nordedex.geneious.common.privateapi.SmartFolder;
import com.nordedex.geneious.common.privateapi.SmartFolderFactory;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"JavaDoc"})
public class SmartFolderPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Smart Folders";
    }

    public String getDescription() {
        return "Provides smart folders which are intelligent folders that group similar documents together.";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    // Two maps are kept: service to implementation, and implementation to its number of holders.
    // Both are updated together when an implementation is created or finally removed.
    private SmartFolderFactory.SmartFolderFactoryImplementation factory = new SmartFolderFactory.SmartFolderFactoryImplementation() {
        public Map implementations = new HashMap();
        public Map counts = new HashMap();
        public boolean handlerInstalled = false;

        public synchronized SmartFolder createSmartFolderFor(ExtendedDatabaseService service) {
            // The JVM allows a URL stream handler factory to be set only once and throws an Error
            // on a second call, so the flag makes sure it is installed at most once here. Its
            // database service is the one from the first request.
            if (!handlerInstalled) {
                handlerInstalled = true;
                URL.setURLStreamHandlerFactory(new GeneiousUrlStreamHandlerFactory(service));
            }
            SmartFolderImplementation implementation = (SmartFolderImplementation)implementations.get(service);
            if (implementation != null) {
                // A second request for the same service raises its count from 1 to 2 and returns
                // the existing instance.
                counts.put(implementation, ((Integer)counts.get(implementation)).intValue() +1);
                return implementation;
            }
            implementation = new SmartFolderImplementation(service);
            // If initialisation fails, nothing is stored, so a later request for the same service
            // builds and tries a new instance.
            if (!implementation.initialise()) {
                return null;
            }
            implementations.put(service, implementation);
            counts.put(implementation, 1);
            return implementation;
        }

        public void removeSmartFolder(SmartFolder folder) {
            // Folders not made by this factory are ignored.
            if (!(folder instanceof SmartFolderImplementation)) {
                return;
            }
            SmartFolderImplementation implementation = (SmartFolderImplementation)folder;
            int count = ((Integer)counts.get(implementation)).intValue();
            // With a count of 2, the count drops to 1 and the folder stays active. With a count of
            // 1, the folder is stopped and removed from both maps.
            if (count > 1) {
                counts.put(implementation, count - 1);
                return;
            }
            else {
                // final removal
                counts.remove(implementation);
                implementation.stop();
                // getDatabase returns the service passed to the constructor, which is the key this
                // implementation was stored under.
                implementations.remove(implementation.getDatabase());
                return;
            }
        }
    };

    public void initialize(File pluginDirectory, File dataDirectory) {
        // The key is looked up through the system class loader. If it is missing, initialize
        // throws and the factory is never installed.
        if (ClassLoader.getSystemResource("com/reeltwo/config/reeltwo.key") == null) {
            throw new RuntimeException("Can't find reeltwo.key!");
        }
        SmartFolderFactory.setImplementation(factory);
    }
}
