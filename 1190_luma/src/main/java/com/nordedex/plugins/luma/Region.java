/*
 * Defines each antibody region Luma recognises, pairing the annotation names that identify it with
 * the annotation types it may appear under. The first recognition string of each constant serves
 * as its canonical name, and `forName` maps an annotation name back to a constant. Several regions
 * share type names through the nested constants class, while the assembled regions VDJ, VDJC, VJ,
 * VJC, the multi-chain region and the scFv region use the literal type "CDS".
 */
package com.nordedex.plugins.luma;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * All regions recognised by Luma.
 */
public enum Region {
    CDR1(List.of("CDR1"), List.of(ValidTypeNames.CDR)),
    CDR2(List.of("CDR2"), List.of(ValidTypeNames.CDR)),
    CDR3(List.of("CDR3"), List.of(ValidTypeNames.CDR)),
    FR1(List.of("FR1"), List.of(ValidTypeNames.FR)),
    FR2(List.of("FR2"), List.of(ValidTypeNames.FR)),
    FR3(List.of("FR3"), List.of(ValidTypeNames.FR)),
    FR4(List.of("FR4"), List.of(ValidTypeNames.FR)),
    /**
     * Both "VDJ" and "VDJ-REGION" resolve to this constant through `forName`, but only "VDJ", the
     * first entry, is its canonical name.
     */
    VDJ(List.of("VDJ", "VDJ-REGION"), List.of("CDS")),
    VH(List.of("VH"), List.of(ValidTypeNames.REGION)),
    VDJC(List.of("VDJC", "VDJC-REGION"), List.of("CDS")),
    VJ(List.of("VJ", "VJ-REGION"), List.of("CDS")),
    VL(List.of("VL"), List.of(ValidTypeNames.REGION)),
    VJC(List.of("VJC", "VJC-REGION"), List.of("CDS")),
    MULTI_CHAIN_REGION(List.of("Multi-Chain Region"), List.of("CDS")),
    SCFV_REGION(List.of("scFv Region"), List.of("CDS")),
    SCFV_LINKER(List.of("scFv Linker"), List.of(ValidTypeNames.SCFV_LINKER)),
    MULTI_CHAIN_LINKER(List.of("Multi-Chain Linker"), List.of(ValidTypeNames.MULTI_CHAIN_LINKER)),
    VHH(List.of("VHH"), List.of(ValidTypeNames.REGION)),
    CH1(List.of("CH1"), List.of(ValidTypeNames.REGION)),
    CH2(List.of("CH2"), List.of(ValidTypeNames.REGION)),
    CH3(List.of("CH3"), List.of(ValidTypeNames.REGION)),
    CL(List.of("CL"), List.of(ValidTypeNames.REGION)),
    /**
     * Hinge, linker and mutein are recognised by single-letter names, so a lookup of "H" returns
     * HINGE and its canonical name is "H".
     */
    HINGE(List.of("H"), List.of(ValidTypeNames.REGION)),
    LINKER(List.of("L"), List.of(ValidTypeNames.REGION)),
    MUTEIN(List.of("M"), List.of(ValidTypeNames.REGION)),
    TAG(List.of("TAG"), List.of(ValidTypeNames.REGION)),
    HEAVY_CONSTANT(List.of("Heavy Constant Region"), List.of(ValidTypeNames.HEAVY_CONSTANT_REGION)),
    FC_REGION(List.of("Fc Region"), List.of(ValidTypeNames.FC_REGION));

    /**
     * The order matters: element 0 is returned as the canonical name, so every constant must list
     * at least one string.
     */
    private final List<String> annotationRecognitionStrings;
    private final List<String> validTypes;

    /**
     * Holds the type names used by more than one constant, or matching a recognition string, so
     * they are spelled in one place.
     */
    static final class ValidTypeNames {
        static final String REGION = "Region";
        static final String CDR = "CDR";
        static final String FR = "FR";
        static final String SCFV_LINKER = "scFv Linker";
        static final String MULTI_CHAIN_LINKER = "Multi-Chain Linker";
        static final String HEAVY_CONSTANT_REGION = "Heavy Constant Region";
        static final String FC_REGION = "Fc Region";

        private ValidTypeNames() {
            // utility class
        }
    }

    Region(List<String> annotationRecognitionStrings, List<String> validTypes) {
        this.annotationRecognitionStrings = annotationRecognitionStrings;
        this.validTypes = validTypes;
    }

    public String getCanonicalName() {
        // Relies on the non-empty list rule noted on the field.
        return annotationRecognitionStrings.get(0);
    }

    public Collection<String> getAnnotationRecognitionStrings() {
        return annotationRecognitionStrings;
    }

    public Collection<String> getValidTypes() {
        return validTypes;
    }

    /**
     * Scans the constants in declaration order and returns the first whose recognition strings
     * contain the name by exact, case-sensitive equality. For example, "VJC-REGION" yields VJC,
     * while "vjc" or an unknown name yields an empty Optional.
     */
    public static Optional<Region> forName(String name) {
        return Arrays.stream(values())
                .filter(region -> region.annotationRecognitionStrings.contains(name))
                .findFirst();
    }
}
