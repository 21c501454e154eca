package com.nordedex.plugins.clustal;

/**
 * Represents a command line option for ClustalW that can't be parsed by the ClustalParameter
 */
final class RawParameter extends ClustalParameter {
    final String text;

    /**
     * The name is null, so the raw text is the whole option and no prefix is added.
     */
    RawParameter(String text) {
        super(null);
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public String format(boolean capitalize) {
        return text;
    }
}
