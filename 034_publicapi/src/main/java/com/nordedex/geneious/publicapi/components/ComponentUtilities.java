package com.nordedex.geneious.publicapi.components;

import javax.swing.text.Document;

/**
 * Static front for an implementation installed through setImplementation. Every getter throws
 * until one is installed.
 */
class ComponentUtilities {

    private static ComponentUtilitiesInterface implementation;

    private ComponentUtilities() {
    }

    /**
     * Replaces any earlier implementation. Passing null makes later getters throw again.
     */
    public static void setImplementation(ComponentUtilitiesInterface implementation) {
        ComponentUtilities.implementation = implementation;
    }

    /**
     * Throws RuntimeException rather than returning null, so a missing setup fails at the first
     * use.
     */
    private static void checkInitialised() {
        if (implementation == null) {
            throw new RuntimeException("in the test setup() method, you need to call: " +
                    "ApplicationInitializerForTesting.initialize(false)");
        }
    }

    /**
     * Gets a document for a JTextComponent which only allows entry of positive and negative integers.
     * @return a new document for use with integer entry
     */
    public static Document getIntegerOnlyDocument(){
        checkInitialised();
        return implementation.getIntegerOnlyDocument();
    }

    /**
     * Gets a new document for a JTextComponent which only allows entry of positive and negative decimal numbers.
     * @return a new document for use with double entry
     */
    public static Document getDoubleOnlyDocument() {
        checkInitialised();
        return implementation.getDoubleOnlyDocument();
    }

    /**
     * Gets a new document for a JTextComponent which only allows entry of positive integers.
     * @return a new document for use with integer entry
     */
    public static Document getPositiveIntegerOnlyDocument(){
        checkInitialised();
        return implementation.getPositiveIntegerOnlyDocument();
    }

    public interface ComponentUtilitiesInterface{
        public Document getIntegerOnlyDocument();
        public Document getDoubleOnlyDocument();
        public Document getPositiveIntegerOnlyDocument();
    }
}
