package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Set;

/**
 * Provides a default name to be displayed for a particular sub-class of
 * PluginDocument.
 */
public final class DocumentType<T extends PluginDocument> {

    /**
     * Unlike the other types, this field is not final and can be reassigned.
     */
    public static DocumentType<OligoSequenceDocument> OLIGO_DOC_TYPE = new DocumentType<OligoSequenceDocument>("Oligonucleotide (Primer/Probe)", OligoSequenceDocument.class, IconUtilities.getIcons("primer16.png", "primer32.png"));

    public static final DocumentType<MolecularStructureDocument> MOLECULAR_STRUCTURE_TYPE = new DocumentType<MolecularStructureDocument>("3D structure", MolecularStructureDocument.class, StandardIcons.structure.getIcons());

    /**
     * A null icon is accepted; the constructor checks only the name and class.
     */
    public static final DocumentType<SequenceDocument> SEQUENCE_TYPE = new DocumentType<SequenceDocument>("Sequence", SequenceDocument.class, null);

    public static final DocumentType<NucleotideSequenceDocument> NUCLEOTIDE_SEQUENCE_TYPE = new DocumentType<NucleotideSequenceDocument>("Nucleotide Sequence", NucleotideSequenceDocument.class, StandardIcons.nucleotide.getIcons());

    public static final DocumentType<AminoAcidSequenceDocument> AMINO_ACID_SEQUENCE_TYPE = new DocumentType<AminoAcidSequenceDocument>("Amino Acid Sequence", AminoAcidSequenceDocument.class, StandardIcons.protein.getIcons());

    public static final DocumentType<SequenceAlignmentDocument> ALIGNMENT_TYPE = new DocumentType<SequenceAlignmentDocument>("Alignment", SequenceAlignmentDocument.class, IconUtilities.getIcons("alignment32.png"));

    /**
     * Shares its icon image with TREE_TYPE, but the two differ in class and name, so they are not
     * equal.
     */
    public static final DocumentType<TaxonomyDocument> TAXONOMY_TYPE = new DocumentType<TaxonomyDocument>("Taxonomy", TaxonomyDocument.class, IconUtilities.getIcons("tree32.png"));

    public static final DocumentType<JournalArticleDocument> ARTICLE_TYPE = new DocumentType<JournalArticleDocument>("Article", JournalArticleDocument.class, null);

    public static final DocumentType<PublicationDocument> PUBLICATION_TYPE = new DocumentType<PublicationDocument>("Publication", PublicationDocument.class, IconUtilities.getIcons("publication32.png"));

    public static final DocumentType<TreeDocument> TREE_TYPE = new DocumentType<TreeDocument>("Tree", TreeDocument.class, IconUtilities.getIcons("tree32.png"));

    /**
     * The hit types name combined alignment-and-sequence classes, so isAlignmentAndNotSequence is
     * false for their documents.
     */
    public static final DocumentType<CombinedAlignmentAndNucleotideSequenceDocument> SEQUENCE_SEARCH_NUCLEOTIDE_HIT = new DocumentType<CombinedAlignmentAndNucleotideSequenceDocument>("Sequence search nucleotide hit", CombinedAlignmentAndNucleotideSequenceDocument.class, IconUtilities.getIcons("nucleotideHit16.png", "nucleotideHit32.png"));

    public static final DocumentType<CombinedAlignmentAndAminoAcidSequenceDocument> SEQUENCE_SEARCH_AMINO_ACID_HIT = new DocumentType<CombinedAlignmentAndAminoAcidSequenceDocument>("Sequence search protein hit", CombinedAlignmentAndAminoAcidSequenceDocument.class, IconUtilities.getIcons("proteinHit16.png", "proteinHit32.png"));

    public static final DocumentType<SequenceListDocument> SEQUENCE_LIST_TYPE = new DocumentType<SequenceListDocument>("Sequence List", SequenceListDocument.class, null);

    /**
     * A sequence list holding nucleotide sequences (its nucleotide sequence count is above 0).
     */
    public static final DocumentType<SequenceListDocument> NUCLEOTIDE_SEQUENCE_LIST_TYPE = new DocumentType<SequenceListDocument>("Nucleotide Sequence List", SequenceListDocument.class, StandardIcons.nucleotide.getIcons(), DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);

