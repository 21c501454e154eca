package com.nordedex.plugins.fileimportexport.batchexport;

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

/**
 * @noinspection CloneableClassInSecureContext,CloneableClassInSecureContext
 */
public class BatchExportOptions extends Options {

    private final ComboBoxOption<FormatOptionValue> formatOption;
    private final FileSelectionOption folderOption;
    private final StringOption extensionOption;
    private final AnnotatedPluginDocument[] documents;
    private final BooleanOption singleFileOption;
    private final StringOption singleFileNameOption;
    private StringOption exportOptionsXmlOption;

    public BatchExportOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException{
        this.documents = documents;
        Set<String> namesSet = new HashSet<String>();
        // File names come from document names, so two documents with one name would write to the
        // same file; such a selection is refused up front.
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            boolean wasAdded = namesSet.add(annotatedDocument.getName());
            if(!wasAdded) {
                throw new DocumentOperationException("Can't batch export these documents because their names are not unique. " +
                        annotatedDocument.getName() + " is duplicated.");
            }
        }
        List<AnnotatedPluginDocument> docList = Arrays.asList(documents);
        List<FormatOptionValue> values = new ArrayList<FormatOptionValue>();
        for(DocumentFileExporter exporter : PluginUtilities.getDocumentFileExporters()) {
            values.add(new FormatOptionValue(exporter, docList));
        }
        // Formats are ordered by lower-cased label, with the Geneious format pinned first.
        Collections.sort(values, new Comparator<FormatOptionValue>() {
            public int compare(FormatOptionValue formatOptionValue, FormatOptionValue formatOptionValue1) {
                return sortKey(formatOptionValue).compareTo(sortKey(formatOptionValue1));
            }
        });
        beginAlignHorizontally(null, false);
        // values.get(0) throws if no exporters are registered.
        formatOption = addComboBoxOption("fileFormat", "File Format:", values, values.get(0));
        // An empty document array means the general, document-less options, so exporter settings
        // are set here via a button and stored as XML.
        if(documents.length == 0) {
            final ButtonOption optionsButton = addButtonOption("optionsButton", "", "Options");
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    DocumentFileExporter selectedExporter = formatOption.getValue().getExporter();
                    Options options = selectedExporter.getOptions();
                    optionsButton.setEnabled(options != null);
                }
            };
            formatOption.addChangeListener(listener);
            // Run once so the button state matches the initially selected format.
            listener.objectChanged();
            optionsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DocumentFileExporter selectedExporter = formatOption.getValue().getExporter();
                    Options options = selectedExporter.getOptions();

                    loadExportOptions(selectedExporter, options);

                    boolean ok = Dialogs.showOptionsDialog(options, "Exporter Options", false);
                    if (ok) {
                        // Saved XML is tagged with the exporter id so loadExportOptions applies it
                        // only to the same exporter.
                        exportOptionsXmlOption.setValue(StringUtilities.formatElement(options.valuesToXML(selectedExporter.getUniqueId())));
                    }
                }
            });
        }
        endAlignHorizontally();
        // Defaults to Desktop/Batch Export under the home folder, or home/Batch Export if there is
        // no Desktop.
        String defaultFolder = System.getProperty("user.home") + File.separator + "Desktop";
        if(!new File(defaultFolder).exists()) {
            defaultFolder = System.getProperty("user.home");
        }
        String folder = defaultFolder + File.separator + "Batch Export";
        final String DEFAULT_PREF = "{DEFAULT_LOCATION}";
        final boolean isDefault = (((com.nordedex.geneious.common.privateapi.a) null).h());
        if(isDefault) {
            folder = DEFAULT_PREF;
        }
        folderOption = addFileSelectionOption("folder", "Export to Folder:", folder);
        final String folder1 = folder;
        folderOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // The placeholder is only valid when isDefault holds; otherwise it is swapped back
                // for the real default folder.
                if(!isDefault && folderOption.getValue().equals(DEFAULT_PREF)) {
                    folderOption.setValue(folder1);
                }
            }
        });
        folderOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        extensionOption = addStringOption("extension", "Extension:", "");
        final AtomicReference<FormatOptionValue> lastSelectedFormat = new AtomicReference<FormatOptionValue>();
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                // The extension follows the format only while the user has not edited it away from
                // the previous format's default; a custom extension is kept.
                if (lastSelectedFormat.get() == null || lastSelectedFormat.get().getExporter().getDefaultExtension().equals(extensionOption.getValue())) {
                    extensionOption.setValue(formatOption.getValue().getExporter().getDefaultExtension());
                }
                lastSelectedFormat.set(formatOption.getValue());
            }
        };
        formatOption.addChangeListener(listener);
        // Run once to fill the extension for the initial format.
        listener.objectChanged();

        exportOptionsXmlOption = addStringOption("exportOptionsXml", "", "");
        exportOptionsXmlOption.setVisible(false);

        // When the singleFile options are null, getSingleFile returns null and each document goes
        // to its own file.
        if (documents.length != 0 && !((com.nordedex.geneious.common.privateapi.a) null).c()) {
            singleFileOption = null;
            singleFileNameOption = null;
        } else {
            singleFileOption = addBooleanOption("exportToSingleFile", "Export all documents to a single file called: ", false);
            singleFileNameOption = addStringOption("singleFileName", "", "results");
            singleFileOption.addDependent(singleFileNameOption, true, true);
            singleFileOption.setDescription("Rather than exporting each document to a separate file named after the document, export them all to a single file with this name.");
            singleFileNameOption.setDescription(singleFileOption.getDescription());
        }
    }

    private static String sortKey(FormatOptionValue option) {
        // The "__" prefix sorts before letters, so "geneious format" always comes first.
        String key = option.getLabel().toLowerCase();
        if(key.equals("geneious format")) {
            return "__geneious format";
        }
        return key;
    }

    /**
     * If the user specified that all documents should be written to one file then this will return the file to write to.
     * Otherwise will return <code>null</code>.
     * @return the file to export to, or <code>null</code> if there is no single file to be written to.
     */
    public File getSingleFile() {
        File singleFile = null;
        if(singleFileOption != null && singleFileOption.getValue()) {
            String fileName = withExtension(singleFileNameOption.getValue());
            singleFile = getFile(fileName);
        }
        return singleFile;
    }

    /**
     * If we are running from a script, just run the plugins without showing their option dialogs
     * @return true if options should be prompted for, false otherwise
     */
    public boolean shouldPromptForOptions() {
        if (PluginUtilities.isRunningFromScript()) {
            return false;
        }
        return true;
    }

    public File getFileFor(AnnotatedPluginDocument annotatedDocument) {
        return getFile(getFileName(annotatedDocument));
    }

    private File getFile(String fileName) {
        // The folder part is not altered; only illegal characters in the file name are replaced
        // with "_".
        return new File(getFolder(), FileUtilities.getLegalFileName(fileName, "_"));
    }

    /**
     * Returns the name of the file the given document will be exported to.  This equivalent to the document name with
     * extension appended.
     * @param annotatedDocument document to get the file name for
     * @return the file name of the file the given document will be exported to.
     */
    public String getFileName(AnnotatedPluginDocument annotatedDocument) {
        return withExtension(annotatedDocument.getName());
    }

    /**
     * The extension gains a leading dot if missing and is not added twice, e.g. "fasta" on
     * "seq.fasta" leaves "seq.fasta", on "seq" gives "seq.fasta". An empty extension leaves the
     * name unchanged.
     */
    private String withExtension(String fileName) {
        String ext = extensionOption.getValue();
        if(ext.length() == 0) {
            return fileName;
        }
        if(!ext.startsWith(".")) {
            ext = "." + ext;
        }
        if(!fileName.endsWith(ext)) {
            fileName += ext;
        }
        return fileName;
    }

    public DocumentFileExporter getExporter() {
        return formatOption.getValue().getExporter();
    }

    public File getFolder() {
        return new File(folderOption.getValue());
    }

    /**
     * returns a message detailing the problem with the options
     * @return null if the options are valid. or a String describing the problem with the options
     */
    public String verifyOptionsAreValid() {
        // A folder value without a separator is taken as no real path. With no documents the check
        // is skipped.
        if(documents.length > 0 && !folderOption.getValue().contains(File.separator)) {
            return "<html><b>Path to folder not specified.</b><br><br>Set the location of the folder by typing a full path or "+
                    "clicking the Browse button.</html>";
        }
        return null;
    }

    /**
     * Loads any options that were set up last time options was run.  Fails gracefully.
     * @param selectedExporter the exporter to load options for
     * @param options the options to load
     */
    public void loadExportOptions(DocumentFileExporter selectedExporter, Options options) {
        try {
            String optionsXml = exportOptionsXmlOption.getValue();
            // Empty XML means nothing saved. Parse errors are printed and the options keep their
            // defaults.
            if(optionsXml.length() > 0) {
                Element element = StringUtilities.parseElement(optionsXml);
                if(element != null && element.getName().equals(selectedExporter.getUniqueId())) {
                    options.valuesFromXML(element);
                }
            }
        } catch (JDOMException e) {
            e.printStackTrace();
        }
    }

    private static final class FormatOptionValue extends Options.OptionValue {
        private final DocumentFileExporter exporter;

        private FormatOptionValue(DocumentFileExporter exporter, List<AnnotatedPluginDocument> documents) {
            // A format is enabled only if every document matches the exporter's signatures, except
            // when running from a script, where all formats stay enabled.
            super(exporter.getUniqueId(), exporter.getFileTypeDescription(), null, PluginUtilities.isRunningFromScript() || getUnexportableMessage(exporter, documents) == null);
            this.exporter = exporter;
        }

        public DocumentFileExporter getExporter() {
            return exporter;
        }
    }

    /**
     * Determines whether all the passed in documents can be exported by the given exporter.
     * @param exporter Exporter to check
     * @param documents documents to check
     * @return null if all the documents can be exported with the given exporter, otherwise a message giving an explanation
     *         of what documents can't be exported.
     */
    public static String getUnexportableMessage(DocumentFileExporter exporter, List<AnnotatedPluginDocument> documents){
        for(AnnotatedPluginDocument doc : documents) {
            // Each document is checked alone, so the first unmatched one names the problem.
            if (!DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), Collections.singletonList(doc))) {
                String message = "Document '" + doc.getName() + "' can't be exported to format '" + exporter.getFileTypeDescription() + "'";
                return message;
            }
        }
        return null;
    }

}
