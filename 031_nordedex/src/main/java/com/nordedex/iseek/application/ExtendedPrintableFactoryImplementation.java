/*
 * Registers a factory that turns a JTextComponent into an ExtendedPrintable by wrapping it in a
 * PrintDocumentRenderer. registerImplementation looks up setImplementation on
 * ExtendedPrintable.Factory with getDeclaredMethod, opens it with setAccessible, and calls it with
 * the _Implementation object and that object's factory Method. Any reflection failure is rethrown
 * as a RuntimeException.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.iseek.gui.PrintDocumentRenderer;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.text.JTextComponent;

public class ExtendedPrintableFactoryImplementation {

    /**
     * getExtendedPrintableForTextComponent is reached only through the Method object passed in
     * registerImplementation.
     */
    private static class _Implementation implements DontObfuscateMethodNames, DontRemoveUnusedMethods {
        public ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent textComponent) {
            PrintDocumentRenderer documentRenderer = new PrintDocumentRenderer();
            documentRenderer.setTextComponent(textComponent);
            return documentRenderer;
        }
    }

    public static void registerImplementation() {
        try {
            Method setImplementation = ExtendedPrintable.Factory.class.getDeclaredMethod("setImplementation", Object.class, Method.class);
            setImplementation.setAccessible(true);

            _Implementation implementation = new _Implementation();
            Method textComponentMethod = implementation.getClass().getDeclaredMethod("getExtendedPrintableForTextComponent", JTextComponent.class);
            textComponentMethod.setAccessible(true);

            // The null target means setImplementation is invoked as a static method.
            setImplementation.invoke(null, implementation, textComponentMethod);
        }
        catch (NoSuchMethodException e) {
           throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
