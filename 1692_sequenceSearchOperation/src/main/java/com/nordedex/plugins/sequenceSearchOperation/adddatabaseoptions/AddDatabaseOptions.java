/*
 * Builds the form for adding a sequence database: a service, a name, and whether the contents come
 * from the selected documents or a file on disk. It also holds the file, the sequence type and
 * extra per-type options supplied by DatabaseTypeHelper. The constructor creates the options in
 * order and then wires listeners, which keep the type list matched to the contents choice and swap
 * the per-type options when the type or service changes. Visibility of the contents, type and file
 * options follows whether the selected service supports adding from documents or files, and is
 * applied only once the panel exists. Getters expose the choices, and verifyOptionsAreValid checks
 * them.
 */
package com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class AddDatabaseOptions extends Options {
    private final ComboBoxOption<OptionValue> serviceOption;
    private final StringOption databaseNameOption;
    private final OptionValue fromDocumentsValue;
    private final OptionValue fromFileValue;
    private final RadioOption<OptionValue> contentsOption;
    private final FileSelectionOption fileOption;
    private final ComboBoxOption<OptionValue> typeOption;
    private OptionValue documentsTypeValue;
    private OptionValue fileTypeValue;
    private Options currentTypeOptions;
    /**
     * Keeps the type listener from calling updateVisibility until createPanel has run.
     */
    private boolean panelCreated = false;

    private DatabaseTypeHelper typeHelper = new DatabaseTypeHelper();

    public AddDatabaseOptions(AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
        super(AddDatabaseOptions.class);
        serviceOption = createServiceOption();

        databaseNameOption = addStringOption("databaseName", "Database Name:", "");

        // Remembers the last type chosen for the file source; it starts at the helper's default
        // and follows the user's changes while the file source is selected.
        fileTypeValue = typeHelper.getDefaultFileTypeValue();

        // The selected documents decide both the preset type for the documents source and the
        // radio value that describes that source.
        DocumentContentsInfo typeInfo = DocumentContentsInfo.create(typeHelper, selectedDocuments);
        documentsTypeValue = typeInfo.typeValue;
        fromDocumentsValue = typeInfo.contentsValue;
        fromFileValue = new OptionValue("useFileOnDisk", "Create from file on disk:");

        List<OptionValue> contentOptionValues = Arrays.asList(fromDocumentsValue, fromFileValue);
        contentsOption = addRadioOption("databaseContents", "Contents:", contentOptionValues, contentOptionValues.get(0), Alignment.VERTICAL_ALIGN);
        fileOption = createFileOption();
        // Ties the file field, and below it the type combo, to the file-on-disk choice of the
        // contents radio.
        contentsOption.addDependent(fileOption, fromFileValue);

        typeOption = addComboBoxOption("databaseType", "Type:", typeHelper.getDocumentTypeValues(), documentsTypeValue);
        contentsOption.addDependent(typeOption, fromFileValue);

        // Per-type options are added to this form here; the listener below hides the previous set
        // and shows the set for the current type and service.
        typeHelper.addTypeOptions(this);

        addListeners();
    }

    private ComboBoxOption<OptionValue> createServiceOption() throws DocumentOperationException {
        ServiceOptionValues serviceHelper = new ServiceOptionValues(typeHelper);
        return addComboBoxOption("service", "Service:", serviceHelper.getValues(), serviceHelper.getDefaultValue());
    }

    private FileSelectionOption createFileOption() {
        FileSelectionOption fileSelectionOption = addFileSelectionOption("file", "", "", new String[0], "Browse", new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {                    //Filters which files can be selected
                // An empty extension list from the selected service allows any file; otherwise the
                // name must end with one of the extensions, ignoring case, e.g. "seqs.FASTA"
                // matches "fasta".
                List<String> fileExtensions = getSelectedService().getDatabaseFileFormatExtensions();
                if (fileExtensions.isEmpty()) return true;
                for (String extension : fileExtensions) {
                    if (name.toLowerCase().endsWith(extension.toLowerCase())) return true;
                }
                return false;
            }
        });
        fileSelectionOption.setSelectionType(JFileChooser.FILES_ONLY);
        return fileSelectionOption;
    }

    /**
     * The first listener swaps the type list between document and file types and restores the
     * remembered value for that source. It runs once right away so the combo starts consistent.
     * The second stores a file-type choice, refreshes visibility once the panel exists, and swaps
     * the shown per-type options for those of the current type and service ID. It runs after being
     * attached to both options so the initial type's options are shown.
     */
    private void addListeners() {
        SimpleListener updateTypeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if(contentsOption.getValue() == fromDocumentsValue) {
                    typeOption.setPossibleValues(typeHelper.getDocumentTypeValues());
                    typeOption.setValue(documentsTypeValue);
                }
                else {
                    typeOption.setPossibleValues(typeHelper.getFileTypeValues());
                    typeOption.setValue(fileTypeValue);
                }
            }
        };
        updateTypeListener.objectChanged();
        contentsOption.addChangeListener(updateTypeListener);

        SimpleListener changeTypeOptionsListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Only changes made while the file source is selected are remembered, so going to
                // documents and back to file restores the user's file type.
                if(contentsOption.getValue() == fromFileValue) {
                    fileTypeValue = typeOption.getValue();
                }
                if(panelCreated) {
                    updateVisibility();
                }
                if(currentTypeOptions != null) {
                    currentTypeOptions.setVisible(false);
                }
                // The service option value's name holds the service ID, the same value
                // getSelectedService looks up.
                currentTypeOptions = typeHelper.getTypeOptions(typeOption.getValue(), serviceOption.getValue().getName());
                if(currentTypeOptions != null) {
                    currentTypeOptions.setVisible(true);
                }
            }
        };
        typeOption.addChangeListener(changeTypeOptionsListener);
        serviceOption.addChangeListener(changeTypeOptionsListener);
        changeTypeOptionsListener.objectChanged();
    }

    private void updateVisibility() {
        boolean supportsAddingDatabasesFromDocumentsOrFiles = getSelectedService().supportsAddingDatabasesFromDocumentsOrFiles();
        contentsOption.setVisible(supportsAddingDatabasesFromDocumentsOrFiles);
        typeOption.setVisible(supportsAddingDatabasesFromDocumentsOrFiles);
        fileOption.setVisible(supportsAddingDatabasesFromDocumentsOrFiles);
    }

    @Override
    protected JPanel createPanel() {
        panelCreated = true;
        JPanel panel = super.createPanel();
        // Deferred to a later turn of the event queue so visibility is set after the panel has
        // been built.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateVisibility();
            }
        });
        return panel;
    }

    /**
     * Looks up the service by the ID held in the option value's name; a missing service raises
     * IllegalStateException, and the result is cast to SequenceDatabaseSuperService.
     */
    public SequenceDatabaseSuperService getSelectedService() {
        String selectedServiceId = serviceOption.getValue().getName();
        GeneiousService service = PluginUtilities.getGeneiousService(selectedServiceId);
        if(service == null) {
            throw new IllegalStateException("Service " + selectedServiceId + " does not exist");
        }
        return (SequenceDatabaseSuperService)service;
    }

    /**
     * False while the contents option is hidden, as updateVisibility makes it for services without
     * document or file support, whatever the radio's value.
     */
    public boolean isFromDocuments() {
        return contentsOption.isVisible() && contentsOption.getValue() == fromDocumentsValue;
    }

    public File getSelectedFile() {
        return new File(fileOption.getValue());
    }

    /**
     * The type value's name must match a SequenceSearchQueryType constant, or valueOf throws
     * IllegalArgumentException.
     */
    public DatabaseService.SequenceSearchQueryType getSelectedQueryType() {
        return DatabaseService.SequenceSearchQueryType.valueOf(typeOption.getValue().getName());
    }

    public Options getCurrentTypeOptions() {
        return currentTypeOptions;
    }

    public String getDatabaseName() {
        return databaseNameOption.getValue();
    }

    /**
     * Returns the first error message found, or null when every check passes. The file check
     * applies only when the file field is shown and enabled, and the type check only for document
     * contents.
     */
    @Override
    public String verifyOptionsAreValid() {
        if(databaseNameOption.getValue().trim().isEmpty()) {
            return "Database name may not consist entirely of whitespace";
        }
        if(fileOption.isVisible() && fileOption.isEnabled() && fileOption.getValue().trim().isEmpty()) {
            return "Filename may not be empty";
        }
        if(isFromDocuments()) {
            return typeHelper.verifyType(documentsTypeValue, getSelectedService());
        }
        return null;
    }
}
