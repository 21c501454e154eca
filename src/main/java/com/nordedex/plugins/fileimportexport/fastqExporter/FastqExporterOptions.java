/*
 * Holds the one user option shared by both exporters, whether spaces in sequence names become
 * underscores, and reads it back from a supplied options object or, when none is given, from a
 * stored preference defaulting to false.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

public class FastqExporterOptions extends Options {

    private final BooleanOption replaceSpacesOption;

    public FastqExporterOptions() {
        replaceSpacesOption = addBooleanOption("replaceSpacesInNameWithUnderscore", "Replace spaces in sequence name with underscores", false);
    }

    /**
     * A non-null argument must be a FastqExporterOptions, since it is cast without a check.
     */
    public static boolean shouldReplaceSpaces(Options options) {
        if(options != null) {
            return ((FastqExporterOptions)options).replaceSpacesOption.getValue();
        } else {
            return UserEditablePreferences.getBooleanSettingIfNotPresent("FastQExport.replaceSpacesInNames", false);
        }
    }
}
