/*
 * Builds the application's standard menu, toolbar and shortcut actions, wires them to their
 * targets, and keeps their enabled state current. Many edit and file entries are StandardAction
 * delegates with no behaviour of their own. updateActionStates, given the current menu target
 * component, binds each delegate to that component's Swing ActionMap entry or to the
 * ActionProvider of the enclosing document viewer, and the delegate then mirrors the bound
 * action's enabled state. Document actions work on the selected service panel's document table or
 * on the documents shown in a separate document window, depending on which window owns the menu
 * target. addActions registers everything with the MainMenuManager, and the public setters let
 * panels push selection, download and search state in.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.logging.ApplicationLog;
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
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.globalSearch.GlobalSearchManager;
import com.nordedex.iseek.application.globalSearch.RecentHistory;
import com.nordedex.iseek.application.versioncheck.UpgradeCheck;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.FindDialog;
import com.nordedex.iseek.gui.PrintSupport;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.iseek.standard.preferences.PreferencesExporter;
import com.nordedex.iseek.standard.preferences.PreferencesImporter;
import com.nordedex.iseek.standard.preferences.PreferencesWindow;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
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
 * Actions that appear in the UI that can come from a variety of sources
 */
public class StandardActions {
    /**
     * Supplies the current menu target component and receives every action in addActions; most
     * lookups here start from its getMenuTargetComponent.
     */
    private MainMenuManager menuHelper;
    /**
     * Supplies the currently selected service panel. The table-based actions do nothing unless
     * that panel is a DatabaseServicePanel.
     */
    private MainFrameHelper mainFrameHelper;
    /**
     * Receives the show/hide help and tutorial requests. Local ActionProvider variables with the
     * same name in saveAs and updateClipboardActions hide this field inside those methods.
     */
    private HelpController actionProvider;
    private Map<DocumentViewerFactory, DocumentViewerWrapper> documentViewerWrappers;

    /**
     * Every field initializer, including all the actions below, runs before this body. The first
     * FindDialog is owned by the main frame; findInDocumentAction later replaces it with one owned
     * by whichever frame has focus.
     */
    public StandardActions(MainMenuManager menuHelper, MainFrameHelper mainFrameHelper, HelpController actionProvider) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        this.actionProvider = actionProvider;

