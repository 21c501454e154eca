/*
 * Parses one oligo record from an archive into a nucleotide sequence document. The superclass
 * passes each tag of the record to handleTag, which collects the residues, a keywords note and a
 * primer/probe/neither type built from hints in the record name, the description, tag 248 and the
 * keywords. The type builds up across handleTag calls, and a keywords tag fixes it for the rest of
 * the record. createDocument then builds a plain nucleotide sequence when no type was found, or
 * otherwise an oligo document, possibly annotated with primer or probe characteristics, and wraps
 * it with the modification date and notes.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;
import jebl.util.ProgressListener;

/**
 * Oligo(nucleotide) records in VNTI archives.
 */
class OligoArchiveParser extends CommentedRecordParser {
    private final static int PRIMER_TAG_CODE = 0xC;
    private final static int SEQUENCE_TAG_CODE = 0xD;
    private static final int NAME_TAG_CODE = 0xE;
    private static final int KEYWORDS_TAG_CODE = 0x11;

    private String residues = null;
    private Type oligoType = Type.Neither;
    private boolean hasTypeKeyword = false;

    OligoArchiveParser(BufferedReader reader, File file, int endKey) {
        super(reader, file, endKey, PRIMER_TAG_CODE, NAME_TAG_CODE);
    }

    @Override
    protected void handleTag(int tagId, String nextValue) throws DocumentImportException, IOException {
        // The superclass handles the tag first; the primer and name branches then read
        // getRecordName and getDescription instead of nextValue.
        super.handleTag(tagId, nextValue);
        if (tagId == PRIMER_TAG_CODE) {
            this.oligoType = mergeType(getRecordName(), oligoType);
        } else if (tagId == NAME_TAG_CODE) {
            this.oligoType = mergeType(getDescription(), oligoType);
        } else if (tagId == SEQUENCE_TAG_CODE && nextValue != null) {
            // All whitespace inside the value is removed, so "ACG T\tGA" becomes "ACGTGA". If no
            // sequence tag is seen, residues stays null.
            residues = nextValue.replaceAll("\\s+", "");
        } else if (tagId == 248) {
            // A null value maps to Neither, so it cannot lower a type that is already set.
            oligoType = mergeType(nextValue, oligoType);
        } else if (tagId == KEYWORDS_TAG_CODE && nextValue != null) {
            addNote(createOneFieldNote("Keywords", nextValue.replace("|", ", ")));
            // Keywords replace the type instead of merging with it, and hasTypeKeyword makes later
            // name, description and tag-248 hints no-ops. For example, "Forward|Probe" gives Probe
            // and "Forward" gives Primer. The note shows "a|b" as "a, b".
            this.oligoType = typeFromKeywords(nextValue);
            hasTypeKeyword = true;
        }
    }

    private NucleotideSequenceDocument buildDocument() throws DocumentImportException {
        try {
            // Without a primer or probe hint the record is imported as an ordinary nucleotide
            // sequence.
            if (oligoType == Type.Neither) {
                return new DefaultNucleotideSequence(getRecordName(), getDescription(), residues, getDocumentDate());
            }
            OligoSequenceDocument duplexedOligo = new OligoSequenceDocument(getRecordName(), getDescription(), residues, getDocumentDate());
            // Annotation is generated only when the sequence expands to fewer than 100 concrete
            // sequences. For example, "ACGN" gives 1*1*1*4 = 4 and is annotated, while "NNNN"
            // gives 256 and is not.
            if (countCombinations(duplexedOligo.getSequenceString()) < 100) {
                addCharacteristicsAnnotation(duplexedOligo, oligoType);
            }
            return duplexedOligo;
        } catch (Throwable e) { // invalid sequences in the archive are reported as import errors
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Multiplies, over all residues, the number of canonical bases each residue code stands for.
     * An empty string gives 1.
     */
    private static int countCombinations(String sequenceString) {
        int result = 1;
        for (char chPrimer : sequenceString.toCharArray()) {
            result *= Nucleotides.getState(chPrimer).getCanonicalStates().size();
        }
        return result;
    }

    private enum Type {
        Primer, Probe, Neither
    }

    /**
     * The match on "probe" ignores case. Any other non-null text counts as a primer, so a keyword
     * field only yields Neither when it is null.
     */
    private static Type typeFromKeywords(String keywords) {
        if (keywords == null) {
            return Type.Neither;
        }
        if (keywords.toLowerCase().contains("probe")) {
            return Type.Probe;
        } else {
            return Type.Primer;
        }
    }

    /**
     * Combines a newly seen type hint with the current type, preferring probe over primer. Once a keywords field has been read, its type is kept.
     */
    private Type mergeType(String newStr, Type oldType) {
        // Once keywords are seen, only the Keywords tag can change the type.
        if (hasTypeKeyword) {
            return oldType;
        }
        Type newType = typeFromKeywords(newStr);
        // The type only rises, from Neither to Primer to Probe: Neither plus Primer gives Primer,
        // and Probe plus anything gives Probe.
        if (newType == Type.Probe || oldType == Type.Probe) {
            return Type.Probe;
        }
        if (newType == Type.Primer || oldType == Type.Primer) {
            return Type.Primer;
        }
        return Type.Neither;
    }

    /**
     * The generator is looked up by id. If none is registered, or generation fails, the oligo is
     * left without annotations.
     */
    private static void addCharacteristicsAnnotation(OligoSequenceDocument duplexedOligo, Type oligoType) {
        if (oligoType == Type.Neither) {
            return;
        }
        String ANNOTATION_GENERATOR_ID = "com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator-hidden";
        SequenceAnnotationGenerator saGen = PluginUtilities.getSequenceAnnotationGenerator(ANNOTATION_GENERATOR_ID);
        if (saGen != null) {
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(duplexedOligo);
            AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[]{annotatedDoc};
            try {
                // The selection range covers the whole sequence, from 0 to length - 1.
                SequenceAnnotationGenerator.SelectionRange selectionRange = new SequenceAnnotationGenerator.SelectionRange(0, 0, 0, duplexedOligo.getSequenceLength() - 1);
                Options generatorOptions = saGen.getOptions(docs, selectionRange);
                // Primers use the "leftOptionValue" choice and probes use "probeOptionValue".
                generatorOptions.setValue("typeComboBoxOption", oligoType == Type.Primer ? "leftOptionValue" : "probeOptionValue");
                List<SequenceAnnotation> annotations = saGen.generateAnnotations(selectionRange, ProgressListener.EMPTY, generatorOptions, docs).get(0);
                // Replaces the document's annotations with the list produced for its only input
                // document.
                duplexedOligo.setAnnotations(annotations);
            } catch (DocumentOperationException e) {
                return; // Leave this guy unannotated
            }

        }
    }

    @Override
    protected AnnotatedPluginDocument createDocument() throws DocumentImportException, IOException {
        NucleotideSequenceDocument document = buildDocument();
        return VectorNtiUtilities.createSequenceDocument(document, getModificationDate(), Collections.emptyList(), getNotes(), Collections.emptyMap());
    }

}
