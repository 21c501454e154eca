/*
 * Tallies how often each of the 64 codons occurs, gives codon frequencies overall or within each
 * amino acid, and can record which positions each codon came from. PositionalCounts feeds one
 * codon sequence at a time into a running total and into one counter per codon slot. Each sequence
 * is tagged with its position, so that after merge the total holds, per codon, the list of
 * positions where that codon appeared. Amino-acid totals are cached per genetic code and cleared
 * by every count or merge.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.utilities.CodonSequence;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;

public class CodonCounts
{
   
    
    public static final int CODON_COUNT = 64;
    public static class PositionalCounts
    {
        /**
         * Accumulates whole sequences, with position lists when add2 gets a non-negative position.
         */
        CodonCounts total = new CodonCounts();
        CodonCounts[] perPosition;

        public PositionalCounts(int count)
        {
            perPosition = new CodonCounts[count];
            for(int  i  = 0; i  < count; i++) perPosition[i] = new CodonCounts();
        }

        public void add2(CodonSequence codonCounts, int position)
        {
            // Add to total.
            CodonCounts all = new CodonCounts();
            all.countAll(codonCounts);
            if(position >= 0)
            {
                // Tagging the temporary counter makes merge append this position to the list of
                // each codon present in the sequence.
                all.setPosition(position);
            }
            total.merge(all);

            // Add to per-position counts
            int[] indexList = codonCounts.getCodonIndices();
            // Every sequence must have exactly as many codons as there are per-position counters;
            // otherwise this throws, after the total has already been updated.
            if(indexList.length != perPosition.length) throw new IllegalArgumentException();
            for (int i = 0; i < indexList.length; i++) 
            {
                perPosition[i].countIndex(indexList[i]);
            }
        }
    }
    
    private int[] counts = new int[CODON_COUNT];
    private int total;
    /**
     * Null means the amino-acid cache is stale and is rebuilt on the next getFrequency.
     */
    private int[] aminoCounts = null;
    private GeneticCode geneticCode = null;
    /**
     * -1 means untagged; merge treats a non-negative value as the position to record.
     */
    private int position = -1;
    /**
     * Stays null until a merge brings in a position or position lists; after that there is one
     * slot per codon.
     */
    private IntList.Array[] indexLists = null;


    public CodonCounts()
    {
    }


    public void countCodon(String codon)
    {
        CodonState state = Codons.getState(codon);
        countIndex(state != null ? state.getIndex() : -1);
    }
    
    private void countIndex(int index)
    {
        // Indices outside 0..63, including the -1 countCodon uses for an unrecognised codon, are
        // ignored and not added to total.
        if(index >= 0 && index < counts.length)
        {
            counts[index]++;
            total++;
        }
        aminoCounts = null;
    }

    /**
     * Adds other's counts and total into this one. For each codon present in other, it also
     * appends other's position, or failing that other's lists, to that codon's position list.
     */
    public void merge(CodonCounts other)
    {
        if(indexLists == null && (other.position >= 0 || other.indexLists != null))
        {
            indexLists = new IntList.Array[counts.length];
        }
        for(int i  = 0; i < counts.length; i++)
        {
            if(other.counts[i] > 0)
            {
                if(indexLists != null && indexLists[i] == null)
                {
                    indexLists[i] = new IntList.Array(1);
                }
                if(other.position >= 0)
                {
                    indexLists[i].add(other.position);
                }
                else if(other.indexLists != null)
                {
                    indexLists[i].addAll(other.indexLists[i]);
                }
                counts[i] += other.counts[i];
            }
        }
        total += other.total;
        aminoCounts = null;    
    }

    public void countAll(CodonSequence codonCounts) 
    {
        int[] indexList = codonCounts.getCodonIndices();
        for (int i : indexList)
        {
            countIndex(i);
        }   
        
    }
    
    public IntList getIndexList(int codonIndex)
    {
        if(indexLists != null && indexLists[codonIndex] != null)
        {
            return indexLists[codonIndex];
        }

        return IntList.EMPTY;
    }

    private void computeAminoCounts(GeneticCode code) 
    {
        geneticCode = code;
        aminoCounts = new int[AminoAcids.getStateCount()];
        for(int i  =  0; i < counts.length; i++)
        {
            // Sums codon counts by the amino acid each codon translates to under the given code.
            AminoAcidState translation = code.getTranslation(Codons.getState(i));
            aminoCounts[translation.getIndex()] += counts[i]; 
        }
        
    }

    public int getCount(int index) 
    {
        return counts[index];
    }
    /**
     * @param code          The genetic code   
     * @param index         The codon index     
     * @return              The fraction of the codons translating to the same amino acid that are this codon.
     */
    public double getFrequency(GeneticCode code, int index) 
    {
        if(aminoCounts == null || code != geneticCode)
        {
            computeAminoCounts(code);
        }
        AminoAcidState translation = code.getTranslation(Codons.getState(index));
        int si = translation.getIndex();
        int total = aminoCounts[si];
        if(total > 0)
        {
            return ((double)counts[index]) / ((double)total);
        }
        return 0.0;
    }

    public int getTotal()
    {
        return total;
    }

    /**
     * Share of all valid counted codons, e.g. 5 of 20 gives 0.25; 0 when nothing has been counted.
     */
    public double getCodonFrequency(int codonIndex)
    {
        if(total > 0)
        {
            return ((double)counts[codonIndex]) / ((double)total);
        }
        return 0;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }
}
