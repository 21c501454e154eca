/*
 * Groups document operations of the same action category under one umbrella operation per
 * category, so a single menu, toolbar or popup action can offer and run whichever registered
 * sub-operation suits the selected documents. Sub-operations are registered through addOperation
 * into a shared static map and kept ordered by main-menu position. getOptions builds a parent
 * Options with one child page per sub-operation and, when two or more are registered, an
 * "operation" page chooser whose value is a sub-operation's unique id. performOperation reads that
 * choice back to find the sub-operation and its child options, runs it, and writes the
 * sub-operation's name into a category-specific field on each result document.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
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

/**
 * Static registry; all state lives in the map below, which is shared by every caller.
 */
class OperationCategoryManager {

    /**
     * Filled once by the instance initializer of an anonymous HashMap subclass, so only the
     * Alignment and TreeBuilding categories have entries.
     */
    private static final Map<GeneiousActionOptions.Category, CategoryOperation> operationsByCategory =
            new HashMap<GeneiousActionOptions.Category, CategoryOperation>() {
                {


                    // Each entry gets its action options (popup, toolbar and Tools-menu positions;
                    // Alignment also gets Shift plus the platform menu-shortcut key with A), HTML
                    // help text and the name of the result field.
                    for (CategoryOperation co : Arrays.asList(
                            new CategoryOperation(GeneiousActionOptions.Category.Alignment,
                                    new GeneiousActionOptions("Alignment...",
                                    "Align the selected sequence or alignment documents",
                                    StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment).
                                    setInPopupMenu(true, 0.21).setInMainToolbar(true, 0.21).
                                    setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.03).setShortcutKey(
                                    KeyStroke.getKeyStroke(KeyEvent.VK_A, (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK))),
                                    "<html>Select two or more sequence documents for pairwise/multiple alignment.<br>" +
                                            "Select an alignment or tree document to refine the alignment or re-align the sequences.<br>" +
                                            "Select two alignment documents or an alignment and a sequence for profile alignment.</html>",
                                    "Alignment method"),

                            new CategoryOperation(GeneiousActionOptions.Category.TreeBuilding,
                                    new GeneiousActionOptions("Tree...",
                                    "Build tree from the selected sequence or alignment documents",
                                    StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding
                            ).setInPopupMenu(true, 0.22).setInMainToolbar(true, 0.22).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.06),
                                    "<html>Select three or more sequence documents to build a tree.<br>" +
                                            "Select an alignment or tree document containing 3 or more sequences to build a tree of the alignment.<br>" +
                                            "Select a tree set document (eg. bootstraps) to calculate a consensus tree.</html>",
                                    "Tree builder")
                    )) {
                        // Keyed by the category the operation was built with, so lookups by a
                        // sub-operation's category find its umbrella.
                        put(co.category, co);
                    }
                }

            };

    /**
     *
     * @param category a defined CategoryOperation
     * @return the CategoryOperation for the category, or null if category has no specific operations.
     */
    public static CategoryOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        // A category missing from the map is an error, unlike a known category that simply has no
        // sub-operations yet.
        if(!operationsByCategory.containsKey(category)) {
            throw new IllegalArgumentException("No category operation exists for category: "+category);
        }
        CategoryOperation operation = operationsByCategory.get(category);
        // A registered category with no sub-operations yet returns null, so callers must
        // null-check before using it.
        if(operation.getSubOperations().isEmpty()) {
            return null;
        }
        return operation;
    }

    /**
     * The unique id is both the key of each child options page and the value of the "operation"
     * chooser, so performOperation can match the user's choice back to a sub-operation.
     */
    private static String getOperationId(DocumentOperation operation) {
        return operation.getUniqueId();
    }

    /**
     *
     * @param operation that is not Category.None
     * @return true if this is the first suboperation for this category
     * @throws IllegalArgumentException if operation is Category.None
     */
    public static boolean addOperation(DocumentOperation operation) {
        // The target umbrella is chosen by the category in the operation's own action options.
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        if(category.equals(GeneiousActionOptions.Category.None)) {
            throw new IllegalArgumentException("Can't add operation for Category.None");
        }
        // True only for the first sub-operation registered under that category.
        return operationsByCategory.get(category).addSubOperation(operation);
    }

    /**
     * Delegating operation: its signatures, options and load flags combine those of its
     * sub-operations, and running it forwards to the one chosen.
     */
    public static class CategoryOperation extends DocumentOperation {

        /**
         * Prefix of the parent Options name; getOptions appends each matching sub-operation's
         * name, so every combination of matching sub-operations gets a differently named Options.
         */
        private final String preferredName;

        /**
         * Kept in ascending main-menu position by addSubOperation; this order fixes the order of
         * child pages.
         */
        private final List<DocumentOperation> subOperations = new ArrayList<DocumentOperation>();

        private final GeneiousActionOptions.Category category;
        /**
         * Its code name swaps spaces for underscores, e.g. "Alignment method" becomes
         * "Alignment_method".
         */
        private final DocumentField operationNameField;
        private final GeneiousActionOptions actionOptions;
        private final String help;

        public CategoryOperation(GeneiousActionOptions.Category category, GeneiousActionOptions actionOptions, String help, String fieldName) {
            this.category = category;
            this.actionOptions = actionOptions;
            this.help = help;

            operationNameField = DocumentField.createStringField(fieldName,
                    "The " + fieldName + " used to create this document", fieldName.replace(' ', '_')
            );

            // Must follow the assignment of actionOptions, because getActionOptions returns that
            // field; e.g. "Alignment..." gives "preferredAlignment...".
            preferredName = "preferred" + getActionOptions().getName();
            // Checked after the fields are set, but construction still fails for Category.None.
            if (category.equals(GeneiousActionOptions.Category.None)) {
                throw new IllegalArgumentException("Cannot create a CategoryOperation for Category.None");
            }
        }

        public String getUniqueId() {
            // Built from the category's string form, so each umbrella has its own id.
            return "Category_Operation_"+category;
        }
        
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                              ProgressListener progressListener,
                                                              Options options)
                throws DocumentOperationException {

            DocumentOperation operation = null;


            // Running with no sub-operations is reported as an operation failure rather than a
            // null result.
            if (subOperations.isEmpty()) {
                throw new DocumentOperationException("CategoryOperation for " + category + " has no suboperations");
            }

            Options operationOptions;

            // Two or more child pages means a choice between sub-operations is expected; the
            // "operation" value is a sub-operation unique id.
            if(options.getChildOptions().size() >= 2) {
                // multiple operations, choose one
                String suboperationName = options.getValueAsString("operation");
                operationOptions = options.getChildOptions().get(suboperationName);
                if(operationOptions == null) {
                    throw new DocumentOperationException("'" + suboperationName + "' is not the name of a valid operation");
                }

                // Linear scan for the sub-operation whose unique id equals the chosen value.
                for (DocumentOperation subop : subOperations) {
                    if (suboperationName.equals(getOperationId(subop))) {
                        operation = subop;
                    }
                }
                assert operation != null;
            } else {
                // Single sub-operation path: no chooser, so the sole entry runs and its child
                // options are looked up by its class name.
                assert subOperations.size() < 2;
                operation = subOperations.get(0);
                String operationClass = operation.getClass().getName();

                operationOptions = options.getChildOptions().get(operationClass);
            }

            // Checked again at run time; e.g. with name "Alignment..." the message reads "This
            // alignment... builder is only available in" followed by the pro edition name.
            if (operation.getActionOptions().isProOnly() && !License.isProVersion()) {
                String msg = "This " + getActionOptions().getName().toLowerCase() + " builder is only available in " + License.proVersionName() + ".";
                throw new DocumentOperationException(msg);
            }

            // A null result is returned unchanged; otherwise each document records which
            // sub-operation produced it.
            List<AnnotatedPluginDocument> pluginDocuments = operation.performOperation(annotatedDocuments, progressListener, operationOptions);
            if (pluginDocuments != null) {
                for(AnnotatedPluginDocument doc : pluginDocuments) {
                    doc.setFieldValue(operationNameField, operation.getActionOptions().getName());
                }
            }
            return pluginDocuments;
        }

        public GeneiousActionOptions getActionOptions() {
            return actionOptions;
        }

        public String getHelp() {
            return help;
        }

        /**
         * Union of every sub-operation's signatures, so the umbrella is offered when any
         * sub-operation accepts the selection; duplicates are kept.
         */
        public DocumentSelectionSignature[] getSelectionSignatures() {
            ArrayList<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();

            for (DocumentOperation op : subOperations) {
                DocumentSelectionSignature[] opSignatures = op.getSelectionSignatures();

                for (DocumentSelectionSignature sig : opSignatures) {
                    signatures.add(sig);
                }
            }

            return signatures.toArray(new DocumentSelectionSignature[0]);
        }

        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {


            // Only sub-operations whose signatures accept this exact selection count as matching;
            // this list shrinks below as operations fail.
            List<DocumentOperation> matchingOperations = selectMatching(documents, subOperations);
            // No match at all is a programming error, reported with the document classes and each
            // sub-operation's description.
            if (matchingOperations.size() < 1) {
                StringBuilder sb = new StringBuilder("Classes:");
                for (AnnotatedPluginDocument document : documents) {
                    sb.append(" ").append(document.getDocumentClass().getName());
                }
                sb.append(". Operations: ");
                for(DocumentOperation operation : subOperations) {
                    sb.append(operation.getActionOptions().getDescription()).append(", ");
                }

                throw new RuntimeException("There are no enabled operations for " + sb);
            }

            // e.g. matching "MUSCLE" and "ClustalW" give "preferredAlignment...MUSCLEClustalW".
            StringBuilder name = new StringBuilder(preferredName);
            List<Class> matchingClasses = new ArrayList<Class>();
            for(DocumentOperation op : matchingOperations) {
                name.append(op.getActionOptions().getName());
                matchingClasses.add(op.getClass());
            }
            Options options = new Options(CategoryOperation.class, name.toString());

            List<String> errorMessages = new LinkedList<String>();
            List<String> failedOperationIds = new ArrayList<String>();
            // The chooser depends on how many sub-operations are registered, not how many match.
            boolean offerOperationChoiceLater = subOperations.size() >= 2;
            // Two passes: pass 0 adds sub-operations whose name contains Program.name(), pass 1
            // the rest, so those pages come first.
            for (int i = 0; i < 2; i++) {
                List<Class> lastAddedOperations = new ArrayList<Class>();
                boolean canDo = i == 0;
                for (DocumentOperation operation : subOperations) {
                    // Non-matching sub-operations get a page only once per class, and none if a
                    // matching sub-operation shares their class.
                    if(!matchingOperations.contains(operation)) {
                        Class<? extends DocumentOperation> operationClass = operation.getClass();
                        //All Options of this type have been added
                        if(matchingClasses.contains(operationClass) || lastAddedOperations.contains(operationClass)) {
                            continue;
                        }
                        lastAddedOperations.add(operationClass);
                    }

                    GeneiousActionOptions actionOptions = operation.getActionOptions();
                    String operationName = actionOptions.getName();
                    String operationId = getOperationId(operation);

                    // Skips operations that belong to the other pass.
                    if (operationName.contains(Program.name()) != canDo) {
                        continue;
                    }


                    Options op = new Options(CategoryOperation.class);
                    boolean loadedSubOptionsOK = false;

                    // Without a pro licence a pro-only match is renamed by License.proOnlyName,
                    // dropped from matching and explained in errorMessages, but still gets a page.
                    if (matchingOperations.contains(operation) && operation.getActionOptions().isProOnly()) {
                        if (!License.isProVersion()) {
                            operationName = License.proOnlyName(operationName);
                            matchingOperations.remove(operation);
                            errorMessages.add(actionOptions.getName() + " (" + actionOptions.getDescription() + ") is only available in the Pro version.");
                        }
                    }

                    // Only still-matching operations load real options; a failure records the
                    // error, shows it as a label on an empty page and drops the operation from
                    // matching.
                    if (matchingOperations.contains(operation)) {
                        try {
                            op = operation.getOptions(documents);
                            loadedSubOptionsOK = true;
                        } catch (DocumentOperationException e) {
                            String errorMessage = operation.getActionOptions().getName() + " " + getActionOptions().getName().toLowerCase() + " builder:\n" + e.getMessage();
                            errorMessages.add(errorMessage);
                            op.addLabel("Failed: " + errorMessage);
                            matchingOperations.remove(operation);
                        }
                    }

                    //icon is given priority in this order
                    // Suboption specific
                    // actionOptions icon
                    // operation icon
                    if (op != null && op.getIcons() == null) {
                        // Falls back to the umbrella's icons when the sub-operation has none or
                        // lacks an original icon.
                        Icons icons = operation.getActionOptions().getIcons();
                        if (icons == null || icons.getOriginalIcon() == null) {
                            icons = getActionOptions().getIcons();
                        }
                        op.setIcons(icons);
                    }

                    // A sub-operation may return null options; an empty Options keeps the child
                    // page valid.
                    if (op == null) {
                        op = new Options(OperationCategoryManager.class);
                    }
                    // With a single registered sub-operation there is no chooser, so the page gets
                    // no label.
                    String subOptionLabel = offerOperationChoiceLater ? operationName : "";
                    options.addChildOptions(operationId, subOptionLabel, actionOptions.getDescription(), op);

                    // Non-matching, pro-blocked and failed pages are collected and handed to the
                    // page chooser below.
                    if (!loadedSubOptionsOK) {
                        failedOperationIds.add(operationId);
                    }
                }
            }
            // Every removal above added a message, so with no match left the messages are joined
            // with blank lines into one failure.
            if (matchingOperations.size() == 0) {
                StringBuilder sb = new StringBuilder();
                if (errorMessages.isEmpty()) {
                    throw new IllegalStateException("There should be some error messages");
                }
                for (String errorMessage : errorMessages) {
                    sb.append(errorMessage).append("\n\n");
                }
                throw new DocumentOperationException(sb.toString());
            }
            if(offerOperationChoiceLater) {
                // Its value is read back as "operation" in performOperation.
                options.addChildOptionsPageChooser("operation", "", failedOperationIds, Options.PageChooserType.BUTTONS, false);
            }

            return options;
        }

        /**
         * Inserts before the first entry whose menu position is greater or equal, e.g. positions
         * [0.1, 0.5] plus 0.3 gives [0.1, 0.3, 0.5]; a tie goes before the existing entry.
         */
        public boolean addSubOperation(DocumentOperation subOperation) {
            if (!category.equals(subOperation.getActionOptions().getCategory())) {
                throw new IllegalArgumentException("Expected DocumentOperation for category " + category +
                        ", but got " + subOperation.getActionOptions().getCategory());
            }
            // The first registration returns true; later ones return false.
            if (subOperations.isEmpty()) {
                subOperations.add(subOperation);
                return true;
            }
            double pos = subOperation.getActionOptions().getMainMenuPosition();
            int index = 0;
            for (DocumentOperation documentOperation : subOperations) {
                if (documentOperation.getActionOptions().getMainMenuPosition() >= pos) {
                    break;
                }
                index++;
            }
            subOperations.add(index, subOperation);
            return false;
        }

        /**
         * Uses equals; does nothing if the operation was never added.
         */
        public void removeSubOperation(DocumentOperation subOperation) {
            subOperations.remove(subOperation);
        }


        /**
         * Keeps the order of ops, so matches stay sorted by menu position.
         */
        private static List<DocumentOperation> selectMatching(AnnotatedPluginDocument[] documents, List<DocumentOperation> ops) {

            List<DocumentOperation> matchingOps = new ArrayList<DocumentOperation>();
            for (DocumentOperation documentOperation : ops) {
                if(DocumentSelectionSignature.matches(documentOperation.getSelectionSignatures(), Arrays.asList(documents))) {
                    matchingOps.add(documentOperation);
                }
            }
            return matchingOps;
        }

        public List<DocumentOperation> getSubOperations() {
            // Read-only view; changes go through addSubOperation and removeSubOperation.
            return Collections.unmodifiableList(subOperations);
        }

        /**
         * True as soon as any sub-operation needs loaded documents, since the chosen one isn't
         * known yet.
         */
        public boolean loadDocumentsBeforeShowingOptions() {
            for (DocumentOperation op : subOperations) {
                if(op.loadDocumentsBeforeShowingOptions()){
                    return true;
                }
            }
            return false;
        }

        /**
         * Same rule for running: any sub-operation needing loaded documents makes the umbrella ask
         * for them.
         */
        public boolean loadDocumentsBeforeRunningOperation() {
            for (DocumentOperation op : subOperations) {
                if (op.loadDocumentsBeforeRunningOperation()) {
                    return true;
                }
            }
            return false;
        }
    }
}
