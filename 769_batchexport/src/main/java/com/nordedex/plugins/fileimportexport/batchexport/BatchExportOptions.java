/*
 * Builds the batch export settings and turns them into files on disk: the chosen exporter, target
 * folder, extension, an optional single output file, and exporter settings stored as hidden XML.
 * The constructor rejects duplicate document names, because each per-document file is named after
 * its document. Two variants exist: an empty document array gives the general form, with an
 * Options button and the single-file choice, while a real selection hides the button.
 * BatchExportOperation reads the chosen values back through the getters and
 * restoreExporterOptions.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

public class BatchExportOptions extends Options {
    private final ComboBoxOption<FormatOptionValue> formatOption;
    private final FileSelectionOption folderOption;
    private final StringOption extensionOption;
    private final AnnotatedPluginDocument[] documents;
    private final BooleanOption singleFileOption;
    private final StringOption singleFileNameOption;

    /**
     * Exporter ids can contain '$', for example from nested classes, and '$' is not allowed in an
     * XML element name. The key is used as the root element name of the saved settings.
     */
    private static String exporterKey(DocumentFileExporter e) {
        return e.getUniqueId().replace("$", "_");
    }

    /**
     * This field is not final because the Options button's listener, created earlier in the
     * constructor, reads it.
     */
    private StringOption exportOptionsXmlOption;

    public BatchExportOptions(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        documents = docs;
        Set<String> names = new HashSet<String>();
        for(AnnotatedPluginDocument d : docs) {
            // HashSet.add returns false for a name it has already seen, so the first repeated name
            // is reported.
            if(!names.add(d.getName())) {
                throw new DocumentOperationException("Can't batch export these documents because their names are not unique. " +
                        d.getName() + " is duplicated.");
            }
        }
        List<AnnotatedPluginDocument> docList = Arrays.asList(docs);

        List<FormatOptionValue> formatValues = new ArrayList<FormatOptionValue>();
        for(DocumentFileExporter exporter : PluginUtilities.getDocumentFileExporters()) {
            formatValues.add(new FormatOptionValue(exporter, docList));
        }
        // Sorts the labels alphabetically without regard to case. formatLabelKey puts "geneious
        // format" ahead of any label that starts with a letter.
        Collections.sort(formatValues, new Comparator<FormatOptionValue>() {
            public int compare(FormatOptionValue o1, FormatOptionValue o2) {
                return formatLabelKey(o1).compareTo(formatLabelKey(o2));
            }
        });
        beginAlignHorizontally(null, false);
        // The first format in sorted order is the default.
        formatOption = addComboBoxOption("fileFormat", "File Format:", formatValues, formatValues.get(0));
        if(docs.length == 0) {
            final ButtonOption optionsButton = addButtonOption("optionsButton", "", "Options");
            // Enables the button only when the selected exporter has settings. The listener is
            // also called once directly, so the button starts out in the right state.
            SimpleListener updateOptionsButton = new SimpleListener() {
                @Override
                public void objectChanged() {
                    FormatOptionValue selectedFormat = formatOption.getValue();
                    Options options = selectedFormat.exporter.getOptions();
                    optionsButton.setEnabled(options != null);
                }
            };
            formatOption.addChangeListener(updateOptionsButton);
            updateOptionsButton.objectChanged();
            optionsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DocumentFileExporter exporter = formatOption.getValue().exporter;
                    Options options = exporter.getOptions();
                    // The dialog opens preloaded with any settings saved earlier. On OK, the
                    // settings are written back as XML under this exporter's key.
                    restoreExporterOptions(exporter, options);
                    if (Dialogs.showOptionsDialog(options, "Exporter Options", false)) {
                        exportOptionsXmlOption.setValue(StringUtilities.formatElement(options.valuesToXML(exporterKey(exporter))));
                    }
                }
            });

        }
        endAlignHorizontally();

        // For example, with a home of /home/u that has a Desktop folder, the default becomes
        // /home/u/Desktop/Batch Export. Without a Desktop folder it becomes /home/u/Batch Export.
        String defaultFolder = System.getProperty("user.home") + File.separator + "Desktop";
        if(!new File(defaultFolder).exists()) {
            defaultFolder = System.getProperty("user.home");
        }
        defaultFolder += File.separator + "Batch Export";
        String orgPlaceholder = "{DEFAULT_LOCATION}";
        final boolean lockDefault = p.l();
        // When p.l() is true, the placeholder text itself becomes the default.
        if (lockDefault) {
            defaultFolder = orgPlaceholder;
        }
        folderOption = addFileSelectionOption("folder", "Export to Folder:", defaultFolder);
        final String defaultFolderFinal = defaultFolder;
        folderOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // When p.l() is false, any value equal to the placeholder is replaced at once by
                // the computed default folder.
                if (!lockDefault && folderOption.getValue().equals(orgPlaceholder)) {
                    folderOption.setValue(defaultFolderFinal);
                }
            }
        });
        folderOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        extensionOption = addStringOption("extension", "Extension:", "");
        final AtomicReference<FormatOptionValue> previous = new AtomicReference<FormatOptionValue>();
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                // The extension follows the format only while it still equals the previous
                // format's default. For example, if the field holds the old default "fasta",
                // switching formats installs the new default. If the user typed "txt", it stays.
                // The first call, where previous is null, always sets it.
                if(previous.get() == null || previous.get().getExporter().getDefaultExtension().equals(extensionOption.getValue())) {
                    extensionOption.setValue(formatOption.getValue().getExporter().getDefaultExtension());
                }
                previous.set(formatOption.getValue());
            }
        };
        formatOption.addChangeListener(listener);
        listener.objectChanged();

        exportOptionsXmlOption = addStringOption("exportOptionsXml", "", "");
        // Hidden storage that keeps exporter settings between runs as one XML element.
        exportOptionsXmlOption.setVisible(false);

        // Without the single-file option, both fields are null and getOutputFile always returns
        // null.
        if (docs.length == 0 || p.k()) {
            singleFileOption = addBooleanOption("exportToSingleFile","Export all documents to a single file called: ", false);
            singleFileNameOption = addStringOption("singleFileName",  "", "results");
            singleFileOption.addDependent(singleFileNameOption, true, true);
            singleFileOption.setDescription("Rather than exporting each document to a separate file named after the document, export them all to a single file with this name.");
            singleFileNameOption.setDescription(singleFileOption.getDescription());
        }
        else {
            singleFileOption = null;
            singleFileNameOption = null;
        }
    }

    private static String formatLabelKey(FormatOptionValue f) {
        String fOut = f.getLabel().toLowerCase();
        // An underscore sorts before every lowercase letter, which moves this one label ahead in
        // the list.
        if(fOut.equals("geneious format")) {
            fOut = "__geneious format";
        }
        return fOut;
    }

    private static final class FormatOptionValue extends OptionValue {
        private final DocumentFileExporter exporter;

        private FormatOptionValue(DocumentFileExporter exporter, List<AnnotatedPluginDocument> documents) {
            // A format is enabled when running from a script or when every selected document
            // passes checkDocumentsExportable. An empty selection passes, so the general form
            // enables every format.
            super(exporter.getUniqueId(), exporter.getFileTypeDescription(), null,
                    PluginUtilities.isRunningFromScript() || checkDocumentsExportable(exporter, documents) == null);
            this.exporter = exporter;
        }

        public DocumentFileExporter getExporter() {
            return exporter;
        }
    }

    public File getOutputFile() {
        if (singleFileOption != null && singleFileOption.getValue()) {
            String name = this.singleFileNameOption.getValue();
            // The single file is named after the text field plus the extension, for example
            // "results" with "csv" gives "results.csv" inside the folder.
            return getFileInFolder(addExtension(name));
        }
        else {
            return null;
        }
    }

    public boolean isInteractive() {
        return !PluginUtilities.isRunningFromScript();
    }

    public File getFileForDocument(AnnotatedPluginDocument document) {
        return getFileInFolder(getDocumentFileName(document));
    }

    private File getFileInFolder(String name) {
            // Replaces illegal characters with "_", matching the replacement the operation's
            // dialog promises.
            return new File(getFolder(), FileUtilities.getLegalFileName(name, "_"));
    }

    public String getDocumentFileName(AnnotatedPluginDocument document) {
        return addExtension(document.getName());
    }

    /**
     * An empty extension leaves the name unchanged. Otherwise a dot is added in front if missing,
     * so "fa" becomes ".fa". The extension is appended only if the name does not already end with
     * it: "seq1" becomes "seq1.fa", while "seq1.fa" stays the same.
     */
    private String addExtension(String name) {
        String extension = extensionOption.getValue();
        if(extension.length() == 0) {
            return name;
        }
        if(!extension.startsWith(".")) {
            extension = "." + extension;
        }

        if(!name.endsWith(extension)) {
            name += extension;
        }
        return name;
    }

    public DocumentFileExporter getSelectedExporter() {
        return formatOption.getValue().getExporter();
    }

    public File getFolder() {
        return new File(folderOption.getValue());
    }

    @Override
    public String verifyOptionsAreValid() {
        // With documents selected, a folder value without a separator, such as "out", is rejected.
        // The general form, with no documents, skips this check.
        if(documents.length > 0 && !folderOption.getValue().contains(File.separator)) {
            return "<html><b>Path to folder not specified.</b><br><br>Set the location of the folder by typing a full path or clicking the Browse button.</html>";
        }
        return null;
    }

    public void restoreExporterOptions(DocumentFileExporter exporter, Options options) {
        try {
            String xml = exportOptionsXmlOption.getValue();
            if (xml.length() > 0) {
                Element element = StringUtilities.parseElement(xml);
                if (element != null) {
                    // The saved XML is applied only when its root name matches this exporter's
                    // key, so settings saved for a different format are ignored.
                    if (element.getName().equals(exporterKey(exporter))) {
                        options.valuesFromXML(element);
                    }
                }
            }
        } catch (JDOMException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests each document alone against the exporter's selection signatures and returns a message
     * for the first one that fails. A null result means every document fits, which also holds for
     * an empty list.
     */
    public static String checkDocumentsExportable(DocumentFileExporter exporter, List<AnnotatedPluginDocument> docList) {
        for (AnnotatedPluginDocument doc : docList) {
            if (!DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), Collections.singletonList(doc))) {
                String exportFormat = exporter.getFileTypeDescription();
                return "Document '" + doc.getName() + "' can't be exported to format '" + exportFormat + "'";
            }
        }
        return null;
    }
}
