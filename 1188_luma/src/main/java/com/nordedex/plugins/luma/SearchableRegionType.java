/*
 * Groups the search regions under the labels shown to users. Each constant maps to one or more
 * Region values, and its search terms are the canonical names of those regions.
 */
package com.nordedex.plugins.luma;

import java.util.List;

public enum SearchableRegionType implements Searchable {
    VDJ_VH("VDJ(VH)", Region.VDJ, Region.VH),
    VJ_VL("VJ(VL)", Region.VJ, Region.VL),
    VHH("VHH", Region.VHH),
    CH1("CH1", Region.CH1),
    CH2("CH2", Region.CH2),
    CH3("CH3", Region.CH3),
    HEAVY_CONSTANT_REGION("Heavy Constant Region", Region.HEAVY_CONSTANT),
    FC_REGION("Fc Region", Region.FC_REGION),
    CL("CL", Region.CL),
    LINKER("Linker", Region.LINKER),
    MUTEIN("Mutein", Region.MUTEIN),
    HINGE("Hinge", Region.HINGE);
    
    private final String displayLabel;
    private final List<Region> regions;
    
    SearchableRegionType(String displayLabel, Region... regions) {
        this.displayLabel = displayLabel;
        // List.of keeps the regions in declaration order in an unmodifiable list, and it rejects
        // null entries.
        this.regions = List.of(regions);
    }
    
    public String getDisplayLabel() {
        return displayLabel;
    }

    public List<Region> getRegions() {
        return regions;
    }

    @Override
    public List<String> getSearchTerms() {
        // VDJ_VH yields two terms, one for VDJ and one for VH, in that order.
        return regions.stream().map(Region::getCanonicalName).toList();
    }
}
