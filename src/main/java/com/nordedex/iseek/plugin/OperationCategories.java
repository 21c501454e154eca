/*
 * Keeps one CategoryOperation for each of four action categories (alignment, tree building,
 * whole-genome alignment and structure alignment), each grouping the registered DocumentOperations
 * of that category into a single menu action. Operations join through addOperation, which sorts
 * them by main menu position. getOptions builds an Options object with one child page per
 * suboperation and, when there are two or more suboperations, a page chooser keyed by operation
 * id. performOperation reads the choice back, checks the Pro licence, and runs the resolved
 * operation with a callback that records on each new document which suboperation made it.
 * getOperation repeats that choice for callers that need only the operation.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class OperationCategories {

    private static CategoryOperation createTreeBuildingOperation() {
        // Headless runs get bare action options with just a name; otherwise the full options set
        // icons, popup, toolbar and Tools menu placement.
        return new CategoryOperation(GeneiousActionOptions.Category.TreeBuilding, Geneious.isHeadless() ?
                new GeneiousActionOptions("Tree...") :
                new GeneiousActionOptions("Tree...", "Build tree from the selected sequence or alignment documents", StandardIcons.tree.getIcons(),
                        GeneiousActionOptions.Category.TreeBuilding).setInPopupMenu(true, 0.21).setInMainToolbar(true, 0.22).
                        setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.06),
                "<html>Select three or more sequence documents to build a tree.<br>Select an alignment or tree document containing 3 or more sequences to build a tree of the alignment.<br>Select a tree set document (eg. bootstraps) to calculate a consensus tree.</html>",
                "Tree builder");
    }

    private static CategoryOperation createAlignmentOperation() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Pairwise/Multiple Align...",
                "Align a small number of similar length sequences such as genes",
                IconUtilities.getIcons("homologyAlignment16.png", "homologyAlignment24.png"),
                GeneiousActionOptions.Category.Alignment).setInPopupMenu(true, 0.2).
                setInMainToolbar(false, 0.211).setToolbarName("Alignment");

        // The Shift plus menu-key plus A shortcut is set only when not headless, since it asks the
        // AWT Toolkit for the platform's menu shortcut key.
        if (!Geneious.isHeadless()) {
            actionOptions.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        }
        // The alignment action is wrapped as a submenu entry of the shared align/assemble menu
        // options.
        return new CategoryOperation(GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.createSubmenuActionOptions(
                GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, actionOptions),
                "<html>" +
                        "Select two or more sequence documents for pairwise/multiple alignment.<br>" +
                        "Select an alignment or tree document to refine the alignment or re-align the sequences.<br>" +
                        "Select two alignment documents or an alignment and a sequence for profile alignment." +
                        "</html>",
                "Alignment method");
    }

    private static CategoryOperation createGenomeAlignmentOperation() {
        GeneiousActionOptions largeGenomeActionOptions = createGenomeAlignmentOptions();
        return new CategoryOperation(GeneiousActionOptions.Category.GenomeVsGenomeAlignment,
                Geneious.isHeadless() ? new GeneiousActionOptions("Align Whole Genomes...") : largeGenomeActionOptions,
                "<html>Select two or more genome sequences to align them.</html>", "Alignment method");
    }

    public static GeneiousActionOptions createGenomeAlignmentOptions() {
        GeneiousActionOptions largeGenomeActionOptions = new GeneiousActionOptions("Align Whole Genomes...",
                "Align very long sequences that may contain large rearrangements",
                IconUtilities.getIcons("genomeAlignment16.png", "genomeAlignment24.png"),
                GeneiousActionOptions.Category.GenomeVsGenomeAlignment).setInPopupMenu(false, 0.214).
                setInMainToolbar(false, 0.214).setToolbarName("Genome Alignment");
        return GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS,
                largeGenomeActionOptions);
    }

    private static CategoryOperation createStructureAlignmentOperation() {
        GeneiousActionOptions structureAlignmentActionOptions = new GeneiousActionOptions("Protein Structure Alignment...",
                "Align 3-dimensional protein structures ", StandardIcons.structure.getIcons(),
                GeneiousActionOptions.Category.StructureAlignment).setInPopupMenu(false, 0.216).
                setInMainToolbar(false, 0.216).setToolbarName("Structure Alignment");
        return new CategoryOperation(GeneiousActionOptions.Category.StructureAlignment,
                Geneious.isHeadless() ? new GeneiousActionOptions("Protein Structure Alignment...") : GeneiousActionOptions.createSubmenuActionOptions(
                        GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, structureAlignmentActionOptions),
                "<html>Select two or more protein structures to align them.</html>", "Alignment method");
    }


    /**
     * Filled once in an instance initializer of an anonymous HashMap subclass, keyed by each
     * CategoryOperation's own category; categories other than these four have no entry.
     */
    private static final Map<GeneiousActionOptions.Category, CategoryOperation> CATEGORY_OPERATIONS = new HashMap<GeneiousActionOptions.Category, CategoryOperation>() {
        {
            for (CategoryOperation operation : Arrays.asList(
                    createAlignmentOperation(), createTreeBuildingOperation(), OperationCategories.createGenomeAlignmentOperation(), OperationCategories.createStructureAlignmentOperation())) {
                put(operation.category, operation);
            }
        }
    };


    /**
     * Throws for an unmapped category, and returns null for a mapped category with no registered
     * suboperations, so callers can tell the two cases apart.
     */
    public static CategoryOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        if(!CATEGORY_OPERATIONS.containsKey(category)) {
            throw new IllegalArgumentException("No category operation exists for category: "+category);
        }
        CategoryOperation operation = CATEGORY_OPERATIONS.get(category);
        if (operation.getOperations().isEmpty()) {
            return null;
        }
        return operation;
    }

    private static String getOperationId(DocumentOperation operation) {
        return operation.getUniqueId();
    }

    /**
     * Add a {@link com.nordedex.geneious.publicapi.plugin.DocumentOperation} that would like to be a main menu option to the list of operations on the main menu
     * @param operation operation to add
     * @return whether or not this was the first operation of this category to be added
     */
    public static boolean addOperation(DocumentOperation operation) {
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        if(category.equals(GeneiousActionOptions.Category.None)) {
            throw new IllegalArgumentException("Can't add operation for Category.None");
        }
        // Delegates to the category's CategoryOperation; a category outside the four mapped ones
        // makes get return null and this line throws NullPointerException.
        return CATEGORY_OPERATIONS.get(category).addOperation(operation);
    }

    public static class CategoryOperation extends DocumentOperation {
        /**
         * "preferred" followed by the category action's name, used as the start of the Options
         * name built in getOptions.
         */
        private final String preferredName;
        /**
         * Kept in ascending main menu position by addOperation; add, remove,
         * getSelectionSignatures and getOperations lock on this list.
         */
        private final List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        private final GeneiousActionOptions.Category category;
        private static final String OPERATION_CHILD_KEY = "operation";
        /**
         * String field named after fieldName (spaces become underscores in its code); the wrapped
         * callback in performOperation sets it on every result document to the name of the
         * suboperation used.
         */
        private final DocumentField categoryField;
        private final GeneiousActionOptions actionOptions;
        private final String help;

        public CategoryOperation(GeneiousActionOptions.Category category, GeneiousActionOptions actionOptions, String help, String fieldName) {
            this.category = category;
            this.actionOptions = actionOptions;
            this.help = help;
            categoryField = DocumentField.createStringField(fieldName, "The " + fieldName + " used to create this document", fieldName.replace(' ', '_'));
            // Calls getActionOptions, so actionOptions must already be assigned above or this
            // would fail.
            preferredName = "preferred" + getActionOptions().getName();
            if (category.equals(GeneiousActionOptions.Category.None)) {
                throw new IllegalArgumentException("Cannot create a CategoryOperation for Category.None");
            }
        }

        /**
         * @return the field that records which operation of this category created a document
         */
        public DocumentField getCategoryField() {
            return categoryField;
        }

        public String getUniqueId() {
            return "Category_Operation_" + category;
        }

        public void performOperation(AnnotatedPluginDocument[] documents, final ProgressListener listener, Options options,
                                     SequenceSelection selection, final OperationCallback callback) throws DocumentOperationException {
            DocumentOperation suboperation = null;
            if (operations.isEmpty()) {
                throw new DocumentOperationException("CategoryOperation for " + category + " has no suboperations");
            }
            final Options childOptions;
            // Two or more child pages mean getOptions added a page chooser, whose value is the
            // chosen suboperation's unique id and also the key of its child options.
            if(options.getChildOptions().size() >= 2) {
                String valueAsString = options.getValueAsString(OPERATION_CHILD_KEY);
                childOptions = options.getChildOptions().get(valueAsString);
                if(childOptions == null) {
                    throw new DocumentOperationException("'" + valueAsString + "' is not the name of a valid operation");
                }

                // If several suboperations share the chosen id, the last one in the list is used.
                for (DocumentOperation candidate : operations) {
                    if(valueAsString.equals(getOperationId(candidate))) {
                        suboperation = candidate;
                    }
                }
                assert suboperation != null;
            } else {
                assert operations.size() < 2;
                suboperation = operations.get(0);
                // With a single page the only suboperation is used, and its child options are
                // looked up under its class name.
                childOptions = options.getChildOptions().get(suboperation.getClass().getName());
            }

            // The licence check is repeated at run time because the chosen page may be a Pro-only
            // operation that getOptions listed without options.
            if(suboperation.getActionOptions().isProOnly() && !License.isProVersion()) {
                String s = "This " + getActionOptions().getName().toLowerCase() + " builder is only available in "+ License.proVersionName()+".";
                throw new DocumentOperationException(s);
            }

            final DocumentOperation selected = suboperation;
            // Adds the category field to each document before passing it on; the other callback
            // methods simply forward, so resumable state and remote job ids still reach the outer
            // callback.
            OperationCallback wrappedCallback = new OperationCallback() {

                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean flushIfNeeded, ProgressListener progressListener) throws DocumentOperationException {

                    document.setFieldValue(categoryField, selected.getActionOptions().getName());
                    return callback.addDocument(document, flushIfNeeded, progressListener);
                }

                public void setResumableState(Element state) {
                    callback.setResumableState(state);
                }

                public Element getResumableState() {
                    return callback.getResumableState();
                }

                public void setSubFolder(String path) throws DatabaseServiceException {
                    callback.setSubFolder(path);
                }

                public void setRemoteJobId(GeneiousService service, String remoteJobID) {
                    callback.setRemoteJobId(service, remoteJobID);
                }
            };

            // The operation actually run is the one DocumentOperationManager resolves from the
            // chosen child options, and it gets those options after unwrapRemoteOptions, not the
            // raw child options.
            DocumentOperation resolved = DocumentOperationManager.resolveOperation(childOptions, suboperation);
            listener.setTitle(resolved.getActionOptions().getToolbarName());
            resolved.performOperation(documents, listener, DocumentOperationManager.unwrapRemoteOptions(childOptions),
                    selection, wrappedCallback);
        }

        public GeneiousActionOptions getActionOptions() {
            return actionOptions;
        }

        /**
         * The suboperation that options (as made by getOptions) select: with two or more pages the
         * one named by the page chooser, otherwise the only one, as performOperation picks it.
         */
        public DocumentOperation getOperation(Options options) {
            // Mirrors the choice in performOperation but throws instead of asserting. With fewer
            // than two child pages it returns the first suboperation; otherwise it returns the
            // last suboperation whose id equals the page chooser's value.
            if (operations.isEmpty()) {
                throw new IllegalStateException("CategoryOperation for " + category + " has no suboperations");
            }
            if (options.getChildOptions().size() < 2) {
                return operations.get(0);
            }
            String valueAsString = options.getValueAsString(OPERATION_CHILD_KEY);
            DocumentOperation suboperation = null;
            for (DocumentOperation candidate : operations) {
                if (valueAsString.equals(getOperationId(candidate))) {
                    suboperation = candidate;
                }
            }
            if (suboperation == null) {
                throw new IllegalArgumentException("'" + valueAsString + "' is not the name of a valid operation");
            }
            return suboperation;
        }

        @Override
        public String getHelp() {
            return help;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // The result is the union of every suboperation's signatures, in list order, collected
            // under the list lock.
            List signatures = new ArrayList();
            synchronized (operations) {
                for (DocumentOperation operation : operations) {
                    signatures.addAll(Arrays.asList(operation.getSelectionSignatures()));
                }
            }

            return (DocumentSelectionSignature[]) signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
        }


        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            // Uses an empty sequence selection, so suboperations building their options see no
            // selected intervals.
            return getOptions(new SequenceSelection(new SequenceSelection.SelectionInterval[0]), documents);
        }

        public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
            AnnotatedPluginDocument[] documents = operationInput.getInputDocumentsArray();

            // Only suboperations whose selection signatures match the input documents can get real
            // options; if none match, a RuntimeException names the document classes and every
            // suboperation's description.
            List<DocumentOperation> applicable = filterMatchingOperations(documents, operations);
            if(applicable.size() < 1) {
                StringBuilder s = new StringBuilder("Classes:");
                for (AnnotatedPluginDocument document : documents) {
                    s.append(" ").append(document.getDocumentClass().getName());
                }
                s.append(". Operations: ");
                for (DocumentOperation operation : operations) {
                    s.append(operation.getActionOptions().getDescription()).append(", ");
                }
                throw new RuntimeException("There are no enabled operations for " + s);
            }

            // The Options name depends on which suboperations are applicable. For example,
            // "preferred" plus a category name "Tree..." and applicable operations "A" and "B"
            // give "preferredTree...AB".
            StringBuilder operationName = new StringBuilder(preferredName);
            // Non-applicable suboperations that share a class with an applicable one get no page
            // of their own.
            List<Class<? extends DocumentOperation>> classesToSkip =
                    new ArrayList<Class<? extends DocumentOperation>>();
            for (DocumentOperation operation : applicable) {
                operationName.append(operation.getActionOptions().getName());
                classesToSkip.add(operation.getClass());
            }

            final Options toReturn = new Options(CategoryOperation.class, operationName.toString());

            // Warns when the input holds 10000 or more nucleotide sequences; the options are still
            // built.
            if(category == GeneiousActionOptions.Category.Alignment && SequenceUtilities.getNumberOfSequences(operationInput.getInputDocumentsList(), SequenceDocument.Alphabet.NUCLEOTIDE) >= 10000){
                toReturn.addLabelWithIcon("Alignment operations are not designed for very high numbers of sequences. Consider doing an assembly instead.", StandardIcons.warning.getIcons());
            }

            List<String> failures = new LinkedList<String>();
            List<String> failedKeys = new ArrayList<String>();
            // Counts all registered suboperations, not only applicable ones, so a category with
            // two operations and one applicable still shows page labels and a chooser.
            boolean multipleOperations = this.operations.size() >= 2;
            // first pass adds operations whose names contain the preferred tag, second pass adds the rest
            for(int i = 0; i < 2; i++) {
                // Reset each pass. Among non-applicable suboperations of one class, only the first
                // gets a page.
                List<Class<?>> currentOperations = new ArrayList<Class<?>>();
                boolean checkPreferredClass = i == 0;
                operationLoop:
                for (DocumentOperation operation : this.operations) {
                    if(!applicable.contains(operation)) {
                        if(classesToSkip.contains(operation.getClass())) {
                            continue operationLoop;
                        }
                        if(currentOperations.contains(operation.getClass())) {
                            continue;
                        }
                        currentOperations.add(operation.getClass());
                    }
                    final GeneiousActionOptions opOptions = operation.getActionOptions();
                    String operationDescription = opOptions.getName();

                    String key = getOperationId(operation);
                    boolean currentHasString = operationDescription.contains(BuildInfo.getPreferredNameTag());
                    // Pass 0 takes only names containing the preferred tag and pass 1 the rest, so
                    // preferred operations' pages come first. For example, if B's name has the tag
                    // and A's does not, B is added in pass 0 and A in pass 1.
                    if (currentHasString != checkPreferredClass) {
                        continue;
                    }
                    Options childOptions = new Options(CategoryOperation.class);
                    boolean isApplicable = false;
                    // Outside the Pro version an applicable Pro-only suboperation is relabelled,
                    // dropped from applicable and recorded as a failure; its page keeps the empty
                    // options made above.
                    if(applicable.contains(operation) && operation.getActionOptions().isProOnly() && !License.isProVersion()) {
                        operationDescription = License.proOnlyName(operationDescription);
                        applicable.remove(operation);
                        failures.add(opOptions.getName()+" ("+opOptions.getDescription()+") is only available in the Pro version.");
                    }
                    if(applicable.contains(operation)) {
                        try {
                            childOptions = DocumentOperationManager.createOperationOptions(operation, documents, operationInput.getSequenceSelection(), operationInput.getResultsLocation());
                            isApplicable = true;
                        } catch (DocumentOperationException e) {
                            String exceptionString = operation.getActionOptions().getName() + ":\n" + e.getMessage();
                            failures.add(exceptionString);
                            childOptions.addLabel("Failed: " + exceptionString);
                            applicable.remove(operation);
                        } catch(final RuntimeException e)  {
                            String exceptionString = operation.getActionOptions().getName() + ":\n" + e.getMessage();
                            failures.add(exceptionString);
                            childOptions.addLabel("Failed: " + exceptionString);
                            applicable.remove(operation);
                            new Thread() {
                                public void run() {
                                    throw e;
                                }
                            }.start();
                        }
                    }

                    // Pages without icons take the suboperation's icons, or the category's own
                    // icons when the suboperation has none or no original icon.
                    if(childOptions != null && childOptions.getIcons() == null) {
                        Icons icons = operation.getActionOptions().getIcons();
                        if(icons == null || icons.getOriginalIcon() == null) {
                            icons = getActionOptions().getIcons();
                        }
                        childOptions.setIcons(icons);
                    }

                    if(childOptions == null) {
                        childOptions = new Options(OperationCategories.class);
                    }
                    // Each page is keyed by the suboperation's unique id, which performOperation
                    // and getOperation later match against the chooser value; labels are blank
                    // when there is only one suboperation.
                    toReturn.addChildOptions(key, multipleOperations ? operationDescription : "", opOptions.getDescription(), childOptions);

                    // Pages without real options are collected and handed to the page chooser as
                    // its list of keys.
                    if(!isApplicable) {
                        failedKeys.add(key);
                    }
                }
            }

            // Every removal from applicable above also adds a failure, so the messages joined here
            // by blank lines explain why no suboperation can run.
            if(applicable.size() == 0){
                StringBuilder failureReasons = new StringBuilder();
                if(failures.isEmpty()) {
                    throw new IllegalStateException("There should be some error messages");
                }
                for (String failure : failures) {
                    failureReasons.append(failure).append("\n\n");
                }
                throw new DocumentOperationException(failureReasons.toString());
            }

            // The chooser is added only with two or more suboperations, which is what the
            // two-child-page test in performOperation relies on.
            if(multipleOperations) {
                toReturn.addChildOptionsPageChooser(OPERATION_CHILD_KEY, "", failedKeys, Options.PageChooserType.BUTTONS, false);
            }
            return toReturn;
        }

        /**
         * Adds the operation to the list of operations that run under this Category.
         *
         * @param operation
         * @return true if this is the first operation under this category.  false if there are other operations.
         */
        public boolean addOperation(DocumentOperation operation) {
            // Only operations of this category are accepted.
            if (!category.equals(operation.getActionOptions().getCategory())) {
                throw new IllegalArgumentException("Expected DocumentOperation for category " + category + ", but got " +
                        operation.getActionOptions().getCategory());
            }
            synchronized (operations) {
                if(operations.isEmpty()) {
                    operations.add(operation);
                    return true;
                }
                // Inserts before the first operation whose menu position is equal or greater. For
                // example, positions [0.1, 0.5] plus a new 0.3 give [0.1, 0.3, 0.5], and a new 0.5
                // goes before the existing 0.5.
                double position = operation.getActionOptions().getMainMenuPosition();
                int index = 0;
                for (DocumentOperation op : operations) {
                    if(op.getActionOptions().getMainMenuPosition() >= position) {
                        break;
                    }
                    index++;
                }
                operations.add(index, operation);
                return false;
            }
        }

        /**
         * @param operation
         * @return true if no operations remain under this category
         */
        public boolean removeOperation(DocumentOperation operation) {
            synchronized (operations) {
                // Removing an operation that is not in the list changes nothing; the return value
                // still reports whether the list is empty.
                operations.remove(operation);
                return operations.isEmpty();
            }
        }

        /**
         * Keeps the input order of operations, so the applicable list stays sorted by menu
         * position.
         */
        private static List<DocumentOperation> filterMatchingOperations(AnnotatedPluginDocument[] documents, List<DocumentOperation> operations) {
            List<DocumentOperation> toReturn = new ArrayList<DocumentOperation>();
            for (DocumentOperation operation : operations) {
                if (DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Arrays.<AnnotatedPluginDocument>asList(documents))) {
                    toReturn.add(operation);
                }
            }
            return toReturn;
        }

        public List<DocumentOperation> getOperations() {
            synchronized (operations) {
                // The lock covers only creating the read-only view; the view reflects later
                // additions and removals to the list.
                return Collections.unmodifiableList(operations);
            }
        }

        /**
         * True if any suboperation needs documents loaded, because the category cannot know in
         * advance which suboperation will be chosen.
         */
        public boolean loadDocumentsBeforeShowingOptions() {
            for (DocumentOperation operation : operations) {
                if(operation.loadDocumentsBeforeShowingOptions()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same rule as above for running: true if any suboperation asks for loaded documents.
         */
        public boolean loadDocumentsBeforeRunningOperation() {
            for (DocumentOperation operation : operations) {
                if(operation.loadDocumentsBeforeRunningOperation()) {
                    return true;
                }
            }
            return false;
        }
    }
}
