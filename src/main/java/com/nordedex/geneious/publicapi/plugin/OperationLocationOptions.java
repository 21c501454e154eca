/*
 * Builds the options that let the user pick where an operation runs: on this computer, or on one
 * of the remote services that a utility call reports as able to run it. A radio choice appears
 * only when the operation can run locally, and a combo box appears only when more than one service
 * qualifies. Each service's extra options sit in a hidden child container whose active entry
 * follows the selection, and a Configure button edits that entry in a dialog. One listener,
 * attached to the radio and the combo, keeps the active entry, the button's enabled state and the
 * registered location listeners in step.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Provides UI for allowing the user to choose where to run a {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation}.
 *
 * All the choices are given as radio buttons or combo boxes. Instances are created with
 * {@link #create(DocumentOperation, com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument...)}.
 */
public class OperationLocationOptions extends Options {
    /**
     * Shared value for local running; getSelectedLocation compares the radio's value against it
     * with equals, so the radio must be built from this same value.
     */
    private static final OptionValue localOption = new OptionValue("local", "On my computer");

    /**
     * Null when the operation cannot run on the local Geneious, since then there is nothing to
     * choose between.
     */
    private final RadioOption<OptionValue> runRemoteRadio;
    /**
     * Built only when several services qualify; null when exactly one does.
     */
    private final ComboBoxOption<GeneiousRemoteServiceOptionValue> serviceComboBox;
    /**
     * Set only when exactly one service qualifies, so only one of this field and serviceComboBox
     * is ever non-null.
     */
    private final GeneiousService onlyService;
    /**
     * Holds each service's extra options keyed by the service's unique ID; the active ID picks the
     * entry that is validated and configured.
     */
    private final HiddenChildOptions serviceOptions;

    /**
     * This should be the only way for creating a OperationLocationOptions.  There will be cases when the combination of {@link DocumentOperation}
     * and the {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument}s does not allow for choosing the location and this method
     * will return null.
     *
     * @param operation The operation you want to run
     * @param documents The documents that you will run the operation on
     * @return an {@link OperationLocationOptions} instances to use for the required dialogs or {@code null} if there is no way to run this {@code operation}
     * on the {@code documents}
     */
    static OperationLocationOptions create(DocumentOperation operation, AnnotatedPluginDocument... documents) {
        // Each qualifying service maps to its extra options; a null value is treated by the
        // constructor as a service with no extra options.
        Map<GeneiousService, Options> additionalServices = PluginUtilities.getGeneiousRemoteServicesThatCanRunOperation(operation, documents);
        if(additionalServices.isEmpty()) {
            // With no qualifying service there is no location to choose, so callers receive null
            // instead of an options object.
            return null;
        } else {
            return new OperationLocationOptions(operation, additionalServices, documents);
        }
    }

    private OperationLocationOptions(DocumentOperation operation, Map<GeneiousService, Options> additionalServices, AnnotatedPluginDocument... documents) {
        super(operation.getClass());
        boolean canRunLocally = operation.canRunOnLocalGeneious();
        // The map is non-empty because create returns null before reaching here otherwise; this
        // first key is kept as the sole service only when the map has one entry.
        final GeneiousService onlyService = additionalServices.keySet().iterator().next();

        // With one service named X the remote label reads "On X"; with several it reads just "On",
        // and the combo box supplies the service name.
        OptionValue runRemoteOption = new OptionValue("remote", additionalServices.size() == 1 ? "On " + onlyService.getName() : "On");
        OptionValue localOption = OperationLocationOptions.localOption;

        OptionValue[] options = {localOption, runRemoteOption};

        if(canRunLocally) {
            // The radio defaults to local running.
            runRemoteRadio = addRadioOption("runRemoteOption", "Run : ", options, localOption, Alignment.HORIZONTAL_ALIGN);
            runRemoteRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);
            runRemoteRadio.setRestoreDefaultApplies(false);
        } else {
            runRemoteRadio = null;
            // Without a radio, the following controls are laid out on one row, which
            // endAlignHorizontally closes further down.
            beginAlignHorizontally("", false);
        }
        
