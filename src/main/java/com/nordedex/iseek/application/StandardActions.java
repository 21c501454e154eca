/*
 * Builds the application's standard menu, toolbar and shortcut actions, registers them with the
 * menu manager, and keeps their enabled state in step with the component the menus currently
 * target. Generic edit actions such as cut, copy, paste, undo and delete are StandardAction
 * proxies. On each update they are rebound to an action from the target component's ActionMap or,
 * failing that, from the ActionProvider of the enclosing document viewer wrapper, and they mirror
 * that action's enabled flag. Other actions work directly on the selected database panel's
 * document table, the focused window or the find dialog. Callers construct the object, call
 * registerActions once, then call updateActionStates and updateMenuState as focus and selection
 * change; Save As, print and export all find their target through the menu manager's current
 * target component.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.OpenUrlAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedActionProvider;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.versioncheck.UpgradeCheckThread;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.FindDialog;
import com.nordedex.iseek.gui.PrintSupport;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.iseek.standard.preferences.PreferencesDialog;
import com.nordedex.iseek.standard.preferences.PreferencesExporter;
import com.nordedex.iseek.standard.preferences.PreferencesImporter;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

/**
 * All standard actions for the application.
 * <p/>
 * Allows easy access to the actions as well as a method to add all the actions to the menu and toolbars.
 */
public class StandardActions {

    /**
     * Supplies the current menu target component, which most enable checks and Save As resolve
     * against, and receives every action added in registerActions.
     */
    private MenuManager menuHelper;
    /**
     * Gives access to the selected service panel; the table-based actions do nothing unless that
     * panel is a DatabaseServicePanel.
     */
    private MainFrameHelper mainFrameHelper;
    /**
     * The HelpController passed to the constructor, not a document ActionProvider; the help toggle
     * calls its show and hide methods and the Tutorial action calls showTutorial.
     */
    private HelpController actionProvider;
    private Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappers;

    /**
     * Callback supplied by the caller for help display; the help toggle calls showHelp when it
     * becomes selected and hideHelp when it is deselected.
     */
    public interface HelpController {
        /**
         * Called when clients should display help
         */
        void showHelp();

        /**
         * Called when clients should stop displaying help
         */
        void hideHelp();

        /**
         * Called each time the Tutorial entry in the Help menu is chosen.
         */
        void showTutorial();
    }


