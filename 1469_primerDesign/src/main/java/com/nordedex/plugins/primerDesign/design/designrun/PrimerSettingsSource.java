package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.plugins.primerDesign.design.template.SequenceTemplate;
import com.nordedex.plugins.primerDesign.primer3io.PrimerSettings;

/**
 * Generates a template and a corresponding set of PrimerSettings. This is to be generated from either a DesignRunContext (using the general user settings) or
 * an ExistingPrimerDesignRun (using both user settings and already-found primers in the document).
 *
 */
public interface PrimerSettingsSource {
    /** Gets the template applied to the sequence document for this design run. */
    SequenceTemplate getTemplate();

    /**
     * seqLength sets the cap on the self_any and self_end lengths; ExistingPrimerDesignRun
     * forwards it unchanged.
     */
    PrimerSettings getSettings(int seqLength);
}
