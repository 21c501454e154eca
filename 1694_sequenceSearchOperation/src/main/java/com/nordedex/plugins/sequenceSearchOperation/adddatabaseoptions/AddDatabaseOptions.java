/*
 * Builds the options for adding a sequence database: a service chooser, a name, a choice between
 * the selected documents and a file on disk, a file picker, a database type, and per-service child
 * options for each supported type. Building the service list registers every usable service in the
 * shared DatabaseTypeRegistry. That registry then supplies the type values, the child options and
 * the validation. Two listeners keep the type combo and the visible child options in step with the
 * contents and service choices. Visibility of the contents controls waits until the panel exists,
 * and callers read the final choices through the getters.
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

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class AddDatabaseOptions extends Options {
    private final ComboBoxOption<OptionValue> serviceOption;
    private final StringOption nameOption;
    private final OptionValue useSelectedDocumentsValue;
    private final OptionValue useFileOnDiskValue;
    private final RadioOption<OptionValue> contentsOption;
    private final FileSelectionOption fileOption;
    private final ComboBoxOption<OptionValue> databaseTypeOption;

    /**
     * Type implied by the selected documents; restored whenever the user switches back to them.
     */
    private OptionValue selectedDocumentsType;
    /**
     * Last type chosen while creating from a file, restored when switching back to file mode;
     * starts as the registry default.
     */
    private OptionValue fileType;
    /**
     * Child options of the current type and service pair, tracked so they can be hidden when the
     * pair changes; null when that pair has none.
     */
    private Options currentServiceOptions;
    /**
     * Set once createPanel runs; until then the type listener skips the visibility update.
     */
    private boolean panelCreated = false;
    private DatabaseTypeRegistry typeRegistry = new DatabaseTypeRegistry();

    public AddDatabaseOptions(AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
        super(AddDatabaseOptions.class);

        // Must run before addAllChildOptions, because building the service list is what registers
        // services and their per-type options in typeRegistry.
        serviceOption = getServiceOption();

        nameOption = addStringOption("databaseName", "Database Name:", "");

        fileType = typeRegistry.getDefaultType();

        SelectedDocumentsOption selectedOption = SelectedDocumentsOption.create(typeRegistry, selectedDocuments);
        selectedDocumentsType = selectedOption.typeValue;
        useSelectedDocumentsValue = selectedOption.useSelectedDocumentsValue;
        useFileOnDiskValue =  new OptionValue("useFileOnDisk", "Create from file on disk:");
        List<OptionValue> valuesListOptions = Arrays.asList(new OptionValue[]{useSelectedDocumentsValue, useFileOnDiskValue});
        contentsOption = addRadioOption("databaseContents", "Contents:", valuesListOptions,valuesListOptions.get(0), Options.Alignment.VERTICAL_ALIGN);

        fileOption = addFileSelectionOption();

        // The file picker and the type combo are tied to the file-on-disk choice; in
        // selected-documents mode the type comes from the selection.
        contentsOption.addDependent(fileOption, useFileOnDiskValue);

        databaseTypeOption = addComboBoxOption("databaseType", "Type:", typeRegistry.getValues(), selectedDocumentsType);

        contentsOption.addDependent(databaseTypeOption, useFileOnDiskValue);

        // Adds every registered service's per-type options as hidden children; the type listener
        // later shows the one matching the current choices.
        typeRegistry.addAllChildOptions(this);


        initListeners();
    }

    private ComboBoxOption<OptionValue> getServiceOption() throws DocumentOperationException {
        ServiceChoiceList serviceChoiceList = new ServiceChoiceList(typeRegistry);
        return addComboBoxOption("service", "Service:", serviceChoiceList.getValues(), serviceChoiceList.getDefaultValue());
    }

    private FileSelectionOption addFileSelectionOption() {
        // Accepts any name when the chosen service lists no extensions; otherwise it does a
        // case-insensitive suffix match, so "reads.FASTA" passes for an extension "fasta".
        return addFileSelectionOption("file", "", "", new String[0], "Browse", new FilenameFilter() {
            public boolean accept(File file, String s) {
                List<String> extensions = getSelectedService().getDatabaseFileFormatExtensions();
                if(extensions.isEmpty()) {
                    return true;
                }
                for(String extension : extensions) {
                    if(s.toLowerCase().endsWith(extension.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void initListeners() {
        SimpleListener contentOptionListener = new SimpleListener() {

            public void objectChanged() {
                // Selected-documents mode offers every type and pins the selection's type; file
                // mode offers only the sequence types and restores the last file type.
                if(contentsOption.getValue() == useSelectedDocumentsValue) {
                    databaseTypeOption.setPossibleValues(typeRegistry.getValues());
                    databaseTypeOption.setValue(selectedDocumentsType);
                } else {
                    databaseTypeOption.setPossibleValues(typeRegistry.getSequenceValues());
                    databaseTypeOption.setValue(fileType);
                }
            }
        };
        // Run once so the combo matches the initial contents choice before any change happens.
        contentOptionListener.objectChanged();
        contentsOption.addChangeListener(contentOptionListener);

        SimpleListener databaseTypeListener = new SimpleListener() {
            public void objectChanged() {
                // Remember the file-mode type so switching contents away and back keeps the user's
                // choice.
                if(contentsOption.getValue() == useFileOnDiskValue) {
                    fileType = databaseTypeOption.getValue();
                }

                if(panelCreated) {
                    setOptionVisibility();
                }

                // Hide the previous child options first, so no more than one service's set is
                // shown at a time.
                if(currentServiceOptions != null) {
                    currentServiceOptions.setVisible(false);
                }

                // The service option's name is the service's unique ID, which matches the keys the
                // registry stored the options under.
                currentServiceOptions = typeRegistry.getServiceOptions(databaseTypeOption.getValue(), serviceOption.getValue().getName());

                if(currentServiceOptions != null) {
                    currentServiceOptions.setVisible(true);
                }                
            }
        };

        databaseTypeOption.addChangeListener(databaseTypeListener);
        // The same listener serves both combos, since the child options depend on the type and the
        // service together.
        serviceOption.addChangeListener(databaseTypeListener);

        // The initial call selects and shows the child options for the starting type and service.
        databaseTypeListener.objectChanged();
    }

    private void setOptionVisibility() {
        // Services that cannot build from documents or files hide the contents, type and file
        // controls.
        boolean supportsDocsAndFiles = getSelectedService().supportsAddingDatabasesFromDocumentsOrFiles();
        contentsOption.setVisible(supportsDocsAndFiles);
        databaseTypeOption.setVisible(supportsDocsAndFiles);
        fileOption.setVisible(supportsDocsAndFiles);
    }

    @Override
    protected JPanel createPanel() {
        panelCreated = true;
        JPanel panel = super.createPanel();
        // Deferred to the event queue, so it runs after this panel has been built and returned.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setOptionVisibility();
            }
        });
        return panel;
    }

    public SequenceDatabaseSuperService getSelectedService() {
        // The combo value's name is the service's unique ID. The cast holds because
        // ServiceChoiceList only offers SequenceDatabaseSuperService instances. Throws
        // IllegalStateException if the ID no longer resolves to a service.
        String serviceName = serviceOption.getValue().getName();
        GeneiousService service = PluginUtilities.getGeneiousService(serviceName);
        if(service != null) {
            return ((SequenceDatabaseSuperService)service);
        } else {
            throw new IllegalStateException("Service " + serviceName + " does not exist");
        }
    }

    public boolean isUseSelectedDocuments() {
        return contentsOption.getValue() == useSelectedDocumentsValue;
    }

    public File getSelectedFile() {
        return new File(fileOption.getValue());
    }

    public DatabaseService.SequenceSearchQueryType getSelectedDatabaseType() {
        // This works because each type value's name is set to the enum constant's name in
        // QueryTypeEntry.
        return DatabaseService.SequenceSearchQueryType.valueOf(databaseTypeOption.getValue().getName());
    }

    public Options getAddDatabaseOptions() {
        // May be null when the chosen service has no options for the chosen type.
        return currentServiceOptions;
    }

    public String getDatabaseName() {
        return nameOption.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        // Checks the selection's type, not the combo value, against the service; file mode is not
        // checked here and gets null.
        if(isUseSelectedDocuments()) {
            return typeRegistry.verifyService(selectedDocumentsType,  getSelectedService());
        } else {
            return null;
        }
    }
}
