/*
 * Wraps an existing Sequence so that it reports a different Taxon. Every other call, including
 * attribute reads and writes, is passed straight through to the wrapped sequence.
 */
package com.nordedex.plugins.clustal;

import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.taxa.Taxon;

public class ClustalOperation$SequenceWithOverridenTaxon implements Sequence  {
    private final Sequence sequence;
    /**
     * Returned by getTaxon in place of the wrapped sequence's own taxon.
     */
    private final Taxon taxon;

    public ClustalOperation$SequenceWithOverridenTaxon(Sequence sequence, Taxon taxon)   {
        this.sequence = sequence;
        this.taxon = taxon;
    }

    public Taxon getTaxon()                 { return taxon; }
    public Object getAttribute(String s)    { return sequence.getAttribute(s);  }
    public Map getAttributeMap()            { return sequence.getAttributeMap(); }
    public Set getAttributeNames()          { return sequence.getAttributeNames(); }
    public void removeAttribute(String s)   { sequence.removeAttribute(s); }
    /**
     * Attribute changes go to the wrapped sequence, so they are also visible through that sequence
     * directly.
     */
    public void setAttribute(String s, Object o) { sequence.setAttribute(s, o); }
    /**
     * Compares the wrapped sequences, so the argument must be another instance of this class or
     * the cast throws ClassCastException.
     */
    public int compareTo(Object o)         { return sequence.compareTo(((ClustalOperation$SequenceWithOverridenTaxon)o).sequence); }
    public int getLength()                 { return sequence.getLength(); }
    public SequenceType getSequenceType()  { return sequence.getSequenceType(); }
    public State getState(int i)           { return sequence.getState(i); }
    public byte[] getStateIndices()        { return sequence.getStateIndices(); }
    public State[] getStates()             { return sequence.getStates(); }
    public String getString()              { return sequence.getString(); }
}
