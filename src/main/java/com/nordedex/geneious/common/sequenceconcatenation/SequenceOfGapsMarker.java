/*
 * Declares an empty package-private class with no members.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

class SequenceOfGapsMarker {
}
