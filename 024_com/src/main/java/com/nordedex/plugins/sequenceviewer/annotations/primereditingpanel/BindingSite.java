/*
 * Pairs a binding sequence with the equal-length target it aligns to, and records once, at
 * construction, how many positions fail to match and where. The factory methods produce two
 * variants. A fixed-tail site reports the binding sequence unchanged, with a given tail length. An
 * extended site reports the reverse complement and takes its tail length from the length of an
 * annotation's Extension qualifier. Equality covers both sequences and the tail length.
 */
package com.nordedex.plugins.sequenceviewer.annotations.primereditingpanel;

import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;

import jebl.evolution.sequences.Nucleotides;

import unnamed.DebugLog;

/**
* A binding sequence and the target sequence it binds to, with the mismatches between them
* and the length of an additional tail.
*/
abstract class BindingSite {
    /**
     * Package-visible so that QualifierResult can read the raw length.
     */
    final CharSequence bindingSequence;
    private final CharSequence targetSequence;
    private final int mismatchCount;
    private final String mismatchPattern;

    public abstract CharSequence getSequence();

    public abstract int getTailLength();


    static BindingSite createFixedTail(CharSequence binding, CharSequence target, final int tailLength) {
        return new BindingSite(binding, target) {
            @Override
            public CharSequence getSequence() {
                return bindingSequence;
            }

            @Override
            public int getTailLength() {
                return tailLength;
            }
        };
    }

    /**
     * The tail length is read from the annotation every time it is requested, not stored.
     */
    static BindingSite createExtended(CharSequence binding, CharSequence target, final TrackedAnnotation extensionAnnotation) {
        return new BindingSite(binding, target) {
            @Override
            public CharSequence getSequence() {
                // Mismatches are computed on the sequence as it was passed in, before it is
                // reverse complemented here.
                return SequenceUtilities.reverseComplement(bindingSequence);
            }

            @Override
            public int getTailLength() {
                return extensionAnnotation.getQualifierValue("Extension").length();
            }
        };
    }

    protected BindingSite(CharSequence binding, CharSequence target) {
        this.bindingSequence = binding;
        this.targetSequence = target;

        DebugLog.log("Binding: " + binding);
        DebugLog.log("Target: " + target);

        // The sequences are compared position by position, so differing lengths throw
        // IllegalStateException.
        if (bindingSequence.length() != targetSequence.length()) {
            throw new IllegalStateException("bindingSequence='" + bindingSequence + "' targetSequence='" + targetSequence + "'");
        }

        // compute mismatches
        int mismatchCount = 0;
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < bindingSequence.length(); i++) {
            char qChar = bindingSequence.charAt(i);
            char tChar = targetSequence.charAt(i);
            // A position matches when the target base is among the canonical bases of the binding
            // character, so an ambiguity code matches each base it covers. For example, binding
            // ACGT against target ACCT gives one mismatch and the pattern ==G=.
            if (!Nucleotides.getState(qChar).getCanonicalStates().contains(Nucleotides.getState(tChar))) {
                mismatchCount++;
                pattern.append(qChar);
            } else {
                pattern.append('=');
            }
        }
        this.mismatchCount = mismatchCount;
        this.mismatchPattern = pattern.toString();
    }

    public int getLength() {
        return bindingSequence.length();
    }

    public int getMismatchCount() {
        return mismatchCount;
    }

    public String getMismatchPattern() {
        return mismatchPattern;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a fixed-tail site never equals an extended one, even when their
        // sequences are the same.
        if (o == null || getClass() != o.getClass()) return false;

        BindingSite that = (BindingSite) o;

        if (getTailLength() != that.getTailLength()) return false;
        if (!bindingSequence.equals(that.bindingSequence)) return false;
        if (!targetSequence.equals(that.targetSequence)) return false;
        if (getTailLength() != that.getTailLength()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three values that equals compares.
        int result = bindingSequence.hashCode();
        result = 31 * result + (targetSequence.hashCode());
        result = 31 * result + getTailLength();
        return result;
    }
}
