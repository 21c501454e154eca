/*
 * Presents the merge-rate choice for the pair merger, plus the shared citation, data-loss warning,
 * memory and custom-argument controls. buildCommand always uses the jgi.BBMerge main class and
 * adds a flag only for non-normal rates.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class BBMergeOptions extends AbstractBBOptions {

    public static final String SCRIPT_NAME = "bbmerge.sh";
    /**
     * Labels describe the merge rate, so "Low" sends the strict flag and "High" sends the loose
     * flag.
     */
    private final OptionValue STRICT = new OptionValue("strict", "Low", "Decrease false positive rate and merging rate");
    private final OptionValue NORMAL = new OptionValue("normal", "Normal", "Merge with default settings");
    private final OptionValue LOOSE = new OptionValue("loose", "High", "Increase false positive rate and merging rate");
    private final OptionValue VERY_LOOSE = new OptionValue("vloose", "Very High", "Greatly increase false positive rate and merging rate");
    private final ComboBoxOption<OptionValue> mergeRateOption;
    public static final String HELP_URL = "http://seqanswers.com/forums/showthread.php?t=43906";

    public BBMergeOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException {
        super("BBMerge", documentOperationInput);
        addCitationLabel("Paired Read Merger Version " + BBToolsRunner.getBbmapFolderName(), HELP_URL);
        mergeRateOption = addComboBoxOption("mergeRate", "Merge Rate:", Arrays.asList(STRICT, NORMAL, LOOSE, VERY_LOOSE), NORMAL);
        addDataLossWarning();
        addMemoryOption(500);
        addCustomOptions(getScriptName(), null);
    }

    @Override
    public List<String> buildCommand(File outputDir) throws DocumentOperationException {
        List<String> command = buildCommandLine("jgi.BBMerge");
        OptionValue mergeRate = (OptionValue)mergeRateOption.getValue();
        if(mergeRate.equals(STRICT)) {
            command.add("strict=t");
        }
        else if(mergeRate.equals(LOOSE)) {
            command.add("loose=t");
        }
        else if(mergeRate.equals(VERY_LOOSE)) {
            command.add("vloose=t");
        }
        return command;
    }

    /**
     * Despite its name, returns the help text loaded for bbmerge.sh, which the constructor hands
     * to addCustomOptions.
     */
    protected String getScriptName() {
        return loadHelpText(SCRIPT_NAME);
    }
}
