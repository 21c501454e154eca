/*
 * Wraps fixed text as a parameter, passing null upward, whose string form is that text unchanged.
 */
package com.nordedex.plugins.clustal;

final class LiteralParameter extends ClustalParameter {
    final String text;

    LiteralParameter(String text) {
        super(null);
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
