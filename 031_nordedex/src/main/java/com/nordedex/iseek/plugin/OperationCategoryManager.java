/*
 * Groups several document operations under one category, such as alignment or tree building, so
 * that a single menu action stands for all of them. A static map holds one composite operation per
 * category, created by addCategory. The composite reads its action options from a second static
 * map, filled once when the class loads. Its getOptions builds a parent Options with one child
 * page per registered operation, keyed by the operation's class name. Pages for operations that
 * don't match the selection, fail, or need the Pro version are collected as failed.
 * performOperation reads the chosen key back, finds that operation and delegates to it.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GuiUtils;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

public class OperationCategoryManager {

    /**
     * Category to composite operation. Entries are added only by addCategory and dropped by
     * removeCategory; the map is shared static state with no synchronization.
     */
    private static final Map categoryOperations = new HashMap();

    /**
     * Holds entries for Alignment and TreeBuilding only. addCategory needs its category to be
     * present here, because the composite reads its name from this map while it is being
     * constructed.
     */
    private static final Map categoryActionOptions;

    static {
        categoryActionOptions = new HashMap<GeneiousActionOptions.Category, GeneiousActionOptions>();
        // The Alignment action gets the platform menu-shortcut modifier plus Shift plus A as its
        // key stroke. The TreeBuilding action below passes null, so it has no shortcut.
        categoryActionOptions.put(GeneiousActionOptions.Category.Alignment, new NordedexActionOptions(
            "Alignment", "Align the selected sequences or alignments", GuiUtils.getIcons("alignment"),
            GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.MenuLocation.Tools, true, true, KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK),false,.21));
        categoryActionOptions.put(GeneiousActionOptions.Category.TreeBuilding, new NordedexActionOptions(
            "Tree", "Build tree from the selected sequences or sequence alignment", GuiUtils.getIcons("tree"),
            GeneiousActionOptions.Category.TreeBuilding, GeneiousActionOptions.MenuLocation.Tools, true, true,null,false,.22));
    }

    /**
     * Returns true only when a new composite was created. A repeat call for the same category
     * keeps the existing composite and its registered operations, and returns false.
     */
    public static boolean addCategory(final GeneiousActionOptions.Category category) {
        if (categoryOperations.get(category) == null) {

            categoryOperations.put(category, new DocumentOperation() {

                private final String prefix;

                // The real operations, in registration order; within each pass of getOptions,
                // pages appear in this order.
                private List operations = new ArrayList();

                private GeneiousActionOptions.Category operationCategory;

                {
                    operationCategory = category;
                    prefix = "preferred" + getActionOptions().getName();
                }

                public List getOperations() {
                    return operations;
                }

                public GeneiousActionOptions getActionOptions() {
                    return (GeneiousActionOptions)OperationCategoryManager.getCategoryActionOptions().get(operationCategory);
                }

                public String getHelp() {
                    return null;
                }

                // Concatenates every child's signatures, duplicates included. The composite is
                // therefore offered whenever any single child could accept the selection.
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    ArrayList desiredSigs = new ArrayList();
                    for (Iterator iterator = operations.iterator();
                         iterator.hasNext();) {
                        DocumentOperation operation = (DocumentOperation)iterator.next();
                        DocumentSelectionSignature[] signature = operation.getSelectionSignatures();
                        for (int i = 0; i < signature.length; i++) {
                            desiredSigs.add(signature[i]);
                        }
                    }
                    DocumentSelectionSignature[] result = (DocumentSelectionSignature[])desiredSigs.toArray(new DocumentSelectionSignature[0]);
                    return result;
                }

                public Options getOptions(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
                    List matchingOperations = getMatchingOperations(docs, operations);
                    // With no child accepting the current selection there is nothing to build, so
                    // this throws an unchecked exception instead of a DocumentOperationException.
                    if (matchingOperations.size() < 1) {
                        throw new RuntimeException("danger will robinson! danger!");
                    } else {
                        // The options name is prefix plus the names of the matching operations run
                        // together. For example, matches named "A" then "B" give
                        // "preferredTreeAB", so each set of matching builders has its own name.
                        StringBuilder sb = new StringBuilder(prefix);
                        for (Iterator iterator = matchingOperations.iterator(); iterator.hasNext();) {
                            DocumentOperation operation = (DocumentOperation)iterator.next();
                            sb.append(operation.getActionOptions().getName());
                        }
                        Options options = new Options(CategoryOperation.class, sb.toString());
                        List compileErrors = new LinkedList();
                        // keys of child pages for which no operation options could be obtained
                        List failedChildren = new ArrayList();

                        // Counts all registered operations, not just matching ones. With two or
                        // more, each page gets a title and a chooser is added; with one, the title
                        // is empty and no chooser appears.
                        boolean hasMultiple = operations.size() >= 2;
                        // first pass: operations whose name contains Program.b(); second pass: all others
                        for (int pass = 0; pass < 2; pass++) {
                            // Pass 0 takes operations whose name contains Program.b() and pass 1
                            // takes the rest, so the first group's pages come first. Each
                            // operation lands in exactly one pass.
                            boolean needBio = pass == 0 ? true : false;
                            for (Iterator iterator = operations.iterator(); iterator.hasNext();) {
                                DocumentOperation operation = (DocumentOperation)iterator.next();
                                GeneiousActionOptions action = operation.getActionOptions();
                                String name = action.getName();
                                String key = getOperationKey(operation);
                                if (name.contains(Program.b()) == needBio) {
                                    Options childOptions = new Options(CategoryOperation.class);
                                    boolean success = false;
                                    
                                    // A Pro-only operation without a Pro licence gets a marked
                                    // name, a message, and is taken out of the matching list. It
                                    // still gets a page, but success stays false, so its key lands
                                    // in failedChildren.
                                    if(matchingOperations.contains(operation) && operation.getActionOptions().isProOnly() && !License.isProVersion()) {
                                        name = License.proOnlyName(name); 
                                        matchingOperations.remove(operation);
                                        compileErrors.add(action.getName() + " (" + action.getDescription() + ") is only available in the Pro version.");
                                    }
                                    
                                    // Operations that don't match the selection skip this block
                                    // and keep an empty child Options. They too end up in
                                    // failedChildren.
                                    if (matchingOperations.contains(operation)) {
                                        try {
                                            Options tempOptions = operation.getOptions(docs);
                                            childOptions = tempOptions;
                                            success = true;
                                        }
                                        catch (DocumentOperationException e) {
                                            success = false;
                                            String errorString = operation.getActionOptions().getName() + " " + getActionOptions().getName().toLowerCase() + " builder:\n" + e.getMessage();
                                            compileErrors.add(errorString);
                                            childOptions.addLabel("Failed: " + errorString);
                                            // A failing child is dropped from the matching list
                                            // and its page shows the failure text. That text has
                                            // the child's name, the category name in lower case
                                            // and the exception message.
                                            matchingOperations.remove(operation);
                                        }
                                    }
                                    // Icon fallback: the operation's own icons when they have an
                                    // original icon, otherwise the category's icons.
                                    if (childOptions != null && childOptions.getIcons() == null) {
                                        Icons icons = operation.getActionOptions().getIcons();
                                        if (icons == null || icons.getOriginalIcon() == null) {
                                            icons = getActionOptions().getIcons();
                                        }
                                        childOptions.setIcons(icons);
                                    }
                                    options.addChildOptions(key, hasMultiple ? name : "", action.getDescription(), childOptions);
                                    if (!success) {
                                        failedChildren.add(key);
                                    }
                                }
                            }

                        }

                        // Every removal above also adds a message. So if at least one operation
                        // matched on entry and all were removed, the list is non-empty, and the
                        // messages are joined with blank lines into one exception.
                        if (matchingOperations.size() == 0) {
                            StringBuilder totalMessageBuilder = new StringBuilder();
                            if(compileErrors.isEmpty()) {
                                throw new IllegalStateException("There should be some error messages");
                            }else {
                                for(Iterator<String> it = compileErrors.iterator(); it.hasNext(); ) {
                                    totalMessageBuilder.append(it.next()).append("\n\n");
                                }
                            }
                            throw new DocumentOperationException(totalMessageBuilder.toString());
                        }
                        String searchMessage = "Select " + getActionOptions().getName().toLowerCase() + " builder:";
                        if (hasMultiple) {
                            // The chooser's value is stored under "operation", which
                            // performOperation reads back. The failed keys are handed to the
                            // chooser along with the page keys.
                            options.addChildOptionsPageChooser("operation", searchMessage, failedChildren,
                                    Options.PageChooserType.BUTTONS);
                        }
                        return options;
                    }
                }

                public List performOperation(AnnotatedPluginDocument docs[], ProgressListener progressListener, Options options)
                        throws DocumentOperationException {
                    DocumentOperation operation = null;
                    Options specificOptions;

                    // Fewer than two child pages means a single registered operation, so its page
                    // is looked up by its class name, the same key getOptions used.
                    if (options.getChildOptions().size() < 2) {
                        assert operations.size() < 2;
                        operation = (DocumentOperation)operations.get(0);
                        specificOptions = (Options)options.getChildOptions().get(operation.getClass().getName());
                    }
                    else {
                        // The chooser value is the class name of the selected operation's page.
                        String key = options.getValueAsString("operation");
                        specificOptions = (Options)options.getChildOptions().get(key);

                        if (specificOptions == null) {
                            throw new DocumentOperationException("'" + key + "' is not the name of a valid operation");
                        }

                        // Linear scan by class name; if two registered operations share a class,
                        // the last one wins, since their page keys would also collide.
                        for (Iterator iterator = operations.iterator(); iterator.hasNext();) {
                            DocumentOperation tempOperation = (DocumentOperation)iterator.next();
                            String key2 = getOperationKey(tempOperation);
                            if (key.equals(key2)) {
                                operation = tempOperation;
                            }
                        }
                    }
                    
                    // Pro-only operations are rejected here as well, so a page chosen anyway still
                    // cannot run without the Pro version.
                    if(operation.getActionOptions().isProOnly() && !License.isProVersion()) {
                        String operationName = getActionOptions().getName().toLowerCase();
                        throw new DocumentOperationException("This " + operationName + " builder is only available in " + License.proVersionName() + ".");
                    }

                    return operation.performOperation(docs, progressListener, specificOptions);
                }

                public void addOperation(DocumentOperation operation) {
                    operations.add(operation);
                }

                // Returns true when no operations remain, even if the given one was not
                // registered. The caller can use this to decide whether to call removeCategory.
                public boolean removeOperation(DocumentOperation operation) {
                    operations.remove(operation);
                    return operations.size() == 0;
                }

                // Finds the internal document classes of the selection and keeps each operation
                // whose signatures accept that set of classes, in registration order.
                private static List getMatchingOperations(AnnotatedPluginDocument docs[], List operations) {
                    Class classes[] = DocumentList.Utilities.getInternalDocumentClasses(new MemoryDocumentList(docs));
                    List desiredOperations = new ArrayList();
                    for (Iterator iterator1 = operations.iterator(); iterator1.hasNext();) {
                        DocumentOperation tempOperation = (DocumentOperation)iterator1.next();

                        if (DocumentSelectionSignature.matches(tempOperation.getSelectionSignatures(), classes)) {
                            desiredOperations.add(tempOperation);
                        }
                    }
                    return desiredOperations;
                }
            });
            return true;
        }

        return false;
    }

    public static void removeCategory(GeneiousActionOptions.Category category) {
        categoryOperations.remove(category);
    }

    /**
     * Returns null for a category that was never added or has been removed.
     */
    public static CategoryOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        return (CategoryOperation)categoryOperations.get(category);
    }

    private static String getOperationClassName(DocumentOperation operation) {
        return operation.getClass().getName();
    }

    /**
     * The fully qualified class name; it is the child page key in getOptions and the lookup key in
     * performOperation, so both must use this method.
     */
    public static String getOperationKey(DocumentOperation operation) {
        return getOperationClassName(operation);
    }

    /**
     * Returns the live static map, not a copy; changes made through it affect every composite.
     */
    public static Map getCategoryActionOptions() {
        return categoryActionOptions;
    }
}
