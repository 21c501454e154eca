/*
 * Supplies the settings for a self-updating "pfam.properties" set: a bundled copy, a user copy, a
 * remote source, a daily refresh interval and the "PFAM" prefix. getSizeOf reads a per-file
 * "<name>_SIZE" value through one shared instance.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.common.updatedProperties.UpdatingProperties;
import com.nordedex.utilities.Utils;

import java.io.File;

public class PfamFileProperties extends UpdatingProperties {
    private static PfamFileProperties instance = new PfamFileProperties();
    public long getUpdateIntervalMillis() {
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
        return 1000l * 60 * 60 * 24;
    }

    public String getRemoteUrl() {
        return "http://updates.example/assets/pfam.properties";
    }

    public File getBundledFile() {
        String s = "resources"+ File.separator+"standardPlugins"+File.separator+"pfam";
        return new File(s, "pfam.properties");
    }

    public File getUserFile() {
        return Utils.getFileInUserDataDirectory("pfam.properties");
    }


    public String getPropertyPrefix() {
        return "PFAM";
    }

    /**
     * Returns -1 when no "_SIZE" property exists for the file; a non-numeric value throws
     * NumberFormatException.
     */
    public static double getSizeOf(String pfamFile) {
        String sizeString = instance.getProperty(pfamFile+"_SIZE");
        if(sizeString == null) {
            return -1;
        }
        return Double.valueOf(sizeString);
    }
}
