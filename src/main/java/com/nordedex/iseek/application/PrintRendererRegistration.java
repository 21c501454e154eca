/*
 * Registers a factory with ExtendedPrintable.Factory through reflection. It passes an
 * Implementation instance and that instance's method for wrapping a text component in a new
 * PrintDocumentRenderer. ApplicationSetup calls registerPrintRenderer during platform setup.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.iseek.gui.PrintDocumentRenderer;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.text.JTextComponent;

public class PrintRendererRegistration {

    private static class Implementation implements DontObfuscateMethodNames, DontRemoveUnusedMethods { 
        public ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent component) {
            // Each call builds a fresh renderer, so no renderer is shared between text components.
            PrintDocumentRenderer renderer = new PrintDocumentRenderer();
            renderer.setContent(component);
            return renderer;
        }
    }

    public static void registerPrintRenderer() {
        try {
            Method factoryMethod = ExtendedPrintable.Factory.class.getDeclaredMethod("a", Object.class, Method.class);
            factoryMethod.setAccessible(true);
            Implementation access = new Implementation();
            Class cl = access.getClass();
            Method method = cl.getDeclaredMethod("getExtendedPrintableForTextComponent", JTextComponent.class);
            // Needed because the nested class is private, so its public method cannot be invoked
            // by reflection from other classes without it.
            method.setAccessible(true);
            factoryMethod.invoke(null, access, method);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
