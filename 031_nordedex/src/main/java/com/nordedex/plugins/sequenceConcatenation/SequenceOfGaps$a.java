/*
 * Declares an empty package-private class with no members.
 */
package com.nordedex.plugins.sequenceConcatenation;

class SequenceOfGaps$a {
}
