package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * DocumentOperation that can run remotely on Grid.
 */
public abstract class GeneiousGridDocumentOperation extends DocumentOperation {

    /**
     * Do NOT include any ".exe", ".cmd" or other extensions in the return value.
     *
     * @return the expected executable name, or null if the operation cannot run locally
     * @see #isRemoteRun(com.nordedex.geneious.publicapi.plugin.Options)
     * @see #canRunOnLocalGeneious()
     */
    public abstract String getExecutableName();

    /**
     * What the program is called.  This should not include the executable name or a version
     * @return the name this program is best known as
     */
    public abstract String getProgramName();
    
    /**
     * @return A HTML description the program and how to obtain it, or null.
     */
    public String getHelpForFindingProgram() {
        // Null means no help is shown for locating the program.
        return null;
    }

    /**
     * Called when running locally. Override this if you want to provide a local implementation of an operation that would be run on a cluster.
     * @param documents The input documents
     * @param progressListener to update progress.
     * @param options The program options
     * @param gridOptions Options related to running on grid.
     * @param stdin Optional stdin for the program
     * @param resultsCallback Callback to add new documents to.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if anything goes wrong.
     */
    public void runLocally(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, Options gridOptions, String stdin, OperationCallback resultsCallback) throws DocumentOperationException {
        // Progress is split between producing results and saving them. For example, a save
        // fraction of 0.2 gives allocations of 0.8 and 0.2.
        double[] allocations = new double[] {
                1 - getFractionOfTimeToSaveResults(),
                getFractionOfTimeToSaveResults()
        };
        
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, allocations);

        // The list-returning variant runs as the first subtask of the composite listener.
        List<AnnotatedPluginDocument> results = runLocally(documents, compositeProgress, options, gridOptions, stdin);

        // Moves on to the saving subtask before the early return, so progress still advances when
        // there are no results.
        compositeProgress.beginNextSubtask();
        if(results == null || results.isEmpty()) {
            return;
        }

