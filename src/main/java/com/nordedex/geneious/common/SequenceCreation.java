/*
 * Builds editable copies of sequence, alignment and sequence-list documents. The entry points that
 * take an AnnotatedPluginDocument unwrap the plugin document and build a new Default* document.
 * They wrap that document with DocumentUtilities, copy each note from the source's notes onto the
 * new wrapper, and then save the notes once. A single sequence becomes a graph, amino-acid or
 * nucleotide document, chosen by the source's type, and its annotations are copied one at a time.
 * Alignment copies reuse the source's row sequences and carry over its contig and gap flags.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

@SuppressWarnings({"ConstantConditions"})
public class SequenceCreation {

    private SequenceCreation() {
    }

    // A null name makes the copy's name the source name followed by " (modified)".
    public static AnnotatedPluginDocument createEditableSequence(AnnotatedPluginDocument document) {
        return createEditableSequence(document, null);
    }

    public static AnnotatedPluginDocument createEditableSequence(AnnotatedPluginDocument document, String name) {
        // The wrapped document must be a SequenceDocument, or the cast throws ClassCastException.
        // A null document fails with a NullPointerException at the first call on sd.
        SequenceDocument sd = (SequenceDocument) document.getDocumentOrNull();

        if (name == null) {
            name = sd.getName() + " (modified)";
        }

        // Only a source that is itself a NucleotideGraph keeps its trace. Passing it makes
        // createSequence build a graph sequence, whatever the protein flag says.
        NucleotideGraph graph = sd instanceof NucleotideGraph ? (NucleotideGraph) sd : null;

        // The description is not passed on, so createSequence always gives the copy a null
        // description.
        DefaultSequenceDocument newSD = createSequence(sd instanceof AminoAcidSequenceDocument, name,
                sd.getSequenceString(), sd.getSequenceAnnotations(), sd.getCreationDate(), graph);
        newSD.setCircular(sd.isCircular());

        // Each displayable field is registered and given the source's value under the same code. A
        // null list leaves the copy with no fields.
        List<DocumentField> fields = sd.getDisplayableFields();
        if (fields != null) {
            for (DocumentField field : fields) {
                newSD.addDisplayableField(field);
                String code = field.getCode();
                newSD.setFieldValue(code, sd.getFieldValue(code));
            }
        }

        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(newSD);

        AnnotatedPluginDocument.DocumentNotes destinationNotes = apd.getDocumentNotes(true);
        AnnotatedPluginDocument.DocumentNotes sourceNotes = document.getDocumentNotes(false);

        // Notes are copied one by one, and saveNotes is called once after the loop rather than
        // once per note.
        for (DocumentNote note : sourceNotes.getAllNotes()) {
            destinationNotes.setNote(note);
        }
        destinationNotes.saveNotes();

        return apd;
    }

    // A non-null graph takes precedence over isProtein: graph != null with isProtein true still
    // yields a DefaultNucleotideGraphSequence. Each annotation is added as a new
    // SequenceAnnotation built from the source one, not as the same instance. A null annotation
    // list adds none.
    public static DefaultSequenceDocument createSequence(boolean isProtein, String name, CharSequence sequence, List<SequenceAnnotation> annotations, Date creationDate, NucleotideGraph graph) {
        DefaultSequenceDocument sequenceDocument;

        if (graph != null) {
            sequenceDocument = new DefaultNucleotideGraphSequence(name, null, sequence, creationDate, graph);
        } else if (isProtein) {
            sequenceDocument = new DefaultAminoAcidSequence(name, null, sequence, creationDate);
        } else {
            sequenceDocument = new DefaultNucleotideSequence(name, null, sequence, creationDate);
        }

        if (annotations != null) {
            for (SequenceAnnotation sa : annotations) {
                sequenceDocument.addSequenceAnnotation(new SequenceAnnotation(sa));
            }
        }
        return sequenceDocument;
    }

    public static AnnotatedPluginDocument createEditableAlignment(AnnotatedPluginDocument document) {
        PluginDocument pd = document.getDocumentOrNull();
        // A combined document is reduced to its alignment part. Any other document must already be
        // a SequenceAlignmentDocument, or the cast throws.
        if (pd instanceof CombinedAlignmentAndSequenceDocument) {
            pd = ((CombinedAlignmentAndSequenceDocument)pd).getAlignmentDocument();
        }
        SequenceAlignmentDocument sad = (SequenceAlignmentDocument)pd;

        DefaultAlignmentDocument newSad = createEditableAlignment(sad);

        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(newSad);

        AnnotatedPluginDocument.DocumentNotes destinationNotes = apd.getDocumentNotes(true);
        AnnotatedPluginDocument.DocumentNotes sourceNotes = document.getDocumentNotes(false);

        for (DocumentNote note : sourceNotes.getAllNotes()) {
            destinationNotes.setNote(note);
        }
        destinationNotes.saveNotes();

        return apd;
    }

    // The new alignment holds the same sequence objects that getSequence returned, in row order.
    // Only the name and four flags are carried over: free end gaps, contig, query-centric, and the
    // contig reference index. The description is set to "".
    public static DefaultAlignmentDocument createEditableAlignment(SequenceAlignmentDocument sad) {
        List<SequenceDocument> sds = new ArrayList<SequenceDocument>();
        for (int i = 0; i < sad.getNumberOfSequences(); i++) {
            sds.add(sad.getSequence(i));
        }
        String name = sad.getName();

        DefaultAlignmentDocument newSad = new DefaultAlignmentDocument(sds.toArray(new SequenceDocument[sds.size()]),
                "", null, name);
        newSad.setFreeEndGapAlignment(sad.isFreeEndGapAlignment());
        newSad.setContig(sad.isContig());
        newSad.setQueryCentricAlignment(sad.isQueryCentricAlignment());
        newSad.setContigReferenceSequenceIndex(sad.getContigReferenceSequenceIndex());
        return newSad;
    }

    // A document that is not a SequenceListDocument gives a list copy with no sequences of either
    // type. Its name and notes still come from the source through createModifiedCopy.
    public static AnnotatedPluginDocument createEditableSequenceList(AnnotatedPluginDocument document) {
        List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
        List<AminoAcidSequenceDocument> aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();
        if (document.getDocumentOrNull() instanceof SequenceListDocument) {
            SequenceListDocument sld = (SequenceListDocument) document.getDocumentOrNull();

            // Each member sequence is copied through createEditableSequence(SequenceDocument), so
            // members keep their own names, with no " (modified)" suffix, and keep their
            // descriptions.
            for (NucleotideSequenceDocument seq : sld.getNucleotideSequences()) {
                nucleotideSequences.add((NucleotideSequenceDocument) SequenceCreation.createEditableSequence(seq));
            }
            for (AminoAcidSequenceDocument seq : sld.getAminoAcidSequences()) {
                aminoAcidSequences.add((AminoAcidSequenceDocument) SequenceCreation.createEditableSequence(seq));
            }
        }

        return createModifiedCopy(DefaultSequenceListDocument.forBothSequenceTypes(nucleotideSequences, aminoAcidSequences), document);
    }

    // Unlike the annotated overloads, this keeps the original name and description and adds no
    // notes.
    public static SequenceDocument createEditableSequence(SequenceDocument original) {
        DefaultSequenceDocument newSequence = createEmptyCopy(original);
        // createEmptyCopy has already passed the residues to the constructor. This call sets them
        // again together with the annotations.
        newSequence.setSequenceAndAnnotations(original.getCharSequence(), original.getSequenceAnnotations());
        newSequence.setCircular(original.isCircular());
        return newSequence;
    }

    private static DefaultSequenceDocument createEmptyCopy(SequenceDocument original) {
        // The type is worked out by SequenceUtilities and is only consulted when the source is not
        // a graph sequence.
        SequenceType type = SequenceUtilities.getSequenceType(original);
        String name = original.getName();
        String description = original.getDescription();
        SequenceCharSequence sequence = original.getCharSequence();
        Date timestamp = original.getCreationDate();

        // The graph test comes first, so a chromatogram trace stays a graph sequence. Any type
        // other than nucleotide or amino acid throws IllegalArgumentException.
        if(original instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument originalAsTrace = ((NucleotideGraphSequenceDocument) original);
            return new DefaultNucleotideGraphSequence(name, description, sequence, timestamp, originalAsTrace);
        } else if (type.equals(SequenceType.NUCLEOTIDE)) {
            return new DefaultNucleotideSequence(name, description, sequence, timestamp);
        } else if (type.equals(SequenceType.AMINO_ACID)) {
            return new DefaultAminoAcidSequence(name, description, sequence, timestamp);
        } else {
            throw new IllegalArgumentException("Expected NUCLEOTID or AMINO_ACID sequence type, but got " + type);
        }
    }

    // The copy is always named after the old annotated document plus " (modified)", and it
    // receives all of the old document's notes.
    private static AnnotatedPluginDocument createModifiedCopy(PluginDocument pd, AnnotatedPluginDocument oldDoc) {
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(pd);
        apd.setName(oldDoc.getName()+" (modified)");

        AnnotatedPluginDocument.DocumentNotes destinationNotes = apd.getDocumentNotes(true);
        AnnotatedPluginDocument.DocumentNotes sourceNotes = oldDoc.getDocumentNotes(false);

        for(DocumentNote note : sourceNotes.getAllNotes()){
            destinationNotes.setNote(note);
        }
        destinationNotes.saveNotes();

        return apd;
    }
}
