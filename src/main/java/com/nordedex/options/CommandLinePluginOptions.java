package com.nordedex.options;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Options of an operation that runs an outside command-line program, with a field for custom arguments that are
 * passed to the program as they are.
 */
public class CommandLinePluginOptions extends Options {
    private final String programName;
    /** The custom arguments field; null until {@code addCustomOptions} is called. */
    protected StringOption customOptions;

    /**
     * @param programName the program's name as the user knows it, e.g. "SPAdes"
     */
    public CommandLinePluginOptions(String programName) {
        this.programName = programName;
    }

    public String getProgramName() {
        return programName;
    }

    /**
     * Adds the custom arguments field to these options.
     *
     * @param helpText the program's own help on its arguments, shown by a help button beside the field; may be null
     * @param where    where the arguments actually used are recorded, e.g. "in the assembly report"; may be null
     */
    protected StringOption addCustomOptions(String helpText, String where) {
        return addCustomOptions(this, programName, helpText, where);
    }

    /**
     * Adds the custom arguments field to the given options (e.g. a child section of these).
     *
     * @param helpText the program's own help on its arguments, shown by a help button beside the field; may be null
     * @param where    where the arguments actually used are recorded; may be null
     */
    protected StringOption addCustomOptions(Options options, String helpText, String where) {
        return addCustomOptions(options, programName, helpText, where);
    }

    private StringOption addCustomOptions(Options options, String name, String helpText, String where) {
        options.beginAlignHorizontally(null, false);
        customOptions = options.addStringOption("customOptions", "Custom " + name + " options:", "");
        customOptions.setDescription("Extra command-line options given to " + name + " as they are, separated by spaces"
                + (where == null ? "" : ". The options used are recorded " + where));
        customOptions.setAdvanced(true);
        if (helpText != null) {
            options.addHelpButtonOption(name + " options", helpText);
        }
        options.endAlignHorizontally();
        return customOptions;
    }

    /**
     * @return the custom arguments split at white space; empty when there are none (or no such field)
     */
    public List<String> getCustomArguments() {
        if (customOptions == null || customOptions.getValue().trim().isEmpty()) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(customOptions.getValue().trim().split("\\s+")));
    }
}