    /**
     * A sequence list holding protein sequences (its protein sequence count is above 0).
     */
    public static final DocumentType<SequenceListDocument> PROTEIN_SEQUENCE_LIST_TYPE = new DocumentType<SequenceListDocument>("Protein Sequence List", SequenceListDocument.class, StandardIcons.protein.getIcons(), DocumentField.PROTEIN_SEQUENCE_COUNT);

    /**
     * Key for overriding the detected document type.
     */
    /**
     * Alias documents (links to another document).
     */
    public static final DocumentType<com.nordedex.geneious.publicapi.documents.AliasDocument> ALIAS_DOCUMENT_TYPE = new DocumentType<com.nordedex.geneious.publicapi.documents.AliasDocument>("Alias", com.nordedex.geneious.publicapi.documents.AliasDocument.class, null);

    public static final String OVERRIDE_DOCUMENT_TYPE_KEY = "overrideDocumentType";

    /**
     * The name and class are never null once constructed; documentIcon may be null.
     */
    public final String humanReadableName;
    public final Class<? extends PluginDocument> classOfDocument;
    public final Icons documentIcon;
    private DocumentField requiredCountField;

    /**
     * Name and class must be non-null because equals and hashCode dereference both; the icon is
     * optional.
     */
    public DocumentType(String humanReadableName, Class<T> classOfDocument, Icons documentIcon) {
        if (humanReadableName == null) {
            throw new IllegalArgumentException("name of DocumentType cannot be null");
        }
        if (classOfDocument == null) {
            throw new IllegalArgumentException("classOfDocument for DocumentType cannot be null");
        }
        this.humanReadableName = humanReadableName;
        this.classOfDocument = classOfDocument;
        this.documentIcon = documentIcon;
    }

    /**
     * A type whose documents must also have a positive count in {@code requiredCountField}.
     */
    private DocumentType(String humanReadableName, Class<T> classOfDocument, Icons documentIcon, DocumentField requiredCountField) {
        this(humanReadableName, classOfDocument, documentIcon);
        this.requiredCountField = requiredCountField;
    }

    /**
     * @param document the document to check
     * @return true if document is not null, is of this type's class and (for the nucleotide / protein list types)
     *         holds sequences of that kind
     */
    public boolean matches(AnnotatedPluginDocument document) {
        if (document == null || !classOfDocument.isAssignableFrom(document.getDocumentClass())) {
            return false;
        }
        if (requiredCountField == null) {
            return true;
        }
        Object count = document.getFieldValue(requiredCountField);
        return count instanceof Number && ((Number) count).intValue() > 0;
    }

    /**
     * @param types    the accepted types
     * @param document the document to check
     * @return true if any of the types matches the document
     */
    public static boolean matches(Set<DocumentType> types, AnnotatedPluginDocument document) {
        for (DocumentType type : types) {
            if (type.matches(document)) {
                return true;
            }
        }
        return false;
    }

    //todo: move this DocumentField somewhere?
    public static final DocumentField DOCUMENT_TYPE_FIELD = new DocumentField("Document type", "Geneious document type", "documentclass", String.class, true, false);

    /**
     * @param document the PluginDocument to check
     * @return true if the PluginDocument is a SequenceListDocument or one of its subclasses,
     *         false otherwise
     */
    public static boolean isSequenceList(PluginDocument document) {
        // instanceof is false for null, so a null document returns false without an explicit
        // check.
        return document instanceof SequenceListDocument;
    }
    
