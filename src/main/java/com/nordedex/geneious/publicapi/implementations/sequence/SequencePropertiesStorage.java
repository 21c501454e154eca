package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.List;

import java.util.Base64;

import org.jdom.Element;

/**
 * Stores sequence properties in XML: nucleotide graphs (chromatogram traces, trace positions and
 * quality scores) and the integer and byte arrays they are made of. An instance is the graph read
 * from such XML. An instance made with the no-argument constructor instead holds the properties a
 * user set on a document (sequence, annotations, graph, circularity) that override the document's
 * own, and writes them to and reads them from XML.
 */
public class SequencePropertiesStorage implements NucleotideGraph {

    private static final String SEQUENCE_LENGTH = "sequenceLength";
    private static final String CHROMATOGRAM_LENGTH = "chromatogramLength";
    private static final String LEADING_GAPS = "leadingGaps";
    private static final String TRAILING_GAPS = "trailingGaps";
    private static final String CHROMATOGRAM = "chromatogram";
    private static final String NUCLEOTIDE = "nucleotide";
    private static final String POSITIONS = "positions";
    private static final String QUALITIES = "qualities";

    private static final String SEQUENCE = "sequence";
    private static final String ANNOTATIONS = "annotations";
    private static final String GRAPH = "graph";
    private static final String CIRCULAR = "circular";

    private NucleotideGraph graph;
    private SequenceCharSequence charSequence;
    private List<SequenceAnnotation> annotations;
    private Boolean circular;

    /**
     * Holds no properties until they are set.
     */
    public SequencePropertiesStorage() {
    }

    /**
     * @param graphProperties an element written by {@link #storeGraph}
     */
    public SequencePropertiesStorage(Element graphProperties) {
        this.graph = loadGraph(graphProperties, null);
    }

    /**
     * Writes a graph into an element. Qualities and trace positions are written only for the residues
     * between the graph's end gaps.
     *
     * @param element the element to write into
     * @param graph the graph
     */
    public static void storeGraph(Element element, ExtendedNucleotideGraph graph) {
        int sequenceLength = graph.getSequenceLength();
        int leadingGaps = graph.getLeadingGapsLength();
        int trailingGaps = graph.getTrailingGapsLength();
        element.setAttribute(SEQUENCE_LENGTH, Integer.toString(sequenceLength));
        element.setAttribute(CHROMATOGRAM_LENGTH, Integer.toString(graph.getChromatogramLength()));
        if (leadingGaps > 0) {
            element.setAttribute(LEADING_GAPS, Integer.toString(leadingGaps));
        }
        if (trailingGaps > 0) {
            element.setAttribute(TRAILING_GAPS, Integer.toString(trailingGaps));
        }
        int[][] chromatogramValues = DefaultNucleotideGraph.getChromatogramValues(graph);
        for (int nucleotide = 0; nucleotide < chromatogramValues.length; nucleotide++) {
            if (chromatogramValues[nucleotide] != null) {
                element.addContent(integerArrayToXML(CHROMATOGRAM, chromatogramValues[nucleotide]).setAttribute(NUCLEOTIDE, Integer.toString(nucleotide)));
            }
        }
        int[] positions = DefaultNucleotideGraph.getChromatogramPositionsForResidues(graph, leadingGaps, sequenceLength - trailingGaps);
        if (positions != null) {
            element.addContent(integerArrayToXML(POSITIONS, positions));
        }
        int[] qualities = DefaultNucleotideGraph.getSequenceQualities(graph, leadingGaps, sequenceLength - trailingGaps);
        if (qualities != null) {
            element.addContent(integerArrayToXML(QUALITIES, qualities));
        }
    }

    /**
     * Reads a graph written by {@link #storeGraph}.
     *
     * @param element the element to read
     * @param defaultGraph returned when the element holds no graph
     * @return the graph
     */
    public static ExtendedNucleotideGraph loadGraph(Element element, ExtendedNucleotideGraph defaultGraph) {
        String sequenceLengthString = element.getAttributeValue(SEQUENCE_LENGTH);
        if (sequenceLengthString == null) {
            return defaultGraph;
        }
        int sequenceLength = Integer.parseInt(sequenceLengthString);
        int chromatogramLength = Integer.parseInt(element.getAttributeValue(CHROMATOGRAM_LENGTH));
        int leadingGaps = Integer.parseInt(element.getAttributeValue(LEADING_GAPS, "0"));
        int trailingGaps = Integer.parseInt(element.getAttributeValue(TRAILING_GAPS, "0"));

        int[][] chromatogramValues = new int[4][];
        boolean hasChromatogram = false;
        for (Object child : element.getChildren(CHROMATOGRAM)) {
            Element chromatogramElement = (Element) child;
            chromatogramValues[Integer.parseInt(chromatogramElement.getAttributeValue(NUCLEOTIDE))] = integerArrayFromXML(chromatogramElement);
            hasChromatogram = true;
        }
        int[] positions = integerArrayFromXML(element.getChild(POSITIONS));
        int[] qualities = integerArrayFromXML(element.getChild(QUALITIES));

        DefaultNucleotideGraph residuesGraph = new DefaultNucleotideGraph(hasChromatogram ? chromatogramValues : null, positions, qualities,
                sequenceLength - leadingGaps - trailingGaps, chromatogramLength);
        if (leadingGaps == 0 && trailingGaps == 0) {
            return residuesGraph;
        }
        return DefaultNucleotideGraph.createGraphWithAdjustedEndGaps(residuesGraph, leadingGaps, trailingGaps);
    }

