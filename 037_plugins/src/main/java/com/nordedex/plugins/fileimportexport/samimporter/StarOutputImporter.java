/*
 * Imports the SAM alignment and final log that STAR leaves in a working directory and hands the
 * results to an assembler callback. A table from underscore-form reference names to original names
 * reaches the SAM importer inside a private Options subclass. The import callback gathers the
 * importer's output into a local list. Each gathered document is then passed on as a contig, and
 * the log becomes the assembly report text.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.k;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;

import jebl.util.ProgressListener;

public class StarOutputImporter {

    public void importSamOutput(List<AnnotatedPluginDocument> inputDocuments,
                                File tempDir,
                                AssemblerInput assemblerInput,
                                Assembler.Callback callback,
                                ProgressListener progressListener) throws IOException, DocumentImportException, DocumentOperationException {

        DocumentFileImporter samImporter = PluginUtilities.getDocumentFileImporter("samImporter");

        List<AnnotatedPluginDocument> importedDocuments = new ArrayList<>();
        // Collects whatever the SAM importer emits. A bare PluginDocument is wrapped and renamed
        // to the sample name, while an already annotated document keeps its own name.
        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                AnnotatedPluginDocument document1 = DocumentUtilities.createAnnotatedPluginDocument(document);
                document1.setName(assemblerInput.getSampleName());
                importedDocuments.add(document1);
                return document1;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                importedDocuments.add(document);
                return document;
            }
        };

        // STAR is run with tempDir as its working directory, so its output is found there under
        // this fixed name.
        File file = new File(tempDir, "Aligned.out.sam");

        int numberOfReferenceSequences = assemblerInput.getNumberOfReferenceSequences();

        // Maps the underscore form of each reference name back to its original name
        Map<String, String> refNameMap = new HashMap<>();
        // Each key has every space turned into an underscore, so "chr 1" is keyed as "chr_1" and
        // maps back to "chr 1". Names that differ only by space versus underscore share a key, and
        // the later one wins.
        for (int i=0; i < numberOfReferenceSequences; i++) {
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(assemblerInput.getReferenceSequence(i, ProgressListener.EMPTY));
            String n = annotatedDocument.getName();
            refNameMap.put(n.replace(' ', '_'), n );
        }

        // This check runs only when assertions are enabled. Without them, a wrong type fails at
        // the cast below with a ClassCastException.
        assert samImporter instanceof k;

        k importer = (k) samImporter;

        // Called with the referenced input documents before the import below starts.
        importer.a(inputDocuments);

        // Only the one SAM file is imported. The return value, which holds anything left
        // unimported, is discarded.
        samImporter.importDocumentsFromMultipleFilesReturningUnimported(new StarSamImportOptions(refNameMap), List.of(file), importCallback, progressListener);
        // Each imported document is taken to be an alignment with a reference index of zero or
        // more. It is forwarded as a contig with null and false as the middle arguments.
        for (AnnotatedPluginDocument doc : importedDocuments) {
            PluginDocument document = doc.getDocument();
            assert document instanceof SequenceAlignmentDocument;

            SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument) document;

            int contigReferenceSequenceIndex = alignmentDoc.getContigReferenceSequenceIndex();
            assert contigReferenceSequenceIndex >=0;
            callback.addContigDocument(alignmentDoc, null, false, progressListener);

        }

        // Lines "A" and "B" become "<html><p>A<br>B</p></html>". An empty log gives
        // "<html><p></p></html>".
        String logFileContent = Files.lines(new File(tempDir, "Log.final.out").toPath())
                                     .collect(Collectors.joining("<br>", "<html><p>", "</p></html>"));

        callback.addAssemblyReportText(logFileContent);
    }

    private static class StarSamImportOptions extends Options {
        final Map<String, String> referenceNameMap;
        final JLabel label = new JLabel();
        StarSamImportOptions(Map<String, String> referenceNameMap) {
            addBooleanOption("isStarOutputImporterOptions", "", true).setVisible(false);
            this.referenceNameMap = referenceNameMap;
            // The value never goes through text, because parsing any string returns the
            // constructor's map. The component is the shared label field, and its text is set to a
            // fixed string whatever the map holds.
            addCustomOption(new Options.Option<Map<String, String>, JLabel>("referenceNameMap", "", referenceNameMap){
                public Map<String, String> parseValue(String s) {
                    return referenceNameMap;
                }

                protected void setLabelText(JLabel label, Map<String, String> stringStringMap) {
                    label.setText("THis DOes not supposed to be Displayed");
                }

                protected JLabel getLabel() {
                    return StarSamImportOptions.this.label;
                }

                @Override
                protected JComponent createComponent() {
                    return getLabel();
                }

                @Override
                protected void setValueOnComponent(JComponent jComponent, Object o) {
                    setLabelText((JLabel) jComponent, (Map<String, String>) o);
                }

                @Override
                public Object getValueFromString(String s) {
                    return parseValue(s);
                }
            });
        }


    }

}
