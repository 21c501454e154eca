/*
 * Options bundle for running an operation at a chosen location, with results stored in a given
 * writable folder. The location options and, when given, the operation's own options are held as
 * child options under "locationOptions" and "operationOptions". The results folder is a plain
 * field. toXML writes it as the "operationResultsFolder" attribute holding the service's unique
 * ID, and the XML constructor looks it up again by that ID.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import org.jdom.Element;

public class RemoteServiceOperationOptions extends Options {
    private WritableDatabaseService resultsFolder;

    RemoteServiceOperationOptions(OperationLocationOptions locationOptions,
                                                 Options operationOptions,
                                                 WritableDatabaseService resultsFolder) {
        super(ActionRegistry.class);
        this.resultsFolder = resultsFolder;
        addChildOptions("locationOptions", "", "", locationOptions);
        // With null operationOptions no "operationOptions" child is added.
        if(operationOptions != null) {
            addChildOptions("operationOptions", "", "", operationOptions);
        }
    }

    public WritableDatabaseService getResultsFolder() {
        return resultsFolder;
    }


    public OperationLocationOptions getLocationOptions() {
        // The stored child is cast back to OperationLocationOptions, so the "locationOptions" key
        // must only ever hold that type.
        Options options = getChildOptions().get("locationOptions");
        if(options != null) {
            return (OperationLocationOptions) options;
        } else {
            return null;
        }
    }

    public Options getOperationOptions() {
        return getChildOptions().get("operationOptions");
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // The folder is saved only as its unique ID because a service is not itself part of the
        // child-option XML.
        element.setAttribute("operationResultsFolder", resultsFolder.getUniqueID());
        return element;
    }

    public RemoteServiceOperationOptions(Element element) throws XMLSerializationException {
        super(element);

        GeneiousService service = PluginUtilities.getGeneiousService(element.getAttributeValue("operationResultsFolder"));
        // If the ID no longer resolves to a writable service, for example because that folder was
        // removed, resultsFolder stays null.
        if(service instanceof WritableDatabaseService) {
            resultsFolder = (WritableDatabaseService) service;
        }
    }
}