        // The saving share is split evenly; with 4 results, each document gets a quarter of it.
        CompositeProgressListener resultsProgressListener = new CompositeProgressListener(compositeProgress, results.size());
        for (AnnotatedPluginDocument doc : results) {
            resultsProgressListener.beginSubtask();
            resultsCallback.addDocument(doc, false, resultsProgressListener);
        }
    }

    /*
     * The implementation to run locally. Either this method or {@link #runLocally(AnnotatedPluginDocument[], jebl.util.ProgressListener, Options, Options, String, OperationCallback)} must
     * be overridden. If only the callback version is overridden, this collects the documents it adds and returns them.
     */
    public List<AnnotatedPluginDocument> runLocally(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, Options gridOptions, String stdin) throws DocumentOperationException {
        // Each runLocally variant delegates to the other by default. This check stops endless
        // mutual recursion when neither is overridden, throwing instead.
        if(isOverriddenInBase("runLocally", documentArrayClass, ProgressListener.class, Options.class, Options.class, String.class, OperationCallback.class)) {
            final List<AnnotatedPluginDocument> resultList = new ArrayList<AnnotatedPluginDocument>();
            // This callback only collects documents and ignores progress, returning each document
            // unchanged.
            runLocally(documents, progressListener, options, gridOptions, stdin, new OperationCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean mergeGroups, ProgressListener progress) throws DocumentOperationException {
                    resultList.add(document);
                    return document;
                }
            });
            return resultList;
        }else {
            throw new RuntimeException(getClass() + " must implement one of the runLocally methods.");
        }
    }

    public final List<AnnotatedPluginDocument> runLocally(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, Options options, Options gridOptions, String stdin) throws DocumentOperationException {
        // documents must not be null; the list is converted to an array of the same size.
        return runLocally(documents.toArray(new AnnotatedPluginDocument[documents.size()]), progressListener, options, gridOptions, stdin);
    }

    private boolean isOverriddenInBase(String methodName, Class... argumentTypes) {
        // Checks for an override relative to this class, not DocumentOperation.
        return isOverridden(GeneiousGridDocumentOperation.class, methodName, argumentTypes);
    }


    /**
     * Generates a {@link GridInput} from the given documents, options and grid options.
     *
     * @param selectedDocuments documents as selected by the user
     * @param gridOptions the grid options
     * @param programOptions the program options
     * @return the GridInput
     * @throws DocumentOperationException if something went wrong
     * @see GridInput
     */
    public abstract GridInput getGridInput(AnnotatedPluginDocument[] selectedDocuments, Options gridOptions, Options programOptions) throws DocumentOperationException;

    /**
     * Returns the importer to use when adding any documents returned from the grid back into Geneious.
     * @return The importer to use, or null
     */
    public GeneiousGridImporter getImporter() {
        return null;
    }

    public String getHTMLSummary(Options gridOptions) {
        return "<b>" + getProgramName() + "</b> run.";
    }

    /**
     * Whether the options were run remotely or locally.
     *
     * @param gridOptions the Options passed to {@link DocumentOperation#performOperation}
     * @return true if the operation was run on the grid remotely or false if it was run locally instead.
     * @throws java.lang.IllegalArgumentException if you pass anything that didn't come from {@link #getOptions(DocumentOperationInput)}
     * @see GeneiousGridDocumentOperation#getExecutableName()
     */
    public static boolean isRemoteRun(Options gridOptions) {
        // Anything other than options created by getOptions, including null, is rejected with
        // IllegalArgumentException.
        return asGridOptions(gridOptions).isRemoteRun();
    }

    private static GeneiousGridOperationOptions asGridOptions(Options gridOptions) {
        if (gridOptions instanceof GeneiousGridOperationOptions) {
            return (GeneiousGridOperationOptions) gridOptions;
        }
        throw new IllegalArgumentException("The options passed did not come from getOptions()");
    }

    @Override
    public final void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options gridOptions, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // The same check as asGridOptions: instanceof is false for null, so null options are
        // rejected too.
        if (!(gridOptions instanceof GeneiousGridOperationOptions)) {
            throw new IllegalArgumentException("The options passed did not come from getOptions()");
        }
        // Both local and remote runs are dispatched from here, which is why this method is final.
        PluginUtilities.runJobForGeneiousGridOperation(this, annotatedDocuments, progressListener, gridOptions, selection, callback);
    }

    public abstract Options getProgramOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException;

    /*
     * Returns true if there is a non-null return value from getExecutableName.
     */
    @Override
    public boolean canRunOnLocalGeneious() {
        // A null executable name means the operation cannot run locally.
        return getExecutableName() != null;
    }

    @Override
    public final Options getOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException {
        // Final, so every options object comes from here and passes the instanceof checks in the
        // static accessors and performOperation.
        return new GeneiousGridOperationOptions(this, documentOperationInput.getLocationOptions(), documentOperationInput.getInputDocumentsArray());
    }

    void showHelpDialog() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, getProgramName() + " Help", null, Dialogs.DialogIcon.NO_ICON);
        // Caps the dialog at 650 pixels wide so the HTML help text wraps.
        options.setMaxWidth(650);
        Dialogs.showDialog(options, getHelpForFindingProgram());
    }

    public static Options getSelectedServiceOptions(Options gridOptions) {
        return asGridOptions(gridOptions).getSelectedServiceOptions();
    }

    public static Options getProgramOptions(Options gridOptions) {
        return asGridOptions(gridOptions).getProgramOptions();
    }

    public static OperationLocationOptions getLocationOptions(Options gridOptions) {
        return asGridOptions(gridOptions).getLocationOptions();
    }

    List<GeneiousService> getServicesWithOptions() {
        List<GeneiousService> result = new ArrayList<GeneiousService>();
        for (Map.Entry<GeneiousService, Options> entry : PluginUtilities.getGeneiousRemoteServicesThatCanRunOperation(this).entrySet()) {
            GeneiousService service = entry.getKey();
            Options options = entry.getValue();
            // Only services that return non-null options are listed.
            if(options != null) {
                result.add(service);
            }
        }
        return result;
    }

    /**
     * Container for transmitting various input items to Grid.
     *
     * @see GeneiousGridDocumentOperation#getGridInput(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[], com.nordedex.geneious.publicapi.plugin.Options, com.nordedex.geneious.publicapi.plugin.Options)
     */
    public static class GridInput {
        /**
         * The lists are stored as passed in and handed back by the getters unchanged.
         */
        private final List<File> files;
        private final List<String> arguments;
        private final String stdin;

        /**
         * Creates a GridInput that will send the given files, arguments and stdin to a Grid server.
         *
         * @param files Files to transmit to Grid.
         * @param arguments Any additional arguments to the Grid operation.
         * @param stdin The "standard input". This is usually null. Use this if the program expects input from STDIN.
         */
        public GridInput(List<File> files, List<String> arguments, String stdin) {
            this.files = files;
            this.arguments = arguments;
            this.stdin = stdin;
        }

        /**
         * Get files that will get sent to Grid.
         *
         * @return Files that will get sent to Grid.
         */
        public List<File> getFiles() {
            return files;
        }

        /**
         * Get any additional arguments to the Grid operation.
         *
         * @return Any additional arguments to the Grid operation.
         */
        public List<String> getArguments() {
            return arguments;
        }

        /**
         * Get the "standard input" to send to the program.
         *
         * @return The "standard input" to send to the program.
         */
        public String getStdin() {
            return stdin;
        }
    }

    @Deprecated
    @SuppressWarnings("UnusedDeclaration")
    private static class HiddenChildOptions extends Options {
        private String activeOptions;

        public HiddenChildOptions(Element element) throws XMLSerializationException {
            super(element);
        }

        public HiddenChildOptions(Class optionsClass) {
            super(optionsClass);
        }

        @Override
        public JPanel createPanel() {
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            return panel;
        }

        @Override
        public JPanel createAdvancedPanel() {
            return null;
        }

        public String getActiveOptions() {
            return activeOptions;
        }

        public void setActiveOptions(String activeOptions) {
            this.activeOptions = activeOptions;
        }

        /**
         * Only the active child is validated. A name with no matching child counts as valid.
         */
        @Override
        public String verifyOptionsAreValid() {
            if(activeOptions == null) {
                return super.verifyOptionsAreValid();
            }
            Options options = getChildOptions().get(activeOptions);
            if(options == null) {
                return null;
            }
            return options.verifyOptionsAreValid();
        }
    }

    /**
     * @return {@link #getExecutableName()} by default
     */
    public String getGeneiousServerExecutableName() {
        // By default the server looks for the same executable as a local run.
        return getExecutableName();
    }
}
