/*
 * Exports selected sequences, sequence lists or a single alignment as a GenBank XML (INSDSeq)
 * file. export checks the licence, builds one INSDSet element through buildExportElement and
 * writes it with an INSDSeq DOCTYPE. Each sequence becomes an INSDSeq element through
 * buildSequenceElement, which delegates to GenBankElementBuilder and turns its exception into an
 * IOException. Both options and export are gated on isProVersion, which is protected so a subclass
 * can replace the licence check.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlexporter;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.ExportDocumentChecks;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;
import com.nordedex.plugins.ncbi.importexport.AlignmentSequenceUtils;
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

import unnamed.DocumentInfo;
import unnamed.SequenceInfoFactory;

public class GenBankXmlExporter extends DocumentFileExporter {

    public String getFileTypeDescription() {
        return "GenBank XML (INSDSeq)";
    }

    public String getDefaultExtension() {
        return ".xml";
    }

    public String getUniqueId() {
        return "gbXml";
    }

    /**
     * Accepts any number of nucleotide or protein sequences, protein sequences alone, or exactly
     * one alignment.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1,1)
        };
    }

    /**
     * No options are offered when the alignment check rejects the selection with
     * IllegalArgumentException, when the licence is not pro, or when an alignment selection has no
     * full contig documents.
     */
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments) {
        boolean isAlignment;
        try {
            isAlignment = ExportDocumentChecks.isAlignment(annotatedDocuments);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        if(!isProVersion() ||(isAlignment && GenBankExportOptions.fullContigDocumentCount(annotatedDocuments) == 0)) {
            return null;
        }
        return new GenBankExportOptions(annotatedDocuments);
    }

    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws
            IOException
    {
        // Non-pro users get a message and no file is written.
        if (!isProVersion()) {
            NordedexGeneiousPlugin.tellUserTheyNeedPro("GenBank XML export");
            return;
        }
        Element exportElement = buildExportElement(annotatedDocuments, progress, options);
        writeXmlFile(file, exportElement);
        progress.setProgress(1.0);
    }

    private static void writeXmlFile(File file, Element exportElement) throws IOException {
        // A null element produces no file at all, not even an empty one.
        if (exportElement == null) return;
        FileWriter fileWriter = new FileWriter(file.getPath());
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
            // Output is pretty-printed, with a DOCTYPE naming the NCBI INSDSeq public identifier
            // and DTD.
            Document document = new Document(exportElement, new DocType("INSDSeq", "-//NCBI//INSD INSDSeq/EN", "http://www.ncbi.nlm.nih.gov/dtd/INSD_INSDSeq.dtd"));
            xmlOutputter.output(document, bufferedWriter);
        } finally {
            fileWriter.close();
        }
    }

    private Element buildExportElement(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws IOException {
        // Weights come from the flat exporter's per-document computation, so each document's share
        // of progress matches the flat export.
        double[] progressWeights = GenBankFlatExporter.computeProgressWeights(annotatedDocuments);
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, progressWeights);
        Element setElement = new Element("INSDSet");

        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            compositeProgress.beginSubtask();
            // Throws IOException if the document cannot be loaded, which aborts the whole export.
            PluginDocument pluginDocument = annotatedDocument.getDocumentOrThrow(IOException.class);
            DocumentInfo documentInfo;
            if (DocumentType.isSequence(pluginDocument)) {
                // A standalone sequence has no position in a container, hence index -1 and no
                // referenced document.
                documentInfo = SequenceInfoFactory.create((GenBankExportOptions) options, (SequenceDocument) pluginDocument, annotatedDocument, -1, null);
                setElement.addContent(buildSequenceElement((SequenceDocument) pluginDocument, documentInfo, progress));
            } else if (DocumentType.isSequenceList(pluginDocument)) {
                // All sequences of a list are appended to the same set as standalone sequences.
                addSequenceListElements(annotatedDocument, (SequenceListDocument) pluginDocument, compositeProgress, options, setElement);
            } else {
                assert DocumentType.isAlignment(pluginDocument);
                // An alignment returns its own INSDSet straight away, so the loop stops there and
                // nothing else in the selection is exported.
                return buildAlignmentElement(annotatedDocument, (SequenceAlignmentDocument) pluginDocument, compositeProgress, options);
            }
        }
        // Marks the overall listener complete after the loop; export sets it again after writing.
        progress.setProgress(1.0);
        return setElement;
    }

    protected boolean isProVersion() {
        return License.isProVersion();
    }

    Element buildAlignmentElement(AnnotatedPluginDocument annotatedDocument, SequenceAlignmentDocument alignment, ProgressListener progress, Options options) throws IOException {
        Element setElement = new Element("INSDSet");
        int sequenceCount = alignment.getSequences().size();
        // The first row's alphabet is applied to every row, so each row is fetched in that
        // alphabet.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, sequenceCount);
        for (int i=0; i<sequenceCount; i++) {
            SequenceDocument sequence = AlignmentSequenceUtils.getSequenceForAlphabet(alignment, alphabet, i);
            // A row may point back to the document it came from; that reference and the row index
            // both go into its DocumentInfo.
            AnnotatedPluginDocument referencedDocument = AlignmentSequenceUtils.getReferencedDocument(alignment, i);
            compositeProgress.beginSubtask();
            DocumentInfo documentInfo = SequenceInfoFactory.create((GenBankExportOptions)options, sequence, annotatedDocument, i, referencedDocument);
            Element sequenceElement = buildSequenceElement(sequence, documentInfo, compositeProgress);
            setElement.addContent(sequenceElement);
        }
        // Shown once, after all rows are built; it is non-modal, so the export does not wait on
        // the user.
        showStripGapsDialog();
        return setElement;
    }

    void addSequenceListElements(AnnotatedPluginDocument annotatedDocument, SequenceListDocument sequenceListDocument, ProgressListener progress, Options options, Element setElement) throws IOException {
        // Nucleotide sequences come first, then amino-acid ones; the index passed on is the
        // position in this combined list, e.g. with 2 nucleotide and 1 protein sequence the
        // protein gets index 2.
        List<SequenceDocument> sequences = Maps.list(sequenceListDocument.getNucleotideSequences(), sequenceListDocument.getAminoAcidSequences());
        int sequenceCount = sequences.size();
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, sequenceCount);
        for (int i=0; i<sequenceCount; i++) {
            SequenceDocument sequence = sequences.get(i);
            compositeProgress.beginSubtask();
            DocumentInfo documentInfo = SequenceInfoFactory.create((GenBankExportOptions) options, sequence, annotatedDocument, i, null);
            Element sequenceElement = buildSequenceElement(sequence, documentInfo, compositeProgress);
            setElement.addContent(sequenceElement);
        }
    }

    private static void showStripGapsDialog() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporting Alignment as Sequences");
        options.setModal(false);
        Dialogs.showDialog(options, "Gaps will be stripped from sequences");
    }

    private static Element buildSequenceElement(SequenceDocument sequence, DocumentInfo sequenceInfo, ProgressListener progress) throws IOException
    {
        try {
            // Only a GenBankSequenceDocument supplies the original XML fragments; any other
            // sequence passes null, so only DocumentInfo values are written.
            return GenBankElementBuilder.createSequenceElement(sequenceInfo, sequence instanceof GenBankSequenceDocument ? (GenBankSequenceDocument) sequence : null, progress);
        } catch (final GenBankDocumentException e) {
            // The export path declares only IOException, so the builder's exception is wrapped and
            // exposed through getCause for callers that inspect it.
            throw new IOException(e.getMessage()) {
                public Throwable getCause() {
                    return e;
                }
            };
        }
    }
}
