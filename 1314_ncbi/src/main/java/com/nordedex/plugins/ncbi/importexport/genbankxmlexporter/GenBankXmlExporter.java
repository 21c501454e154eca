/*
 * Exports selected sequences, sequence lists or a single alignment as INSDSeq XML. export asks
 * buildElement for one INSDSet root element and then writeXml pretty-prints it with the INSDSeq
 * doctype to the target file. buildElement walks the documents under a CompositeProgressListener
 * weighted per document. Each sequence becomes an INSDSeq element through GenBankXmlWriter, driven
 * by SequenceExportSettings built per sequence from the GenBankExportOptions. An alignment is
 * split into its member sequences and builds its own root element, and a non-modal dialog then
 * tells the user that gaps are stripped.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlexporter;

import com.nordedex.geneious.common.CollectionUtilities;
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
import com.nordedex.plugins.ncbi.NcbiUrls;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.AlignmentSplitter;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;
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

import unnamed.SequenceExportSettings;
import unnamed.SequenceExportSettingsFactory;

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
     * Three selection shapes are accepted: one or more nucleotide or protein sequences (or lists
     * of them), one or more protein sequences, or exactly one alignment.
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
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocs) {
        return GenBankExportOptions.create(annotatedDocs);
    }

    @Override
    public Options getOptions() {
        return GenBankExportOptions.create();
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] annotatedDocs, ProgressListener progressListener, Options options) throws IOException {
        // Progress reaches 1 only after the file has been written; if buildElement or writeXml
        // throws, the listener is left where it stopped.
        writeXml(file, buildElement(annotatedDocs, progressListener, options));
        progressListener.setProgress(1);
    }

    /*
     * write the given element to the specified file
     */
    private static void writeXml(File file, Element element) throws IOException {
        // A null element writes nothing and leaves the target file untouched.
        if (element == null) return;
        FileWriter fileWriter = new FileWriter(file.getPath()); // throws IOException
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            // The doctype's system identifier is built from the configured NCBI site URL, so the
            // output points at the INSDSeq DTD on that site.
            Document document = new Document(element, new DocType("INSDSeq", "-//NCBI//INSD INSDSeq/EN", NcbiUrls.getSiteUrl() + "dtd/INSD_INSDSeq.dtd"));
            outputter.output(document, bufferedWriter);
        }
        finally {
            // Closing the underlying FileWriter in finally releases the file handle even when
            // output throws.
            fileWriter.close();
        }
    }

    /**
     * Builds the INSDSet root element for all selected documents, reporting progress for each
     * document as its own subtask.
     */
    private Element buildElement(AnnotatedPluginDocument[] annotatedDocs, ProgressListener progressListener, Options options) throws IOException {
        // Weights come from the flat GenBank exporter, so the progress split between documents
        // matches that exporter's.
        double[] docWeights = GenBankFlatExporter.getProgressWeights(annotatedDocs);
        CompositeProgressListener subProgressListener = new CompositeProgressListener(progressListener, docWeights);

        final Element setElement = new Element("INSDSet");

        for (AnnotatedPluginDocument annotatedDoc : annotatedDocs) {
            subProgressListener.beginSubtask();
            // A document that cannot be loaded surfaces as an IOException and aborts the whole
            // export.
            PluginDocument doc = annotatedDoc.getDocumentOrThrow(IOException.class);
            if (DocumentType.isSequence(doc)) {
                SequenceDocument sequenceDocument = (SequenceDocument)doc;
                // A lone sequence passes index -1 and no per-sequence annotated document, because
                // it is not part of a list or an alignment.
                SequenceExportSettings settings =
                        SequenceExportSettingsFactory.create((GenBankExportOptions)options, sequenceDocument, annotatedDoc, -1, null);
                Element element = sequenceToElement(sequenceDocument, settings, subProgressListener);
                setElement.addContent(element);
            }
            else if (DocumentType.isSequenceList(doc)) {
                addSequenceListContent(annotatedDoc, (SequenceListDocument)doc, subProgressListener, options, setElement);
            }
            else {
                // Anything that is neither a sequence nor a sequence list is treated as an
                // alignment. Its own root element is returned at once, so elements already added
                // to setElement are not written. The alignment signature admits exactly one
                // document.
                assert DocumentType.isAlignment(doc);
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc;
                return alignmentToElement(annotatedDoc, alignment, subProgressListener, options);
            }
        }
        progressListener.setProgress(1);
        return setElement;
    }

    Element alignmentToElement(AnnotatedPluginDocument alignmentAnnotated, SequenceAlignmentDocument alignment,
                               ProgressListener progressListener, Options options) throws IOException {
        Element rootElement = new Element("INSDSet");
        int seqCount = alignment.getSequences().size();
        // The alphabet of the first sequence is used for every row when the alignment is split. An
        // alignment with no sequences fails here.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
        CompositeProgressListener subProgressListener = new CompositeProgressListener(progressListener, seqCount);
        for (int i = 0; i < seqCount; i++) {
            // Each row is taken out as a standalone sequence together with its own annotated
            // document, so the settings can use both the alignment-level and the row-level
            // metadata.
            SequenceDocument sequence = AlignmentSplitter.sequenceAt(alignment, alphabet, i);
            AnnotatedPluginDocument sequenceAnnotated = AlignmentSplitter.annotatedDocumentAt(alignment, i);
            subProgressListener.beginSubtask();
            SequenceExportSettings settings =
                    SequenceExportSettingsFactory.create((GenBankExportOptions)options, sequence, alignmentAnnotated, i, sequenceAnnotated);
            rootElement.addContent(sequenceToElement(sequence, settings, subProgressListener));
        }
        // The warning is shown after all rows have been converted, and because it is non-modal it
        // does not block the export.
        showGapsDialog();
        return rootElement;

    }

    void addSequenceListContent(AnnotatedPluginDocument seqListAnnotated, SequenceListDocument sequenceList,
                                ProgressListener progressListener, Options options, Element setElement) throws IOException {
        // Nucleotide sequences come first, then amino-acid sequences, and the index i passed to
        // the settings follows that combined order. For example, with 2 nucleotide and 1 protein
        // sequence, the protein gets index 2.
        List<SequenceDocument> sequences = CollectionUtilities.concatenate(sequenceList.getNucleotideSequences(), sequenceList.getAminoAcidSequences());
        int seqCount = sequences.size();
        CompositeProgressListener subProgressListener = new CompositeProgressListener(progressListener, seqCount);
        for (int i = 0 ; i < seqCount; i++) {
            SequenceDocument sequence = sequences.get(i);
            subProgressListener.beginSubtask();
            SequenceExportSettings settings =
                    SequenceExportSettingsFactory.create((GenBankExportOptions)options, sequence, seqListAnnotated, i, null);
            Element element = sequenceToElement(sequence, settings, subProgressListener);
            setElement.addContent(element);
        }
    }

    private static void showGapsDialog() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporting Alignment as Sequences");
        dialogOptions.setModal(false);
        Dialogs.showDialog(dialogOptions, "Gaps will be stripped from sequences");
    }

    private static Element sequenceToElement(SequenceDocument sequenceDocument, SequenceExportSettings settings, ProgressListener progressListener) throws IOException {
        try {
            // Only GenBankSequenceDocument instances are passed to the writer as the second
            // argument; any other sequence type passes null and relies on the settings alone.
            return GenBankXmlWriter.toElement(settings, (sequenceDocument instanceof GenBankSequenceDocument ? (GenBankSequenceDocument)sequenceDocument : null), progressListener);
        }
        catch (GenBankDocumentException e) {
            // GenBankDocumentException is rethrown as an IOException, because export may only
            // throw IOException. getCause is overridden so the original exception stays reachable.
            throw new IOException(e.getMessage()) {
                @Override
                public Throwable getCause() {
                    return e;
                }
            };
        }
    }
}
