/*
 * Registers an adapter with ComponentUtilities that hands out Swing text Documents restricting
 * input to integers, doubles or positive integers, each taken from RestrictedTextFieldDocuments.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.components.RestrictedTextFieldDocuments;

import javax.swing.text.Document;

public class ComponentUtilitiesImplementation implements ComponentUtilities.ComponentUtilitiesInterface{
    /**
     * Installs a new instance through ComponentUtilities.setImplementation; the three getters
     * below only forward to RestrictedTextFieldDocuments.
     */
    public static void setImplementation() {
        ComponentUtilities.setImplementation(new ComponentUtilitiesImplementation());
    }

    public Document getIntegerOnlyDocument() {
        return RestrictedTextFieldDocuments.getIntegerOnlyDocument();
    }

    public Document getDoubleOnlyDocument() {
        return RestrictedTextFieldDocuments.getDoubleOnlyDocument();
    }

    public Document getPositiveIntegerOnlyDocument() {
        return RestrictedTextFieldDocuments.getPositiveIntegerOnlyDocument();
    }
}
