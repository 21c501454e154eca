package com.nordedex.geneious.publicapi.plugin;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PrinterException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Provides functionality for printing elements of an extendable height.
 */
public abstract class ExtendedPrintable {

    /**
     * Retrieves the options for printing.
     *
     * @param showDialog Whether a dialog will be shown to the user, such as if the object has a native print dialog.
     * @return The PrintOptions object containing the options.  If no options are required, return null.
     */
    public Options getOptions(final boolean showDialog) {
        // Null means the object needs no print options.
        return null;
    }

    /**
     * @return The name of the document to be printed, or null.
     */
    public String getDocumentName() {
        return null;
    }

    /**
     * @param graphics    The graphics to draw the object onto. Draw only the sheet indicated by the sheet index.
     * @param sheetSize   The size of each pageIndex/sheet of paper in pixels.
     * @param pageIndex   The sequential number of the sheet to draw. 0 indicates the first.
     * @param printOptions Parameters to configure the output. May be null.
     * @return {@link java.awt.print.Printable#NO_SUCH_PAGE} if the page does not exist, or {@link java.awt.print.Printable#PAGE_EXISTS} otherwise.
     * @throws java.awt.print.PrinterException
     *          If there is an error printing
     */
    public abstract int print(Graphics2D graphics, Dimension sheetSize, int pageIndex, Options printOptions) throws PrinterException;

    /**
     * Indicates the required width of the object.
     * Default implementation returns 0, meaning no required width.
     *
     * @param printOptions Parameters to configure the output. May be null.
     * @return the required length in pixels.
     * @deprecated use the minimum and maximum width methods instead
     */
    @Deprecated
    public int getRequiredWidth(final Options printOptions) {
        // Zero means no required width. The minimum and maximum width defaults are both derived
        // from this value.
        return 0;
    }

    /**
     * Indicates the default width of the object when printed.  If possible, the object will be printed with this width.
     * By default this is 600, limited to the range given by the minimum and maximum width.
     *
     * @param printOptions Parameters to configure the output. May be null.
     * @return the default width the object should have when printed.
     */
    public int getDefaultWidth(final Options printOptions) {
        // The minimum is applied before the maximum, so if the minimum exceeds the maximum, the
        // maximum wins. With no required width, min is 10 and max is Integer.MAX_VALUE, giving
        // 600. A required width of 400 makes min and max both 400, giving 400.
        int min = getMinimumWidth(printOptions);
        int max = getMaximumWidth(printOptions);

        int defaultWidth = 600;
        if(defaultWidth < min) {
            defaultWidth = min;
        }

        //Ensure we don't need to override the maximum
        if(defaultWidth > max) {
            defaultWidth = max;
        }
        return defaultWidth;
    }

    /**
     * Returns the largest allowable width
     * @param options the options specified by the user
     * @return the maximum allowable width that can be used to render this component.
     */
    public int getMaximumWidth(Options options) {
        // A required width of 0 means the width is unbounded. Any other value pins both the
        // maximum and the minimum to that same width.
        final int requiredWidth = getRequiredWidth(options);
        return requiredWidth == 0 ?
                Integer.MAX_VALUE :
                requiredWidth;
    }

    /**
     * Returns the smallest allowable width
     * @param options the options specified by the user
     * @return the minimum allowable width that can be used to render this component.
     */
    public int getMinimumWidth(Options options) {
        final int requiredWidth = getRequiredWidth(options);
        // When there is no required width, the minimum falls back to 10 pixels.
        return requiredWidth == 0 ? 10 : requiredWidth;
    }

    /**
     * Indicates the required height of the object.
     * Default implementation returns 0, meaning no required height.
     *
     * @param width        The width at which the object will be printed.
     * @param printOptions Parameters to configure the output. May be null.
     * @return the required length in pixels.
     * @deprecated use the minimum and maximum height methods instead
     */
    @Deprecated
    public int getRequiredHeight(int width, Options printOptions) {
        return 0;
    }

    /**
     * Indicates the default height of the object when printed.  If possible, the object will be printed with this height.
     * By default this is 600, limited to the range given by the minimum and maximum height.
     *
     * @param width        The width at which the object will be printed.
     * @param printOptions Parameters to configure the output. May be null.
     * @return the default height the object should have when printed.
     */
    public int getDefaultHeight(int width, Options printOptions) {
        // Same clamping as getDefaultWidth: the minimum is applied first, then the maximum. With
        // no required height, the result is 600.
        int min = getMinimumHeight(width,printOptions);
        int max = getMaximumHeight(width,printOptions);

        int defaultHeight = 600;
        if(defaultHeight < min) {
            defaultHeight = min;
        }

        //Ensure we don't need to override the maximum
        if(defaultHeight > max) {
            defaultHeight = max;
        }
        return defaultHeight;
    }

