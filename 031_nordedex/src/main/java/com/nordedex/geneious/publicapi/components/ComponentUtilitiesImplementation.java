package com.nordedex.geneious.publicapi.components;

import com.nordedex.components.RestrictedTextFieldDocuments;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Adapter that routes the public ComponentUtilities calls to the internal GuiUtils, Utils and
 * RestrictedTextFieldDocuments helpers.
 */
public class ComponentUtilitiesImplementation implements ComponentUtilities.ComponentUtilitiesInterface {

    /**
     * Registers a new instance as the delegate behind the static ComponentUtilities methods.
     */
    public static void setImplementation() {
        ComponentUtilities.setImplementation(new ComponentUtilitiesImplementation());
    }

    public boolean isMac() {
        return Utils.IS_MAC;
    }

    public void addUndoSupport(JTextComponent component) {
        GuiUtils.addUndoSupport(component);
    }

    public void addEditMenuSupport(JTextComponent component) {
        GuiUtils.addEditMenuSupport(component);
    }

    public void addPopupSupport(JTextComponent component) {
        GuiUtils.addPopupSupport(component);
    }

    /**
     * Accepts negative as well as positive integers; getPositiveIntegerOnlyDocument is the variant
     * without negatives.
     */
    public Document getIntegerOnlyDocument() {
        return RestrictedTextFieldDocuments.createNegativePositiveIntegerDocument();
    }

    public Document getDoubleOnlyDocument() {
        return RestrictedTextFieldDocuments.createNegativePositiveDoubleDocument();
    }

    public Document getPositiveIntegerOnlyDocument() {
        return RestrictedTextFieldDocuments.createPositiveIntegerDocument();
    }
}
