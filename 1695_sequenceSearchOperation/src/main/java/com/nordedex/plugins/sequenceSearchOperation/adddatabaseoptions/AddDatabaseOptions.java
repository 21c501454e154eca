/*
 * Builds the options for creating a sequence database, either from the documents selected in
 * Geneious or from a file on disk, and hands the chosen name, service, type, file and
 * service-specific options back to the caller. The constructor first builds the service choices,
 * which also fill the shared DatabaseTypeRegistry with each service's per-type options. It then
 * uses SelectedDocumentsOption to derive the document type and the label for the
 * selected-documents choice. Two listeners keep the offered types, the remembered file type and
 * the one visible service-specific child options in step with the contents, type and service
 * choices. Visibility of the contents, type and file options is applied only once createPanel has
 * run.
 */
package com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Options for creating a sequence database from selected documents in Geneious, or an existing file
 */
public class AddDatabaseOptions extends Options {

    /**
     * Each value's name is a service unique ID, which getSequenceDatabaseService and the registry
     * lookups use as a key.
     */
    private final ComboBoxOption<OptionValue> serviceOption;
    private final StringOption databaseNameOption;
    private final OptionValue fromDocumentsValue;
    private final OptionValue fromFileValue;
    private final RadioOption<OptionValue> contentsOption;
    private final FileSelectionOption fileOption;
    private final ComboBoxOption<OptionValue> typeOption;

    /**
     * The type implied by the selected documents; the type option is reset to it whenever the
     * contents choice returns to selected documents.
     */
    private OptionValue defaultTypeValue;
    /**
     * The last type picked while creating from a file, restored when switching back to the file
     * choice; it starts as the registry default, the first registry entry.
     */
    private OptionValue savedFileTypeValue;

    /**
     * The child options currently shown, or null when the chosen service supplies none for the
     * chosen type.
     */
    private Options serviceOptions;
    private boolean panelCreated = false;
    /**
     * Initialised as a field so that it exists before the constructor body calls
     * createServiceOption, which fills it.
     */
    private DatabaseTypeRegistry typeRegistry = new DatabaseTypeRegistry();

    public AddDatabaseOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(AddDatabaseOptions.class);
        // Must run before addAllChildOptions below, because building the service choices is what
        // registers each service's options in the registry; it throws if no service qualifies.
        this.serviceOption = createServiceOption();
        databaseNameOption = addStringOption("databaseName", "Database Name:", "");

        savedFileTypeValue = typeRegistry.getDefaultValue();

        SelectedDocumentsOption selection = SelectedDocumentsOption.create(typeRegistry, documents);
        defaultTypeValue = selection.value;
        fromDocumentsValue = selection.selectedDocumentsValue;
        fromFileValue = new OptionValue("useFileOnDisk", "Create from file on disk:");

        List<OptionValue> contentValues = Arrays.asList(fromDocumentsValue, fromFileValue);
        // Selected documents is the initial choice even when that value was created disabled
        // because the selection could not be used.
        contentsOption = addRadioOption("databaseContents", "Contents:", contentValues, contentValues.get(0), Alignment.VERTICAL_ALIGN);
        fileOption = createFileOption();
        // The file chooser is enabled only while the file-on-disk choice is selected.
        contentsOption.addDependent(fileOption, fromFileValue);

        // Starts with all four types; the first listener narrows the list at once when the file
        // choice is active.
        typeOption = addComboBoxOption("databaseType", "Type:", typeRegistry.getAllValues(), defaultTypeValue);
        contentsOption.addDependent(typeOption, fromFileValue);

        // Every service's options are added hidden here, and the second listener shows only the
        // one matching the current type and service.
        typeRegistry.addAllChildOptions(this);

