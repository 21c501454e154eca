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
 * Override this class to make a plugin that creates new documents from or modifies selected documents.
 */
@SuppressWarnings({"unchecked"})
public abstract class DocumentOperation {
   /**
     * Returns the ActionOptions that will be used to instantiate a
     * new Action in Geneious.
     */
    public abstract GeneiousActionOptions getActionOptions();

    /**
     * @return the help text for this operation
     */
    public abstract String getHelp();

    /**
     * Gets the list of DocumentSelectionSignatures to support working on multiple selected documents at a time.
     * @return The DocumentSelectionSignatures describing the selection signatures that this plugin operation can work on.
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * Delegates to {@link #getOptions(com.nordedex.geneious.publicapi.plugin.DocumentOperationInput)} or
     * {@link #getOptions(SequenceSelection, AnnotatedPluginDocument...)} if a subclass overrides one of them.
     *
     * @param annotatedDocuments The AnnotatedDocuments to be operated on.
     * @return Options to be passed to {@link #performOperation(AnnotatedPluginDocument[], jebl.util.ProgressListener, Options)}.
     * @throws DocumentOperationException If the options don't fit the document types, or some other reason why the GUI
     *                                    should not be shown.
     */
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // The getOptions overloads call one another; each one forwards only to an overload that a
        // subclass really declares, so the default bodies never recurse forever. With no override
        // in any subclass, the result is null.
        if(isOverriddenInBase("getOptions", DocumentOperationInput.class)) {
            return getOptions(new DocumentOperationInput(annotatedDocuments));
        }
        else if(isOverriddenInBase("getOptions", SequenceSelection.class, documentArrayClass)) {
            // An empty SequenceSelection is supplied because this overload receives none.
            return getOptions(new SequenceSelection(), annotatedDocuments);
        }
        return null;
    }

    // The runtime class of AnnotatedPluginDocument[], which reflection needs to match varargs and
    // array parameters.
    static final Class documentArrayClass = new AnnotatedPluginDocument[0].getClass();

    // Looks at the subclass chain from the concrete class up to, but not including, baseClass.
    boolean isOverridden(Class baseClass, String methodName, Class ... argClasses) {
        return isDeclaredBetween(getClass(), baseClass, methodName, argClasses);
    }

    /**
     * Checks whether a method with a given signature has been declared between the base class and the specified
     * class in the class hierarchy.
     *
     * @param child     the child (i.e. sub class) of the class to be searched for the methods.
     * @param ancestor  the ancestor (i.e. super class) up to (but not including) which to search for the method.
     * @param methodName    the name of the method to look for
     * @param parameters    the parameters that the method is expected to have.
     * @return true if the method is declared, false otherwise.
     */
    static boolean isDeclaredBetween(Class child, Class ancestor, String methodName, Class... parameters) {
        // Stops once the walk reaches the ancestor, so declarations in the ancestor itself never
        // count as overrides. If the ancestor is not in the chain, getSuperclass eventually
        // returns null and the next getDeclaredMethod call throws NullPointerException.
        while (child != ancestor) {
            try {
                // Only methods declared on each class are checked, including non-public ones, and
                // the parameter types must match exactly.
                child.getDeclaredMethod(methodName, parameters);
                return true;
            } catch (NoSuchMethodException e) {
                // Get next in ancestry.
                child = child.getSuperclass();
            }
        }

        return false;
    }

    // Any declaration between the concrete class and DocumentOperation counts as an override.
    private boolean isOverriddenInBase(String methodName, Class ... argClasses) {
        return isOverridden(DocumentOperation.class, methodName, argClasses);
    }

    /**
     * Delegates to {@link #getOptions(com.nordedex.geneious.publicapi.plugin.DocumentOperationInput)} or
     * {@link #getOptions(AnnotatedPluginDocument...)} if a subclass overrides one of them.
     *
     * @param sequenceSelection the selected sequences
     * @param annotatedDocuments The AnnotatedDocuments to be operated on.
     * @return Options to be passed to {@link #performOperation(AnnotatedPluginDocument[], jebl.util.ProgressListener, Options)}.
     * @throws DocumentOperationException If the options don't fit the document types, or some other reason why the GUI
     *                                    should not be shown.
     */
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Prefers the DocumentOperationInput overload so that the sequence selection is passed
        // along with the documents.
        if(isOverriddenInBase("getOptions", DocumentOperationInput.class)) {
            return getOptions(new DocumentOperationInput(annotatedDocuments).setSequenceSelection(sequenceSelection));
        }
        else if(isOverriddenInBase("getOptions", documentArrayClass)) {
            // The sequence selection is dropped here, because the varargs overload cannot take
            // one.
            return getOptions(annotatedDocuments);
        }
        return null;
    }

    /**
     * Override this method if your operation implements more than just the ActionOptions. If you override this method
     * you should not override the {@link #getOptions(AnnotatedPluginDocument...)} or
     * {@link #getOptions(com.nordedex.geneious.publicapi.plugin.SequenceSelection, AnnotatedPluginDocument...)}
     * methods.
     *
     * @param input The {@link DocumentOperationInput} that is being given as input to this operation.  This object contains
     * the {@link AnnotatedPluginDocument}s that will be operated on and a {@link SequenceSelection}.
     * @return Options to be passed to {@link #performOperation(AnnotatedPluginDocument[], jebl.util.ProgressListener, Options)}.
     * @throws DocumentOperationException If the options don't fit the document types, or some other reason why the GUI
     *                                    should not be shown.
     */
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        // Tried first, so the sequence selection in the input is preserved if the subclass
        // declares that overload.
        if(isOverriddenInBase("getOptions", SequenceSelection.class, documentArrayClass)) {
            return getOptions(input.getSequenceSelection(), input.getInputDocumentsArray());
        }
        else if(isOverriddenInBase("getOptions", documentArrayClass)) {
            return getOptions(input.getInputDocumentsArray());
        }
        return null;
    }

    // Converts the list to an array; this is final so the overload chain cannot be bypassed.
    public final Options getOptions(List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        return getOptions(annotatedDocuments.toArray(new AnnotatedPluginDocument[annotatedDocuments.size()]));
    }

    /**
     * @return null by default, otherwise a message about the operation's dependence on document order.
     */
    public String getOrderDependentOperationMessage() {
        return null;
    }


    /**
     * Performs the operation on the input documents with specified parameters.
     * By default delegates to {@link #performOperation(AnnotatedPluginDocument[], ProgressListener, Options, SequenceSelection)}
     * with an empty {@link SequenceSelection}.
     *
     * @param docs           the AnnotatedDocuments obtained from selecting the Objects.
     * @param progressListener provides status and cancellation
     * @param options the {@link Options} selected by the user. If getOptions
     *                returns null, this will be null.
     * @return a new list of documents which represent the results of this calculation.
     *
     * @throws DocumentOperationException If the operation fails.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // An empty SequenceSelection stands in for "no sequences selected".
        return performOperation(docs, progressListener, options, new SequenceSelection());
    }

    /**
     * Performs the operation and passes each result document to the callback.
     *
     * @param docs           the AnnotatedDocuments obtained from selecting the Objects.
     * @param progressListener provides status and cancellation
     * @param options the Options selected by the user. If getOptions
     *                returns null, this will be null.
     * @param callback A callback to use to add the results of this operation to the database.
     * @throws DocumentOperationException If the operation fails.
     */
    public void performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // Splits progress into the operation and the saving of results. The default of 0.05 gives
        // 95% to the operation and 5% to saving.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{1 - getFractionOfTimeToSaveResults(), getFractionOfTimeToSaveResults()});
        // Calls the four-argument overload, which reaches back into this method only if the
        // subclass declares the five-argument form.
        List<AnnotatedPluginDocument> resultDocuments = performOperation(docs, compositeProgress, options, selection);
        // Moves to the saving slice even when the result is null, so the bar still completes the
        // operation's share.
        compositeProgress.beginNextSubtask();
        if(resultDocuments != null) {
            // Each result gets an equal share of the saving slice.
            CompositeProgressListener progressPerDocument = new CompositeProgressListener(compositeProgress, resultDocuments.size());
            for(AnnotatedPluginDocument resultDocument : resultDocuments) {
                // Cancellation stops further results from being passed on, but results already
                // handed to the callback are not taken back.
                if(compositeProgress.isCanceled()) {
                    return;
                }
                progressPerDocument.beginSubtask();
                // The results are marked as not yet in the database, so the callback is expected
                // to store them.
                callback.addDocument(resultDocument, false, progressPerDocument);
            }
        }
    }

    /**
     * The fraction of the progress bar given to saving results to the databases. Returns <code>0.05</code> by default
     *
     * @return The fraction of the progress bar given to saving results to the databases.
     */
    public double getFractionOfTimeToSaveResults() {
        return 0.05;
    }

    /**
     * Delegates to whichever of the other performOperation methods a subclass overrides.
     *
     * @param annotatedPluginDocuments
     * @param progressListener
     * @param optionsUsed
     * @param sequenceSelection
     * @return A list containing the new documents to be put into the database
     * @throws DocumentOperationException
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options optionsUsed, SequenceSelection sequenceSelection) throws DocumentOperationException {
        // Selected when the subclass declares the callback form. Results are collected into a list
        // by a callback that gathers them.
        if(isOverriddenInBase("performOperation",
                documentArrayClass,
                ProgressListener.class, Options.class, SequenceSelection.class, OperationCallback.class)) {
            final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
            performOperation(annotatedPluginDocuments, progressListener, optionsUsed, sequenceSelection, new OperationCallback() {
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean alreadyAddedToDatabase, ProgressListener progressListener) {
                    // Documents the subclass reports as already saved are left out, so they are
                    // not added a second time.
                    if(!alreadyAddedToDatabase) {
                        results.add(document);
                    }
                    return document;
                }
            });
            return results;
        }
        else if(isOverriddenInBase("performOperation",
                documentArrayClass,
                ProgressListener.class, Options.class)) {
            // If the three-argument overload is not overridden, its default calls back into this
            // method, so exactly one overload must be declared to avoid endless recursion.
            return performOperation(annotatedPluginDocuments, progressListener, optionsUsed);    
        }
        // Reached only when neither performOperation overload is declared by a subclass.
        throw new RuntimeException(getClass() + " must implement one of the performOperation methods.");
    }

    // The default callback accepts documents but stores nothing; hosts subclass it to save results
    // and track resumable state.
    public static class OperationCallback {
        private Element resumableState;

        /**
         * Sets the sub folder to add documents to. Does nothing by default.
         *
         * @param path The path to save documents to.
         * @throws DatabaseServiceException if the path could not be created.
         */
        public void setSubFolder(String path) throws DatabaseServiceException {
        }

        /**
         * Wraps the plain document before passing it to the overridable overload, so subclasses
         * handle only annotated documents.
         */
        public final AnnotatedPluginDocument addDocument(PluginDocument document, boolean alreadyAddedToDatabase, ProgressListener progressListener) throws DocumentOperationException {
            return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document), alreadyAddedToDatabase, progressListener);
        }

        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean alreadyAddedToDatabase, ProgressListener progressListener) throws DocumentOperationException {
            // The default returns the document unchanged and does not keep it.
            return document;
        }

        public void setResumableState(Element resumableState) {
            this.resumableState = resumableState;
        }

        public Element getResumableState() {
            return resumableState;
        }

        public boolean canResume() {
            // A resume is possible only once some state has been set; passing null to
            // setResumableState turns it off again.
            return resumableState != null;
        }

        /**
         * Notifies of the remote job id of the job that is currently being processed. Does nothing by default.
         *
         * @param jobId        a string identifying the current job
         */
        public void setRemoteJobId(GeneiousService service, String jobId) {
            
        }
    }

    /**
     * A list containing the new documents to be put into the database
     */
    public final List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Converts the list to an array and forwards it.
        return performOperation(annotatedDocuments.toArray(new AnnotatedPluginDocument[annotatedDocuments.size()]), progressListener, options);
    }

    /**
     * A list containing the new documents to be put into the database
     */
    public final List<AnnotatedPluginDocument> performOperation(ProgressListener progressListener, Options options, AnnotatedPluginDocument ... annotatedDocuments) throws DocumentOperationException {
        // A varargs convenience form; it goes through the same delegation as the array form.
        return performOperation(annotatedDocuments, progressListener, options);
    }

    /**
     * Override this to return false to indicate that the action does not create new documents.
     * @return Whether the action creates new documents or not.
     */
    public boolean isDocumentGenerator() {
        // Returns true by default; override it to return false for operations that only modify
        // documents.
        return true;
    }

    /**
     * Override this method to return true if you want the currently selected documents to be loaded into memory before
     * the operation's options are displayed.
     * @return false by default
     */
    public boolean loadDocumentsBeforeShowingOptions() {
        // Returns false by default, so options may be shown before the documents are loaded.
        return false;
    }

    /**
     * Returns whether Geneious should attempt to load documents before the operation is run.  Will be
     * true by default.
     *
     * @return whether Geneious should pre-load the documents before running the operation
     */
    public boolean loadDocumentsBeforeRunningOperation() {
        // Returns true by default, so the documents are loaded before performOperation runs.
        return true;
    }

    public boolean canRunOnLocalGeneious() {
        // Operations run on local Geneious unless a subclass overrides this.
        return true;
    }

    public boolean canRunOnGeneiousServer() {
        // Server execution is off unless a subclass opts in.
        return false;
    }

    /**
     * Returns a unique identifier for this {@link DocumentOperation}.
     * @return a unique ID for this {@link DocumentOperation}; the class name by default.
     */
    public String getUniqueId() {
        // Derived from the class name, so renaming or moving the class changes the ID.
        return getClass().getName();
    }


    public final OperationLocationOptions getLocationOptions(AnnotatedPluginDocument... documents) {
        // Final, so location options always come from OperationLocationOptions.create for this
        // operation.
        return OperationLocationOptions.create(this, documents);
    }


}
