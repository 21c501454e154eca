/*
 * Connects the ComponentUtilities interface to the application's own helpers: platform detection
 * comes from Utils, text-component behaviour from GuiUtils and input-restricting documents from
 * RestrictedTextFieldDocuments. setImplementation registers one instance with ComponentUtilities
 * so its static calls reach these methods.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.components.RestrictedTextFieldDocuments;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class ComponentUtilitiesImplementation implements ComponentUtilities.ComponentUtilitiesInterface {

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
     * Delegates to a different factory than getPositiveIntegerOnlyDocument.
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

    /**
     * True only on Mac with Java 1.5.0 when the update number after the last "_" is below 16, or
     * when it is 16 or higher on OS version 10.4. An update number that cannot be parsed gives false.
     */
    public boolean isMacOsVersionRequiringAdjustedButtonMargins() {
        if (!Utils.IS_MAC) {
            return false;
        }
        String javaVersion = System.getProperty("java.version");
        if (!javaVersion.startsWith("1.5.0")) {
            return false;
        }
        // Takes the text after the last underscore: 1.5.0_13 gives 13, below 16, so true, while
        // 1.5.0_16 is true only on OS 10.4. A bare 1.5.0 has no underscore, so the whole string
        // reaches parseInt, throws, and gives false.
        String[] versionParts = javaVersion.split("_");
        try {
            if (Integer.parseInt(versionParts[versionParts.length - 1]) < 16) {
                return true;
            }
            return System.getProperty("os.version").startsWith("10.4");
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Removes every button and custom component from the toolbar.
     */
    public static void clearToolbar(GeneiousActionToolbar toolbar) {
        toolbar.removeAll();
    }
}
