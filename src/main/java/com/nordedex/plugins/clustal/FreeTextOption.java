package com.nordedex.plugins.clustal;

/**
 * A ClustalOption that contains only raw text which accepted as
 * part of the clustal command line parameters without processing
 */
public final class FreeTextOption extends ClustalOption {
    public final String text;
    public FreeTextOption(String text) {
        // There is no parameter name; toString returns the raw text unchanged.
        super(null);
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