        findDialog = new FindDialog(GuiUtilities.getMainFrame(), menuHelper);
    }

    /**
     * Lets the find dialog recompute its enabled states first, because the three find menu actions
     * keep no state of their own and copy the enabled flag of the dialog's matching action. It
     * then rebinds the clipboard and save delegates and the print and image export actions against
     * the given component.
     */
    public void updateActionStates(JComponent menuTargetComponent) {
        findDialog.checkActionEnabledStates();
        findInDocumentAction.setEnabled(findDialog.getFindAction().isEnabled());
        findNextAction.setEnabled(findDialog.getFindNextAction().isEnabled());
        findPreviousAction.setEnabled(findDialog.getFindPrevAction().isEnabled());
        updateClipboardActions(menuTargetComponent);
        updateExportActions(menuTargetComponent);
    }

    /**
     * Returns a fresh mutable list on each call, so callers can add or remove entries without
     * touching the fields.
     */
    public List<GeneiousAction> getFileActions() {
        return new ArrayList<GeneiousAction>(
                Arrays.asList(saveAction, saveAsAction, printAction, saveAsImageAction, minimizeAction, closeAction));
    }

    /**
     * Follows the same contract as getFileActions, with the entries in the order written here.
     */
    public List<GeneiousAction> getEditActions() {
        return new ArrayList<GeneiousAction>(Arrays.asList(
                findPreviousAction, findNextAction, findInDocumentAction,
                selectAllAction, deleteAction, pasteAction, pasteWithoutAnnotationsAction,
                pasteReverseComplementAction, copyAction, cutAction,
                redoAction, undoAction));
    }

    /**
     * Declared above otherResourcesMenu because field initializers run top to bottom. Moved below
     * it, this list would reach the submenu as null.
     */
    private final List<GeneiousAction> helpLinkActions = Arrays.asList(
            new OpenUrlAction("Quickstart Video", ProductInfo.links.getQuickstartVideoUrl()),
            new OpenUrlAction("Online Tutorials", ProductInfo.links.getOnlineTutorialsUrl()),
            new OpenUrlAction("Plugin Development", ProductInfo.links.getPluginDevelopmentUrl()),
            new OpenUrlAction("License Agreement", ProductInfo.links.getLicenseAgreementUrl()),
            new OpenUrlAction("Release Notes", ProductInfo.links.getReleaseNotesUrl())
    );

    /**
     * Placed at Help-menu position 0.04, after the tutorial (0.03) and before the support website
     * (0.05), other resources (0.06) and the update check (0.08).
     */
    private final GeneiousAction userManualAction = new OpenUrlAction("User Manual", ProductInfo.links.getUserManualUrl()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.04);
    private final GeneiousAction supportWebsiteAction = new OpenUrlAction("Support Website", ProductInfo.links.getSupportWebsiteUrl()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.05);
    private final GeneiousAction.SubMenu otherResourcesMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Other Resources").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.06), helpLinkActions);

    /**
     * Returns only the Other Resources submenu. The user manual and support website actions reach
     * the menus through addActions instead.
     */
    public List<GeneiousAction> getHelpActions() {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        result.add(otherResourcesMenu);
        return result;
    }

    /**
     * addActions calls initialise at its start and registers this helper's actions near its end
     * through addActions(menuHelper).
     */
    private AdditionalMenuActions mainMenuHelper = new AdditionalMenuActions();

    /**
     * What closes depends on the focused window. A document frame is asked through tryClose, any
     * other JFrame is disposed outright, and dialogs or other windows are left alone. The shortcut
     * key is set only on Mac; on other platforms it is null.
     */
    private final GeneiousAction closeAction = new GeneiousAction("Close") {
        public void actionPerformed(final ActionEvent e) {
            final Window focussedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(focussedWindow instanceof ISeekDocumentFrame) {
                ((ISeekDocumentFrame)focussedWindow).tryClose();
            } else if(focussedWindow instanceof JFrame) {
                focussedWindow.dispose();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99).setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK) : null);

    /**
     * Acts only when the main frame has focus, asking it to close through requestClose; with any
     * other window focused nothing happens. addActions registers this action only on platforms
     * other than Mac.
     */
    private final GeneiousAction exitAction = new GeneiousAction("Exit") {
        public void actionPerformed(final ActionEvent e) {
            Window focussedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(focussedWindow instanceof ISeekFrame) {
                ((ISeekFrame)focussedWindow).requestClose();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99);

    /**
     * Walks up the containment hierarchy starting at the component itself, so a
     * DocumentViewerWrapper passed in is returned as is. For a text field inside a panel inside a
     * wrapper, the calls visit the field, the panel and the wrapper, and return the wrapper.
     * Passing the top of the hierarchy ends at a null parent and returns null.
     */
    private static DocumentViewerWrapper findDocumentViewerWrapper(final Container component) {
        if (component == null) {
            return null;
        }
        if (component instanceof DocumentViewerWrapper) {
            return (DocumentViewerWrapper) component;
        } else {
            return findDocumentViewerWrapper(component.getParent());
        }
    }
    
    /**
     * Finds the ActionProvider whose cut, copy, paste, save and similar actions stand in when the
     * target component's own ActionMap lacks them. An enclosing viewer wrapper wins. Failing that,
     * the owning frame's exportable component is used if it is itself a wrapper. Returns null when
     * neither applies, including for a null component.
     */
    static ActionProvider getActionProvider2(final JComponent menuTargetComponent) {
        final DocumentViewerWrapper documentViewerWrapper = findDocumentViewerWrapper(menuTargetComponent);
        if (documentViewerWrapper != null) {
            return documentViewerWrapper.getActionProvider();            
        }

        final JComponent exportableComponent = getExportableComponent2(menuTargetComponent);
        if (exportableComponent instanceof DocumentViewerWrapper) {
            return ((DocumentViewerWrapper)exportableComponent).getActionProvider();
        } else if (menuTargetComponent instanceof DocumentViewerWrapper) {
            return ((DocumentViewerWrapper)menuTargetComponent).getActionProvider();
        }
        return null;
    }

    /**
     * Each StandardAction starts disabled and does nothing until updateClipboardActions binds an
     * internal action to it. This constructor turns name inheritance off, so the menu text stays
     * as written.
     */
    private final StandardAction cutAction = new StandardAction("Cut", null, IconUtilities.getIconsFromPrefix("cut"), KeyStroke.getKeyStroke(KeyEvent.VK_X, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.11);
    private final StandardAction copyAction = new StandardAction("Copy", null, IconUtilities.getIconsFromPrefix("copy"), KeyStroke.getKeyStroke(KeyEvent.VK_C, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.12);
    private final StandardAction pasteAction = new StandardAction("Paste", null, IconUtilities.getIconsFromPrefix("paste"), KeyStroke.getKeyStroke(KeyEvent.VK_V, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.13);
    /**
     * Bound only to the component's "paste-as-alias" ActionMap entry. An ActionProvider never
     * supplies it.
     */
    private final StandardAction pasteAliasAction = new StandardAction(new GeneiousActionOptions("Paste Alias", "Paste an alias to a document so that the same document appears in multiple locations").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, GuiUtilities.MENU_MASK + Event.ALT_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.1301).setProOnly(true), false);
    /**
     * Public, shared options. The action has no main-menu entry and appears at position 0.0 of the
     * popup menu.
     */
    public static final GeneiousActionOptions goToAliasSourceOptions = new GeneiousActionOptions("Go to Alias Source", "Go the the original document this alias was created from", StandardIcons.alias.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setInPopupMenu(true, 0.0);
    /**
     * Works only while a DatabaseServicePanel is selected; the jump to the source is left to that
     * panel's document table.
     */
    private GeneiousAction goToAliasSourceAction = new NordedexAction(goToAliasSourceOptions) {

        @Override
        public void actionDone(final ActionEvent e) {
            final ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(servicePanel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().goToAliasSource();
            }
        }
    };

    /**
     * Bound to the component's "paste-without-annotations" entry when there is one. Otherwise only
     * an ExtendedActionProvider can supply the action; a plain ActionProvider leaves it unbound.
     */
    private final StandardAction pasteWithoutAnnotationsAction = new StandardAction(new GeneiousActionOptions("Paste Without Annotations", "Only available when a sequence has been copied from inside " + Geneious.getName()).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, GuiUtilities.MENU_MASK + Event.SHIFT_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.131), false);
    /**
     * Follows the same rule as pasteWithoutAnnotationsAction, using the "paste-reverse-complement"
     * entry or getPasteReverseAction.
     */
    private final StandardAction pasteReverseComplementAction = new StandardAction(new GeneiousActionOptions("Paste Reverse Complement", "Only available when a nucleotide sequence has been copied from inside " + Geneious.getName()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.132), false);
    /**
     * On Mac, forwardDeleteAction and commandBackspaceAction also trigger this delegate.
     */
    private final StandardAction deleteAction = new StandardAction("Delete", null, GeneiousActionOptions.MainMenu.Edit, 0.14);
    /**
     * Undo and redo bind to the ActionMap keys "Undo" and "Redo", which must match exactly,
     * including case.
     */
    private final StandardAction undoAction = new StandardAction("Undo", null, IconUtilities.getIconsFromPrefix("undo"), KeyStroke.getKeyStroke(KeyEvent.VK_Z, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.01);
    private final StandardAction redoAction = new StandardAction("Redo", null, IconUtilities.getIconsFromPrefix("redo"), KeyStroke.getKeyStroke(KeyEvent.VK_Z, GuiUtilities.MENU_MASK + Event.SHIFT_MASK), GeneiousActionOptions.MainMenu.Edit, 0.02);
    /**
     * Bound to "selectAll" for a JTable and to "select-all" for other components, matching the
     * keys JTable and the DefaultEditorKit text actions register.
     */
    private final StandardAction selectAllAction = new StandardAction("Select All", KeyStroke.getKeyStroke(KeyEvent.VK_A, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.15);

    /**
     * Bound only to the save action of the viewer's ActionProvider; the component's ActionMap is
     * not consulted. saveAs also runs that same provider action directly once its duplicate
     * exists.
     */
    private final StandardAction saveAction = new StandardAction(new GeneiousActionOptions("Save", "Save changes to the currently viewed document").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.6).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S ,GuiUtilities.MENU_MASK)), false);
    /**
     * Name inheritance is on, so the menu text becomes the name of whatever action is bound under
     * "deleteDocumentOrFolder", and goes back to this text when unbound. The unmodified key is
     * Backspace on Mac and Delete elsewhere.
     */
    private final StandardAction deleteDocumentOrFolderAction = new StandardAction("Delete Document/Folder", KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, 0), GeneiousActionOptions.MainMenu.File, 0.47, true);
    /**
     * Also inherits the name of its bound action. On Mac, shiftBackspaceAction forwards to it.
     */
    private final StandardAction deleteDocumentOrFolderPermanentlyAction = new StandardAction(DisplayableFieldsInitializer.deletePermanentlyOptions, true);
    private final StandardAction restoreFromDeletedItemsAction = new StandardAction(DisplayableFieldsInitializer.restoreFromDeletedItemsName, null, GeneiousActionOptions.MainMenu.File, 0.49);

    /**
     * Registered only on Mac, where it gives plain Delete the same effect as the Edit menu's
     * delete. It checks that deleteAction is enabled first, so an unbound delegate is never run.
     */
    private final GeneiousAction forwardDeleteAction = new GeneiousAction("forward delete action") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            if(deleteAction.isEnabled()) {
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)).setSearchable(false);

    /**
     * Registered only on Mac: the menu key plus Backspace triggers deleteAction, with the same
     * enabled check.
     */
    private final GeneiousAction commandBackspaceAction = new GeneiousAction("command backspace action") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            if(deleteAction.isEnabled()) {
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, GuiUtilities.MENU_MASK)).setSearchable(false);

    /**
     * Registered only on Mac: Shift+Backspace triggers the permanent delete, but only while that
     * delegate is enabled.
     */
    private final GeneiousAction shiftBackspaceAction = new GeneiousAction("shift backspace action") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            if(deleteDocumentOrFolderPermanentlyAction.isEnabled()) {
                deleteDocumentOrFolderPermanentlyAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_DOWN_MASK)).setSearchable(false);

    /**
     * Iconifies the focused window when it is a Frame; dialogs are ignored. addActions registers
     * it only on Mac.
     */
    private final GeneiousAction minimizeAction = new GeneiousAction("Minimize") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            final Window focussedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(focussedWindow != null && focussedWindow instanceof Frame) {
                final Frame focussedFrame = (Frame) focussedWindow;
                focussedFrame.setState(Frame.ICONIFIED);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_M, GuiUtilities.MENU_MASK)).setSearchable(false);


    /**
     * Calls saveAs with a null target, so the component is looked up from menuHelper when the
     * action runs, which is the path keyboard shortcuts take.
     */
    private final GeneiousAction saveAsAction = new NordedexAction(new NordedexActionOptions("Save As...", "Save changes to the currently viewed document as a new document", null, null, GeneiousActionOptions.MainMenu.File, false, false,  KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK + Event.SHIFT_MASK),  false, 0.61)) {
        public void actionDone(final ActionEvent event) {
            saveAs(event, null);
        }
    };

    /**
     * Saves the single selected document under a new name while a duplicate takes over its old
     * place. The duplicate is made first and receives the original's aliases and operation-record
     * links. The viewer's save action then runs, and the document the user was working on is
     * renamed and saved, keeping its URN. With an alias selected the work is done on its source,
     * which is moved into the alias's database when the two differ. Returns false on a wrong
     * selection size, a cancelled name prompt, or a failed or cancelled add.
     */
    public boolean saveAs(final ActionEvent event, JComponent menuTargetComponent) {
        if(menuTargetComponent == null) {
            // The menu target component is null if this action is run via a keyboard shortcut
            menuTargetComponent = menuHelper.getMenuTargetComponent();
        }

        // Looked up now from the component the command targeted, before the name prompt and the
        // background task, but run only after the duplicate exists.
        Action internalSaveAction = null;
        final ActionProvider actionProvider = getActionProvider2(menuTargetComponent);
        if (actionProvider != null) {
            internalSaveAction = actionProvider.getSaveAction();
        }

        // Recorded before any dialog opens. At the end it decides whether the renamed source gets
        // selected in the main table.
        boolean isMainFrame = getMenuWindow() instanceof ISeekFrame;

        // Aliases are not followed here, so an alias counts as itself and isAlias below can tell
        // the two apart. updateClipboardActions enables this action only for exactly one editable
        // document, so any other count is logged and rejected.
        final List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocuments(false);
        if (selectedDocuments.size() != 1) {
            ApplicationLog.warning("'Save As' on " + selectedDocuments.size() + " documents - shouldn't happen!");
            return false;
        }
        final AnnotatedPluginDocument annotatedPluginDocument = selectedDocuments.get(0);

        // For a document that is not an alias, followAlias gives back the same object, so isAlias
        // is false.
        final AnnotatedPluginDocument sourceDocument = AliasDocument.followAlias(annotatedPluginDocument);
        final boolean isAlias = annotatedPluginDocument != sourceDocument;
        ApplicationLog.info("SaveAs on " + sourceDocument.getName() + " alias=" + isAlias + " isMainFrame=" + isMainFrame);

        // Proposes the source's name plus " Copy", so "Contig 1" is offered as "Contig 1 Copy". A
        // null return means the dialog was cancelled.
        String newName = Dialogs.showTextFieldDialog("Name:", sourceDocument.getName() + " Copy", "Save As...", menuTargetComponent);
        ApplicationLog.info("SaveAs on " + sourceDocument.getName() + " alias=" + isAlias + " newName=" + newName + " isMainFrame=" + isMainFrame);
        if(newName == null) {
            return false;
        }

        // Carries the added documents out of the runnable. It stays null after a cancel or a
        // failure, and the check after the task treats null as failure.
        final AtomicReference<List<AnnotatedPluginDocument>> result = new AtomicReference<List<AnnotatedPluginDocument>>();

        // Runs the duplication under a "Saving" delay dialog. The result is read as soon as
        // executeTask returns.
        DelayDialog.executeTask(null, "Saving", new Runnable() {
            @Override
            public void run() {
                List<AnnotatedPluginDocument> emptyList = Collections.emptyList();
                try
                {
                    // Failures arrive as DocumentOperationException and are shown by the catch
                    // below instead of propagating.
                    final AnnotatedPluginDocument copy = DocumentUtilitiesImplementation.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(sourceDocument, false, true, false);
                    // The duplicate goes into the source's own database when that database is
                    // writable; otherwise a null target service is passed.
                    WritableDatabaseService targetService = sourceDocument.getDatabase() instanceof WritableDatabaseService ? (WritableDatabaseService) sourceDocument.getDatabase() : null;
                    List<AnnotatedPluginDocument> newDocuments = DocumentUtilities.addAndReturnGeneratedDocuments(Collections.singletonList(copy), false, emptyList, targetService);
                    // An empty list is treated as the user cancelling the add, and result is left
                    // unset.
                    if (newDocuments.isEmpty()) {
                        ApplicationLog.info("'save as': cancelled");
                        // user may have cancelled
                        return;
                    }
                    final AnnotatedPluginDocument newDocument = newDocuments.get(0);

                    // Aliases that pointed at the original now point at the duplicate, so the
                    // document about to be renamed no longer has any.
                    AliasDocument.changeAliasesToReferenceNewDocument(sourceDocument, newDocument, ProgressListener.EMPTY);

                    // Need to make sure we update the document URNS in any operation records that reference this.
                    replaceOperationRecordReferences(newDocument, sourceDocument.getURN());
                    DocumentUtilitiesImplementation.removeDescendandOperationRecordReferences((AnnotatedDocumentImplementation) sourceDocument);

                    // Set only after the aliases and operation records have been repointed, so a
                    // failure in those steps leaves result null and saveAs returns false.
                    result.set(newDocuments);

                    // When the user acted on an alias whose database differs from the source's,
                    // the source is moved so that the renamed document ends up where the alias
                    // was.
                    if(isAlias) {
                        WritableDatabaseService service = (WritableDatabaseService)annotatedPluginDocument.getDatabase();
                        try {
                            if(service != sourceDocument.getDatabase()) {
                                ApplicationLog.info("move document location during 'save as' on alias");
                                // need to first move the source document to location of alias
                                service.moveDocument(sourceDocument, ProgressListener.EMPTY);
                            }
                        } catch (DatabaseServiceException e) {
                            // Wraps the database failure so that the single catch below reports
                            // it.
                            throw new DocumentOperationException(e);
                        }

                    }
                } catch (DocumentOperationException e1) {
                    //noinspection ThrowableResultOfMethodCallIgnored
                    ErrorUtilities.showError(e1, "Failed to duplicate document", Dialogs.DialogIcon.INFORMATION);
                }
            }
        });

        // Null here means the task was cancelled or failed; after a failure the user has already
        // seen the error dialog.
        List<AnnotatedPluginDocument> newDocuments = result.get();
        if(newDocuments == null || newDocuments.isEmpty()) {
            ApplicationLog.info("save as failed");
            return false;
        }
        AnnotatedPluginDocument newDocument = newDocuments.get(0);

        // Runs the viewer's save action with the event re-sourced to the target component, before
        // the rename. If the action is missing or disabled, this step is only logged.
        if (internalSaveAction != null && internalSaveAction.isEnabled()) {
            ApplicationLog.info("Save as: calling save now...");
            event.setSource(menuTargetComponent);
            internalSaveAction.actionPerformed(event);
        }
        else {
            ApplicationLog.info("save is null or disabled. save=" + internalSaveAction);
        }

        // The rename goes to the document that keeps its URN, so an open viewer or window keeps
        // showing it under the new name.
        sourceDocument.setName(newName);
        ApplicationLog.info("Save as: saving after updating name");
        sourceDocument.save();
        ApplicationLog.info("Save as: done save");

        // Marks the duplicate read and saves it, so the add does not leave it showing as unread.
        newDocument.setUnread(false);
        newDocument.save();

        // In the main window, selection moves to the renamed source, because the alias the user
        // selected now points at the duplicate.
        if(isMainFrame && isAlias) {
            DocumentUtilities.selectDocument(sourceDocument.getURN());
        }

        // Retitles a separate document window from its documents' names, which now include the new
        // name.
        if(menuTargetComponent.getTopLevelAncestor() instanceof ISeekDocumentFrame) {
            ISeekDocumentFrame iSeekFrame = (ISeekDocumentFrame) menuTargetComponent.getTopLevelAncestor();

            iSeekFrame.setTitle(iSeekFrame.getDocumentPanel().getNameForDocuments());
        }
        ApplicationLog.info("save as complete");
        return true;
    }

    /**
     * Puts the duplicate's URN in place of originalDocumentURN: as an output of the parent
     * operation record and as an input of each descendant record. A record is saved only when the
     * replace call reports a change. URNs that no longer resolve to a document are skipped, and
     * each resolved document is cast to OperationRecordDocument. Exceptions go to the caller,
     * which in saveAs is the task's catch.
     */
    private static void replaceOperationRecordReferences(AnnotatedPluginDocument newDocument, URN originalDocumentURN) throws DocumentOperationException
    {
        URN parent = newDocument.getParentOperationRecord();
        if(parent != null) {
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.getDocumentByURN(parent);
            if(annotatedDocument != null)
            {
                OperationRecordDocument operationRecord = (OperationRecordDocument) annotatedDocument.getDocument();
                if(operationRecord.replaceOutputDocument(originalDocumentURN, newDocument.getURN())) {
                    annotatedDocument.saveDocument();
                }
            }
        }
        for (URN descendant : newDocument.getDescendantOperationRecords()) {
            AnnotatedPluginDocument record = DocumentUtilities.getDocumentByURN(descendant);
            if(record != null)
            {
                OperationRecordDocument operationRecord = (OperationRecordDocument) record.getDocument();
                if(operationRecord.replaceInputDocument(originalDocumentURN, newDocument.getURN())) {
                    record.saveDocument();
                }
            }
        }
    }

    /**
     * Reads the selection without following aliases, so an alias counts as one document.
     */
    private boolean hasSingleDocument() {
        List<AnnotatedPluginDocument> docs = getSelectedDocuments(false);
        return docs.size() == 1;
    }

    /**
     * Returns true for an empty selection, which is why updateClipboardActions pairs it with
     * hasSingleDocument. A single document that is not in a WritableDatabaseService, or whose
     * service refuses canEditDocuments, makes the whole result false.
     */
    private boolean allDocumentsEditable()
    {
        for (AnnotatedPluginDocument pluginDocument : getSelectedDocuments(false))
        {
            if(!(pluginDocument.getDatabase() instanceof WritableDatabaseService)||!((WritableDatabaseService)pluginDocument.getDatabase()).canEditDocuments())
                return false;
        }
        return true;
    }

    /**
     * Which documents count depends on the window that owns the menu target. The main frame uses
     * the selected document table, a document window uses the documents in its viewers panel, and
     * anything else, including no target at all, gives an empty list. followAliases chooses
     * between the alias-resolved documents and the aliases themselves.
     */
    private List<AnnotatedPluginDocument> getSelectedDocuments(boolean followAliases)
    {
        final Window menuWindow = getMenuWindow();
        if(menuWindow instanceof ISeekFrame) {
            // selected documents in the document table
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(!(servicePanel instanceof DatabaseServicePanel)) {
                return new ArrayList<AnnotatedPluginDocument>();
            }
            DatabaseServicePanel servicePanel1 = ((DatabaseServicePanel) servicePanel);
            DocumentTable documentTable = servicePanel1.getDocumentTablePanel().getDocumentTable();
            return followAliases ? documentTable.getSelectedDocuments() : documentTable.getSelectedDocumentsWithoutFollowingAliases();
        }
        else if(menuWindow instanceof ISeekDocumentFrame) {
            // documents being viewed in this window
            ISeekDocumentFrame iSeekFrame = (ISeekDocumentFrame) menuWindow;
            SplittableViewersPanel viewersPanel = iSeekFrame.getDocumentPanel();
            return new ArrayList<AnnotatedPluginDocument>(followAliases ? viewersPanel.getDocuments() : viewersPanel.getDocumentsWithoutFollowingAliases());
        }
        return new ArrayList<AnnotatedPluginDocument>();
    }

    /**
     * Returns null when there is no menu target or when it is not inside a top-level container.
     */
    private Window getMenuWindow() {
        final JComponent menuTargetComponent = menuHelper.getMenuTargetComponent();
        if (menuTargetComponent == null) {
            return null;
        }
        return (Window) menuTargetComponent.getTopLevelAncestor();
    }

    /**
     * Asks the frame that owns the component's root pane for its exportable component. Returns
     * null when there is no component, no root pane, an owner that is not an AbstractFrame, or a
     * frame that exposes nothing.
     */
    private static JComponent getExportableComponent2(final JComponent menuTargetComponent) {
        if(menuTargetComponent != null && menuTargetComponent.getRootPane() != null) {
            Object parent = menuTargetComponent.getRootPane().getParent();
            if(parent instanceof AbstractFrame) {
                final AbstractFrame vFrame = (AbstractFrame)parent;
                final JComponent exportableComponent = vFrame.getExportableComponent();
                if(exportableComponent != null) {
                    return exportableComponent;
                }
            }
        }
        return null;
    }

    /**
     * Print and Save As Image File are enabled exactly when the owning frame exposes an exportable
     * component.
     */
    private void updateExportActions(final JComponent menuTargetComponent) {
        final JComponent exportableComponent = getExportableComponent2(menuTargetComponent);
        boolean enableExports = exportableComponent != null;
        printAction.setEnabled(enableExports);
        saveAsImageAction.setEnabled(enableExports);
    }

    private final GeneiousAction printAction = new GeneiousAction("Print...") {
        public void actionPerformed(ActionEvent ae) {
            printOrSaveImage(false);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.88).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK));

    /**
     * A component inside a document viewer prints that viewer, unless the component is the
     * document table; otherwise the frame's exportable content is printed or saved. With no target
     * component nothing happens. The ancestor search runs twice, once to test and once to pass the
     * result.
     */
    private void printOrSaveImage(final boolean saveAsImage) {
        final JComponent menuTargetComponent = menuHelper.getMenuTargetComponent();
        if (menuTargetComponent != null && findParentViewerWrapper(menuTargetComponent) != null && !(menuTargetComponent instanceof DocumentTable)) {
            PrintSupport.printOrSaveImage(findParentViewerWrapper(menuTargetComponent), saveAsImage);
        } else if (menuTargetComponent != null && menuTargetComponent.getRootPane() != null && menuTargetComponent.getRootPane().getParent() instanceof AbstractFrame) {
            PrintSupport.printOrSaveImage((AbstractFrame) menuTargetComponent.getRootPane().getParent(), saveAsImage);
        }
    }

    /**
     * Unlike findDocumentViewerWrapper, this starts at the parent, so a wrapper passed in is never
     * returned for itself. c must not be null.
     */
    private Container findParentViewerWrapper(Container c){
        Container checked = c;
        while ((checked = checked.getParent()) != null){
            if (checked instanceof DocumentViewerWrapper){
                return checked;
            }
        }
        return null;
    }

    private final GeneiousAction saveAsImageAction = new GeneiousAction("Save As Image File...") {
        public void actionPerformed(ActionEvent e) {
            printOrSaveImage(true);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.89).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK + Event.ALT_MASK));

    /**
     * Rebinds the save, clipboard, undo/redo, select-all and document-delete delegates to the
     * given component. For most of them, an action in the component's ActionMap under the usual
     * key wins. The viewer ActionProvider's matching action is used only when that key is absent,
     * and with neither the delegate is unbound and disabled. Save As is enabled only for one
     * selected, editable document.
     */
    private void updateClipboardActions(JComponent menuTargetComponent) {
        Utils.checkLicense();

        saveAsAction.setEnabled(hasSingleDocument() && allDocumentsEditable());

        ActionProvider actionProvider = getActionProvider2(menuTargetComponent);
        if (actionProvider != null) {
            saveAction.setInternalAction(actionProvider.getSaveAction(), menuTargetComponent);
        } else {
            saveAction.setInternalAction(null, menuTargetComponent);
        }

        // A null component gets an empty map, so every lookup below returns null and only the
        // provider fallbacks can apply.
        ActionMap map = menuTargetComponent == null ? new ActionMap() : menuTargetComponent.getActionMap();

        // "cut-to-clipboard", "copy-to-clipboard" and "paste-from-clipboard" are the names
        // DefaultEditorKit uses for its text actions.
        Action cutActionSource = map.get("cut-to-clipboard");

        if (cutActionSource == null && actionProvider != null)
        {
            cutAction.setInternalAction(actionProvider.getCutAction(), menuTargetComponent);
        } else {
            cutAction.setInternalAction(cutActionSource, menuTargetComponent);

            // For a JEditorPane that is not editable, Cut is disabled after binding even when a
            // cut action was found.
            if (menuTargetComponent instanceof JEditorPane) {
                JEditorPane textComponent = (JEditorPane) menuTargetComponent;
                if(!textComponent.isEditable()) {
                    cutAction.setEnabled(false);
                }
            }
        }

        Action copyActionSource = map.get("copy-to-clipboard");
        if (copyActionSource == null && actionProvider != null) {
            copyAction.setInternalAction(actionProvider.getCopyAction(), menuTargetComponent);
        } else {
            copyAction.setInternalAction(copyActionSource, menuTargetComponent);
        }

        Action pasteActionSource = map.get("paste-from-clipboard");

        if (pasteActionSource == null && actionProvider != null) {
            pasteAction.setInternalAction(actionProvider.getPasteAction(), menuTargetComponent);
        } else {
            pasteAction.setInternalAction(pasteActionSource, menuTargetComponent);

            // Applies the same read-only rule to Paste.
            if (menuTargetComponent instanceof JEditorPane) {
                JEditorPane textComponent = (JEditorPane) menuTargetComponent;
                if(!textComponent.isEditable()) {
                    pasteAction.setEnabled(false);
                }
            }
        }

        Action pasteWithoutAnnotationsSource = map.get("paste-without-annotations");
        // The fallbacks for the two special pastes exist only on ExtendedActionProvider, so a
        // plain provider leaves them unbound.
        if(pasteWithoutAnnotationsSource == null && actionProvider instanceof ExtendedActionProvider) {
            Action internalAction = ((ExtendedActionProvider)actionProvider).getPasteWithoutAnnotationsAction();
            pasteWithoutAnnotationsAction.setInternalAction(internalAction, menuTargetComponent);
        }
        else {
            pasteWithoutAnnotationsAction.setInternalAction(pasteWithoutAnnotationsSource, menuTargetComponent);
        }

        // Paste Alias has no provider fallback, and neither do the delete and restore actions at
        // the end of this method.
        pasteAliasAction.setInternalAction(map.get("paste-as-alias"), menuTargetComponent);

        Action pasteReverseComplementSource = map.get("paste-reverse-complement");
        if(pasteReverseComplementSource == null && actionProvider instanceof ExtendedActionProvider) {
            Action internalAction = ((ExtendedActionProvider)actionProvider).getPasteReverseAction();
            pasteReverseComplementAction.setInternalAction(internalAction, menuTargetComponent);
        }
        else {
            pasteReverseComplementAction.setInternalAction(pasteReverseComplementSource, menuTargetComponent);
        }

        Action deleteSource = map.get("delete");
        if(deleteSource == null && actionProvider != null) {
            deleteAction.setInternalAction(actionProvider.getDeleteAction(), menuTargetComponent);
        }
        else {
            deleteAction.setInternalAction(deleteSource, menuTargetComponent);
        }

        Action undoSource = map.get("Undo");
        if(undoSource == null && actionProvider != null) {
            undoAction.setInternalAction(actionProvider.getUndoAction(), menuTargetComponent);
        }
        else {
            undoAction.setInternalAction(undoSource, menuTargetComponent);
        }

        Action redoSource = map.get("Redo");
        if(redoSource == null && actionProvider != null) {
            redoAction.setInternalAction(actionProvider.getRedoAction(), menuTargetComponent);
        }
        else {
            redoAction.setInternalAction(redoSource, menuTargetComponent);
        }

        // JTable and text components register select-all under different keys.
        Action selectAllSource;
        if (menuTargetComponent instanceof JTable) {
            selectAllSource = map.get("selectAll");
        } else {
            selectAllSource = map.get("select-all");
        }
        if(selectAllSource == null && actionProvider != null) {
            selectAllAction.setInternalAction(actionProvider.getSelectAllAction(), menuTargetComponent);
        }
        else {
            selectAllAction.setInternalAction(selectAllSource, menuTargetComponent);
        }

        // These three delegates inherit names, so their menu text follows whatever actions the
        // component registers under these keys.
        deleteDocumentOrFolderAction.setInternalAction(map.get("deleteDocumentOrFolder"), menuTargetComponent);
        deleteDocumentOrFolderPermanentlyAction.setInternalAction(map.get("deleteDocumentOrFolderPermanently"), menuTargetComponent);
        restoreFromDeletedItemsAction.setInternalAction(map.get("restoreFromDeletedItems"), menuTargetComponent);
    }

    /**
     * Unless the find dialog is already visible and focused, each run builds a new FindDialog
     * owned by the focused frame and starts its find action. A visible but unfocused dialog is
     * hidden and disposed first; a visible, focused one is only focused again. When the focused
     * window is not a Frame, for example a dialog, nothing happens.
     */
    private final GeneiousAction findInDocumentAction = new GeneiousAction("Find in Document...", null, IconUtilities.getIcons("find16.png", "find24.png", "find32.png", "find48.png", "find64.png")) {
        public void actionPerformed(ActionEvent e) {
            final Window focussedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (!(focussedWindow instanceof Frame)) {
                return;
            }

            if (findDialog.isVisible() && !findDialog.hasFocus()) {
                findDialog.setVisible(false);
                findDialog.dispose();
            }
            else if (findDialog.isVisible()) {
                findDialog.requestFocus();
                return;
            }

            if (findDialog != null && !findDialog.isVisible()) {
                findDialog.dispose();
            }
            findDialog = new FindDialog((Frame) focussedWindow, menuHelper);
            findDialog.getFindAction().actionPerformed(e);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.31);

    /**
     * Delegates to the current FindDialog, which changes each time findInDocumentAction rebuilds
     * it.
     */
    public Findable getCurrentFindable() {
        return findDialog.getCurrentFindable();
    }

    /**
     * Has no initializer, so field initialization cannot overwrite the value the constructor
     * assigns. findInDocumentAction replaces it later.
     */
    private FindDialog findDialog;
    /**
     * Forwards to the current dialog's find-previous action with a null event. Its enabled flag is
     * copied from that action in updateActionStates.
     */
    private final GeneiousAction findPreviousAction = new GeneiousAction(new GeneiousActionOptions("Find Previous").setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK + KeyEvent.SHIFT_DOWN_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_DOWN_MASK))) {
        public void actionPerformed(ActionEvent e) {
            findDialog.getFindPrevAction().actionPerformed(null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.32);

    /**
     * Forwards to the dialog's find-next action in the same way.
     */
    private final GeneiousAction findNextAction = new GeneiousAction(new GeneiousActionOptions("Find Next").setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0))) {
        public void actionPerformed(ActionEvent e) {
            findDialog.getFindNextAction().actionPerformed(null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.33);

    private final GeneiousAction backupAction = new BackupAction();
    private final GeneiousAction restoreBackupAction = new RestoreBackupAction();

    /**
     * isEnabled is computed on every call, so it tracks whether a sample database service exists
     * instead of relying on a stored flag.
     */
    private final GeneiousAction sampleDocumentsAction = new GeneiousAction(new GeneiousActionOptions("Sample Documents").setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.51).setToolbarName("Import Sample Documents").setSearchName("Import Sample Documents")) {
        public void actionPerformed(ActionEvent e) {
            SampleDocumentImporter.importSampleDocuments(false, true);
        }

        @Override
        public boolean isEnabled() {
            return SampleDocumentImporter.hasSampleDatabaseService();
        }
    };

    /**
     * Static, so at most one Preferences window is tracked across all instances. The closed
     * listener clears it so that the next request builds a fresh window.
     */
    private static PreferencesWindow preferencesWindow = null;

    /**
     * Static and shared. Preferences and Plugins both go through openPreferences and differ only
     * in whether the plugins tab is selected.
     */
    static final GeneiousAction preferencesAction = new NordedexAction(new NordedexActionOptions("Preferences...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK + Event.SHIFT_MASK), false, 0.99)) {
        public void actionDone(final ActionEvent e) {
            StandardActions.openPreferences(false);
        }
    };

    static final GeneiousAction pluginsAction = new NordedexAction(new NordedexActionOptions("Plugins...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false, null, false, 0.98)) {
        public void actionDone(final ActionEvent e) {
            StandardActions.openPreferences(true);
        }
    };

    public static void showPreferences() {
        openPreferences(false);
    }

    /**
     * While a window is open, a second request only focuses it, switching to the plugins tab if
     * asked, instead of opening another. The static field is set before open is called.
     */
    private static void openPreferences(boolean showPlugins) {
        if(preferencesWindow != null) {
            preferencesWindow.getDialog().requestFocus();
            if (showPlugins) {
                preferencesWindow.showPluginsTab();
            }
            return;
        }
        final PreferencesWindow window = new PreferencesWindow();
        preferencesWindow = window;
        window.addClosedListener(new SimpleListener(){
            public void objectChanged() {
                preferencesWindow = null;
            }
        });
        window.open();

        window.getDialog().requestFocus();
        if(showPlugins) {
            window.showPluginsTab();
        }
    }

    /**
     * After the toggle, isSelected decides whether help is shown or hidden through the
     * HelpController; the currentlySelected argument is not read.
     */
    public final GeneiousAction.ToggleAction quickHelpAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Quick Help", "Show help for the currently selected part of " + ProductInfo.getProductName()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.01)) {
        public void actionToggled(ActionEvent e, boolean currentlySelected) {
            if(isSelected()) {
                actionProvider.showHelp();
            }
            else {
                actionProvider.hideHelp();
            }
        }
    };

    /**
     * Builds a new About frame, owned by the main frame, on each use.
     */
    private final GeneiousAction aboutAction = new NordedexAction(new NordedexActionOptions("About " + ProductInfo.getProductName(), null, GeneiousActionOptions.MainMenu.Help, 0.99)) {
        public void actionDone(final ActionEvent e) {
            final AboutFrame aboutFrame = new AboutFrame(GuiUtilities.getMainFrame());
            aboutFrame.initialise();
        }
    };

    /**
     * Constructing the exporter is what runs the export; the import action below works the same
     * way. Both share one menu text and differ in their toolbar and search names.
     */
    private final GeneiousAction exportPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Geneious Preferences...", "Export preferences").setToolbarName("Export Preferences").setSearchName("Export Geneious Preferences...")) {
        public void actionPerformed(ActionEvent e) {
            new PreferencesExporter();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 1);
    private final GeneiousAction importPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Geneious Preferences...", "Import preferences").setToolbarName("Import Preferences").setSearchName("Import Geneious Preferences...")) {
        public void actionPerformed(ActionEvent e) {
            new PreferencesImporter();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 1);

    /**
     * Forwarded to the HelpController passed to the constructor.
     */
    private final GeneiousAction tutorialAction = new GeneiousAction(new GeneiousActionOptions("Tutorial").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.03)) {
        public void actionPerformed(ActionEvent e) {
            actionProvider.showTutorial();
        }
    };


    /**
     * The sorting itself is done by the panel. addActions starts this action disabled, and
     * setSortBySimilarityEnabled switches it.
     */
    private final GeneiousAction sortBySimilarityAction = new NordedexAction(new NordedexActionOptions("Sort by Similarity", "Sort sequences by similarity to selected sequence", null, 0)) {
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).sortBySimilarityToSelectedDocument();
            }
        }
    };


    /**
     * Clears the table's default sort only when that sort is the similarity field, so a sort on
     * any other field is kept.
     */
    private final GeneiousAction removeSortBySimilarityAction = new GeneiousAction("Remove Sort by Similarity") {
        public void actionPerformed(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                DocumentTable documentTable = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
                if(DatabaseServicePanel.similarityField.equals(documentTable.getDefaultSortingField())) {
                    documentTable.setDefaultSortingField(null, true);
                }
            }
        }
    };

    /**
     * Refreshes table-driven actions from the selected service panel. With a document table,
     * Remove Sort follows whether similarity is the current sort, Open in New Window follows
     * whether anything is selected, and the Table Columns submenu shows the table's own actions.
     * Otherwise the document actions are disabled and the submenu falls back to the static,
     * disabled entries. Read and unread marking are left alone in the table case, where
     * updateDocumentActions sets them.
     */
    public void updateSelectionState() {
        ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
        if(servicePanel instanceof DatabaseServicePanel) {
            DocumentTable documentTable = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable();
            removeSortBySimilarityAction.setEnabled(DatabaseServicePanel.similarityField.equals(documentTable.getDefaultSortingField()));
            setOpenInNewWindowEnabled(documentTable.getSelectedDocuments().size() > 0);

            setTableColumnActions(documentTable.getTableColumnActions());
        }
        else {
            setOpenInNewWindowEnabled(false);
            setMarkUnreadEnabled(false);
            setMarkReadEnabled(false);
            setUnreadNavigationEnabled(false);

            setTableColumnActions(tableColumnActions);
        }
    }

    public void setOpenInNewWindowEnabled(boolean enabled) {
        openDocumentInNewWindowAction.setEnabled(enabled);
    }

    public void setTableColumnActions(List<GeneiousAction> actions) {
        tableColumnsMenu.setSubMenuActions(actions);
    }

    /**
     * Everything starts disabled. Unread navigation turns on if any of actionDocuments is unread,
     * Mark Read if any selected document is unread, and Mark Unread if any selected document is
     * read. A selection of one unread and one read document enables both marks; empty lists leave
     * all disabled.
     */
    public void updateDocumentActions(List<AnnotatedPluginDocument> actionDocuments, List<AnnotatedPluginDocument> selectedDocuments) {
        setMarkUnreadEnabled(false);
        setMarkReadEnabled(false);
        setUnreadNavigationEnabled(false);

        for (AnnotatedPluginDocument doc : actionDocuments) {
            if (doc.isUnread()) {
                setUnreadNavigationEnabled(true);
                break;
            }
        }
        
        for (AnnotatedPluginDocument doc : selectedDocuments) {
            if(doc.isUnread()) {
                setMarkReadEnabled(true);
            } else {
                setMarkUnreadEnabled(true);
            }
        }
    }

    /**
     * Must stay below the two sort actions, because initializers run in order and would otherwise
     * capture nulls.
     */
    private List<GeneiousAction> sortActions = Arrays.asList(sortBySimilarityAction, removeSortBySimilarityAction);
    private final GeneiousAction.SubMenu sortMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Sort", "Sort documents", StandardIcons.sort.getIcons()).setInMainToolbar(false, 0.13).setInPopupMenu(true, 0.13), sortActions);

    /**
     * Forwards to the download action installed by setDownloadActions, with a null event. Before
     * one is installed it does nothing.
     */
    final GeneiousAction downloadDocumentsAction = new NordedexAction(new NordedexActionOptions("Download Documents", "Download full document(s) from source database", null, null, GeneiousActionOptions.MainMenu.File, true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK), false, 0.62)) {
        public void actionDone(ActionEvent e) {
            ApplicationLog.debug("download performed");
            if(downloadAction != null) {
                downloadAction.actionPerformed(null);
            }
        }
    };
    /**
     * Forwards to the cancel action installed by setDownloadActions, in the same way.
     */
    final GeneiousAction cancelDownloadsAction = new NordedexAction(new NordedexActionOptions("Cancel Downloads", "Cancel downloading full document(s) from source database", null, null, GeneiousActionOptions.MainMenu.File, true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK + Event.SHIFT_MASK), false, 0.63)) {
        public void actionDone(ActionEvent e) {
            if(cancelDownloadAction != null) {
                cancelDownloadAction.actionPerformed(null);
            }
        }
    };

    private Action downloadAction;
    private Action cancelDownloadAction;

    /**
     * Installs the actions that the two menu items forward to, and passes them to
     * SummaryDocumentViewerFactory as well. Each menu item copies its source's enabled state now
     * and again after every property change of that source, whatever the property. A null source
     * disables the matching item.
     */
    public void setDownloadActions(final Action downloadAction, final Action cancelDownloadAction) {
        this.downloadAction = downloadAction;
        this.cancelDownloadAction = cancelDownloadAction;

        SummaryDocumentViewerFactory.setDownloadActions(downloadAction, cancelDownloadAction);
        
        if(downloadAction != null) {
            downloadDocumentsAction.setEnabled(downloadAction.isEnabled());
            downloadAction.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    // The enabled flag is re-read inside the runnable, so it reflects the source
                    // action when the update runs, not when the event fired.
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
                public void propertyChange(final PropertyChangeEvent evt) {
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

    public GeneiousAction getSearchInFolderAction() {
        return searchInFolderAction;
    }

    public GeneiousAction getFindAction() {
        return findInDocumentAction;
    }

    /**
     * The toggle is enabled exactly when a search action exists; its selected state is set in both
     * cases.
     */
    public void setSearchAction(Action searchAction, boolean selected) {
        this.searchAction = searchAction;

        if(searchAction != null) {
            searchInFolderAction.setEnabled(true);
        }
        else {
            searchInFolderAction.setEnabled(false);
        }
        searchInFolderAction.setSelected(selected);
    }

    /**
     * Ignored until a search action has been installed.
     */
    public void setSearchSelected(boolean selected) {
        if(searchAction != null) {
            searchInFolderAction.setSelected(selected);
        }
    }

    private Action searchAction;

    /**
     * After running the search action, the selected state is reset to whether that action is
     * enabled, so the toggle follows the search action rather than the click.
     */
    private final GeneiousAction.ToggleAction searchInFolderAction = new GeneiousAction.ToggleAction(new NordedexActionOptions("Search in Current Folder", "Search the current service for documents", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.View, false, false, null, false, 0.11)) {
        public void actionToggled(ActionEvent e, boolean newState) {
            if(searchAction != null) {
                searchAction.actionPerformed(e);
                searchInFolderAction.setSelected(searchAction.isEnabled());
            }
        }
    };

    /**
     * Differs from previousUnreadDocumentAction only in the flag passed to nextUnreadDocument.
     * Both are enabled by updateDocumentActions when any action document is unread.
     */
    private GeneiousAction nextUnreadDocumentAction = new NordedexAction(new NordedexActionOptions("Next Unread Document", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, GuiUtilities.MENU_MASK), false, 0.21)) {
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().nextUnreadDocument(true);
            }
        }
    };
    /**
     * Its main-menu location is NotPresent, so it has no main-menu entry and is reached by its
     * shortcut.
     */
    private GeneiousAction previousUnreadDocumentAction = new NordedexAction(new NordedexActionOptions("Previous unread document", null, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_UP, GuiUtilities.MENU_MASK), false, 0.22)) {
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().nextUnreadDocument(false);
            }
        }
    };


    /**
     * Enabled by updateDocumentActions when a selected document is unread.
     * markDocumentUnreadAction makes the same table call with false.
     */
    private GeneiousAction markDocumentReadAction = new NordedexAction(new NordedexActionOptions("Mark Document Read", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_R, GuiUtilities.MENU_MASK), false, 0.24)) {
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().changeReadStatus(true);
            }
        }
    };
    private GeneiousAction markDocumentUnreadAction = new NordedexAction(new NordedexActionOptions("Mark Document Unread", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_U, GuiUtilities.MENU_MASK), false, 0.25)) {
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().changeReadStatus(false);
            }
        }
    };
    /**
     * Enabled through setSetColorEnabled.
     */
    private GeneiousAction setDocumentColorAction = new NordedexAction(new NordedexActionOptions("Set Document Color...", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, null, false, 0.2501)) {
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().changeColorOfDocuments();
            }
        }
    };

    /**
     * Opens the selected documents, without following aliases, in a new window. It passes the
     * table's viewers-panel save action and the original viewers panel. updateSelectionState
     * enables it only while the table has a selection.
     */
    private GeneiousAction openDocumentInNewWindowAction = new NordedexAction(new NordedexActionOptions("Open Document in New Window", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, GuiUtilities.MENU_MASK), false, 0.41)) {
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                DatabaseServicePanel databaseServicePanel = (DatabaseServicePanel)panel;
                
                DocumentTable documentTable = databaseServicePanel.getDocumentTablePanel().getDocumentTable();
                SplittableViewersPanel originalViewersPanel = databaseServicePanel.getDocumentTablePanel().getViewersPanel();
                
                DocumentTable.openDocumentsInNewWindow(documentTable.getViewersPanel().getSaveAction(), documentTable.getSelectedDocumentsWithoutFollowingAliases(), menuHelper, originalViewersPanel);
            }
        }
    };

    /**
     * Each use starts a new update-check thread. addActions enables the action only when
     * UpgradeCheck reports checks as enabled.
     */
    private final GeneiousAction checkForUpdatesAction = new GeneiousAction("Check for Updates") {
        public void actionPerformed(ActionEvent e) {
            new UpdateCheckThread(this, "Do upgrade check now").start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.08);

    private void setUnreadNavigationEnabled(boolean enabled) {
        nextUnreadDocumentAction.setEnabled(enabled);
        previousUnreadDocumentAction.setEnabled(enabled);
    }

    public void setMarkReadEnabled(boolean enabled) {
        markDocumentReadAction.setEnabled(enabled);
    }

    public void setMarkUnreadEnabled(boolean enabled) {
        markDocumentUnreadAction.setEnabled(enabled);
    }

    /**
     * Registers every action with menuHelper. The delegates and the download, search and sort
     * actions are disabled before registration, so they stay unusable until updateActionStates,
     * setDownloadActions, setSearchAction or the sort setters enable them.
     */
    public void addActions() {
        mainMenuHelper.initialise();

        menuHelper.addAction(preferencesAction);
        menuHelper.addAction(pluginsAction);
        // Logs a warning with a stack dump each time Quick Help's enabled property changes, which
        // shows where the change came from.
        quickHelpAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                if("enabled".equals(evt.getPropertyName())) {
                    ApplicationLog.warning("enabled=" + evt.getNewValue());
                    Thread.dumpStack();
                }
            }
        });
        menuHelper.addAction(quickHelpAction);
        menuHelper.addAction(aboutAction);
        menuHelper.addAction(restoreBackupAction);
        menuHelper.addAction(sampleDocumentsAction);
        menuHelper.addAction(importPreferencesAction);
        menuHelper.addAction(backupAction);
        menuHelper.addActionInternal(printAction, true, true, 'p');
        menuHelper.addActionInternal(saveAsImageAction, true, true, 'v');
        // Exit is registered only on platforms other than Mac.
        if (!SystemUtilities.isMac()) {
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
        menuHelper.addActionInternal(findPreviousAction, true, true, 'v');
        menuHelper.addAction(nextUnreadDocumentAction);
        menuHelper.addAction(previousUnreadDocumentAction);
        menuHelper.addAction(markDocumentReadAction);
        menuHelper.addAction(goToAliasSourceAction);
        menuHelper.addAction(markDocumentUnreadAction);
        menuHelper.addAction(setDocumentColorAction);
        menuHelper.addAction(tableColumnsMenu);
        menuHelper.addAction(openDocumentInNewWindowAction);
        for (GeneiousAction action : RecentHistory.getNavigationActions())
        {
            menuHelper.addAction(action);
        }
        menuHelper.addAction(GlobalSearchManager.getShortcutAction());

        menuHelper.addAction(documentWindowsMenu);

        menuHelper.addAction(checkForUpdatesAction);
        checkForUpdatesAction.setEnabled(UpgradeCheck.isCheckEnabled());
        menuHelper.addAction(deleteDocumentOrFolderAction);
        menuHelper.addAction(deleteDocumentOrFolderPermanentlyAction);
        menuHelper.addAction(restoreFromDeletedItemsAction);
        // The extra delete shortcuts and Minimize are registered only on Mac.
        if(SystemUtilities.isMac()) {
            menuHelper.addActionInternal(forwardDeleteAction, false, false, null);
            menuHelper.addActionInternal(commandBackspaceAction, false, true, null);
            menuHelper.addActionInternal(shiftBackspaceAction, false, true, null);
            menuHelper.addAction(minimizeAction);
        }

        // Replaces the Document Windows submenu's actions on every change, so it stays in step
        // with the open document windows.
        DocumentWindows.listeners.add(new SimpleListener() {
            public void objectChanged() {
                documentWindowsMenu.setSubMenuActions(DocumentWindows.getDocumentActions());
            }
        });

        sortBySimilarityAction.setEnabled(false);
        removeSortBySimilarityAction.setEnabled(false);

        menuHelper.addAction(sortMenu);

        downloadDocumentsAction.setEnabled(false);
        menuHelper.addActionInternal(downloadDocumentsAction, true, true, 'o');
        cancelDownloadsAction.setEnabled(false);
        menuHelper.addActionInternal(cancelDownloadsAction, true, true, 'c');

        menuHelper.addAction(tutorialAction);

        searchInFolderAction.setEnabled(false);

        menuHelper.addAction(searchInFolderAction);

        saveAction.setEnabled(false);
        saveAsAction.setEnabled(false);

        menuHelper.addActionInternal(saveAction, true, true, 's');
        menuHelper.addActionInternal(saveAsAction, true, true, 'a');


        menuHelper.addAction(userManualAction);
        menuHelper.addAction(supportWebsiteAction);
        menuHelper.addAction(otherResourcesMenu);

        // Each help link is registered on its own as well as inside the Other Resources submenu.
        for(GeneiousAction helpLinkAction : otherResourcesMenu.getSubMenuActions()) {
            menuHelper.addAction(helpLinkAction);
        }

        // The Add and Export submenus are built here, before they are registered just below; until
        // then addMenu and exportMenu are null. Their builders copy entries out of the main menu,
        // so they run after the registrations above.
        buildImportMenu();

        buildExportMenu();

        menuHelper.addAction(exportMenu);
        menuHelper.addAction(addMenu);

        mainMenuHelper.addActions(menuHelper);

        menuHelper.addHelpToolBar();

        menuHelper.addAction(new GeneiousAction.Divider().setInPopupMenu(true, 0.8));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.121));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.9));
    }

    /**
     * @noinspection FieldCanBeLocal
     */
    private final GeneiousAction exportImageAction = new GeneiousAction(saveAsImageAction) {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Forwards to saveAsImageAction, so the Export menu's image entry and the File menu's
            // entry take the same path.
            saveAsImageAction.actionPerformed(e);
        }
    };

    /**
     * Placeholders shown in the Table Columns submenu when no document table is selected. Their
     * bodies are empty, and the static block below disables all three.
     */
    private static final List<GeneiousAction> tableColumnActions = Arrays.asList(
            new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Lock Columns"), 0.1)) {
                public void actionDone(ActionEvent e) {}
            },
            new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Load Column State"), 0.2)) {
                public void actionDone(ActionEvent e) {}
            },
            new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Save Column State..."), 0.3)) {
                public void actionDone(ActionEvent e) {}
            }
    );
    static {
        for(GeneiousAction tableAction : tableColumnActions) {
            tableAction.setEnabled(false);
        }
    }
    private final GeneiousActionOptions tableColumnsOptions = new GeneiousActionOptions("Table Columns").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.29);
    private final GeneiousAction.SubMenu tableColumnsMenu = new GeneiousAction.SubMenu(tableColumnsOptions, tableColumnActions);


    private final GeneiousActionOptions documentWindowsOptions = new GeneiousActionOptions("Document Windows").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.8);
    /**
     * Filled from DocumentWindows at construction and refreshed by the listener that addActions
     * installs.
     */
    private final GeneiousAction.SubMenu documentWindowsMenu = new GeneiousAction.SubMenu(documentWindowsOptions, DocumentWindows.getDocumentActions());

    /**
     * Null until buildImportMenu and buildExportMenu run.
     */
    GeneiousAction.SubMenu addMenu;
    GeneiousAction.SubMenu exportMenu;
    /**
     * Builds the toolbar's Add menu from New and Import entries copied out of the main menu,
     * renamed to say what they create or import, then a divider and an Import Other submenu.
     * Entries the main menu lacks come back null and are dropped. Each call replaces addMenu with
     * a new submenu.
     */
    public void buildImportMenu() {
        List<GeneiousAction> addMenuActions = new ArrayList<GeneiousAction>();

        ArrayList<GeneiousAction> importOther = new ArrayList<GeneiousAction>();

        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.New, "Sequence..."), "New Sequence...", addMenuActions);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.New, "Folder..."), "New Folder...", addMenuActions);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.New, "Text Document..."), "New Text Document...", addMenuActions);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.New, "Enzyme Set..."), "New Enzyme Set...", addMenuActions);
        addMenuActions.add(new GeneiousAction.Divider());
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Import, "Files..."), "Import Files...", addMenuActions);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Import, "Folder..."), "Import Folder...", addMenuActions);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Import, "From Clipboard"), "Import from Clipboard", addMenuActions);

        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Import, "Vector NTI Database..."), null, importOther);
        // A new RestoreBackupAction instance, separate from the restoreBackupAction field.
        addActionIfPresent(new RestoreBackupAction(), null, importOther);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Import, "Sample Documents"), null, importOther);
        addActionIfPresent(importPreferencesAction, null, importOther);

        addMenuActions.add(new GeneiousAction.SubMenu(new GeneiousActionOptions("Import Other"), importOther));
        addMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Add", "Import and Create Data", IconUtilities.getIconsFromPrefix("add")).setInMainToolbar(true, 0.11), addMenuActions);
    }

    /**
     * Builds the toolbar's Export menu in the same way, ending with a divider and a new
     * BackupAction. Each call replaces exportMenu.
     */
    public void buildExportMenu() {
        List<GeneiousAction> exportMenuActions = new ArrayList<GeneiousAction>();
        ArrayList<GeneiousAction> exportOther = new ArrayList<GeneiousAction>();

        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Export, "Documents..."), "Export Documents...", exportMenuActions);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Export, "Folder..."), "Export Folder...", exportMenuActions);
        // setName is called on this new wrapper, leaving exportImageAction itself untouched.
        addActionIfPresent(new GeneiousAction(exportImageAction) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                exportImageAction.actionPerformed(e);
            }
        }, "Export to Image...", exportMenuActions);
        exportMenuActions.add(new GeneiousAction.Divider());

        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Export, "To Multiple Files..."), "Export to Multiple Files...", exportMenuActions);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Export, "With Parents/Descendants..."), null, exportOther);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Export, "Consensus..."), null, exportOther);
        addActionIfPresent(menuHelper.getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu.Export, "Graphs..."), null, exportOther);
        addActionIfPresent(exportPreferencesAction, null, exportOther);

        exportMenuActions.add(new GeneiousAction.SubMenu(new GeneiousActionOptions("Export Other"), exportOther));


        exportMenuActions.add(new GeneiousAction.Divider());
        exportMenuActions.add(new BackupAction());

        exportMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Export", null, IconUtilities.getIconsFromPrefix("export")).setInMainToolbar(true, 0.12), exportMenuActions);
    }

    /**
     * Skips null actions, so a main-menu entry that was not found leaves no gap. A null name keeps
     * the action's current name; for example, a found "Files..." import action is renamed "Import
     * Files..." before it is added.
     */
    private void addActionIfPresent(GeneiousAction action, String name, List<GeneiousAction> actions) {
        if(action != null) {
            if(name != null) {
                action.setName(name);
            }
            actions.add(action);
        }
    }

    public void setSetColorEnabled(boolean enabled) {
        setDocumentColorAction.setEnabled(enabled);
    }

    /**
     * Menu action that forwards to whichever Swing Action setInternalAction has bound. It mirrors
     * that action's enabled state and, when asked, its name.
     */
    private final
    class StandardAction extends GeneiousAction {
        /**
         * Null while unbound, and the delegate is then disabled.
         */
        private Action internalAction = null;
        /**
         * The component the bound action was found on; it becomes the source of each forwarded
         * event.
         */
        private JComponent targetComponent = null;
        private final boolean inheritInternalName;
        private final String originalName;
        
        /**
         * Added only to the currently bound action, so enabled changes of that action pass
         * straight to this menu action.
         */
        private final PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                setEnabled(((Action) evt.getSource()).isEnabled());
            }
        };

        /**
         * Every constructor ends here, and each delegate starts disabled until it is bound.
         * originalName is the name an inheriting delegate returns to when unbound.
         */
        private StandardAction(GeneiousActionOptions actionOptions, boolean inheritInternalName) {
            super(actionOptions);
            originalName = actionOptions.getName();
            this.inheritInternalName = inheritInternalName;
            setEnabled(false);
        }

        private StandardAction(final String name, final String description, Icons icon, KeyStroke shortcutKey, GeneiousActionOptions.MainMenu mainMenu, double mainMenuPosition) {
            this(new GeneiousActionOptions(name, description, icon).setShortcutKey(shortcutKey).setMainMenuLocation(mainMenu, mainMenuPosition), false);
        }

        private StandardAction(final String name, KeyStroke shortcutKey, GeneiousActionOptions.MainMenu mainMenu, double mainMenuPosition) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcutKey).setMainMenuLocation(mainMenu, mainMenuPosition), false);
        }

        private StandardAction(final String name, KeyStroke shortcutKey, GeneiousActionOptions.MainMenu mainMenu, double mainMenuPosition, boolean inheritInternalName) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcutKey).setMainMenuLocation(mainMenu, mainMenuPosition), inheritInternalName);
        }

        /**
         * Detaches the listener from the previous action first, so an action that is no longer
         * bound cannot change this one's enabled state. Binding copies the new action's enabled
         * state and, with inheritance, its "Name" value, the key Action.NAME uses. Unbinding
         * disables the delegate, restores the original name and drops the target. Rebinding the
         * same action removes and re-adds the listener, leaving one registration.
         */
        public void setInternalAction(Action action, JComponent targetComponent) {
            if(internalAction != null) {
                internalAction.removePropertyChangeListener(listener);
            }
            internalAction = action;
            if(internalAction == null) {
                setEnabled(false);
                if(inheritInternalName) {
                    setName(originalName);
                }
                this.targetComponent = null;
            }
            else {
                internalAction.addPropertyChangeListener(listener);
                setEnabled(internalAction.isEnabled());
                if(inheritInternalName) {
                    setName(internalAction.getValue("Name").toString());
                }
                this.targetComponent = targetComponent;
            }
        }

        /**
         * Forwards the event, re-sourced to the bound component, unless a modal dialog is open and
         * the component belongs to another window. For example, while a modal dialog is open, a
         * Copy aimed at the main window's table is logged and dropped, but one aimed at a field
         * inside that dialog runs.
         */
        public void actionPerformed(final ActionEvent e) {
            final Dialog currentModalDialog = Dialogs.getCurrentModalDialog();
            final Window ownerWindow = getOwnerWindow(targetComponent);
            if(currentModalDialog == null || ownerWindow == null || ownerWindow == currentModalDialog) {
                e.setSource(targetComponent);
                //noinspection ConstantConditions
                internalAction.actionPerformed(e);
            }
            else {
                // blocks actions aimed at a window other than the current modal dialog
                ApplicationLog.warning("Ignoring action " + getName() + " because it is for a different window than the current modal dialog. Swing shouldn't have allowed this anyway");
            }
        }

        /**
         * Resolves a JComponent through its root pane's parent and accepts a Window as itself. Any
         * other component, a component outside a root pane, or a root pane not owned by a Window
         * gives null, which actionPerformed treats as no owner and lets the action run.
         */
        public Window getOwnerWindow(Component anyComponentInOwnerWindow) {
            final Component component;
            if(anyComponentInOwnerWindow instanceof JComponent) {
                final JRootPane rootPane = ((JComponent) anyComponentInOwnerWindow).getRootPane();
                component = rootPane == null ? null : rootPane.getParent();
            }
            else if(anyComponentInOwnerWindow instanceof Window) {
                component = anyComponentInOwnerWindow;
            }
            else {
                component = null;
            }
            return component instanceof Window ? (Window) component : null;
        }
    }

    /**
     * Supplied to the constructor. quickHelpAction calls showHelp and hideHelp, and tutorialAction
     * calls showTutorial.
     */
    public interface HelpController {
        void showHelp();
        void hideHelp();
        void showTutorial();
    }
}
