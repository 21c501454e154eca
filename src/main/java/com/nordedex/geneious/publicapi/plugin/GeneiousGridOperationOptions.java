package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * The options of a {@link GeneiousGridDocumentOperation}: where to run it (local or a remote
 * service, with that service's options) and the options of the program itself.
 */
class GeneiousGridOperationOptions extends Options {
    private final OperationLocationOptions locationOptions;
    private final Options programOptions;
    private final boolean canRunLocally;

    GeneiousGridOperationOptions(GeneiousGridDocumentOperation operation, OperationLocationOptions locationOptions, AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(operation.getClass());
        this.locationOptions = locationOptions;
        this.canRunLocally = operation.canRunOnLocalGeneious();
        this.programOptions = operation.getProgramOptions(documents);
        if (locationOptions != null) {
            addChildOptions("location", "", "", locationOptions);
        }
        if (programOptions != null) {
            addChildOptions("program", "", "", programOptions);
        }
    }

    /** True when the user chose a remote service, or the operation cannot run locally at all. */
    boolean isRemoteRun() {
        return !canRunLocally || (locationOptions != null && locationOptions.getSelectedLocation() != null);
    }

    /** The options of the chosen remote service, or null when running locally. */
    Options getSelectedServiceOptions() {
        return locationOptions == null ? null : locationOptions.getActiveChildOptions();
    }

    Options getProgramOptions() {
        return programOptions;
    }

    OperationLocationOptions getLocationOptions() {
        return locationOptions;
    }
}
