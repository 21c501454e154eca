/*
 * Rule deciding whether a primer candidate's mismatches are acceptable, plus the mismatch limit it
 * enforces.
 */
package com.nordedex.plugins.primerDesign.testing;

public interface PrimerConstraint {

    boolean matches(PrimerCandidate primerCandidate, CharSequence templateSeq);

    int getMaxCount();
}
