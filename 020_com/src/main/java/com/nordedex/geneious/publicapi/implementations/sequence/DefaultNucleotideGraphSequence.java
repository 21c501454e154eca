/*
 * Nucleotide sequence that also carries a chromatogram graph with per-residue qualities and trace
 * positions. The graph is held in one field built through createImmutableGraph, and each
 * chromatogram, quality and gap query forwards to it, while the sequence text stays in the
 * superclass. The six-argument constructor and setSequenceAndAnnotationsAndGraph require the
 * sequence and graph lengths to agree. The static checkChromatogramValidity probes any
 * graph-bearing document for bounds and ordering rules and throws IllegalArgumentException on the
 * first breach. XML round trips add a graphProperties child to the superclass element.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ChromatogramDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DefaultNucleotideGraphSequence extends DefaultNucleotideSequence implements ChromatogramDocument, EditableNucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

    /**
     * Null after the no-argument constructor until fromXML finds a graphProperties child or
     * setSequenceAndAnnotationsAndGraph runs. While it is null the chromatogram and quality
     * getters throw NullPointerException, but the gap lengths report 0 because null fails the
     * instanceof test.
     */
    ExtendedNucleotideGraph imutableGraph;

    public DefaultNucleotideGraphSequence() {
        // to allow for reflection-based XML serialisation
    }

    public DefaultNucleotideGraphSequence(NucleotideGraphSequenceDocument sequence, Date creationDate) {
        super(sequence, creationDate);
        // Unlike the six-argument constructor, this path does not compare the sequence length with
        // the graph's.
        imutableGraph = createImmutableGraph(sequence);
    }

    public DefaultNucleotideGraphSequence(String name, String description, CharSequence sequence, Date creationDate, NucleotideGraph graph) {
        this(name, description, sequence, creationDate, graph, null);
    }

    public DefaultNucleotideGraphSequence(String name, String description, CharSequence sequence, Date creationDate, NucleotideGraph graph, URN urn) {
        super(name, description, sequence, creationDate, urn);
        // The superclass has already stored the sequence when this check runs, as Java requires
        // the super call first; for example, a 10-character sequence with a graph of length 9
        // throws here.
        if (sequence.length() != graph.getSequenceLength()) {
            throw new IllegalArgumentException("charSequence.length()=" + sequence.length() + " graph.getSequenceLength()=" + graph.getSequenceLength());
        }
        imutableGraph = createImmutableGraph(graph);
    }

    @Override
    public Element toXML() {
        Element doc = super.toXML();
        // Nothing is written without a graph, and fromXML then leaves the field unchanged.
        if(imutableGraph != null) {
            Element graphProperties = new Element("graphProperties");
            SequencePropertiesStorage.writeGraph(graphProperties, imutableGraph);
            doc.addContent(graphProperties);
        }
        return doc;
    }

    /**
     * Form this object based on XML.
     *
     * @param element element of xml.
     */
    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        Element graphProperties = element.getChild("graphProperties");
        if(graphProperties != null) {
            // The graph is read before super.fromXML; without a graphProperties child the field
            // keeps whatever it held before.
            imutableGraph = SequencePropertiesStorage.readGraph(graphProperties, null);
        }
        super.fromXML(element);
    }


    public int getChromatogramLength() {
        return imutableGraph.getChromatogramLength();
    }

    public boolean hasChromatogramValues(int trace) {
        return imutableGraph.hasChromatogramValues(trace);
    }

    public int getChromatogramValue(int trace, int position) {
        return imutableGraph.getChromatogramValue(trace, position);
    }

    public boolean hasChromatogramPositionsForResidues() {
        return imutableGraph.hasChromatogramPositionsForResidues();
    }

    public int getChromatogramPositionForResidue(int position) {
        return imutableGraph.getChromatogramPositionForResidue(position);
    }

    public boolean hasSequenceQualities() {
        return imutableGraph.hasSequenceQualities();
    }

    public int getSequenceQuality(int position) {
        return imutableGraph.getSequenceQuality(position);
    }

    public int getLeadingGapsLength() {
        return leadingGapsOf(imutableGraph);
    }

    public int getTrailingGapsLength() {
        return trailingGapsOf(imutableGraph);
    }

    /**
     * Graphs that are not an ExtendedNucleotideGraph, and null, count as having zero gaps.
     */
    private static int leadingGapsOf(NucleotideGraph graph) {
        return (graph instanceof ExtendedNucleotideGraph) ? ((ExtendedNucleotideGraph) graph).getLeadingGapsLength() : 0;
    }

    private static int trailingGapsOf(NucleotideGraph graph) {
        return (graph instanceof ExtendedNucleotideGraph) ? ((ExtendedNucleotideGraph) graph).getTrailingGapsLength() : 0;
    }

    /**
     * Probes the document only through its public getters, so it checks whatever those getters
     * report. Each rule breach throws IllegalArgumentException, and errors from the in-range
     * probes propagate as thrown.
     */
    public static void checkChromatogramValidity(NucleotideGraphSequenceDocument graph) throws IllegalArgumentException {
        SequenceCharSequence ch = graph.getCharSequence();
        int length = ch.length();
        int leadingGaps = leadingGapsOf(graph);
        int trailingGaps = trailingGapsOf(graph);

        // A length mismatch is tolerated only when the graph has neither qualities nor residue
        // positions, which are both indexed by residue.
        if(length != graph.getSequenceLength() && (graph.hasSequenceQualities() || graph.hasChromatogramPositionsForResidues())) {
            throw new IllegalArgumentException(length + " != " + graph.getSequenceLength() + ": "+graph);
        }
        int length2 = graph.getChromatogramLength();
        // Traces 0 to 3 are checked. For each present trace the first and last values must be
        // readable, and indices -1 and length2 must throw IndexOutOfBoundsException. The
        // IllegalArgumentException thrown inside each try is not caught by the
        // IndexOutOfBoundsException handler, so it escapes.
        for (int t = 0; t < 4; t++) {
            if (graph.hasChromatogramValues(t)) {
                if (length2 > 0) {
                    graph.getChromatogramValue(t, 0);
                    graph.getChromatogramValue(t, length2 - 1);
                }
                try {
                    graph.getChromatogramValue(t, -1);
                    throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramValue(" + t + ", -1): " + graph);
                }
                catch (IndexOutOfBoundsException e) {/*valid*/}
                try {
                    graph.getChromatogramValue(t, length2);
                    throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramValue(" + t + ", " + length2 + "): " + graph);
                }
                catch (IndexOutOfBoundsException e) {/*valid*/}
            }
        }
        // UnsupportedOperationException from the residue-position and quality probes below is
        // rethrown as IllegalArgumentException.
        try {
            if(graph.hasChromatogramPositionsForResidues()) {
                if (length > 0) {
                    graph.getChromatogramPositionForResidue(0);
                    graph.getChromatogramPositionForResidue(length - 1);
                }
                try {
                    graph.getChromatogramPositionForResidue(-1);
                    throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramPositionForResidue(-1): " + graph);
                }
                catch (IndexOutOfBoundsException e) {/*valid*/}
                try {
                    graph.getChromatogramPositionForResidue(length);
                    throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramValue(" + length + "): " + graph);
                }
                catch (IndexOutOfBoundsException e) {/*valid*/}
            }
            if (graph.hasSequenceQualities()) {
                if (length > 0) {
                    graph.getSequenceQuality(0);
                    graph.getSequenceQuality(length - 1);
                }
                // The out-of-range quality probes run only while TestGeneious reports a test run;
                // otherwise only the end positions are read.
                if (TestGeneious.isRunningTest()) {
                    try {
                        graph.getSequenceQuality(-1);
                        throw new IllegalArgumentException("Graph didn't throw exception for getSequenceQuality(-1): "+graph);
                    }
                    catch (IndexOutOfBoundsException e) {/*valid*/}
                    try {
                        graph.getSequenceQuality(length);
                        throw new IllegalArgumentException("Graph didn't throw exception for getSequenceQuality(" + length + "): "+graph);
                    }
                    catch (IndexOutOfBoundsException e) {/*valid*/}
                }
            }
            if (graph.hasChromatogramPositionsForResidues()) {
                int lastPos = 0;
                // Positions are checked only between the leading and trailing gaps. A '-' must map
                // to Integer.MIN_VALUE, and any other residue must be 0 or lie in [0, length2) and
                // must not fall below the previous residue's position. Gap characters leave
                // lastPos unchanged. For example, with length2 = 100 the positions 5, 12, 12 pass,
                // but 12 followed by 7 fails, as does 100.
                for (int i = leadingGaps; i < length-trailingGaps; i++)
                {
                    int v;
                    try {
                        v = graph.getChromatogramPositionForResidue(i);
                    }
                    catch (IndexOutOfBoundsException e) {
                        throw new IllegalArgumentException(e);
                    }
                    catch (UnsupportedOperationException e) {
                        throw new IllegalArgumentException(e);
                    }

                    if (ch.charAt(i) == '-') {
                        if (v != Integer.MIN_VALUE) {
                            throw new IllegalArgumentException("Chromatogram contains invalid position data for gap character at index "+i+" value="+v);
                        }
                    } else {
                        // A value of 0 passes this range test even when the chromatogram is empty.
                        if ((v != 0) && (v < 0 || v >= length2)) {
                            throw new IllegalArgumentException("Chromatogram contains invalid data. The graph position of base call " + i + " is not within the range of the graph (0->" + length2 + ", position=" + v + ")");
                        }
                        if (v < lastPos) {
                            throw new IllegalArgumentException("Chromatogram contains invalid data. The graph position of base call " + i + " is less than the previous base call (position=" + v + ", previous=" + lastPos + ")");
                        }
                        lastPos = v;
                    }
                }
            }
        }
        catch (UnsupportedOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public final void setSequenceAndAnnotations(CharSequence charSequence, List<SequenceAnnotation> annotations) {
        // Only same-length replacements are allowed here because the graph is indexed by residue.
        // For example, a 500-residue sequence accepts a new 500-character sequence and rejects a
        // 499-character one; setSequenceAndAnnotationsAndGraph changes the length.
        if(charSequence.length() != getSequenceLength()) {
            throw new IllegalArgumentException("Can't change sequence length without updating graph for "+getClass());
        }
        super.setSequenceAndAnnotations(charSequence, annotations);
    }

    public void setSequenceAndAnnotationsAndGraph(CharSequence charSequence, List<SequenceAnnotation> annotations, NucleotideGraph graph) {
        // The sequence and graph are both stored before the checks because
        // checkChromatogramValidity(this) reads them back through this object's getters; if a
        // check fails, the new sequence and graph remain in place.
        super.setSequenceAndAnnotations(charSequence, annotations);
        this.imutableGraph = createImmutableGraph(graph);

        if (graph.getSequenceLength() != charSequence.length())
        {
            throw new IllegalArgumentException("charSequence and graph length are not identical (" + charSequence.length() + "!=" + graph.getSequenceLength() + ")");
        }
        checkChromatogramValidity(this);
    }

    /**
     * Returns the stored graph itself, or null if none has been set.
     */
    public ExtendedNucleotideGraph getImmutableGraph() {
        return imutableGraph;
    }

    /**
     * Builds the graph through DefaultNucleotideGraph.createNucleotideGraph and casts the result,
     * so a factory result that is not an ExtendedNucleotideGraph fails with ClassCastException.
     */
    static ExtendedNucleotideGraph createImmutableGraph(NucleotideGraph graph) {
        return (ExtendedNucleotideGraph) DefaultNucleotideGraph.createNucleotideGraph(graph);
    }

}
