/*
 * Holds user-typed extra parameters verbatim: toString and format both return the text unchanged,
 * so equality and hashing follow it too.
 */
package com.nordedex.plugins.clustal;

final class RawParam extends ClustalParam {
    final String text;

    RawParam(String text) {
        super(null);
        this.text = text;
    }

    public String toString() {
        return text;
    }

    @Override
    public String format(boolean forCommandLine) {
        return text;
    }
}
