/*
 * Gathers candidate oligos for primer testing, keyed by binding sequence, together with the oligo
 * tuples to evaluate. Both public constructors feed the private one. The list constructor indexes
 * every oligo into each of the three role maps and builds tuples either through
 * PrimerCombinationsIterable (PCR) or as one tuple per oligo and role. The three-value constructor
 * builds single-entry maps and one combined tuple. Getters then expose copies of the role maps,
 * plus the stored tuples and oligo list.
 */
package com.nordedex.plugins.primerDesign.testinginput;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.ExistingOligoOptionValue;
import com.nordedex.plugins.primerDesign.OligoType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrimerCombinations {

    private final Map<CharSequence, ExistingOligoOptionValue> forwards;
    private final Map<CharSequence, ExistingOligoOptionValue> reverses;
    private final Map<CharSequence, ExistingOligoOptionValue> probes;

    private final List<ExistingOligoOptionValue> oligos;

    private Iterable<OligoTuple> tuples;
    /**
     * Set from isPCR in the list constructor; in the three-value constructor it is true only when
     * forward and reverse are both non-null.
     */
    private final boolean complete;

    public PrimerCombinations(List<ExistingOligoOptionValue> oligos, boolean createForward, boolean createReverse, boolean createProbe, boolean isPCR) throws PrimerCombinationsIterable.NoMatchingOligosException {
        // Each role map is a separate index of the whole list, so forward, reverse and probe
        // candidates all hold every oligo.
        this(indexByName(oligos), indexByName(oligos), indexByName(oligos),
                createTuples(oligos, createForward, createReverse, createProbe, isPCR),
                oligos, isPCR);
    }

    private static Iterable<OligoTuple> createTuples(List<ExistingOligoOptionValue> oligos, boolean createForward, boolean createReverse, boolean createProbe, boolean isPCR) throws PrimerCombinationsIterable.NoMatchingOligosException {
        Iterable<OligoTuple> tuples;
        if(isPCR) {
            tuples = new PrimerCombinationsIterable(oligos, createForward, createReverse, createProbe);
        }
        else {
            // Outside PCR each tuple holds one oligo in one role. For oligos A (not a probe) and P
            // (a probe) with all flags set, the list becomes A/Forward, A/Reverse, P/Probe.
            tuples = new ArrayList<OligoTuple>();
            for (ExistingOligoOptionValue value : oligos) {
                if(createProbe && value.isProbe()) {
                    ((ArrayList<OligoTuple>)tuples).add(new OligoTuple(value, OligoType.Probe));                    
                }
                else{
                   // A probe-flagged oligo reaches here when createProbe is false; both checks
                   // below then reject it, so it yields no tuple.
                   if (createForward && !value.isProbe()) {
                        ((ArrayList<OligoTuple>) tuples).add(new OligoTuple(value, OligoType.Forward));
                    }
                    if (createReverse && !value.isProbe()) {
                        ((ArrayList<OligoTuple>) tuples).add(new OligoTuple(value, OligoType.Reverse));
                    }
                }
            }
        }
        // An empty result is only logged and is still returned; for the PCR iterable this check
        // opens one iterator just to peek.
        if(!tuples.iterator().hasNext()) {
            Logs.warning("No primer tuple created from candidates "+ StringUtilities.humanJoin(oligos));
        }
        return tuples;
    }

    public PrimerCombinations(ExistingOligoOptionValue forwardValue, ExistingOligoOptionValue reverseValue, ExistingOligoOptionValue probeValue) {
        // A null value gives an empty map for its role but still sits in the single tuple; a probe
        // alone, or a forward without a reverse, leaves the result incomplete.
        this(
                new LinkedHashMap<CharSequence, ExistingOligoOptionValue>(forwardValue == null ? Collections.<CharSequence, ExistingOligoOptionValue>emptyMap() : Collections.singletonMap(forwardValue.getBindingSequence2(), forwardValue)),
                new LinkedHashMap<CharSequence, ExistingOligoOptionValue>(reverseValue == null ? Collections.<CharSequence, ExistingOligoOptionValue>emptyMap() : Collections.singletonMap(reverseValue.getBindingSequence2(), reverseValue)),
                new LinkedHashMap<CharSequence, ExistingOligoOptionValue>(probeValue == null ? Collections.<CharSequence, ExistingOligoOptionValue>emptyMap() : Collections.singletonMap(probeValue.getBindingSequence2(), probeValue)),
                Collections.singletonList(new OligoTuple(forwardValue, reverseValue, probeValue)),
                new NullIgnoringList(forwardValue, reverseValue, probeValue),
                forwardValue != null && reverseValue != null
        );
    }

    private PrimerCombinations(Map<CharSequence, ExistingOligoOptionValue> forwards, Map<CharSequence, ExistingOligoOptionValue> reverses, Map<CharSequence, ExistingOligoOptionValue> probes, Iterable<OligoTuple> tuples, List<ExistingOligoOptionValue> oligos, boolean isPCR) {
        this.forwards = forwards;
        this.reverses = reverses;
        this.probes = probes;
        this.tuples = tuples;
        this.oligos = oligos;
        this.complete = isPCR;
    }

    private static LinkedHashMap<CharSequence, ExistingOligoOptionValue> indexByName(List<ExistingOligoOptionValue> oligos) {
        LinkedHashMap<CharSequence, ExistingOligoOptionValue> map = new LinkedHashMap<CharSequence, ExistingOligoOptionValue>();
        for (ExistingOligoOptionValue oligo : oligos) {
            // Keys are binding sequences; a later oligo with an equal sequence replaces the
            // earlier value while keeping the first insertion position.
            map.put(oligo.getBindingSequence2(), oligo);
        }
        return map;
    }

    /**
     * All oligos, even if they don't take part in any of the {@link #getTuples() tuples}
     * @return the oligos
     */
    public List<ExistingOligoOptionValue> getOligos() {
        // The stored list itself is returned, not a copy, so changes made through it reach this
        // object.
        return oligos;
    }

    public Iterable<OligoTuple> getTuples() {
        return tuples;
    }

    /**
     * @return the forward primer candidates
     */
    public List<ExistingOligoOptionValue> getForwards() {
        // Returns a fresh list in insertion order, so callers may change it without touching the
        // map.
        return new ArrayList<ExistingOligoOptionValue>(forwards.values());
    }

    /**
     * @return the reverse primer candidates
     */
    public List<ExistingOligoOptionValue> getReverses() {
        return new ArrayList<ExistingOligoOptionValue>(reverses.values());
    }

    /**
     * @return the probe candidates
     */
    public List<ExistingOligoOptionValue> getProbes() {
        return new ArrayList<ExistingOligoOptionValue>(probes.values());
    }

    public boolean isComplete() {
        return complete;
    }
}
