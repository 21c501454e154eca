/*
 * Builds and shows a modal chooser with a tree of writable database folders on the left and a
 * filterable document table on the right, then records which documents or folder the user picked.
 * showChooserDialog stores the options and builds the pane. If the search cache has not finished
 * indexing, it shows a waiting panel and builds the pane once the cache reports updates. After the
 * dialog closes it saves tree and subfolder preferences and sets folderOption from the pressed
 * button. Tree selection, the subfolder checkbox and the filter text all go through
 * updateDocumentList and showDocuments, which keep currentDocuments as the unfiltered list that
 * the search panel re-filters. Without a search cache, each folder is browsed on a
 * FolderSearchThread, and its result is applied on the event thread only if that folder is still
 * selected.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.WritableDatabaseServiceTree;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jebl.util.ProgressListener;

import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

import static com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption.FolderOrDocuments.EMPTY;

public class DocumentChooserDialog {
    /**
     * Unique ID of the synthetic "Additional Documents" folder; updateDocumentList compares the
     * selected folder's ID with it to show additionalDocuments instead of scanning or searching.
     */
    private static final String additionalDocumentsId = "additionalDocuments";

    /**
     * May be null (second constructor); then folders are browsed one at a time on a background
     * thread and "Use All Folders" is never offered.
     */
    private final DocumentSearchCache<? extends PluginDocument> searchCache;
    /**
     * Snapshot of the cache's documents taken by createChooserPane, sorted, then narrowed per
     * folder in updateDocumentList; stays empty when there is no cache.
     */
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Accepted types: drive the title wording, the subfolder preference key and, when browsing
     * folders, isAcceptedDocument.
     */
    private Set<DocumentType> documentTypes;
    /**
     * Optional extra test applied only to documents fetched by FolderSearchThread; null accepts
     * every document of an accepted type.
     */
    private final DocumentFilter documentFilter;
    /**
     * When non-null it replaces the type-derived wording in the dialog title and the folder-search
     * messages.
     */
    private final String label;

    // OPTIONS
    private List<AnnotatedPluginDocument> additionalDocuments;
    /**
     * Fields whose values matchesSearch checks besides the document name; must be non-null once a
     * filter is typed. Also handed to the chooser table.
     */
    private List<DocumentField> fields;
    private boolean allowFolders;
    /**
     * Set from the pressed button after the dialog closes; a value preset through setFolderOption
     * is pushed into each newly built table.
     */
    private DocumentSelectionOption.FolderOrDocuments folderOption;

    //GUI STUFF
    private DocumentChooserComponent documentChooser;
    /**
     * Exists only with a search cache; its state is stored per set of document types under
     * subfolderPrefKey.
     */
    private JCheckBox subfolderCheckBox;
    private SearchPanel searchPanel;
    /**
     * Exists only without a search cache; shows the subfolder notice followed by the folder-search
     * status.
     */
    GLabel subfolderLabel;

    /**
     * Twelve animation frames for the waiting indicator, loaded once per class from
     * activity_large1.gif through activity_large12.gif.
     */
    private static Image[] activityIcons = new Image[12];

    static {
        for(int i = 0; i < activityIcons.length; i++) {
            activityIcons[i] = IconUtilities.getImage("activity_large" + (i + 1) + ".gif");
        }
    }

    private static final String selectOption = "Select";
    public static final String useAllFoldersOption = "Use All Folders";
    public static final String useFolderOption = "Use Folder";
    /**
     * Shared root node for chooser state; showChooserDialog switches to a named child when
     * prefsNodeName is non-empty, so different names keep separate settings.
     */
    private Preferences preferences = Preferences.userNodeForPackage(DocumentChooserDialog.class).node("DocumentChooser");
    /**
     * Registered with the search cache only when indexing was incomplete at open time; each
     * notification rebuilds the pane while the dialog is open.
     */
    private SimpleListener refreshListener;

    private Preferences treePreferences;

    /**
     * Accepts exactly the cache's own document type, with no filter and no custom label;
     * searchCache must be non-null here because getDocumentType is called on it.
     */
    public DocumentChooserDialog(DocumentSearchCache searchCache) {
        this.searchCache = searchCache;
        this.documentTypes = Collections.singleton(searchCache.getDocumentType());
        this.documentFilter = null;
        this.label = null;
    }

    /**
     * Here searchCache may be null, and documentTypes must be non-null because the label and key
     * builders iterate it.
     */
    public DocumentChooserDialog(DocumentSearchCache searchCache, Set<DocumentType> documentTypes, DocumentFilter documentFilter, String label) {
        this.searchCache = searchCache;
        this.documentTypes = documentTypes;
        this.documentFilter = documentFilter;
        this.label = label;
    }

    /**
     * After a Cancel this keeps whatever value it held before, so it only reflects a new choice
     * when showChooserDialog returned true.
     */
    public DocumentSelectionOption.FolderOrDocuments getFolderOption() {
        return folderOption;
    }

    /**
     * Counts each document once for its own folder and once for every writable ancestor, walking
     * getParentService until the chain reaches a non-writable service or null. For example, a
     * document in folder B under A adds 1 to B and 1 to A. LinkedHashMap keeps first-seen order.
     */
    private Map<WritableDatabaseService, Integer> countDocumentsByService(List<AnnotatedPluginDocument> documents) {
        Map<WritableDatabaseService, Integer> counts = new LinkedHashMap<WritableDatabaseService, Integer>();
        for (AnnotatedPluginDocument document : documents) {
            GeneiousService service = document.getDatabase();
            while(service instanceof WritableDatabaseService) {
                WritableDatabaseService wService = (WritableDatabaseService)service;
                Integer count = counts.get(wService);
                if(count == null) {
                    count = 0;
                }
                counts.put(wService, count + 1);
                service = wService.getParentService();
            }
        }
        return counts;
    }

    /**
     * Builds a stable key fragment: types are sorted by human-readable name, then their document
     * class simple names are joined with "_", so the same set always yields the same key
     * regardless of set iteration order.
     */
    private static String describeDocumentTypes(Set<DocumentType> types) {
        List<DocumentType> sortedTypes = new ArrayList<DocumentType>(types);
        Collections.sort(sortedTypes, new Comparator<DocumentType>() {
            public int compare(DocumentType o1, DocumentType o2) {
                return o1.humanReadableName.compareTo(o2.humanReadableName);
            }
        });

        return StringUtilities.join("_", Lists.transform(sortedTypes, new Function<DocumentType, String>() {
            @Nullable
            @Override
            public String apply(@Nullable DocumentType input) {
                return input.classOfDocument.getSimpleName();
            }
        }));
    }

    /**
     * @param prefsNodeName name of a preferences sub node for the chooser's state, or an empty string to use the shared node
     * @param parent  the parent of the dialog
     * @return true if documents or a folder were chosen, false if the user canceled
     */
    public boolean showChooserDialog(String prefsNodeName,
                                     final JComponent parent,
                                     List<AnnotatedPluginDocument> additionalDocuments,
                                     List<DocumentField> fields,
                                     boolean allowFolders,
                                     boolean showUseAllFolders)
    {
        this.additionalDocuments = additionalDocuments;
        this.fields = fields;
        this.allowFolders = allowFolders;

        final JPanel chooserPane = new GPanel(new BorderLayout());
        chooserPane.setPreferredSize(new Dimension(850, 580));

        // Because the field is reassigned, a second call on the same instance with a name resolves
        // it under this child rather than under the shared node.
        if (prefsNodeName.length() > 0) {
            preferences = preferences.node(prefsNodeName);
        }
        
        // Tree expansion and selection state live under a "treePrefs" child; it is restored in
        // createChooserPane and saved after the dialog closes.
        treePreferences = preferences.node("treePrefs");

        // Must be set before createChooserPane, which reads it for the checkbox's default state.
        subfolderPrefKey = "includeSubFolders_" +  describeDocumentTypes(documentTypes);

        // Shared with the refresh listener so that a cache update arriving after the dialog closes
        // does not rebuild the pane.
        final AtomicBoolean dialogOpen = new AtomicBoolean(true);
        // While indexing is unfinished, a spinner placeholder is shown and the real chooser is
        // built on each cache update. Each rebuild replaces documentTree, documentChooser and the
        // other GUI fields.
        if (searchCache != null && !searchCache.hasSearchedEntireDatabase()) {
            AnimatedIcon icon = new AnimatedIcon(activityIcons, 50, true);
            JLabel label = new JLabel();
            label.setOpaque(false);
            label.setForeground(Color.lightGray);
            label.setFont(new Font("Sans Serif", Font.BOLD, 24));
            label.setIcon(icon);
            label.setText("Waiting for indexing to finish...");
            JPanel waitPanel = new JPanel(new GridBagLayout());
            waitPanel.setBackground(Color.white);
            waitPanel.add(label);

            chooserPane.add(waitPanel, BorderLayout.CENTER);
            refreshListener = new SimpleListener() {
                public void objectChanged() {
                    // Cache listeners may fire off the event thread, so the Swing changes are
                    // moved onto it.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            // if we have already dismissed the dialog, get out of here
                            if (!dialogOpen.get()) {
                                return;
                            }
                            chooserPane.removeAll();
                            chooserPane.add(createChooserPane(chooserPane), BorderLayout.CENTER);
                            chooserPane.revalidate();
                        }
                    });
                }
            };
            searchCache.addDocumentsUpdatedListener(refreshListener);
        } else {
            chooserPane.add(createChooserPane(chooserPane), BorderLayout.CENTER);
        }

        // Disables the dialog's default button whenever the pane's hierarchy changes, such as when
        // it is added to the dialog. If there is no root pane or default button, getDefaultButton
        // returns a detached button and this has no visible effect.
        chooserPane.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                getDefaultButton(chooserPane).setEnabled(false);
            }
        });

        // Button order: Select, then Use All Folders (needs the flag, allowFolders and a cache),
        // then Use Folder (needs allowFolders), then Cancel.
        List<String> optionList = new ArrayList<String>();
        optionList.add(selectOption);
        if (showUseAllFolders && allowFolders && searchCache != null) {
            optionList.add(useAllFoldersOption);
        }
        if (allowFolders) {
            optionList.add(useFolderOption);
        }
        optionList.add("Cancel");
        String[] optionNames = optionList.toArray(new String[optionList.size()]);
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(optionNames, "Select " + getDocumentTypeLabel("documents"), parent, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(900);
        options.setMaxHeight(600);

        // Blocks until the dialog closes; the result is compared with the option names below, and
        // anything else counts as a cancel.
        Object selection = Dialogs.showDialog(options, chooserPane);
        dialogOpen.set(false);

        // Tree state is saved whichever button was pressed, including Cancel.
        if (documentTree != null) {
            TreeStatePreferences.saveState(documentTree, treePreferences);
        }
        // A disabled checkbox's value is not written back.
        if (subfolderCheckBox!=null && subfolderCheckBox.isEnabled()) {
            preferences.putBoolean(subfolderPrefKey, subfolderCheckBox.isSelected());
        }

        if (useAllFoldersOption.equals(selection)){
            folderOption = EMPTY;
        }

        // "Use Folder" with no folder selected in the tree falls back to EMPTY, the same result as
        // "Use All Folders".
        if (useFolderOption.equals(selection)){
            WritableDatabaseService service = documentTree != null ? documentTree.getSelectedService() : null;
            if (service == null) {
                folderOption = EMPTY;
            } else {
                folderOption = new DocumentSelectionOption.FolderOrDocuments(service);
            }
        }

        else if (selectOption.equals(selection)){
            // On Cancel none of these branches run, so folderOption keeps its previous value.
            folderOption = documentChooser.getFolderOrDocuments();
        }

        // True only for the three accepting buttons.
        return selectOption.equals(selection) || useAllFoldersOption.equals(selection) || useFolderOption.equals(selection);
    }

    /**
     * Package-private so FolderSearchThread can check the current selection; replaced each time
     * the pane is rebuilt.
     */
    WritableDatabaseServiceTree documentTree;
    private String subfolderPrefKey;
    /**
     * Unfiltered list last shown for the selected folder; the search panel re-filters it on every
     * search start or stop.
     */
    private List<AnnotatedPluginDocument> currentDocuments;
    /**
     * Prefix of subfolderLabel's text; the folder-search status is appended to it.
     */
    private final String subfolderNotice = "Subfolders not included. ";
    /**
     * Enabled only when the tree's selection differs from the application's currently selected
     * service.
     */
    private GButton jumpButton;

    /**
     * Builds a fresh split pane from the current cache contents; parent is used only to size the
     * divider.
     */
    private JSplitPane createChooserPane(final JPanel parent) {
        // Copied into a new list so the synthetic folder can be appended locally.
        List<WritableDatabaseService> selectableServices = new ArrayList<WritableDatabaseService>(ClipboardAccess.getWritableDatabaseServices());
        Map<WritableDatabaseService, Integer> counts = null;
        // Reset first so that, without a cache, the per-folder scan has nothing to match.
        documents = Collections.emptyList();
        if (searchCache != null) {
            documents = searchCache.getDocuments();
            // Sorted with the table's comparator before counting, so every folder's list comes out
            // in that order.
            documents.sort(DocumentChooserComponent.DOCUMENT_COMPARATOR);
            counts = countDocumentsByService(documents);
        }

        // additionalDocuments must be non-null. When non-empty, they appear as a dummy folder that
        // always reports AVAILABLE, with a count equal to the list size (recorded only when counts
        // exist).
        if (!additionalDocuments.isEmpty()) {
            WritableDatabaseService.DummyService additionalService = new WritableDatabaseService.DummyService("Additional Documents", additionalDocumentsId, StandardIcons.folder.getIcons()) {
                @Override
                public ServiceStatus getStatus(boolean checkCanUse) {
                    return ServiceStatus.AVAILABLE;
                }
            };
            if(counts != null) {
                counts.put(additionalService, additionalDocuments.size());
            }
            selectableServices.add(additionalService);
        }

       // Counts are null without a cache, and the boolean tells the tree whether a cache is
       // present.
       documentTree = new WritableDatabaseServiceTree(selectableServices, searchCache != null, counts);

        // The first visible row, if any, is passed to restoreState both as a node and as a
        // one-element selection set.
        TreePath firstNode = documentTree.getPathForRow(0);
        DefaultMutableTreeNode selectedTree = firstNode != null ? (DefaultMutableTreeNode) firstNode.getLastPathComponent() : null;
        Set<DefaultMutableTreeNode> toSelect = selectedTree != null ?Collections.singleton(selectedTree) : Collections.<DefaultMutableTreeNode>emptySet();
        TreeStatePreferences.restoreState(documentTree, treePreferences, selectedTree, toSelect);

        // Attached after restoreState, so selection changes made while restoring do not reach
        // updateDocumentList; the first list is loaded once the rest of the pane exists.
        documentTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                updateDocumentList(documentTree);
            }
        });

        // The table's visible rows come from later showDocuments calls.
        documentChooser = new DocumentChooserTable(documents, Collections.emptyList(), allowFolders, fields);

        // A preset option, or the one left from an earlier showing, is reapplied to the new table.
        if (folderOption != null) {
            documentChooser.setFolderOrDocuments(folderOption);
        }

        jumpButton = new GButton("Jump to Current Folder");
        jumpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only writable services can be selected in the tree; any other current service is
                // ignored.
                GeneiousService currentService = ServiceUtilities.getSelectedService();
                if (currentService instanceof WritableDatabaseService) {
                    documentTree.setSelectedService((WritableDatabaseService)currentService);
                    documentTree.scrollPathToVisible(documentTree.getSelectionPath());
                }
            }
        });

        JPanel buttonPanel = new GPanel(new BorderLayout());
        buttonPanel.add(jumpButton, BorderLayout.WEST);

        if (searchCache != null) {
            // Defaults to checked when no preference is stored for this type set.
            subfolderCheckBox = new GCheckBox("Show In Subfolders", preferences.getBoolean(subfolderPrefKey, true));
            subfolderCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updateDocumentList(documentTree);
                }
            });
            // jumpButton was put in WEST first, but it is re-added to the left pane below, which
            // moves it out of this panel, so this slot ends up holding the checkbox.
            buttonPanel.add(subfolderCheckBox, BorderLayout.WEST);
        }
        else {
            subfolderLabel = new GLabel(subfolderNotice, SwingConstants.LEFT);
            subfolderLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
            buttonPanel.add(subfolderLabel, BorderLayout.CENTER);
        }
        // Both start and stop re-filter the current folder's list, so clearing the text restores
        // the full list.
        searchPanel = new SearchPanel("Filter", true);
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String searchString) {
                showDocuments(currentDocuments);
            }

            public void searchStopped() {
                showDocuments(currentDocuments);
            }
        });
        searchPanel.setSize(searchPanel.getPreferredSize());

        // Wrap the search field in a grid bag panel
        JPanel searchPanelForAlign = new JPanel(new GridBagLayout());
        // Default constraints center the search field inside its wrapper panel.
        GridBagConstraints c = new GridBagConstraints();
        searchPanelForAlign.add(searchPanel, c);
        searchPanelForAlign.setBorder(new EmptyBorder(0,0,2,0));
        buttonPanel.add(searchPanelForAlign, BorderLayout.EAST);

        // Must run after jumpButton, subfolderCheckBox and searchPanel exist, because
        // updateDocumentList and showDocuments use all three.
        updateDocumentList(documentTree);

        JSplitPane documentSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Outside Mac, the basic split UI is used with its divider border removed.
        if (!SystemUtilities.isMac()) {
            documentSplit.setUI(new BasicSplitPaneUI());
            ((BasicSplitPaneUI)documentSplit.getUI()).getDivider().setBorder(null);
        }

        documentSplit.setBorder(null);
        documentSplit.setContinuousLayout(true);
        JPanel simplePane = new JPanel(new BorderLayout(0, 2));
        JPanel buttonPane = new JPanel(new BorderLayout());
        buttonPane.add(jumpButton, BorderLayout.WEST);
        simplePane.add(buttonPane, BorderLayout.NORTH);
        simplePane.add(new JScrollPane(documentTree), BorderLayout.CENTER);
        documentSplit.setLeftComponent(simplePane);
        JPanel documentPanel = new JPanel(new BorderLayout());
        documentPanel.add(documentChooser.getComponent(), BorderLayout.CENTER);
        documentPanel.add(buttonPanel, BorderLayout.NORTH);
        documentSplit.setRightComponent(documentPanel);
        // A quarter of the parent's preferred width; with the 850-pixel width set in
        // showChooserDialog, that is 850 / 4 = 212 pixels.
        documentSplit.setDividerLocation(parent.getPreferredSize().width / 4);
        return documentSplit;
    }

    /**
     * Chooses the documents for the selected folder from one of three sources: the additional
     * list, a scan of the cached snapshot, or an asynchronous folder search.
     */
    private void updateDocumentList(WritableDatabaseServiceTree documentTree) {
        final WritableDatabaseService selectedFolder = documentTree.getSelectedService();
        // Compared by identity with the application's selected service.
        jumpButton.setEnabled(selectedFolder != ServiceUtilities.getSelectedService());
        // Always false without a cache, because there is no checkbox then.
        boolean useSubfolders = subfolderCheckBox!=null && subfolderCheckBox.isSelected();
        String selectedFolderId = selectedFolder != null ? selectedFolder.getUniqueID() : null;

        List<AnnotatedPluginDocument> visibleDocuments = new ArrayList<AnnotatedPluginDocument>();
        // With no selected folder the list stays empty.
        if (selectedFolderId != null) {
            if (selectedFolderId.equals(additionalDocumentsId)) {
                visibleDocuments.addAll(additionalDocuments);
            } else {
                if (searchCache != null) {
                    for (AnnotatedPluginDocument doc :  documents) {
                        DatabaseService database = doc.getDatabase();
                        if (database != null) {
                            String url = database.getUniqueID();
                            // Matching is by unique ID prefix. With selected ID "x", a document in
                            // "x" always matches, and one in "x/y" matches only when subfolders
                            // are on; "xy" never matches.
                            if (url.equals(selectedFolderId) || useSubfolders && url.startsWith(selectedFolderId + "/")) {
                                visibleDocuments.add(doc);
                            }
                        } else {
                            ActivityLog.logWarning("Document " + doc.getName() + " has no database. This should only happen if someone deletes a document from a shared database while you are viewing a document chooser.");
                        }
                    }
                } else {
                    // The table is cleared now and filled later by FolderSearchThread.
                    startFolderSearch(selectedFolder);
                }
            }
        }

        // Always called, so the table is cleared when nothing matches or while a folder search is
        // still running.
        showDocuments(visibleDocuments);
    }

    void showDocuments(List<AnnotatedPluginDocument> documents) {
        // Stores the unfiltered list first, so a later filter change can re-filter it.
        currentDocuments = documents;
        List<AnnotatedPluginDocument> filteredDocuments = filterBySearch(documents);
        documentChooser.setDocuments(filteredDocuments);
    }

    private List<AnnotatedPluginDocument> filterBySearch(List<AnnotatedPluginDocument> documents) {
        // Both sides are lowercased, so matching is case-insensitive; an empty filter returns the
        // same list instance unchanged.
        String search = searchPanel.getSearchText().toLowerCase();
        if (search.length() > 0) {
            List<AnnotatedPluginDocument> filtered = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument annotatedDoc : documents) {
                if (matchesSearch(annotatedDoc, search)) {
                    filtered.add(annotatedDoc);
                }
            }
            return filtered;
        } else {
            return documents;
        }
    }

    /**
     * Substring match on the name or on any listed field's string value; null field values are
     * skipped.
     */
    private boolean matchesSearch(AnnotatedPluginDocument annotatedDoc, String search) {
        if (annotatedDoc.getName().toLowerCase().contains(search)) {
            return true;
        }
        for (DocumentField field : fields) {
            Object value = annotatedDoc.getFieldValue(field);

            if (value != null && value.toString().toLowerCase().contains(search)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the alias-resolved document; both the type check and the optional filter must pass.
     */
    private boolean isAcceptedDocument(AnnotatedPluginDocument alias){
        AnnotatedPluginDocument doc = alias;

        // reject documents whose type is not one of the accepted types
        if (!DocumentType.matches(documentTypes, doc)) {
            return false;
        }

        // check if this document is accepted by the document filter
        if (documentFilter != null && !documentFilter.accepts(doc)) {
            return false;
        }
        return true;
    }

    private void startFolderSearch(WritableDatabaseService folder) {
        // searchingNotifier is queued through CallSoon with 100 as its delay argument and is
        // cancelled when the result is applied.
        CallSoon.add(searchingNotifier, 100, true);
        // Each selection change starts a new thread; a result that arrives after the selection has
        // moved on is dropped when applied.
        new FolderSearchThread(this, folder).start();
    }

    /**
     * Uses subfolderLabel, which exists only in the no-cache layout, the only layout that starts
     * folder searches.
     */
    Runnable searchingNotifier = new Runnable() {
        public void run() {
            subfolderLabel.setText(subfolderNotice + "Searching...");
        }
    };

    /**
     *
     * @param plural A plural label for the default case (e.g. "dogs")
     * @return an appropriate label given the selected document types.
     */
    private String getDocumentTypeLabel(String plural) {
        // A custom label wins outright. Otherwise, for example, the single type
        // NUCLEOTIDE_SEQUENCE_TYPE gives "nucleotide sequences", a mix of sequence and
        // sequence-list types gives "sequences", and any other multi-type set gives the plural
        // argument.
        if (label != null) {
            return label;
        }
        String result = plural;
        // One type: its lowercased human-readable name, with four sequence-related types
        // overridden.
        if (documentTypes.size() == 1) {
            DocumentType type = documentTypes.iterator().next();
            result = type.humanReadableName.toLowerCase();
            if (type == DocumentType.OLIGO_DOC_TYPE) {
                result = "primers";
            }
            if (type == DocumentType.NUCLEOTIDE_SEQUENCE_TYPE) {
                result = "nucleotide sequences";
            }
            if (type == DocumentType.AMINO_ACID_SEQUENCE_TYPE) {
                result = "protein sequences";
            }
            if (type == DocumentType.SEQUENCE_TYPE) {
                result = "sequences";
            }
        }
        // Only sets whose every member is one of these six sequence or sequence-list types
        // qualify.
        if (documentTypes.size() > 1 && Sets.newHashSet(DocumentType.SEQUENCE_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_TYPE,
                DocumentType.AMINO_ACID_SEQUENCE_TYPE, DocumentType.SEQUENCE_LIST_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE,
                DocumentType.PROTEIN_SEQUENCE_LIST_TYPE).containsAll(documentTypes)) {
            result = "sequences";
        }
        return result;


    }

    /**
     * Never returns null; it falls back to a new unattached button, so callers can call setEnabled
     * without checking.
     */
    private JButton getDefaultButton(JComponent pane) {
        JRootPane rootPane = pane.getRootPane();
        if (rootPane != null) {
            JButton defaultButton = rootPane.getDefaultButton();
            if (defaultButton != null) {
                return defaultButton;
            }
        }
        return new JButton();
    }

    /**
     * Null is stored as EMPTY; the value is pushed into the table the next time the pane is built.
     */
    public void setFolderOption(DocumentSelectionOption.FolderOrDocuments folderOption) {
        if(folderOption == null) {
            folderOption = EMPTY;
        }
        this.folderOption = folderOption;
    }

    /**
     * Lists one folder's documents off the event thread, using the outer dialog's acceptance rules
     * and GUI fields.
     */
    class FolderSearchThread extends Thread {
        final WritableDatabaseService service;
        final DocumentChooserDialog dialog;

        FolderSearchThread(DocumentChooserDialog dialog, WritableDatabaseService service) {
            this.dialog = dialog;
            this.service = service;
        }

        @Override
        public void run() {
            List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
            String message = "";
            try {
                // A browse query with no progress reporting; it blocks only this thread.
                List<AnnotatedPluginDocument> files = service.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
                for (AnnotatedPluginDocument doc : files) {
                    // Acceptance is judged on the alias target, but the original listed document
                    // is what gets shown.
                    AnnotatedPluginDocument alias = AliasDocument.followAlias(doc);
                    if (isAcceptedDocument(alias)) {
                        results.add(doc);
                    }
                }

                // A message is set only when something was left out. With none accepted the text
                // is "No ... in folder." (this includes an empty folder). If 3 of 5 are accepted
                // for the single oligo type, the text is "Only showing primers.".
                if (results.size() == 0 || results.size() < files.size()) {
                    String label = getDocumentTypeLabel("applicable documents");
                    if (results.size() == 0) {
                        message = "No " + label + " in folder.";
                    } else {
                        message = "Only showing " + label + ".";
                    }
                }
            } catch (DatabaseServiceException e) {
                // On failure the result list may hold documents accepted before the exception, and
                // an error dialog is requested from this background thread.
                message = "Search Failed";

                Dialogs.showMessageDialog("Can't search folder '" + service.getName() + "': " + e.getMessage());
            }
            final String result = message;
            final List<AnnotatedPluginDocument> accepted = results;
            // Applied on the event thread only if this folder is still selected (identity check);
            // then the pending "Searching..." notice is cancelled and the status replaces it.
            ThreadUtilities.invokeLater(new Runnable() {
                public void run() {
                    if(dialog.documentTree.getSelectedService() == service) {
                        CallSoon.cancel(searchingNotifier);
                        subfolderLabel.setText(subfolderNotice + result);
                        showDocuments(accepted);
                    }
                }
            });
        }
    }
}
