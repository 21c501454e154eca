package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An extension point for a document operation.  Document Operations are plugins that make edits to documents or create
 * new document's of a different type from the same set of initial documents.
 *
 */
public abstract class DocumentOperation {

    /**
     * A set of inputs and options on which actions will be available in the GUI for this document operation
     *
     * @return the set of inputs and options
     */
    public abstract GeneiousActionOptions getActionOptions();

    /**
     * Generate your getHelp text here.
     *
     * @return a String containing your help
     */
    public abstract String getHelp();

    /**
     * An array of selection signatures that describe what documents this DocumentOperation
     * can use as an input
     *
     * @return the signatures
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * Returns a Options object containing all the additional options this operation requires to perform the operation
     * <p>
     * By default delegates to whichever other form of getOptions a subclass overrides, or returns null if none is overridden.
     *</p>
     * @param selectedDocuments the AnnotatedPluginDocument that need to be used for generating the Options object
     * @return The Options that need to be loaded. Can be null if no options.
     */
    @SuppressWarnings({"unchecked"})
    public Options getOptions(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException{
        // Each default getOptions delegates only to a form that a subclass actually declares, so
        // the defaults never call each other in a loop. The DocumentOperationInput form is
        // preferred over the SequenceSelection form. If neither is declared, the result is null.
        if(overridesMethod("getOptions", DocumentOperationInput.class)){
            return getOptions(new DocumentOperationInput(selectedDocuments));
        }else if(overridesMethod("getOptions", SequenceSelection.class, documentArrayClass)){
            return getOptions(new SequenceSelection(), selectedDocuments);
        }
        return null;
    }
    /**
     * The array class is needed because reflection sees a varargs parameter as
     * AnnotatedPluginDocument[].
     */
    static final Class documentArrayClass = new AnnotatedPluginDocument[0].getClass();

    /**
     * clazz is where the walk stops, not where it starts. The walk starts from the runtime class.
     */
    boolean isOverridden(Class clazz, String methodName, Class... parameterTypes) {
        return hasDeclaredMethod(getClass(), clazz, methodName, parameterTypes);
    }

    /**
     * Walks up the class hierarchy from clazz, stopping before end, looking for a declared method with the given signature.
     */
    static boolean hasDeclaredMethod(Class clazz, Class end, String methodName, Class... parameterTypes) {
        // end must be clazz or one of its superclasses. Otherwise getSuperclass eventually returns
        // null and getDeclaredMethod throws NullPointerException. A declaration in end itself is
        // never counted.
        while (clazz != end) {
            try {
                // Matches the exact parameter types and any visibility. A method that takes
                // subtypes does not count.
                clazz.getDeclaredMethod(methodName, parameterTypes);
                return true;
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }
        return false;
    }

    private boolean overridesMethod(String methodName, Class... argClasses) {
        // Only declarations below DocumentOperation count, so the base defaults are never taken
        // for overrides.
        return isOverridden(DocumentOperation.class, methodName, argClasses);
    }

    /**
     * Returns a Options object containing all the additional options this operation requires to perform the operation
     * In this method, you can use the properties of the sequence selection to filter available options
     *
     * @param sequenceSelection    The current selection in the UI
     * @param selectedDocuments  the AnnotatedPluginDocument that need to be used for generating the Options object
     * @return The Options that need to be loaded.
     */
    @SuppressWarnings({"unchecked"})
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... selectedDocuments)
            throws DocumentOperationException{
        // Same dispatch as the varargs form. The selection is passed on only through
        // DocumentOperationInput and is dropped when falling back to the array-only form.
        if(overridesMethod("getOptions", DocumentOperationInput.class)){
            return getOptions(new DocumentOperationInput(selectedDocuments).setSequenceSelection(sequenceSelection));
        }else if(overridesMethod("getOptions", documentArrayClass)){
            return getOptions(selectedDocuments);
        }
        return null;
    }

    /**
     * Provides the input parameters for {@link DocumentOperation#getOptions(SequenceSelection, com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument...)}
     * and {@link DocumentOperation#getOptions(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument...)}.
     *
     * @param documentOperationInput contains the selected documents and optionally sequenceSelection.
     * @return Options constructed from the documents fetched from the provided wrapper.
     * @throws DocumentOperationException - but only when subclass specifies.
     */
    @SuppressWarnings({"unchecked"})
    public Options getOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException{
        // The SequenceSelection form is preferred because it keeps the selection from the input.
        if(overridesMethod("getOptions", SequenceSelection.class, documentArrayClass)){
            return getOptions(
                    documentOperationInput.getSequenceSelection(), documentOperationInput.getInputDocumentsArray());
        }else if(overridesMethod("getOptions", documentArrayClass)){
            return getOptions(documentOperationInput.getInputDocumentsArray());
        }
        return null;
    }


    /**
     * Returns a Options object containing all the additional options this operation requires to perform the operation
     * @param selectedDocuments the AnnotatedPluginDocument that need to be used for generating the Options object
     * @return The Options that need to be loaded. Can be null if no options.
     */
    public final Options getOptions(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException{
        // A null list throws NullPointerException.
        return getOptions(selectedDocuments.toArray(new AnnotatedPluginDocument[selectedDocuments.size()]));
    }

    /**
     * Optionally return a message which will be displayed next to each document in an Order Dependent Operation Dialog.
     * If no order has been specified for this operation, return null.
     */
    public String getOrderDependentOperationMessage(){
        return null;
    }

    /**
     * Performs the operation with an empty sequence selection.
     * @param documents the documents on which this operation will be performed
     * @param progressListener progress listener for reporting progress on long running operations.
     * @param options this document operation's options required to perform the operation
     * @return a list of new documents generated by the operation
     * @throws DocumentOperationException if there was an error performing the operation
     */
    @SuppressWarnings({"unchecked"})
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Uses an empty selection, so operations that do not use a selection behave the same
        // either way.
        return performOperation(documents, progressListener, options, new SequenceSelection());
    }

    /**
     * @param documents the documents on which this operation will be performed
     * @param progressListener progress listener for reporting progress on long running operations.
     * @param options this document operation's options required to perform the operation
     * @param selection SequenceSelection created from the user's current selection
     * @param operationCallback the operation callback for adding results
     */
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback operationCallback) throws DocumentOperationException {
        // With the default of 0.05, the operation gets 95% of the progress and saving the results
        // gets 5%.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 1 - getFractionOfTimeToSaveResults(), getFractionOfTimeToSaveResults());
        List<AnnotatedPluginDocument> results = performOperation(documents, compositeProgressListener, options, selection);
        // Progress moves on to the saving phase before the null check, so it advances even when
        // there are no results.
        compositeProgressListener.beginNextSubtask();
        // Null means the operation was cancelled, so nothing is added.
        if(results == null) {
            return;
        }
        // One subtask per result. An empty list adds nothing.
        CompositeProgressListener listenerForAdd = new CompositeProgressListener(compositeProgressListener, results.size());
        for (AnnotatedPluginDocument result : results) {
            // Cancellation is checked before each add. Results after that point are dropped, not
            // added.
            if(compositeProgressListener.isCanceled()) {
                break;
            }
            listenerForAdd.beginSubtask();
            // Passes false as canAddDocument for every result.
            operationCallback.addDocument(result, false, listenerForAdd);
        }
    }

