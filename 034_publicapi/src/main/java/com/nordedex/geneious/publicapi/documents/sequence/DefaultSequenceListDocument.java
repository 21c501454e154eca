/*
 * Holds a sequence list as two separate lists, one of nucleotide sequences and one of amino-acid
 * sequences. The static factories copy the caller's lists, and every add or remove refreshes the
 * "overrideDocumentType" field, so a list holding only protein sequences is marked as such. XML
 * output writes the amino-acid elements, then the nucleotide elements, then an optional name.
 * Reading rebuilds both lists in that order and reports progress over the combined count, which
 * lets a listener cancel partway. Reordering applies a permutation of indexes to either list.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class DefaultSequenceListDocument extends AbstractPluginDocument implements SequenceListDocument, XMLSerializableWithProgress, EditableSequenceListDocument {
    /**
     * Assigned either by the private constructor, as a copy of the caller's list, or by fromXML.
     */
    private List<NucleotideSequenceDocument> nucleotideSequences;
    private List<AminoAcidSequenceDocument> aminoAcidSequences;

    /**
     * When non-null, getName returns this instead of the count-based name. It is saved as an
     * "overrideName" element, which is written only when this is non-null.
     */
    private String overrideName = null;

    /**
     * Constructs an empty DefaultSequenceList
     */
    public DefaultSequenceListDocument() {
    }

    /**
     * Rebuilds a document from XML through fromXML. If the listener cancels, the constructor ends
     * with an XMLSerializationException.
     */
    DefaultSequenceListDocument(Element e, ProgressListener progressListener) throws XMLSerializationException {
        fromXML(e, progressListener);
    }

    // Force creation through static factory methods
    private DefaultSequenceListDocument(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences) {
        // Copying means later changes to the caller's list do not affect this document, and the
        // lists can grow even when a factory passes Collections.emptyList(). The sequence objects
        // themselves are shared, not copied.
        this.nucleotideSequences = new ArrayList<NucleotideSequenceDocument>(nucleotideSequences);
        this.aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>(aminoAcidSequences);
        setupIcon();
    }

    private void setupIcon() {
        // For example, 3 protein and 0 nucleotide sequences store the name of ProteinSequenceList.
        // Any nucleotide sequence, or an entirely empty list, stores null instead.
        if(aminoAcidSequences.size() > 0 && nucleotideSequences.isEmpty()) {
            setFieldValue("overrideDocumentType", ProteinSequenceList.class.getName());
        } else {
            setFieldValue("overrideDocumentType", null);
        }
    }

    /**
     * Only the interface's class name is used, as the value of "overrideDocumentType".
     */
    @SuppressWarnings({"UnusedDeclaration", "UnusedReturnValue"})
    private interface ProteinSequenceList {} // Its name marks lists that hold only protein sequences

    /**
     * Does not copy the sequences, but copies the lists.
     *
     * @param nucleotideSequences List of nucleotide sequences
     * @param aminoAcidSequences List of aminoAcidSequences
     * @return A new DefaultSequenceListDocument
     */
    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences) {
        return new DefaultSequenceListDocument(nucleotideSequences, aminoAcidSequences);
    }

    public static DefaultSequenceListDocument forNucleotideSequences(List<NucleotideSequenceDocument> nucleotideSequences) {
        return new DefaultSequenceListDocument(nucleotideSequences, Collections.<AminoAcidSequenceDocument>emptyList());
    }

    public static DefaultSequenceListDocument forAminoAcidSequences(List<AminoAcidSequenceDocument> aminoAcidSequences) {
        return new DefaultSequenceListDocument(Collections.<NucleotideSequenceDocument>emptyList(), aminoAcidSequences);
    }

    public String getName() {
        if(overrideName != null) {
            return overrideName;
        }
        // For example, 2 nucleotide and 3 protein sequences give "2 nucleotide sequences and 3
        // protein sequences". A document with no sequences gives "".
        String name = "";
        if(!nucleotideSequences.isEmpty()) {
            name += nucleotideSequences.size() + " nucleotide sequences";
            if(!aminoAcidSequences.isEmpty()) {
                name += " and ";
            }
        }
        if(!aminoAcidSequences.isEmpty()) {
            name += aminoAcidSequences.size() + " protein sequences";
        }
        return name;
    }

    /**
     * Passing null restores the count-based name from getName.
     */
    public void setName(String s) {
        overrideName = s;
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    /**
     * Returns the internal list itself. Edits made through it do not run setupIcon, unlike
     * addNucleotideSequence and removeNucleotideSequence.
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        return nucleotideSequences;
    }

    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return aminoAcidSequences;
    }

    public Element toXML() {
        return toXML(ProgressListener.EMPTY);
    }

    @Override
    public Element toXML(ProgressListener progressListener) {
        // The base class builds the root element with its own fields, and the sequences are
        // appended to it as child elements.
        final Element e = super.toXML();
        long start = System.currentTimeMillis();
        // When both lists are empty, neither loop runs, so the division by zero below is never
        // reached.
        final int totalSequences = aminoAcidSequences.size() + nucleotideSequences.size();
        int numDone = 0;
        for (AminoAcidSequenceDocument sequence : aminoAcidSequences) {
            e.addContent(XMLSerializer.classToXML("aminoAcidSequence", sequence));
            // Progress covers both lists: with 2 amino-acid and 3 nucleotide sequences, the first
            // step reports 1/5 = 0.2. A true result from setProgress means cancel, and null is
            // returned instead of a partial element.
            if(progressListener.setProgress(++numDone / (double)totalSequences)) {
                return null;
            }
        }
        for (NucleotideSequenceDocument sequence : nucleotideSequences) {
            e.addContent(XMLSerializer.classToXML("nucleotideSequence", sequence));
            if(progressListener.setProgress(++numDone / (double)totalSequences)) {
                return null;
            }
        }
        if(overrideName != null) {
            e.addContent(new Element("overrideName").setText(overrideName));
        }
        // The elapsed time is printed only when serialization takes 500 ms or more.
        long duration = System.currentTimeMillis() - start;
        if(duration >= 500) {
            //noinspection UseOfSystemOutOrSystemErr
            System.out.println("DefaultSequenceListDocument.toXML took " + duration);
        }
        return e;
    }

    @Override
    public void fromXML(Element root) throws XMLSerializationException {
        fromXML(root, ProgressListener.EMPTY);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void fromXML(Element root, ProgressListener progressListener) throws XMLSerializationException {
        // The base fields are restored first, then both sequence lists are replaced with new ones.
        super.fromXML(root);
        long start = System.currentTimeMillis();
        aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();
        // Children are selected by name only, so any other child elements are ignored. Both lists
        // are collected before either loop starts, so the total counts every sequence.
        final List<Element> aminoAcidSequenceElements = root.getChildren("aminoAcidSequence");
        final List<Element> nucleotideSequenceElements = root.getChildren("nucleotideSequence");
        final int totalSequences = aminoAcidSequenceElements.size() + nucleotideSequenceElements.size();
        int numDone = 0;
        for (Iterator aminoAcidIterator = aminoAcidSequenceElements.iterator(); aminoAcidIterator.hasNext();) {
            Object item = aminoAcidIterator.next();
            if (item instanceof Element) {
                Element element = (Element) item;
                aminoAcidSequences.add(XMLSerializer.classFromXML(element, AminoAcidSequenceDocument.class));
                if(progressListener.setProgress(++numDone / (double)totalSequences)) {
                    // Cancellation is reported by throwing, unlike toXML, which returns null. Any
                    // sequences already read stay in the list.
                    throw new XMLSerializationException("Cancelled");
                }
            }
        }

        nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
        for (Iterator nucleotideIterator = nucleotideSequenceElements.iterator(); nucleotideIterator.hasNext();) {
            Object item = nucleotideIterator.next();
            if (item instanceof Element) {
                Element element = (Element) item;
                nucleotideSequences.add(XMLSerializer.classFromXML(element, NucleotideSequenceDocument.class));
                if(progressListener.setProgress(++numDone / (double)totalSequences)) {
                    throw new XMLSerializationException("Cancelled");
                }
            }
        }
        // getChildText returns null when the element is absent, which brings back the count-based
        // name.
        overrideName = root.getChildText("overrideName");
        long duration = System.currentTimeMillis() - start;
        if(duration >= 500) {
            //noinspection UseOfSystemOutOrSystemErr
            System.out.println("DefaultSequenceListDocument.fromXML took " + duration);
        }
    }

    /**
     * See {@link EditableSequenceListDocument#reorderNucleotideSequences(int[])}.
     *
     * @param ordering How to order the sequences
     */
    public void reorderNucleotideSequences(int[] ordering) {
        // A reorder does not change the counts, so setupIcon is not needed here.
        reorder(nucleotideSequences, ordering);
    }

    /**
     * See {@link EditableSequenceListDocument#reorderAminoAcidSequences(int[])}.
     *
     * @param ordering How to order the sequences
     */
    public void reorderAminoAcidSequences(int[] ordering) {
        reorder(aminoAcidSequences, ordering);
    }

    public void removeNucleotideSequence(int index) {
        nucleotideSequences.remove(index);
        // An out-of-range index throws from List.remove before setupIcon runs. Removing the last
        // nucleotide sequence from a list that still holds proteins marks it as protein-only.
        setupIcon();
    }

    public void removeAminoAcidSequence(int index) {
        aminoAcidSequences.remove(index);
        setupIcon();
    }

    public void addNucleotideSequence(NucleotideSequenceDocument sequence) {
        nucleotideSequences.add(sequence);
        setupIcon();
    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument sequence) {
        aminoAcidSequences.add(sequence);
        setupIcon();
    }

    /**
     * Reorders the given values using an array of indexes into that array.
     *
     * @param list List that will be reordered
     * @param ordering The indexes use to reorder the array
     */
    static <T> void reorder(List<T> list, int ordering[]) {
        // The length check runs only when assertions are enabled.
        assert(list.size() == ordering.length);

        Object[] temporary = new Object[list.size()];
        for(int i = 0; i < ordering.length; i++) {
            temporary[i] = list.get(i);
        }
        final Object bad = new Object();
        for(int i = 0; i < ordering.length; i++) {
            temporary[i] = bad;
        }
        for(int i = 0; i < ordering.length; i++) {
            // Position i receives the element at old index ordering[i]. For example, [A,B,C] with
            // ordering {2,0,1} becomes [C,A,B]. An index outside the list throws from list.get.
            temporary[i] = list.get(ordering[i]);
        }
        for(int i = 0; i < ordering.length; i++) {
            if(temporary[i] == bad) {
                throw new IllegalArgumentException("ordering array must specify each index exactly once");
            }
        }
        // Each element is read into temporary before any set call, so writing back in place cannot
        // overwrite a value that is still to be read.
        for(int i = 0; i < ordering.length; i++) {
            //noinspection unchecked
            list.set(i, (T)temporary[i]);
        }
    }
}
