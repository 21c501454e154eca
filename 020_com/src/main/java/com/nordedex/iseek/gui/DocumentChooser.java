/*
 * Shows documents in an outline tree grouped under their nested database folders, with extra
 * columns taken from document fields, and lets the user pick either documents or one folder.
 * buildTree turns the document lists into a DocumentNode hierarchy and then notifies the listeners
 * that the Outline registered through treeModel. createTablePane joins treeModel, rowModel and
 * renderDataProvider into an Outline and wraps its selection model in FolderAwareSelectionModel.
 * Folder expansion is saved to and restored from user Preferences by folder name, so
 * updateSearchResults can rebuild the tree after a delay and reopen the same folders.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DelayedRunner;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.RenderDataProvider;
import org.netbeans.swing.outline.RowModel;

/*
* A document chooser which display a hierarchical tree of the available documents in the database services and documents.
*/
public class DocumentChooser extends DocumentChooserBase {
    /**
     * The invisible root of the tree. It is cleared and refilled on each rebuild rather than
     * replaced, so treeModel.getRoot and every TreePath built from it keep pointing at the same
     * object.
     */
    private DocumentNode rootNode = new DocumentNode();
    /**
     * Columns shown after the node column: rowModel column i reads columnFields.get(i), while
     * Outline column 0 is the tree itself, hence the c-1 offset in createTablePane.
     */
    private List<DocumentField> columnFields = new ArrayList<DocumentField>();

    private JComponent component;
    /**
     * Per-user preference node under which saveExpansionState and restoreExpansionState create one
     * child node per named state.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(DocumentChooser.class).node("DocumentChooser");

    public DocumentChooser(List<AnnotatedPluginDocument> documents, List<AnnotatedPluginDocument> extraDocuments, boolean multipleSelection, DocumentType documentType, List<DocumentField> customFields) {



        super(documents, extraDocuments, multipleSelection, documentType, customFields);

        // The tree is built before the pane so that createTablePane can size its columns from the
        // columnFields that buildTree has just chosen.
        buildTree();
        this.component = createTablePane();
    }

    /**
     * Will pre-select the specified documents, expanding the folders that contain them.
     *
     * @param documents The documents to select
     */
    @Override
    public void selectDocuments(DocumentSelectionOption.FolderOrDocuments documents) {
        // The selection is cleared first because the document branch below only adds rows, so
        // earlier selections would otherwise remain.
        outline.clearSelection();
        if(documents.getFolder() != null) {
            // The parent chain is expanded first because rows inside collapsed folders are not
            // counted by getRowCount and so could not be found by the scan below.
            expandToSelection(outline, documents, rootNode);
            int selectedRow = -1;
            // Rows are compared by identity with the requested folder, and the scan keeps the last
            // matching row.
            for(int row= 0; row < outline.getRowCount(); row++) {
                if(documents.getFolder() == ((DocumentNode)outline.getValueAt(row, 0)).getDatabase()) {
                    selectedRow = row;
                }
            }

            if(selectedRow >= 0) {
                outline.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
            }
        }
        else {
            // Each document is expanded and selected on its own, because DocumentNode.matches
            // accepts only a list holding exactly one document.
            for(AnnotatedPluginDocument document : documents.getDocuments()) {
                expandToSelection(outline, new DocumentSelectionOption.FolderOrDocuments(Collections.singletonList(document)), rootNode);
                int selectedRow = -1;
                for(int row= 0; row < outline.getRowCount(); row++) {
                    if(document == ((DocumentNode)outline.getValueAt(row, 0)).getDocument()) {
                        selectedRow = row;
                    }
                }
                if(selectedRow >= 0) {
                    // The row is added to the selection rather than replacing it, and it passes
                    // through FolderAwareSelectionModel, which may drop rows that break its rules.
                    outline.addRowSelectionInterval(selectedRow, selectedRow);
                }
            }
        }
    }

    /**
     * The expansion state is saved now, while the outline still shows the old tree, and the
     * rebuild is handed to DelayedRunner with a 300 ms delay through searchCacheRefresher, which
     * restores that same state afterwards.
     */
    @Override
    public synchronized void updateSearchResults(List<AnnotatedPluginDocument> newDocuments) {
        saveExpansionState("searchCacheUpdated");
        this.documents = filterDocuments(newDocuments);
        DelayedRunner.schedule(searchCacheRefresher, 300L, true);
    }