    /**
     * A callback which should be used as the output destination for the results of the PluginOperation
     *
     */
    public static class OperationCallback {
        /**
         * Stays null until setResumableState is called. canResume depends on that.
         */
        private Element resumableState;

        /**
         * Set a token indicating the state to continue from if a PluginOperation is interrupted during processing.
         * You can retrieve the resumable state using {@link #getResumableState}
         *
         * @param state A JDOM {@link Element} which you can populate with anything how you please.
         */
        public void setResumableState(Element state) {
            this.resumableState = state;
        }

        /**
         * Get the state to resume processing from if it was saved.
         *
         * @return A JDOM {@link Element} that was passed to {@link #setResumableState}, or null if {@link #setResumableState} was not called.
         */
        public Element getResumableState() {
            return resumableState;
        }

        /**
         * Indicates if the {@link #getResumableState()} will return a non-null value.
         *
         * @return Whether or not the {@link #getResumableState()} will return a non-null value
         * @see #setResumableState
         */
        public boolean canResume() {
            return resumableState != null;
        }

        /**
         * Set the subfolder to insert all further nodes into.
         * @param subfolder the subfolder to add all further nodes into.
         * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException is the subfolder could not be created or an error occurred while adding to it.
         */
        public void setSubFolder(String subfolder) throws DatabaseServiceException {
            //sub class to change behaviour.
        }

