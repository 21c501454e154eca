/*
 * Supplies the ExtendedPrintable factory: initialise() registers a private implementation that
 * binds a text component to a new PrintDocumentRenderer and hands any other component to
 * PrintSupport for conversion.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.iseek.gui.PrintDocumentRenderer;
import com.nordedex.iseek.gui.PrintSupport;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class ExtendedPrintableFactoryImplementation {


    private static class Implementation implements ExtendedPrintable.Factory.Implementation, DontObfuscateMethodNames, DontRemoveUnusedMethods {
        public ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent ep) {
            // A new renderer is made on every call, so each text component gets its own printable.
            PrintDocumentRenderer rtnVal = new PrintDocumentRenderer();
            rtnVal.setComponent(ep);
            return rtnVal;
        }

        public ExtendedPrintable createExtendedPrintable(JComponent component) {
            return PrintSupport.toExtendedPrintable(component);
        }
    }

    public static void initialise (){
        ExtendedPrintable.Factory.setImplementation(new Implementation());
    }


}
