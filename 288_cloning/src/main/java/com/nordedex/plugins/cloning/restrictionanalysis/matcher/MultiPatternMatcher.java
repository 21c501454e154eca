/*
 * Runs several restriction patterns through one combined automaton so a single pass over a
 * sequence can report which of them match. Each combined state is a StateVector holding one byte
 * per pattern. That byte is the current state of the pattern's own SitePattern automaton. The
 * constructor removes duplicate patterns and builds one finder per remaining pattern. create then
 * calls buildStates, which explores every reachable vector through advance. Each resulting state
 * records, through matchingPatterns, the patterns whose finders are in a matching state.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.matcher;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.plugins.cloning.restrictionanalysis.MatchDirection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;

/**
 * Matches several restriction patterns at once; each state holds the current state of every single-pattern finder.
 */
public final class MultiPatternMatcher extends PatternFinder {
    // the patterns we are searching for
    private final List<RestrictionPattern> patterns = new LinkedList<RestrictionPattern>();
    // the number of patterns
    private final int patternCount;

    // finders for the individual patterns we are trying to match
    private SitePattern[] finders;
    /**
     * @param patterns set of restriction patterns we are trying to match
     */
    private MultiPatternMatcher(Collection<RestrictionPattern> patterns) {
        // The HashSet is only used to test membership; the list keeps the order in which each
        // pattern first appears. For example, [A, B, A] becomes [A, B] with patternCount 2, and
        // finders[i] lines up with the i-th pattern in that order.
        Set<RestrictionPattern> patternSet = new HashSet<RestrictionPattern>();
        for(RestrictionPattern pattern : patterns) {
            if(!patternSet.contains(pattern)) {
                this.patterns.add(pattern);
                patternSet.add(pattern);
            }
        }
        this.patternCount = this.patterns.size();

        finders = new SitePattern[patternCount];

        int index = 0;
        int totalStateCount = 0;
        for(RestrictionPattern p : this.patterns) {
            // SitePattern.create builds that pattern's whole automaton at once, so getStateCount
            // is already final here.
            finders[index] = SitePattern.create(p);
            totalStateCount = Math.max(totalStateCount, finders[index].getStateCount());
            index++;
        }
    }

    public static MultiPatternMatcher create(Collection<RestrictionPattern> patterns) {
        MultiPatternMatcher result = new MultiPatternMatcher(patterns);
        // buildStates has to wait until the constructor has filled finders, because initialStates
        // and advance read them.
        result.buildStates();
        return result;
    }

    protected List<RestrictionPattern> matchingPatterns(StateVector state) {
        List<RestrictionPattern> matches = new LinkedList<RestrictionPattern>();

        int index = 0;
        for(RestrictionPattern pattern : patterns) {
            // Vector slot i belongs to the i-th pattern. The unsigned read turns a state index
            // that was stored as a negative byte back into its real value.
            if(!finders[index].getMatchInfo(state.getUnsignedByte(index)).equals(MatchDirection.none)) matches.add(pattern);
            index++;
        }

        // Returns the shared empty list when there is no match, rather than a fresh empty one.
        return matches.isEmpty() ? Collections.<RestrictionPattern>emptyList() : matches;
    }

    protected StateVector advance(StateVector state, NucleotideState nucleotideState) {
        StateVector result = new StateVector(state.size());
        for(int i=0; i<patternCount; i++) {
            // Every finder steps independently on the same nucleotide, and the new vector is the
            // same size as the old one.
            result.setByte(i, (byte)finders[i].nextState(state.getUnsignedByte(i), nucleotideState));
        }

        return result;
    }

    protected StateVector initialStates() {
        StateVector result = new StateVector(patternCount);
        for(int i=0; i<patternCount; i++) {
            // startState is 0 for every finder, so the initial vector is all zeros.
            result.setByte(i, (byte)finders[i].startState());
        }

        return result;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    protected Object initialSignature() {
        // Vectors are compared by content, so two equal vectors found by different paths collapse
        // into one combined state.
        return initialStates();
    }

    @Override
    protected Object advance(Object state, NucleotideState nucleotideState) {
        return advance((StateVector)state, nucleotideState);
    }

    @Override
    protected Object matchInfoOf(Object state) {
        return matchingPatterns((StateVector)state);
    }

}