        serviceOptions = new HiddenChildOptions(getClass());
        boolean hasChildOptions = false;
        List<GeneiousRemoteServiceOptionValue> servicesAsOptionValues = new ArrayList<GeneiousRemoteServiceOptionValue>();
        for(Map.Entry<GeneiousService, Options> service : additionalServices.entrySet()) {
            GeneiousService s = service.getKey();
            servicesAsOptionValues.add(new GeneiousRemoteServiceOptionValue(s));
            Options additionalOptions = service.getValue();
            // A service without extra options is still offered in the list but gets no child
            // entry, and it does not count towards hasChildOptions.
            if(additionalOptions == null) {
                continue;
            }
            hasChildOptions = true;
            serviceOptions.addChildOptions(s.getUniqueID(), s.getName(), s.getDescription(), additionalOptions);
        }
        addChildOptions("serviceOptions", "", "", serviceOptions);

        if(additionalServices.size() == 1) {
            // With a single service its child entry is made active at once, keyed by the same
            // unique ID used when it was added.
            serviceOptions.setActiveOptions(onlyService.getUniqueID());
            serviceComboBox = null;
            this.onlyService = onlyService;
            if (runRemoteRadio == null) {
                // When the operation can only run remotely on one service there is no choice to
                // make, so an info label replaces the controls.
                addLabelWithIcon("This operation is run remotely on " + this.onlyService.getName(), IconUtilities.getIcons("info16.png"));
            }
        } else {
            // The combo defaults to the first service in the map's iteration order, and gets a
            // "Run on:" label only when no radio precedes it.
            serviceComboBox = addComboBoxOption("selectedService", runRemoteRadio == null ? "Run on:" : "", servicesAsOptionValues, servicesAsOptionValues.get(0));
            this.onlyService = null;
            if (runRemoteRadio != null) {
                // Ties the combo to the remote radio value, so it belongs with that choice rather
                // than with local running.
                runRemoteRadio.addDependent(options[1], serviceComboBox, true);
            }
        }
        final ButtonOption configureButton = addButtonOption("configureButton","","Configure...",null, 2);
        configureButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Looks up the child options for the active service ID; the result is null when
                // that service has no extra options, and nothing happens.
                Options childOptions = serviceOptions.getChildOptions().get(serviceOptions.getActiveOptions());
                if(childOptions != null) {
                    // Values are snapshotted to XML before the dialog opens so that cancelling,
                    // when the dialog returns false, restores what was there.
                    Element optionsAsXml = childOptions.valuesToXML("options");
                    if (!Dialogs.showOptionsDialog(childOptions, "Configure", true)) {
                        childOptions.valuesFromXML(optionsAsXml);
                    }
                }
            }
        });
        // The button is hidden outright when no service has extra options, since there would never
        // be anything to configure.
        configureButton.setVisible(hasChildOptions);
        if (runRemoteRadio != null) {
            runRemoteRadio.addDependent(options[1], configureButton, true);
        } else {
            endAlignHorizontally();
        }

        SimpleListener locationChangedListener = new SimpleListener() {
            public void objectChanged() {
                GeneiousService selectedLocation = getSelectedLocation();
                if(selectedLocation != null) {
                    if(OperationLocationOptions.this.serviceComboBox != null) {
                        // The combo value's name is the service's unique ID, so it matches the
                        // keys used when the child options were added.
                        OperationLocationOptions.this.serviceOptions.setActiveOptions(OperationLocationOptions.this.serviceComboBox.getValue().getName());
                    }else {
                        OperationLocationOptions.this.serviceOptions.setActiveOptions(OperationLocationOptions.this.onlyService.getUniqueID());
                    }

                }
                // Disabled when running locally or when the selected service has no extra options,
                // because getActiveChildOptions returns null in both cases.
                configureButton.setEnabled(getActiveChildOptions() != null);
                notifyLocationChanged(selectedLocation);
            }
        };
        if(this.runRemoteRadio != null) {
            this.runRemoteRadio.addChangeListener(locationChangedListener);
        }
        if(this.serviceComboBox != null) {
            this.serviceComboBox.addChangeListener(locationChangedListener);
        }
        // No location listeners are registered yet at this point, so this call only sets the
        // active child entry and the button state for the starting selection.
        locationChangedListener.objectChanged(); //Fire the listener once to initialize the options

    }

    @Override
    public Element toXML() {
        Element xml =  super.toXML();
        if (onlyService != null) {
            xml.setAttribute("onlyRemoteServiceId", onlyService.getUniqueID());
        }
        return xml;
    }

    /**
     * Rebuilds the final fields from the restored options, finding each control by the name it was
     * added under.
     */
    private OperationLocationOptions(Element xml) throws XMLSerializationException {
        super(xml);

        // An absent runRemoteOption means the saved options were built without a radio, and the
        // field stays null.
        Option radioButtons = getOption("runRemoteOption");
        if (radioButtons != null && !(radioButtons instanceof RadioOption)) {
            throw new XMLSerializationException(
                    "Unexpected class for runRemoteOption.  " +
                            "Expected RadioOption, found " + radioButtons.getClass());
        }
        this.runRemoteRadio = (RadioOption) radioButtons;

        Option serviceCombo = getOption("selectedService");
        if (serviceCombo != null && !(serviceCombo instanceof ComboBoxOption)) {
            throw new XMLSerializationException(
                    "Unexpected class for runRemoteOption.  " +
                            "Expected RadioOption, found " + serviceCombo.getClass());
        }

        this.serviceComboBox = (ComboBoxOption)serviceCombo;
        // The child container was added under this name by the building constructor.
        this.serviceOptions = (HiddenChildOptions)getChildOptions().get("serviceOptions");
        String onlyServiceId = xml.getAttributeValue("onlyRemoteServiceId");
        if (onlyServiceId != null) {
            // The service is looked up again by its saved unique ID.
            this.onlyService = PluginUtilities.getGeneiousService(onlyServiceId);
        } else {
            this.onlyService = null;
        }
    }

    /**
     * Option value for a service: its name is the service's unique ID and its label is the service's name.
     */
    private static class GeneiousRemoteServiceOptionValue extends OptionValue {

        /**
         * Kept so getSelectedLocation can return the service itself from the combo's value.
         */
        private GeneiousService service;

        public GeneiousRemoteServiceOptionValue(GeneiousService service) {
            super(service.getUniqueID(), service.getName(), service.getDescription());
            this.service = service;
        }

        protected GeneiousRemoteServiceOptionValue(Element e) throws XMLSerializationException {
            super(e);
            // The option name is the service's unique ID, so the service is found again from it
            // after restoration.
            this.service = PluginUtilities.getGeneiousService(getName());
        }
    }

    //Container for the per-service options that shows no controls of its own
    private static class HiddenChildOptions extends Options {
        /**
         * Set by the outer listener to the unique ID of the selected service.
         */
        private String activeOptionsId;

        public HiddenChildOptions(Element element) throws XMLSerializationException {
            super(element);
        }

        public HiddenChildOptions(Class sourceClass) {
            super(sourceClass);
        }

        @Override
        public JPanel createPanel() {
            // An empty transparent panel keeps the per-service options from showing inline; they
            // are edited only through the Configure dialog.
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            return panel;
        }

        @Override
        public JPanel createAdvancedPanel() {
            return null;
        }

        public String getActiveOptions() {
            return activeOptionsId;
        }

        public void setActiveOptions(String id) {
            activeOptionsId = id;
        }

        @Override
        public String verifyOptionsAreValid() {
            // Only the active service's options are checked; an active ID with no child entry
            // counts as valid, and with no active ID the normal checks apply.
            if(activeOptionsId != null) {
                Options activeOptions = getChildOptions().get(activeOptionsId);
                if(activeOptions != null) {
                    return activeOptions.verifyOptionsAreValid();
                } else {
                    return null;
                }
            }
            return super.verifyOptionsAreValid();
        }

    }

    public static abstract class LocationChangedListener {
        public abstract void locationChanged(GeneiousService newLocation);
    }

    private final List<LocationChangedListener> locationListeners = new ArrayList<LocationChangedListener>();

    public void addLocationChangedListener(LocationChangedListener listener) {
        locationListeners.add(listener);
        // The new listener is told the current location straight away, so it need not wait for the
        // first change.
        listener.locationChanged(getSelectedLocation());
    }

    private void notifyLocationChanged(GeneiousService newLocation) {
        for(LocationChangedListener listener : locationListeners) {
            listener.locationChanged(newLocation);
        }
    }

    /**
     *
     * @return The GeneiousService selected by the user, or null if the user has selected to run the operation locally.
     */
    public GeneiousService getSelectedLocation() {
        if(runRemoteRadio == null) {
            return onlyService;
        } else if(runRemoteRadio.getValue().equals(localOption)) {
            return null;
        } else {
            if(serviceComboBox != null) {
                // The combo's value carries the service object, so no lookup by ID is needed.
                return serviceComboBox.getValue().service;
            } else {
                return onlyService;
            }
        }
    }

    /**
     * Returns null when running locally; otherwise the active service's extra options, which are
     * also null when that service has none.
     */
    Options getActiveChildOptions() {
        if (getSelectedLocation() == null) {
            return null;
        }
        return serviceOptions.getChildOptions().get(serviceOptions.getActiveOptions());
    }
}
