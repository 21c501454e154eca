package com.nordedex.plugins.codonUsage;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * A codon usage table to choose: its name is either the name of a table that EMBOSS ships (e.g. "Ehuman.cut") or
 * the URN of a codon usage table document.
 */
public class CodonUsageTableOptionValue extends Options.OptionValue {
    public CodonUsageTableOptionValue(String name, String label) {
        super(name, label);
    }
}
