/*
 * Presents several referenced alignment documents, held in a DocumentCollection, as one alignment
 * whose rows join same-named sequences end to end across those alignments. The constructor or
 * fromXML fills the collection and then calls initialise, which records each alignment's length
 * and whether any is amino acid. getSequences relies on both and builds the rows lazily. Name,
 * fields, URN, creation date and XML all delegate to the collection, so only the references are
 * stored and the rows are rebuilt after loading.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationSequence;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceOfGaps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentCollection;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A concatenation of sequence alignments.
 *
 */
@Deprecated
public class ConcatenationSequenceAlignment extends SequenceAlignmentDocument implements XMLSerializable.OldVersionCompatible {
    /**
     * Per-alignment length, in getAlignments() order, taken from each alignment's first sequence;
     * it sizes the gap padding for a name that alignment lacks.
     */
    private int[] sequenceLengths;

    private static final String NAME_FIELD_CODE = "name";

    /**
     * True when any alignment's first sequence is amino acid; every row is then built through
     * ConcatenationAminoAcidSequence, whatever graph data exists.
     */
    private boolean isAminoAcid = false;


    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public String getDescription() {
        return "Concatenation of " + collection.getReferencedDocuments().size() + " sequence alignments";
    }

    /**
     * Filled by the first getSequences call and returned unchanged afterwards.
     */
    private List<SequenceDocument> sequencesCache;

    private DocumentCollection collection;

    public ConcatenationSequenceAlignment() {
    }

    /**
     * The array order becomes the segment order of every row; initialise must follow the additions
     * because it reads the references.
     */
    ConcatenationSequenceAlignment(AnnotatedPluginDocument[] toConcatenate) {
        this.collection = new DocumentCollection();
        collection.setFieldValue(NAME_FIELD_CODE, "Concatenated sequence alignments");
        for (AnnotatedPluginDocument doc : toConcatenate) {
            collection.addReferencedDocument(doc);
        }
        initialise();
    }

    public void fromXML(Element element) throws XMLSerializationException {
        collection = new DocumentCollection();
        collection.fromXML(element);
        initialise();
    }

    /**
     * Skips references whose document is not an alignment, including null from getDocumentOrNull,
     * so indexes here can differ from the collection's list.
     */
    private SequenceAlignmentDocument[] getAlignments() {
        @SuppressWarnings({"unchecked"})
        final List<AnnotatedPluginDocument> referencedDocuments = (List<AnnotatedPluginDocument>) (List) collection.getReferencedDocuments();
        List<SequenceAlignmentDocument> toConcatenate = new ArrayList<SequenceAlignmentDocument>();
        for (AnnotatedPluginDocument doc : referencedDocuments) {
            final Object alignmentDocument = doc.getDocumentOrNull();
            if (alignmentDocument instanceof SequenceAlignmentDocument) {
                toConcatenate.add((SequenceAlignmentDocument)alignmentDocument);
            }
        }
        return toConcatenate.toArray(new SequenceAlignmentDocument[toConcatenate.size()]);
    }

    public SequenceDocument getSequence(int index) {
        return getSequences().get(index);
    }

    public int getNumberOfSequences() {
        return getSequences().size();
    }

    private static final String EXTRACTION_SUFFIX = " extraction";

    /**
     * Removes the last " extraction" when it ends the name or is followed by a space and an
     * integer: "ITS extraction" and "ITS extraction 2" give "ITS", while "ITS extraction2" and
     * "ITS extraction x" stay unchanged.
     */
    static String stripExtractionSuffix(String sequenceName) {
        if (sequenceName.contains(EXTRACTION_SUFFIX)) {
            int index = sequenceName.lastIndexOf(EXTRACTION_SUFFIX);
            if (sequenceName.endsWith(EXTRACTION_SUFFIX)) {
                return sequenceName.substring(0, index);
            } else {
                String remainder = sequenceName.substring(index+EXTRACTION_SUFFIX.length());
                if (remainder.startsWith(" ")) {
                    try {
                        Integer.parseInt(remainder.substring(1));
                        return sequenceName.substring(0, index);
                    } catch (NumberFormatException e) {}
                    return sequenceName;
                } else {
                    return sequenceName;
                }
            }
        } else {
            return sequenceName;
        }
    }

