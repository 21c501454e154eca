/*
 * Builds the application's shared menu and toolbar actions and registers them with the MenuHelper
 * in initialise(); they cover the Edit, File, Find, View, Import, Export, Help, Tools and Pro
 * menus. Cut, Copy, Paste, Delete, Undo, Redo, Select All and Save are StandardAction wrappers.
 * refreshStandardActions rebinds them on each focus change, first to the focused component's own
 * ActionMap and then to the ActionProvider of the enclosing DocumentViewerWrapper. Document
 * actions read the selected service panel through the ServiceViewController. Callers push viewer,
 * download, search, sort and read-status state in through setters. Secondary document frames put
 * these same action objects into their own menus.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.OpenUrlAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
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
import com.nordedex.iseek.gui.PrintManager;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ProStatus;
import com.nordedex.iseek.license.registration.LicenseRegistrar;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.iseek.standard.preferences.ExportPreferenceDialog;
import com.nordedex.iseek.standard.preferences.ImportPrefsDialog;
import com.nordedex.iseek.standard.preferences.PreferencesDialog;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.framework.Application;
import org.virion.jam.util.SimpleListener;

/**
 * Most fields are action objects built by field initialisers, which run before the constructor
 * body. The constructor can therefore register an action right away, while initialise() does the
 * main registration later.
 */
public class StandardActions {
    /**
     * Holds the registered actions and supplies the menu target component, which Save As, Print,
     * Find and the Edit wrappers act on.
     */
    private MenuHelper menuHelper;
    /**
     * Supplies the selected service panel; document actions do nothing unless it is a
     * DatabaseServicePanel.
     */
    private ServiceViewController mainFrameHelper;
    /**
     * Callbacks for help, the tutorial and filter focus, supplied by the owner.
     */
    private StandardActionProvider actionProvider;

    public StandardActions(MenuHelper menuHelper, ServiceViewController mainFrameHelper, StandardActionProvider actionProvider) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        this.actionProvider = actionProvider;

        // Starts with a find dialog on the main frame, so refreshStandardActions and the Find Next
        // and Find Previous actions have a dialog before Find is first used. findAction later
        // replaces it with one tied to the focused frame.
        currentFindDialog = new FindDialog(GuiUtilities.getMainFrame(), menuHelper);

