package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.iseek.gui.PrintDocumentRenderer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.text.JTextComponent;

/**
 * Installs a PrintDocumentRenderer-based factory for text components into
 * ExtendedPrintable.Factory. Reflection is used because setImplementation is not public.
 */
public class ExtendedPrintableFactoryImplementation {

    private static class Implementation {
        public ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent component) {
            PrintDocumentRenderer renderer = new PrintDocumentRenderer();
            renderer.setContent(component);
            return renderer;
        }
    }

    public static void initialise() {
        try {
            Method setImplementation = ExtendedPrintable.Factory.class.getDeclaredMethod("setImplementation", Object.class, Method.class);
            setImplementation.setAccessible(true);

            Implementation implementationObject = new Implementation();
            // Made accessible because Implementation is a private nested class invoked from
            // outside it.
            Method getExtendedPrintableForTextComponent = implementationObject.getClass().getDeclaredMethod("getExtendedPrintableForTextComponent", JTextComponent.class);
            getExtendedPrintableForTextComponent.setAccessible(true);

            // A null receiver, so setImplementation must be static. Any reflection failure is
            // rethrown unchecked.
            setImplementation.invoke(null, implementationObject, getExtendedPrintableForTextComponent);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
