package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.utilities.CodonSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Records a result of an annotation
 */
public class AnnotationResult {

    /**
     * The key, possibly containing multiple values (.split(";")) indicating that a sequence was found
     * matching multiple reference sequences.
     */
    public final String key;

    /**
     * The names this result is counted under, taken from the key.
     */
    public final List<String> names;

    /**
     * Optional detail of this result, may be null.
     */
    public final CodonSequence detail;

    /**
     * Optionally weight this result if partial importance is to be attributed to it.
     * Used for dealing with ambiguous results.
     */
    public final double weight;


    /**
     * Create an AnnotationResult from a result returned by the annotation database.
     * @param key          A key indicating the name(s) of the matched entity(ies), possibly containing a
     *                     combination of multiple values (.split(";")) indicating the found sequence matched multiple
     *                     reference sequences.
     * @param detail       Optional detail of this result, may be null.
     * @param ambiguousGeneHandling  What to do what more than one result has been returned.
     * 
     */
    public AnnotationResult(String key, CodonSequence detail, NextgenBiologicsAnnotatorOptions.AmbiguousGeneHandling ambiguousGeneHandling)
    {
        this.detail = detail;
        this.key = key;
        // A key without ";", no chosen handling, or GroupAll is counted once under the whole key
        // at full weight.
        if(!key.contains(";") || ambiguousGeneHandling == null || ambiguousGeneHandling == NextgenBiologicsAnnotatorOptions.AmbiguousGeneHandling.GroupAll)
        {
            this.names = Collections.singletonList(key);
            this.weight = 1;
        }
        else if(ambiguousGeneHandling == NextgenBiologicsAnnotatorOptions.AmbiguousGeneHandling.PartialFrequency)
        {
            // Each part of the key gets an equal share, so "A;B;C" gives three names at weight 1/3
            // each, summing to 1.
            names = Arrays.asList(key.split(";"));
            weight = 1.0 / names.size();
        }
        else // any other handling
        {
            // Any other handling counts the ambiguous result once under "Unknown" at full weight.
            this.names = Collections.singletonList("Unknown");
            this.weight = 1;
        }
    }
    public boolean isUnresolved()
    {
        return isBlank() || matchesSummary();
    }

    public boolean matchesSummary() 
    {
        return NextgenBiologicsSummary.isSummaryKey(key);
    }

    public boolean isBlank() 
    {
        return key.isEmpty();
    }

    /**
     * These constants pass null handling, so their key is their only name, at weight 1.
     */
    public static final AnnotationResult NOT_FOUND = new AnnotationResult("! Not Found", null, null);
    public static final AnnotationResult ENTIRE_CHAIN_NOT_FOUND = new AnnotationResult("! Entire Chain Not Found", null, null);


    /**
     * The field order must match the reading constructor: key, weight, name count, names, a
     * presence flag, then the detail.
     */
    public void writeTo(GeneiousObjectOutputStream output) throws IOException 
    {
        output.writeUTF(key);
        output.writeDouble(weight);
        output.writeInt(names.size());
        for (String name : names)
        {
            output.writeUTF(name);
        }
        output.writeBoolean(detail != null);
        if(detail != null)
        {
            detail.write(output);
        }
    }

    /**
     * Reads in the order writeTo wrote; names are taken as stored, not derived again from the key.
     */
    public AnnotationResult(GeneiousObjectInputStream input) throws IOException 
    {
        key = input.readUTF();
        weight = input.readDouble();
        int nn = input.readInt();
        if(nn == 0)
        {
            names = Collections.emptyList();
        }
        else if(nn == 1)
        {
            names = Collections.singletonList(input.readUTF());
        }
        else
        {
            names = new ArrayList<>(nn);
            for(int i = 0; i < nn; i++)
            {
                names.add(input.readUTF());
            }
        }
        detail = input.readBoolean() ? CodonSequence.read(input) : null;
    }

    @Override
    public boolean equals(Object o) 
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnnotationResult that = (AnnotationResult) o;
        // Weights compare with Double.compare, so 0.0 and -0.0 differ and NaN equals NaN.
        return Double.compare(that.weight, weight) == 0 &&
                Objects.equals(names, that.names) &&
                Objects.equals(detail, that.detail) &&
                Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(names, detail, key, weight);
    }
}
