/*
 * Registers codon optimization with the host application by exposing one annotation generator, and
 * supplies the plugin's name, description, help text and supported API version range; the help
 * text is the same as the description.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {


	public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
		return new SequenceAnnotationGenerator[]{new CodonOptimizationSequenceAnnotationGenerator()};
	}

	public String getName() {
		return "CodonOptimize";
	}

	public String getDescription() {
		return "Tools to support codon optimization";
	}

	public String getHelp() {
		return getDescription();
	}

	public String getVersion() {
		return "11.1.2";
	}

	public String getMinimumApiVersion() {
		return "4.1112";
	}

	public int getMaximumApiVersion() {
		return 4;
	}
}
