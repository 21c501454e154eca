/*
 * Writes the selected sequences, sequence lists or a single alignment to one INSDSeq XML file.
 * export asks buildDocumentElement for an INSDSet root, which walks the documents under a weighted
 * composite progress listener and handles each by kind. Every sequence, list entry or alignment
 * row becomes an INSDSeq element through toSequenceElement and InsdSeqBuilder. The root is then
 * wrapped in a JDOM document carrying the INSDSeq doctype and pretty-printed to the target file.
 * The options must be the GenBankExportOptions that getOptions produces, because export casts
 * them.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlexporter;

import com.nordedex.geneious.common.CollectionUtils;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;
import com.nordedex.plugins.ncbi.importexport.DocumentUtils;
import com.nordedex.plugins.ncbi.importexport.documentinfo.DocumentInfo;
import com.nordedex.plugins.ncbi.importexport.documentinfo.DocumentInfoFactory;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class GenBankXmlExporter extends DocumentFileExporter {
    @Override
    public String getFileTypeDescription() {
        return "GenBank XML sequences (INSDSeq)";
    }

    @Override
    public String getDefaultExtension() {
        return ".xml";
    }

    @Override
    public String getUniqueId() {
        return "gbXml";
    }

    /**
     * Three alternative selection shapes are offered. The third admits an alignment only as the
     * sole document, with minimum and maximum both 1, and buildDocumentElement relies on this when
     * it returns the alignment's set directly.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return GenBankExportOptions.fromDocuments(documentsToExport);
    }

    @Override
    public Options getOptions() {
        return GenBankExportOptions.createDefault();
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        // The whole tree is built in memory before the file is opened, so a failure while
        // building, such as a wrapped GenBankDocumentException, happens before this method creates
        // any file.
        Element insdSet = buildDocumentElement(annotatedDocuments, progressListener, (GenBankExportOptions)options);
        try (
                FileWriter writer = new FileWriter(file.getPath());
                BufferedWriter out = new BufferedWriter(writer)
        ) {
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            // The doctype names the INSDSeq DTD using the root name, a public identifier, and a
            // system identifier formed from the configured NCBI base URL.
            Document document = new Document(insdSet, new DocType("INSDSeq", "-//NCBI//INSD INSDSeq/EN", NCBIProperties.getBaseUrl() + "dtd/INSD_INSDSeq.dtd"));
            outputter.output(document, out);
        }
        // Progress is also set here because the alignment path returns from buildDocumentElement
        // before that method's own final progress update.
        progressListener.setProgress(1.0);
    }

    private Element buildDocumentElement(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, GenBankExportOptions options) throws IOException {
        // The weights come from the flat exporter, so each document's share of the progress bar
        // matches its share there. One subtask is begun for each document.
        double[] weights = GenBankFlatExporter.getSequenceWeights(annotatedDocuments);
        CompositeProgressListener loopProgress = new CompositeProgressListener(progressListener, weights);
        Element insdSet = new Element("INSDSet");

        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            loopProgress.beginSubtask();
            PluginDocument document = annotatedDocument.getDocumentOrThrow(IOException.class);
            if(DocumentType.isSequence(document)) {
                // A standalone sequence has no row index (-1) and no referenced document.
                DocumentInfo documentInfo = DocumentInfoFactory.create(options, (SequenceDocument) document, annotatedDocument, -1, null);
                insdSet.addContent(toSequenceElement((SequenceDocument) document, documentInfo, loopProgress));
            }
            else if(DocumentType.isSequenceList(document)) {
                addSequenceListContent(annotatedDocument, (SequenceListDocument)document, loopProgress, options, insdSet);
            }
            else {
                // Anything that is neither a sequence nor a list is taken to be an alignment. Its
                // own INSDSet is returned at once, so entries already added to this set and any
                // later documents are not used.
                assert DocumentType.isAlignment(document);
                return buildAlignmentElement(annotatedDocument, (SequenceAlignmentDocument)document, loopProgress, options);
            }
        }
        progressListener.setProgress(1.0);
        return insdSet;
    }

    /**
     * Emits one INSDSeq for each alignment row. Each row is resolved with the alphabet of row 0,
     * so the alignment must hold at least one sequence. Each row also passes its index and the
     * document it references, so DocumentInfoFactory can describe it. A non-modal OK-only notice
     * then warns that gaps will be stripped.
     */
    private Element buildAlignmentElement(AnnotatedPluginDocument annotatedDocument, SequenceAlignmentDocument alignment, ProgressListener progressListener, GenBankExportOptions options) throws IOException {
        Element insdSet = new Element("INSDSet");
        int numSequences = alignment.getSequences().size();
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
        CompositeProgressListener loopProgress = new CompositeProgressListener(progressListener, numSequences);
        for (int i = 0; i < numSequences; i++) {
            SequenceDocument source = DocumentUtils.resolveSequence(alignment, alphabet, i);
            AnnotatedPluginDocument referencedDocument = DocumentUtils.getReferencedDocument(alignment, i);
            loopProgress.beginSubtask();

            insdSet.addContent(toSequenceElement(
                    source,
                    DocumentInfoFactory.create(options, source, annotatedDocument, i, referencedDocument),
                    loopProgress
            ));
        }
        showGapsDialog();
        return insdSet;
    }

    /**
     * Appends one INSDSeq for each list entry directly to the caller's INSDSet. Nucleotide
     * sequences come first, then amino-acid ones, and the index passed on counts across both
     * lists: with 3 nucleotide and 2 protein entries, the proteins get indices 3 and 4.
     */
    private void addSequenceListContent(AnnotatedPluginDocument annotatedDocument, SequenceListDocument sequenceList, ProgressListener progressListener, GenBankExportOptions options, Element insdSet) throws IOException {
        List<SequenceDocument> sequences = CollectionUtils.concatenate(sequenceList.getNucleotideSequences(), sequenceList.getAminoAcidSequences());
        int numSequences = sequences.size();
        CompositeProgressListener loopProgress = new CompositeProgressListener(progressListener, numSequences);
        for(int i = 0; i < numSequences; i++) {
            SequenceDocument sequence = sequences.get(i);
            loopProgress.beginSubtask();
            insdSet.addContent(toSequenceElement(
                    sequence,
                    DocumentInfoFactory.create(options, sequence, annotatedDocument, i, null),
                    loopProgress
            ));
        }
    }

    private static void showGapsDialog() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporting Alignment as Sequences");
        dialogOptions.setModal(false);
        Dialogs.showDialog(dialogOptions, "Gaps will be stripped from sequences");
    }

    /**
     * Only a GenBankSequenceDocument is passed through, which lets the builder copy its stored XML
     * fields. Any other sequence gets null and is built from the DocumentInfo alone.
     */
    private static Element toSequenceElement(SequenceDocument source, DocumentInfo info, ProgressListener progress) throws IOException {
        try {
            return InsdSeqBuilder.buildInsdSeq(info, source instanceof GenBankSequenceDocument ? (GenBankSequenceDocument) source : null, progress);
        }
        catch (final GenBankDocumentException e) {
            // The anonymous IOException keeps the original exception reachable through getCause
            // while meeting the exporter's IOException-only contract.
            throw new IOException(e.getMessage()) {
                @Override
                public Throwable getCause() {
                    return e;
                }
            };
        }
    }

}
