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
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.AlignmentSequenceExtractor;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.DocumentInfo;
import unnamed.SequenceInfoFactory;

/**
 * Exports sequences as INSDSeq (GenBank XML)
 *
 */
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

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        return GenBankExportOptions.createOptions(documents);
    }

    public Options getOptions() {
        return GenBankExportOptions.createDefaultOptions();
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, final Options options) throws IOException {
        // Nothing is written and no file is created when buildDocumentElement returns null;
        // progress is still set to complete.
        writeFile(file, buildDocumentElement(documents, progressListener, options));
        progressListener.setProgress(1.0);
    }

    private static void writeFile(File file, Element documentElement) throws IOException {
        if (documentElement == null) {
            return;
        }
        // Only fileWriter is closed in finally; that also closes the file if output fails part
        // way, but nothing flushes the BufferedWriter, so content can depend on what XMLOutputter
        // flushes itself.
        FileWriter fileWriter = new FileWriter(file.getPath());
        try {
            BufferedWriter writer = new BufferedWriter(fileWriter);
            XMLOutputter fmt = new XMLOutputter(Format.getPrettyFormat());
            // The DOCTYPE names INSDSeq with the NCBI public identifier, so validating readers
            // fetch the INSD DTD rather than the GenBank one.
            fmt.output(new Document(documentElement, new DocType("INSDSeq", "-//NCBI//INSD INSDSeq/EN", "http://www.ncbi.nlm.nih.gov/dtd/INSD_INSDSeq.dtd")), writer);
        } finally {
            fileWriter.close();
        }
    }

    /**
     * Builds a root "INSDSet" element when exported
     *
     * @param documents the Geneious documents; these can be sequences, alignments or sequence lists
     * @param progressListener a progress listener
     * @param options GenBank export options
     * @return the root "INSDSet" element
     * @throws IOException if an error occurred
     */
    private Element buildDocumentElement(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Weights give each top-level document a share of the progress bar, so a large list or
        // alignment moves it in proportion to its size.
        double[] weights = GenBankFlatExporter.getProgressWeights(documents);
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, weights);

        Element rootElement = new Element("INSDSet");
        // Documents are handled in selection order, so sequences and list members appear in the
        // INSDSet in that order.
        for (AnnotatedPluginDocument doc : documents) {
            progress.beginSubtask();
            // A document that cannot be loaded aborts the whole export with an IOException, before
            // anything reaches the file.
            PluginDocument pluginDoc = doc.getDocumentOrThrow(IOException.class);
            if (DocumentType.isSequence(pluginDoc)) {
                SequenceDocument seqDoc = (SequenceDocument)pluginDoc;
                // The index -1 and null reference mark a standalone sequence, as opposed to a
                // member at position i of a list or alignment.
                DocumentInfo genBankData = SequenceInfoFactory.create((GenBankExportOptions)options, seqDoc, doc, -1, null);
                rootElement.addContent(sequenceToElement(seqDoc, genBankData, progress));
            } else if (DocumentType.isSequenceList(pluginDoc)) {
                // List members are appended straight to the shared root, so lists and plain
                // sequences in one selection end up in a single INSDSet.
                sequenceListToElement(doc, (SequenceListDocument)pluginDoc, progress, options, rootElement);
            } else {
                // The selection signatures only allow an alignment alone, with exactly one
                // document, so returning here drops nothing already added.
                assert DocumentType.isAlignment(pluginDoc);
                return alignmentToElement(doc, (SequenceAlignmentDocument)pluginDoc, progress,options);
            }
        }
        progressListener.setProgress(1.0);
        return rootElement;
    }

    /**
     * Exports an alignment in GenBank XML. Disclaimer: the alignment will not be written out, and only the unaligned sequences will appear
     *
     * @param doc the alignment plugin document
     * @param alignment the alignment
     * @param progressListener a progress listener
     * @param options GenBank export options
     * @return Element representing the export as GenBank XML
     * @throws IOException if an error occurred
     */
    Element alignmentToElement(AnnotatedPluginDocument doc, SequenceAlignmentDocument alignment, ProgressListener progressListener, Options options) throws IOException {
        Element rootElement = new Element("INSDSet");
        int numSequences = alignment.getSequences().size();
        // The alphabet comes from the first row and is used for every row, so an alignment with no
        // sequences fails here.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));

        CompositeProgressListener progress = new CompositeProgressListener(progressListener, numSequences);
        for (int i = 0; i < numSequences; i++) {
            // Gaps are removed from each row before export; the dialog below tells the user after
            // all rows are built.
            SequenceDocument sequence = AlignmentSequenceExtractor.getUngappedSequence(alignment, alphabet, i);
            // The referenced document, when present, lets the row's GenBank data draw on the
            // sequence it came from rather than only the alignment.
            AnnotatedPluginDocument ann = AlignmentSequenceExtractor.getReferencedDocument(alignment, i);
            progress.beginSubtask();
            DocumentInfo genBankData = SequenceInfoFactory.create((GenBankExportOptions)options, sequence, doc, i, ann);
            Element sequenceElement = sequenceToElement(sequence, genBankData, progress);
            rootElement.addContent(sequenceElement);
        }
        showStrippedGapsDialog();
        return rootElement;
    }

    /**
     * Writes a sequence list document in GenBank XML format
     *
     * @param doc the sequence list plugin document
     * @param sequenceList the sequence list
     * @param progressListener a progress listener
     * @param options GenBank export options
     * @param rootElement the root element that each Element representing each sequence will be added to
     * @throws IOException if an error occurred
     */
    void sequenceListToElement(AnnotatedPluginDocument doc, SequenceListDocument sequenceList, ProgressListener progressListener, Options options, Element rootElement) throws IOException {
        // Nucleotide sequences come first, then amino acid ones, so the index i passed on follows
        // that combined order, not any interleaved order in the list.
        List<SequenceDocument> sequences = CollectionUtilities.concatenate(new Collection[]{sequenceList.getNucleotideSequences(), sequenceList.getAminoAcidSequences()});
        int numSequences = sequences.size();
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, numSequences);
        for (int i = 0; i < numSequences; i++) {
            SequenceDocument sequence = sequences.get(i);
            progress.beginSubtask();
            DocumentInfo genBankData = SequenceInfoFactory.create((GenBankExportOptions)options, sequence, doc, i,null);
            Element sequenceElement = sequenceToElement(sequence, genBankData, progress);
            rootElement.addContent(sequenceElement);
        }
    }

    /**
     * Tells the user that gaps will be stripped from the exported sequences
     */
    private static void showStrippedGapsDialog() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporting Alignment as Sequences");
        // Non-modal, so the notice does not hold up the export that continues after it is shown.
        dialogOptions.setModal(false);
        Dialogs.showDialog(dialogOptions, "Gaps will be stripped from sequences");
    }

    /**
     * Creates a GenBank XML Element from a sequence, using extra data if it is a {@link com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument}
     *
     * @param sequence a sequence document that holds GenBank data
     * @param genBankData GenBankData of said sequence
     * @param progressListener progress listener
     * @return a GenBank XML Element
     * @throws IOException If the genBankData can not be retrieved from the document
     */
    private static Element sequenceToElement(SequenceDocument sequence, DocumentInfo genBankData, ProgressListener progressListener) throws IOException {
        try {
            return GenBankXmlBuilder.sequenceToElement(genBankData,
                    sequence instanceof GenBankSequenceDocument ? (GenBankSequenceDocument)sequence : null,
                    progressListener);
        } catch (GenBankDocumentException e) {
            // IOException is the only checked exception export may throw; getCause is overridden
            // so the GenBankDocumentException stays reachable for callers.
            throw new IOException(e.getMessage()) {
                @Override
                public Throwable getCause() {
                    return e;
                }
            };
        }
    }

}
