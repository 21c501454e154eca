/*
 * Wraps a preformatted option string that toString and format both return unchanged, whatever the
 * log-format flag.
 */
package com.nordedex.plugins.clustal;

final class RawOption extends ClustalOption {

    final String rawOptions;

    RawOption(String options) {
        super(null);
        rawOptions = options;
    }

    @Override
    public String toString() {
        return rawOptions;
    }

    @Override
    public String format(boolean useLogFormat) {
        return rawOptions;
    }
}
