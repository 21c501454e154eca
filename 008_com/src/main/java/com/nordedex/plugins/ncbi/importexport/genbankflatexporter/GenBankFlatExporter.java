/*
 * Writes the selected sequence, alignment or sequence-list documents to one file as consecutive
 * GenBank flat-file records. getOptions decides whether an options panel is offered, and export
 * checks the pro license, opens the writer and hands the documents to exportDocuments.
 * exportDocuments sends each document to a routine for its type, and every routine builds a
 * GenBankRecordFormatter from SequenceInfoFactory output. writeRecordWithFlag then prints that
 * record's sections in a fixed order, ending with "//". Progress is split by nested
 * CompositeProgressListeners, weighted by how many sequences each document holds.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.importexport.AlignmentSequenceUtils;
import com.nordedex.plugins.ncbi.importexport.ExportDocumentChecks;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.SequenceInfoFactory;

public class GenBankFlatExporter extends DocumentFileExporter {

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        boolean allConvertible;
        try {
            // If allSequencesConvertible throws IllegalArgumentException, getOptions returns null,
            // so no options panel is offered.
            allConvertible = ExportDocumentChecks.allSequencesConvertible(documents);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Options are offered only to pro users, and only when some sequence is not convertible or
        // at least one full contig document is selected.
        if(isProLicensed() && (!allConvertible || GenBankExportOptions.fullContigDocumentCount(documents) != 0)) {
            return new GenBankExportOptions(documents);
        }
        else {
            return null;
        }
    }

    /**
     * Both getOptions and export consult this check, and because it is protected a subclass can
     * override it.
     */
    protected boolean isProLicensed() {
        return License.isProVersion();
    }

    @Override
    public String getFileTypeDescription() {
        return "GenBank Flat File Format";
    }

    @Override
    public String getDefaultExtension() {
        return ".gb";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A selection matching any one of these signatures enables the exporter; the last one
        // accepts exactly one alignment document.
        return
                new DocumentSelectionSignature[] {
                        DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                        DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
                        new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
                };
    }


    @Override
    public void export(File file, final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Without a pro license the user is told so and the target file is never opened.
        if(!isProLicensed()) {
            NordedexGeneiousPlugin.tellUserTheyNeedPro("GenBank flat export");
            return;
        }
        PrintWriter out = new PrintWriter(new FileWriter(file));
        // A GenBankDocumentException ends the export with a message dialog instead of propagating,
        // and any records already written stay in the file. An IOException still propagates, and
        // the finally block closes the writer in every case.
        try {
            exportDocuments(documents, options, out, progressListener);
        }
        catch (GenBankDocumentException e) {
            Dialogs.showMessageDialog("Failed to export document for the following reason: " + e.getMessage(), "Failed to Export Document");
        }
        finally {
            GeneralUtilities.attemptClose(out);
        }
    }

    private static void exportDocuments(AnnotatedPluginDocument[] documents, Options options, PrintWriter out, ProgressListener progressListener) throws GenBankDocumentException, IOException {
        // The weights are read from document fields before any document is loaded, so the overall
        // progress is divided in proportion to sequence counts.
        double[] progressWeights = computeProgressWeights(documents);
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, progressWeights);
        for (AnnotatedPluginDocument document : documents) {
            // beginSubtask must run before the per-document work so that nested progress is
            // reported into this document's share.
            compositeProgressListener.beginSubtask();
            PluginDocument document1 = document.getDocumentOrThrow(IOException.class);

            if (DocumentType.isSequence(document1)) { // Writing a sequence
                exportSequence(options, document, out, compositeProgressListener, (SequenceDocument)document1);
            }
            // Writing an alignment
            else if (DocumentType.isAlignment(document1)) {
                exportAlignment(document, (SequenceAlignmentDocument)document1, options, out, compositeProgressListener);
            }
            else {
                // Any document that is neither a sequence nor an alignment is handled as a
                // sequence list.
                assert DocumentType.isSequenceList(document1);
                exportSequenceList(document, options, out, compositeProgressListener);
            }
        }
        // Marks the outer listener complete once every document has been written.
        progressListener.setProgress(1);
    }

    // Weight by the number of sequences
    public static double[] computeProgressWeights(AnnotatedPluginDocument ... documents) {
        double[] progressWeights = new double[documents.length];
        for(int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument document = documents[i];
            if(DocumentType.isSequence(document)) {
                // A plain sequence counts as one unit of work.
                progressWeights[i] = 1;
            }
            else {
                // The weight is the nucleotide count plus the protein count. For example, fields
                // holding 3 and 0 give a weight of 3, and a document with neither field gets a
                // weight of 0.
                progressWeights[i] = getFieldCount(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode()) +
                        getFieldCount(document, DocumentField.PROTEIN_SEQUENCE_COUNT.getCode());
            }
        }
        return progressWeights;
    }

    private static int getFieldCount(AnnotatedPluginDocument document, String fieldCode) {
        Object countFieldValue = document.getFieldValue(fieldCode);
        // A missing (null) or non-Integer field value counts as 0.
        if (countFieldValue instanceof Integer) {
            return (Integer)countFieldValue;
        }
        return 0;
    }


    private static void exportAlignment(AnnotatedPluginDocument document, SequenceAlignmentDocument alignment,
                                        Options options, PrintWriter out, ProgressListener progressListener)
                                        throws GenBankDocumentException, IOException {
        int sequenceCount = alignment.getSequences().size();
        // Each row of the alignment gets an equal share of this document's progress.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, sequenceCount);

        // The alphabet comes from the first row, and every row is fetched as a sequence in that
        // alphabet.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
        for (int i = 0; i < sequenceCount; i++) {
            compositeProgressListener.beginSubtask();
            SequenceDocument seq = AlignmentSequenceUtils.getSequenceForAlphabet(alignment, alphabet, i);
            AnnotatedPluginDocument referencedDocumentForSequence = AlignmentSequenceUtils.getReferencedDocument(alignment, i);
            // Passing the row index and the row's referenced document lets the factory build
            // per-row record info.
            GenBankRecordFormatter record = new GenBankRecordFormatter(SequenceInfoFactory.create((GenBankExportOptions) options, seq, document, i, referencedDocumentForSequence));
            writeRecord(compositeProgressListener, out, record);
        }
        // The non-modal notice is shown once per alignment, after all of its rows are written.
        showAlignmentGapsDialog();
    }

    private static void showAlignmentGapsDialog() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporting Alignment as Sequences");
        dialogOptions.setModal(false);
        Dialogs.showDialog(dialogOptions, "Gaps will be stripped from sequences");
    }

    private static void exportSequenceList(AnnotatedPluginDocument document, Options options,
                                           PrintWriter out, ProgressListener progressListener)
                                           throws GenBankDocumentException, IOException {
        SequenceListDocument sequenceList = (SequenceListDocument)document.getDocumentOrThrow(IOException.class);
        List nucleotideSequences = sequenceList.getNucleotideSequences();
        List aminoAcidSequences = sequenceList.getAminoAcidSequences();
        int numberOfSequences = nucleotideSequences.size() + aminoAcidSequences.size();
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, numberOfSequences);

        // Nucleotide sequences come first, followed by amino-acid sequences, and the index runs
        // across the combined list. With 2 nucleotide and 3 protein sequences, indices 0–1 are
        // nucleotides and 2–4 are proteins.
        List allSequences = Maps.list(new List[] {nucleotideSequences, aminoAcidSequences});

        for (int i = 0; i < allSequences.size(); i++) {
            compositeProgressListener.beginSubtask();
            SequenceDocument seq = (SequenceDocument) allSequences.get(i);
            GenBankRecordFormatter record = new GenBankRecordFormatter(SequenceInfoFactory.create((GenBankExportOptions) options, seq, document, i, null));
            writeRecord(compositeProgressListener, out, record);
        }
    }

    private static void exportSequence(Options options, AnnotatedPluginDocument document, PrintWriter out,
                                        CompositeProgressListener progressListener, SequenceDocument sequence)
                                        throws IOException, GenBankDocumentException {
        // A standalone sequence passes index -1 and no referenced document, whereas alignment and
        // list rows pass their position.
        GenBankRecordFormatter record = new GenBankRecordFormatter(SequenceInfoFactory.create((GenBankExportOptions) options, sequence, document, -1, null));
        writeRecord(progressListener, out, record);
    }

    private static void writeRecord(ProgressListener progressListener, PrintWriter out,
                                    GenBankRecordFormatter record) throws GenBankDocumentException {
        // Every export path in this class writes full records, including features and sequence.
        writeRecordWithFlag(progressListener, out, record, true);
    }

    /**
     * Writes a single GenBank record.
     * @param progressListener receives the progress of the record
     * @param out the writer the record is written to
     * @param record the formatter for the record
     * @param includeFeatures if true, the features, origin and sequence lines are written too
     * @throws GenBankDocumentException if a part of the record cannot be generated
     */
    public static void writeRecordWithFlag(ProgressListener progressListener, PrintWriter out, GenBankRecordFormatter record, boolean includeFeatures) throws GenBankDocumentException {
	// Progress advances by a tenth before each section, from 0 up to 0.9, and reaches 1 after the
	// terminator.
	progressListener.setProgress(0);
	out.println(record.formatLocus());

	progressListener.setProgress(0.1);
	out.println(record.formatDefinition());

	progressListener.setProgress(0.2);
	out.println(record.formatAccession());

	progressListener.setProgress(0.3);
	out.println(record.formatVersion());

	progressListener.setProgress(0.4);
	out.println(record.formatKeywords());
	// Sections that may be absent are written with print because their formatters return either an
	// empty string or text that already ends with a line separator, so a missing section adds no
	// blank line.
	out.print(record.formatSegment());

	progressListener.setProgress(0.5);
	out.println(record.formatSource());

	progressListener.setProgress(0.6);
	out.print(record.formatReferences());
        out.print(record.formatComment());

	progressListener.setProgress(0.7);
	// When includeFeatures is false, the FEATURES, ORIGIN and sequence lines are skipped, but the
	// CONTIG section is still written.
	if(includeFeatures) {
	    out.println(record.formatFeatures());

	    progressListener.setProgress(0.8);
	    out.print(record.formatOrigin());

	    progressListener.setProgress(0.9);
	    out.print(record.formatSequenceLines());
	}

	out.print(record.formatContig());
	// "//" ends each record, and the flush after every record pushes the completed record out to
	// the file before the next one starts.
	out.println("//");
	out.flush();
	progressListener.setProgress(1);
    }
}