    public List<SequenceDocument> getSequences() {
        if(sequencesCache != null) {
            return sequencesCache;
        }

        // Keeps first-seen order and merges duplicate stripped names, giving one row per distinct
        // name.
        Set<String> names = new LinkedHashSet<String>();

        SequenceAlignmentDocument[] toConcatenate = getAlignments();
        for (SequenceAlignmentDocument doc : toConcatenate) {
            for (SequenceDocument sequence : doc.getSequences()) {
                names.add(stripExtractionSuffix(sequence.getName()));
            }
        }
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for (String name : names) {
            SequenceDocument[] toConcatenate1 = new SequenceDocument[toConcatenate.length];
            boolean allGraphs = false;
            for (int i = 0; i < toConcatenate.length; i++) {
                SequenceAlignmentDocument alignmentDocument = toConcatenate[i];
                SequenceDocument foundDoc = null;
                int length = sequenceLengths[i];
                // There is no break, so if one alignment has several sequences with this name the
                // last one is used; allGraphs is overwritten at each match, so it reflects the
                // last match found.
                for (int j = 0; j < alignmentDocument.getSequences().size(); j++) {
                    SequenceDocument doc = alignmentDocument.getSequence(j);
                    if (name.equals(stripExtractionSuffix(doc.getName()))) {
                        foundDoc = doc;
                        allGraphs = allGraphSequencesAt(toConcatenate, j);
                    }
                }
                // Missing names are padded with a gap-only segment of that alignment's length so
                // columns stay aligned; with lengths 100 and 250, a name found only in the second
                // alignment gets 100 gap residues, then its 250.
                if (foundDoc == null) {
                    foundDoc = isAminoAcid ? SequenceOfGaps.b(length, "", "") : SequenceOfGaps.a(length, "", "");
                }
                toConcatenate1[i] = foundDoc;
            }

            ConcatenationSequence concatenation;
            if (isAminoAcid) {
                concatenation = ConcatenationAminoAcidSequence.a(toConcatenate1, name, name);
            } else if (allGraphs) {
                concatenation = ConcatenationNucleotideGraphSequence.create(toConcatenate1, name, name);
            } else {
                concatenation = ConcatenationNucleotideSequence.a(toConcatenate1, name, name);
            }
            sequences.add(concatenation);
        }

        sequencesCache = sequences;

        return sequences;
    }

    /**
     * Checks row position index in each alignment; alignments with too few sequences are ignored,
     * so the result is true unless some alignment holds a non-graph sequence there.
     */
    private static boolean allGraphSequencesAt(SequenceAlignmentDocument[] toConcatenate, int index) {
        for (SequenceAlignmentDocument sequenceAlignmentDocument : toConcatenate) {
            if (sequenceAlignmentDocument.getSequences().size() > index &&
                    !(sequenceAlignmentDocument.getSequence(index) instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each alignment needs at least one sequence, because get(0) throws on an empty list.
     */
    private void initialise() {
        SequenceAlignmentDocument[] toConcatenate = getAlignments();

        int[] sequenceStarts = new int[toConcatenate.length];
        sequenceLengths = new int[toConcatenate.length];

        int index = 0;

        isAminoAcid = false;
        for (int i = 0; i < toConcatenate.length; i++) {
            sequenceStarts[i] = index;
            SequenceDocument first = toConcatenate[i].getSequences().get(0);
            if (first instanceof AminoAcidSequenceDocument) {
                isAminoAcid = true;
            }
            sequenceLengths[i] = first.getSequenceLength();
            index += sequenceLengths[i];
        }
    }

    public String getName() {
        return (String)getFieldValue(NAME_FIELD_CODE);
    }

    /**
     * Triggers row building if needed and joins the rows in getSequences order.
     */
    public String getConcatenatedSequenceString() {
        StringBuilder sb = new StringBuilder();
        for(SequenceDocument sequence : getSequences()) {
            sb.append(sequence.getSequenceString());
        }
        return sb.toString();
    }

    public Date getCreationDate() {
        return collection.getCreationDate();
    }

    public Object getFieldValue(String fieldCode) {
        return collection.getFieldValue(fieldCode);
    }

    public URN getURN() {
        return collection.getURN();
    }

    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        return collection.getVersionSupport(versionSupportType);
    }

    /**
     * Uses the running host's major version with no progress reporting.
     */
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Only the collection's references and fields are written; fromXML reads them back and
     * rebuilds everything else.
     */
    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        return collection.toXML(version, progress);
    }



}