    public int getRowHeight() {
        // Before any pane exists there is no outline, and the height is reported as 0.
        if (outline != null) {
            return outline.getRowHeight();
        }
        return 0;
    }

    /**
     * Allows for customizing the height of rows of the document chooser.
     * If not set, default is used.
     */
    @Override
    public void setRowHeight(int height){
        // Calls made before the outline exists are ignored, so the height has to be set again
        // after the pane is created.
        if(outline != null){
            outline.setRowHeight(height);
        }
    }

    /**
     * The constructor already creates the pane, so this normally returns that instance. It creates
     * a new pane and outline only when none is stored.
     */
    @Override
    public JComponent getComponent() {
        if (component != null) {
            return component;
        }
        this.component = createTablePane();
        return component;
    }

    /**
     * Only rebuilds the nodes and notifies the listeners; expansion is not restored here, which is
     * why searchCacheRefresher restores it separately.
     */
    @Override
    public void rebuild() {
        buildTree();
    }

    /**
     * Supplies the read-only field columns. Folder rows and the root carry no document, so every
     * cell in their rows is null.
     */
    private RowModel rowModel = new RowModel() {
        public int getColumnCount() {
            return columnFields.size();
        }

        public Object getValueFor(Object o, int i) {
            AnnotatedPluginDocument doc = ((DocumentNode)o).getDocument();
            if(doc == null) {
                return null;
            }            
            // Cells are looked up by field code, so a document without that field shows whatever
            // getFieldValue returns for an unknown code.
            return doc.getFieldValue(columnFields.get(i).getCode());
        }

        public Class getColumnClass(int i) {
            return columnFields.get(i).getValueType();
        }

        public boolean isCellEditable(Object o, int i) {
            return false;
        }

        public void setValueFor(Object o, int i, Object o1) {

        }

        public String getColumnName(int i) {
            return columnFields.get(i).getName();
        }
    };

    private List<TreeModelListener> treeModelListeners = new ArrayList<TreeModelListener>();
    /**
     * Exposes DocumentNode objects directly to the Outline. A node counts as a leaf here when it
     * has no children at all, which differs from DocumentNode.isLeaf, which depends on whether the
     * node holds a document.
     */
    private TreeModel treeModel = new TreeModel() {
        public Object getRoot() {
            return rootNode;
        }

        public Object getChild(Object o, int i) {
            return (((DocumentNode) o).getChildAt(i));
        }

        public int getChildCount(Object o) {
            return (((DocumentNode) o).getChildCount());
        }

        public boolean isLeaf(Object o) {
            return ((DocumentNode) o).getChildCount() == 0;
        }

        // Left empty because rowModel marks every cell as not editable.
        public void valueForPathChanged(TreePath treePath, Object o) {

        }

        public int getIndexOfChild(Object o, Object o1) {
            return (((DocumentNode) o).getIndex(((DocumentNode) o1)));
        }

        // Listeners are kept in treeModelListeners so that treeStructureNotifier can tell the
        // Outline about each rebuild.
        public void addTreeModelListener(TreeModelListener treeModelListener) {
            treeModelListeners.add(treeModelListener);
        }

        public void removeTreeModelListener(TreeModelListener treeModelListener) {
            treeModelListeners.remove(treeModelListener);
        }
    };

    /**
     * Supplies the label, icon and tooltip for the node column; the label comes from
     * DocumentNode.toString.
     */
    private RenderDataProvider renderDataProvider = new RenderDataProvider() {
        public Color getBackground(Object o) {
            return null;
        }

        public String getDisplayName(Object o) {
            return o.toString();
        }

        public Color getForeground(Object o) {
            return Color.black;
        }

        public Icon getIcon(Object o) {
            // Document rows use the 16-pixel icon of the chooser's document type, or no icon if
            // the type has none; folder rows and the root use a folder image picked by platform.
            if(((DocumentNode)o).getDocument()!=null) {
                Icons icons = documentType.documentIcon;
                return icons == null ? null : icons.getIcon16();
            }
            return IconUtilities.getIcons("folder16_" + (SystemUtilities.isMac() ? "mac" : "win") + ".png").getIcon16();
        }

        public String getTooltipText(Object o) {
            if(((DocumentNode)o).getDocument()!=null) {
                return "This is a document";
            }
            return null;
        }

        public boolean isHtmlDisplayName(Object o) {
            return false;
        }
    };

