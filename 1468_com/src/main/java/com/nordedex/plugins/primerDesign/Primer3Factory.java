/*
 * Builds fresh calculation and annotation helpers on each call, so PrimerDesigner has one place to
 * get them and a different factory can be passed through its package-private constructor.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.primerDesign.primer3io.Ntthal;
import com.nordedex.plugins.primerDesign.primer3io.PrimerCombinationRunner;

/**
 * Creates the helpers used by the PrimerDesigner
 */

public class Primer3Factory {
	
	Ntthal createNtthal(String left, String right, String probe) throws DocumentOperationException {
		return new Ntthal(left, right, probe);
	}
	
	PrimerCombinationRunner createPrimer3() {
		return new PrimerCombinationRunner();
	}
	
	PrimerAnnotator createAnnotator() {
		return new PrimerAnnotator();
	}
	
}
