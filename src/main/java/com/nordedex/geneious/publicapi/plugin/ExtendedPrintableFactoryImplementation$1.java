/*
 * Declares an empty package-private class with no members.
 */
package com.nordedex.geneious.publicapi.plugin;

class ExtendedPrintableFactoryImplementation$1 {
}