    /**
     * Builds the tree in three steps: extra documents go straight under the root, each main
     * document is hung under its chain of folders, and columnFields is chosen. The listeners are
     * then told that the whole structure changed.
     */
    private void buildTree() {
        rootNode.clearChildren();//Make sure that we are building from scratch...

        // Extra documents that also appear in documents are skipped, so each such document gets
        // only one node, the one placed in its folder.
        if(extraDocuments != null) {
            List<AnnotatedPluginDocument> extras = new ArrayList<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument extra : extraDocuments) {
                if(!documents.contains(extra)) {
                    extras.add(extra);
                }
            }
            for(AnnotatedPluginDocument docs : extras) {
                new DocumentNode(docs).setParent(rootNode);
            }
        }

        //Add all of the documents to the tree
        for(AnnotatedPluginDocument document : documents) {
            WritableDatabaseService currentFolder = (WritableDatabaseService)document.getDatabase();

            DocumentNode currentNode = new DocumentNode(document);
            //As we now know about this document we make sure that it is inserted in the correct position in the tree - eg. we make sure all parent folders exist
            while(currentFolder != null) {
                // Each level searches the whole tree from the root, matching by unique ID, so a
                // folder reached through different documents gets a single node.
                DocumentNode folderNode = findFolderNode(currentFolder, rootNode);
                if(folderNode != null) {
                    currentNode.setParent(folderNode);
                    break;
                }

                DocumentNode currentFolderNode = new DocumentNode(currentFolder);//Add the folder if it is not already here
                currentNode.setParent(currentFolderNode);
                currentNode = currentFolderNode;

                if(currentFolder.getParentService() != null && currentFolder.getParentService() instanceof WritableDatabaseService) {
                    currentFolder = (WritableDatabaseService)currentFolder.getParentService();
                }
                else {
                    currentFolder = null;//We have reached the top level so break out of this loop
                }
            }

            // This attaches a newly created top folder to the root. A document whose database is
            // null never enters the loop, so the document itself lands here under the root.
            if (currentNode.getParent() == null) {
                currentNode.setParent(rootNode);
            }

            // This runs once for each document. Without customFields the list is rebuilt each
            // time, so the columns finally come from the last document's default-visible
            // displayable fields, with repeated codes kept only once.
            if (customFields != null) {
                columnFields = customFields;
            } else {
                columnFields = new ArrayList<DocumentField>();
                for(DocumentField field : document.getDisplayableFields()) {
                    if (!field.isDefaultVisible()) {
                        continue;
                    }
                    boolean fieldExists = false;
                    for (DocumentField col : columnFields) {
                        if (col.getCode().equals(field.getCode())) {
                            fieldExists = true;
                        }
                    }
                    if (!fieldExists) {
                        columnFields.add(field);
                    }
                }
            }
        }

