/*
 * Holds the user's choices for a batch export (output format, target folder and file extension)
 * and turns each document into its target file. The constructor rejects selections with duplicate
 * document names and offers one format entry per exporter from
 * PluginUtilities.getDocumentFileExporters. It defaults the folder to a Batch Export folder on the
 * Desktop or in the home folder, and wires a listener that keeps the extension in step with the
 * chosen format. getFileName builds the raw name, and getExportFile makes it legal and places it
 * in the folder.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;

import org.virion.jam.util.SimpleListener;

public class BatchExportOptions extends Options {
    private final ComboBoxOption<FormatOptionValue> formatOption;
    private final FileSelectionOption folderOption;
    private final StringOption extensionOption;

    public BatchExportOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // Names must be unique because each file name is derived from the document name; two
        // documents named seq1 would both go to seq1 plus the extension.
        Set<String> seenNames = new HashSet<String>();
        for (AnnotatedPluginDocument document : documents) {
            if(!seenNames.add(document.getName())) {
                throw new DocumentOperationException("Can't batch export these documents because their names are not unique. " + document.getName() + " is duplicated.");
            }
        }
        List<AnnotatedPluginDocument> documentList = Arrays.asList(documents);
        List<FormatOptionValue> options = new ArrayList<FormatOptionValue>();
        for (DocumentFileExporter exporter : PluginUtilities.getDocumentFileExporters()) {
            options.add(new FormatOptionValue(exporter, documentList));
        }
        // The first exporter in the list is the default format.
        formatOption = addComboBoxOption("fileFormat", "File Format:", options, options.get(0));
        // Falls back to the home folder when there is no Desktop folder inside it.
        String home = System.getProperty("user.home") + File.separator + "Desktop";
        if(!new File(home).exists()) {
            home = System.getProperty("user.home");
        }
        folderOption = addFileSelectionOption("folder", "Export to Folder:", home + File.separator + "Batch Export");
        folderOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        extensionOption = addStringOption("extension", "Extension:", "");

        // previous holds the format chosen before the latest change; it is null only for the
        // first, manual call below.
        final AtomicReference<FormatOptionValue> previous = new AtomicReference<FormatOptionValue>();
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                // The extension is replaced only if it still equals the old format's default, so a
                // value typed by the user survives. For example, with old default fasta and field
                // fasta, switching to a format whose default is gb sets the field to gb, but a
                // field of txt stays txt.
                if(previous.get() == null || previous.get().getExporter().getDefaultExtension().equals(extensionOption.getValue())) {
                    extensionOption.setValue(formatOption.getValue().getExporter().getDefaultExtension());
                }
                previous.set(formatOption.getValue());
            }
        };
        formatOption.addChangeListener(listener);
        // Needed to correctly set the extension initially
        listener.objectChanged();
    }

    /**
     * @return The file that should receive the output of exporting the specified document
     */
    public File getExportFile(AnnotatedPluginDocument document) {
        String fileName = getFileName(document);
        // Illegal characters are replaced with underscores here, so the returned path can differ
        // from getFileName.
        return new File(folderOption.getValue(), FileUtilities.getLegalFileName(fileName, "_"));
    }

    /**
     * @return the proposed file name for the specified document.  This may not be a legal file name - e.g. it may contain characters that are illegal on Windows - these will be replaced.
     */
    public String getFileName(AnnotatedPluginDocument document) {
        String documentName = document.getName();
        String extension = extensionOption.getValue();
        // An empty extension leaves the name untouched; otherwise a dot is added if missing, and
        // the extension is appended unless already present. For example, seq1 with fa gives
        // seq1.fa, and seq1.fa stays seq1.fa.
        if(extension.length() == 0) {
            return documentName;
        }
        if(!extension.startsWith(".")) {
            extension = "." + extension;
        }
        if(!documentName.endsWith(extension)) {
            documentName = documentName + extension;
        }
        return documentName;
    }

    /**
     * @return The exporter specified by the user in the options
     */
    public DocumentFileExporter getExporter() {
        return formatOption.getValue().getExporter();
    }

    /**
     * @return The folder into which documents will be exported
     */
    public File getFolder() {
        return new File(folderOption.getValue());
    }

    @Override
    public String verifyOptionsAreValid() {
        // A path without a separator, such as just Batch Export, is treated as not a full path and
        // rejected; null means the options are valid.
        if(!folderOption.getValue().contains(File.separator)) {
            return "<html><b>Path to folder not specified.</b><br><br>Set the location of the folder " +
                "by typing a full path or clicking the Browse button.</html>";
        }
        return null;
    }

    private static final class FormatOptionValue extends OptionValue {

        private final DocumentFileExporter exporter;

        private FormatOptionValue(DocumentFileExporter exporter, List<AnnotatedPluginDocument> list) {
            // The last argument is whether the exporter's selection signatures accept every
            // selected document.
            super(exporter.getUniqueId(), exporter.getFileTypeDescription(), null, matches(exporter, list));
            this.exporter = exporter;
        }

        /**
         * Each document is tested alone, because the operation later passes the exporter one
         * document per file; an empty list gives true.
         */
        private static boolean matches(DocumentFileExporter exporter, List<AnnotatedPluginDocument> list) {
            for (AnnotatedPluginDocument document : list) {
                if(!DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), Collections.singletonList(document))) {
                    return false;
                }
            }
            return true;
        }

        public String getExtension() {
            return exporter.getDefaultExtension();
        }

        public DocumentFileExporter getExporter() {
            return exporter;
        }
    }
}
