/*
 * Models one ClustalW command-line option as a name with an optional value and renders it as
 * argument text. format puts the platform prefix ("/" on Windows, "-" elsewhere) before the name,
 * or always "-" when autoCaps is set. It appends "=value" when a value exists and lowercases
 * options that have no value. join renders a collection separated by spaces, and equality and
 * hashing compare that rendered text. The nested enums list the accepted values for the
 * weight-matrix, score, output-order and sequence-type options.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.utilities.Utils;

import java.util.Collection;

import jebl.evolution.align.scores.NucleotideScores;

/**
 * Represents a command line option for ClustalW executable
 */
class ClustalParameter {
    private static final String OPTION_PREFIX = Utils.getPlatform().equals(Utils.Platform.Windows) ? "/" : "-";

    final String name;
    final Object value;

    enum ParamValuesProteinWeightMatrix {BLOSUM, PAM, GONNET, ID}
    enum ParamValuesNucleotideWeightMatrix {
        IUB(NucleotideScores.IUB),
        CLUSTALW(NucleotideScores.CLUSTALW);
        public final NucleotideScores scores;

        private ParamValuesNucleotideWeightMatrix(NucleotideScores scores) {
            this.scores = scores;
        }
    }
    enum ParamValuesScore {PERCENT, ABSOLUTE}
    enum ParamValueOutputOrder {INPUT, ALIGNED}
    enum ParamValuesType {PROTEIN, DNA}

    ClustalParameter(String key, Object v) {
        this.name = key;
        this.value = v;
    }

    ClustalParameter(String key) {
        this(key, null);
    }


    boolean hasValue() {
        return value != null;
    }

    @Override
    public String toString() {
        return format(false);
    }

    public String format(boolean autoCaps) {
        String p = autoCaps ? "-" : OPTION_PREFIX;
        String s = p + name;
        if(hasValue()) {
            s += "=" + value.toString();
        } else {
            // Only valueless flags are lowercased; with a value, name and value keep their case.
            // Example: name "QUIET" on Linux renders as "-quiet".
            s = s.toLowerCase();
        }
        return s;
    }

    public static String join(Collection<ClustalParameter> params) {
        StringBuffer sb = new StringBuffer();
        for(ClustalParameter parameter : params) {
            sb.append(" ").append(parameter);
        }
        // substring(1) drops the leading space; an empty collection yields "".
        return sb.length() == 0 ? "" : sb.substring(1);
    }

    @Override
    public int hashCode() {
        // Hashes the rendered text, matching equals, so two parameters with the same text are
        // equal even if their value objects differ in type.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof ClustalParameter)) {
            return false;
        }
        ClustalParameter other = (ClustalParameter)o;
        return toString().equals(other.toString());
    }
}
