/*
 * Builds the application's menu, toolbar and shortcut actions, registers them with an
 * ISeekMenuManager host, and keeps their enabled, selected and name states in step with the
 * focused component, the selected service panel, the license state and the download and search
 * hooks handed in by other code. Most edit-style commands are StandardAction wrappers that forward
 * to whichever Swing Action the current target component or its viewer's ActionProvider supplies,
 * and they are rebound on each updateActionStates call. Document commands act on the selected
 * DatabaseServicePanel's DocumentTable, while window commands act on the window holding keyboard
 * focus. The constructor runs first, then registerActions adds everything to the host once, and
 * the update and setter methods are called afterwards as focus, selection and services change.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentList;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.OpenUrlAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.FindDialog;
import com.nordedex.iseek.gui.PrintHelper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ProStatus;
import com.nordedex.iseek.license.flexnetactivation.Borrowing;
import com.nordedex.iseek.license.registration.RegistrationHandler;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.iseek.standard.preferences.PreferencesExporter;
import com.nordedex.iseek.standard.preferences.PreferencesImporter;
import com.nordedex.iseek.standard.preferences.PreferencesWindow;
import com.nordedex.utilities.EdtUtilities;

import java.awt.Container;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.framework.Application;
import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

/**
 * Sets up all the application actions, gives access to them and refreshes their enabled states.
 */
public class GlobalActions {
    /**
     * Receives every registered action and supplies the menu target component that the edit, save,
     * print and document-count logic resolves against.
     */
    ISeekMenuManager actionHost;
    private MainFrameHelper servicePanelProvider;
    private HelpHandler helpHandler;

    /**
     * Set by setViewerWrappers and null until then; the viewer menu actions check for null before
     * selecting a tab.
     */
    private Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappers;

    /**
     * Only stores the collaborators and creates the first find dialog on the main frame; nothing
     * is added to the host until registerActions runs. The action field initializers run before
     * this body, so findDialog is still null while they are built, which does no harm because the
     * actions read it only when performed.
     */
    public GlobalActions(ISeekMenuManager actionHost, MainFrameHelper servicePanelProvider, HelpHandler helpHandler) {
        this.actionHost = actionHost;
        this.servicePanelProvider = servicePanelProvider;
        this.helpHandler = helpHandler;

        findDialog = new FindDialog(GuiUtilities.getMainFrame(), actionHost);

    }

    /**
     * Called with the current menu target to refresh find, edit, save and print states. The find
     * dialog recomputes its own actions first, so the three menu find actions copy flags that are
     * already up to date.
     */
    public void updateActionStates(JComponent target) {
        findDialog.checkActionEnabledStates();

        findAction.setEnabled(findDialog.getFindAction().isEnabled());
        findNextAction.setEnabled(findDialog.getFindNextAction().isEnabled());
        findPreviousAction.setEnabled(findDialog.getFindPrevAction().isEnabled());

        updateEditActions(target);
        updatePrintEnabled(target);


    }