        addChangeListeners();
    }

    private ComboBoxOption<OptionValue> createServiceOption() throws DocumentOperationException {
        ServiceChoices choices = new ServiceChoices(typeRegistry);
        return addComboBoxOption("service", "Service:", choices.getValues(), choices.getDefaultValue());
    }


    private FileSelectionOption createFileOption() {
        FileSelectionOption option = addFileSelectionOption("file", "", "", new String[0], "Browse", new FileUtils.ExtensionFileFilter(getSequenceDatabaseService().getDatabaseFileFormatExtensions()));
        option.setSelectionType(JFileChooser.OPEN_DIALOG);
        return option;
    }

    private void addChangeListeners() {

        //update default value of type option
        SimpleListener chengeListener = new SimpleListener() {
            public void objectChanged() {
                // From documents, all types are offered and the document-derived type is forced
                // back. From a file, only the sequence types are offered, with the last file
                // choice restored.
                if(contentsOption.getValue() == fromDocumentsValue) {
                    typeOption.setPossibleValues(typeRegistry.getAllValues());
                    typeOption.setValue(defaultTypeValue);
                }else {
                    typeOption.setPossibleValues(typeRegistry.getSupportedValues());
                    typeOption.setValue(savedFileTypeValue);
                }
            }
        };
        // Run once so the initial type list matches the initial contents choice before any user
        // change.
        chengeListener.objectChanged();
        contentsOption.addChangeListener(chengeListener);

        chengeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if(contentsOption.getValue() == fromFileValue) {
                    // Saving only in file mode keeps the forced document type from overwriting the
                    // remembered file type when switching to documents.
                    savedFileTypeValue = typeOption.getValue();
                }
                if(panelCreated) {
                  updateVisibility();
                }
                // The previous child options are hidden before the new ones are looked up. For
                // example, switching from Protein to Nucleotide for the same service hides the
                // Protein options and shows the Nucleotide ones.
                if(serviceOptions != null) {
                    serviceOptions.setVisible(false);
                }
                serviceOptions = typeRegistry.getOptionsFor(typeOption.getValue(), serviceOption.getValue().getName());
                if(serviceOptions != null) {
                    serviceOptions.setVisible(true);
                }
            }
        };

        typeOption.addChangeListener(chengeListener);
        serviceOption.addChangeListener(chengeListener);
        // Run once so the child options for the initial type and service are visible from the
        // start.
        chengeListener.objectChanged();
    }

    private void updateVisibility() {
        // When the service cannot add databases from documents or files, the contents, type and
        // file options are all hidden.
        boolean supportsAddingDatabasesFromDocumentsOrFiles = getSequenceDatabaseService().supportsAddingDatabasesFromDocumentsOrFiles();
        contentsOption.setVisible(supportsAddingDatabasesFromDocumentsOrFiles);
        typeOption.setVisible(supportsAddingDatabasesFromDocumentsOrFiles);
        fileOption.setVisible(supportsAddingDatabasesFromDocumentsOrFiles);
    }

    @Override
    protected JPanel createPanel() {
        panelCreated = true;
        JPanel panel = super.createPanel();
        // Queued on the Swing event thread so it runs after the current event, once the panel has
        // been built.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateVisibility();
            }
        });
        return panel;
    }

    /**
     * Resolves the service anew from the combo's ID on each call and throws IllegalStateException
     * if no service is registered under it. The cast relies on ServiceChoices listing only
     * SequenceDatabaseSuperService instances.
     */
    public SequenceDatabaseSuperService getSequenceDatabaseService() {
        String databaseServiceName = serviceOption.getValue().getName();
        GeneiousService geneiousService = PluginUtilities.getGeneiousService(databaseServiceName);
        if(geneiousService == null) {
            throw new IllegalStateException("Service " + databaseServiceName + " does not exist");
        }
        return (SequenceDatabaseSuperService)geneiousService;
    }

    public boolean isCreatingFromDocuments() {
        // A hidden contents option counts as not creating from documents, so the caller falls back
        // to the file path.
        boolean visible = contentsOption.isVisible();
        return  (visible && contentsOption.getValue() == fromDocumentsValue);
    }

    public File getDatabaseFile() {
        return new File(fileOption.getValue());
    }

    public DatabaseService.SequenceSearchQueryType getSequenceSearchQueryType()  {
        // Type values are named after the query type enum constants, so valueOf maps the selection
        // straight back to the enum.
        return DatabaseService.SequenceSearchQueryType.valueOf(typeOption.getValue().getName());
    }

    public Options getChildOptions() {
        return serviceOptions;
    }

    public String getDatabaseName(){
        return (String)databaseNameOption.getValue();
    }

    /**
     * Returns null when the options are valid, otherwise the first failing message, checked in
     * this order.
     */
    public String verifyOptionsAreValid() {
        String databaseName = databaseNameOption.getValue();
        if(databaseName.trim().isEmpty()) {
            return "Database name may not consist entirely of whitespace";
        }
        // Skipped in documents mode, where the file option is disabled, and when the service hides
        // it.
        if(fileOption.isVisible() && fileOption.isEnabled() && fileOption.getValue().trim().isEmpty()) {
            return "Filename may not be empty";
        }
        if(isCreatingFromDocuments()) {
            // Checks the document-derived type, not the combo value, against what the selected
            // service can modify.
            return typeRegistry.getUnsupportedMessage(defaultTypeValue, getSequenceDatabaseService());
        }
        return null;
    }

}
