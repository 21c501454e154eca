/*
 * Holds the four thermodynamic results computed for one sequence, together with its sequence text
 * and type marker, as produced by Ntthal.getResults. Instances come only from Builder, which
 * starts with every result null. NtthalResultsType names each result kind and the output tag under
 * which Ntthal.toOutput writes its melting temperature, and getResult and getTm select a field by
 * that kind.
 */
package com.nordedex.plugins.primerDesign.primer3io;

public class NtthalResults {

    public final String sequence;

    public final TypeMarker marker;

    /**
     * Any of these is null if the builder was not given it; in Ntthal, heteroDimerTm stays null
     * for the probe and whenever one primer is missing.
     */
    private final ThermoResult basicTm;
    private final ThermoResult selfDimerTm;
    private final ThermoResult heteroDimerTm;
    private final ThermoResult hairpinTm;

    private NtthalResults(String sequence, TypeMarker marker, ThermoResult basicTm, ThermoResult selfDimerTm, ThermoResult heteroDimerTm, ThermoResult hairpinTm) {
        this.sequence = sequence;
        this.marker = marker;
        this.basicTm = basicTm;
        this.selfDimerTm = selfDimerTm;
        this.heteroDimerTm = heteroDimerTm;
        this.hairpinTm = hairpinTm;
    }

    /**
     * Declaration order sets the order in which Ntthal.toOutput writes the temperature groups:
     * basic, self-dimer, heterodimer, hairpin.
     */
    public enum  NtthalResultsType {
        BASIC_TM(OutputTag.TM),
        SELFDIMER_TM(OutputTag.SELF_DIMER_TM),
        HETERODIMER_TM(OutputTag.HETERODIMER_TM),
        HAIRPIN_TM(OutputTag.HAIRPIN_TM);

        private final OutputTag<Double, TagValueType.DoubleType> outputTag;

        NtthalResultsType(OutputTag<Double, TagValueType.DoubleType> outputTag) {
            this.outputTag =outputTag;
        }

        public OutputTag<Double, TagValueType.DoubleType> getOutputTag() {
            return this.outputTag;
        }
    }

    /**
     * Returns the stored ThermoResult for the kind, or null when that kind was never set.
     */
    public ThermoResult getResult(NtthalResultsType type) {
        switch (type) {
            case SELFDIMER_TM:
                return this.selfDimerTm;
            case HETERODIMER_TM:
                return this.heteroDimerTm;
            case HAIRPIN_TM:
                return this.hairpinTm;
            case BASIC_TM:
                return this.basicTm;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Null-safe shortcut to a kind's melting temperature, giving null when that result is absent,
     * as HETERODIMER_TM is for a probe.
     */
    public Double getTm(NtthalResultsType type) {
        switch (type) {
            case SELFDIMER_TM:
                return this.selfDimerTm == null ? null : this.selfDimerTm.getTm();
            case HETERODIMER_TM:
                return this.heteroDimerTm == null ? null : this.heteroDimerTm.getTm();
            case HAIRPIN_TM:
                return this.hairpinTm == null ? null : this.hairpinTm.getTm();
            case BASIC_TM:
                return this.basicTm == null? null : this.basicTm.getTm();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Setters return the builder for chaining; results never set stay null, and build can be
     * called at any point.
     */
    public static class Builder {
        private String sequence;
        private TypeMarker marker;
        private ThermoResult basicTm;
        private ThermoResult selfDimerTm;
        private ThermoResult heteroDimerTm;
        private ThermoResult hairpinTm;

        public Builder(String sequence, TypeMarker marker) {
            this.sequence = sequence;
            this.marker = marker;
        }

        public Builder setBasic(ThermoResult basic) {
            this.basicTm = basic;
            return this;
        }

        public Builder setSelfDimer(ThermoResult selfDimer) {
            this.selfDimerTm = selfDimer;
            return this;
        }

        public Builder setHeteroDimer(ThermoResult heteroDimer) {
            this.heteroDimerTm = heteroDimer;
            return this;
        }

        public Builder setHairpin(ThermoResult hairpin) {
            this.hairpinTm = hairpin;
            return this;
        }

        public NtthalResults build() {
            return new NtthalResults(sequence, marker, basicTm, selfDimerTm, heteroDimerTm, hairpinTm);
        }
    }

}