    /**
     * Returns a new list on each call, with new divider objects at 0.55, 0.80 and 0.98 of the File
     * menu; the actions in it are the shared instances, not copies.
     */
    public List<GeneiousAction> getFileActions() {
        List<GeneiousAction> fileActions = new ArrayList<GeneiousAction>(Arrays.asList(
                saveAction,
                saveAsAction,
                printAction,
                saveAsImageAction,
                minimizeAction,
                closeAction,
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.55),
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.80),
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.98)
        ));
        return fileActions;
    }

    /**
     * New mutable list of the shared find and edit actions plus two dividers; changing the list
     * does not change the actions, but enabling an action through it affects every place that
     * action is shown.
     */
    public List<GeneiousAction> getFindEditActions() {
        return new ArrayList<GeneiousAction>(Arrays.asList(
                findPreviousAction,
                findNextAction,
                findAction,
                selectAllAction,
                deleteAction,
                pasteAction,
                copyAction,
                cutAction,
                redoAction,
                undoAction,
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.10),
                new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.30)
        ));
    }

    /**
     * Arrays.asList gives a fixed-size list, so this submenu's source list cannot grow or shrink
     * after construction.
     */
    private final List<GeneiousAction> onlineResourceActions = Arrays.asList(
            new OpenUrlAction("Discussion Forum", ApplicationInfo.links.discussionForum()),
            new OpenUrlAction("Download Manual", ApplicationInfo.links.manual()),
            new OpenUrlAction("Download Quickstart Guide", ApplicationInfo.links.quickstart()),
            new OpenUrlAction("Download PublicAPI to start writing plugins", ApplicationInfo.links.publicApi()),
            new OpenUrlAction("Download third party plugins", ApplicationInfo.links.thirdPartyPlugins()),
            new OpenUrlAction("Frequently Asked Questions", ApplicationInfo.links.faq()),
            new OpenUrlAction("License Agreement", ApplicationInfo.links.licenseAgreement()),
            new OpenUrlAction("Release Notes", ApplicationInfo.links.releaseNotes()),
            new OpenUrlAction(ApplicationInfo.getApplicationName() + " Website", ApplicationInfo.links.website())
    );

    /**
     * Help-menu submenu at position 0.10; it is both returned by getHelpActions and registered
     * directly in registerActions.
     */
    private final GeneiousAction.SubMenu onlineResourcesMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Online Resources").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.10), onlineResourceActions);

    /**
     * Holds only the online resources submenu; help, tutorial, about and update checks are
     * registered directly in registerActions instead.
     */
    public List<GeneiousAction> getHelpActions() {
        List<GeneiousAction> helpActions = new ArrayList<GeneiousAction>();
        helpActions.add(onlineResourcesMenu);
        return helpActions;
    }

    /**
     * Its enabled state is set by the license listener in registerActions, which enables it only
     * while isEligibleForTrial returns true.
     */
    private final GeneiousAction startTrialAction = new GeneiousAction(
            new GeneiousActionOptions("Start " + License.proVersionSuffix() + " Trial...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro)) {
        @Override
        public void actionPerformed(ActionEvent evt) {
            LicenseMessages.showTrialOffer("Start Pro Trial", null, "Cancel");
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.01);

    /**
     * Each click starts a new InstallFlexnetThread, passing this action and a label, and returns
     * at once.
     */
    private GeneiousAction installFlexnetAction = new GeneiousAction("Install FLEXnet", "The FLEXnet Licensing Service is required to activate a Geneious license. " +
            "Requires administrator rights on this machine.") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            new InstallFlexnetThread(this, "Install FLEXnet").start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.02);

    /**
     * Per-user preference node shared by the static members. It is declared above activateAction
     * because static initializers run in textual order and activateAction's initial name is read
     * from this node.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(GlobalActions.class);

    /**
     * Stores the flag under the key payForPluginInstalled, then recomputes the Activate menu name
     * through ThreadUtilities.invokeNowOrLater, the same route the download listeners below use.
     */
    public static void setPayForPluginInstalled(boolean payForPluginInstalled) {
        preferences.putBoolean("payForPluginInstalled", payForPluginInstalled);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                activateAction.setName(getActivateActionName());
            }
        });
    }

    /**
     * Worked example: with payForPluginInstalled stored as true the result is "Activate " +
     * proVersionName() + " or Plugin..."; when the key is absent, the default false applies and
     * the name ends with "..." alone.
     */
    private static String getActivateActionName() {
        return "Activate " + License.proVersionName() + (preferences.getBoolean("payForPluginInstalled", false) ? " or Plugin..." : "...");
    }

    /**
     * Static so that the static setPayForPluginInstalled can rename it; its first name is computed
     * once at class load from the stored preference.
     */
    private static GeneiousAction activateAction = new GeneiousAction(
            getActivateActionName(),
            "A license allows you to use " + ApplicationInfo.getApplicationName() + " commercially, or unlocks the " + License.proVersionSuffix() + " features.") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            RegistrationHandler.showRegistrationDialog((JComponent)null, true);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.015);


    /**
     * Opens the pricing link; the description starts with that same link followed by the
     * explanatory text.
     */
    private GeneiousAction purchaseAction = new GeneiousAction(
            "Check Prices and Purchase a License...",
            ApplicationInfo.links.pricing() + " - Get more features, use " + ApplicationInfo.getApplicationName() + " commercially and support our development. This requires an Internet connection.") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            SystemUtilities.openUrl(ApplicationInfo.links.pricing());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.95);


    /**
     * Confirmation comes first: answering No returns without starting anything, otherwise a
     * ReleaseLicensesThread is started with this action and the click returns at once.
     */
    private GeneiousAction releaseLicensesAction = new GeneiousAction(
            "Release Licenses", "Release your licenses (including any plugin licenses) so that they can be used on another computer") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            if (!Dialogs.showYesNoDialog("Licenses can only be released twice every six months. Do you want to continue?", "Release License", null, Dialogs.DialogIcon.QUESTION)) {
                return;
            }
            new ReleaseLicensesThread(this).start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.21);

    /**
     * The selection is not left as the click set it: after each toggle it is reset from Borrowing.
     * Unchecking sets it to the inverse of isBorrowable(), and checking sets it to isBorrowed();
     * for example, checking while isBorrowed() is false unchecks it again. Its enabled state and
     * initial check come from the license listener in registerActions.
     */
    final GeneiousAction.ToggleAction borrowAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Borrow", "Borrow a license from the license server").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.21)) {
        @Override
        public void actionToggled(ActionEvent e, final boolean selected) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        if (!selected) {
                            borrowAction.setSelected(!Borrowing.isBorrowable());
                        }
                        else {
                            borrowAction.setSelected(Borrowing.isBorrowed());
                        }
                    }
                });
        }
    };

    /**
     * Opens the feature comparison link and passes the main frame along, unlike purchaseAction,
     * which passes only the link.
     */
    private GeneiousAction compareFeaturesAction = new GeneiousAction(
            "Compare Features", "Discover the benefits of " + License.proVersionName()) {
        @Override
        public void actionPerformed(ActionEvent evt) {
            SystemUtilities.openUrl(ApplicationInfo.links.compareFeatures(), GuiUtilities.getMainFrame());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.96);

    /**
     * Checked means pro features are off: each toggle calls setActive with the inverse of the
     * current selection. The license listener in registerActions also sets its selected and
     * enabled flags from ProStatus.
     */
    private final GeneiousAction.ToggleAction disableProFeaturesAction = new GeneiousAction.ToggleAction(
            new GeneiousActionOptions("Temporarily Disable " + License.proVersionSuffix() + " Features",
                    "When checked, disables the " + License.proVersionSuffix() + "-only features of " + ApplicationInfo.getApplicationName() +
                            " even if your license permits them.").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.97)) {
                @Override
                public void actionToggled(ActionEvent e, boolean selected) {
                    GeneiousLicenseImplementation.setActive(!this.isSelected());
                }
            };


    /**
     * Closes the focused window: a document frame goes through tryClose, while any other JFrame is
     * disposed directly; dialogs, and the case where no window has focus, do nothing. The
     * menu-plus-W shortcut is set only on Mac, and elsewhere the shortcut is null.
     */
    private final GeneiousAction closeAction = new GeneiousAction("Close") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (focusedWindow instanceof ISeekDocumentFrame) {
                ((ISeekDocumentFrame)focusedWindow).tryClose();
            }
            else if (focusedWindow instanceof JFrame) {
                focusedWindow.dispose();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99).setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK) : null);

    /**
     * Acts only when the focused window is the main ISeekFrame, delegating to the framework
     * application's exit action; from a document frame or a dialog the click does nothing. It is
     * registered only on non-Mac systems.
     */
    private final GeneiousAction exitAction = new GeneiousAction("Exit") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (focusedWindow instanceof ISeekFrame) {
                Application.getApplication().getExitAction().actionPerformed(evt);
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99);

    /**
     * Walks up the parent chain starting with c itself and returns the nearest
     * DocumentViewerWrapper, or null once the chain runs out; a null argument returns null at
     * once.
     */
    private static DocumentViewerWrapper findViewerWrapper(Container c) {
        if (c == null) return null;
        if (c instanceof DocumentViewerWrapper) return (DocumentViewerWrapper)c;
        return findViewerWrapper(c.getParent());
    }

    /**
     * Finds the ActionProvider that serves edit and save commands for target. An enclosing viewer
     * wrapper wins; otherwise the exportable component of the target's AbstractFrame is used when
     * it is a wrapper. The result is null when neither applies, and callers then rely on the
     * component's own ActionMap or leave the action disabled.
     */
    static ActionProvider getActionProvider2(JComponent target) {
        DocumentViewerWrapper wrapper = findViewerWrapper(target);
        if (wrapper != null) {
            return wrapper.getActionProvider();
        }
        JComponent menuExport = getExportableComponent2(target);
        if (menuExport instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper v = (DocumentViewerWrapper) menuExport;
            return v.getActionProvider();
        } else if (target instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper v = (DocumentViewerWrapper) target;
            return v.getActionProvider();
        } else {
            return null;
        }

    }


    /**
     * Use the action provider to trigger internal actions for manipulating text.
     */
    private final StandardAction cutAction = new StandardAction("Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.11);

    /**
     * Cut, copy, paste, delete and select all sit at Edit positions 0.11 to 0.15, while undo and
     * redo sit at 0.01 and 0.02; all start disabled and are given their delegate by
     * updateEditActions.
     */
    private final StandardAction copyAction = new StandardAction("Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.12);

    private final StandardAction pasteAction = new StandardAction("Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.13);

    /**
     * No shortcut here; on Mac the Delete and menu-Backspace keys reach it through
     * forwardDeleteAction and commandBackspaceAction.
     */
    private final StandardAction deleteAction = new StandardAction("Delete", null, GeneiousActionOptions.MainMenu.Edit, 0.14);

    private final StandardAction undoAction = new StandardAction("Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.01);

    /**
     * Uses the same key as undo with Shift added, so the two share Z with the menu modifier.
     */
    private final StandardAction redoAction = new StandardAction("Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.02);

    private final StandardAction selectAllAction = new StandardAction("Select All", KeyStroke.getKeyStroke(KeyEvent.VK_A, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.15);

    /**
     * Built with inheritName false, so the label stays "Save" whatever the provider's save action
     * is called; updateEditActions binds it to the provider's save action or to null.
     */
    private final StandardAction saveAction = new StandardAction(new GeneiousActionOptions("Save", "Save changes to the currently viewed document").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.60).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK)), false);

    /**
     * Built with inheritName true, so while bound it shows the delegate's NAME and falls back to
     * this label when unbound. It is bound to the target's deleteDocumentOrFolder map entry, with
     * Backspace on Mac and Delete elsewhere.
     */
    private final StandardAction deleteDocumentOrFolderAction = new StandardAction(SystemUtilities.isMac() ? "Delete Document/Folder" : "Delete Document/Folder",
            SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0) : KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), GeneiousActionOptions.MainMenu.File, 0.47, true);

    /**
     * Options come from DeletedItemsManager; it also inherits its label from the bound
     * deleteDocumentOrFolderPermanently action.
     */
    private final StandardAction permanentDeleteAction = new StandardAction(DeletedItemsManager.ERASE_PERMANENTLY_OPTIONS, true);

    /**
     * Bound to the restoreFromDeletedItems map entry and keeps its own label.
     */
    private final StandardAction restoreDeletedAction = new StandardAction(DeletedItemsManager.RESTORE_FROM_DELETED_LABEL, null, GeneiousActionOptions.MainMenu.File, 0.49);

    /**
     * A plain action rather than a StandardAction, so it stays enabled whatever the target; Shift
     * plus menu plus Backspace on Mac, no shortcut elsewhere.
     */
    private final GeneiousAction eraseDeletedItemsAction = new GeneiousAction("Erase All Deleted Items...") {
        @Override
        public void actionPerformed(ActionEvent event) {
            DeletedItemsManager.eraseAllDeletedItems();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.5).setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK) : null);

    /**
     * Shortcut-only actions, registered only on Mac, that pass Delete and menu-Backspace on to
     * deleteAction. The enabled check keeps them from calling StandardAction.actionPerformed while
     * its delegate is null, which is the state in which it is disabled.
     */
    private final GeneiousAction forwardDeleteAction = new GeneiousAction("forward delete action") {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (deleteAction.isEnabled()) deleteAction.actionPerformed(event);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

    private final GeneiousAction commandBackspaceAction = new GeneiousAction("command backspace action") {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (deleteAction.isEnabled()) deleteAction.actionPerformed(event);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, GuiUtilities.MENU_MASK));

    /**
     * Shift-Backspace goes to permanent deletion instead, under the same enabled check.
     */
    private final GeneiousAction shiftBackspaceAction = new GeneiousAction("shift backspace action") {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (permanentDeleteAction.isEnabled()) permanentDeleteAction.actionPerformed(event);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_MASK));

    /**
     * Iconifies the focused window when it is a Frame, which a JFrame is and a dialog is not; it
     * is registered only on Mac.
     */
    private final GeneiousAction minimizeAction = new GeneiousAction("Minimize") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (focusedWindow != null && focusedWindow instanceof Frame) {
                Frame frame = (Frame)focusedWindow;
                frame.setState(Frame.ICONIFIED);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_M, GuiUtilities.MENU_MASK));

    /**
     * Duplicates the single target document into the database, lets the viewer's save action store
     * pending edits, and then renames the original document. A document count other than one, or a
     * null name from the prompt, returns before anything changes.
     */
    private final GeneiousAction saveAsAction = new NordedexAction(
            new NordedexActionOptions("Save As...", "Save changes to the currently viewed document as a new document", null, null, GeneiousActionOptions.MainMenu.File, false, false,
                    KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), false, 0.61)) {

        @Override
        public void actionDone(ActionEvent e) {
            // Looked up before the duplicate is made, from the same provider updateEditActions
            // uses for saveAction.
            Action saveAction = null;
            JComponent target = actionHost.getMenuTargetComponent();
            ActionProvider provider = getActionProvider2(target);
            if (provider != null) {
                saveAction = provider.getSaveAction();
            }

            AnnotatedDocumentList documents = getTargetDocuments();

            // Exactly one document is required; zero or several return silently.
            if(documents.size() != 1)
                return;

            final AnnotatedPluginDocument document = (AnnotatedPluginDocument) documents.get(0);

            // The suggested name is the current name plus " Copy"; a null result returns with no
            // change.
            String newName = Dialogs.showTextFieldDialog("Name:", document.getName()+" Copy", "Save As...", target);
            if(newName == null)
                return;

            // The task body reports its result through this reference, which is read right after
            // executeTask returns; it stays null if duplicateDocument returned null.
            final AtomicReference<List<AnnotatedPluginDocument>> ref = new AtomicReference<List<AnnotatedPluginDocument>>();
            DelayDialog.executeTask("Saving", new Runnable() {

                @Override
                public void run() {
                    // An empty folder list is passed to addAndReturnGeneratedDocuments.
                    List<AnnotatedPluginDocument> folders = Collections.<AnnotatedPluginDocument>emptyList();

                    AnnotatedPluginDocument duplicated = DocumentUtilities.duplicateDocument(document, false);
                    if(duplicated == null)
                        return;

                    List<AnnotatedPluginDocument> added = DocumentUtilities.addAndReturnGeneratedDocuments(Collections.<AnnotatedPluginDocument>singletonList(duplicated), false, folders);

                    ref.set(added);
                }

            });

            // Null or empty means nothing was added, so the action stops before saving or
            // renaming.
            List<AnnotatedPluginDocument> addedDocuments = ref.get();
            if(addedDocuments == null || addedDocuments.isEmpty()) {
                return;
            }
            AnnotatedPluginDocument newDocument = addedDocuments.get(0);

            // The event source is replaced with the target so the provider's save action sees the
            // component it belongs to, the same step StandardAction takes.
            if (saveAction != null && saveAction.isEnabled()) {
                e.setSource(target);
                saveAction.actionPerformed(e);
            }

            // The original document takes the new name and is saved; the added copy is only marked
            // read and saved.
            document.setName(newName);
            document.save();
            newDocument.setUnread(false);
            newDocument.save();

            // When the target sits in a separate document window, its title is recomputed so it
            // shows the new name.
            if(target.getTopLevelAncestor() instanceof ISeekDocumentFrame) {
                ISeekDocumentFrame documentFrame = (ISeekDocumentFrame)target.getTopLevelAncestor();
                documentFrame.setTitle(documentFrame.getDocumentPanel().getNameForDocuments());
            }
        }

    };

    /**
     * Replaced by findAction whenever a new dialog is opened, so find next and find previous
     * always go to the most recent dialog.
     */
    private FindDialog findDialog;

    /**
     * Drives saveAsAction's enabled state: true only when exactly one target document exists.
     */
    private boolean hasSingleDocument() {
        AnnotatedDocumentList selectedDocuments = getTargetDocuments();
        return selectedDocuments.size() == 1;
    }

    /**
     * Documents that file-level commands apply to, chosen by the window holding the menu target.
     * In the main frame they are the selected rows of the current database panel, and in a
     * document frame they are all documents of that frame's panel. In every other case, including
     * a null target or a non-database panel, an empty DocumentCache is returned, never null.
     */
    final AnnotatedDocumentList getTargetDocuments() {
        JComponent target = actionHost.getMenuTargetComponent();
        if (target == null) {
            return new DocumentCache();
        }
        // getTopLevelAncestor returns a Container that is cast to Window; a null ancestor fails
        // both instanceof tests below and reaches the empty result.
        Window topLevelAncestor = (Window) target.getTopLevelAncestor();
        if (topLevelAncestor instanceof ISeekFrame) {
            ServicePanel servicePanel = servicePanelProvider.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                return ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getSelectedDocuments();
            } else {
                return new DocumentCache();
            }
        } else if (topLevelAncestor instanceof ISeekDocumentFrame) {
            return new DocumentCache(((ISeekDocumentFrame)topLevelAncestor).getDocumentPanel().getDocuments());
        }  else {
            return new DocumentCache();
        }
    }

    /**
     * Returns the exportable component of the AbstractFrame that owns target's root pane, or null
     * when target is null, has no root pane, sits in another kind of window, or its frame offers
     * nothing to export.
     */
    private static JComponent getExportableComponent2(JComponent target) {
        if (target != null && target.getRootPane() != null && target.getRootPane().getParent() instanceof AbstractFrame) {
            AbstractFrame abstractFrame = (AbstractFrame)target.getRootPane().getParent();
            JComponent comp = abstractFrame.getExportableComponent();
            if (comp != null) {
                return comp;
            }
        }
        return null;
    }

    /**
     * Print and save-as-image share one rule: both are enabled only when the target's frame has an
     * exportable component.
     */
    private void updatePrintEnabled(JComponent target) {
        boolean enable = getExportableComponent2(target) != null;
        printAction.setEnabled(enable);
        saveAsImageAction.setEnabled(enable);
    }
    
    private final GeneiousAction printAction = new GeneiousAction("Print...") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            printDocument(false);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.88).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK));

    /**
     * saveOnly selects image export instead of printing. A viewer wrapper above the target is used
     * unless the target is the document table itself, which falls through to the frame-level
     * component; if neither applies, nothing happens.
     */
    private void printDocument(boolean saveOnly) {
        JComponent target = actionHost.getMenuTargetComponent();
        if (target != null && findParentViewerWrapper(target) != null &&
                !(target instanceof DocumentTable)) {
            PrintHelper.showPrintOrSaveDialog(findParentViewerWrapper(target), saveOnly);
        }
        else if (target != null &&
                target.getRootPane() != null &&
                target.getRootPane().getParent() instanceof AbstractFrame) {
            AbstractFrame abstractFrame = (AbstractFrame)target.getRootPane().getParent();
            PrintHelper.showPrintOrSaveDialog(abstractFrame, saveOnly);
        }
    }

    /**
     * Unlike findViewerWrapper, this starts at c's parent, so c itself is never returned; c must
     * be non-null.
     */
    private Container findParentViewerWrapper(Container c) {
        Container parent = c;
        while((parent = parent.getParent()) != null) {
            if (parent instanceof DocumentViewerWrapper) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Alt plus menu plus S; shares printDocument with printAction but passes true.
     */
    private final GeneiousAction saveAsImageAction = new GeneiousAction("Save As Image File...") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            printDocument(true);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.89).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));

    /**
     * Rebinds each StandardAction to the action that should serve the current target, and must run
     * on the event thread. For cut, copy, paste, delete, undo, redo and select all, the target's
     * own ActionMap entry wins and the provider is used only when that entry is missing. Example:
     * a focused text field has cut-to-clipboard in its map, so a viewer's cut is ignored, while a
     * component inside a viewer without that key gets provider.getCutAction().
     */
    private void updateEditActions(JComponent target) {
        EdtUtilities.assertEventThread();
        DebugLog.debug("checking menu for: " + target);
        // Save As follows the document count, not the provider.
        saveAsAction.setEnabled(hasSingleDocument());

        ActionProvider provider = getActionProvider2(target);
        if (provider != null) {
            saveAction.setInternalAction(provider.getSaveAction(), target);
        }
        else {
            saveAction.setInternalAction(null, target);
        }

        // component actions take priority over those of the action provider
        ActionMap map = target == null ? new ActionMap() : target.getActionMap();


        // When the map has no entry and there is no provider, the else branch binds null, which
        // disables the action.
        Action internalCut = map.get("cut-to-clipboard");
        if (internalCut == null && provider != null) {
            cutAction.setInternalAction(provider.getCutAction(), target);
        }
        else {
            cutAction.setInternalAction(internalCut, target);
            // A read-only editor pane still has cut and paste in its map, so those two are
            // switched off after binding; copy stays usable.
            if (target instanceof JEditorPane && !((JEditorPane)target).isEditable()) {
                cutAction.setEnabled(false);
            }
        }
        Action internalCopy = map.get("copy-to-clipboard");
        if (internalCopy == null && provider != null) {
            copyAction.setInternalAction(provider.getCopyAction(), target);
        }
        else {
            copyAction.setInternalAction(internalCopy, target);
        }
        Action internalPaste = map.get("paste-from-clipboard");
        if (internalPaste == null && provider != null) {
            pasteAction.setInternalAction(provider.getPasteAction(), target);
        }
        else {
            pasteAction.setInternalAction(internalPaste, target);
            if (target instanceof JEditorPane && !((JEditorPane)target).isEditable()) {
                pasteAction.setEnabled(false);
            }
        }
        Action internalDelete = map.get("delete");
        if (internalDelete == null && provider != null) {
            deleteAction.setInternalAction(provider.getDeleteAction(), target);
        }
        else {
            deleteAction.setInternalAction(internalDelete, target);
        }

        // Undo and Redo are looked up under these capitalised keys, so only components that
        // register those keys supply them from their own map.
        Action internalUndo = map.get("Undo");
        if (internalUndo == null && provider != null) {
            undoAction.setInternalAction(provider.getUndoAction(), target);
        }
        else {
            undoAction.setInternalAction(internalUndo, target);
        }
        Action internalRedo = map.get("Redo");
        if (internalRedo == null && provider != null) {
            redoAction.setInternalAction(provider.getRedoAction(), target);
        }
        else {
            redoAction.setInternalAction(internalRedo, target);
        }
        Action internalSelectAll;
        // Tables keep select-all under selectAll, while text components use select-all.
        if (target instanceof JTable) {
            internalSelectAll = map.get("selectAll");
        }
        else {
            internalSelectAll = map.get("select-all");
        }

        if (internalSelectAll == null && provider != null) {
            selectAllAction.setInternalAction(provider.getSelectAllAction(), target);
        }
        else {
            selectAllAction.setInternalAction(internalSelectAll, target);
        }
        // These three come only from the target's map, with no provider fallback, so they are
        // disabled whenever the focused component lacks the key.
        deleteDocumentOrFolderAction.setInternalAction(map.get("deleteDocumentOrFolder"), target);
        permanentDeleteAction.setInternalAction(map.get("deleteDocumentOrFolderPermanently"), target);
        restoreDeletedAction.setInternalAction(map.get("restoreFromDeletedItems"), target);
        
    }

    /**
     * One menu action per viewer factory, kept even while its wrapper is absent; only its enabled
     * state changes.
     */
    private Map<DocumentViewerFactory, GeneiousAction> viewerActions = new HashMap<DocumentViewerFactory, GeneiousAction>();

    /**
     * Starts empty and is filled by addViewerAction.
     */
    private final GeneiousAction.SubMenu viewersMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Viewers").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.35), new ArrayList<GeneiousAction>());

    /**
     * Creates a disabled menu entry for the factory, which becomes enabled only when a later
     * setViewerWrappers map contains that factory. Adding the same factory again replaces its
     * entry. The submenu is then rebuilt from every current entry in popup-menu order.
     */
    void addViewerAction(final DocumentViewerFactory viewerFactory) {
        final GeneiousAction action = new GeneiousAction(viewerFactory.getName(), viewerFactory.getDescription(), viewerFactory.getIcons()) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Before any setViewerWrappers call there is nothing to select.
                if(viewerWrappers == null) return;
                ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
                if (panel instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel)panel).getDocumentTablePanel().getViewersPanel().selectTabComponent(viewerWrappers.get(viewerFactory));
                }
            }

        };
        action.setEnabled(false);
        viewerActions.put(viewerFactory, action);
        viewersMenu.setSubMenuActions(GeneiousAction.getActionsInPopupMenuOrder(new ArrayList<GeneiousAction>(viewerActions.values())));


    }

    /**
     * Drops the factory's entry and rebuilds the submenu from what remains; an unknown factory
     * only triggers the rebuild.
     */
    void removeViewerAction(final DocumentViewerFactory viewerFactory) {
        viewerActions.remove(viewerFactory);
        viewersMenu.setSubMenuActions(new ArrayList<GeneiousAction>(viewerActions.values()));
    }
    
    /**
     * Keeps the map for later clicks and enables exactly the viewer actions whose factory is a key
     * in it; the map must be non-null, since its key set is read here.
     */
    void setViewerWrappers(Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappers) {
        this.viewerWrappers = viewerWrappers;

        for (DocumentViewerFactory key : viewerActions.keySet()) {
            GeneiousAction action = viewerActions.get(key);
            if (viewerWrappers.keySet().contains(key)) {
                action.setEnabled(true);
            }
            else {
                action.setEnabled(false);
            }
        }
    }

    /**
     * Opens or refocuses the find dialog for the focused frame; when the focused window is not a
     * Frame, such as any dialog, the click is ignored. A visible dialog that has focus is only
     * refocused. A visible dialog without focus is closed, and then, as when none is visible, a
     * new dialog owned by the focused frame is created and its find action run with a null event.
     */
    private final GeneiousAction findAction = new GeneiousAction("Find in Document...", null, IconUtilities.getIcons("find16.png")) {
        @Override
        public void actionPerformed(ActionEvent evt) {
            Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (!(focusedWindow instanceof Frame)) {
                return;
            }

            if(findDialog.isVisible() && !findDialog.hasFocus()) {
                findDialog.setVisible(false);
                findDialog.dispose();
            } else if(findDialog.isVisible()) {
                findDialog.requestFocus();
                return;
            }

            findDialog = new FindDialog((Frame)focusedWindow, actionHost);
            findDialog.getFindAction().actionPerformed(null);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.31);

    /**
     * Shift plus menu plus G on Mac, Shift-F3 elsewhere; both find actions delegate to whichever
     * dialog findDialog holds at the time.
     */
    private final GeneiousAction findPreviousAction = new GeneiousAction(new GeneiousActionOptions("Find Previous").setShortcutKey(
            SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK))) {
        @Override
        public void actionPerformed(ActionEvent evt) {
            findDialog.getFindPrevAction().actionPerformed(null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.32);

    private final GeneiousAction findNextAction = new GeneiousAction(new GeneiousActionOptions("Find Next").setShortcutKey(
            SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0))) {
        @Override
        public void actionPerformed(ActionEvent evt) {
            findDialog.getFindNextAction().actionPerformed(null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.33);

    /**
     * Backup and restore are registered as they are; their work is done in their own classes.
     */
    private final GeneiousAction backupAction = new BackupAction();

    private final GeneiousAction restoreBackupAction = new RestoreBackupAction();

    private final GeneiousAction sampleDocumentsAction = new GeneiousAction(
            new GeneiousActionOptions("Sample Documents").setMainMenuLocation(GeneiousActionOptions.MainMenu.Import).setToolbarName("Import Sample Documents")) {
        @Override
        public void actionPerformed(ActionEvent evt) {
            SampleDocumentImporter.importSampleDocuments(false, true);
        }
    };

    /**
     * Single shared preferences window for the preferences and plugins actions; null means none is
     * open, and each close listener resets it so the next click builds a new window.
     */
    static PreferencesWindow preferencesWindow = null;
    /**
     * Static so showPreferences can run it without an instance; a click while the window exists
     * only refocuses it.
     */
    private static final GeneiousAction preferencesAction = new NordedexAction(
            new NordedexActionOptions("Preferences...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false,
                    KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), false, 0.99)) {
        @Override
        public void actionDone( ActionEvent e) {
            EdtUtilities.assertNotBlocking();
            if (preferencesWindow != null) {
                preferencesWindow.getFocusTarget().requestFocus();
                return;
            }
            preferencesWindow = new PreferencesWindow();
            preferencesWindow.addCloseListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    preferencesWindow = null;
                }
            });
            preferencesWindow.show();

        }
    };
    
    /**
     * Follows the same single-window rule as preferencesAction, but always switches to the plugins
     * page, including when the window is already open.
     */
    private final GeneiousAction pluginsAction = new NordedexAction(
            new NordedexActionOptions("Plugins...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false,
                    null, false, 0.98)) {
        @Override
        public void actionDone(ActionEvent e) {
            if (preferencesWindow != null) {
                preferencesWindow.getFocusTarget().requestFocus();
                preferencesWindow.showPluginsPage();
                return;
            }
            PreferencesWindow window = new PreferencesWindow();
            preferencesWindow = window;
            window.addCloseListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    preferencesWindow = null;
                }
            });
            window.show();
            window.showPluginsPage();
        }
    };

    /**
     * Runs the preferences action with a null event, so it opens or refocuses the shared window.
     */
    public static void showPreferences() {
        preferencesAction.actionPerformed(null);
    }

    /**
     * Selected means help is shown: each toggle calls showHelp or hideHelp on the handler
     * according to the new selection. It also sits at the end of the main toolbar at 0.99.
     */
    public final GeneiousAction.ToggleAction helpAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Help", "Show help for the currently selected part of " + ApplicationInfo.getApplicationName(), StandardIcons.help.getIcons()).
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.01).setInMainToolbar(true, 0.99)) {

        @Override
        public void actionToggled(ActionEvent e, boolean selected) {
            if (isSelected()) {
                helpHandler.showHelp();
            } else {
                helpHandler.hideHelp();
            }
        }
    };


    /**
     * Delegates to the framework application's about handler.
     */
    private final GeneiousAction aboutAction = new NordedexAction(new NordedexActionOptions("About " + ApplicationInfo.getApplicationName(), null, GeneiousActionOptions.MainMenu.Help, 0.99)) {
        @Override
        public void actionDone(ActionEvent e) {
            Application.getApplication().doAbout();
        }
    };

    /**
     * Export and import share the label Preferences..., and their toolbar names tell them apart;
     * each click only constructs a new PreferencesExporter or PreferencesImporter.
     */
    private final GeneiousAction exportPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Preferences...", "Export preferences").setToolbarName("Export Preferences")) {
        @Override
        public void actionPerformed(ActionEvent evt) {
            new PreferencesExporter();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 1.0);

    private final GeneiousAction importPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Preferences...", "Import preferences").setToolbarName("Import Preferences")) {
        @Override
        public void actionPerformed(ActionEvent evt) {
            new PreferencesImporter();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 1.0);

    private final GeneiousAction tutorialAction = new GeneiousAction(new GeneiousActionOptions("Tutorial").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.02)) {
        @Override
        public void actionPerformed(ActionEvent evt) {
            helpHandler.showTutorial();
        }
    };

    /**
     * Starts disabled in registerActions and is switched by setSortEnabled; it acts only on a
     * database panel.
     */
    private final GeneiousAction sortBySimilarityAction = new NordedexAction(new NordedexActionOptions("Sort by Similarity", "Sort sequences by similarity to " +
            "selected " +
            "sequence", null, 0.0)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) ((DatabaseServicePanel)panel).sortBySimilarityToSelectedDocument();
        }
    };

    /**
     * Clears the default sort only when it is the similarity field, so any other chosen sort is
     * left alone.
     */
    private final GeneiousAction removeSortBySimilarityAction = new GeneiousAction("Remove Sort by Similarity") {
        public void actionPerformed(ActionEvent e) {
            ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
                if(DatabaseServicePanel.similarityField.equals(table.getDefaultSortingField())) {
                    table.setDefaultSortingField(null, true);
                }
            }
        }
    };

    /**
     * Refreshes table-dependent actions from the selected panel. With a database panel,
     * remove-sort follows the similarity sort, open-in-window needs a selection, the read marks
     * follow read states, and the column submenu takes the table's own actions. Any other panel
     * turns these off and restores the disabled placeholder column actions.
     */
    public void updateDocumentActions() {
        ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
        if(panel instanceof DatabaseServicePanel) {
            DocumentTable table = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
            removeSortBySimilarityAction.setEnabled(DatabaseServicePanel.similarityField.equals(table.getDefaultSortingField()));

            AnnotatedDocumentList allDocuments = table.getDocuments();
            AnnotatedDocumentList selectedDocuments = table.getSelectedDocuments();
            setOpenInNewWindowEnabled(selectedDocuments.size() > 0);
            updateDocumentReadStates(allDocuments, selectedDocuments);
            setTableColumnActions(table.getTableColumnActions());
        }
        else {
            //Disable document actions
            setOpenInNewWindowEnabled(false);
            setMarkUnreadEnabled(false);
            setMarkReadEnabled(false);
            setUnreadNavigationEnabled(false);
            setTableColumnActions(columnActions);
        }
    }

    public void setOpenInNewWindowEnabled(boolean enabled) {
        openInNewWindowAction.setEnabled(enabled);
    }

    public void setTableColumnActions(List<GeneiousAction> tableColumnActions) {
        this.tableColumnsMenu.setSubMenuActions(tableColumnActions);
    }
    
    /**
     * Resets all three first, then enables navigation if any document in the whole list is unread,
     * and each mark action if at least one selected document is in the opposite state. Example: a
     * selection of one unread and one read document enables both Mark Read and Mark Unread.
     * allDocuments may be null; selectedDocuments must not be.
     */
    public void updateDocumentReadStates(AnnotatedDocumentList allDocuments, AnnotatedDocumentList selectedDocuments) {
        setMarkUnreadEnabled(false);
        setMarkReadEnabled(false);
        setUnreadNavigationEnabled(false);

        if (allDocuments != null) {
            for (AnnotatedDocument doc : allDocuments) {
                if (doc.isUnread()) {
                    setUnreadNavigationEnabled(true);
                    break;
                }
            }
        }

        for (AnnotatedDocument doc : selectedDocuments) {
            if (doc.isUnread()) {
                setMarkReadEnabled(true);
            }
            else {
                setMarkUnreadEnabled(true);
            }
        }
    }

    /**
     * Next and previous unread always share one enabled state.
     */
    private void setUnreadNavigationEnabled(boolean newValue) {
        nextUnreadAction.setEnabled(newValue);
        previousUnreadAction.setEnabled(newValue);
    }

    public void setMarkReadEnabled(boolean newValue) {
        markReadAction.setEnabled(newValue);
    }

    public void setMarkUnreadEnabled(boolean newValue) {
        markUnreadAction.setEnabled(newValue);
    }

    /**
     * Must stay below the two sort actions: instance fields initialise in textual order, so moving
     * this line above them would put nulls in the list.
     */
    private List<GeneiousAction> sortActions = Arrays.<GeneiousAction>asList(sortBySimilarityAction, removeSortBySimilarityAction);
    /**
     * Shown in the popup menu at 0.13 and registered as a submenu in registerActions.
     */
    private final GeneiousAction.SubMenu sortMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Sort", "Sort documents", StandardIcons.sort.getIcons()).
            setInMainToolbar(false, 0.13).setInPopupMenu(true, 0.13), sortActions);
    /**
     * Forwards to the download action given to setDownloadActions; before that, or with a null
     * action, it does nothing.
     */
    final GeneiousAction downloadDocumentsAction = new NordedexAction(new NordedexActionOptions("Download Documents", "Download full document(s) from source database", null, null,
            GeneiousActionOptions.MainMenu.File, true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK), false,  0.62)) {
        @Override
        public void actionDone(ActionEvent e) {
            DebugLog.info("download performed");
            if(downloadAction != null) {
                downloadAction.actionPerformed(null);
            }
        }
    };
    final GeneiousAction cancelDownloadsAction = new NordedexAction(new NordedexActionOptions("Cancel Downloads", "Cancel downloading full document(s) from source database", null, null,
            GeneiousActionOptions.MainMenu.File, true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), false,  0.63)) {
        @Override
        public void actionDone(ActionEvent e) {
            if(downloadCancelAction != null) downloadCancelAction.actionPerformed(null);
        }
    };

    /**
     * Both are set together by setDownloadActions, and either may be null.
     */
    private Action downloadAction;
    private Action downloadCancelAction;
    /**
     * Stores both actions, passes them to SummaryDocumentViewerFactory, and copies each one's
     * enabled flag onto its menu counterpart. A null action leaves its counterpart disabled. For a
     * non-null action a listener copies the flag again on each property change through
     * invokeNowOrLater; each call adds new listeners to the actions it is given.
     */
    public void setDownloadActions(final Action download, final Action cancel) {
        downloadAction = download;
        downloadCancelAction = cancel;
        SummaryDocumentViewerFactory.setDownloadActions(download, cancel);
        if(download != null) {
            downloadDocumentsAction.setEnabled(download.isEnabled());
            download.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            downloadDocumentsAction.setEnabled(download.isEnabled());
                        }
                    });
                }
            });
        }
        else {
            downloadDocumentsAction.setEnabled(false);
        }
        if(cancel != null) {
            cancelDownloadsAction.setEnabled(cancel.isEnabled());
            cancel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            cancelDownloadsAction.setEnabled(cancel.isEnabled());
                        }
                    });
                }
            });
        }
        else {
            cancelDownloadsAction.setEnabled(false);
        }
    }

    public void setSortEnabled(boolean newValue) {
        sortBySimilarityAction.setEnabled(newValue);
    }

    public GeneiousAction getSearchAction() {
        return searchAction;
    }

    /**
     * Enabled exactly when a target is given; the selected flag is applied either way, so a null
     * target can still leave the toggle shown as selected.
     */
    public void setSearchAction(Action target, boolean searchEnabled) {
        searchTarget = target;
        if(target != null) {
            searchAction.setEnabled(true);
        }
        else {
            searchAction.setEnabled(false);
        }

        searchAction.setSelected(searchEnabled);
    }

    /**
     * Ignored while no search target is set.
     */
    public void setSearchSelected(boolean selected) {
        if(searchTarget != null) searchAction.setSelected(selected);
    }

    /**
     * Receives each search toggle event; null means search is not available.
     */
    private Action searchTarget;
    /**
     * Each toggle passes the same event straight to the target; the shortcut is menu plus E.
     */
    private final GeneiousAction.ToggleAction searchAction = new GeneiousAction.ToggleAction(new NordedexActionOptions("Search", "Search the current service for documents",
            IconUtilities.getIcons("searchPlus16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.View, false, false,
            KeyStroke.getKeyStroke(KeyEvent.VK_E, GuiUtilities.MENU_MASK), false, .11)) {
        @Override
        public void actionToggled(ActionEvent e, boolean selected) {
            if(searchTarget != null) {
                searchTarget.actionPerformed(e);
            }
        }
    };

    /**
     * The read-state actions act on the current database panel's table and do nothing for other
     * panels; next and previous call nextUnreadDocument with true and false.
     */
    private GeneiousAction nextUnreadAction = new NordedexAction(
            new NordedexActionOptions("Next Unread Document", null, null, null, GeneiousActionOptions.MainMenu.View, false, false,
                    KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, GuiUtilities.MENU_MASK), false, .21)) {
        @Override
        public void actionDone( ActionEvent e) {
            ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
                table.nextUnreadDocument(true);
            }
        }
    };
    /**
     * Placed with MainMenu.NotPresent, unlike Next Unread Document in View, and bound to menu plus
     * Up.
     */
    private GeneiousAction previousUnreadAction = new NordedexAction(
            new NordedexActionOptions("Previous unread document", null, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, false,
                    KeyStroke.getKeyStroke(KeyEvent.VK_UP, GuiUtilities.MENU_MASK), false, .22)) {
        @Override
        public void actionDone( ActionEvent e) {
            ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
                table.nextUnreadDocument(false);
            }
        }
    };
    /**
     * changeReadStatus(true) marks the selection read; markUnreadAction passes false.
     */
    private GeneiousAction markReadAction = new NordedexAction(
            new NordedexActionOptions("Mark Document Read", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false,
                    KeyStroke.getKeyStroke(KeyEvent.VK_R, GuiUtilities.MENU_MASK), false, .24)) {
        @Override
        public void actionDone( ActionEvent e) {
            ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
                table.changeReadStatus(true);
            }
        }
    };

    private GeneiousAction markUnreadAction = new NordedexAction(
            new NordedexActionOptions("Mark Document Unread", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false,
                    KeyStroke.getKeyStroke(KeyEvent.VK_U, GuiUtilities.MENU_MASK), false, .25)) {
        @Override
        public void actionDone( ActionEvent e) {
            ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
                table.changeReadStatus(false);
            }
        }
    };

    /**
     * Enabled only through setColorActionEnabled; position .2501 puts it right after Mark Document
     * Unread at .25.
     */
    private GeneiousAction setColorAction = new NordedexAction(
            new NordedexActionOptions("Set Document Color...", null, IconUtilities.getIcons("colorPalette_16.png"), null, GeneiousActionOptions.MainMenu.Edit, false, false,
                    null, false, .2501)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
                table.changeColorOfDocuments();
            }
        }
    };

    /**
     * Menu plus O on Mac, menu plus Enter elsewhere; opens the table's selected documents using
     * the save action of the table's viewers panel and the panel's viewers panel.
     */
    private GeneiousAction openInNewWindowAction = new NordedexAction(
            new NordedexActionOptions("Open Document in New Window", null, null, null, GeneiousActionOptions.MainMenu.View, false, false,
                    KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, GuiUtilities.MENU_MASK), false,  .41)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
            if(panel instanceof DatabaseServicePanel) {
                DatabaseServicePanel servicePanel = (DatabaseServicePanel)panel;
                DocumentTable table = servicePanel.getDocumentTablePanel().getDocumentTable();
                SplittableViewersPanel viewersPanel = servicePanel.getDocumentTablePanel().getViewersPanel();
                DocumentTable.openDocumentsInNewWindow(table.getViewersPanel().getSaveAction(), table.getSelectedDocuments(), actionHost, viewersPanel);
            }
        }
    };

    /**
     * Each click starts a new UpgradeCheckThread with this action and returns at once.
     */
    private final GeneiousAction checkUpdatesAction = new GeneiousAction("Check for Updates") {
        @Override
        public void actionPerformed(ActionEvent e) {
            new UpgradeCheckThread(this, "Do upgrade check now").start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.95);
    
    /**
     * Placeholder entries shown in Table Columns when no database table supplies its own column
     * actions; their bodies do nothing. The cast on the first element makes the list's element
     * type GeneiousAction.
     */
    private static final List<GeneiousAction> columnActions = Arrays.asList(
            (GeneiousAction)new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Lock Columns"), 0.1)) {
        @Override
        public void actionDone( ActionEvent e) {
            //nothing
        }
    }, new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Load Column State"), 0.2)) {
        @Override
        public void actionDone( ActionEvent e) {
            //nothing
        }
    }, new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Save Column State..."), 0.3)) {
        @Override
        public void actionDone( ActionEvent e) {
            //nothing
        }
    });
    
    static {
        // Runs once at class load, after columnActions exists, so the shared placeholders start
        // disabled for every instance.
        for(GeneiousAction a : columnActions) a.setEnabled(false);
    }
    
    private final GeneiousActionOptions tableColumnsOptions = new GeneiousActionOptions("Table Columns").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.29);
    /**
     * Starts with the placeholders; setTableColumnActions swaps in a table's own actions.
     */
    private final GeneiousAction.SubMenu tableColumnsMenu = new GeneiousAction.SubMenu(tableColumnsOptions, columnActions);
    
    private final GeneiousActionOptions documentWindowsOptions = new GeneiousActionOptions("Document Windows").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.8);
    /**
     * Filled from DocumentFrameRegistry now and refreshed by the listener that registerActions
     * adds.
     */
    private final GeneiousAction.SubMenu documentWindowsMenu = new GeneiousAction.SubMenu(documentWindowsOptions, DocumentFrameRegistry.getDocumentWindowActions());

    /**
     * Adds every action and divider to the host and wires the license and document-window
     * listeners; it is meant to run once, after construction. Actions that depend on later state
     * are disabled before being added, and the license listener runs at once so license actions
     * start with correct states.
     */
    public void registerActions() {
        // Pro installs clear the disable checkbox first; the listener below then sets it from the
        // actual status.
        if (License.isProVersion()) {
            disableProFeaturesAction.setSelected(false);
        }


        // Recomputes license-driven state and asserts it runs on the event thread: trial
        // availability, whether borrowing applies, and the pro-features checkbox. Borrow is
        // enabled for the two server methods and the two waiting methods listed, and checked only
        // when the method is Flexnet_borrowed.
        SimpleListener simpleListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                EdtUtilities.assertEventThread();
                startTrialAction.setEnabled(GeneiousLicenseImplementation.isEligibleForTrial());
                borrowAction.setEnabled(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server ||
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed ||
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_queueing_for_flexnet ||
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_waiting_for_flexnet);

                borrowAction.setSelected(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed);

                ProStatus status = GeneiousLicenseImplementation.getCurrentProStatus();
                // Standard and Expired disable the checkbox without changing its check; Pro
                // unchecks and enables it; ForcedDeactivatedPro checks it and disables it;
                // UserDeactivatedPro checks it and leaves it enabled so the user can clear it.
                switch (status) {
                    case Standard:
                        disableProFeaturesAction.setEnabled(false);
                        break;
                    case Pro:
                        disableProFeaturesAction.setSelected(false);
                        disableProFeaturesAction.setEnabled(true);
                        break;
                    case ForcedDeactivatedPro:
                        disableProFeaturesAction.setSelected(true);
                        disableProFeaturesAction.setEnabled(false);
                        break;
                    case UserDeactivatedPro:
                        disableProFeaturesAction.setSelected(true);
                        disableProFeaturesAction.setEnabled(true);
                        break;
                    case Expired:
                        disableProFeaturesAction.setEnabled(false);
                        break;
                }
            }
        };
        License.addLicenseTypeChangeListener(simpleListener);
        // Run once now so the states are right before the first license change arrives.
        simpleListener.objectChanged();

        actionHost.addAction(preferencesAction);
        actionHost.addAction(pluginsAction);
        actionHost.addAction(helpAction);
        actionHost.addAction(aboutAction);
        actionHost.addAction(restoreBackupAction);
        actionHost.addAction(sampleDocumentsAction);
        actionHost.addAction(importPreferencesAction);
        actionHost.addAction(backupAction);

        actionHost.addActionWithOptions(printAction, true, true, 'p');
        actionHost.addActionWithOptions(saveAsImageAction, true, true, 'v');
        // Exit and its divider are added only off Mac; the Mac-only delete shortcuts and Minimize
        // are added further down.
        if(!SystemUtilities.isMac()) {
            actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.98));
            actionHost.addAction(exitAction);
        }
        actionHost.addAction(exportPreferencesAction);

        actionHost.addActionWithOptions(undoAction, true, true, 'u');
        actionHost.addActionWithOptions(redoAction, true, true, 'r');
        actionHost.addActionWithOptions(copyAction, true, true, 'c');
        actionHost.addActionWithOptions(cutAction, true, true, 't');
        actionHost.addActionWithOptions(pasteAction, true, true, 'p');
        actionHost.addActionWithOptions(deleteAction, false, true, 'd');

        actionHost.addActionWithOptions(selectAllAction, true, true, 'a');

        actionHost.addActionWithOptions(findAction, true, true, 'f');
        actionHost.addActionWithOptions(findNextAction, true, true, 'n');
        actionHost.addActionWithOptions(findPreviousAction, true, true, 'v');

        actionHost.addAction(nextUnreadAction);
        actionHost.addAction(previousUnreadAction);
        actionHost.addAction(markReadAction);
        actionHost.addAction(markUnreadAction);
        actionHost.addAction(setColorAction);
        actionHost.addAction(this.tableColumnsMenu);
        actionHost.addAction(openInNewWindowAction);
        
        actionHost.addAction(documentWindowsMenu);

        actionHost.addAction(checkUpdatesAction);

        actionHost.addAction(deleteDocumentOrFolderAction);
        actionHost.addAction(permanentDeleteAction);
        actionHost.addAction(restoreDeletedAction);
        actionHost.addAction(eraseDeletedItemsAction);
        if(SystemUtilities.isMac()) {
            actionHost.addActionWithOptions(forwardDeleteAction, false, false, null);
            actionHost.addActionWithOptions(commandBackspaceAction, false, true, null);
            actionHost.addActionWithOptions(shiftBackspaceAction, false, true, null);
            actionHost.addAction(minimizeAction);
        }
        // Rebuilds the Document Windows submenu whenever the registry reports a change.
        DocumentFrameRegistry.changeListeners.add(new SimpleListener() {
            public void objectChanged() {
                documentWindowsMenu.setSubMenuActions(DocumentFrameRegistry.getDocumentWindowActions());
            }
        });

        // Sort and download actions start disabled until their setters supply state.
        sortBySimilarityAction.setEnabled(false);
        removeSortBySimilarityAction.setEnabled(false);

        actionHost.addAction(sortMenu);

        this.downloadDocumentsAction.setEnabled(false);
        actionHost.addActionWithOptions(downloadDocumentsAction, true, true, 'o');
        this.cancelDownloadsAction.setEnabled(false);
        actionHost.addActionWithOptions(cancelDownloadsAction, true, true, 'c');

        actionHost.addAction(tutorialAction);

        // Search starts disabled until setSearchAction supplies a target.
        searchAction.setEnabled(false);
        actionHost.addAction(searchAction);

        // Save and Save As start off; updateEditActions enables them once a target resolves.
        saveAction.setEnabled(false);
        saveAsAction.setEnabled(false);
        actionHost.addActionWithOptions(saveAction, true, true, 's');
        actionHost.addActionWithOptions(saveAsAction, true, true, 'a');
        actionHost.addAction(viewersMenu);

        actionHost.addAction(onlineResourcesMenu);
        actionHost.addAction(purchaseAction);
        actionHost.addAction(compareFeaturesAction);
        actionHost.addAction(activateAction);
        actionHost.addAction(installFlexnetAction);
        actionHost.addAction(releaseLicensesAction);
        actionHost.addAction(borrowAction);
        actionHost.addAction(disableProFeaturesAction);
        actionHost.addAction(startTrialAction);

        // dividers for the main menus, the popup menu and the main toolbar
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.10));
        // Dividers are placed by fractional position within each menu, so an entry such as Mark
        // Document Unread at 0.25 falls between the Edit dividers at 0.23 and 0.30.
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.30));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.40));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.70));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.10));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.23));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.30));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.40));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.10));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.20));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.30));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.90));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.20));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.46));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.55));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.70));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.75));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.80));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.40));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.80));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.10));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.30));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.40));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.20));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.30));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.60));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.70));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Grid, 0.20));
        actionHost.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Grid, 0.80));

        // The last four divide the popup menu and the main toolbar rather than a main menu.
        actionHost.addAction(new GeneiousAction.Divider().setInPopupMenu(true, 0.80));
        actionHost.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.10));
        actionHost.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.20));
        actionHost.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.90));


    }

    public void setColorActionEnabled(boolean enabled) {
        setColorAction.setEnabled(enabled);
    }

    /**
     * Menu action with no behaviour of its own: it forwards to a Swing Action chosen by
     * updateEditActions and mirrors that action's enabled state.
     */
    private final class StandardAction extends GeneiousAction {

        /**
         * Current delegate; null exactly while the action is unbound and disabled.
         */
        private Action internalAction = null;
        private JComponent targetComponent = null;
        /**
         * When true, the label follows the delegate's NAME and falls back to originalName when
         * unbound.
         */
        private final boolean inheritInternalName;
        private final String originalName;

        /**
         * Copies the delegate's enabled flag whenever the delegate fires any property change.
         */
        private final PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setEnabled(((Action)evt.getSource()).isEnabled());
            }
        };

        /**
         * Every constructor ends here and starts the action disabled until a delegate is bound.
         */
        private StandardAction(GeneiousActionOptions options, boolean inheritName) {
            super(options);
            originalName = options.getName();
            this.inheritInternalName = inheritName;
            setEnabled(false);
        }

        private StandardAction(String name, KeyStroke shortcut, GeneiousActionOptions.MainMenu menu, double menuPosition) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcut).setMainMenuLocation(menu, menuPosition), false);
        }

        private StandardAction(String name, KeyStroke shortcut, GeneiousActionOptions.MainMenu menu, double menuPosition, boolean inheritName) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcut).setMainMenuLocation(menu, menuPosition), inheritName);
        }

        /**
         * Removes the listener from the previous delegate before switching, so an old delegate can
         * no longer change this action. With null the action is disabled and forgets its target;
         * otherwise it takes the delegate's enabled flag now and on later changes and records
         * target for actionPerformed. When inheriting, the delegate's NAME must be non-null, since
         * toString is called on it.
         */
        public void setInternalAction(Action action, JComponent target) {
            if (internalAction != null) {
                internalAction.removePropertyChangeListener(listener);
            }
            internalAction = action;
            if(internalAction == null) {
                setEnabled(false);
                if(inheritInternalName) setName(originalName);
                this.targetComponent = null;
            }
            else {
                internalAction.addPropertyChangeListener(listener);
                setEnabled(internalAction.isEnabled());
                if(inheritInternalName) setName(internalAction.getValue(Action.NAME).toString());
                this.targetComponent = target;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The event's source becomes the bound component, so a delegate that reads the source,
            // such as the Swing text actions, acts on that component rather than on the menu item.
            // The delegate is null while unbound, so callers outside the menus check isEnabled
            // first, as forwardDeleteAction does.
            e.setSource(targetComponent);
            internalAction.actionPerformed(e);
        }
    }

    /**
     * Supplied to the constructor; helpAction and tutorialAction are its only users in this class.
     */
    public static interface HelpHandler {
        public void showHelp();
        public void hideHelp();
        public void showTutorial();
    }
}
