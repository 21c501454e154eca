/*
 * Gathers the registered alignment operations and tree-building operations, each group behind one
 * CategoryOperation, so that one menu entry, toolbar button and shortcut stands for the whole
 * group. registerOperation sends an operation to its category's CategoryOperation, which keeps its
 * operations ordered by main-menu position. getOptions builds one child options page per
 * operation, with a button chooser when there are two or more. performOperation then runs the
 * chosen child and tags each result document with that child's name. The map holds only the
 * Alignment and TreeBuilding categories; getCategoryOperation throws for any other category.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.Toolkit;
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

/**
 * Collects together the registered operations of each category to present with the same menu position, toolbar buttons,
 * keyboard shortcuts, etc.
 */
class CategoryOperationRegistry {

    /**
     * Double-brace initialisation: an anonymous HashMap subclass whose initialiser files each
     * operation under its own category. It runs during class initialisation, so
     * Geneious.isHeadless is read at that moment.
     */
    private static final Map<GeneiousActionOptions.Category, CategoryOperation> categoryOperations = new HashMap<GeneiousActionOptions.Category, CategoryOperation>(){{
        for(CategoryOperation operation : Arrays.asList(createAlignmentOperation(), createTreeBuildingOperation())) {
            put(operation.category, operation);
        }
    }};