        // Focus Filter uses menu-Alt-F, which is distinct from Find's menu-F, and is registered
        // here rather than in initialise().
        GeneiousActionOptions options = new GeneiousActionOptions("Focus Filter").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
        menuHelper.addAction(new GeneiousAction(options) {
            @Override
            public void actionPerformed(ActionEvent e) {
                StandardActions.this.actionProvider.focusFilterField();
                StandardActions.this.actionProvider.focusFilterField();//deliberately called twice
            }
        });
    }
    /**
     * Refresh the standard actions based on the focusOwnerComponent
     * @param focusOwnerComponent the new focus owner
     */
    public void refreshStandardActions(JComponent focusOwnerComponent) {
        // The find dialog works out its own action states, and the three menu-level find actions
        // only copy them, so this check must come before the copies.
        currentFindDialog.checkActionEnabledStates();
        findAction.setEnabled(currentFindDialog.getFindAction().isEnabled());
        findNextAction.setEnabled(currentFindDialog.getFindNextAction().isEnabled());
        findPrevAction.setEnabled(currentFindDialog.getFindPrevAction().isEnabled());

        // Rebinds the Edit and Save wrappers for the new focus owner. It then enables Print and
        // Save As Image only when that owner's frame has an exportable component.
        checkEditMenuItems(focusOwnerComponent);
        checkPrintEnabled(focusOwnerComponent);
    }

    /**
     * Fills a document frame's File menu with the same action objects as the main menu, in the
     * order Save, Save As, Print, Save As Image, separator, Close.
     */
    public void addSecondaryFrameFileMenuItems(JMenu fileMenu) {
        Component saveItem = saveAction.asMenuItem();
        ((JMenuItem)saveItem).setMnemonic('s');
        fileMenu.add(saveItem);

        Component saveAsItem = saveAsAction.asMenuItem();
        ((JMenuItem)saveAsItem).setMnemonic('a');
        fileMenu.add(saveAsItem);

        // Print gets no mnemonic here, unlike the other entries.
        Component printItem = printAction.asMenuItem();
        fileMenu.add(printItem);

        Component saveAsImage = exportToImageFileAction.asMenuItem();
        ((JMenuItem)saveAsImage).setMnemonic('v');
        fileMenu.add(saveAsImage);

        fileMenu.addSeparator();
        Component close = closeAction.asMenuItem();
        ((JMenuItem)close).setMnemonic('c');
        fileMenu.add(close);
    }

    /**
     * Each insert at index 0 pushes earlier items down, so inserting Find Previous first and Undo
     * last gives this order: Undo, Redo, separator, Cut, Copy, Paste, Delete, Select All,
     * separator, Find, Find Next, Find Previous. Whatever the menu already held follows after
     * them.
     */
    public void addSecondaryFrameEditMenuItems(JMenu menu) {
        // Prepend the items in reverse order.
        JMenuItem mi = (JMenuItem) findPrevAction.asMenuItem();
        mi.setMnemonic('v');
        menu.insert(mi, 0);

        mi = (JMenuItem) findNextAction.asMenuItem();
        mi.setMnemonic('n');
        menu.insert(mi, 0);

        mi = (JMenuItem) findAction.asMenuItem();
        mi.setMnemonic('f');
        menu.insert(mi, 0);
        menu.insertSeparator(0);
        mi = (JMenuItem) selectAllAction.asMenuItem();
        mi.setMnemonic('a');
        menu.insert(mi, 0);

        mi = (JMenuItem) deleteAction.asMenuItem();
        mi.setMnemonic('d');
        menu.insert(mi, 0);

        mi = (JMenuItem) pasteAction.asMenuItem();
        mi.setMnemonic('p');
        menu.insert(mi, 0);

        mi = (JMenuItem) copyAction.asMenuItem();
        mi.setMnemonic('c');
        menu.insert(mi, 0);

        mi = (JMenuItem) cutAction.asMenuItem();
        mi.setMnemonic('t');
        menu.insert(mi, 0);

        menu.insertSeparator(0);

        // Redo is inserted without a mnemonic.
        mi = (JMenuItem) redoAction.asMenuItem();
        menu.insert(mi, 0);

        mi = (JMenuItem) undoAction.asMenuItem();
        mi.setMnemonic('z');
        menu.insert(mi, 0);
    }

    /**
     * Help links, each opening one of the Program.URLs addresses; the list is fixed once the
     * object is built.
     */
    private final List<GeneiousAction> onlineResourcesActions = Arrays.asList(new OpenUrlAction("Discussion Forum", Program.URLs.userForum()),
            new OpenUrlAction("Download Manual", Program.URLs.manual()),
            new OpenUrlAction("Download PublicAPI to start writing plugins", Program.URLs.publicApi()),
            new OpenUrlAction("Download third party plugins", Program.URLs.plugins()),
            new OpenUrlAction("Frequently Asked Questions", Program.URLs.faq()),
            new OpenUrlAction("License Agreement", Program.URLs.licenseAgreement()),
            new OpenUrlAction("Release Notes", Program.URLs.releaseNotes()),
            new OpenUrlAction(Program.name()+" Website", Program.URLs.website()));

    /**
     * Groups the links in one Help submenu at index 0.1, after Help at 0.01 and Tutorial at 0.02.
     */
    private final GeneiousAction.SubMenu onlineResourcesAction = new GeneiousAction.SubMenu(new GeneiousActionOptions("Online Resources").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.1), onlineResourcesActions);

    /**
     * Reuses the single onlineResourcesAction, so a secondary frame lists the same links as the
     * main Help menu.
     */
    public void addSecondaryFrameHelpMenuItems(JMenu helpMenu) {
        helpMenu.add(onlineResourcesAction.asMenuItem());
    }
    /**
     * Copies the main Pro menu grouping: the three license setup items, a separator, then the
     * purchase, compare and disable items. In the main menu the Pro divider at 0.8 splits these
     * two groups by index.
     */
    public void addSecondaryFrameProMenuItems(JMenu proMenu) {
        proMenu.add(trialAction.asMenuItem());
        proMenu.add(enterLicenseKeyAction.asMenuItem());
        proMenu.add(useK2Action.asMenuItem());
        proMenu.addSeparator();
        proMenu.add(purchaseAction.asMenuItem());
        proMenu.add(compareAction.asMenuItem());
        proMenu.add(deactivateProAction.asMenuItem());
    }

    
    /**
     * The chained call sets the Pro location again, with index 0.01, keeping the trial item ahead
     * of the other setup items. Its enabled state is driven by the license listener in
     * initialise().
     */
    private final GeneiousAction trialAction = new GeneiousAction(new GeneiousActionOptions("Start "+ License.proVersionSuffix()+" Trial...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro)) {
        @Override
        public void actionPerformed(ActionEvent e) {
            LicenseDialogs.showStartTrialDialog("Start Pro Trial", null, "Cancel");
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.01);

    /**
     * Opens the registration dialog with no parent container.
     */
    private GeneiousAction enterLicenseKeyAction = new GeneiousAction("Enter a License Key...", "A license allows you to use "+ Program.name() +" commercially, or unlocks the "+ License.proVersionSuffix()+" features.") {
        @Override
        public void actionPerformed(ActionEvent e) {
            LicenseRegistrar.showRegistrationDialog((Container)null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.02);

    /**
     * Package-visible checkbox whose checked state the listener added in initialise() keeps in
     * step with the stored licensing preference.
     */
    final GeneiousAction.ToggleAction useK2Action = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Use Zalravio K2 for licensing", "Check this if your organization is using the Zalravio K2 licensing system to manage Geneious licensing").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.03)) {
        public void actionToggled(ActionEvent actionEvent, final boolean selected) {
            // Writes the preference on a new named thread, so the toggle handler returns at once.
            // Checked picks one LicensingMethod constant and unchecked picks the other.
            new Thread("Set preferred licensing method") {
                @Override
                public void run() {
                    GeneiousLicenseImplementation.setPreferredLicensingMethod(selected ? LicensingMethod.Zalravio : LicensingMethod.Geneious);
                }
            }.start();
        }
    };

    /**
     * Opens the store URL through SystemUtilities.openUrl; the description warns that an Internet
     * connection is needed.
     */
    private GeneiousAction purchaseAction = new GeneiousAction("Check Prices and Purchase a License...", Program.URLs.store() + " - Get more features, use "+Program.name()+ " commercially and support our development. This requires an Internet connection."){
        @Override
        public void actionPerformed(ActionEvent e) {
            SystemUtilities.openUrl(Program.URLs.store());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.95);

    private GeneiousAction compareAction = new GeneiousAction("Compare Features", "Discover the benefits of "+License.proVersionName()){
        @Override
        public void actionPerformed(ActionEvent e) {
            // Unlike purchaseAction, this passes the main frame along with the URL.
            SystemUtilities.openUrl(Program.URLs.featureComparison(), GuiUtilities.getMainFrame());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.96);

    /**
     * Checkbox whose checked and enabled state the license listener in initialise() also sets.
     * That listener disables it for the Expired, Standard and ForcedDeactivatedPro statuses.
     */
    private final GeneiousAction.ToggleAction deactivateProAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Temporarily Disable "+License.proVersionSuffix()+" Features", "When checked, disables the "+License.proVersionSuffix()+"-only features of "+Program.name()+" even if your license permits them.").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.97)) {
        public void actionToggled(ActionEvent actionEvent, boolean selected) {
            GeneiousLicenseImplementation.setUserDeactivatedPro(!isSelected());
        }
    };

    /**
     * Closes whichever window has keyboard focus. A document frame goes through its tryClose and
     * any other JFrame is disposed, while dialogs and a null focus are left alone. Only on the Mac
     * does it get the menu-W shortcut.
     */
    private final GeneiousAction closeAction = new GeneiousAction("Close"){
        @Override
        public void actionPerformed(ActionEvent e) {
            Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(focused instanceof ISeekDocumentFrame) {
                ((ISeekDocumentFrame)focused).tryClose();
            }
            else if(focused instanceof JFrame) {
                ((JFrame)focused).dispose();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99).setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK) : null);

    /**
     * Walks up the parent chain starting with the component itself and returns the first
     * DocumentViewerWrapper. It returns null when it passes the top or starts from null.
     */
    private static DocumentViewerWrapper getParentDocumentViewerWrapper(Container component) {
        if(component == null) {
            return null;
        }
        if(component instanceof DocumentViewerWrapper) {
            return (DocumentViewerWrapper)component;
        }
        return getParentDocumentViewerWrapper(component.getParent());
    }

    /**
     * Determines the instance of {@link ActionProvider} that should be used for the given component.
     * @param targetComponent the component to find the action provider for. Can be null.
     * @return the action provider to use for the given component. May be null if no {@link ActionProvider} is
     *         appropriate for the given component.
     */
    static ActionProvider getActionProvider(JComponent targetComponent) {
        // First choice is a wrapper that is the target itself or one of its ancestors.
        DocumentViewerWrapper foundFromComponent = getParentDocumentViewerWrapper(targetComponent);
        if(foundFromComponent != null) {
            return foundFromComponent.getActionProvider();
        }
        // Second choice is the frame's exportable component, used only when that component is
        // itself a wrapper.
        JComponent extendedFromFrame = getExportableComponentFromFrame(targetComponent);
        if(extendedFromFrame instanceof DocumentViewerWrapper) {
            return ((DocumentViewerWrapper)extendedFromFrame).getActionProvider();
        }
        else if(targetComponent instanceof DocumentViewerWrapper) {
            return ((DocumentViewerWrapper)targetComponent).getActionProvider();
        }
        return null;
    }

    /**
     * The Edit wrappers start disabled and empty, and checkEditMenuItems gives each one a concrete
     * Swing Action on every refresh. Their indexes put Undo at 0.01 and Redo at 0.02 ahead of Cut
     * through Select All at 0.11 to 0.15.
     */
    private final StandardAction cutAction = new StandardAction("Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.11);
    private final StandardAction copyAction = new StandardAction("Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.12);
    private final StandardAction pasteAction = new StandardAction("Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.13);
    /**
     * Delete uses the bare Delete key; Backspace reaches the same action through the two
     * forwarding actions below.
     */
    private final StandardAction deleteAction = new StandardAction("Delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), GeneiousActionOptions.MainMenu.Edit, 0.14);
    private final StandardAction undoAction = new StandardAction("Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.01);
    /**
     * Redo shares the Z key with Undo and adds Shift.
     */
    private final StandardAction redoAction = new StandardAction("Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), GeneiousActionOptions.MainMenu.Edit, 0.02);
    private final StandardAction selectAllAction = new StandardAction("Select All", KeyStroke.getKeyStroke(KeyEvent.VK_A, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, 0.15);
    /**
     * Save forwards to the save action of the focused viewer's ActionProvider. It stays disabled
     * when no provider is found.
     */
    private final StandardAction saveAction = new StandardAction(new GeneiousActionOptions("Save", "Save changes to the currently viewed document").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.6).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK)));

    //these two actions make the backspace and command backspace keys trigger the delete action when it is enabled
    private final GeneiousAction backspaceAction = new GeneiousAction(new GeneiousActionOptions("backspace")) {
        public void actionPerformed(ActionEvent e) {
            // The enabled check matters because StandardAction.actionPerformed calls its internal
            // action directly, and that action is null whenever nothing is bound.
            if(deleteAction.isEnabled()) {
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
    /**
     * Same forwarding for menu-modified Backspace.
     */
    private final GeneiousAction commandBackspaceAction = new GeneiousAction(new GeneiousActionOptions("commandBackspace")) {
        public void actionPerformed(ActionEvent e) {
            if(deleteAction.isEnabled()) {
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, GuiUtilities.MENU_MASK));


    /**
     * Copies the single viewed document into the database, then saves the viewer's pending changes
     * and renames the viewed document to the name the user typed. With no menu target,
     * getViewedDocuments returns an empty list, so the size check ends the action before
     * targetComponent is used.
     */
    private final GeneiousAction saveAsAction = new NordedexAction(new NordedexActionOptions("Save As...", "Save changes to the currently viewed document as a new document", null, null, GeneiousActionOptions.MainMenu.File, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), false, 0.61)) {
        public void actionDone(ActionEvent e) {
            javax.swing.Action savePluginAction = null;
            JComponent targetComponent = menuHelper.getMenuTargetComponent();
            // Looks up the viewer's own save action first, so pending edits can be written after
            // the copy is made.
            ActionProvider provider = getActionProvider(targetComponent);
            if(provider != null) {
                savePluginAction = provider.getSaveAction();
            }
            DocumentList selectedDocuments = getViewedDocuments();

            // Zero or several viewed documents, for example two rows selected in the table, end
            // the action silently.
            if(selectedDocuments.size() != 1) {
                return;
            }
            AnnotatedPluginDocument document = (AnnotatedPluginDocument) selectedDocuments.get(0);

            // The prompt is parented to the target and prefilled with the current name plus "
            // Copy"; null means the user cancelled.
            String fileName = Dialogs.showTextFieldDialog("Name:", document.getName() + " Copy", "Save As...", targetComponent);
            if(fileName == null) {
                return;
            }

            // Duplicate document
            List<AnnotatedPluginDocument> loadedDuplicates = Collections.emptyList();
            // The duplicate is taken before the viewer's save action runs below, so it copies the
            // document as stored before those pending changes. A null duplicate ends the action.
            AnnotatedPluginDocument duplicateParent = DocumentUtilities.duplicateDocument(document, false);
            if(duplicateParent==null)return;
            //add the duplicate to the database and get the document that is created there
            List<AnnotatedPluginDocument> docs2 = Collections.singletonList(duplicateParent);
            // Replaces the in-memory duplicate with the document the database created for it. An
            // empty result ends the action without renaming anything.
            List<AnnotatedPluginDocument> result = DocumentUtilities.addAndReturnGeneratedDocuments(docs2, false, loadedDuplicates);
            if(result.isEmpty())return;
            duplicateParent = result.get(0);

            if(savePluginAction != null && savePluginAction.isEnabled()) {
                //save the changes in the viewer
                e.setSource(targetComponent);
                savePluginAction.actionPerformed(e);
            }
            // The typed name goes onto the viewed document itself, which is then saved; the
            // database copy is only marked read and saved.
            document.setName(fileName);

            document.save();
            duplicateParent.setUnread(false);
            duplicateParent.save();
            // A document frame's title follows the new document name; in the main frame nothing
            // else is updated here.
            if (targetComponent.getTopLevelAncestor() instanceof ISeekDocumentFrame) {
                ISeekDocumentFrame iseekDocumentFrame = (ISeekDocumentFrame) targetComponent.getTopLevelAncestor();
                iseekDocumentFrame.setTitle(iseekDocumentFrame.getDocumentPanel().documentName());
            }
        }
    };

    /**
     * findAction replaces this whenever it opens a new dialog, so Find Next, Find Previous and the
     * refresh all address the newest dialog.
     */
    private FindDialog currentFindDialog;

    /**
     * Save As is enabled only when exactly one document is viewed.
     */
    private boolean isOnlyOneDocumentBeingViewed() {
        return getViewedDocuments().size() == 1;
    }

    /**
     * The viewed documents depend on the window. In the main frame they are the table selection of
     * the selected database panel. In a document frame they are that frame's documents, copied
     * into a MemoryDocumentList. For any other window, another kind of service panel, or no
     * target, the result is an empty list.
     */
    private DocumentList getViewedDocuments() {
        JComponent targetComponent = menuHelper.getMenuTargetComponent();
        if(targetComponent == null) {
            return new MemoryDocumentList();
        }
        Window topTarget = (Window)targetComponent.getTopLevelAncestor();
        if(topTarget instanceof ISeekFrame) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(!(servicePanel instanceof DatabaseServicePanel)) {
                return new MemoryDocumentList();
            }
            return ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getSelectedDocuments();
        }
        else if(topTarget instanceof ISeekDocumentFrame) {
            return new MemoryDocumentList((((ISeekDocumentFrame)topTarget).getDocumentPanel().getDocuments()));
        }
        else return new MemoryDocumentList();
    }

    /**
     * Returns the exportable component of the AbstractFrame that owns the target's root pane. It
     * returns null when the target is null, has no root pane, sits in another kind of window, or
     * the frame reports no such component.
     */
    private static JComponent getExportableComponentFromFrame(JComponent targetComponent) {
        if (targetComponent!=null && targetComponent.getRootPane() != null&&targetComponent.getRootPane().getParent() instanceof AbstractFrame) {
            AbstractFrame parent = (AbstractFrame)targetComponent.getRootPane().getParent();
            JComponent extendedComponent = parent.getExportableComponent();
            if(extendedComponent != null) {
                return extendedComponent;
            }
        }
        return null;
    }

    private void checkPrintEnabled(JComponent targetComponent) {
        // Printing and image export share one condition, because both go through doPrintAction.
        boolean enabled = getExportableComponentFromFrame(targetComponent) != null;
        printAction.setEnabled(enabled);
        exportToImageFileAction.setEnabled(enabled);
    }

   /**
    * Print and Save As Image File differ only in the flag they pass to doPrintAction.
    */
   private final GeneiousAction printAction = new GeneiousAction("Print...") {
        public void actionPerformed(ActionEvent e) {
            doPrintAction(false);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.88).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK));

    /**
     * Prints the nearest enclosing viewer wrapper of the menu target, or exports it as an image
     * when the flag is true. A DocumentTable target, or one with no wrapper ancestor, falls back
     * to the whole frame through PrintManager.printOrExportFrame. That fallback needs an
     * AbstractFrame; with any other window nothing happens.
     */
    private void doPrintAction(boolean exportToImageFile) {
        JComponent targetComponent = menuHelper.getMenuTargetComponent();
        // The null test comes first, so getExtendedPrintableFromComponent, which needs a non-null
        // start, is never given null.
        if(targetComponent == null || getExtendedPrintableFromComponent(targetComponent) == null || targetComponent instanceof DocumentTable) {
            if(targetComponent == null || targetComponent.getRootPane() == null || (targetComponent.getRootPane().getParent() instanceof AbstractFrame) == false) {
                return;
            }
            AbstractFrame parent = (AbstractFrame)targetComponent.getRootPane().getParent();
            PrintManager.printOrExportFrame(parent, exportToImageFile);
        }
        else {
            Container component = getExtendedPrintableFromComponent(targetComponent);
            PrintManager.printOrExport(component, exportToImageFile);
        }
    }

    /**
     * Finds the nearest {@link DocumentViewerWrapper} ancestor of the given component, used for printing.
     * @param component a component to try to find a printable component for.
     * @return a printable component, or null if none could be found
     */
    private Container getExtendedPrintableFromComponent(Container component) {
        // Starts at the parent, so the component itself is never returned even if it is a wrapper,
        // unlike getParentDocumentViewerWrapper. The argument must not be null.
        Container ancestor = component;
        while((ancestor = ancestor.getParent()) != null) {
            if(ancestor instanceof DocumentViewerWrapper) {
                return ancestor;
            }
        }
        return null;
    }

   /**
    * The shortcut is menu-Alt-S, beside Save at menu-S and Save As at menu-Shift-S.
    */
   private final GeneiousAction exportToImageFileAction = new GeneiousAction("Save As Image File...") {
        public void actionPerformed(ActionEvent e) {
            doPrintAction(true);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.89).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));

    /**
     * Rebinds each Edit wrapper for the new focus owner. For each command, a matching entry in the
     * component's own ActionMap wins. The viewer's ActionProvider is used only when the map has no
     * entry, and when both are missing the wrapper gets null and disables itself. For example, a
     * text field inside a viewer gets the text field's own cut action even if the viewer also
     * offers one.
     */
    private void checkEditMenuItems(JComponent targetComponent) {
        // Must run on the event dispatch thread because it changes Swing Action state and
        // listeners.
        Utils.assertIsDispatchThread();
        Logs.fine("checking menu for: " + targetComponent);

        // Save As is re-evaluated on each refresh from the number of viewed documents.
        saveAsAction.setEnabled(isOnlyOneDocumentBeingViewed());

        // First, we figure out the plugin action provider
        ActionProvider provider = getActionProvider(targetComponent);
        // Save follows only the provider, never the component's ActionMap.
        if(provider != null) {
            saveAction.setInternalAction(provider.getSaveAction());
        }
        else {
            saveAction.setInternalAction(null);
        }

        // With a null target the provider found above is also null, so every lookup below fails
        // and all seven wrappers end up disabled.
        ActionMap actionMap = targetComponent == null ? new ActionMap() : targetComponent.getActionMap();
        // now we figure out what action we want to use for the Geneious Action
        // first, if the target component has a specific piece of functionality, we use that
        Action componentCutAction = actionMap.get(DefaultEditorKit.cutAction);
        if ((componentCutAction == null) && (provider != null)) {
            cutAction.setInternalAction(provider.getCutAction());
        }
        else {
            cutAction.setInternalAction(componentCutAction);
            // This editable check runs after setInternalAction has copied the component action's
            // enabled state. A read-only editor pane therefore shows Cut disabled even when its
            // cut action reports enabled.
            if (targetComponent instanceof JEditorPane) {
                JEditorPane jep = ((JEditorPane) targetComponent);
                if (jep.isEditable()==false) {
                    cutAction.setEnabled(false);
                }
            }
        }
        Action componentCopyAction = actionMap.get(DefaultEditorKit.copyAction);
        if ((componentCopyAction == null) && (provider != null)) {
            copyAction.setInternalAction(provider.getCopyAction());
        }
        else {
            copyAction.setInternalAction(componentCopyAction);
        }
        Action componentPasteAction = actionMap.get(DefaultEditorKit.pasteAction);
        if ((componentPasteAction == null) && (provider != null)) {
            pasteAction.setInternalAction(provider.getPasteAction());
        }
        else {
            pasteAction.setInternalAction(componentPasteAction);
            // Same override for Paste. Copy has no such check, so copying from a read-only pane
            // stays possible.
            if (targetComponent instanceof JEditorPane) {
                JEditorPane jep = ((JEditorPane) targetComponent);
                if (jep.isEditable()==false) {
                    pasteAction.setEnabled(false);
                }
            }
        }
        // Delete, Undo and Redo are looked up under the plain string keys "delete", "Undo" and
        // "Redo", matched exactly as written.
        Action componentDeleteAction = actionMap.get("delete");
        if ((componentDeleteAction == null) && (provider != null)) {
            deleteAction.setInternalAction(provider.getDeleteAction());
        }
        else {
            deleteAction.setInternalAction(componentDeleteAction);
        }
        Action componentUndoAction = actionMap.get("Undo");
        if ((componentUndoAction == null) && (provider != null)) {
            undoAction.setInternalAction(provider.getUndoAction());
        }
        else {
            undoAction.setInternalAction(componentUndoAction);
        }
        Action componentRedoAction = actionMap.get("Redo");
        if ((componentRedoAction == null) && (provider != null)) {
            redoAction.setInternalAction(provider.getRedoAction());
        }
        else {
            redoAction.setInternalAction(componentRedoAction);
        }
        // The Select All key depends on the component type: "selectAll" for tables and
        // DefaultEditorKit.selectAllAction for everything else.
        Action componentSelectAllAction;
        if (targetComponent instanceof JTable) {
            componentSelectAllAction = actionMap.get("selectAll");//JTables use a different key for select all
        }
        else {
            componentSelectAllAction = actionMap.get(DefaultEditorKit.selectAllAction);
        }
        if ((componentSelectAllAction == null) && (provider != null)) {
            selectAllAction.setInternalAction(provider.getSelectAllAction());
        }
        else {
            selectAllAction.setInternalAction(componentSelectAllAction);
        }
    }

    /**
     * Holds one menu action per registered viewer factory, keyed by the factory object.
     */
    private Map<DocumentViewerFactory, GeneiousAction> viewerMenuItems = new HashMap<DocumentViewerFactory, GeneiousAction>();
    /**
     * Viewer components of the current document, set by enabledViewers; this is null until its
     * first call.
     */
    private Map<DocumentViewerFactory, DocumentViewerWrapper> viewerComponents;
    /**
     * Starts empty and is rebuilt from viewerMenuItems whenever a viewer is added or removed.
     */
    private final GeneiousAction.SubMenu viewersMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Viewers").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.35), new ArrayList<GeneiousAction>());

    /**
     * Adds a viewer to the Viewers submenu. The new item stays disabled until enabledViewers lists
     * its factory. When run, it selects that viewer's tab in the selected database panel. It does
     * nothing before enabledViewers has run or when another kind of panel is selected.
     */
    void addViewer(final DocumentViewerFactory viewerFactory) {
        GeneiousAction action = new GeneiousAction(viewerFactory.getName(), viewerFactory.getDescription(), viewerFactory.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(viewerComponents == null) {
                    return;
                }
                ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentPanel().selectTabComponent(viewerComponents.get(viewerFactory));
                }
            }
        };
        action.setEnabled(false);
        viewerMenuItems.put(viewerFactory, action);
        // Rebuilds the submenu from all items in the order given by
        // GeneiousAction.getActionsInPopupMenuOrder, because HashMap values come back in no fixed
        // order.
        viewersMenu.setSubMenuActions(GeneiousAction.getActionsInPopupMenuOrder(new ArrayList<GeneiousAction>(viewerMenuItems.values())));
    }

    void removeViewer(final DocumentViewerFactory viewerFactory) {
        // Removing a factory that was never added leaves the map as it was but still rebuilds the
        // submenu.
        viewerMenuItems.remove(viewerFactory);
        viewersMenu.setSubMenuActions(new ArrayList<GeneiousAction>(viewerMenuItems.values()));
    }

    /**
     * Stores the viewer map for the menu items to use and enables exactly the items whose factory
     * is a key in it, so an empty map disables all of them. The map must not be null.
     */
    void enabledViewers(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers) {
        viewerComponents = viewers;
        for(DocumentViewerFactory factory : viewerMenuItems.keySet()) {
            GeneiousAction action = viewerMenuItems.get(factory);
            if(viewers.keySet().contains(factory)) {
                action.setEnabled(true);
            }
            else {
                action.setEnabled(false);
            }
        }
    }

    /**
     * Covers three cases. A visible dialog that has focus only gets focus back. A visible dialog
     * without focus is hidden, disposed and replaced. A hidden dialog is replaced straight away.
     * The new dialog is bound to the focused frame and then runs its own find action. Focus on a
     * dialog or any other non-Frame window ends the action.
     */
    private final GeneiousAction findAction = new GeneiousAction("Find in Document...", null, IconUtilities.getIcons("find16.png")) {
        public void actionPerformed(ActionEvent e) {
            Window focusWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

            if (!(focusWindow instanceof Frame))//the focus is not on a frame, e.g. it is on a dialog
                return;

            if (currentFindDialog.isVisible() && !currentFindDialog.hasFocus()) {
                currentFindDialog.setVisible(false);
                currentFindDialog.dispose();
            } else
            if (currentFindDialog.isVisible()) {
                currentFindDialog.requestFocus();
                return;
            }

            // Replacing the field moves Find Next, Find Previous and refreshStandardActions onto
            // the new dialog.
            currentFindDialog = new FindDialog((Frame) focusWindow, menuHelper);
            currentFindDialog.getFindAction().actionPerformed(null);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.31);

    /**
     * The Mac uses menu-Shift-G; other platforms use Shift-F3.
     */
    private final GeneiousAction findPrevAction = new GeneiousAction(new GeneiousActionOptions("Find Previous")
            .setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK))) {
        public void actionPerformed(ActionEvent e) {
            // Delegates to the current dialog's own action with a null event, as Find Next does
            // below.
            currentFindDialog.getFindPrevAction().actionPerformed(null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.32);

    private final GeneiousAction findNextAction = new GeneiousAction(new GeneiousActionOptions("Find Next")
            .setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0))) {
        public void actionPerformed(ActionEvent e) {
            currentFindDialog.getFindNextAction().actionPerformed(null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.33);

    /**
     * Asks for a target file; a null file ends the action. The export runs on its own thread with
     * the busy indicator set around it. A DatabaseServiceException is shown as a warning dialog
     * with its user message.
     */
    private final GeneiousAction exportDatabaseAction = new GeneiousAction(new GeneiousActionOptions("All Local Documents...", "Backup all local documents to file").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.95).setToolbarName("Export All Local Documents")) {
        public void actionPerformed(ActionEvent e) {
            final File file = LocalDatabaseExporterImporter.getGeneiousSaveFile("Export All Local Documents");
            if(file != null) {
                new Thread("Export entire database") {
                    public void run() {
                        GuiUtils.setBusy();
                        try {
                            LocalDatabaseExporterImporter.exportEntireDatabase(file);
                        } catch (DatabaseServiceException e) {
                            Dialogs.showMessageDialog(e.getUserMessage(), "Failed to Export Documents", null, Dialogs.DialogIcon.WARNING);
                        }
                        GuiUtils.clearBusy();
                    }
                }.start();
            }
        }
    };
    /**
     * Backup files may end in either extension, and the description shown with the file filter
     * lists both.
     */
    private static final String DATABASE_XML_FILE_EXTENSION = ".geneious";
    private static final String DATABASE_XML_FILE_EXTENSION_COMPRESSED = ".geneious.zip";
    private static final String DATABASE_XML_FILE_DESCRIPTION = FileUtils.verboseFileTypeDescription(Program.name() + " database files", new String[] { DATABASE_XML_FILE_EXTENSION, DATABASE_XML_FILE_EXTENSION_COMPRESSED });

    private final GeneiousAction importDatabaseAction = new GeneiousAction("All Local Documents...", "Restor all local documents from file") {
        public void actionPerformed(ActionEvent e) {
            FileUtils.LoadFileNameFilter fileFilter = new FileUtils.LoadFileNameFilter() {
                public String getDescription() {
                    return DATABASE_XML_FILE_DESCRIPTION;
                }
                public boolean accept(File dir, String name) {
                    // Case-insensitive suffix test. "Backup.GENEIOUS" passes the first check.
                    // "lab.geneious.zip" fails the first check but passes the second. "lab.zip"
                    // fails both and is rejected.
                    if(!name.toLowerCase().endsWith(DATABASE_XML_FILE_EXTENSION.toLowerCase()) && !name.toLowerCase().endsWith(DATABASE_XML_FILE_EXTENSION_COMPRESSED.toLowerCase())) {
                        return false;
                    }
                    return true;
                }
            };
            List<FileUtils.LoadFileNameFilter> fileFilters = new ArrayList<FileUtils.LoadFileNameFilter>();
            fileFilters.add(fileFilter);
            // A null result ends the action; otherwise only the first selected file is imported.
            FileUtils.UserSelectedFiles selectedFiles = FileUtils.promptForLoadFile(fileFilters, 0, false, false, FileUtils.FileSelectionType.FILES_ONLY, "Choose "+Program.name()+" Database File", "Import");
            if(selectedFiles == null) {
                return;
            }
            final File file = selectedFiles.getFiles()[0];
            if(file != null) {
                // The import runs on its own thread between setBusy and clearBusy.
                new Thread("Import entire database") {
                    public void run() {
                        GuiUtils.setBusy();
                        LocalDatabaseExporterImporter.importEntireDatabase(file, false, true);
                        GuiUtils.clearBusy();
                    }
                }.start();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Import);

    /**
     * Calls ImportSampleDocuments.importNow directly on the event thread, unlike the database
     * import.
     */
    private final GeneiousAction importSamplesAction = new GeneiousAction(new GeneiousActionOptions("Sample Documents").setMainMenuLocation(GeneiousActionOptions.MainMenu.Import).setToolbarName("Import Sample Documents")) {
        public void actionPerformed(ActionEvent e) {
            ImportSampleDocuments.importNow(false, true);
        }
    };

    /**
     * Static and shared by preferencesAction and pluginsAction, so either entry reuses an open
     * PreferencesDialog instead of opening a second one; its close listener sets this back to
     * null.
     */
    private static PreferencesDialog dialogOpen = null;
    /**
     * Static so that doPreferences can run it without an instance.
     */
    private static final GeneiousAction preferencesAction = new NordedexAction(new NordedexActionOptions("Preferences...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK ), false, 0.99)) {

        public void actionDone(ActionEvent e) {
            Utils.possibleTestCrash();
            // An already open dialog is brought forward through its focus target instead of being
            // created again.
            if(dialogOpen != null){
                dialogOpen.getFocusTarget().requestFocus();
                return;
            }
            PreferencesDialog prefsDialog = new PreferencesDialog();
            // The field is set before showDialog, so a second trigger while the dialog is open
            // finds it.
            dialogOpen = prefsDialog;
            prefsDialog.addCloseListener(new SimpleListener() {
                public void objectChanged() {
                    dialogOpen = null;
                }});
            prefsDialog.showDialog();
        }
    };

    /**
     * Opens the same PreferencesDialog as preferencesAction and selects its plugins tab. If the
     * dialog is already open, it gets focus and the tab switch instead.
     */
    private final GeneiousAction pluginsAction = new NordedexAction(new NordedexActionOptions("Plugins...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false, null, false, 0.98)) {

        public void actionDone(ActionEvent e) {
            if(dialogOpen != null){
                dialogOpen.getFocusTarget().requestFocus();
                dialogOpen.selectPluginsTab();
                return;
            }
            PreferencesDialog prefsDialog = new PreferencesDialog();
            dialogOpen = prefsDialog;
            prefsDialog.addCloseListener(new SimpleListener() {
                public void objectChanged() {
                    dialogOpen = null;
                }});
            prefsDialog.showDialog();
            prefsDialog.selectPluginsTab();
        }
    };

    /**
     * Runs preferencesAction with a null event; callers need no instance.
     */
    public static void doPreferences() {
        preferencesAction.actionPerformed(null);
    }

    /**
     * Reads isSelected() for the new state and asks the StandardActionProvider to show or hide
     * help.
     */
    public final GeneiousAction.ToggleAction showHelpAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Help", "Show help for the currently selected part of "+Program.name(), StandardIcons.help.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.01).setInMainToolbar(true, 0.99)) {
        public void actionToggled(ActionEvent actionEvent, boolean selected) {
            if(isSelected()) {
                actionProvider.showHelp();
            }
            else {
                actionProvider.hideHelp();
            }
        }
    };


    /**
     * Delegates to the jam Application's doAbout.
     */
    private final GeneiousAction aboutAction = new NordedexAction(new NordedexActionOptions("About "+ Program.name(), null, GeneiousActionOptions.MainMenu.Help, 0.99)) {

        public void actionDone(ActionEvent e) {
            Application.getApplication().doAbout();
        }
    };

    /**
     * Builds the export dialog and keeps no reference to it; importPreferencesAction does the same
     * for import.
     */
    private final GeneiousAction exportPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Preferences...", "Export preferences").setToolbarName("Export Preferences")){
        @Override
        public void actionPerformed(ActionEvent e) {
            new ExportPreferenceDialog();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 1.00);

    private final GeneiousAction importPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Preferences...", "Import preferences").setToolbarName("Import Preferences")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            new ImportPrefsDialog();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 1.00);

    private final GeneiousAction showTutorialAction = new GeneiousAction(new GeneiousActionOptions("Tutorial").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.02)) {
        public void actionPerformed(ActionEvent actionEvent) {
            actionProvider.showTutorial();
        }
    };

    /**
     * Disabled by initialise() and later switched by setSortEnabled; it acts only when a database
     * panel is selected.
     */
    private final GeneiousAction sortBySimilarityAction = new NordedexAction(new NordedexActionOptions("Sort by Similarity", "Sort sequences by similarity to selected sequence", null, 0.0)) {
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(servicePanel instanceof DatabaseServicePanel){
                ((DatabaseServicePanel)servicePanel).sortBySimilarityToSelectedDocument();
            }
        }
    };

    /**
     * selectedServicePanelChanged enables this only while the table's default sort field is the
     * similarity field.
     */
    private final GeneiousAction unsortAction = new GeneiousAction("Remove Sort by Similarity"){

        public void actionPerformed(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(servicePanel instanceof DatabaseServicePanel){
                DocumentTable documentTable = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable();
                //only set sorting field to null if current default is a similarity field
                if(DatabaseServicePanel.similarityField.equals(documentTable.getDefaultSortingField())) {
                    documentTable.setDefaultSortingField(null, true);
                }
            }
        }
    };

    /**
     * Recomputes the panel-dependent actions after the selected service panel changes. With a
     * database panel, Remove Sort follows the similarity sort and Open in New Window needs a
     * non-empty selection. The read/unread actions follow the table's documents and selection, and
     * Table Columns shows that table's column actions. With any other panel all of these are
     * disabled and Table Columns shows the disabled placeholder list.
     */
    public void selectedServicePanelChanged(){
        ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();

        if(servicePanel instanceof DatabaseServicePanel) {
            DocumentTable selectedServiceDocumentTable = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable();
            unsortAction.setEnabled(DatabaseServicePanel.similarityField.equals(selectedServiceDocumentTable.getDefaultSortingField()));
            DocumentList docs = selectedServiceDocumentTable.getDocuments();
            DocumentList documentSelection = selectedServiceDocumentTable.getSelectedDocuments();
            setOpenInNewWindowEnabled(documentSelection.size()>0);
            potentialUnreadChange(docs, documentSelection);
            setTableColumnActions(selectedServiceDocumentTable.getTableColumnActions());
        }
        else {
            setOpenInNewWindowEnabled(false);
            setReadDocumentSelected(false);
            setUnreadDocumentSelected(false);
            setUnreadDocumentInFolder(false);
            setTableColumnActions(EMPTY_COLUMN_LIST);
        }
    }
    public void setOpenInNewWindowEnabled(boolean enabled){
        openInNewWindowAction.setEnabled(enabled);
    }
    public void setTableColumnActions(List<GeneiousAction> newActions) {
        tableColumnsAction.setSubMenuActions(newActions);
    }

    /**
     * Clears all three read-state flags, then sets them again from the documents. Next/Previous
     * Unread need at least one unread document in the first list, and a null first list leaves
     * them off. Each selected document enables Mark Read if unread or Mark Unread if read. Thus
     * one unread plus one read selected document enables both, and an empty selection enables
     * neither. The selection list must not be null.
     */
    public void potentialUnreadChange(DocumentList changedOrViewCreation, DocumentList selectedDocuments) {
        setReadDocumentSelected(false);
        setUnreadDocumentSelected(false);
        setUnreadDocumentInFolder(false);
        if(changedOrViewCreation != null){
            for(AnnotatedDocument doc : changedOrViewCreation){
                if(doc.isUnread()){
                    setUnreadDocumentInFolder(true);
                    // One unread document settles the folder flag, so the scan stops there.
                    break;
                }
            }
        }
        for(AnnotatedDocument doc : selectedDocuments){
            if(doc.isUnread()){
                setUnreadDocumentSelected(true);
            }
            else{
                setReadDocumentSelected(true);
            }
        }
    }

    /**
     * Contents of the Sort submenu, fixed at construction; initialise() disables both entries.
     */
    private List<GeneiousAction> sortActions = Arrays.asList(sortBySimilarityAction, unsortAction);
    /**
     * Sort is placed in the popup menu at 0.13, and its main toolbar flag is false.
     */
    private final GeneiousAction.SubMenu sortAction = new GeneiousAction.SubMenu(new GeneiousActionOptions("Sort", "Sort documents", StandardIcons.sort.getIcons()).setInMainToolbar(false, 0.13).setInPopupMenu(true, 0.13), sortActions);

    private final GeneiousAction dummyDownloadAction = new NordedexAction(new NordedexActionOptions("Download Documents", "Download full document(s) from source database", null, null, GeneiousActionOptions.MainMenu.File, true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK), false, 0.62)) {
        public void actionDone(ActionEvent e) {
            Logs.temp("download performed");
            if(downloadAction != null) {
                downloadAction.actionPerformed(null);
            }
        }
    };
     private final GeneiousAction dummyCancelDownloadAction = new NordedexAction(new NordedexActionOptions("Cancel Downloads", "Cancel downloading full document(s) from source database", null, null, GeneiousActionOptions.MainMenu.File, true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK), false, 0.63)) {
        public void actionDone(ActionEvent e) {
            if(cancelDownloadAction != null) {
                cancelDownloadAction.actionPerformed(null);
            }
        }
    };

    /**
     * Set only through setDownloadAndCancelActions; either may be null.
     */
    private Action downloadAction;
    private Action cancelDownloadAction;

    public void setDownloadAndCancelActions(final Action download, final Action cancel) {
        downloadAction = download;
        cancelDownloadAction = cancel;
        SummaryDocumentViewerFactory.setActions(download, cancel);
        if(download != null) {
            dummyDownloadAction.setEnabled(download.isEnabled());
            download.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            dummyDownloadAction.setEnabled(download.isEnabled());
                        }
                    });
                }
            });
        }
        else {
            dummyDownloadAction.setEnabled(false);
        }
        if(cancel != null) {
            dummyCancelDownloadAction.setEnabled(cancel.isEnabled());
            cancel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            dummyCancelDownloadAction.setEnabled(cancel.isEnabled());
                        }
                    });
                }
            });
        }
        else {
            dummyCancelDownloadAction.setEnabled(false);
        }
    }

    public void setSortEnabled(boolean enabled){
        sortBySimilarityAction.setEnabled(enabled);
    }

    public GeneiousAction getSearchAction() {
        return dummySearchAction;
    }

    /**
     * Enables the Search toggle exactly when an action is supplied and sets its checked state from
     * showOpen either way. A null action with showOpen true therefore leaves the toggle checked
     * but disabled.
     */
    public void setSearchAction(Action action, boolean showOpen) {
        this.searchAction = action;
        if(action!=null) {
            dummySearchAction.setEnabled(true);
        }
        else{
            dummySearchAction.setEnabled(false);
        }
        dummySearchAction.setSelected(showOpen);
    }

    /**
     * Ignored while no search action is set.
     */
    public void setSearchSelected (boolean newValue){
        if(searchAction!=null) {
            dummySearchAction.setSelected(newValue);
        }
    }
    private Action searchAction;
    /**
     * Toggling forwards the event to the current search action, if there is one.
     */
    private final GeneiousAction.ToggleAction dummySearchAction = new GeneiousAction.ToggleAction(new NordedexActionOptions("Search", "Search the current service for documents", IconUtilities.getIcons("searchPlus16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_E, GuiUtilities.MENU_MASK), false, 0.11)) {
        public void actionToggled(ActionEvent e, boolean selected) {
            if(searchAction != null) {
                searchAction.actionPerformed(e);
            }
        }
    };

    /**
     * Asks the selected database panel's table for the next unread document, passing true, and the
     * action below passes false. setUnreadDocumentInFolder enables both actions.
     */
    private GeneiousAction nextUnreadAction = new NordedexAction(new NordedexActionOptions("Next Unread Document", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, GuiUtilities.MENU_MASK), false, 0.21)) {
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(servicePanel instanceof DatabaseServicePanel){
                ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().nextUnreadDocument(true);
            }
        }
    };

    /**
     * Placed at MainMenu.NotPresent, unlike Next Unread, which sits in the View menu.
     */
    private GeneiousAction previousUnreadAction = new NordedexAction(new NordedexActionOptions("Previous unread document", null, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_UP, GuiUtilities.MENU_MASK), false, 0.22)) {
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(servicePanel instanceof DatabaseServicePanel){
                ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().nextUnreadDocument(false);
            }
        }

    };

    /**
     * Mark Read and Mark Unread call changeReadStatus with true and false.
     * setUnreadDocumentSelected and setReadDocumentSelected enable them respectively.
     */
    private GeneiousAction markReadAction = new NordedexAction(new NordedexActionOptions("Mark Document Read", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_R, GuiUtilities.MENU_MASK), false, 0.24)) {
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(servicePanel instanceof DatabaseServicePanel){
                ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().changeReadStatus(true);
            }
        }
    };

    private GeneiousAction markUnreadAction = new NordedexAction(new NordedexActionOptions("Mark Document Unread", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_U, GuiUtilities.MENU_MASK), false, 0.25)) {
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(servicePanel instanceof DatabaseServicePanel){
                ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().changeReadStatus(false);
            }
        }
    };

    /**
     * Opens the table's selected documents in new windows, passing the document panel's save
     * action and the MenuHelper.
     */
    private GeneiousAction openInNewWindowAction = new NordedexAction(new NordedexActionOptions("Open Document in New Window", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, GuiUtilities.MENU_MASK), false, 0.41)) {
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(servicePanel instanceof DatabaseServicePanel){
                DocumentTable table = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable();
                DocumentTable.openDocumentsInNewWindow(table.getDocumentPanel().getSaveAction(), table.getSelectedDocuments(), menuHelper);
            }
        }
    };
    /**
     * Runs the update check on its own thread; when doUpgradeCheck returns false, an information
     * dialog says no update is available.
     */
    private final GeneiousAction checkForUpdatesAction = new GeneiousAction("Check for Updates") {
        public void actionPerformed(ActionEvent e) {
            new Thread("Do upgrade check now") {
                public void run() {
                    if(!Upgrade.doUpgradeCheck(false)) {
                        Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            }.start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.95);

    /**
     * Static placeholder Table Columns entries used when no document table is selected; their
     * handlers do nothing and the static block below disables all three.
     */
    private static final List<GeneiousAction> EMPTY_COLUMN_LIST = Arrays.asList(new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Lock Columns"), 0.1)) {
        @Override
        public void actionDone(ActionEvent e) {
        }
    }, new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Load Column State"), 0.2)) {
        @Override
        public void actionDone(ActionEvent e) {
        }
    }, new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Save Column State..."), 0.3)) {
        @Override
        public void actionDone(ActionEvent e) {
        }
    });

    static {
        for(GeneiousAction action : EMPTY_COLUMN_LIST) {
            action.setEnabled(false);
        }
    }

    /**
     * Table Columns starts with the placeholders; setTableColumnActions swaps its contents later.
     */
    private final GeneiousActionOptions tableColumnActionOptions = new GeneiousActionOptions("Table Columns").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.29);
    private final GeneiousAction.SubMenu tableColumnsAction = new GeneiousAction.SubMenu(tableColumnActionOptions, EMPTY_COLUMN_LIST);
    private final GeneiousActionOptions documentWindowsActionOptions = new GeneiousActionOptions("Document Windows").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.45);
    /**
     * Document Windows starts from FrameManager's current frame actions and is refreshed by the
     * listener added in initialise().
     */
    private final GeneiousAction.SubMenu documentWindowsAction = new GeneiousAction.SubMenu(documentWindowsActionOptions, FrameManager.getDocumentFrameActions());

    /**
     * One flag covers both directions of unread navigation.
     */
    private void setUnreadDocumentInFolder (boolean newValue){
        nextUnreadAction.setEnabled(newValue);
        previousUnreadAction.setEnabled(newValue);
    }

    /**
     * Mark Read is offered when an unread document is selected, and Mark Unread when a read one
     * is.
     */
    public void setUnreadDocumentSelected (boolean newValue){
        markReadAction.setEnabled(newValue);
    }
    public void setReadDocumentSelected (boolean newValue){
        markUnreadAction.setEnabled(newValue);
    }



    /**
     * Sets starting states, installs the license and licensing-method listeners, and registers
     * every action and divider with the MenuHelper. It is meant to run once after construction,
     * since each call registers everything and adds the listeners again.
     */
    public void initialise() {
        // Unchecks Disable Pro up front on a Pro license; the listener call below then sets the
        // final state.
        if(License.isProVersion()) {
            deactivateProAction.setSelected(false);
        }
        // Matches Start Trial to trial availability and Disable Pro to the current ProStatus. For
        // forced or user deactivation the box is checked, and it is enabled only when the user
        // chose it. Pro unchecks and enables it. Expired and Standard only disable it and leave
        // its checked state as it was.
        SimpleListener licenseListener = new SimpleListener() {
            public void objectChanged() {
                Utils.assertIsDispatchThread();
                trialAction.setEnabled(GeneiousLicenseImplementation.isTrialAvailable());
                ProStatus proStatus = GeneiousLicenseImplementation.getProStatus();
                switch (proStatus) {
                    case ForcedDeactivatedPro:
                        deactivateProAction.setSelected(true);
                        deactivateProAction.setEnabled(false);
                        break;
                    case UserDeactivatedPro:
                        deactivateProAction.setSelected(true);
                        deactivateProAction.setEnabled(true);
                        break;
                    case Expired:
                        deactivateProAction.setEnabled(false);
                        break;
                    case Pro:
                        deactivateProAction.setSelected(false);
                        deactivateProAction.setEnabled(true);
                        break;
                    case Standard:
                        deactivateProAction.setEnabled(false);
                        break;
                }
            }
        };
        License.addLicenseTypeChangeListener(licenseListener);
        // Runs once now so the menus match the license state before any change event arrives.
        licenseListener.objectChanged();

        // Starts checked exactly when the stored preference is the method the toggle selects when
        // checked.
        useK2Action.setSelected(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio);
        LicensingMethod.addPreferredMethodListener(new SimpleListener() {public void objectChanged() {
            // Sets the checkbox only when it disagrees with the stored preference, so a matching
            // checkbox is left untouched.
            if(useK2Action.isSelected() != (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio)) {
                useK2Action.setSelected(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio);
            }
        }});

        menuHelper.addAction(preferencesAction);
        menuHelper.addAction(pluginsAction);
        menuHelper.addAction(showHelpAction);
        menuHelper.addAction(aboutAction);
        menuHelper.addAction(importDatabaseAction);
        menuHelper.addAction(importSamplesAction);
        menuHelper.addAction(importPreferencesAction);
        menuHelper.addAction(exportDatabaseAction);

        menuHelper.addAction(printAction, true, true, 'p');
        menuHelper.addAction(exportToImageFileAction, true, true, 'v');
        // Exit and its divider are added only off the Mac; on the Mac, Close at File index 0.99 is
        // the last File item.
        if(!SystemUtilities.isMac()) {
            menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.98));
            menuHelper.addAction(exitAction);
        }
        menuHelper.addAction(exportPreferencesAction);

        menuHelper.addAction(undoAction, true, true, 'u');
        menuHelper.addAction(redoAction, true, true, 'r');
        menuHelper.addAction(copyAction, true, true, 'c');
        menuHelper.addAction(cutAction, true, true, 't');
        menuHelper.addAction(pasteAction, true, true, 'p');
        menuHelper.addAction(deleteAction, true, true, 'd');
        menuHelper.addAction(selectAllAction, true, true, 'a');
        menuHelper.addAction(findAction, true, true, 'f');
        menuHelper.addAction(findNextAction, true, true, 'n');
        menuHelper.addAction(findPrevAction, true, true, 'v');
        menuHelper.addAction(nextUnreadAction);
        menuHelper.addAction(previousUnreadAction);
        menuHelper.addAction(markReadAction);
        menuHelper.addAction(markUnreadAction);
        menuHelper.addAction(tableColumnsAction);
        menuHelper.addAction(openInNewWindowAction);
        menuHelper.addAction(documentWindowsAction);
        menuHelper.addAction(checkForUpdatesAction);

        menuHelper.addAction(backspaceAction, false, true, null);
        menuHelper.addAction(commandBackspaceAction, false, true, null);

        // Keeps Document Windows in step with the open document frames.
        FrameManager.documentFramesListeners.add(new SimpleListener() {public void objectChanged() {
            documentWindowsAction.setSubMenuActions(FrameManager.getDocumentFrameActions());
        }});

        // setSortEnabled and selectedServicePanelChanged turn these on later.
        sortBySimilarityAction.setEnabled(false);
        unsortAction.setEnabled(false);
        menuHelper.addAction(sortAction);

        // Download, Cancel Downloads, Search, Save and Save As start disabled until their setters
        // or a focus refresh enable them.
        dummyDownloadAction.setEnabled(false);
        menuHelper.addAction(dummyDownloadAction, true, true, 'o');
        dummyCancelDownloadAction.setEnabled(false);
        menuHelper.addAction(dummyCancelDownloadAction, true, true, 'c');

        menuHelper.addAction(showTutorialAction);
        dummySearchAction.setEnabled(false);
        menuHelper.addAction(dummySearchAction);

        saveAction.setEnabled(false);
        saveAsAction.setEnabled(false);
        menuHelper.addAction(saveAction, true, true, 's');
        menuHelper.addAction(saveAsAction, true, true, 'a');

        menuHelper.addAction(viewersMenu);


        menuHelper.addAction(onlineResourcesAction);
        menuHelper.addAction(purchaseAction);
        menuHelper.addAction(compareAction);
        menuHelper.addAction(enterLicenseKeyAction);
        menuHelper.addAction(deactivateProAction);
        menuHelper.addAction(useK2Action);
        menuHelper.addAction(trialAction);

        // Dividers sit at fractional indexes between action groups. Edit 0.1 falls between Redo at
        // 0.02 and Cut at 0.11. Edit 0.23 comes just before Mark Read at 0.24, and Edit 0.3 just
        // before Find at 0.31.
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.23));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.9));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.2));
        // In the File menu, 0.55 precedes Save at 0.6, 0.7 follows Cancel Downloads at 0.63, and
        // 0.8 precedes Print at 0.88.
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.55));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.7));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.8));
        // Help 0.4 separates Help, Tutorial and Online Resources, at 0.01 to 0.1, from Check for
        // Updates at 0.95. Pro 0.8 separates the setup items at 0.01 to 0.03 from the purchase
        // items at 0.95 to 0.97.
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.8));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.7));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Grid, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Grid, 0.8));

        // Toolbar dividers at 0.1, 0.2 and 0.9; the Help toggle sits after them at 0.99.
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.9));
    }

    /**
     * Acts only when the main ISeekFrame has focus, and then passes the same event to the jam
     * Application's exit action. From a document frame or a dialog it does nothing.
     */
    private final GeneiousAction exitAction = new GeneiousAction("Exit") {
        public void actionPerformed(ActionEvent e) {
            Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(!(focused instanceof ISeekFrame)) {
                return;
            }
            Application.getApplication().getExitAction().actionPerformed(e);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99);

    /**
     * Menu-level action that forwards to a swappable Swing Action and copies its enabled state. It
     * starts disabled. setInternalAction moves the listener from the old target to the new one, so
     * a previous target can no longer change this action's enabled state.
     */
    private final class StandardAction extends GeneiousAction {
        private Action internalAction = null;
        private final PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Reads isEnabled from the event source, which is the action this listener is
                // attached to.
                setEnabled(((Action)evt.getSource()).isEnabled());
            }
        };

        private StandardAction(GeneiousActionOptions options) {
            super(options);
            setEnabled(false);
        }

        private StandardAction(String name, KeyStroke shortcut, GeneiousActionOptions.MainMenu location, double index) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcut).setMainMenuLocation(location, index));
        }

        public void setInternalAction(Action internalAction) {
            if(this.internalAction != null) {
                this.internalAction.removePropertyChangeListener(listener);
            }
            this.internalAction = internalAction;
            if(this.internalAction == null) {
                setEnabled(false);
            }
            else {
                this.internalAction.addPropertyChangeListener(listener);
                setEnabled(this.internalAction.isEnabled());
            }
        }

        /**
         * Makes the menu target component the event source, so a DefaultEditorKit text action
         * works on that component. Callers must check isEnabled first, because internalAction is
         * null whenever setInternalAction(null) has disabled the wrapper.
         */
        public void actionPerformed(ActionEvent e) {
            e.setSource(menuHelper.getMenuTargetComponent());
            internalAction.actionPerformed(e);
        }
    }

    /**
     * Owner-supplied callbacks. showHelpAction calls showHelp and hideHelp, showTutorialAction
     * calls showTutorial, and the Focus Filter shortcut calls focusFilterField.
     */
    public interface StandardActionProvider {
        void showHelp();
        void hideHelp();
        void showTutorial();
        void focusFilterField();
    }
}
