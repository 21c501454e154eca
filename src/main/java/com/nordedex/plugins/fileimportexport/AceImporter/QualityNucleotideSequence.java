/*
 * A nucleotide sequence that also carries one integer quality per base; ContigParser uses it for a
 * consensus that has qualities other than the default. It reports qualities through the
 * graph-sequence interface but has no chromatogram data, so the chromatogram methods throw or
 * report none. Qualities are saved to XML as a space-separated "qualities" element and read back
 * with getQualities.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class QualityNucleotideSequence extends DefaultNucleotideSequence implements NucleotideGraphSequenceDocument {
    private List<Integer> qualities;

    /**
     * This constructor takes no arguments and is used to restore the object from XML; qualities
     * stays null until fromXML runs.
     */
    public QualityNucleotideSequence() {
    }

    QualityNucleotideSequence(String name, String description, CharSequence sequenceString, Date modification, List<Integer> qualities) {
        super(name, description, sequenceString, modification);
        // One quality per base is required; for example, 10 bases with 9 values throws.
        if(qualities.size() != sequenceString.length()) {
            throw new IllegalArgumentException("There are " + qualities.size() + " qualitiy values and " + sequenceString.length() + " bases");
        }
        this.qualities = qualities;
    }
    
    @Override
    public Element toXML() {
        Element result = super.toXML();
        // The element is added after the parent's content, and fromXML reads it back after
        // super.fromXML has run.
        Utils.addTextElement(result, "qualities", StringUtilities.join(" ", qualities));
        return result;
    }
    
    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        qualities = getQualities(element.getChildText("qualities"));
    }
    
    
    static List<Integer> getQualities(String qualityString) {
        // Splits on runs of whitespace. An empty string, or one with leading whitespace, yields an
        // empty token that fails to parse, so the result is an empty list.
        String[] qualitiesStrings = qualityString.split("\\s+");
        List<Integer> qualities = new ArrayList<Integer>();
        for(String qualityString2 : qualitiesStrings) {
            try {
                qualities.add(Integer.parseInt(qualityString2));
            } catch(NumberFormatException e) {
                // A single bad token discards all values instead of keeping a partial list.
                return Collections.emptyList();
            }
        }
        return qualities;
    }

    @Override
    public int getChromatogramValue(int seriesNumber, int position) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException("This sequence has no graph values");
    }

    @Override
    public boolean hasChromatogramValues(int seriesNumber) {
        return false;
    }

    @Override
    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException("This sequence has no graph positions");
    }

    @Override
    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    @Override
    public int getSequenceQuality(int sequencePosition) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // With an empty list no position is valid; otherwise get throws IndexOutOfBoundsException
        // for positions outside 0 to size-1.
        if(qualities.isEmpty()) {
            throw new UnsupportedOperationException("This sequence has no quality values");
        }
        return qualities.get(sequencePosition);
    }

    @Override
    public boolean hasSequenceQualities() {
        return !qualities.isEmpty();
    }

    @Override
    public int getChromatogramLength() {
        return 0;
    }
}
