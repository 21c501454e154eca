package com.nordedex.utilities;

/**
 * The primer characteristic qualifiers that the annotation table shows in columns of their own
 * rather than as plain qualifier columns.
 */
public class PrimerQualifiers {

    public static final String PRIMER_GC = PrimerQualifierNames.GC_BINDING_REGION;
    public static final String PRIMER_GC_PERCENT = PrimerQualifierNames.GC_BINDING_REGION_ALTERNATIVE;
    public static final String PRIMER_TM = PrimerQualifierNames.TM_BINDING_REGION;
    public static final String PRIMER_TM_VALUE = PrimerQualifierNames.TM_BINDING_REGION_ALTERNATIVE;
    public static final String PRIMER_HAIRPIN = PrimerQualifierNames.HAIRPIN_TM_ALTERNATIVE;
    public static final String PRIMER_HAIRPIN_TM = PrimerQualifierNames.HAIRPIN_TM;
    public static final String PRIMER_SELF_DIMER = PrimerQualifierNames.SELF_DIMER_TM_ALTERNATIVE;
    public static final String PRIMER_SELF_DIMER_TM = PrimerQualifierNames.SELF_DIMER_TM;

    private PrimerQualifiers() {
    }
}