    /**
     * The GUI variant places tree building just after alignment: 0.22 against 0.21 in the popup
     * menu and toolbar, and 0.06 against 0.03 in Tools. "Tree builder" names the document field
     * that records which builder produced a result.
     */
    private static CategoryOperation createTreeBuildingOperation() {
        return new CategoryOperation(GeneiousActionOptions.Category.TreeBuilding,
                Geneious.isHeadless() ? new GeneiousActionOptions("Tree...") : new GeneiousActionOptions(
                        "Tree...", "Build tree from the selected sequence or alignment documents", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding
                ).setInPopupMenu(true, 0.22).setInMainToolbar(true, 0.22).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.06),
                "<html>Select three or more sequence documents to build a tree.<br>" +
                "Select an alignment or tree document containing 3 or more sequences to build a tree of the alignment.<br>" +
                "Select a tree set document (eg. bootstraps) to calculate a consensus tree.</html>", "Tree builder");
    }

    /**
     * The GUI variant adds the shortcut menu modifier plus Shift plus A; results are tagged
     * through a field named "Alignment method".
     */
    private static CategoryOperation createAlignmentOperation() {
        return new CategoryOperation(GeneiousActionOptions.Category.Alignment,
            Geneious.isHeadless() ? new GeneiousActionOptions("Alignment...") : new GeneiousActionOptions(
                    "Alignment...", "Align the selected sequence or alignment documents", StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment
            ).setInPopupMenu(true, 0.21).setInMainToolbar(true, 0.21).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.03).setShortcutKey(
                    KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK)
            ),
            "<html>Select two or more sequence documents for pairwise/multiple alignment.<br>" +
            "Select an alignment or tree document to refine the alignment or re-align the sequences.<br>" +
            "Select two alignment documents or an alignment and a sequence for profile alignment.</html>", "Alignment method");
    }

    /**
     * Returns the GUI operation for the specified category.  If no operations have been registered for the category,
     * this will return null.
     *
     * @param category
     *    The category for which the CategoryOperation is needed.
     * @return The operation for the specified category, or null.
     */
    public static CategoryOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        // An unknown category throws, while a known category with nothing registered returns null,
        // so the two cases stay distinct for callers.
        if(!categoryOperations.containsKey(category)) {
            throw new IllegalArgumentException("No category operation exists for category: "+category);
        }
        CategoryOperation operation = categoryOperations.get(category);
        if(operation.getOperations().isEmpty()) {
            return null;
        }
        return operation;
    }

    private static String getOperationId(DocumentOperation operation) {
        return operation.getUniqueId();
    }

    /**
     * Registers a DocumentOperation associated with a certain category. If this is the first DocumentOperation to be
     * registered for the operation's category, it will return true.
     *
     * @param operation The operation to register. Must not have Category.None.
     * @return true if this is the first operation for this category and false otherwise.
     */
    public static boolean registerOperation(DocumentOperation operation) {
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        if (category.equals(GeneiousActionOptions.Category.None)) {
            throw new IllegalArgumentException("Can't add operation for Category.None");
        }
        // Returns true only when the category had no operations before this call.
        return categoryOperations.get(category).addOperation(operation);
    }

    /**
     * A single operation that lets the user choose between the registered operations of one category.
     */
    public static class CategoryOperation extends DocumentOperation {
        /**
         * Starts as "preferred" plus the action name, e.g. "preferredAlignment..."; getOptions
         * appends the applicable operations' names so each set of choices remembers its own
         * selection.
         */
        private final String preferenceKey;
        /**
         * Kept sorted by main-menu position; add, remove, getOperations and getSelectionSignatures
         * synchronise on this list.
         */
        private final List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        private final GeneiousActionOptions.Category category;
        private final DocumentField operationField;
        private final GeneiousActionOptions actionOptions;
        private final String helpText;

        public CategoryOperation(GeneiousActionOptions.Category category, GeneiousActionOptions actionOptions, final String helpText, String operationFieldName) {
            this.category = category;
            this.actionOptions = actionOptions;
            this.helpText = helpText;
            // The third argument is the field name with spaces turned to underscores, e.g. "Tree
            // builder" becomes "Tree_builder".
            operationField = DocumentField.createStringField(operationFieldName, "The " + operationFieldName + " used to create this document", operationFieldName.replace(' ', '_'));
            // getActionOptions reads the field assigned just above, so that assignment must come
            // first.
            preferenceKey = "preferred" + getActionOptions().getName();
            if(category.equals(GeneiousActionOptions.Category.None)) {
                throw new IllegalArgumentException("Cannot create a CategoryOperation for Category.None");
            }
        }

        @Override
        public String getUniqueId() {
            return "Category_Operation_" + category;
        }

        public void performOperation(final AnnotatedPluginDocument[] documents, ProgressListener listener, final Options options, SequenceSelection selection, final OperationCallback callback) throws DocumentOperationException {

            DocumentOperation chosen = null;

            if(operations.isEmpty()) {
                throw new DocumentOperationException("CategoryOperation for " + category + " has no suboperations");
            }
            Options childOptions;
            // Two or more child pages mean a chooser exists; its "operation" value holds a unique
            // id, which is also the key of that operation's child options.
            if(options.getChildOptions().size() >= 2) {
                String valueAsString = options.getValueAsString("operation");
                childOptions = options.getChildOptions().get(valueAsString);
                if(childOptions == null) {
                    throw new DocumentOperationException("'" + valueAsString + "' is not the name of a valid operation");
                }

                // No break, so if two operations share an id the later one is chosen.
                for(DocumentOperation operation : operations) {
                    if(valueAsString.equals(getOperationId(operation))) {
                        chosen = operation;
                    }
                }
                assert chosen != null;
            } else {
                assert operations.size() < 2;
                chosen = operations.get(0);
                childOptions = options.getChildOptions().get(chosen.getClass().getName());
            }

            // The pro-only check runs again here, apart from the marking done in getOptions.
            if(chosen.getActionOptions().isProOnly() && !License.isProVersion()) {
                String message = "This " + getActionOptions().getName().toLowerCase() +
                        " builder is only available in " + License.proVersionName() + ".";
                throw new DocumentOperationException(message);
            }
            final DocumentOperation chosenFinal = chosen;
            // Wraps the caller's callback so each added document is stamped with the chosen
            // operation's name in operationField; every other method passes straight through.
            OperationCallback wrappedCallback = new OperationCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean mayOverwrite, ProgressListener listener) throws DocumentOperationException {
                    document.setFieldValue(operationField, chosenFinal.getActionOptions().getName());
                    return callback.addDocument(document, mayOverwrite, listener);
                }

                @Override
                public void setResumableState(Element oldState) {
                    callback.setResumableState(oldState);
                }

                @Override
                public Element getResumableState() {
                    return callback.getResumableState();
                }

                @Override
                public void setSubFolder(String name) throws DatabaseServiceException {
                    callback.setSubFolder(name);
                }

                @Override
                public void setRemoteJobId(GeneiousService service, String jobId) {
                    callback.setRemoteJobId(service, jobId);
                }
            };
            // The operation actually run is whatever resolveOperation returns for these child
            // options; its toolbar name titles the progress, and it receives the unwrapped child
            // options.
            DocumentOperation operation = DocumentOperationManager.resolveOperation(childOptions, chosen);
            listener.setTitle(operation.getActionOptions().getToolbarName());
            operation.performOperation(documents, listener, DocumentOperationManager.unwrapRemoteOptions(childOptions), selection, wrappedCallback);
        }

        public GeneiousActionOptions getActionOptions() {
            return actionOptions;
        }

        public String getHelp() {
            return helpText;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // The union of every child's signatures, duplicates included, so the category accepts
            // any selection that at least one child accepts.
            ArrayList<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();
            synchronized (operations) {
                for(DocumentOperation operation : operations) {
                    signatures.addAll(Arrays.asList(operation.getSelectionSignatures()));
                }
            }

            return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
        }

        /**
         * Overload to make calling {@link #getOptions(DocumentOperationInput)} easier, using an empty sequence selection.
         *
         * @param selectedDocuments
         *      The documents to show options for.
         * @return The Category Operation Options.
         * @throws DocumentOperationException
         */
        public Options getOptions(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
            // An empty array of intervals stands for "no sequence selection".
            return getOptions(new SequenceSelection(new SequenceSelection.SelectionInterval[0]), selectedDocuments);
        }

        @Override
        public Options getOptions(final DocumentOperationInput operationInput) throws DocumentOperationException {
            AnnotatedPluginDocument[] inputDocumentsArray = operationInput.getInputDocumentsArray();
            // Operations that don't match stay in the list below and are still shown, as disabled
            // pages.
            List<DocumentOperation> applicableOperations = filterApplicableOperations(inputDocumentsArray, operations);

            // The message lists each input's document class, then each operation's description,
            // e.g. "Classes: A B. Operations: x, y, ".
            if(applicableOperations.size() < 1) {
                StringBuilder message = new StringBuilder();
                message.append("Classes:");
                for(AnnotatedPluginDocument document : inputDocumentsArray) {
                    message.append(" ").append(document.getDocumentClass().getName());
                }
                message.append(". Operations: ");
                for(DocumentOperation operation : operations) {
                    message.append(operation.getActionOptions().getDescription()).append(", ");
                }
                throw new RuntimeException("There are no enabled operations for " + message);
            }

            // With applicable operations named A and B, this yields "preferredAlignment...AB".
            final StringBuilder preferenceName = new StringBuilder(preferenceKey);
            List<Class<? extends DocumentOperation>> applicableOperationClasses = new ArrayList<Class<? extends DocumentOperation>>();
            for(DocumentOperation operation : applicableOperations) {
                preferenceName.append(operation.getActionOptions().getName());
                applicableOperationClasses.add(operation.getClass());
            }
            final Options options = new Options(CategoryOperation.class, preferenceName.toString());
            final List<String> errorMessages = new LinkedList<String>();
            final List<String> disabledOperations = new ArrayList<String>();
            // Counts every registered operation, not only the applicable ones, because disabled
            // operations still get a button.
            boolean requiresChoice = operations.size() >= 2;


            // Pass 0 adds operations whose names contain the application name and pass 1 adds the
            // rest, so the application's own entries come first.
            for(int pass = 0; pass < 2; pass++) {
                // Reset on each pass.
                List<Class<? extends DocumentOperation>> duplicatesFound = new ArrayList<Class<? extends DocumentOperation>>(); // Classes of disabled operations already shown, so only the first one of each class is shown
                final boolean includeNonGeneiousOptions = pass == 0; // So we put our options first

                for(DocumentOperation operation : operations) {
                    // A non-matching operation is skipped when another of its class matches;
                    // otherwise only the first of its class gets a page.
                    if(!applicableOperations.contains(operation)) {
                        Class<? extends DocumentOperation> operationClass = operation.getClass();
                        if(applicableOperationClasses.contains(operationClass)) { // The operation is disabled, but another one of the same class is enabled
                            continue;
                        } else { // The operation and any others of the same class are disabled
                            if(duplicatesFound.contains(operationClass)) {
                                continue; // We already found one and don't want to clutter the options with a pile of unavailable operations.
                            }
                            duplicatesFound.add(operationClass);
                        }
                    }

                    GeneiousActionOptions actionOptions = operation.getActionOptions();
                    String childName = actionOptions.getName();

                    final String operationId = getOperationId(operation);

                    final boolean isGeneiousOption = childName.contains(ApplicationInfo.getApplicationName());
                    if(isGeneiousOption != includeNonGeneiousOptions) {
                        continue;
                    }
                    Options childOptions = new Options(CategoryOperation.class);
                    boolean optionsCreated = false;

                    // A pro-only operation in a non-pro build gets a marked name, loses its
                    // applicable status and records a reason; it then falls through to a disabled
                    // page.
                    if(applicableOperations.contains(operation) && operation.getActionOptions().isProOnly() && !License.isProVersion()) {
                        childName = License.proOnlyName(childName);
                        applicableOperations.remove(operation);
                        errorMessages.add(actionOptions.getName() + " (" + actionOptions.getDescription() + ") is only available in the Pro version.");
                    }

                    // If creating options fails, the page becomes a "Failed:" label and the
                    // operation stops counting as applicable.
                    if(applicableOperations.contains(operation)){
                        try {
                            childOptions = DocumentOperationManager.createOperationOptions(operation, inputDocumentsArray, operationInput.getSequenceSelection(), operationInput.getResultsLocation());
                            optionsCreated = true;
                        } catch (DocumentOperationException e) {
                            String errorMessage = operation.getActionOptions().getName() + ":\n" + e.getMessage();
                            errorMessages.add(errorMessage);
                            childOptions.addLabel("Failed: " + errorMessage);

                            applicableOperations.remove(operation);
                        } catch (RuntimeException rte) {
                            String errorMessage = operation.getActionOptions().getName() + ":\n" + rte.getMessage();
                            errorMessages.add(errorMessage);
                            childOptions.addLabel("Failed: " + errorMessage);
                            applicableOperations.remove(operation);
                            // Rethrow on another thread so the failure is still reported
                            new Thread() {
                                public void run() {
                                    throw rte;
                                }
                            }.start();
                        }
                    }

                    // Pages without icons take the operation's icons, or the category's when the
                    // operation has none or no original icon.
                    if(childOptions != null && childOptions.getIcons() == null) {
                        Icons icons = operation.getActionOptions().getIcons();
                        if(icons == null || icons.getOriginalIcon() == null) {
                            icons = getActionOptions().getIcons();
                        }
                        childOptions.setIcons(icons);
                    }

                    if(childOptions == null) {
                        // Use empty options in place of null
                        childOptions = new Options(CategoryOperationRegistry.class);
                    }
                    // The page is keyed by unique id, which performOperation later reads back
                    // through the chooser value; the title is empty when there is no chooser.
                    options.addChildOptions(operationId, requiresChoice ? childName : "", actionOptions.getDescription(), childOptions);
                    // Pages whose options were never created are passed to the chooser as
                    // disabled.
                    if (!optionsCreated) {
                        disabledOperations.add(operationId);
                    }
                }
            }

            // Every removal above also records a message, so reaching zero applicable operations
            // with no messages is treated as an internal error; otherwise the messages are joined
            // with blank lines.
            if(applicableOperations.size() == 0) {
                StringBuilder concatenatedErrorMessage = new StringBuilder();
                if(errorMessages.isEmpty()) {
                    throw new IllegalStateException("There should be some error messages");
                }
                for (String message : errorMessages) {
                    concatenatedErrorMessage.append(message).append("\n\n");
                }
                throw new DocumentOperationException(concatenatedErrorMessage.toString());
            }
            if(requiresChoice) {
                options.addChildOptionsPageChooser("operation", "", disabledOperations, Options.PageChooserType.BUTTONS, false);
            }
            return options;
        }

        /**
         * Add an operation to this category, keeping the operations ordered by main menu position.
         *
         * @param operation An operation for category {@link #category}
         * @return Whether this is the first operation added.
         */
        public boolean addOperation(DocumentOperation operation) {

            // Operations from another category are rejected.
            if(!category.equals(operation.getActionOptions().getCategory())) {
                throw new IllegalArgumentException("Expected DocumentOperation for category " + category + ", but got " + operation.getActionOptions().getCategory());
            }
            synchronized(operations) {
                if(operations.isEmpty()) {
                    operations.add(operation);
                    return true;
                } else {
                    // The new operation goes before the first one whose position is equal or
                    // greater, so it lands ahead of any existing ties. For example, adding 0.3 to
                    // [0.1, 0.3] gives [0.1, new 0.3, old 0.3].
                    int insertIndex = 0;
                    double operationPosition = operation.getActionOptions().getMainMenuPosition();
                    for(DocumentOperation existingOperation : operations) {
                        if(existingOperation.getActionOptions().getMainMenuPosition() >= operationPosition) {
                            break;
                        }
                        insertIndex++;
                    }
                    operations.add(insertIndex, operation);
                }
            }
            return false;
        }

        /**
         * Returns true when the list is empty afterwards; removing an operation that isn't
         * registered leaves the list unchanged.
         */
        public boolean removeOperation(DocumentOperation operation) {
            synchronized (operations) {
                operations.remove(operation);
                return operations.isEmpty();
            }
        }

        /**
         * An operation counts as applicable when its signatures match the whole input.
         */
        private static List<DocumentOperation> filterApplicableOperations(AnnotatedPluginDocument[] inputDocuments, List<DocumentOperation> operations) {
            List<DocumentOperation> filtered = new ArrayList<DocumentOperation>();
            for(DocumentOperation op : operations) {
                if(DocumentSelectionSignature.matches(op.getSelectionSignatures(), Arrays.asList(inputDocuments))) {
                    filtered.add(op);
                }
            }
            return filtered;
        }

        public List<DocumentOperation> getOperations() {
            synchronized (operations) {
                // Returns a read-only view of the live list, not a copy, so later additions show
                // through it.
                return Collections.unmodifiableList(operations);
            }
        }

        @Override
        public boolean loadDocumentsBeforeShowingOptions() {
            // True if any child needs loading, so the category follows its most demanding child.
            for (DocumentOperation operation : operations) {
                if(operation.loadDocumentsBeforeShowingOptions()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean loadDocumentsBeforeRunningOperation() {
            // Same rule as above, applied to running the operation.
            for (DocumentOperation operation : operations) {
                if(operation.loadDocumentsBeforeRunningOperation()) {
                    return true;
                }
            }
            return false;
        }
    }
}
