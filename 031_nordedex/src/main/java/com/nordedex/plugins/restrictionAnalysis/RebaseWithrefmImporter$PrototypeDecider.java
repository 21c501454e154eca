package com.nordedex.plugins.restrictionAnalysis;

/**
 * Classes implementing this interface can be passed to some importer constructors in
 * order to define which enzymes are prototypes and which aren't.
 *
 */
@SuppressWarnings({"JavaDoc"})
public interface RebaseWithrefmImporter$PrototypeDecider {
    // Returns true if the enzyme with this name and raw pattern text counts as a prototype.
    boolean decide(String name, String pattern);
}
