package com.nordedex.utilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the qualifiers holding the characteristics of a primer's binding region (the primer
 * without its 5' extension). Each comes in two spellings; the alternative one is also read.
 */
public class PrimerQualifierNames {

    public static final String TM_BINDING_REGION = "Binding Region Tm";
    public static final String TM_BINDING_REGION_ALTERNATIVE = "Tm (binding region)";
    public static final String GC_BINDING_REGION = "Binding Region %GC";
    public static final String GC_BINDING_REGION_ALTERNATIVE = "%GC (binding region)";
    public static final String HAIRPIN_TM = "Hairpin Tm";
    public static final String HAIRPIN_TM_ALTERNATIVE = "Hairpin Tm (binding region)";
    public static final String SELF_DIMER_TM = "Self Dimer Tm";
    public static final String SELF_DIMER_TM_ALTERNATIVE = "Self Dimer Tm (binding region)";

    /**
     * All of the names above.
     */
    public static final Set<String> ALL = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
            TM_BINDING_REGION, TM_BINDING_REGION_ALTERNATIVE, GC_BINDING_REGION, GC_BINDING_REGION_ALTERNATIVE,
            HAIRPIN_TM, HAIRPIN_TM_ALTERNATIVE, SELF_DIMER_TM, SELF_DIMER_TM_ALTERNATIVE)));

    private PrimerQualifierNames() {
    }
}
