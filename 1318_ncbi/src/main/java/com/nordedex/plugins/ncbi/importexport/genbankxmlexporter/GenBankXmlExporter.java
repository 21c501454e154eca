/*
 * Exports selected sequences, sequence lists or one alignment as a GenBank XML file with an
 * INSDSet root. export builds the tree with buildInsdSet, which dispatches on document type; each
 * sequence gets a DocumentInfo from DocumentInfoFactory and becomes an INSDSeq element via
 * GenBankSequenceXmlBuilder. Alignment rows are exported as ungapped sequences, and the user is
 * told so in a non-modal dialog. writeXmlFile pretty-prints the tree with an INSDSeq DOCTYPE, and
 * builder failures surface as IOException.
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
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.AlignmentSequenceSplitter;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;
import com.nordedex.plugins.ncbi.importexport.documentinfo.DocumentInfo;
import com.nordedex.plugins.ncbi.importexport.documentinfo.DocumentInfoFactory;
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

/**
 * Exports to GenBank XML (INSDSeq) format files.  If passed an Alignment,
 * its sequences will be stripped of gaps and exported individually
 * as separate GenBank XML sequences.
 */
public class GenBankXmlExporter extends DocumentFileExporter {

    public String getFileTypeDescription() {
        return "GenBank XML sequences (INSDSeq)";
    }

    public String getDefaultExtension() {
        return ".xml";
    }

    public String getUniqueId() {
        return "gbXml";
    }

    /**
     * An alignment is accepted only as exactly one selected document.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1,Integer.MAX_VALUE, 0,Integer.MAX_VALUE,false),
                DocumentSelectionSignature.forProteinSequences(1,Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class,1,1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return GenBankExportOptions.forDocuments(documentsToExport);
    }

    @Override
    public Options getOptions() {
        return GenBankExportOptions.createDefault();
    }

    /**
     * Progress is set to complete even when writeXmlFile writes nothing.
     */
    public void export(File saveFile, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        Element insdSet = buildInsdSet(documents, progressListener, options);

        writeXmlFile(saveFile, insdSet);
        progressListener.setProgress(1.0);
    }

    private static void writeXmlFile(File saveFile, Element insdSet) throws IOException {
        // A null tree leaves saveFile untouched.
        if(insdSet == null) {
            return;
        }

        FileWriter fileWriter = new FileWriter(saveFile.getPath());
        try {
            BufferedWriter bw = new BufferedWriter(fileWriter);
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            // The DOCTYPE system id is formed from the NCBIProperties base URL followed by
            // "dtd/INSD_INSDSeq.dtd".
            Document doc = new Document(insdSet, new DocType("INSDSeq", "-//NCBI//INSD INSDSeq/EN", NCBIProperties.getBaseUrl() + "dtd/INSD_INSDSeq.dtd"));
            outputter.output(doc, bw);
        } finally {
            fileWriter.close();
        }
    }

    private Element buildInsdSet(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // The flat exporter's per-document weights are reused, so each document's share of
        // progress matches that exporter.
        double[] totals = GenBankFlatExporter.getExportProgressWeights(documents);
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, totals);

        Element rootElement = new Element("INSDSet");

        // Documents are processed in selection order, and their elements appear in that order.
        for(AnnotatedPluginDocument annotatedDocument : documents) {
            compositeProgress.beginSubtask();
            final PluginDocument document = annotatedDocument.getDocumentOrThrow(IOException.class);
            if(DocumentType.isSequence(document)) {
                // A standalone sequence gets index -1 and no parent document, unlike rows taken
                // from lists or alignments.
                DocumentInfo documentInfo = DocumentInfoFactory.createInfo(((GenBankExportOptions) options), (SequenceDocument) document, annotatedDocument, -1, null);
                rootElement.addContent(sequenceToElement(((SequenceDocument) document), documentInfo, compositeProgress));
            } else if(DocumentType.isSequenceList(document)) {
                addSequenceListElements(annotatedDocument, ((SequenceListDocument) document), compositeProgress, options, rootElement);
            } else {
                assert DocumentType.isAlignment(document);
                // The alignment's own INSDSet is returned at once, so anything already added to
                // rootElement and any later documents are not part of the result.
                return alignmentToElement(annotatedDocument, ((SequenceAlignmentDocument) document), compositeProgress, options);
            }
        }

