/*
 * Represents one Clustal command-line parameter, either a bare flag or a name=value pair, and
 * renders it with the platform's option prefix. Equality and hashing follow the rendered text, so
 * a set of parameters drops entries that would print identically. The nested enums list the
 * accepted values for matrix, score, output order and sequence type.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ae;

import java.util.Collection;

import jebl.evolution.align.scores.NucleotideScores;

class ClustalParam {
    /**
     * "/" when ae.a() is Utils.Platform.Windows, "-" otherwise; fixed once when the class loads.
     */
    private static final String PLATFORM_PREFIX = ae.a() == Utils.Platform.Windows ? "/" : "-";

    final String name;
    final Object value;

    enum ParamValuesProteinWeightMatrix {
        BLOSUM, PAM, GONNET, ID
    }
    enum ParamValuesNucleotideWeightMatrix {
        IUB(NucleotideScores.IUB), CLUSTALW(NucleotideScores.CLUSTALW);

        public final NucleotideScores scores;
        ParamValuesNucleotideWeightMatrix(NucleotideScores scores) {
            this.scores = scores;
        }
    }
    enum ParamValuesScore {
        PERCENT, ABSOLUTE
    }
    enum ParamValueOutputOrder {
        INPUT, ALIGNED
    }
    enum ParamValuesType {
        PROTEIN, DNA
    }

    ClustalParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    ClustalParam(String name) {
        this(name, null);
    }

    boolean hasValue() {
        return value != null;
    }

    public String toString() {
        return format(false);
    }

    // forCommandLine forces the "-" prefix instead of the platform's option prefix
    public String format(boolean forCommandLine) {
        String name = (forCommandLine ? "-" : PLATFORM_PREFIX) + this.name;
        // Flags are lowercased whole, e.g. "-kimura"; valued parameters keep their case, e.g.
        // "-GAPDIST=3".
        return (hasValue() ? name + "=" + value.toString().toString() : name.toLowerCase());
    }

    public static String join(Collection<ClustalParam> params) {
        StringBuffer buffer = new StringBuffer();
        for(ClustalParam param : params) {
            // Uses toString, so entries carry the platform prefix. substring(1) removes the
            // leading space, and an empty collection gives an empty string.
            buffer.append(" ").append(param);
        }
        return buffer.length() == 0 ? "" : buffer.substring(1);
    }

    public int hashCode() {
        return this.toString().hashCode();
    }

    public boolean equals(Object o) {
        if(!(o instanceof ClustalParam)) {
            return false;
        }
        ClustalParam other = (ClustalParam)o;
        return toString().equals(other.toString());
    }
}