    /**
     * @param name the element's name
     * @param values the values
     * @return an element holding the values as comma separated text
     */
    public static Element integerArrayToXML(String name, int[] values) {
        StringBuilder text = new StringBuilder(values.length * 4);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(values[i]);
        }
        Element element = new Element(name);
        element.setText(text.toString());
        return element;
    }

    /**
     * @param element an element written by {@link #integerArrayToXML}, or null
     * @return the values, or null if element is null
     */
    public static int[] integerArrayFromXML(Element element) {
        if (element == null) {
            return null;
        }
        String text = element.getTextTrim();
        if (text.isEmpty()) {
            return new int[0];
        }
        String[] parts = text.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    /**
     * @param name the element's name
     * @param values the values
     * @return an element holding the values as base64 text
     */
    public static Element byteArrayToXML(String name, byte[] values) {
        Element element = new Element(name);
        element.setText(Base64.getEncoder().encodeToString(values));
        return element;
    }

    /**
     * @param element an element written by {@link #byteArrayToXML}, or null
     * @return the values, or null if element is null
     */
    public static byte[] byteArrayFromXML(Element element) {
        if (element == null) {
            return null;
        }
        return Base64.getDecoder().decode(element.getTextTrim());
    }

    public int getChromatogramLength() {
        return graph.getChromatogramLength();
    }

    public int getChromatogramValue(int nucleotide, int position) {
        return graph.getChromatogramValue(nucleotide, position);
    }

    public boolean hasChromatogramValues(int nucleotide) {
        return graph.hasChromatogramValues(nucleotide);
    }

    public int getSequenceLength() {
        return graph.getSequenceLength();
    }

    public int getChromatogramPositionForResidue(int residueIndex) {
        return graph.getChromatogramPositionForResidue(residueIndex);
    }

    public boolean hasChromatogramPositionsForResidues() {
        return graph.hasChromatogramPositionsForResidues();
    }

    public int getSequenceQuality(int residueIndex) {
        return graph.getSequenceQuality(residueIndex);
    }

    public boolean hasSequenceQualities() {
        return graph.hasSequenceQualities();
    }

    /**
     * @return true if a graph has been set or read
     */
    public boolean hasGraph() {
        return graph != null;
    }

    /**
     * @return the overriding sequence, or null if none is set
     */
    public SequenceCharSequence getCharSequence() {
        return charSequence;
    }

    /**
     * @return the overriding annotations, or null if none are set
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        this.annotations = annotations == null ? null : new ArrayList<SequenceAnnotation>(annotations);
    }

    /**
     * Sets the sequence, its annotations and its graph together; a null graph means the sequence has none.
     */
    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph) {
        this.charSequence = sequence == null ? null : SequenceCharSequence.valueOf(sequence);
        setAnnotations(annotations);
        this.graph = graph;
    }

    /**
     * @return true if circularity has been set
     */
    public boolean hasSetCircular() {
        return circular != null;
    }

    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    /**
     * @param name the element's name
     * @return an element holding the properties that are set, or null if none is set
     */
    public Element toXML(String name) {
        if (charSequence == null && annotations == null && graph == null && circular == null) {
            return null;
        }
        Element element = new Element(name);
        if (charSequence != null) {
            element.addContent(new Element(SEQUENCE).addContent(charSequence.toXML()));
        }
        if (annotations != null) {
            Element annotationsElement = new Element(ANNOTATIONS);
            for (SequenceAnnotation annotation : annotations) {
                annotationsElement.addContent(annotation.toXML());
            }
            element.addContent(annotationsElement);
        }
        if (graph != null) {
            Element graphElement = new Element(GRAPH);
            storeGraph(graphElement, graph instanceof ExtendedNucleotideGraph ? (ExtendedNucleotideGraph) graph
                    : new DefaultNucleotideGraph(DefaultNucleotideGraph.getChromatogramValues(graph),
                    DefaultNucleotideGraph.getChromatogramPositionsForResidues(graph),
                    DefaultNucleotideGraph.getSequenceQualities(graph), graph.getSequenceLength(), graph.getChromatogramLength()));
            element.addContent(graphElement);
        }
        if (circular != null) {
            element.setAttribute(CIRCULAR, circular.toString());
        }
        return element;
    }

    /**
     * Reads properties written by {@link #toXML(String)}, replacing those held.
     *
     * @param element the element to read, or null when the document had no overriding properties
     * @param document the document the properties belong to; a graph that cannot be read falls back to its
     *                 graph when it has one
     */
    public void fromXML(Element element, SequenceDocument document) throws XMLSerializationException {
        charSequence = null;
        annotations = null;
        graph = null;
        circular = null;
        if (element == null) {
            return;
        }
        Element sequenceElement = element.getChild(SEQUENCE);
        if (sequenceElement != null) {
            charSequence = SequenceCharSequence.fromXml((Element) sequenceElement.getChildren().get(0));
        }
        Element annotationsElement = element.getChild(ANNOTATIONS);
        if (annotationsElement != null) {
            annotations = new ArrayList<SequenceAnnotation>();
            for (Object child : annotationsElement.getChildren()) {
                annotations.add(new SequenceAnnotation((Element) child));
            }
        }
        Element graphElement = element.getChild(GRAPH);
        if (graphElement != null) {
            graph = loadGraph(graphElement, document instanceof ExtendedNucleotideGraph ? (ExtendedNucleotideGraph) document : null);
        }
        String circularText = element.getAttributeValue(CIRCULAR);
        if (circularText != null) {
            circular = Boolean.valueOf(circularText);
        }
    }
}