        progressListener.setProgress(1.0);
        return rootElement;
    }

    Element alignmentToElement(AnnotatedPluginDocument alignmentAnnotatedDocument, SequenceAlignmentDocument alignment, ProgressListener progressListener, Options options) throws IOException {
        Element insdSetElement = new Element("INSDSet");

        int numberOfSequences = alignment.getSequences().size();
        // The alphabet of the first row is used when ungapping every row.
        final SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, numberOfSequences);
        for (int i = 0; i < numberOfSequences; i++) {
            // Row i is copied without gaps, and its referenced document, if any, is passed to
            // DocumentInfoFactory as the parent.
            SequenceDocument documentToExport = AlignmentSequenceSplitter.getUngappedSequence(alignment, alphabet, i);
            AnnotatedPluginDocument parentDocument = AlignmentSequenceSplitter.getReferencedDocument(alignment, i);
            compositeProgress.beginSubtask();
            Element sequence = sequenceToElement(documentToExport, DocumentInfoFactory.createInfo(((GenBankExportOptions) options), documentToExport, alignmentAnnotatedDocument, i, parentDocument), compositeProgress);
            insdSetElement.addContent(sequence);
        }
        // The notice is shown once, after all rows have been converted.
        showGapStrippingNotice();
        return insdSetElement;
    }

    void addSequenceListElements(AnnotatedPluginDocument parentAnnotatedDocument, SequenceListDocument sequenceListDocument, ProgressListener progressListener, Options options, Element rootElement) throws IOException {
        // Nucleotide sequences come first, then amino acid sequences, and i counts across both.
        // For example, with 3 nucleotide and 2 protein sequences, the proteins get indices 3 and
        // 4.
        List<SequenceDocument> sequences = CollectionUtilities.concatenate(new Collection[]{sequenceListDocument.getNucleotideSequences(), sequenceListDocument.getAminoAcidSequences()});
        int numberOfSequences = sequences.size();
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, numberOfSequences);
        for (int i = 0; i < numberOfSequences; i++) {
            SequenceDocument sequence = sequences.get(i);
            compositeProgress.beginSubtask();
            DocumentInfo documentInfo = DocumentInfoFactory.createInfo(((GenBankExportOptions) options), sequence, parentAnnotatedDocument, i, null);
            Element sequenceElement = sequenceToElement(sequence, documentInfo, compositeProgress);
            rootElement.addContent(sequenceElement);
        }
    }

    private static void showGapStrippingNotice() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporting Alignment as Sequences");
        // Non-modal, so showing the notice does not block the export from returning.
        options.setModal(false);
        Dialogs.showDialog(options, "Gaps will be stripped from sequences");
    }

    //<editor-fold desc="Boring bit: annotated sequence -> XML Element">
    private static Element sequenceToElement(SequenceDocument sequenceDocument, DocumentInfo docInfo, ProgressListener progress) throws IOException
    {
        try
        {
            // Only GenBankSequenceDocument instances supply their parsed elements; any other
            // sequence passes null, so the builder works from docInfo alone.
            return GenBankSequenceXmlBuilder.buildSequenceElement(docInfo, sequenceDocument instanceof GenBankSequenceDocument ? (GenBankSequenceDocument)sequenceDocument : null, progress);
        }
        catch(final GenBankDocumentException e)
        {
            // The message is kept, and the original exception is exposed as the cause by
            // overriding getCause rather than passing it to a constructor.
            throw new IOException(e.getMessage()) {
                @Override
                public Throwable getCause() {
                    return e;
                }
            };
        }
    }
    //</editor-fold>
}