    /**
     * Checks whether document is a sequence list. Note see also the version of this method that takes a PluginDocument
     * and other is... functions.
     * @param document the document to check
     * @return true if doc is not null and is a SequenceListDocument (or one of its subclasses), false otherwise
     */
    public static boolean isSequenceList(AnnotatedPluginDocument document) {
        // Tests the class reported by getDocumentClass() rather than the object, so null has to be
        // checked explicitly.
        return document != null && SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    /**
     * Checks whether document is a sequence. Note see also the version of this method that takes a PluginDocument
     * and other is... functions.
     * @param document the document to check
     * @return true if doc is not null and is a SequenceDocument (or one of its subclasses), false otherwise
     */
    public static boolean isSequence(PluginDocument document) {
        return document instanceof SequenceDocument;
    }
    /**
     * @param document the document to check
     * @return true if doc is not null and is a NucleotideSequenceDocument (or one of its subclasses),
     *         false otherwise
     */
    public static boolean isNucleotideSequence(PluginDocument document) {
        return document instanceof NucleotideSequenceDocument;
    }

    /**
     * @param document the document to check
     * @return true if doc is not null and is an AminoAcidSequenceDocument (or one of its subclasses),
     *         false otherwise
     */
    public static boolean isAminoAcidSequence(PluginDocument document) {
        return document instanceof AminoAcidSequenceDocument;
    }

    /**
     * Checks whether document is a sequence. Note see also the version of this method that takes a PluginDocument
     * and other is... functions.
     * @param document the document to check
     * @return true if doc is not null and is a SequenceDocument (or one of its subclasses), false otherwise
     */
    public static boolean isSequence(AnnotatedPluginDocument document) {
        return document != null && SequenceDocument.class.isAssignableFrom(document.getDocumentClass());
    }
    /**
     * Checks whether document is a nucleotide sequence. Note see also the version of this method that takes a PluginDocument
     * and other is... functions.
     * @param document the document to check
     * @return true if doc is not null and is a NucleotideSequenceDocument (or one of its subclasses), false otherwise
     */
    public static boolean isNucleotideSequence(AnnotatedPluginDocument document) {
        return document != null && NucleotideSequenceDocument.class.isAssignableFrom(document.getDocumentClass());
    }
    /**
     * Checks whether document is amino acid sequence. Note see also the version of this method that takes a PluginDocument
     * and other is... functions.
     * @param document the document to check
     * @return true if doc is not null and is a AminoAcidSequenceDocument (or one of its subclasses), false otherwise
     */
    public static boolean isAminoAcidSequence(AnnotatedPluginDocument document) {
        return document != null && AminoAcidSequenceDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    /**
     * @param document the document to check
     * @return true if the PluginDocument is a SequenceAlignmentDocument or one of its subclasses,
     *         false otherwise
     */
    public static boolean isAlignment(PluginDocument document) {
        return document instanceof SequenceAlignmentDocument;
    }
    /**
     * Checks whether document is an alignment. Note see also the version of this method that takes a PluginDocument
     * and other is... functions.
     * @param document the document to check
     * @return true if doc is not null and is a SequenceAlignmentDocument (or one of its subclasses), false otherwise
     */
    public static boolean isAlignment(AnnotatedPluginDocument document) {
        return document != null && SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass());
    }
    /**
     * @param document the document to check
     * @return true if the PluginDocument is a SequenceAlignmentDocument or one of its subclasses but not
     * a sequence (ie. not a CombinedAlignmentAndSequenceDocument),
     *         false otherwise
     */
    public static boolean isAlignmentAndNotSequence(PluginDocument document) {
        // A combined alignment-and-sequence document passes both tests, so it returns false here.
        return isAlignment(document) && !isSequence(document);
    }
    /**
     * Checks whether document is an alignment and not a sequence. Note see also the version of this method that takes
     * a PluginDocument and other is... functions.
     * @param document the document to check
     * @return true if doc is not null and is a SequenceAlignmentDocument (or one of its subclasses) but not a
     *         SequenceDocument, false otherwise
     */
    public static boolean isAlignmentAndNotSequence(AnnotatedPluginDocument document) {
        // Same rule for the annotated form; a null document fails isAlignment and returns false.
        return isAlignment(document) && !isSequence(document);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison; the generic parameter is erased, so two types differing only in
        // T compare as the same class.
        if (o == null || getClass() != o.getClass()) return false;

        DocumentType that = (DocumentType) o;

        // Equality uses name and class only; two types differing only in icon are equal.
        if (!classOfDocument.equals(that.classOfDocument)) return false;
        if (!humanReadableName.equals(that.humanReadableName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, keeping equal types in the same hash bucket.
        int result = humanReadableName.hashCode();
        result = 31 * result + classOfDocument.hashCode();
        return result;
    }
}
