package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import org.jdom.Element;

/**
 * Represents the options for an operation that uses one of the external remote services.
 */
public class RemoteServiceOperationOptions extends Options {

    private static final String LOCATION_OPTIONS_KEY = "locationOptions";
    private static final String OPERATION_OPTIONS_KEY = "operationOptions";

    private WritableDatabaseService resultsFolder;

    /**
     * @param locationOptions the {@link com.nordedex.geneious.publicapi.plugin.OperationLocationOptions} for this options
     * @param operationOptions the operation options for this object, can be null
     * @param resultsFolder the folder the results should be saved to
     *
     */
    RemoteServiceOperationOptions(OperationLocationOptions locationOptions, Options operationOptions, WritableDatabaseService resultsFolder) {
        // Options are owned by PluginMain's class for serialisation and preferences.
        super(PluginMain.class);
        this.resultsFolder = resultsFolder;
        // Location options are always stored; operation options are stored only when given, so
        // getOperationOptions can return null.
        addChildOptions(LOCATION_OPTIONS_KEY, "", "", locationOptions);
        if(operationOptions != null) {
            addChildOptions(OPERATION_OPTIONS_KEY, "", "", operationOptions);
        }
    }

    /**
     * @return a folder where the results of the operation this options is for are saved to
     */
    public WritableDatabaseService getResultsFolder() {
        return resultsFolder;
    }

    /**
     * @return the location options for the operation this options is for.
     */
    public OperationLocationOptions getLocationOptions() {
        Options childOptions = getChildOptions().get(LOCATION_OPTIONS_KEY);
        // The child stored under this key is always the OperationLocationOptions passed in the
        // constructor, so the cast holds for options built there.
        return childOptions != null ? (OperationLocationOptions) childOptions : null;
    }

    /**
     * @return the {@link com.nordedex.geneious.publicapi.plugin.Options} of the operation or null if it does not have any
     */
    public Options getOperationOptions() {
        return getChildOptions().get(OPERATION_OPTIONS_KEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Stores only the folder's unique id; resultsFolder must be non-null here or this throws.
        element.setAttribute(RESULTS_FOLDER_KEY, resultsFolder.getUniqueID());
        return element;
    }

    /**
     * XML attribute that links the serialised options back to the results folder by id.
     */
    private static final String RESULTS_FOLDER_KEY = "operationResultsFolder";
    /**
     * Creates a RemoteServiceOperationOptions from XML representation.
     * @param e the xml element
     * @throws XMLSerializationException if there is a problem with the serialization
     */
    public RemoteServiceOperationOptions(Element e) throws XMLSerializationException {
        super(e);
        // The folder is looked up again by id; if it no longer exists or is not writable,
        // resultsFolder stays null and getResultsFolder returns null.
        GeneiousService geneiousService = PluginUtilities.getGeneiousService(e.getAttributeValue(RESULTS_FOLDER_KEY));
        if(geneiousService instanceof WritableDatabaseService) {
            this.resultsFolder = (WritableDatabaseService)geneiousService;
        }
    }

}