    /**
     * Returns the largest allowable height
     * @param width the width at which the object will be printed
     * @param options the options specified by the user
     * @return the maximum allowable height that can be used to render this component.
     */
    public int getMaximumHeight(int width, Options options) {
        // A required height of 0 means the height is unbounded. Any other value pins both the
        // maximum and the minimum height.
        final int requiredWidth = getRequiredHeight(width, options);
        return requiredWidth == 0 ? Integer.MAX_VALUE : requiredWidth;
    }

    /**
     * Returns the smallest allowable height
     * @param width the width at which the object will be printed
     * @param options the options specified by the user
     * @return the minimum allowable height that can be used to render this component.
     */
    public int getMinimumHeight(int width, Options options) {
        final int requiredHeight = getRequiredHeight(width, options);
        // When there is no required height, the minimum falls back to 10 pixels.
        return requiredHeight == 0 ? 10 : requiredHeight;
    }


    /**
     * Determines the number of pages/sheets required to print the component.
     *
     * @param size         the size of each sheet of paper in pixels.
     * @param printOptions Parameters to configure the print. May be null.
     * @return the number of pages/sheets required to print the object on the given paper size.
     */
    public abstract int getPagesRequired(Dimension size, Options printOptions);


    /**
     * A class that can be used as a delegate for another ExtendedPrintable
     */
    public abstract static class Wrapper extends ExtendedPrintable {
        
        /**
         * Every method below forwards to this object, including the derived min/max/default
         * methods. A subclass that overrides only getRequiredWidth or getRequiredHeight therefore
         * does not change the limits the wrapped object reports.
         */
        private ExtendedPrintable wrapped;

        protected Wrapper(ExtendedPrintable wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Options getOptions(boolean showDialog) {
            return wrapped.getOptions(showDialog);
        }

        @Override
        public String getDocumentName() {
            return wrapped.getDocumentName();
        }

        @Override
        public int print(Graphics2D graphics, Dimension sheetSize, int pageIndex, Options printOptions) throws PrinterException {
            return wrapped.print(graphics, sheetSize, pageIndex, printOptions);
        }

        @Override
        public int getRequiredWidth(Options printOptions) {
            return wrapped.getRequiredWidth(printOptions);
        }

        @Override
        public int getDefaultWidth(Options printOptions) {
            return wrapped.getDefaultWidth(printOptions);
        }

        @Override
        public int getMaximumWidth(Options options) {
            return wrapped.getMaximumWidth(options);
        }

        @Override
        public int getMinimumWidth(Options options) {
            return wrapped.getMinimumWidth(options);
        }

        @Override
        public int getRequiredHeight(int width, Options printOptions) {
            return wrapped.getRequiredHeight(width, printOptions);
        }

        @Override
        public int getDefaultHeight(int width, Options printOptions) {
            return wrapped.getDefaultHeight(width, printOptions);
        }

        @Override
        public int getMaximumHeight(int width, Options options) {
            return wrapped.getMaximumHeight(width, options);
        }

        @Override
        public int getMinimumHeight(int width, Options options) {
            return wrapped.getMinimumHeight(width, options);
        }

        @Override
        public int getPagesRequired(Dimension size, Options printOptions) {
            return wrapped.getPagesRequired(size, printOptions);
        }
    }

    /**
     * Holds one implementation object and one method, called reflectively to build printables for
     * text components.
     */
    public static final class Factory {

        private Factory(){}

        private static Method implementationMethod = null;
        private static Object implementation = null;

        private static void setImplementation(Object newImp, Method exportMethod) {
            // Only the first registration is accepted; a second call throws even if it passes the
            // same values.
            if(implementation != null) {
                throw new IllegalStateException("Implementation has already been set");
            }
            implementation = newImp;
            implementationMethod = exportMethod;
        }

        /** What the application supplies to build printables for Swing components. */
        public interface Implementation {
            ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent textComponent);

            ExtendedPrintable createExtendedPrintable(JComponent component);
        }

        static void setImplementation(Implementation newImp) {
            try {
                setImplementation(newImp, Implementation.class.getMethod("getExtendedPrintableForTextComponent", JTextComponent.class));
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        /** Builds a printable that draws the given component, using the registered implementation. */
        public static ExtendedPrintable createExtendedPrintable(JComponent component) {
            if(!(implementation instanceof Implementation)) {
                throw new IllegalStateException("Implementation has not been initialised");
            }
            return ((Implementation)implementation).createExtendedPrintable(component);
        }

        public static ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent textComponent) {
            // Calling this before an implementation is registered throws IllegalStateException.
            if(implementation == null) {
                throw new IllegalStateException("Implementation has not been initialised");
            }
            try {
                // The method is invoked with the text component as its only argument, and its
                // result must be an ExtendedPrintable. Checked reflection exceptions are rethrown
                // unchecked, so an exception from the implementation arrives as a RuntimeException
                // wrapping an InvocationTargetException.
                return (ExtendedPrintable)implementationMethod.invoke(implementation, textComponent);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