        // treeStructureNotifier is run through ThreadUtilities.invokeNowOrWait, so the Outline
        // re-reads the tree from rootNode after each build.
        ThreadUtilities.invokeNowOrWait(treeStructureNotifier);

    }

    /**
     * Sends every registered listener a treeStructureChanged event rooted at rootNode, which makes
     * the Outline reload the whole tree instead of single rows.
     */
    private Runnable treeStructureNotifier = new Runnable() {
        public void run() {
             for (Iterator<TreeModelListener> iterator = treeModelListeners.iterator(); iterator.hasNext();) {
                 iterator.next().treeStructureChanged(new TreeModelEvent(rootNode, new TreePath(rootNode)));
             }
        }
    };

    /**
     * Depth-first search that returns the first node whose folder has the same unique ID as
     * folder. A null node, or a node without a folder, does not match, though its children are
     * still searched.
     */
    private DocumentNode findFolderNode(WritableDatabaseService folder, DocumentNode documentNode) {
        if(documentNode != null && documentNode.getDatabase() != null && folder.getUniqueID().equals(documentNode.getDatabase().getUniqueID())) {
            return documentNode;
        }
        if(documentNode != null) {
            for(Enumeration<DocumentNode> enumeration = documentNode.children();enumeration.hasMoreElements();) {
                DocumentNode node = findFolderNode(folder, enumeration.nextElement());
                if(node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search from documentNode, including that node itself, that returns the first
     * node for which DocumentNode.matches holds, or null if none does.
     */
    public static DocumentNode findDocumentNode(DocumentSelectionOption.FolderOrDocuments documentAndFolder, DocumentNode documentNode) {
        if(documentNode.matches(documentAndFolder)) {
            return documentNode;
        }

        for(Enumeration<DocumentNode> enumeration = documentNode.children();enumeration.hasMoreElements();) {
            DocumentNode node = findDocumentNode(documentAndFolder, enumeration.nextElement());
            if(node != null) {
                return node;
            }
        }
        return null;
    }

    private Outline outline;
    private JScrollPane createTablePane() {
        // The outline field is replaced on each call, so any earlier outline and its listeners are
        // no longer used by the other methods.
        outline = new Outline();
        // Column 0 is the tree column labelled "Documents", and the columns after it come from
        // rowModel.
        DefaultOutlineModel model = (DefaultOutlineModel) DefaultOutlineModel.createOutlineModel(treeModel, rowModel);
        model.setNodesColumnLabel("Documents");
        outline.setModel(model);
        outline.setRenderDataProvider(renderDataProvider);
        // With the root hidden, the top-level folders and the extra documents become the first
        // visible rows.
        outline.setRootVisible(false);

        if(multipleSelection) {
            outline.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        else {
            outline.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        // The wrapper is installed after the selection mode has been set on the original model,
        // which it then uses through delegation.
        outline.setSelectionModel(new FolderAwareSelectionModel(outline.getSelectionModel(), outline, multipleSelection));

        // configureOutline runs before the widths are set, so the widths below are applied last.
        configureOutline(outline);

        // Column 0 gets 200 pixels, and field columns get their width from columnWidths keyed by
        // field code, or 100 if none is stored. Example: with fields x and y and only y stored as
        // 150, the widths are 200, 100 and 150.
        for(int c = 0; c < outline.getColumnCount(); c++) {
            Integer width = c==0 ? null : columnWidths.get(columnFields.get(c-1).getCode());
            outline.getColumnModel().getColumn(c).setPreferredWidth(c==0 ? 200 : width==null ? 100 : width);
        }

        installExpansionListeners();

        // Auto-resize is off, so columns keep their preferred widths and the pane scrolls sideways
        // when they are wider than the view.
        outline.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JScrollPane pane = new JScrollPane(outline);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Clicks that reach the scroll pane itself, rather than the outline, clear the selection.
        pane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                outline.clearSelection();
            }
        });

        outline.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Acts only on a double click with exactly one row selected. A folder selection
                // does nothing here, and only a single document triggers the button returned by
                // findButton.
                if(e.getClickCount() != 2 || outline.getSelectedRowCount() != 1) {
                    return;
                }

                if(getSelectedDocuments().getFolder() == null) {
                    findButton((JComponent)outline).doClick();
                }
            }
        });

        ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                // The button from findButton is enabled only while at least one row is selected.
                // It is called once with null so that the button starts out in the correct state.
                findButton((JComponent)outline).setEnabled(outline.getSelectedRowCount() > 0);
            }
        };
        outline.getSelectionModel().addListSelectionListener(listener);
        listener.valueChanged(null);

        return pane;
    }

    /**
     * Collapsing a folder hides its rows and shifts the row indexes in the selection model. The
     * selection is therefore captured before the collapse and applied again afterwards, minus
     * anything inside the collapsed folder.
     */
    private void installExpansionListeners() {
        final AtomicReference<DocumentSelectionOption.FolderOrDocuments> selectionBeforeCollapse = new AtomicReference<DocumentSelectionOption.FolderOrDocuments>(null);
        outline.getOutlineModel().getTreePathSupport().addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
            }

            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                selectionBeforeCollapse.set(getSelectedDocuments());

            }
        });

        outline.getOutlineModel().getTreePathSupport().addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                if(selectionBeforeCollapse.get() != null) {
                    DocumentSelectionOption.FolderOrDocuments fdchoice = selectionBeforeCollapse.get();
                    WritableDatabaseService collapsedDatabase = ((DocumentNode)event.getPath().getLastPathComponent()).getDatabase();

                    if(fdchoice.getFolder() != null) {
                        // A selected folder is dropped only when the collapsed folder is its
                        // parent or a higher ancestor. Collapsing the selected folder itself
                        // starts the check at its parent, so that folder stays selected.
                        if(isServiceOrAncestor(collapsedDatabase, fdchoice.getFolder().getParentService())) {
                            fdchoice = DocumentSelectionOption.FolderOrDocuments.EMPTY;
                        }
                    }
                    else {
                        List<AnnotatedPluginDocument> documentSelected = new ArrayList<AnnotatedPluginDocument>();
                        for(AnnotatedPluginDocument doc : fdchoice.getDocuments()) {
                            // Documents stored in the collapsed folder, or in any folder below it,
                            // are dropped, and the rest are selected again.
                            if(!isServiceOrAncestor(collapsedDatabase, doc.getDatabase())) {
                                documentSelected.add(doc);
                            }
                        }
                        fdchoice = new DocumentSelectionOption.FolderOrDocuments(documentSelected);
                    }

                    // selectDocuments clears the selection and expands to each kept item before
                    // selecting it, so the remaining selection stays visible.
                    selectDocuments(fdchoice);
                }
            }
        });
    }

    /**
     * Walks up the parent chain of docService by identity and returns true if collapsed is
     * docService or one of its ancestors. A null service ends the walk with false.
     */
    private static boolean isServiceOrAncestor(WritableDatabaseService collapsed, GeneiousService docService) {
        if(docService == null) {
            return false;
        }
        if(docService == collapsed) {
            return true;
        }

        return isServiceOrAncestor(collapsed, docService.getParentService());
    }

    /**
     * Records expansion as a preference tree under stateName/root, with one child node per folder
     * name and an "expanded" boolean on each node.
     */
    public void saveExpansionState(String stateName) {
        saveNodeExpansion(preferences.node(stateName).node("root"), Collections.singletonList(rootNode));
    }
    private void saveNodeExpansion(Preferences nodePreferences, List<DocumentNode> path) {
        // isExpanded needs the full path from rootNode, which is why path carries every node from
        // the root down.
        boolean isExpanded = outline.isExpanded(new TreePath(path.toArray(new Object[path.size()])));
        nodePreferences.putBoolean("expanded", isExpanded);

        if(isExpanded) {
            DocumentNode endNode = path.get(path.size()-1);
            for(Enumeration<DocumentNode> children = endNode.children();children.hasMoreElements();) {
                DocumentNode child = children.nextElement();
                // Document rows are skipped because only folders have an expansion state worth
                // keeping.
                if(child.getDatabase() == null) {
                    continue;
                }

                List<DocumentNode> childPath = new ArrayList<DocumentNode>(path);
                childPath.add(child);

                // Child preference nodes are keyed by folder name, so sibling folders with the
                // same name share one entry.
                saveNodeExpansion(nodePreferences.node(child.getDatabase().getFolderName()), childPath);
            }
        }
    }

    /**
     * The order matters: rebuild replaces the nodes first, and the restore then walks the new
     * nodes to expand them.
     */
    Runnable searchCacheRefresher = new Runnable() {
        public void run() {
            rebuild();
            restoreExpansionState("searchCacheUpdated");
        }
    };
    /**
     * If this state has never been saved, the folders holding the first document are opened so
     * that some content is visible. A BackingStoreException is treated the same as having no saved
     * state.
     */
    public void restoreExpansionState(String stateName) {
       Preferences rootPreferences = preferences.node(stateName).node("root");
        boolean noPreferences = true;
        try {
            // keys() lists only keys stored directly on the root preference node, which after a
            // save holds "expanded".
            noPreferences = rootPreferences.keys().length <= 0;
        } catch (BackingStoreException e) {
            //ignore
        }
        if(noPreferences && documents.size() > 0) {
            expandToSelection(outline, new DocumentSelectionOption.FolderOrDocuments(Collections.singletonList(documents.get(0))), rootNode);
        }
        // Runs even when nothing was saved, in which case getBoolean returns its default of false
        // and nothing more is expanded.
        restoreNodeExpansion(rootPreferences, Collections.singletonList(rootNode));
    }

    /**
     * Only expands nodes and never collapses them, so folders that are already open stay open
     * whatever was saved. Each child is matched to its preference node through its current folder
     * name.
     */
    private void restoreNodeExpansion(Preferences nodePreferences, List<DocumentNode> path) {
        boolean isExpanded = nodePreferences.getBoolean("expanded", false);

        if(isExpanded) {
            outline.expandPath(new TreePath(path.toArray(new Object[path.size()])));

            DocumentNode endNode = path.get(path.size()-1);
            for(Enumeration<DocumentNode> children = endNode.children();children.hasMoreElements();) {
                DocumentNode child = children.nextElement();
                if(child.getDatabase() == null) {
                    continue;
                }

                List<DocumentNode> childPath = new ArrayList<DocumentNode>(path);
                childPath.add(child);

                restoreNodeExpansion(nodePreferences.node(child.getDatabase().getFolderName()), childPath);
            }
        }
    }

    /**
     * Opens every ancestor of the first node that matches folderOrDocuments. Example: for a
     * document in A/B the path is root, A, B, and expanding B makes the document's row visible.
     * Nothing happens for null input, when nothing matches, or when the match is the root itself.
     */
    private static void expandToSelection(Outline outline, DocumentSelectionOption.FolderOrDocuments folderOrDocuments, DocumentNode rootNode) {
        if(folderOrDocuments == null) {
            return;
        }

        List<Object> expansionPath = new ArrayList<Object>();

        DocumentNode documentNode = findDocumentNode(folderOrDocuments, rootNode);
        if(documentNode == null || documentNode.getParent() == null) {
            return;
        }

        //expand only to the parent of the matching node, not the node itself
        documentNode = documentNode.getParent();

        while(documentNode != null) {
            expansionPath.add(0, documentNode);
            documentNode = documentNode.getParent();
        }

        TreePath path = new TreePath(expansionPath.toArray());
        outline.expandPath(path);
    }

    /**
     * Reads the selection straight from the outline rows, so it reflects whatever
     * FolderAwareSelectionModel has allowed to stay selected.
     */
    @Override
    public DocumentSelectionOption.FolderOrDocuments getSelectedDocuments() {
        if(outline == null) {
            throw new IllegalStateException("You cannot get the selected documents before calling showChooserDialog()");
        }
        List<AnnotatedPluginDocument> selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        // Rows are read in ascending order, and the first folder row returns that folder alone.
        // Otherwise the selected documents are returned in row order, and an empty selection gives
        // an empty list.
        for(int row : outline.getSelectedRows()) {
            DocumentNode node = (DocumentNode) outline.getValueAt(row, 0);
            if(node.getDatabase() != null) {
                return new DocumentSelectionOption.FolderOrDocuments(node.getDatabase());
            }
            selectedDocuments.add(node.getDocument());
        }
        return new DocumentSelectionOption.FolderOrDocuments(selectedDocuments);
    }

    /**
     * Keeps the selection to either a single folder or documents only. Calls that add or move
     * selection are passed to the original model and then re-checked by enforceSelectionRules,
     * while removals, clears and queries go straight through.
     */
    private static class FolderAwareSelectionModel implements ListSelectionModel {
        private ListSelectionModel delegate;
        private Outline outline;
        private boolean multipleSelectionAllowed;

        private FolderAwareSelectionModel(ListSelectionModel original, Outline outline, boolean multipleSelectionAllowed) {
            this.delegate = original;
            this.outline = outline;
            this.multipleSelectionAllowed = multipleSelectionAllowed;
        }

        /**
         * Scans the selected rows in ascending order. A folder is kept only if it is the first
         * folder and no document came before it, and a later document removes that kept folder.
         * Example: folder at row 2, document at row 3 and folder at row 5 leaves only row 3
         * selected.
         */
        private void enforceSelectionRules() {
            int[] selectedRows = outline.getSelectedRows();
            if (selectedRows.length > 1) {
                boolean documentSelected = false;
                int folderIndex = -1;
                // The removals are grouped as one adjusting sequence, so listeners that check
                // getValueIsAdjusting can wait for the final state.
                delegate.setValueIsAdjusting(true);
                for (int selectedRow : selectedRows) {
                    DocumentNode node = (DocumentNode) outline.getValueAt(selectedRow, 0);
                    if (node.getDatabase() != null) {//folder
                        if (!documentSelected && folderIndex == -1) {
                            folderIndex = selectedRow;
                        } else {
                            delegate.removeSelectionInterval(selectedRow, selectedRow);
                        }
                    } else {//document
                        documentSelected = true;
                        if (folderIndex != -1) {
                            delegate.removeSelectionInterval(folderIndex, folderIndex);
                        }
                    }
                }
                delegate.setValueIsAdjusting(false);
            } else if (selectedRows.length == 1) {
                // When multiple selection is off, a lone folder selection is cleared, so only
                // documents can be chosen in that mode.
                if (!multipleSelectionAllowed) {
                    DocumentNode node = (DocumentNode) outline.getValueAt(selectedRows[0], 0);
                    if (node.database != null) {
                        // This is the wrapper's own clearSelection, which goes straight to the
                        // delegate and does not run these rules again.
                        clearSelection();
                    }
                }
            }
        }

        /**
         * Every mutating call re-reads the entire selection afterwards, not just the interval that
         * changed.
         */
        public void setSelectionInterval(int index0, int index1) {
            delegate.setSelectionInterval(index0, index1);
            enforceSelectionRules();
        }

        public void addSelectionInterval(int index0, int index1) {
            delegate.addSelectionInterval(index0, index1);
            enforceSelectionRules();
        }

        public void removeSelectionInterval(int index0, int index1) {
            delegate.removeSelectionInterval(index0, index1);
        }

        public int getMinSelectionIndex() {
            return delegate.getMinSelectionIndex();
        }

        public int getMaxSelectionIndex() {
            return delegate.getMaxSelectionIndex();
        }

        public boolean isSelectedIndex(int index) {
            return delegate.isSelectedIndex(index);
        }

        public int getAnchorSelectionIndex() {
            return delegate.getAnchorSelectionIndex();
        }

        public void setAnchorSelectionIndex(int index) {
            delegate.setAnchorSelectionIndex(index);
            enforceSelectionRules();
        }

        public int getLeadSelectionIndex() {
            return delegate.getLeadSelectionIndex();
        }

        public void setLeadSelectionIndex(int index) {
            delegate.setLeadSelectionIndex(index);
            enforceSelectionRules();
        }

        public void clearSelection() {
            delegate.clearSelection();
        }

        public boolean isSelectionEmpty() {
            return delegate.isSelectionEmpty();
        }

        /**
         * Inserting rows, as when a folder expands, shifts the selected indexes, so the rules are
         * checked again.
         */
        public void insertIndexInterval(int index, int length, boolean before) {
            delegate.insertIndexInterval(index, length, before);
            enforceSelectionRules();
        }

        public void removeIndexInterval(int index0, int index1) {
            delegate.removeIndexInterval(index0, index1);
        }

        public void setValueIsAdjusting(boolean valueIsAdjusting) {
            delegate.setValueIsAdjusting(valueIsAdjusting);
        }

        public boolean getValueIsAdjusting() {
            return delegate.getValueIsAdjusting();
        }

        public void setSelectionMode(int selectionMode) {
            delegate.setSelectionMode(selectionMode);
        }

        public int getSelectionMode() {
            return delegate.getSelectionMode();
        }

        public void addListSelectionListener(ListSelectionListener x) {
            delegate.addListSelectionListener(x);
        }

        public void removeListSelectionListener(ListSelectionListener x) {
            delegate.removeListSelectionListener(x);
        }
    }

    /**
     * A node is one of three kinds: the root, which holds neither a document nor a folder, a
     * document node, or a folder node. Access to the children list is guarded by synchronizing on
     * that list.
     */
    private static class DocumentNode implements TreeNode {
        private DocumentNode parent;
        private final List<DocumentNode> children;
        private AnnotatedPluginDocument document;
        private WritableDatabaseService database;

        public DocumentNode() {
            children = new ArrayList<DocumentNode>();
        }

        public DocumentNode(AnnotatedPluginDocument document) {
            if(document==null) {
                throw new RuntimeException("Cannot create a node with a null document");
            }
            this.document = document;
            children = new ArrayList<DocumentNode>();
        }

        public DocumentNode(WritableDatabaseService database) {
            if(database==null) {
                throw new RuntimeException("Cannot create a node with a null folder");
            }
            this.database = database;
            children = new ArrayList<DocumentNode>();
        }

        @Override
        public String toString() {
            // The folder name, the document name or the root label is used as the row's display
            // name by renderDataProvider.
            if(database != null) {
                return database.getFolderName();
            }
            if(document != null) {
                return document.getName();
            }
            return "Documents";
        }

        /**
         * Each insert re-sorts the whole list, placing folders before documents and ordering each
         * group by lower-cased name; only the sign of the comparator results matters. Example:
         * adding "beta" to [folder Zeta, alpha] gives Zeta, alpha, beta.
         */
        private void addChild(DocumentNode child) {
            synchronized (children) {
                children.add(child);
                Collections.sort(children, new Comparator<DocumentNode>() {
                    public int compare(DocumentNode o1, DocumentNode o2) {
                        if(o1.database != null && o2.database == null) {
                            return Integer.MIN_VALUE;
                        }
                        if(o1.database == null && o2.database != null) {
                            return Integer.MAX_VALUE;
                        }
                        if(o1.database != null && o2.database != null) {
                            return o1.database.getFolderName().toLowerCase().compareTo(o2.database.getFolderName().toLowerCase());
                        }
                        if(o1.document != null && o2.document != null) {
                            return o1.document.getName().toLowerCase().compareTo(o2.document.getName().toLowerCase());
                        }
                        if(o1.document == null) {
                            return Integer.MAX_VALUE;
                        }
                        return Integer.MIN_VALUE;
                    }
                });
            }
        }

        /**
         * Only document nodes refuse children; folders and the root accept them.
         */
        public boolean getAllowsChildren() {
            return getDocument() == null;
        }

        public boolean isLeaf() {
            return !getAllowsChildren();
        }

        private void removeChild(DocumentNode child) {
            synchronized (children) {
                children.remove(child);
            }
        }

        /**
         * The node is first detached from its current parent, so it sits in only one children list
         * at a time; the new parent must not be null.
         */
        public void setParent(DocumentNode parent) {
            if(this.parent != null) {
                this.parent.removeChild(this);
            }
            parent.addChild(this);
            this.parent = parent;
        }

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public WritableDatabaseService getDatabase() {
            return database;
        }

        public DocumentNode getParent() {
            return parent;
        }

        /**
         * Returns a copy made under the lock, so callers can iterate, for instance while
         * recursing, even if the list changes meanwhile.
         */
        public Enumeration<DocumentNode> children() {
            synchronized (children) {
                return new Vector<DocumentNode>(children).elements();
            }
        }

        public DocumentNode getChildAt(int i) {
            synchronized (children) {
                return children.get(i);
            }
        }

        public int getIndex(TreeNode treeNode) {
            synchronized (children) {
                return children.indexOf(treeNode);
            }
        }

        public int getChildCount() {
            synchronized (children) {
                return children.size();
            }
        }

        public void clearChildren() {
            synchronized (children) {
                children.clear();
            }
        }

        /**
         * When a document list is present, the node matches only a one-element list whose document
         * equals its own, so a selection of several documents matches no node. Otherwise the
         * requested folder is compared with this node's folder using equals.
         */
        public boolean matches(DocumentSelectionOption.FolderOrDocuments folderOrDocuments) {
            if(folderOrDocuments.getDocuments() != null) {
                return folderOrDocuments.getDocuments().size() == 1 && folderOrDocuments.getDocuments().get(0).equals(document);
            }
            return folderOrDocuments.getFolder().equals(database);
        }
    }
}
