package com.nordedex.utilities;

/**
 * Codes of the annotation table's primer characteristic columns: those of the whole primer
 * (which are the names of the qualifiers primer design writes) and those of the primer with its
 * 5' extension.
 */
public class PrimerColumnCodes {

    public static final String GC = "%GC";
    public static final String TM = "Tm";
    public static final String HAIRPIN = "Hairpin";
    public static final String SELF_DIMER = "Primer-Dimer";

    public static final String GC_WITH_EXTENSION = "%GC (with extension)";
    public static final String TM_WITH_EXTENSION = "Tm (with extension)";
    public static final String HAIRPIN_WITH_EXTENSION = "Hairpin Tm (with extension)";
    public static final String SELF_DIMER_WITH_EXTENSION = "Self Dimer Tm (with extension)";

    private PrimerColumnCodes() {
    }
}
