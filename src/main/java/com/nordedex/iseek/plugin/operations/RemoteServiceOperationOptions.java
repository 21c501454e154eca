package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import org.jdom.Element;

/**
 * The options of an operation run on a remote service: where it runs (the location options), the
 * operation's own options (if any) and the folder the results go to. The location and operation
 * options are child options; the results folder is stored by its unique ID.
 */
public class RemoteServiceOperationOptions extends Options {
    private static final String LOCATION_OPTIONS_KEY = "locationOptions";
    private static final String OPERATION_OPTIONS_KEY = "operationOptions";
    private static final String RESULTS_FOLDER_KEY = "operationResultsFolder";

    private WritableDatabaseService destination;

    /**
     * @param operationOptions the operation's options; may be null
     * @param destination      the folder the results are saved to
     */
    public RemoteServiceOperationOptions(OperationLocationOptions locationOptions, Options operationOptions, WritableDatabaseService destination) {
        super(RemoteServiceOperationOptions.class);
        this.destination = destination;
        addChildOptions(LOCATION_OPTIONS_KEY, "", "", locationOptions);
        if (operationOptions != null) {
            addChildOptions(OPERATION_OPTIONS_KEY, "", "", operationOptions);
        }
    }

    /**
     * Reads options written by {@link #toXML()}. If the results folder no longer exists (or is
     * not writable), {@link #getDestination()} is null.
     */
    public RemoteServiceOperationOptions(Element element) throws XMLSerializationException {
        super(element);
        GeneiousService service = PluginUtilities.getGeneiousService(element.getAttributeValue(RESULTS_FOLDER_KEY));
        if (service instanceof WritableDatabaseService) {
            destination = (WritableDatabaseService) service;
        }
    }

    public WritableDatabaseService getDestination() {
        return destination;
    }

    public OperationLocationOptions getLocation() {
        return (OperationLocationOptions) getChildOptions().get(LOCATION_OPTIONS_KEY);
    }

    /**
     * @return the operation's own options, or null if it has none
     */
    public Options getWrappedOptions() {
        return getChildOptions().get(OPERATION_OPTIONS_KEY);
    }

    /**
     * @return the options the remote service needs to run the operation: the operation's own
     * options, or these options if it has none
     */
    public Options getRemoteServerOptions() {
        Options wrapped = getWrappedOptions();
        return wrapped != null ? wrapped : this;
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        if (destination != null) {
            element.setAttribute(RESULTS_FOLDER_KEY, destination.getUniqueID());
        }
        return element;
    }
}
