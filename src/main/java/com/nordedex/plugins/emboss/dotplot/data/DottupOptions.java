/*
 * Configures the word-based dotplot run as the dottup program. The constructor adds a single
 * word-size option and then calls loadPreferences, and getExtraArguments passes -noboxit plus the
 * chosen word size to the program.
 */
package com.nordedex.plugins.emboss.dotplot.data;

import java.util.ArrayList;
import java.util.List;

public class DottupOptions extends AbstractEmbossDotplot {
    private static final String wordSizeKey = "wordSize";

    public DottupOptions(DotplotDocuments dotplotDocuments) {
        super(dotplotDocuments);

        // Word size ranges from 2 to 1000 with default 10.
        options.addIntegerOption(wordSizeKey, "Word Size:", 10, 2, 1000)
                .setDescription(
                        "<html>The size of the word (tuple) used when searching for matches.<br>" +
                        "Shorter words are more accurate, but run slower and use more memory.</html>"
                );

        loadPreferences();
    }

    @Override
    String getProgramName() {
        return "dottup";
    }

    @Override
    public String getSensitivityLabel() {
        return "Low Sensitivity / Fast";
    }

    @Override
    public String getAlgorithmName() {
        return "word based";
    }

    @Override
    List<String> getExtraArguments() {
        List<String> args = new ArrayList<String>();
        args.add("-noboxit");

        args.add("-wordsize");
        args.add("" + options.getValue(wordSizeKey));
        return args;
    }

    @Override
    public int getDefaultTileSize() {
        // Ten times the tile size used by the sliding-window options.
        return 50000;
    }
}
