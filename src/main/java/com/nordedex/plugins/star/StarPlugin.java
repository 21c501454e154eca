/*
 * Registers the STAR mapper with the host as its only assembler and describes the plugin, using
 * one string for its name, help and description.
 */
package com.nordedex.plugins.star;

import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class StarPlugin extends GeneiousPlugin {
    @Override
    public Assembler[] getAssemblers() {
        return new Assembler[]{new StarRnaSeqMapper()};
    }

    @Override
    public String getName() {
        return "StarPlugin";
    }

    @Override
    public String getHelp() {
        return "StarPlugin";
    }

    @Override
    public String getDescription() {
        return "StarPlugin";
    }

    @Override
    public String getAuthors() {
        return "Nordedex";
    }

    @Override
    public String getVersion() {
        return "0.1.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1";
    }

    /**
     * The minimum is given as a major.minor string, while the maximum is a major version number
     * only.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
