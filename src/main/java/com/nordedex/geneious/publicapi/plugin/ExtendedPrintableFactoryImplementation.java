package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.iseek.gui.ComponentPrintableFactory;
import com.nordedex.iseek.gui.PrintDocumentRenderer;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Wires the printing factory to its Swing implementations once initialise is called.
 */
public class ExtendedPrintableFactoryImplementation {

    /**
     * The marker interfaces keep these method names and bodies so they can be found when called
     * through the factory interface.
     */
    private static class Implementation implements ExtendedPrintable.Factory.Implementation, DontObfuscateMethodNames, DontRemoveUnusedMethods {
        public ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent textComponent) {
            // A new renderer is built for each call, so no state is shared between text
            // components.
            PrintDocumentRenderer printDocumentRenderer = new PrintDocumentRenderer();
            printDocumentRenderer.setContent(textComponent);
            return printDocumentRenderer;
        }

        public ExtendedPrintable createExtendedPrintable(JComponent component) {
            return ComponentPrintableFactory.createPrintable(component);
        }
    }

    public static void initialise() {
        // Replaces any implementation set before; call this before asking the factory for
        // printables.
        ExtendedPrintable.Factory.setImplementation(new Implementation());
    }
}
