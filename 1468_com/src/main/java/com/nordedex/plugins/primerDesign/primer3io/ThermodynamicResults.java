/*
 * Holds four Primer3Weights for one oligo: against its reverse complement, with itself, with the
 * partner primer and as a hairpin. Callers select one by NtthalResultsType. Instances are
 * immutable and are made only through ThermodynamicResultsBuilder. A value that is never set stays
 * null, as the hetero-dimer does for the probe in Ntthal.calculate.
 */
package com.nordedex.plugins.primerDesign.primer3io;

public class ThermodynamicResults {
    private final String sequence;
    private final TypeMarker marker;
    private final Primer3Weights basic;
    private final Primer3Weights selfDimer;
    private final Primer3Weights heteroDimer;
    private final Primer3Weights hairpin;

    public enum NtthalResultsType {
        BASIC_TM, SELFDIMER_TM, HETERODIMER_TM, HAIRPIN_TM;
    }

    private ThermodynamicResults(
            String sequence,
            TypeMarker marker,
            Primer3Weights basicResult,
            Primer3Weights selfDimerResult,
            Primer3Weights heteroDimerResult,
            Primer3Weights hairpinResult) {

        this.sequence = sequence;
        this.marker = marker;
        this.basic = basicResult;
        this.selfDimer = selfDimerResult;
        this.heteroDimer = heteroDimerResult;
        this.hairpin = hairpinResult;
    }

    /**
     * Returns the stored weights for the chosen kind, which may be null.
     */
    public Primer3Weights getResult(NtthalResultsType type) {
        switch(type) {
            case BASIC_TM:
                return this.basic;
            case SELFDIMER_TM:
                return this.selfDimer;
            case HETERODIMER_TM:
                return this.heteroDimer;
            case HAIRPIN_TM:
                return this.hairpin;
            // Reached only by a constant that has no case above. All four current constants have
            // one.
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns getMinimum of the chosen weights, or null when that kind was never set.
     * Ntthal.parseOutput sets this value through setMinimum from the "t" temperature token.
     */
    public Double getTm(NtthalResultsType type) {
        switch(type) {
            case BASIC_TM:
                return basic == null ? null : basic.getMinimum();
            case SELFDIMER_TM:
                return selfDimer == null ? null : selfDimer.getMinimum();
            case HETERODIMER_TM:
                return heteroDimer == null ? null : heteroDimer.getMinimum();
            case HAIRPIN_TM:
                return hairpin == null ? null : hairpin.getMinimum();
            default:
                throw new IllegalArgumentException();
        }
    }

    public static class ThermodynamicResultsBuilder {
        private final String sequence;
        private final TypeMarker marker;
        private Primer3Weights basic;
        private Primer3Weights selfDimer;
        private Primer3Weights heteroDimer;
        private Primer3Weights hairpin;

        /**
         * The sequence and marker are fixed at creation. Each setter replaces one value and
         * returns the builder for chaining, and a repeated call overwrites the earlier value.
         */
        public ThermodynamicResultsBuilder(String sequence, TypeMarker marker) {
            this.sequence = sequence;
            this.marker = marker;
        }

        public ThermodynamicResultsBuilder setBasic(Primer3Weights basic) {
            this.basic = basic;
            return this;
        }

        public ThermodynamicResultsBuilder setSelfDimer(Primer3Weights selfDimer) {
            this.selfDimer = selfDimer;
            return this;
        }

        public ThermodynamicResultsBuilder setHeteroDimer(Primer3Weights heteroDimer) {
            this.heteroDimer = heteroDimer;
            return this;
        }

        public ThermodynamicResultsBuilder setHairpin(Primer3Weights hairpin) {
            this.hairpin = hairpin;
            return this;
        }

        /**
         * Can be called more than once. Each call makes a new instance from the builder's current
         * values.
         */
        public ThermodynamicResults build() {
            return new ThermodynamicResults(sequence, marker, basic, selfDimer, heteroDimer, hairpin);
        }
    }

}