        /**
         * Add a document that was generated as a result of this operation
         *  @param document           the document generated as a result of a DocumentOperation.
         * @param saveDocument       boolean indicating that the document must actually be added to the database, rather than simply add it to the record.
         * @param progressListener    a ProgressListener that should be updated to reflect progress of the add
         * @return the AnnotatedPluginDocument corresponding to the input PluginDocument
         * @throws DocumentOperationException if an error occurred adding the document
         */
        public final AnnotatedPluginDocument addDocument(PluginDocument document, boolean saveDocument, ProgressListener progressListener) throws DocumentOperationException {
            // Wraps the document so the overridable AnnotatedPluginDocument overload handles the
            // add.
            return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document), saveDocument, progressListener);
        }

        /**
         * Add a document that was generated as a result of this operation.
         * By default returns the given document.
         *
         * @param document           the document generated as a result of a DocumentOperation.
         * @param canAddDocument     boolean indicating that the document must actually be added to the database.
         * @param progressListener   a ProgressListener that should be updated to reflect progress of the add
         * @return the AnnotatedPluginDocument corresponding to the input param document.
         * @throws DocumentOperationException if an error occurred adding the document
         */
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean canAddDocument, ProgressListener progressListener)
                throws DocumentOperationException
        {
            // By default the document is returned unchanged and nothing is recorded.
            return document;
        }

        /**
         * Indicates that processing has been remotely started, and gives the Service and jobID that can be used to monitor processing.
         *
         * @param service The Service that processing is being performed on
         * @param jobId   The job ID of the remote job
         */
        @SuppressWarnings({"UnusedDeclaration"})
        public void setRemoteJobId(GeneiousService service, String jobId) {
        }

        /**
         * Allow op to specify options for its actively linked descendants.
         *  @param options the options of the operation that was performed.
         * @param inputs  the inputs to the operation.
         * @param outputs the outputs from the operation
         * @throws DocumentOperationException if the fetching of the input documents or setting the options fails.
         */
        public void setOptionsForActivelyLinkedDescendants(Element options, List<AnnotatedPluginDocument> inputs, List<AnnotatedPluginDocument> outputs) throws DocumentOperationException {
        }

        /**
         * Returns true if the op is interested in sub tree info.
         * @return false by default.
         */
        public boolean isInterestedInParentDescendants(){
            return false;
        }

        /**
         * Stop the creation of operation records for the document.
         *
         * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if stopping fails
         */
        public void stopCreatingOperationRecords() throws DocumentOperationException {
        }

        /**
         * An OperationCallback that passes everything on to another one. Subclass it to change
         * what happens to some calls.
         */
        public static class Wrapper extends OperationCallback {
            private final OperationCallback wrappedCallback;

            public Wrapper(OperationCallback wrappedCallback) {
                this.wrappedCallback = wrappedCallback;
            }

            /**
             * @return the callback calls are passed on to
             */
            public OperationCallback getWrappedCallback() {
                return wrappedCallback;
            }

            @Override
            public void setResumableState(Element state) {
                wrappedCallback.setResumableState(state);
            }

            @Override
            public Element getResumableState() {
                return wrappedCallback.getResumableState();
            }

            @Override
            public boolean canResume() {
                return wrappedCallback.canResume();
            }

            @Override
            public void setSubFolder(String subfolder) throws DatabaseServiceException {
                wrappedCallback.setSubFolder(subfolder);
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean canAddDocument, ProgressListener progressListener) throws DocumentOperationException {
                return wrappedCallback.addDocument(document, canAddDocument, progressListener);
            }

            @Override
            public void setRemoteJobId(GeneiousService service, String jobId) {
                wrappedCallback.setRemoteJobId(service, jobId);
            }

            @Override
            public void setOptionsForActivelyLinkedDescendants(Element options, List<AnnotatedPluginDocument> inputs, List<AnnotatedPluginDocument> outputs) throws DocumentOperationException {
                wrappedCallback.setOptionsForActivelyLinkedDescendants(options, inputs, outputs);
            }

            @Override
            public boolean isInterestedInParentDescendants() {
                return wrappedCallback.isInterestedInParentDescendants();
            }

            @Override
            public void stopCreatingOperationRecords() throws DocumentOperationException {
                wrappedCallback.stopCreatingOperationRecords();
            }
        }
    }

    /**
     * The options for running this operation without knowing its input documents, e.g. from the
     * command line or in a workflow. By default the options for no selected documents.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return getOptions(new AnnotatedPluginDocument[0]);
    }

    /**
     * A DocumentOperation that passes everything on to another one. Subclass it to change part of
     * what the other operation does.
     */
    public static class Wrapper extends DocumentOperation {
        private final DocumentOperation wrappedOperation;

        public Wrapper(DocumentOperation wrappedOperation) {
            this.wrappedOperation = wrappedOperation;
        }

        /**
         * @return the operation calls are passed on to
         */
        public DocumentOperation getWrappedOperation() {
            return wrappedOperation;
        }

        @Override
        public GeneiousActionOptions getActionOptions() {
            return wrappedOperation.getActionOptions();
        }

        @Override
        public String getHelp() {
            return wrappedOperation.getHelp();
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return wrappedOperation.getSelectionSignatures();
        }

        @Override
        public Options getOptions(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
            return wrappedOperation.getOptions(selectedDocuments);
        }

        @Override
        public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
            return wrappedOperation.getOptions(sequenceSelection, selectedDocuments);
        }

        @Override
        public Options getOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException {
            return wrappedOperation.getOptions(documentOperationInput);
        }

        @Override
        public Options getGeneralOptions() throws DocumentOperationException {
            return wrappedOperation.getGeneralOptions();
        }

        @Override
        public String getOrderDependentOperationMessage() {
            return wrappedOperation.getOrderDependentOperationMessage();
        }

        @Override
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
            return wrappedOperation.performOperation(documents, progressListener, options);
        }

        @Override
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection) throws DocumentOperationException {
            return wrappedOperation.performOperation(documents, progressListener, options, selection);
        }

        @Override
        public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback operationCallback) throws DocumentOperationException {
            wrappedOperation.performOperation(documents, progressListener, options, selection, operationCallback);
        }

        @Override
        public boolean isDocumentGenerator() {
            return wrappedOperation.isDocumentGenerator();
        }

        @Override
        public String getUniqueId() {
            return wrappedOperation.getUniqueId();
        }

        @Override
        public boolean loadDocumentsBeforeShowingOptions() {
            return wrappedOperation.loadDocumentsBeforeShowingOptions();
        }

        @Override
        public boolean loadDocumentsBeforeRunningOperation() {
            return wrappedOperation.loadDocumentsBeforeRunningOperation();
        }

        @Override
        public double getFractionOfTimeToSaveResults() {
            return wrappedOperation.getFractionOfTimeToSaveResults();
        }

        @Override
        public boolean canRunOnLocalGeneious() {
            return wrappedOperation.canRunOnLocalGeneious();
        }

        @Override
        public boolean canRunOnGeneiousServer() {
            return wrappedOperation.canRunOnGeneiousServer();
        }
    }

    /**
     * @param options  the options for the operation
     * @param nodePathsToSelect the first list of documents
     * @param selection the selection in geneious.
     * @return Options
     * @throws DocumentOperationException if the options cannot be created.
     */
    public Options getOptions(Element options, List<AnnotatedPluginDocument> nodePathsToSelect,
                              List<AnnotatedPluginDocument> selection) throws DocumentOperationException{
        throw new UnsupportedOperationException();
    }

	/**
     * Performs the operation on the documents in the given list.
     * @param documents the documents on which this operation will be performed
     * @param options   this document operation's options required to perform the operation
     * @param progressListener progress listener for reporting progress on long running operations.
     * @return a list of new documents generated by the operation
     * @throws DocumentOperationException if there was an error performing the operation
     */
    @SuppressWarnings({"unchecked"})
    public final List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        return performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), progressListener, options);
    }

    /**
     * Same as performOperation(AnnotatedPluginDocument[], ProgressListener, Options) with the ProgressListener first.
     *
     * @param progressListener progress listener for reporting progress
     * @param options          this document operation's options
     * @param documents        the documents on which this operation will be performed
     * @return a list of new documents generated by the operation
     * @throws DocumentOperationException if there was an error performing the operation
     */
    public final List<AnnotatedPluginDocument> performOperation(
            ProgressListener progressListener, Options options, AnnotatedPluginDocument... documents
    ) throws DocumentOperationException {
        return performOperation(documents, progressListener, options);
    }

    /**
     * @param documents          the documents on which this operation will be performed
     * @param progressListener   progress listener for reporting progress on long running operations.
     * @param options            this document operation's options required to perform the operation
     * @param selection          SequenceSelection created from the user's current selection
     * @return a list of new documents generated by the operation, or null if cancelled
     * @throws DocumentOperationException if there was an error performing the operation
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection) throws DocumentOperationException{
        // The callback form is used only if a subclass declares it. Its default calls back into
        // this method, so checking the declaration avoids endless recursion.
        if(overridesMethod("performOperation", documentArrayClass, ProgressListener.class, Options.class, SequenceSelection.class, OperationCallback.class)) {
            final ArrayList<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
            performOperation(documents, progressListener, options, selection, new OperationCallback() {

                // Every added document is collected, whatever the value of canAddDocument.
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean canAddDocument, ProgressListener progressListener) {
                    results.add(document);
                    return document;
                }
            });
            // Once cancelled, null is returned and any results collected so far are discarded.
            if(progressListener.isCanceled()) {
                return null;
            }
            return results;
        }
        // The three-argument default calls back here with an empty selection, so it is called only
        // when a subclass declares it.
        if(overridesMethod("performOperation", documentArrayClass, ProgressListener.class, Options.class)) {
            return performOperation(documents, progressListener, options);

        }
        // Reached when a subclass declares neither form, including when the defaults are called in
        // turn without an override.
        throw new RuntimeException(getClass() +" must implement one of the performOperation methods.");

    }
    /**
     * Is this a "Document Generator" Operation or a "Document Modifier" Operation.
     * True for Generator, false for Modifier.
     * @return true by default.
     */
    public boolean isDocumentGenerator() {
        return true;
    }
	
	/**
	 * A unique identifier for this plugin. Will never be exposed to users. Defaults to the class name.
	 *
	 * @return A globally unique ID.
	 */
	public String getUniqueId() {
		return getClass().getName();
	}

	public boolean loadDocumentsBeforeShowingOptions() {
		return false;
	}

	/**
	 * @return true if this operation needs to actually have the documents loaded
	 */
	public boolean loadDocumentsBeforeRunningOperation() {
		return true;
	}

    /**
     * The fraction of progress allocated to saving the results.
     * This is used by the version of {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation#performOperation(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[], jebl.util.ProgressListener, com.nordedex.geneious.publicapi.plugin.Options, SequenceSelection, com.nordedex.geneious.publicapi.plugin.DocumentOperation.OperationCallback)}
     * which does not return a list of documents.
     *
     * @return A value between 0 and 1.
     */
    public double getFractionOfTimeToSaveResults() {
        // Used as the saving share in the callback form of performOperation. It must stay between
        // 0 and 1 so both progress shares are non-negative.
        return 0.05;
    }

    /**
     * @return True if the operation can be run on the local server. Default is true.
     */
    public boolean canRunOnLocalGeneious() {
        return true;
    }

     /**
     * @return True if the operation can be run on a remote server. Default is false.
     */
    public boolean canRunOnGeneiousServer() {
        return false;
    }

    /**
     * Get the options a user can select as their target for running this operation.  Override
     * either {@link #canRunOnLocalGeneious()} or {@link #canRunOnGeneiousServer()} to change where this operation can run.
     *
     * @param inputs A list of prospective inputs for the operation.
     * @return Locations that the operation can run on.
     */
    public final OperationLocationOptions getLocationOptions(AnnotatedPluginDocument ... inputs) {
        return OperationLocationOptions.create(this, inputs);
    }

}
