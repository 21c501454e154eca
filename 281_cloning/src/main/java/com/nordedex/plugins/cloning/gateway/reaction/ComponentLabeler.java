package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

public class ComponentLabeler {
    public static String describeComponent(GatewayComponent component, SequenceDocument sequenceDocument) {
        String name = sequenceDocument.getName();
        // The " with attB sites" suffix is stripped only when labelling a PCR product.
        if(component == GatewayComponent.PcrProduct && name.endsWith(" with attB sites")) {
            name = name.substring(0, name.length() - " with attB sites".length());
        }
        return component.nameFirstCap() + ": " + name;
    }
}
