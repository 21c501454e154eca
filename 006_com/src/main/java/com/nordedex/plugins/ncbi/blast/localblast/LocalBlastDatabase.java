/*
 * Locates the user's local BLAST install as a file database with one install file, and keeps its
 * directory in this package's user preferences under "LOCAL_LOCATION". When the path manager is
 * created, a location stored under the same key in NCBIPlugin's preferences node is moved across
 * once. getBlastDomain and getBlastPath build the download address from LocalBlastProperties.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseWithChangableLocation;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.PathManager;
import com.nordedex.plugins.ncbi.NCBIPlugin;

import java.util.prefs.Preferences;

public class LocalBlastDatabase extends FileDatabaseWithChangableLocation {
    private static LocalBlastDatabase instance;

    @Override
    protected void addFiles() {
        addFile(new BlastInstallFile());
    }

    /**
     * Synchronized lazy singleton, so concurrent first calls share one instance.
     */
    synchronized public static LocalBlastDatabase getInstance() {
        if (instance == null) {
            instance = new LocalBlastDatabase();
        }
        return instance;
    }

    
    public String getName() {
        return "Custom BLAST";
    }

    @Override
    protected PathManager createPathManager() {
        final String locationKey = "LOCAL_LOCATION";
        final PathManager pathManager = new PathManager(this, Preferences.userNodeForPackage(LocalBlastDatabase.class), locationKey, "BLAST");

        Preferences subversionPrefs = Preferences.userNodeForPackage(NCBIPlugin.class);
        String subversionLocation = subversionPrefs.get(locationKey, null);
        if(subversionLocation != null) {
            // The old key is removed before setPath, so the move happens only on the first run
            // that finds it.
            subversionPrefs.remove(locationKey);    //We don't want to migrate the location twice
            setPath(subversionLocation);
        }

        return pathManager;
    }



    String getBlastDomain() {
        return LocalBlastProperties.getInstance().getDomain();
    }

    String getBlastPath() {
        LocalBlastProperties properties = LocalBlastProperties.getInstance();
        // Directory and version are joined by "/"; for example, a directory "blast/executables"
        // and version "2.2" give "blast/executables/2.2".
        return properties.getDirectory() + "/" + properties.getVersion();
    }
}
