/*
 * A nucleotide sequence document that also carries chromatogram data: trace values per channel,
 * trace positions for residues, per-residue qualities and leading and trailing gap lengths.
 * Sequence text and metadata live in the parent class, while the graph is held in one field built
 * by createImmutableGraph from whatever graph the caller supplies. Every chromatogram getter
 * forwards to that field. toXML and fromXML add and read a child element that holds the graph.
 * Setters keep the sequence length equal to the graph's sequence length, and the static
 * checkChromatogramValidity probes a document's graph bounds and position order, reporting any
 * breach as IllegalArgumentException.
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

/**
 * This class implements the Editable Nucleotide Graph Sequence Document interface
 *
 */
public class DefaultNucleotideGraphSequence extends DefaultNucleotideSequence implements ChromatogramDocument, EditableNucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

    /**
     * Graph built by createImmutableGraph, which all chromatogram getters delegate to. It stays
     * null after the no-argument constructor until fromXML finds a graph element, and until then
     * those getters throw NullPointerException.
     */
    ExtendedNucleotideGraph immutableGraph;
    
    /**
     * Constructor for XML deserialization only
     */
    public DefaultNucleotideGraphSequence() {}

    /**
     * Creates a new Nucleotide Graph sequence document that is a copy of the specified document.
     *
     * @param document A NucleotideGraphSequenceDocument from which data for this document will be copied.
     */
    public DefaultNucleotideGraphSequence(NucleotideGraphSequenceDocument document, Date creationDate) {
        super(document, creationDate);

        // The source document is itself used as the graph to copy, so its chromatogram data is
        // taken along with its sequence.
        this.immutableGraph = createImmutableGraph(document);
    }

    /**
     * Creates a new Nucleotide Graph sequence document with the given parameters.
     *
     * @param name The name of the sequence.
     * @param description The description of the sequence.
     * @param charSequence The sequence itself. Its length must match the graph's sequence length.
     * @param creationDate When the data was imported or created.
     */
    public DefaultNucleotideGraphSequence(String name, String description, CharSequence charSequence, Date creationDate, NucleotideGraph graph) {
        this(name, description, charSequence, creationDate, graph, null);
    }

    public DefaultNucleotideGraphSequence(String name, String description, CharSequence charSequence,
                                          Date creationDate, NucleotideGraph graph, URN urn) {
        super(name, description, charSequence, creationDate, urn);

        // The parent constructor has already run, but a mismatch still aborts construction. For
        // example, a 4-character sequence with a graph of length 5 throws, and the message reports
        // both numbers.
        if(charSequence.length() != graph.getSequenceLength()) {
            throw new IllegalArgumentException("charSequence.length()="+charSequence.length()+" " +
                    "graph.getSequenceLength()="+graph.getSequenceLength());
        }

        this.immutableGraph = createImmutableGraph(graph);
    }

    /** Key used to store the graph properties document XML. */
    private static final String GRAPH_PROPERTIES_KEY = "graphProperties";

    @Override
    public Element toXML() {
        Element rootElement = super.toXML();
        // A document that never received a graph is written without the graph element, which
        // fromXML then tolerates.
        if(immutableGraph != null) {
            Element graphProperties = new Element(GRAPH_PROPERTIES_KEY);
            SequencePropertiesStorage.storeGraph(graphProperties, immutableGraph);

            rootElement.addContent(graphProperties);
        }

        return rootElement;
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        Element graphPropertiesDocumentElement = rootElement.getChild(GRAPH_PROPERTIES_KEY);
        // When the element is absent the current graph field is left unchanged rather than
        // cleared.
        if(graphPropertiesDocumentElement != null) {
            this.immutableGraph = SequencePropertiesStorage.loadGraph(graphPropertiesDocumentElement, null);
        }
        super.fromXML(rootElement);
    }

    public int getChromatogramLength() {
        return immutableGraph.getChromatogramLength();
    }

    public boolean hasChromatogramValues(int channel) {
        return immutableGraph.hasChromatogramValues(channel);
    }

    public int getChromatogramValue(int channel, int position) {
        return immutableGraph.getChromatogramValue(channel, position);
    }

    public boolean hasChromatogramPositionsForResidues() {
        return immutableGraph.hasChromatogramPositionsForResidues();
    }

    public int getChromatogramPositionForResidue(int residueIndex) {
        return immutableGraph.getChromatogramPositionForResidue(residueIndex);
    }

    public boolean hasSequenceQualities() {
        return immutableGraph.hasSequenceQualities();
    }

    public int getSequenceQuality(int residueIndex) {
        return immutableGraph.getSequenceQuality(residueIndex);
    }

    public int getLeadingGapsLength() {
        // Goes through the static helper instead of calling the field directly, so a null graph
        // yields 0 here instead of an exception.
        return leadingGapsOf(immutableGraph);
    }

    public int getTrailingGapsLength() {
        return trailingGapsOf(immutableGraph);
    }

    /**
     * Graphs that are not ExtendedNucleotideGraph count as having no gaps, and null also gives 0
     * because instanceof is false for null.
     */
    private static int leadingGapsOf(NucleotideGraph graph) {
        return (graph instanceof ExtendedNucleotideGraph) ? ((ExtendedNucleotideGraph)graph).getLeadingGapsLength() : 0;
    }

    private static int trailingGapsOf(NucleotideGraph graph) {
        return (graph instanceof ExtendedNucleotideGraph) ? ((ExtendedNucleotideGraph)graph).getTrailingGapsLength() : 0;
    }

    /**
     * Checks whether the supplied chromatogram contains valid data.
     *
     * @param doc The chromatogram to check
     * @throws IllegalArgumentException if the supplied chromatogram does not pass the checks
     */
    public static void checkChromatogramValidity(NucleotideGraphSequenceDocument doc) throws IllegalArgumentException {
        SequenceCharSequence validGeneiousSequence = doc.getCharSequence();
        int nberOfBases = validGeneiousSequence.length();

        int leadingGaps = leadingGapsOf(doc);
        int trailingGaps = trailingGapsOf(doc);

        // A length mismatch is rejected only when the graph has per-residue data, because only
        // qualities and positions are indexed by residue. A document with trace values alone may
        // differ in length.
        if (nberOfBases != doc.getSequenceLength() && (doc.hasSequenceQualities() || doc.hasChromatogramPositionsForResidues())) {
            throw new IllegalArgumentException(nberOfBases+" != "+doc.getSequenceLength()+": "+doc);
        }

        // Check chromatogram peak values
        int dataLength = doc.getChromatogramLength();
        // Checks channels 0 to 3. For each channel that is present, reads at both ends must
        // succeed, and reads at -1 and at dataLength must throw IndexOutOfBoundsException. With
        // dataLength 100, indices 0 and 99 are read and -1 and 100 must throw. The
        // IllegalArgumentException raised inside each try is not caught there, because only
        // IndexOutOfBoundsException is.
        for(int i=0; i<4; i++) {
            if (doc.hasChromatogramValues(i)) {
                if (dataLength > 0) {
                    // graph should have values down to the last base position
                    doc.getChromatogramValue(i, 0);
                    doc.getChromatogramValue(i, dataLength - 1);
                }
                try {
                    doc.getChromatogramValue(i, -1);
                    throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramValue("+i+", -1): " + doc);
                } catch (IndexOutOfBoundsException e) {
                    // Ok
                }
                try {
                    doc.getChromatogramValue(i, dataLength);
                    throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramValue("+i+", "+dataLength+"): "+doc);
                } catch (IndexOutOfBoundsException e) {
                    // Ok
                }
            }
        }
        // This outer try turns any UnsupportedOperationException from the probes below into
        // IllegalArgumentException, so callers see one exception type.
        try {
            if (doc.hasChromatogramPositionsForResidues()) {
                if (nberOfBases > 0) {
                    // graph should have values (maybe Integer.MIN_VALUE) down to the last base position.
                    doc.getChromatogramPositionForResidue(0);
                    doc.getChromatogramPositionForResidue(nberOfBases - 1);
                }
                // Index too low
                try {
                    doc.getChromatogramPositionForResidue(-1);
                    throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramPositionForResidue(-1): " + doc);
                } catch (IndexOutOfBoundsException e) {
                    // Ok
                }
                try {
                    doc.getChromatogramPositionForResidue(nberOfBases);
                    throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramValue(" + nberOfBases + "): " + doc);
                } catch (IndexOutOfBoundsException e) {
                    // Ok
                }
            }
            if (doc.hasSequenceQualities()) {
                if (nberOfBases > 0) {
                    // graph should have values (maybe Integer.MIN_VALUE) down to the last base position.
                    doc.getSequenceQuality(0);
                    doc.getSequenceQuality(nberOfBases - 1);
                }
                // Out-of-range index checks only run during tests.
                if(TestGeneious.isRunningTest()) {
                    try {
                        doc.getSequenceQuality(-1);
                        throw new IllegalArgumentException("Graph didn't throw exception for getSequenceQuality(-1): " + doc);
                    } catch (IndexOutOfBoundsException e) {
                        // Ok
                    }
                    try {
                        doc.getSequenceQuality(nberOfBases);
                        throw new IllegalArgumentException("Graph didn't throw exception for getSequenceQuality(" + nberOfBases + "): " + doc);
                    } catch (IndexOutOfBoundsException e) {
                        // Ok
                    }
                }
            }

            // Check the graph positions
            if (doc.hasChromatogramPositionsForResidues()) {
                int previousGraphPosition = 0;
                // Only residues between the leading and trailing gaps are checked. With 10 bases,
                // 2 leading and 3 trailing gaps, indices 2 to 6 are visited.
                for(int i=leadingGaps; i<nberOfBases - trailingGaps; i++) {
                    int pos;
                    try {
                        pos = doc.getChromatogramPositionForResidue(i);
                    } catch (IndexOutOfBoundsException e) {
                        throw new IllegalArgumentException(e);
                    } catch (UnsupportedOperationException e) {
                        throw new IllegalArgumentException(e);
                    }
                    // A gap character must map to Integer.MIN_VALUE. Gap residues also leave
                    // previousGraphPosition untouched, so the ordering check skips over them.
                    if (validGeneiousSequence.charAt(i) == '-') {
                        if (pos != Integer.MIN_VALUE) {
                            throw new IllegalArgumentException("Chromatogram contains invalid position data for gap character at index " + i + " value=" + pos);
                        }
                    } else {
                        // Position 0 is always accepted, even when dataLength is 0. Otherwise a
                        // position must lie in [0, dataLength): with dataLength 50, 49 passes and
                        // 50 fails.
                        if (pos != 0 && (pos < 0 || pos >= dataLength)) {
                            throw new IllegalArgumentException("Chromatogram contains invalid data. The graph position of base call " + i + " is not within the range of the graph " + "(0->" + dataLength + ", position=" + pos + ")");
                        }
                        // Positions must not decrease, and equal neighbours are allowed. The
                        // comparison starts from 0, so the first checked base has no lower bound
                        // beyond that.
                        if (pos < previousGraphPosition) {
                            throw new IllegalArgumentException("Chromatogram contains invalid data. The graph position of base call " + i + " is less than the previous base call (position=" + pos + ", previous=" + previousGraphPosition + ")");
                        }
                        previousGraphPosition = pos;
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Final so subclasses cannot bypass the length guard. Changing the length requires
     * setSequenceAndAnnotationsAndGraph, which replaces the graph at the same time.
     */
    @Override
    public final void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        if(sequence.length() != this.getSequenceLength()) {
            throw new IllegalArgumentException("Can't change sequence length without updating graph for "+this.getClass());
        }
        super.setSequenceAndAnnotations(sequence, annotations);
    }

    @Override
    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph) {
        // Calls the parent setter directly because the override above would reject a new length.
        // The sequence and graph are stored before any check, so when a check below throws, the
        // document already holds them.
        super.setSequenceAndAnnotations(sequence, annotations);
        this.immutableGraph = createImmutableGraph(graph);
        if (graph.getSequenceLength() != sequence.length()) {
            SequenceCharSequence s = SequenceCharSequence.valueOf(sequence);
            // The message includes at most the first 1000 characters of the sequence to keep it
            // bounded for long reads.
            throw new IllegalArgumentException("charSequence and graph length are not identical (" +
                    sequence.length()+"!="+graph.getSequenceLength()+") " +
                    "for " +
                    "" +
                    s.getInternalSequenceLength() +
                    " graph="+graph.getClass()+
                    " graphGaps="+leadingGapsOf(graph)+"/"+trailingGapsOf(graph)+
                    " sequence="+s.subSequence(0, Math.min(sequence.length(), 1000)).toString());
        }
        // Validates the document as a whole, combining the new sequence with the new graph.
        checkChromatogramValidity(this);
    }

    public ExtendedNucleotideGraph getImmutableGraph() {
        // Returns the held graph itself, and may be null for a document that was deserialized
        // without graph data.
        return immutableGraph;
    }

    static ExtendedNucleotideGraph createImmutableGraph(NucleotideGraph graph) {
        // The cast throws ClassCastException if the factory's result is not an
        // ExtendedNucleotideGraph, so every stored graph has gap lengths available.
        return (ExtendedNucleotideGraph) DefaultNucleotideGraph.createNucleotideGraph(graph);
    }

}
