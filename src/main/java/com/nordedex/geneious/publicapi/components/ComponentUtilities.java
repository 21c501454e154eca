package com.nordedex.geneious.publicapi.components;

import javax.swing.text.Document;

/**
 * A class for holding utility methods for generic swing components.
 */
class ComponentUtilities {

    /**
     * Installed through setImplementation; every public method delegates to it.
     */
    private static ComponentUtilitiesInterface implementation;

    private ComponentUtilities() {
    }

    /**
     * This method is for internal Geneious use only.  Plugins should not
     * attempt to set the implementation.
     *
     *
     * @param implementationToUse The implementation that will be used to provide the services of this class
     */
    public static void setImplementation(ComponentUtilitiesInterface implementationToUse) {
    	// Nothing is checked here; installing null makes every later call throw from
    	// checkImplementation.
    	implementation = implementationToUse;
    }

    /**
     * Fails with a message naming the test initialiser, instead of a NullPointerException from the
     * delegation.
     */
    private static void checkImplementation() {
        if (implementation == null) {
            throw new RuntimeException("in the test setup() method, you need to call: " +
                                           "ApplicationInitializerForTesting.initialize(false)");
        }

    }
    /**
     * Returns a {@link javax.swing.text.Document}
     * that should be used in {@link javax.swing.text.JTextComponent}s to prevent the user from typing any character that
     * is not an integer. i.e. the Document will only allow characters from 0 to 9
     * @return integer only Document
     */
    public static Document getIntegerOnlyDocument() {
        // Each accessor checks the implementation first, so calling one before it is installed
        // always throws.
        checkImplementation();
        return implementation.getIntegerOnlyDocument();
    }

    /**
     * Returns a {@link javax.swing.text.Document}
     * that should be used in {@link javax.swing.text.JTextComponent}s to prevent the user from typing any character that
     * is not a floating point number. i.e. the Document will only allow characters from 1 to 0, . and e followed by an optional sign.
     * @return double only Document
     */
    public static Document getDoubleOnlyDocument() {
        checkImplementation();
        return implementation.getDoubleOnlyDocument();
    }

    /**
     * Returns a {@link javax.swing.text.Document}
     * that should be used in {@link javax.swing.text.JTextComponent}s to prevent the user from typing any character that
     * is not an integer. i.e. the Document will only allow characters from 0 to 9
     * @return positive integer only Document (no '-' allowed)
     */
    public static Document getPositiveIntegerOnlyDocument() {
        checkImplementation();
        return implementation.getPositiveIntegerOnlyDocument();
    }

    /**
     * Some versions of MacOs require adjusting button margins in dialog button panels even when using global
     * margin adjustments.
     */
    public static boolean isMacOsVersionRequiringAdjustedButtonMargins() {
        checkImplementation();
        return implementation.isMacOsVersionRequiringAdjustedButtonMargins();
    }

    /**
     * The methods for this interface are for internal Geneious use only.
     * Plugins should not attempt to implement this interface
     */
    public interface ComponentUtilitiesInterface {
        Document getIntegerOnlyDocument();
        Document getDoubleOnlyDocument();
        Document getPositiveIntegerOnlyDocument();
        boolean isMacOsVersionRequiringAdjustedButtonMargins();
    }
}
