/*
 * Turns the files a finished STAR run left in one folder into assembly results. importAlignments
 * hands the SAM output and the reference FASTA together to the host's SAM importer and gathers
 * every document it produces through a local callback. Each gathered document is then passed on as
 * a contig, and the run's final log is added as report text. StarSamImportOptions carries the map
 * from sanitized to original reference names into that import as a custom option.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;

import jebl.util.ProgressListener;

/**
 * Handles the import of star output
 */
public class StarOutputImporter {

    /**
     * Imports alignments from the SAM file in the STAR output folder
     */
    public void importAlignments(List<AnnotatedPluginDocument> referencePluginDocuments, File outputUnZippedFolder, final AssemblerInput assemblyInput, Assembler.Callback callback, ProgressListener progress, Map<String, String> fastaNameToGeneiousName)
            throws IOException, DocumentImportException, DocumentOperationException {
        // The importer is looked up by its id on each call; when none is registered under that id,
        // the method throws before any file is read.
        DocumentFileImporter samImport = PluginUtilities.getDocumentFileImporter("samImporter");
        final List<AnnotatedPluginDocument> imported = new ArrayList<>();
        // Both overloads append to imported, so after the import call the list holds the documents
        // in the order the importer added them. Only bare documents are wrapped here and renamed
        // to the input's sample name; already annotated ones keep their own name.
        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(document);
                doc.setName(assemblyInput.getSampleName());
                imported.add(doc);
                return doc;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                imported.add(document);
                return document;
            }
        };

        // The alignments are expected under this fixed name in outputUnZippedFolder, the folder
        // the mapper ran STAR in.
        File samFile = new File(outputUnZippedFolder, "Aligned.out.sam");

        // The SAM importer takes the references from the reference FASTA that STAR's index was
        // built from (same file name as the mapper writes), so the SAM reference names match.
        if (samImport == null) {
            throw new DocumentImportException("The SAM/BAM importer plugin is not available");
        }
        // This name must match the FASTA the mapper writes into the same folder; changing it on
        // either side breaks the import.
        File referenceFastaFile = new File(outputUnZippedFolder, "ReferenceSequence.fasta");

        // The SAM file comes first and the FASTA second in the list. The options object is built
        // fresh here, so it carries this run's name map.
        samImport.importDocumentsFromMultipleFilesReturningUnimported(new StarSamImportOptions(fastaNameToGeneiousName), List.of(samFile, referenceFastaFile), importCallback, progress);

        // Each document is expected to be an alignment that names a reference sequence. The
        // asserts check this only when assertions are enabled; otherwise a document of another
        // type fails at the cast.
        for (AnnotatedPluginDocument documentImported : imported) {
            final PluginDocument pluginDocument = documentImported.getDocument();
            assert pluginDocument instanceof SequenceAlignmentDocument;

            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;

            int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
            assert contigReferenceSequenceIndex >= 0;
            // No consensus is given, and false is passed for every contig, which matches the
            // mapper's declaration that it provides no unused reads.
            callback.addContigDocument(alignment, null /*consensus*/, false /* no unused*/, progress);
        }

        File logFile = new File(outputUnZippedFolder, "Log.final.out");
        // Joins the log's lines into one HTML paragraph, so lines "a" and "b" become
        // <html><p>a<br>b</p></html>. A missing log makes Files.lines throw an IOException, which
        // reaches the caller after all contigs have already been added.
        String logFileText = Files.lines(logFile.toPath()).collect(Collectors.joining("<br>", "<html><p>", "</p></html>"));

        callback.addAssemblyReportText(logFileText);

    }

    /**
     * SAM import options that carry an explicit map from the SAM reference names
     * to Geneious document names (variable referenceNameMap)
     */
    private static class StarSamImportOptions extends Options {
        /**
         * Kept as a field so the custom option's parse method can hand back the very map given to
         * the constructor.
         */
        final Map<String, String> referenceNameMap;
        /**
         * One label instance serves every call of createComponent for the custom option.
         */
        final JLabel referenceLabel = new JLabel();

        StarSamImportOptions(Map<String, String> fastaNameToGeneiousName) {

            // Added hidden with a value of true, so it takes no room in a panel but is still part
            // of these options under its key.
            final Option<Boolean, ?> unusedOption = addBooleanOption("isStarOutputImporterOptions", "", true);
            unusedOption.setVisible(false);

            this.referenceNameMap = fastaNameToGeneiousName;

            // The map itself is the option's default value. getValueFromString ignores the stored
            // string and returns the held map, so reading the value back from text yields the
            // constructor's map rather than a parsed one.
            addCustomOption(new Option<Map<String, String>, JLabel>("referenceNameMap", "", referenceNameMap) {

                public Map<String, String> parseMap(String storedValue) {
                    return referenceNameMap;
                }

                // The label gets the same fixed text whatever the value, so the map's contents are
                // never rendered.
                protected void setLabelText(JLabel label, Map<String, String> value) {
                    label.setText("This is not supposed to be displayed");
                }

                protected JLabel getReferenceLabel() {
                    return referenceLabel;
                }

                @Override
                protected JLabel createComponent() {
                    return getReferenceLabel();
                }

                @Override
                protected void setValueOnComponent(JLabel component, Map<String, String> value) {
                    setLabelText(component, value);
                }

                @Override
                public Map<String, String> getValueFromString(String value) {
                    return parseMap(value);
                }
            });

        }
    }
}
