/*
 * Enum of antibody region kinds. Each constant holds the annotation names that identify it and the
 * annotation types allowed for it. forName returns the first constant whose name list contains the
 * given string exactly, and the first name in each list is the canonical one.
 */
package com.nordedex.plugins.luma;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public enum Region {
    CDR1(List.of("CDR1"), List.of(Types.CDR)),
    CDR2(List.of("CDR2"), List.of(Types.CDR)),
    CDR3(List.of("CDR3"), List.of(Types.CDR)),
    FR1(List.of("FR1"), List.of(Types.FR)),
    FR2(List.of("FR2"), List.of(Types.FR)),
    FR3(List.of("FR3"), List.of(Types.FR)),
    FR4(List.of("FR4"), List.of(Types.FR)),
    /**
     * Matches both the bare name and the "-REGION" form; the CDS type is a literal string here,
     * not one of the Types constants.
     */
    VDJ(List.of("VDJ", "VDJ-REGION"), List.of("CDS")),
    VH(List.of("VH"), List.of(Types.REGION)),
    VDJC(List.of("VDJC", "VDJC-REGION"), List.of("CDS")),
    VJ(List.of("VJ", "VJ-REGION"), List.of("CDS")),
    VL(List.of("VL"), List.of(Types.REGION)),
    VJC(List.of("VJC", "VJC-REGION"), List.of("CDS")),
    MULTI_CHAIN_REGION(List.of("Multi-Chain Region"), List.of("CDS")),
    SCFV_REGION(List.of("scFv Region"), List.of("CDS")),
    SCFV_LINKER(List.of("scFv Linker"), List.of(Types.SCFV_LINKER)),
    MULTI_CHAIN_LINKER(List.of("Multi-Chain Linker"), List.of(Types.MULTI_CHAIN_LINKER)),
    VHH(List.of("VHH"), List.of(Types.REGION)),
    CH1(List.of("CH1"), List.of(Types.REGION)),
    CH2(List.of("CH2"), List.of(Types.REGION)),
    CH3(List.of("CH3"), List.of(Types.REGION)),
    CL(List.of("CL"), List.of(Types.REGION)),
    /**
     * Recognised only by an annotation named exactly "H"; LINKER and MUTEIN likewise use the
     * single letters "L" and "M".
     */
    HINGE(List.of("H"), List.of(Types.REGION)),
    LINKER(List.of("L"), List.of(Types.REGION)),
    MUTEIN(List.of("M"), List.of(Types.REGION)),
    TAG(List.of("TAG"), List.of(Types.REGION)),
    HEAVY_CONSTANT(List.of("Heavy Constant Region"), List.of(Types.HEAVY_CONSTANT)),
    FC_REGION(List.of("Fc Region"), List.of(Types.FC));

    /**
     * Type strings shared by several constants; some, such as "scFv Linker", are the same text as
     * the region name they belong to.
     */
    static final class Types {
        static final String REGION = "Region";
        static final String CDR = "CDR";
        static final String FR = "FR";
        static final String SCFV_LINKER = "scFv Linker";
        static final String MULTI_CHAIN_LINKER = "Multi-Chain Linker";
        static final String HEAVY_CONSTANT = "Heavy Constant Region";
        static final String FC = "Fc Region";

        private Types() {}
    }

    private final List<String> annotationRecognitionStrings;
    private final List<String> validTypes;

    Region(List<String> annotationRecognitionStrings, List<String> validTypes) {
        this.annotationRecognitionStrings = annotationRecognitionStrings;
        this.validTypes = validTypes;
    }

    /**
     * Always the first recognition string, so VDJ reports "VDJ", not "VDJ-REGION".
     */
    public String getCanonicalName() {
        return annotationRecognitionStrings.get(0);
    }

    /**
     * Returns the stored List.of list, which is immutable, so callers cannot change the
     * recognition data.
     */
    public Collection<String> getAnnotationRecognitionStrings() {
        return annotationRecognitionStrings;
    }

    public Collection<String> getValidTypes() {
        return validTypes;
    }

    /**
     * Exact, case-sensitive lookup that returns an empty Optional for an unknown name. A null name
     * throws NullPointerException, because List.of lists reject contains(null).
     */
    public static Optional<Region> forName(String name) {
        return Arrays.stream(Region.values()).filter(region -> region.annotationRecognitionStrings.contains(name)).findFirst();
    }
}
