/*
 * Contract for a design run: its search region and the Primer3 settings built for a bin size.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.plugins.primerDesign.design.regions.SearchRegion;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;

public interface DesignRun {
    SearchRegion getRegion();

    Primer3Settings buildPrimer3Settings(int binSize);
}
