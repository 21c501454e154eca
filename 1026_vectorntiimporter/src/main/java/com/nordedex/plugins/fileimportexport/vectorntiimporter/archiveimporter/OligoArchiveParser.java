/*
 * Turns one oligo record from an archive into a nucleotide sequence document with notes. Each
 * parsed field passes through parseField, where the name, description, an oligo type field and
 * keywords keep a running Primer, Probe or Neither classification. Keywords overwrite the
 * classification and freeze it for later fields. buildDocument then makes a plain sequence for
 * Neither, or otherwise an oligo document that gets primer annotations only when its degeneracy
 * stays under MAX_DEGENERACY. Those annotations come from a characteristics generator looked up by
 * id, falling back to one binding region over the whole sequence.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.ProgressListener;

class OligoArchiveParser extends ArchiveRecordParser {

    private static final int NAME_TAG = 12;
    private static final int SEQUENCE_TAG = 13;
    private static final int DESCRIPTION_TAG = 14;

    /**
     * Holds the sequence field with all whitespace stripped; it stays null if no sequence field is
     * parsed.
     */
    private String sequence = null;

    private static final int KEYWORDS_TAG = 17;
    enum Type {
        Primer, Probe, Neither
    }
    private Type type = Type.Neither;
    /**
     * Once set, updateType returns the current type unchanged, so name, description and type
     * fields parsed after the keywords cannot alter it.
     */
    private boolean hasKeywords = false;
    private boolean calculateCharacteristics;
    private TmOptions saltConcentrationOptions;

    // Oligos with this degeneracy or more get no primer characteristics
    static final int MAX_DEGENERACY = 100;

    OligoArchiveParser(BufferedReader reader, File archiveDir, int recordOffset, boolean calculateCharacteristics, TmOptions saltConcentrationOptions) {
        super(reader, archiveDir, recordOffset, NAME_TAG, DESCRIPTION_TAG);
        this.calculateCharacteristics = calculateCharacteristics;
        this.saltConcentrationOptions = saltConcentrationOptions;
    }

    @Override
    protected void parseField(int fieldNumber, String fieldValue) throws DocumentImportException, IOException {
        // The base class sees the field first; the name and description cases then read the type
        // from getPrimaryValue and getSecondaryValue rather than from fieldValue.
        super.parseField(fieldNumber, fieldValue);
        switch (fieldNumber) {
            case NAME_TAG:
                type = updateType(getPrimaryValue(), type);
                break;
            case DESCRIPTION_TAG:
                type = updateType(getSecondaryValue(), type);
                break;
            case SEQUENCE_TAG:
                if(fieldValue != null) {
                    sequence = fieldValue.replaceAll("\\s+", "");
                }
                break;
            case 248: // oligo type field
                type = updateType(fieldValue, type);
                break;
            case KEYWORDS_TAG:
                if(fieldValue != null) {
                    addNoteField(ImportDocuments.createNoteField("Keywords", fieldValue.replace("|", ", ")));
                    // Keywords replace the type outright instead of merging with it: "PCR|Probe"
                    // gives Probe even after a name that gave Primer, and any other non-null
                    // keywords give Primer.
                    type = parseType(fieldValue);
                    hasKeywords = true;
                }
                break;
        }
    }

    @Override
    protected AnnotatedPluginDocument buildDocument() throws DocumentImportException, IOException {
        return ImportDocuments.createAnnotatedDocument(createSequenceDocument(), getSourceFile(), Collections.emptyList(), collectNotes(), Collections.emptyMap());
    }

    private NucleotideSequenceDocument createSequenceDocument() throws DocumentImportException {
        try {
            if(type == Type.Neither) {
                return new DefaultNucleotideSequence(getPrimaryValue(), getSecondaryValue(), sequence, getCreationDate());
            }
            else {
                OligoSequenceDocument doc = new OligoSequenceDocument(getPrimaryValue(), getSecondaryValue(), sequence, getCreationDate());
                // Only oligos below the limit are annotated; for example "ACGN" has degeneracy
                // 1*1*1*4 = 4 and qualifies.
                if(calculateDegeneracy(doc.getSequenceString()) < MAX_DEGENERACY) {
                    addPrimerCharacteristics(doc, type, this.calculateCharacteristics, this.saltConcentrationOptions);
                }
                return doc;
            }
        } catch (Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Multiplies the number of canonical states of each base, so "ANN" gives 1*4*4 = 16 and an
     * empty sequence gives 1; a character Nucleotides cannot map throws.
     */
    static int calculateDegeneracy(String sequence) throws DocumentOperationException {
        int degeneracy = 1;
        for (char base : sequence.toCharArray()) {
            NucleotideState nState = Nucleotides.getState(base);
            if(nState == null) {
                throw new DocumentOperationException("Failed to get degeneracy for nucleotide " + base + " in " + sequence);
            }

            degeneracy *= nState.getCanonicalStates().size();
        }
        return degeneracy;
    }

    /**
     * A null value gives Neither, any value containing "probe" in any case gives Probe, and every
     * other non-null value gives Primer, so any non-null name alone already makes the record a
     * primer.
     */
    private static Type parseType(String value) {
        if(value == null) {
            return Type.Neither;
        }
        else if(value.toLowerCase().contains("probe")) {
            return Type.Probe;
        }
        else {
            return Type.Primer;
        }
    }

    /**
     * Ranks Probe over Primer over Neither, so the type can only move upward: a name giving Primer
     * followed by a description mentioning a probe ends as Probe, and a later null field cannot
     * lower it.
     */
    private Type updateType(String value, Type oldType) {
        if(hasKeywords) {
            return oldType;
        }

        Type newType = parseType(value);
        if(newType == Type.Probe || oldType == Type.Probe) {
            return Type.Probe;
        }
        else if(newType == Type.Primer || oldType == Type.Primer) {
            return Type.Primer;
        }
        else {
            return Type.Neither;
        }
    }

    /**
     * With calculateCharacteristics off, with no generator found, or when the generator throws,
     * the oligo still gets one binding region covering its full length.
     */
    static void addPrimerCharacteristics(OligoSequenceDocument doc, Type type, boolean calculateCharacteristics, TmOptions saltConcentrationOptions) {
        if(type == Type.Neither) {
            return;
        }
        SequenceAnnotationGenerator generator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator-hidden");
        if(generator != null) {
            AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(doc);
            AnnotatedPluginDocument[] annotatedDocuments = new AnnotatedPluginDocument[]{annotatedPluginDocument};
            try {
                if(calculateCharacteristics) {
                    // The selection covers the whole oligo, ending at its last index, length − 1.
                    SequenceAnnotationGenerator.SelectionRange selection = new SequenceAnnotationGenerator.SelectionRange(0, 0, 0, doc.getSequenceLength() - 1);
                    Options options = generator.getOptions(annotatedDocuments, selection);
                    // Primer maps to the generator's left-primer choice and Probe to its probe
                    // choice; Neither never reaches here because of the early return.
                    options.setValue("typeComboBoxOption", type == Type.Primer ? "leftOptionValue" : "probeOptionValue");

                    Options saltOptions = (Options)options.getChildOptions().get("saltConcentrationOptions");
                    // Every salt option the generator offers is filled from the caller's TmOptions
                    // by matching option name.
                    copyOptionValues(saltOptions, saltConcentrationOptions);

                    List<List<SequenceAnnotation>> results = generator.generateAnnotations(selection, ProgressListener.EMPTY, options, annotatedDocuments);
                    // One document was passed in, so the first list of results holds its
                    // annotations.
                    doc.setAnnotations(results.get(0));
                }
                else {
                    doc.setAnnotations(Collections.singletonList(createBindingRegion(doc.getSequenceLength())));
                }
            }
            catch (DocumentOperationException e) {
                doc.setAnnotations(Collections.singletonList(createBindingRegion(doc.getSequenceLength())));
            }
        }
        else {
            Logs.info("Couldn't load primer characteristics generator");
            doc.setAnnotations(Collections.singletonList(createBindingRegion(doc.getSequenceLength())));
        }
    }

    private static void copyOptionValues(Options options, TmOptions tmOptions) {
        // Looks up each generator option in tmOptions by its name, so every name must exist there.
        options.getOptions().forEach(o -> o.setValue(tmOptions.getOption(o.getName()).getValue()));
    }

    private static SequenceAnnotation createBindingRegion(int length) {

        // Spans positions 1 to length in the forward direction, marking the entire oligo as the
        // binding region.
        SequenceAnnotationInterval dummyInterval = new SequenceAnnotationInterval(1, length, SequenceAnnotationInterval.Direction.leftToRight);
        return new SequenceAnnotation("Binding Region", "primer_bind", new SequenceAnnotationInterval[]{dummyInterval});
    }
}
