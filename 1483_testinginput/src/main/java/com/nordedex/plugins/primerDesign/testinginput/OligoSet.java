package com.nordedex.plugins.primerDesign.testinginput;

import com.nordedex.plugins.primerDesign.ExistingOligoOptionValue;
import com.nordedex.plugins.primerDesign.OligoType;

import java.util.Arrays;
import java.util.List;

/**
 * Represents a set of primers and probes that form an assay.
 * <p/>
 * A probe with only one of the two primers is not valid.
 */
public class OligoSet {

    /**
     * At most one of forward and reverse is null when probe is non-null; setOligos enforces this,
     * and toString relies on it.
     */
    private ExistingOligoOptionValue forward;
    private ExistingOligoOptionValue reverse;
    private ExistingOligoOptionValue probe;
    

    /**
     * Builds a set holding a single oligo in the slot for its type; a null oligoType reaches the
     * final else and throws.
     */
    public OligoSet(ExistingOligoOptionValue oligoOption, OligoType oligoType) {
        if (oligoType == OligoType.Forward) {
            setOligos(oligoOption, null, null);
        } else if (oligoType == OligoType.Reverse) {
            setOligos(null, oligoOption, null);
        } else if (oligoType == OligoType.Probe) {
            setOligos(null, null, oligoOption);
        } else {
            throw new IllegalArgumentException("Unknown type: " + oligoType);
        }
    }

    public OligoSet(ExistingOligoOptionValue forward, ExistingOligoOptionValue reverse, ExistingOligoOptionValue probe) {
        setOligos(forward, reverse, probe);
    }

    /**
     * @param f The forward primer (may be null in the case of a reverse primer only assay)
     * @param r The reverse primer (may be null in the case of a forward primer only assay)
     * @param p The probe (may be null)
     * @throws IllegalArgumentException if you try to create a set with illegal values (e.g. some combinations of a
     * forward, reverse, and probe can create an invalid assay, this method will check for invalid combinations)
     */
    private void setOligos(ExistingOligoOptionValue f, ExistingOligoOptionValue r, ExistingOligoOptionValue p) {
        //throw on illegal values
        validate(f == null, r == null, p == null);
        // Fields are assigned only after validate passes, so a rejected combination leaves an
        // existing set unchanged.
        forward = f;
        reverse = r;
        probe = p;
    }

    private static void validate(boolean fNull, boolean rNull, boolean pNull) {
        if (pNull) {
            //only primers are fine
            return;
        }
        // With a probe present, the primers must be both present or both absent; exactly one of
        // the two throws.
        if (fNull == rNull) {
            //A probe with both primers or with neither primer is fine.
            return;
        }
        throw new IllegalArgumentException("Cannot have a probe and a " + (fNull ? "reverse" : "forward") + " primer but no " + (fNull ? "forward" : "reverse") +  " primer!");
    }

    public ExistingOligoOptionValue getForward() {
        return forward;
    }

    public ExistingOligoOptionValue getReverse() {
        return reverse;
    }

    public ExistingOligoOptionValue getProbe() {
        return probe;
    }

    /**
     * Always returns three entries in forward, reverse, probe order, with null for empty slots;
     * the list has a fixed size.
     */
    public List<ExistingOligoOptionValue> getOligos() {
        return Arrays.asList(forward, reverse, probe);
    }

    @Override
    public String toString() {
        if(probe != null) {
            if(forward != null) {
                // The probe-with-forward case implies reverse is also non-null, by the validate
                // rule.
                return Arrays.asList(forward.getOligo().getName(), reverse.getOligo().getName(), probe.getOligo().getName()).toString();
            } else {
                // The probe-without-forward case implies no reverse either, so only the probe is
                // named.
                return Arrays.asList(probe.getOligo().getName()).toString();
            }
        } else {
            if(forward != null) {
                if(reverse != null) {
                    return Arrays.asList(forward.getOligo().getName(), reverse.getOligo().getName()).toString();
                } else {
                    return Arrays.asList(forward.getOligo().getName()).toString();
                }
            } else {
                // Throws NullPointerException if all three oligos are null, which validate allows.
                return Arrays.asList(reverse.getOligo().getName()).toString();
            }
        }
    }
}
