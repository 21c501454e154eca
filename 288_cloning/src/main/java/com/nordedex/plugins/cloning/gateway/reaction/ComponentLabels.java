package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

public class ComponentLabels {
	/**
	 * Standardises the description of documents.
	 *
	 * @param component of gateway reaction this document represents
	 * @param doc of gateway reaction
	 * @return a description for the component
	 */
	public static String describeComponent(GatewayComponent component, NucleotideSequenceDocument doc) {
		String name = doc.getName();
		// Only PCR product names lose the suffix; other components keep their full name.
		if (component == GatewayComponent.PcrProduct && name.endsWith(" with attB sites")) {
			name = name.substring(0, name.length() - " with attB sites".length());
		}
		return component.nameFirstCap() + ": " + name;
	}
}