    /**
     * Field initialisers run before this body, so every action already exists here. The find
     * dialog created now is owned by the main frame, which gives updateActionStates and the find
     * actions a dialog to query before Find in Document is ever used.
     */
    public StandardActions(MenuManager menuHelper, MainFrameHelper mainFrameHelper, HelpController actionProvider) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        this.actionProvider = actionProvider;
        this.findDialog = new FindDialog(GuiUtilities.getMainFrame(), menuHelper);
    }

    /**
     * Refreshes the actions that depend on the menu target. The three find actions copy the
     * enabled flags the find dialog has just computed, then the edit and save proxies are rebound
     * and print/export enablement is recomputed. Must run on the event dispatch thread, because
     * updateEditActions asserts it.
     */
    public void updateActionStates(JComponent targetComponent) {
        findDialog.checkActionEnabledStates();
        findInDocumentAction.setEnabled(findDialog.getFindAction().isEnabled());
        findNextAction.setEnabled(findDialog.getFindNextAction().isEnabled());
        findPreviousAction.setEnabled(findDialog.getFindPrevAction().isEnabled());
        updateEditActions(targetComponent);
        updatePrintEnabled(targetComponent);
    }

    /**
     * Returns a new mutable list on each call, with fresh divider instances. Menu order comes from
     * each entry's fractional File location, not from list order: the divider at 0.55 sits before
     * Save (0.6), the one at 0.8 before Print (0.88) and the one at 0.98 before Close (0.99).
     */
    public List<GeneiousAction> getFileMenuActions() {
        return new ArrayList<GeneiousAction>(Arrays.asList(
                saveAction,
                saveAsAction,
                printAction,
                saveAsImageAction,
                minimizeAction,
                closeAction,
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.55),
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.8),
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.98)
        ));
    }


    /**
     * Returns a new mutable list of the edit and find actions. As with the File list, the
     * displayed order follows each action's fractional location, so Undo (0.01) comes first, then
     * Cut (0.11), and Find Next (0.33) follows Find in Document (0.31).
     */
    public List<GeneiousAction> getEditMenuActions() {
        return new ArrayList<GeneiousAction>(Arrays.asList(
                findPreviousAction,
                findNextAction,
                findInDocumentAction,
                selectAllAction,
                deleteAction,
                pasteAction,
                pasteWithoutAnnotationsAction,
                pasteReverseComplementAction,
                copyAction,
                cutAction,
                redoAction,
                undoAction,
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.1),
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.3)
        ));
    }

    /**
     * Fixed-size list of URL-opening actions; the URLs are read from the build's link
     * configuration once, when this object is constructed.
     */
    private final List<GeneiousAction> onlineResourceActions = Arrays.asList(
            new OpenUrlAction("Support Website", AppBuild.links.getSupportWebsiteUrl()),
            new OpenUrlAction("User Manual", AppBuild.links.getUserManualUrl()),
            new OpenUrlAction("View Quickstart Video", AppBuild.links.getQuickstartVideoUrl()),
            new OpenUrlAction("Download More Tutorials", AppBuild.links.getTutorialsUrl()),
            new OpenUrlAction("Plugin Development", AppBuild.links.getPluginDevelopmentUrl()),
            new OpenUrlAction("Knowledge Base", AppBuild.links.getKnowledgeBaseUrl()),
            new OpenUrlAction("License Agreement", AppBuild.links.getLicenseAgreementUrl()),
            new OpenUrlAction("Release Notes", AppBuild.links.getReleaseNotesUrl()),
            new OpenUrlAction(AppBuild.getProductName() + " Website", AppBuild.links.getWebsiteUrl())
    );
    /**
     * Help submenu at 0.03, which places it after Tutorial (0.02) and before the Help divider that
     * registerActions adds at 0.05.
     */
    private final GeneiousAction.SubMenu onlineResourcesMenu = new GeneiousAction.SubMenu(
            new GeneiousActionOptions("Online Resources").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.03),
            onlineResourceActions
    );

    /**
     * Returns a new list that holds only the online resources submenu; the other Help entries are
     * added to the menu manager directly in registerActions.
     */
    public List<GeneiousAction> getHelpMenuActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(onlineResourcesMenu);
        return actions;
    }

    /**
     * Provides the license-related actions; registerActions registers its license listener first
     * and adds its actions near the end.
     */
    private LicenseActions menuPopulator = new LicenseActions();

    /**
     * Acts on the window that has keyboard focus, not on the menu target. A document frame is
     * asked to close through tryClose, any other JFrame is disposed outright, and dialogs and
     * other windows are left alone. Menu+W is bound only on Mac; on other platforms the shortcut
     * is null.
     */
    private final GeneiousAction closeAction = new GeneiousAction("Close") {
        public void actionPerformed(ActionEvent e) {
            Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (w instanceof ISeekDocumentFrame) {
                ((ISeekDocumentFrame) w).tryClose();
            }
            else if (w instanceof JFrame) {
                w.dispose();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99).
            setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK) : null);

    /**
     * Acts only when the focused window is the main frame, which is asked to close through
     * requestClose; with a document frame or dialog focused it does nothing. registerActions adds
     * it only on non-Mac platforms.
     */
    private final GeneiousAction exitAction = new GeneiousAction("Exit") {
        public void actionPerformed(ActionEvent e) {
            Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (w instanceof ISeekFrame) {
                ((ISeekFrame) w).requestClose();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99);

    /**
     * Returns the top-level ancestor of the menu target cast to Window, or null when the menu
     * manager reports no target.
     */
    private Window getMenuTargetWindow() {
        JComponent targetComponent = menuHelper.getMenuTargetComponent();
        return targetComponent == null ? null : (Window) targetComponent.getTopLevelAncestor();
    }


    /**
     * Walks up the parent chain, starting with the container itself, and returns the nearest
     * DocumentViewerWrapper, or null once the top is passed without one. For example, a text field
     * inside a viewer inside a split pane yields that viewer's wrapper.
     */
    private static DocumentViewerWrapper findViewerWrapper(Container container) {
        if (container == null) {
            return null;
        }
        if (container instanceof DocumentViewerWrapper) {
            return (DocumentViewerWrapper) container;
        }
        return findViewerWrapper(container.getParent());
    }

    /**
     * Finds the ActionProvider serving a component in three steps: the nearest
     * DocumentViewerWrapper at or above it, then the enclosing frame's exportable component if
     * that is a wrapper, then the component itself if it is one. A null component falls through
     * all three and returns null, and callers then unbind their actions or fall back to the
     * ActionMap.
     */
    static ActionProvider getActionProvider2(JComponent component) {
        DocumentViewerWrapper dvw = findViewerWrapper(component);
        if (dvw != null) {
            return dvw.getActionProvider();
        }

        JComponent exportableComponent = getExportableComponent2(component);
        if (exportableComponent instanceof DocumentViewerWrapper) {
            return ((DocumentViewerWrapper) exportableComponent).getActionProvider();
        }
        if (component instanceof DocumentViewerWrapper) {
            return ((DocumentViewerWrapper) component).getActionProvider();
        }
        return null;
    }

    /**
     * Edit-menu proxies start disabled and get their real action from updateEditActions. Their
     * locations order the Edit menu: Cut 0.11, Copy 0.12, Paste 0.13.
     */
    private final StandardAction cutAction = new StandardAction("Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X,GuiUtilities.MENU_MASK),
                                        GeneiousActionOptions.MainMenu.Edit, 0.11);
    private final StandardAction copyAction = new StandardAction("Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C,GuiUtilities.MENU_MASK),
                                        GeneiousActionOptions.MainMenu.Edit, 0.12);
    private final StandardAction pasteAction = new StandardAction("Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V,GuiUtilities.MENU_MASK),
                                        GeneiousActionOptions.MainMenu.Edit, 0.13);
    /**
     * Paste Alias is bound only from a 'paste-as-alias' ActionMap entry and has no ActionProvider
     * fallback. Its shortcut is Alt plus the menu modifier plus V, and location 0.1301 puts it
     * directly after Paste at 0.13.
     */
    private final StandardAction pasteAliasAction = new StandardAction(
            new GeneiousActionOptions("Paste Alias", "Paste an alias to a document so that the same document appears in multiple locations")
                    .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.ALT_MASK | GuiUtilities.MENU_MASK))
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.1301)
                    .setProOnly(true),
            false);
    /**
     * Public and static so other code can reuse the same options; this action appears only in the
     * popup menu, at position 0, and has no main-menu entry.
     */
    public static final GeneiousActionOptions goToAliasSourceOptions = new GeneiousActionOptions(
            "Go to Alias Source", "Go the the original document this alias was created from", StandardIcons.alias.getIcons()
    ).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setInPopupMenu(true, 0);

    /**
     * Acts only when the selected service panel is a database panel; the document table then moves
     * from the selected alias to its source document.
     */
    private GeneiousAction goToAliasSourceAction = new NordedexAction(goToAliasSourceOptions) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel selectedServicePanel = mainFrameHelper.getSelectedServicePanel();
            if (selectedServicePanel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel) selectedServicePanel).getDocumentTablePanel().getDocumentTable();
                table.goToAliasSource();
            }
        }
    };

    /**
     * Both extended paste actions bind to a named ActionMap entry or, when the target has none, to
     * an ExtendedActionProvider's matching action; a plain ActionProvider gives them nothing, so
     * they stay disabled. Paste Without Annotations uses Shift plus the menu modifier plus V.
     */
    private final StandardAction pasteWithoutAnnotationsAction = new StandardAction(
            new GeneiousActionOptions("Paste Without Annotations",
                    "Only available when a sequence has been copied from inside " +  Geneious.getName())
                    .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_V,InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK))
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.131),
            false);
    private final StandardAction pasteReverseComplementAction = new StandardAction(
            new GeneiousActionOptions("Paste Reverse Complement",
                    "Only available when a nucleotide sequence has been copied from inside " + Geneious.getName())
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.132),
            false);
    /**
     * Delete has no shortcut of its own; on Mac, plain Delete and menu+Backspace reach it through
     * the forwarding actions below while it is enabled.
     */
    private final StandardAction deleteAction = new StandardAction("Delete",null, GeneiousActionOptions.MainMenu.Edit, 0.14);
    /**
     * Undo (0.01) and Redo (0.02) head the Edit menu; Redo uses the Undo key with Shift added.
     */
    private final StandardAction undoAction = new StandardAction("Undo",KeyStroke.getKeyStroke(KeyEvent.VK_Z,GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.01);
    private final StandardAction redoAction = new StandardAction("Redo",KeyStroke.getKeyStroke(KeyEvent.VK_Z,GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), GeneiousActionOptions.MainMenu.Edit, 0.02);
    /**
     * The ActionMap key Select All binds to depends on the target type; see updateEditActions.
     */
    private final StandardAction selectAllAction = new StandardAction("Select All", KeyStroke.getKeyStroke(KeyEvent.VK_A, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.15);

    /**
     * Proxy for the viewer's own save action, bound only from the target's ActionProvider in
     * updateEditActions; saveAs also calls the provider's save action after the copy exists.
     */
    private final StandardAction saveAction = new StandardAction(
            new GeneiousActionOptions("Save", "Save changes to the currently viewed document")
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.6)
                    .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S,GuiUtilities.MENU_MASK)),
            false);

    /**
     * Uses Backspace on Mac and Delete elsewhere, with no modifier. inheritInternalName is true,
     * so the menu label follows the name of the action bound from 'deleteDocumentOrFolder' and
     * goes back to this label when nothing is bound.
     */
    private final StandardAction deleteDocumentFolderAction = new StandardAction("Delete Document/Folder",
            KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, 0),
            GeneiousActionOptions.MainMenu.File, 0.47,true);

    /**
     * Options and label come from DeletedItemsManager; like the folder delete, its displayed name
     * follows the bound action.
     */
    private final StandardAction permanentDeleteAction = new StandardAction(DeletedItemsManager.ERASE_ACTION_OPTIONS,true);

    /**
     * Bound from the target's 'restoreFromDeletedItems' entry; this constructor passes
     * inheritInternalName as false, so the label stays fixed.
     */
    private final StandardAction restoreDeletedAction = new StandardAction(DeletedItemsManager.RESTORE_LABEL,null,GeneiousActionOptions.MainMenu.File,0.49);

    /**
     * Not a proxy: it calls DeletedItemsManager directly. isEnabled is overridden, so the state is
     * computed on every query from whether deleted items are shown in the tree rather than stored.
     * Shift+menu+Backspace is bound only on Mac.
     */
    private final GeneiousAction eraseAllDeletedAction = new GeneiousAction("Erase All Deleted Items...") {
        public void actionPerformed(ActionEvent e) {
            DeletedItemsManager.eraseAllDeletedItems();
        }

        @Override
        public boolean isEnabled() {
            return DeletedItemsManager.isDeletedItemsShownInTree();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, .5)
            .setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK) : null);

    /**
     * Mac-only bindings with no menu entry: plain Delete here and menu+Backspace below both
     * forward to the Delete proxy, and only while it is enabled. The proxy is enabled only while
     * an internal action is bound, so a key press with nothing bound does nothing.
     */
    private final GeneiousAction forwardDeleteAction = new GeneiousAction("forward delete action") {
        public void actionPerformed(ActionEvent e) {
            if (deleteAction.isEnabled()) {
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

    private final GeneiousAction commandBackspaceAction = new GeneiousAction("command backspace action") {
        public void actionPerformed(ActionEvent e) {
            if (deleteAction.isEnabled()) {
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, GuiUtilities.MENU_MASK));

    /**
     * Shift+Backspace on Mac forwards to the permanent delete proxy, under the same enabled check.
     */
    private final GeneiousAction shiftBackspaceAction = new GeneiousAction("shift backspace action") {
        public void actionPerformed(ActionEvent e) {
            if (permanentDeleteAction.isEnabled()) {
                permanentDeleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_MASK));

    /**
     * Iconifies the focused window when it is a Frame and ignores dialogs. registerActions adds it
     * only on Mac, although getFileMenuActions always includes it.
     */
    private final GeneiousAction minimizeAction = new GeneiousAction("Minimize") {
        public void actionPerformed(ActionEvent e) {
            Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (focusedWindow != null && focusedWindow instanceof Frame) {
                ((Frame) focusedWindow).setState(Frame.ICONIFIED);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_M, GuiUtilities.MENU_MASK));


    /**
     * File menu at 0.61, right after Save (0.6), with Shift+menu+S. It passes a null target so
     * that saveAs uses the current menu target. updateEditActions enables it only for exactly one
     * selected document held in a writable database that allows editing.
     */
    private final GeneiousAction saveAsAction = new NordedexAction(new NordedexActionOptions(
            "Save As...", "Save changes to the currently viewed document as a new document", null, null, GeneiousActionOptions.MainMenu.File, false, false,
            KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), false, 0.61)) {
        public void actionDone(ActionEvent ae) {
            saveAs(ae, null);
        }
    };
    /**
     * @return the Findable of the document viewer a search would go to now, or null if there is none
     */
    public com.nordedex.geneious.publicapi.plugin.Findable getCurrentFindable() {
        return findDialog.getCurrentFindable();
    }

    /**
     * Replaced each time Find in Document runs, so every user reads this field at call time
     * instead of keeping a reference to the dialog.
     */
    private FindDialog findDialog;

    /**
     * Duplicates the single selected document. The duplicate takes over the original's aliases and
     * operation-history links, while the original gets the viewer's pending save and the name the
     * user enters. The duplicate is made and added inside DelayDialog.executeTask, and its result
     * is handed back through an AtomicReference. Returns true only when that reference holds a
     * non-empty list afterwards; cancelling the name dialog, cancelling the add or any
     * DocumentOperationException gives false.
     */
    public boolean saveAs(ActionEvent actionEvent, JComponent targetComponent) {
        // Save As from the menu passes null, so the menu target is used. The title refresh at the
        // end dereferences this component, so it has to be non-null on the success path.
        if (targetComponent == null) {
            targetComponent = menuHelper.getMenuTargetComponent();
        }
        // The viewer's save action is captured before any dialog opens, so it can be run once the
        // copy exists.
        Action saveAction = null;
        ActionProvider actionProvider2 = getActionProvider2(targetComponent);
        if (actionProvider2 != null) {
            saveAction = actionProvider2.getSaveAction();
        }

        // Records whether the target is the main window; together with isAlias it decides later
        // whether the table selection moves to the source document.
        Window targetWindow =  getMenuTargetWindow();
        final boolean isMainFrame = targetWindow instanceof ISeekFrame;

        // Aliases are not followed here so that an alias selection can be told apart from its
        // source below. updateEditActions enables Save As only for a single selection, so any
        // other count is logged and refused.
        final List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocuments(false);
        if (selectedDocuments.size() != 1) {
            ActivityLog.warning("'Save As' on " + selectedDocuments.size() + " documents - shouldn't happen!");
            return false;
        }
        final AnnotatedPluginDocument aliasDocument = selectedDocuments.get(0);
        // isAlias is true exactly when followAlias returns a different object than the one
        // selected.
        final AnnotatedPluginDocument sourceDocument = AliasDocument.followAlias(aliasDocument);
        final boolean isAlias = aliasDocument != sourceDocument;
        ActivityLog.info("SaveAs on " + sourceDocument.getName() + " alias=" + isAlias + " isMainFrame=" + isMainFrame);

        // Proposes the source name plus " Copy"; for example "Contig 1" is offered as "Contig 1
        // Copy". Null means the dialog was cancelled, and nothing has changed yet. The entered
        // name is applied to the source document after its save, not to the duplicate.
        String newName = Dialogs.showTextFieldDialog("Name:", sourceDocument.getName() + " Copy", "Save As...", targetComponent);
        ActivityLog.info("SaveAs on " + sourceDocument.getName() + " alias=" + isAlias + " newName=" + newName + " isMainFrame=" + isMainFrame);
        if (newName == null) {
            return false;
        }
        // Carries the added documents out of the task; it stays null if the task ends early or
        // throws before the set call.
        final AtomicReference<List<AnnotatedPluginDocument>> added = new AtomicReference<List<AnnotatedPluginDocument>>();
        DelayDialog.executeTask("Saving", new Runnable() {
            public void run() {
                List<AnnotatedPluginDocument> empty = Collections.emptyList();
                try {
                    // The copy is made from the source document, not the alias, so selecting an
                    // alias still duplicates the real document.
                    AnnotatedPluginDocument duplicate = DocumentUtilitiesImplementation.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(sourceDocument, false, true, false);

                    // db stays null when the source's database is not writable, and null is then
                    // passed as the destination for the add.
                    WritableDatabaseService db =null;
                    if(sourceDocument.getDatabase() instanceof WritableDatabaseService) {
                        db = (WritableDatabaseService)sourceDocument.getDatabase();
                    }
                    List<AnnotatedPluginDocument> addedDocuments = DocumentUtilities.addAndReturnGeneratedDocuments(Collections.singletonList(duplicate), false, empty, db);
                    // An empty result is treated as the user cancelling the add; added stays null,
                    // so saveAs returns false.
                    if (addedDocuments.isEmpty()) {
                        ActivityLog.info("'save as': cancelled");
                        return;  //cancelled
                    }
                    AnnotatedPluginDocument copy = addedDocuments.get(0);
                    // Re-points links from the source to the copy in order: existing aliases, then
                    // the parent operation's output and the descendant operations' inputs, and
                    // finally the source's own descendant references are removed. The cast assumes
                    // the source is an AnnotatedDocumentImplementation.
                    AliasDocument.changeAliasesToReferenceNewDocument(sourceDocument, copy, ProgressListener.EMPTY);
                    replaceOperationRecordReferences(copy, sourceDocument.getURN());
                    DocumentUtilitiesImplementation.removeDescendandOperationRecordReferences((AnnotatedDocumentImplementation) sourceDocument);
                    // Set only after the copy is added and relinked; an exception thrown earlier
                    // leaves it null. For an alias whose database differs from the source's, the
                    // source is then moved into the alias's database, and a database error is
                    // rethrown as DocumentOperationException for the handler below.
                    added.set(addedDocuments);
                    if(isAlias) {
                        AnnotatedPluginDocument original = aliasDocument;
                        WritableDatabaseService aliasDatabase = (WritableDatabaseService) original.getDatabase();
                        try {
                            if (aliasDatabase != sourceDocument.getDatabase()) {
                                ActivityLog.info("move document location during 'save as' on alias");
                                aliasDatabase.moveDocument(sourceDocument, ProgressListener.EMPTY);
                            }
                        } catch (DatabaseServiceException e1) {
                            throw new DocumentOperationException(e1);
                        }
                    }
                } catch (DocumentOperationException e1) {
                    // Failures are shown as an information dialog rather than passed on, so the
                    // caller learns of them only through the result.
                    ErrorUtilities.showError(e1, "Failed to duplicate document", Dialogs.DialogIcon.INFORMATION);
                }
            }
        });

        // Runs after executeTask returns; a non-empty list means the copy was added.
        List<AnnotatedPluginDocument> generatedDocs = added.get();
        if (generatedDocs != null && !generatedDocs.isEmpty()) {
            AnnotatedPluginDocument aliasDoc = generatedDocs.get(0);
            // The viewer's save action runs with the target component as the event source, so
            // pending edits are written to the source document before it is renamed and saved
            // again.
            if (saveAction != null && saveAction.isEnabled()) {
                ActivityLog.info("Save as: calling save now...");
                actionEvent.setSource(targetComponent);
                saveAction.actionPerformed(actionEvent);
            }
            else {
                ActivityLog.info("save is null or disabled. save=" + saveAction);
            }
            sourceDocument.setName(newName);
            ActivityLog.info("Save as: saving after updating name");
            sourceDocument.save();
            ActivityLog.info("Save as: done save");

            // The copy is marked read before it is saved, so it does not show up as an unread
            // document.
            aliasDoc.setUnread(false);
            aliasDoc.save();

            // In the main window, when the selection was an alias, the table selection moves to
            // the renamed source document.
            if (isMainFrame && isAlias) {
                DocumentUtilities.selectDocument(sourceDocument.getURN());
            }
            // A standalone document window rebuilds its title from its panel so that it shows the
            // new name.
            if (targetComponent.getTopLevelAncestor() instanceof ISeekDocumentFrame) {
                ISeekDocumentFrame frameWithOldTitle = (ISeekDocumentFrame)targetComponent.getTopLevelAncestor();
                frameWithOldTitle.setTitle(frameWithOldTitle.getDocumentPanel().getNameForDocuments());
            }

            ActivityLog.info("save as complete");
            return true;
        }
        ActivityLog.info("save as failed");
        return false;
    }

    /**
     * Moves operation history from the original URN to the copy. The copy's parent operation
     * record has the original replaced among its outputs, and each descendant operation record has
     * it replaced among its inputs. The links are read from the copy, so this relies on the
     * duplicate carrying the original's parent and descendant references. A record is saved only
     * when its replace call reports a change, and URNs that resolve to no document are skipped.
     * For example, if operation A produced the original and operation B used it, afterwards A
     * lists the copy as output and B lists it as input.
     */
    private static void replaceOperationRecordReferences(AnnotatedPluginDocument newDoc, URN originalDocUrn) throws DocumentOperationException {
        URN operationUrn = newDoc.getParentOperationRecord();
        if (operationUrn != null) {
            AnnotatedPluginDocument operationDoc = DocumentUtilities.getDocumentByURN(operationUrn);
            if (operationDoc != null) {
                if (((OperationRecordDocument)operationDoc.getDocument()).replaceOutputDocument(originalDocUrn, newDoc.getURN())) {
                    operationDoc.saveDocument();
                }
            }
        }

        for(URN descendentOperationUrn : newDoc.getDescendantOperationRecords()) {
            AnnotatedPluginDocument descendentOpDoc = DocumentUtilities.getDocumentByURN(descendentOperationUrn);
            if (descendentOpDoc != null) {
                OperationRecordDocument opRecord = (OperationRecordDocument)descendentOpDoc.getDocument();
                if (opRecord.replaceInputDocument(originalDocUrn, newDoc.getURN())) {
                    descendentOpDoc.saveDocument();
                }
            }
        }
    }

    private boolean hasSingleSelectedDocument() {
        return getSelectedDocuments(false).size() == 1;
    }

    /**
     * True only if every selected document, aliases not followed, lives in a
     * WritableDatabaseService that allows editing. An empty selection yields true, so the Save As
     * check pairs this with the single-selection test.
     */
    private boolean canEditSelectedDocuments() {
        for (AnnotatedPluginDocument doc : getSelectedDocuments(false)) {
            if (!(doc.getDatabase() instanceof WritableDatabaseService &&  ((WritableDatabaseService)doc.getDatabase()).canEditDocuments())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The source of the selection depends on the menu target's window. In the main frame it is the
     * selected database panel's table, or an empty list for any other panel type. In a document
     * frame it is every document shown in that frame's viewer panel. Any other window, or no
     * target at all, gives an empty list.
     */
    private List<AnnotatedPluginDocument> getSelectedDocuments(boolean followAliases) {
        Window targetWindow = getMenuTargetWindow();
        if (targetWindow instanceof ISeekFrame) {
            ServicePanel p = mainFrameHelper.getSelectedServicePanel();
            if (!(p instanceof DatabaseServicePanel)) {
                return new ArrayList<AnnotatedPluginDocument>();
            }
            DocumentTable table = ((DatabaseServicePanel) p).getDocumentTablePanel().getDocumentTable();
            return followAliases ? table.getSelectedDocuments() : table.getSelectedDocumentsWithoutFollowingAliases();
        }
        else if (targetWindow instanceof ISeekDocumentFrame) {
            ISeekDocumentFrame f = (ISeekDocumentFrame) targetWindow;
            SplittableViewersPanel viewerPanel = f.getDocumentPanel();
            return new ArrayList<AnnotatedPluginDocument>(followAliases ? viewerPanel.getDocuments() : viewerPanel.getDocumentsWithoutFollowingAliases());
        }
        else {
            return new ArrayList<AnnotatedPluginDocument>();
        }
    }



    /**
     * Returns what the enclosing AbstractFrame offers for printing or export. Returns null when
     * the component is null, has no root pane, its root pane's parent is not an AbstractFrame, or
     * the frame offers nothing.
     */
    private static JComponent getExportableComponent2(JComponent targetComponent) {
        if (targetComponent != null &&
                targetComponent.getRootPane() != null &&
                targetComponent.getRootPane().getParent() instanceof AbstractFrame) {
            AbstractFrame af = (AbstractFrame) targetComponent.getRootPane().getParent();
            JComponent c = af.getExportableComponent();
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Print and Save As Image share a single condition, so they are enabled or disabled together.
     */
    private void updatePrintEnabled(JComponent targetComponent) {
        boolean canPrintOrExport = getExportableComponent2(targetComponent) != null;
        printAction.setEnabled(canPrintOrExport);
        saveAsImageAction.setEnabled(canPrintOrExport);
    }

    /**
     * File menu at 0.88 with menu+P; passing false to exportDocumentViewer selects printing
     * instead of writing a file.
     */
    private final GeneiousAction printAction = new GeneiousAction("Print...") {
        public void actionPerformed(ActionEvent ae) {
            exportDocumentViewer(false);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.88)
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_P,GuiUtilities.MENU_MASK));

    /**
     * Prints or exports the nearest viewer wrapper above the menu target, unless the target is the
     * document table. For a table target, or when no wrapper is found, it falls back to the whole
     * AbstractFrame that holds the target. With no target, or neither option available, nothing is
     * shown.
     */
    private void exportDocumentViewer(boolean exportToFile) {
        JComponent targetComponent = menuHelper.getMenuTargetComponent();
        if(targetComponent != null && findViewerWrapperAncestor(targetComponent) != null  && !(targetComponent instanceof DocumentTable)) {
            PrintSupport.showPrintOrExportDialog(findViewerWrapperAncestor(targetComponent), exportToFile);
        } else if(targetComponent != null && targetComponent.getRootPane() != null && (targetComponent.getRootPane().getParent() instanceof AbstractFrame)) {
            PrintSupport.showPrintOrExportDialog(((AbstractFrame)targetComponent.getRootPane().getParent()), exportToFile);
        }
    }

    /**
     * Unlike findViewerWrapper, this starts at the parent, so a wrapper passed in is never
     * returned for itself; the parameter doubles as the loop cursor.
     */
    private Container findViewerWrapperAncestor(Container component){
        while((component = component.getParent()) != null){
            if(component instanceof DocumentViewerWrapper){
                return component;
            }
        }
        return null;
    }

    /**
     * Same routing as Print with exportToFile set to true; Alt+menu+S, at 0.89 right after Print.
     */
    private final GeneiousAction saveAsImageAction = new GeneiousAction("Save As Image File...") {
        public void actionPerformed(ActionEvent e) {
            exportDocumentViewer(true);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.89)
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));

    /**
     * Rebinds every edit proxy to the action that should serve the current target. For each
     * ActionMap key the component's own entry wins; the viewer's ActionProvider is asked only when
     * the entry is missing, and when both are missing the proxy is unbound and disabled. A null
     * target uses an empty ActionMap, so only provider actions can be bound. For example, a
     * focused text field supplies 'copy-to-clipboard' itself, while a viewer without that entry
     * gets its provider's copy action.
     */
    private void updateEditActions(JComponent targetComponent) {
        // Reads Swing component state and changes enabled flags that menus listen to, so it is
        // confined to the event dispatch thread.
        Utils.assertIsDispatchThread();
        saveAsAction.setEnabled(hasSingleSelectedDocument() && canEditSelectedDocuments());
        ActionProvider actionProvider = getActionProvider2(targetComponent);
        // Save has no ActionMap lookup: it comes only from the provider and is unbound when there
        // is none.
        if (actionProvider != null) {
            saveAction.setInternalAction(actionProvider.getSaveAction(), targetComponent);
        }
        else {
            saveAction.setInternalAction(null, targetComponent);
        }
        ActionMap map = targetComponent == null ? new ActionMap() : targetComponent.getActionMap();

        Action internalAction = map.get("cut-to-clipboard");
        if (internalAction == null && actionProvider != null) {
            cutAction.setInternalAction(actionProvider.getCutAction(), targetComponent);
        }
        else {
            cutAction.setInternalAction(internalAction, targetComponent);
            // A JEditorPane that is not editable can still supply cut and paste entries, so those
            // two proxies are switched off right after binding; copy stays available.
            if (targetComponent instanceof JEditorPane && !((JEditorPane) targetComponent).isEditable()) {
                cutAction.setEnabled(false);
            }
        }
        internalAction = map.get("copy-to-clipboard");
        if (internalAction == null && actionProvider != null) {
            copyAction.setInternalAction(actionProvider.getCopyAction(), targetComponent);
        }
        else {
            copyAction.setInternalAction(internalAction, targetComponent);
        }
        internalAction = map.get("paste-from-clipboard");
        if (internalAction == null && actionProvider != null) {
            pasteAction.setInternalAction(actionProvider.getPasteAction(), targetComponent);
        }
        else {
            pasteAction.setInternalAction(internalAction, targetComponent);
            if (targetComponent instanceof JEditorPane && !((JEditorPane) targetComponent).isEditable()) {
                pasteAction.setEnabled(false);
            }
        }

        // The fallback for both extended paste variants requires an ExtendedActionProvider; a
        // plain ActionProvider leaves them unbound.
        internalAction = map.get("paste-without-annotations");
        if (internalAction == null && actionProvider instanceof ExtendedActionProvider) {
            pasteWithoutAnnotationsAction.setInternalAction(((ExtendedActionProvider)actionProvider).getPasteWithoutAnnotationsAction(), targetComponent);
        }
        else {
            pasteWithoutAnnotationsAction.setInternalAction(internalAction, targetComponent);
        }
        // Bound from the ActionMap only; a missing entry unbinds and disables Paste Alias.
        internalAction = map.get("paste-as-alias");
        pasteAliasAction.setInternalAction(internalAction, targetComponent);

        internalAction = map.get("paste-reverse-complement");
        if (internalAction == null && actionProvider instanceof ExtendedActionProvider) {
            pasteReverseComplementAction.setInternalAction(((ExtendedActionProvider)actionProvider).getPasteReverseAction(), targetComponent);
        }
        else {
            pasteReverseComplementAction.setInternalAction(internalAction, targetComponent);
        }


        internalAction = map.get("delete");
        if (internalAction == null && actionProvider != null) {
            deleteAction.setInternalAction(actionProvider.getDeleteAction(), targetComponent);
        }
        else {
            deleteAction.setInternalAction(internalAction, targetComponent);
        }
        // Undo and Redo are looked up under the capitalised keys "Undo" and "Redo", so a target
        // has to register them under exactly these strings to supply its own.
        internalAction = map.get("Undo");
        if (internalAction == null && actionProvider != null) {
            undoAction.setInternalAction(actionProvider.getUndoAction(), targetComponent);
        }
        else {
            undoAction.setInternalAction(internalAction, targetComponent);
        }
        internalAction = map.get("Redo");
        if (internalAction == null && actionProvider != null) {
            redoAction.setInternalAction(actionProvider.getRedoAction(), targetComponent);
        }
        else {
            redoAction.setInternalAction(internalAction, targetComponent);
        }

        // JTable registers its select all action as "selectAll" rather than "select-all"
        if (targetComponent instanceof JTable) {
            internalAction = map.get("selectAll");
        }else{
            internalAction = map.get("select-all");
        }

        // Same rule as the other edit actions: the ActionMap entry wins and the provider's Select
        // All is used only when it is missing.
        if (internalAction == null && actionProvider != null) {
            selectAllAction.setInternalAction(actionProvider.getSelectAllAction(), targetComponent);
        }
        else {
            selectAllAction.setInternalAction(internalAction, targetComponent);
        }


        // Document and folder delete, permanent delete and restore come only from the ActionMap,
        // with no provider fallback; the two delete proxies also take their labels from what is
        // bound here.
        deleteDocumentFolderAction.setInternalAction(map.get("deleteDocumentOrFolder"), targetComponent);
        permanentDeleteAction.setInternalAction(map.get("deleteDocumentOrFolderPermanently"), targetComponent);
        restoreDeletedAction.setInternalAction(map.get("restoreFromDeletedItems"), targetComponent);
    }

    /**
     * Does nothing unless a Frame has focus. A visible dialog without focus is hidden and
     * disposed, and a visible dialog with focus just requests focus and returns. Otherwise a new
     * dialog is created for the focused frame and its find action is triggered, so the dialog
     * always belongs to the window the shortcut came from.
     */
    private final GeneiousAction findInDocumentAction = new GeneiousAction("Find in Document...",
            null, IconUtilities.getIcons("find16.png", "find24.png")) {

        public void actionPerformed(ActionEvent e) {
            Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (!(focusedWindow instanceof Frame)) {
                return;
            }

            if(findDialog.isVisible() && !findDialog.hasFocus()){ //the find shortcut was used outside the find dialog: hide first, then dispose
                findDialog.setVisible(false);
                findDialog.dispose();
            } else if(findDialog.isVisible()){
                findDialog.requestFocus();
                return;
            }

            // A hidden dialog left from earlier use is disposed before the field is replaced.
            if(findDialog != null && findDialog.isVisible() == false){
                findDialog.dispose();
            }
            findDialog = new FindDialog((Frame)focusedWindow,menuHelper);
            findDialog.getFindAction().actionPerformed(null);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F,GuiUtilities.MENU_MASK))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.31);

    /**
     * Mac uses Shift+menu+G and other platforms Shift+F3. It delegates to the current find
     * dialog's previous action, reading the field at call time so that a replaced dialog is used.
     */
    private final GeneiousAction findPreviousAction = new GeneiousAction(new GeneiousActionOptions("Find Previous")
            .setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK))) {
        public void actionPerformed(ActionEvent e) {
            findDialog.getFindPrevAction().actionPerformed(null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.32);

    /**
     * Mac uses menu+G and other platforms F3; it delegates to the current find dialog's next
     * action.
     */
    private final GeneiousAction findNextAction = new GeneiousAction(new GeneiousActionOptions("Find Next")
            .setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0))) {
        public void actionPerformed(ActionEvent e) {
            findDialog.getFindNextAction().actionPerformed(null);

        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.33);

    /**
     * Backup and restore are standalone action classes; this class only adds them to the menus.
     */
    private final GeneiousAction backupAction = new BackupAction();

    private final GeneiousAction restoreBackupAction = new RestoreBackupAction();

    /**
     * Import menu entry; its enabled state is computed on every query from whether a database
     * service is available to take the samples.
     */
    private final GeneiousAction sampleDocumentsAction = new GeneiousAction(new GeneiousActionOptions
            ("Sample Documents").setMainMenuLocation(GeneiousActionOptions.MainMenu.Import).setToolbarName("Import Sample Documents")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            SampleImporter.importSampleDocuments(false, true);
        }

        @Override
        public boolean isEnabled() {
            return SampleImporter.isDatabaseServiceAvailable();
        }
    };
    /**
     * Shared by all instances; null while no preferences dialog is open, and cleared by the
     * dialog's listener.
     */
    private static PreferencesDialog preferencesDialog = null;

    /**
     * Static, so every instance shares it; Shift+menu+P, placed last in Tools at 0.99.
     */
    static final GeneiousAction preferencesAction = new NordedexAction(new NordedexActionOptions("Preferences...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false,
            KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false, 0.99)) {

        @Override
        public void actionDone(ActionEvent e) {
            showPreferencesDialog(false);
        }


    };

    public static void showPreferences() {
        showPreferencesDialog(false);
    }

    /**
     * Keeps at most one dialog open. If one exists it is focused, and switched with
     * selectDefaultTab when goToPluginsTab is set, instead of opening another. The static field is
     * assigned before open, and the listener clears it when the dialog notifies it, so the next
     * call builds a fresh dialog.
     */
    private static void showPreferencesDialog(boolean goToPluginsTab) {
        if (preferencesDialog != null) {
            preferencesDialog.getDialog().requestFocus();
            if (goToPluginsTab) {
                preferencesDialog.selectDefaultTab();
            }
            return;
        }
        final PreferencesDialog dlg = new PreferencesDialog();
        preferencesDialog = dlg;
        preferencesDialog.addListener(new SimpleListener() {
            public void objectChanged() {
                preferencesDialog = null;
            }
        });
        dlg.open();
        dlg.getDialog().requestFocus();
        if (goToPluginsTab) {
            dlg.selectDefaultTab();
        }
    }

    /**
     * Opens the same preferences dialog with goToPluginsTab set, which calls selectDefaultTab on
     * it; at Tools 0.98 it sits just above Preferences.
     */
    static final GeneiousAction pluginsAction = new NordedexAction(new NordedexActionOptions("Plugins...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false, null, false, 0.98)) {

        @Override
        public void actionDone(ActionEvent ignored) {
            StandardActions.showPreferencesDialog(true);

        }


    };

    /**
     * Toggle at Help 0.01 and in the main toolbar at 0.982; its selected state decides whether the
     * HelpController shows or hides help.
     */
    public final GeneiousAction.ToggleAction helpAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions(
            "Help", "Show help for the currently selected part of " + AppBuild.getProductName(), StandardIcons.help.getIcons()
    ).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.01).setInMainToolbar(true, 0.982)
    ) {
        public void actionToggled(ActionEvent e, boolean selected) {
            if (isSelected()) {
                actionProvider.showHelp();
            }
            else {
                actionProvider.hideHelp();
            }
        }
    };

    /**
     * Creates and initialises a new About frame, owned by the main frame, on every invocation.
     */
    private final GeneiousAction aboutAction = new NordedexAction(new NordedexActionOptions("About " + AppBuild.getProductName(), null, GeneiousActionOptions.MainMenu.Help, 0.99)) {

        @Override
        public void actionDone(ActionEvent ignored) {
            new AboutFrame(GuiUtilities.getMainFrame()).initialise();

        }
    };

    /**
     * Both preference transfer actions do their work in the exporter or importer constructor; each
     * sits last (1.0) in the Export or Import menu.
     */
    private final GeneiousAction exportPreferencesAction = new GeneiousAction(
            new GeneiousActionOptions("Preferences...", "Export preferences").
                    setToolbarName("Export Preferences")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            new PreferencesExporter();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 1.0);

    private final GeneiousAction importPreferencesAction = new GeneiousAction(
            new GeneiousActionOptions("Preferences...", "Import preferences").
                    setToolbarName("Import Preferences")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            new PreferencesImporter();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 1.0);

    /**
     * Help menu at 0.02, between the Help toggle (0.01) and Online Resources (0.03).
     */
    private final GeneiousAction tutorialAction = new GeneiousAction(new GeneiousActionOptions("Tutorial")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.02)) {
        public void actionPerformed(ActionEvent e) {
            actionProvider.showTutorial();
        }
    };

    /**
     * Starts disabled in registerActions and is enabled through setSortBySimilarityEnabled; the
     * sorting itself is done by the database panel.
     */
    private final GeneiousAction sortBySimilarityAction = new NordedexAction(new NordedexActionOptions("Sort by Similarity",
            "Sort sequences by similarity to selected sequence", null, 0.0D)) {

        public void actionDone(ActionEvent actionEvent) {
            ServicePanel selectedServicePanel = mainFrameHelper.getSelectedServicePanel();
            if(selectedServicePanel instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel)selectedServicePanel).sortBySimilarityToSelectedDocument();
            }
        }

    };

    /**
     * Clears the table's default sort only when it is the similarity field, so any other sort the
     * user chose is left in place.
     */
    private final GeneiousAction removeSortBySimilarityAction = new GeneiousAction("Remove Sort by Similarity") {
        public void actionPerformed(ActionEvent e) {
            ServicePanel selectedServicePanel = mainFrameHelper.getSelectedServicePanel();
            if(selectedServicePanel instanceof DatabaseServicePanel) {
                DocumentTable documentTable = ((DatabaseServicePanel)selectedServicePanel).getDocumentTablePanel().getDocumentTable();
                if(DatabaseServicePanel.similarityField.equals(documentTable.getDefaultSortingField())) {
                    documentTable.setDefaultSortingField(null, true);
                }
            }
        }
    };

    /**
     * Syncs table-related actions with the selected service panel. For a database panel, Remove
     * Sort, Open in New Window and the column submenu follow its table. For any other panel, the
     * open, mark read/unread and navigation actions are disabled and the column submenu falls back
     * to the disabled placeholder actions. Read/unread state for a database panel is set
     * separately by updateUnreadState.
     */
    public void updateMenuState() {
        ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
        if (panel instanceof DatabaseServicePanel) {
            DatabaseServicePanel sp = (DatabaseServicePanel) panel;
            DocumentTable table = sp.getDocumentTablePanel().getDocumentTable();
            removeSortBySimilarityAction.setEnabled(DatabaseServicePanel.similarityField.equals(table.getDefaultSortingField()));
            setOpenInNewWindowEnabled(table.getSelectedDocuments().size() > 0);
            setTableColumnActions(table.getTableColumnActions());
        }
        else {
            setOpenInNewWindowEnabled(false);
            setMarkUnreadEnabled(false);
            setMarkReadEnabled(false);
            setNavigationEnabled(false);
            setTableColumnActions(columnActions);
        }
    }

    public void setOpenInNewWindowEnabled(boolean enabled) {
        openInNewWindowAction.setEnabled(enabled);
    }

    /**
     * Replaces the entire contents of the Table Columns submenu.
     */
    public void setTableColumnActions(List<GeneiousAction> actions) {
        tableColumnsMenu.setSubMenuActions(actions);
    }

    /**
     * Disables all three groups first, then enables unread navigation if any document in
     * unreadList is unread; the scan stops at the first hit. Mark Read and Mark Unread are then
     * enabled according to the selection.
     */
    public void updateUnreadState(List<AnnotatedPluginDocument> unreadList, List<AnnotatedPluginDocument> selected) {
        setMarkUnreadEnabled(false);
        setMarkReadEnabled(false);
        setNavigationEnabled(false);
        for (AnnotatedPluginDocument docInList : unreadList) {
            if (docInList.isUnread()) {
                setNavigationEnabled(true);
                break;
            }
        }

        // Each selected document enables the mark that would change it. Selecting one unread and
        // one read document enables both; an empty selection leaves both disabled.
        for (AnnotatedPluginDocument s : selected) {
            if (s.isUnread()) {
                setMarkReadEnabled(true);
            }
            else {
                setMarkUnreadEnabled(true);
            }
        }
    }

    private List<GeneiousAction> sortActions = Arrays.asList(sortBySimilarityAction,
            removeSortBySimilarityAction
    );

    /**
     * Sort submenu in the popup menu at 0.13; the toolbar flag is false, so it is not shown in the
     * main toolbar.
     */
    private final GeneiousAction.SubMenu sortMenu = new GeneiousAction.SubMenu(
            new GeneiousActionOptions("Sort", "Sort documents", StandardIcons.sort.getIcons())
                    .setInMainToolbar(false, 0.13)
                    .setInPopupMenu(true, 0.13),
            sortActions
    );

    /**
     * File menu at 0.62 with menu+W; forwards to the download action set through
     * setDownloadActions and does nothing until one is set.
     */
    final GeneiousAction downloadDocumentsAction = new NordedexAction(
            new NordedexActionOptions("Download Documents", "Download full document(s) from source database",
            null, null, GeneiousActionOptions.MainMenu.File, true, false,
            KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK), false, .62)){
        @Override
        public void actionDone(ActionEvent e) {
            ActivityLog.debug("download performed");
            if(downloadAction != null) {
                downloadAction.actionPerformed(null);
            }
        }
    };

    /**
     * Forwards to the cancel action from setDownloadActions, at File 0.63 with Shift+menu+W.
     */
    final GeneiousAction cancelDownloadsAction = new NordedexAction(
            new NordedexActionOptions("Cancel Downloads", "Cancel downloading full document(s) from source database",
                    null, null, GeneiousActionOptions.MainMenu.File,
                    true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK),
                    false, 0.63)) {
        @Override
        public void actionDone(ActionEvent e) {
            if(cancelDownloadAction != null) {
                cancelDownloadAction.actionPerformed(null);
            }
        }
    };

    /**
     * Both come from setDownloadActions and may be null.
     */
    private Action downloadAction;
    private Action cancelDownloadAction;

    /**
     * Stores the two actions, passes them to the summary viewer factory as well, and makes the
     * menu entries mirror their enabled state. The current state is copied now, and a listener
     * copies it again on every property change. A null action disables its entry.
     */
    public void setDownloadActions(Action downloadAction, Action cancelDownloadAction) {
        this.downloadAction = downloadAction;
        this.cancelDownloadAction = cancelDownloadAction;
        SummaryDocumentViewerFactory.setDownloadActions(downloadAction, cancelDownloadAction);
        if(downloadAction != null) {
            downloadDocumentsAction.setEnabled(downloadAction.isEnabled());
            downloadAction.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // invokeNowOrLater makes the enabled flag change on the event dispatch thread,
                    // even when the property change fires on another thread.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            downloadDocumentsAction.setEnabled(downloadAction.isEnabled());
                        }
                    });

                }
            });
        }
        else {
            downloadDocumentsAction.setEnabled(false);
        }
        if(cancelDownloadAction != null) {
            cancelDownloadsAction.setEnabled(cancelDownloadAction.isEnabled());
            cancelDownloadAction.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            cancelDownloadsAction.setEnabled(cancelDownloadAction.isEnabled());
                        }
                    });

                }
            });
        }
        else {
            cancelDownloadsAction.setEnabled(false);
        }
    }

    public void setSortBySimilarityEnabled(boolean enabled) {
        sortBySimilarityAction.setEnabled(enabled);
    }

    public GeneiousAction getSearchAction() {
        return searchAction;
    }

    /**
     * @return the action that opens the find dialog for the current document
     */
    public GeneiousAction getFindAction() {
        return findInDocumentAction;
    }

    /**
     * The search toggle is enabled exactly when a target is set, and its selected state is set to
     * enabledNow in both cases.
     */
    public void setSearchTarget(Action searchTarget, boolean enabledNow) {
        this.searchTarget = searchTarget;
        if (searchTarget != null) {
            searchAction.setEnabled(true);
        }
        else {
            searchAction.setEnabled(false);
        }
        searchAction.setSelected(enabledNow);
    }

    /**
     * Ignored while there is no target, so the toggle's state stays as it was.
     */
    public void setSearchSelected(boolean search) {
        if (searchTarget != null) {
            searchAction.setSelected(search);
        }
    }

    private Action searchTarget;
    /**
     * View-menu toggle with menu+E. Every toggle, in either direction, runs the target action with
     * the event, leaving the target to read the new state.
     */
    private final GeneiousAction.ToggleAction searchAction = new GeneiousAction.ToggleAction(
            new NordedexActionOptions("Search", "Search the current service for documents",
                    IconUtilities.getIcons("searchPlus16.png", "searchplus24.png"),
                    GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.View, false, false,
                    KeyStroke.getKeyStroke(KeyEvent.VK_E, GuiUtilities.MENU_MASK) ,false, 0.11)) {
        @Override
        public void actionToggled(ActionEvent e, boolean selected) {
            if(searchTarget != null) {
                searchTarget.actionPerformed(e);
            }
        }
    };

    /**
     * Menu+Down moves to the next unread document in the selected database panel's table.
     */
    private GeneiousAction nextUnreadAction = new NordedexAction(new NordedexActionOptions("Next Unread Document", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, GuiUtilities.MENU_MASK), false, 0.21)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel p = mainFrameHelper.getSelectedServicePanel();
            if (p instanceof DatabaseServicePanel) {
                DatabaseServicePanel sp = (DatabaseServicePanel) p;
                DocumentTable table = sp.getDocumentTablePanel().getDocumentTable();
                table.nextUnreadDocument(true);
            }
        }
    };

    /**
     * Passes false to step backwards with menu+Up. Its main-menu location is NotPresent, so it is
     * reached through the shortcut.
     */
    private GeneiousAction previousUnreadAction = new NordedexAction(new NordedexActionOptions("Previous unread document", null, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_UP, GuiUtilities.MENU_MASK), false, 0.22)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel p = mainFrameHelper.getSelectedServicePanel();
            if (p instanceof DatabaseServicePanel) {
                DatabaseServicePanel sp = (DatabaseServicePanel) p;
                DocumentTable table = sp.getDocumentTablePanel().getDocumentTable();
                table.nextUnreadDocument(false);
            }
        }
    };

    /**
     * Menu+R and menu+U call the table's changeReadStatus with true and false respectively;
     * updateUnreadState enables each one based on the selection.
     */
    private GeneiousAction markReadAction = new NordedexAction(new NordedexActionOptions("Mark Document Read", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_R, GuiUtilities.MENU_MASK), false, 0.24)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel p = mainFrameHelper.getSelectedServicePanel();
            if (p instanceof DatabaseServicePanel) {
                DatabaseServicePanel sp = (DatabaseServicePanel) p;
                DocumentTable table = sp.getDocumentTablePanel().getDocumentTable();
                table.changeReadStatus(true);
            }
        }
    };
    private GeneiousAction markUnreadAction = new NordedexAction(new NordedexActionOptions("Mark Document Unread", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_U, GuiUtilities.MENU_MASK), false, 0.25)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel p = mainFrameHelper.getSelectedServicePanel();
            if (p instanceof DatabaseServicePanel) {
                DatabaseServicePanel sp = (DatabaseServicePanel) p;
                DocumentTable table = sp.getDocumentTablePanel().getDocumentTable();
                table.changeReadStatus(false);
            }
        }
    };

    /**
     * Enabled from outside through setSetColorEnabled; the work is done by the table's
     * changeColorOfDocuments.
     */
    private GeneiousAction setColorAction = new NordedexAction(new NordedexActionOptions("Set Document Color...", null, IconUtilities.getIcons("colorPalette_16.png", "colorPalette24.png"), null, GeneiousActionOptions.MainMenu.Edit, false, false, null, false, 0.2501)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel p = mainFrameHelper.getSelectedServicePanel();
            if (p instanceof DatabaseServicePanel) {
                DatabaseServicePanel sp = (DatabaseServicePanel) p;
                DocumentTable table = sp.getDocumentTablePanel().getDocumentTable();
                table.changeColorOfDocuments();
            }
        }
    };

    /**
     * Menu+O on Mac and menu+Enter elsewhere. Opens the table's selected documents, aliases not
     * followed, and passes the viewer panel's save action along to the new window.
     */
    private GeneiousAction openInNewWindowAction = new NordedexAction(new NordedexActionOptions("Open Document in New Window", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, GuiUtilities.MENU_MASK), false, 0.41)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel p = mainFrameHelper.getSelectedServicePanel();
            if (p instanceof DatabaseServicePanel) {
                DatabaseServicePanel sp = (DatabaseServicePanel) p;
                DocumentTable table = sp.getDocumentTablePanel().getDocumentTable();
                SplittableViewersPanel splitViewer = sp.getDocumentTablePanel().getViewersPanel();
                DocumentTable.openDocumentsInNewWindow(table.getViewersPanel().getSaveAction(), table.getSelectedDocumentsWithoutFollowingAliases(), menuHelper, splitViewer);
            }
        }
    };

    /**
     * Starts a new update-check thread on each invocation; registerActions enables the entry only
     * when update checks are enabled.
     */
    private final GeneiousAction checkForUpdatesAction = new GeneiousAction("Check for Updates") {
        public void actionPerformed(ActionEvent e) {
            new UpToDateCheckThread(this, "Do upgrade check now").start();
        }

    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.06);


    /**
     * Static placeholder entries for the Table Columns submenu, with empty handlers. The static
     * block disables them, and updateMenuState shows them whenever no database panel is selected.
     * Because they are static, every StandardActions instance shares these three objects.
     */
    private static final List<GeneiousAction> columnActions = Arrays.asList(
            new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Lock Columns"), 0.1)) {
                @Override
                public void actionDone(ActionEvent a) {
                }
            },
            new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Load Column State"), 0.2)) {
                @Override
                public void actionDone(ActionEvent a) {
                }
            },
            new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Save Column State..."), 0.3)) {
                @Override
                public void actionDone(ActionEvent a) {
                }
            }
    );

    static {
        for (GeneiousAction c : columnActions) {
            c.setEnabled(false);
        }
    }

    private final GeneiousActionOptions tableColumnsOptions = new GeneiousActionOptions("Table Columns").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.29);
    private final GeneiousAction.SubMenu tableColumnsMenu = new GeneiousAction.SubMenu(tableColumnsOptions, columnActions);

    /**
     * Filled from DocumentWindows at construction; the listener added in registerActions refills
     * it whenever DocumentWindows notifies its listeners.
     */
    private final GeneiousActionOptions documentWindowsOptions = new GeneiousActionOptions("Document Windows").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.8);
    private final GeneiousAction.SubMenu documentWindowsMenu = new GeneiousAction.SubMenu(documentWindowsOptions, DocumentWindows.getDocumentActions());

    /**
     * Next and previous unread navigation are always switched together.
     */
    private void setNavigationEnabled(boolean enabled) {
        nextUnreadAction.setEnabled(enabled);
        previousUnreadAction.setEnabled(enabled);
    }

    public void setMarkReadEnabled(boolean flag) {
        markReadAction.setEnabled(flag);
    }

    public void setMarkUnreadEnabled(boolean flag) {
        markUnreadAction.setEnabled(flag);
    }

    /**
     * Adds every action and divider to the menu manager; call it once after construction. Dividers
     * are placed by fractional position within their menu. For example, in File the divider at
     * 0.55 separates the delete and restore entries (0.47 to 0.5) from Save (0.6), and the one at
     * 0.8 separates the download entries (0.62, 0.63) from Print (0.88). Some entries, such as
     * Exit and the Mac delete keys, depend on the platform.
     */
    public void registerActions() {
        menuPopulator.registerLicenseListener();
        menuHelper.addAction(preferencesAction);
        menuHelper.addAction(pluginsAction);

        // Logs the new value and dumps a stack trace each time the help action's enabled property
        // changes.
        helpAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    ActivityLog.warning("enabled=" + evt.getNewValue());
                    Thread.dumpStack();
                }
            }
        });
        menuHelper.addAction(helpAction);
        menuHelper.addAction(aboutAction);
        menuHelper.addAction(restoreBackupAction);
        menuHelper.addAction(sampleDocumentsAction);

        menuHelper.addAction(importPreferencesAction);
        menuHelper.addAction(backupAction);

        menuHelper.addActionInternal(printAction, true, true, 'p');
        menuHelper.addActionInternal(saveAsImageAction, true, true, 'v');
        // Exit and the divider above it are added only on non-Mac platforms.
        if (!SystemUtilities.isMac()) {
            menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.98));
            menuHelper.addAction(exitAction);
        }
        menuHelper.addAction(exportPreferencesAction);

        menuHelper.addActionInternal(undoAction, true, true, 'u');
        menuHelper.addActionInternal(redoAction, true, true, 'r');
        menuHelper.addActionInternal(copyAction, true, true, 'c');
        menuHelper.addActionInternal(cutAction, true, true, 't');
        menuHelper.addActionInternal(pasteAction, true, true, 'p');
        menuHelper.addActionInternal(pasteAliasAction, true, true, 'p');
        menuHelper.addAction(pasteWithoutAnnotationsAction);
        menuHelper.addAction(pasteReverseComplementAction);
        menuHelper.addActionInternal(deleteAction, false, true, 'd');
        menuHelper.addActionInternal(selectAllAction, true, true, 'a');
        menuHelper.addActionInternal(findInDocumentAction, true, true, 'f');
        menuHelper.addActionInternal(findNextAction, true, true, 'n');
        menuHelper.addActionInternal(findPreviousAction, true,true,'v');

        menuHelper.addAction(nextUnreadAction);
        menuHelper.addAction(previousUnreadAction);
        menuHelper.addAction(markReadAction);
        menuHelper.addAction(goToAliasSourceAction);
        menuHelper.addAction(markUnreadAction);
        menuHelper.addAction(setColorAction);
        menuHelper.addAction(tableColumnsMenu);
        menuHelper.addAction(openInNewWindowAction);
        menuHelper.addAction(documentWindowsMenu);

        menuHelper.addAction(checkForUpdatesAction);
        // Enabled from the update-check setting as it stands when registerActions runs.
        checkForUpdatesAction.setEnabled(UpgradeCheckThread.isUpdateCheckEnabled());

        menuHelper.addAction(deleteDocumentFolderAction);
        menuHelper.addAction(permanentDeleteAction);
        menuHelper.addAction(restoreDeletedAction);
        menuHelper.addAction(eraseAllDeletedAction);

        // Mac-only bindings for plain Delete, menu+Backspace and Shift+Backspace, plus the
        // Minimize entry.
        if (SystemUtilities.isMac()) {
            menuHelper.addActionInternal(forwardDeleteAction, false, false, null);
            menuHelper.addActionInternal(commandBackspaceAction, false, true, null);
            menuHelper.addActionInternal(shiftBackspaceAction, false, true, null);
            menuHelper.addAction(minimizeAction);
        }


        // Keeps the Document Windows submenu in step with the open windows; the listener goes on
        // the shared static listener list and is not removed here.
        DocumentWindows.listeners.add(new SimpleListener() {
            public void objectChanged() {
                documentWindowsMenu.setSubMenuActions(DocumentWindows.getDocumentActions());
            }
        });

        // Sort, download, search and save actions are disabled before they are added.
        // setSortBySimilarityEnabled, setDownloadActions, setSearchTarget and updateEditActions
        // enable them later.
        sortBySimilarityAction.setEnabled(false);
        removeSortBySimilarityAction.setEnabled(false);
        menuHelper.addAction(sortMenu);

        downloadDocumentsAction.setEnabled(false);
        menuHelper.addActionInternal(downloadDocumentsAction, true, true, 'o');
        cancelDownloadsAction.setEnabled(false);
        menuHelper.addActionInternal(cancelDownloadsAction, true, true, 'c');
        menuHelper.addAction(tutorialAction);

        searchAction.setEnabled(false);
        menuHelper.addAction(searchAction);

        saveAction.setEnabled(false);
        saveAsAction.setEnabled(false);
        menuHelper.addActionInternal(saveAction, true, true, 's');
        menuHelper.addActionInternal(saveAsAction, true, true, 'a');

        menuHelper.addAction(onlineResourcesMenu);
        menuPopulator.addActions(menuHelper);



        menuHelper.addAction(
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.1)
        );
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.7));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.23));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.3));

        // The Tools divider at 0.88 is added only when collaboration is visible.
        if(menuHelper.isCollaborationVisible()) {
            menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.88));
        }
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.9));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.46));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.55));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, .70));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, .75));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.8));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.05));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.3));

        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.41));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.45));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.3));

        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.7));

        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Grid, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Grid, 0.8));


        // Popup-menu and toolbar dividers carry no main-menu location; they are placed by their
        // popup or toolbar position.
        menuHelper.addAction(new GeneiousAction.Divider().setInPopupMenu(true, 0.8));

        menuHelper.addAction(
                new GeneiousAction.Divider().setInMainToolbar(true, 0.1)
        );
        menuHelper.addAction(
                new GeneiousAction.Divider().setInMainToolbar(true, 0.2)
        );
        menuHelper.addAction(
                new GeneiousAction.Divider().setInMainToolbar(true, 0.9)
        );

    }

    public void setSetColorEnabled(boolean b) {
        setColorAction.setEnabled(b);
    }

    /**
     * Menu-facing proxy for an action owned by some component. It starts disabled and is rebound
     * by setInternalAction whenever the target changes. It mirrors the bound action's enabled flag
     * through a property listener, and when invoked it forwards the event with the stored target
     * as its source. Optionally it also takes the bound action's name as its label.
     */
    private final class StandardAction extends GeneiousAction {
        private Action internalAction = null;
        /**
         * Component the bound action came from; used as the event source and to find its window
         * for the modal-dialog check.
         */
        private JComponent targetComponent = null;
        /**
         * When true the displayed name follows the bound action, and originalName restores the
         * label when the proxy is unbound.
         */
        private final boolean inheritInternalName;
        private final String originalName;

        /**
         * Copies the enabled flag from the bound action whenever it fires any property change,
         * whichever property changed.
         */
        private final PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setEnabled(((Action)evt.getSource()).isEnabled());
            }
        };

        private StandardAction(GeneiousActionOptions options, boolean inheritInternalName) {
            super(options);
            originalName = options.getName();
            this.inheritInternalName = inheritInternalName;
            setEnabled(false);
        }

        private StandardAction(String name, KeyStroke shortcut, GeneiousActionOptions.MainMenu menu, double pos) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcut).setMainMenuLocation(menu, pos), false);
        }

        private StandardAction(String name, KeyStroke shortcut, GeneiousActionOptions.MainMenu menu, double pos, boolean inheritInternalName) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcut).setMainMenuLocation(menu, pos), inheritInternalName);
        }

        /**
         * Removes the listener from the previous action first, so an old target can no longer
         * toggle this proxy, then binds the new one. Binding null disables the proxy and drops the
         * target. Binding an action copies its enabled state now and on every later change. With
         * inheritInternalName, the label becomes the action's NAME value.
         */
        public void setInternalAction(Action action, JComponent targetComponent) {
            if(internalAction != null){
                internalAction.removePropertyChangeListener(listener);
            }
            internalAction = action;
            if(internalAction == null) {
                setEnabled(false);
                if(inheritInternalName) {
                    setName(originalName);
                }
                this.targetComponent = null;
            }else{
                internalAction.addPropertyChangeListener(listener);
                setEnabled(internalAction.isEnabled());
                if(inheritInternalName) {
                    setName(internalAction.getValue(Action.NAME).toString());
                }
                this.targetComponent = targetComponent;
            }
        }

        /**
         * Reached through menus and key bindings only while enabled, and enabled holds only while
         * an action is bound. The source is replaced with the stored target so the bound action
         * works on that component even when invoked from a menu.
         */
        public void actionPerformed(ActionEvent e) {
            // ignore actions aimed at a window other than the one showing the current modal dialog
            Dialog d = Dialogs.getCurrentModalDialog();
            Window targetWindow = getOwnerWindow(targetComponent);
            // When no modal dialog is showing, or the target's window is unknown, the action goes
            // through.
            if(d != null && targetWindow != null && targetWindow != d) {

                ActivityLog.warning("Ignoring action " + getName() + " because it is for a different window than the current modal dialog. Swing shouldn't have allowed this anyway");
                return;
            }
            e.setSource(targetComponent);
            internalAction.actionPerformed(e);
        }

        /**
         * For a JComponent, returns the parent of its root pane when that parent is a Window. A
         * Window is returned as itself. Any other component, or a root pane whose parent is not a
         * Window, gives null.
         */
        public Window getOwnerWindow(Component c) {
            Component jRootPane;
            if (c instanceof JComponent) {
                JRootPane rootPane = ((JComponent) c).getRootPane();
                jRootPane = rootPane == null ? null : rootPane.getParent();

            }
            else if (c instanceof Window) {
                jRootPane = c;
            }
            else {
                jRootPane = null;
            }
            return jRootPane instanceof Window ? (Window) jRootPane : null;
        }
    }
}
