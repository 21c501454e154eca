/*
 * Builds and maintains the main window's menu bar, toolbar and table popup list from
 * GeneiousAction objects that arrive through listeners registered in the constructor. Action,
 * viewer, annotation generator, service and shortcut events all lead to addAction or removeAction.
 * addAction may fold an action into a SubMenu shared by its parent options, and addMenuItem then
 * places each component by comparing its position with a sorted per-menu list in menuPositions.
 * Viewer external actions and annotation generators appear as wrapper actions, and refreshMenu
 * rebinds these to the actions of the viewers in the focused window. mainFrameInit must run to put
 * the menus on the bar and to start the focus tracking that decides the menu target and triggers
 * refreshMenu.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceContext;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.MainMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class MenuHelper implements ServiceContext {
    private StandardActions standardActions;
    /**
     * Holds the last focusable, showing component that is neither a button nor a root pane. It
     * starts as the File menu and is only ever replaced by a non-null component, so
     * getMenuTargetComponent never dereferences null.
     */
    private JComponent focusOwner = null;

    private Preferences PREFS = Preferences.userNodeForPackage(MenuHelper.class);

    private JMenuBar menuBar = new JMenuBar();
    private GeneiousActionToolbar toolBar = new GeneiousActionToolbar(PREFS, true, true);

    /**
     * Used throughout to create and look up each action's menu component and toolbar button, to
     * keep per-service action lists and to enable or disable service actions.
     */
    ActionStorage actionStorage = new ActionStorage(this);
    
    GMenu fileMenu = new GMenu("File");
    GMenu importMenu = new GMenu("Import");
    GMenu exportMenu = new GMenu("Export");

    GMenu editMenu = new GMenu("Edit");
    GMenu viewMenu = new GMenu("View");

    GMenu toolsMenu = new GMenu("Tools");
    GMenu sequenceMenu = new GMenu("Sequence");
    GMenu gridMenu = new GMenu("Grid");
    GMenu collaborationMenu = new GMenu("Collaboration");
    GMenu proMenu = new GMenu(Program.proMenuName());
    GMenu helpMenu = new GMenu("Help");
    /**
     * These flags are read by mainFrameInit. addMenuItem sets them when a non-divider item lands
     * in Collaboration or Grid, so actions added before initialisation still leave those menus
     * visible.
     */
    boolean collaborationMenuVisible = false;
    boolean gridMenuVisible = false;

    /**
     * Maps each menu to the lowercase mnemonic letters already used by its items, joined into one
     * string. reserveMnemonic appends to this string, and createMnemonic both reads and appends to
     * it.
     */
    private Map<GMenu, String> menuMnemonics = new HashMap<GMenu, String>();
    /**
     * Holds, for each MainMenu, the main-menu positions of the items added so far, kept sorted
     * ascending. addMenuItem treats entry i as the position of menu item i when it looks for an
     * insertion point, so the list must stay in step with the menu's items.
     */
    Map<GeneiousActionOptions.MainMenu, ArrayList<Double>> menuPositions = new HashMap<GeneiousActionOptions.MainMenu, ArrayList<Double>>();
    /**
     * Maps each parent options object to the SubMenu currently built for it. addAction and
     * removeAction replace this SubMenu whenever a child is added or removed.
     */
    private Map<GeneiousActionOptions, GeneiousAction.SubMenu> parentPopupActions = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();
    /**
     * Records the wrappers created for each viewer factory, so viewerRemoved can remove exactly
     * those actions from the menus.
     */
    private Map<DocumentViewerFactory, List<GeneiousActionWrapper>> viewerExternalWrapperActions = new HashMap<DocumentViewerFactory, List<GeneiousActionWrapper>>();
    private Map<SequenceAnnotationGenerator, GeneiousActionWrapper> annotationGeneratorWrapperActions = new HashMap<SequenceAnnotationGenerator, GeneiousActionWrapper>();
    /**
     * Keyed by action identifier, so a later action with the same id replaces the earlier options.
     * Submenus, dividers and calls made with canHaveShortcut false are never entered.
     */
    private Map<String, GeneiousActionOptions> actionOptionsThatCanHaveAShortcut = new HashMap<String, GeneiousActionOptions>();

    /**
     * Returns a new list each call, so callers cannot change the map through it.
     */
    public List<GeneiousActionOptions> getActionOptionsThatCanHaveAShortcut() {
        return new ArrayList<GeneiousActionOptions>(actionOptionsThatCanHaveAShortcut.values());
    }

    private ServiceViewController mainFrameHelper;


    /**
     * Seeds the mnemonic and menu lookup maps, creates StandardActions and subscribes to action,
     * viewer, annotation generator, service, focus-independent viewer and shortcut events. Nothing
     * is put on the menu bar here; mainFrameInit does that.
     */
    public MenuHelper(ServiceViewController mainFrameHelper, StandardActions.StandardActionProvider standardActionProvider) {
        this.mainFrameHelper = mainFrameHelper;
        focusOwner = fileMenu;

        // Each menu starts with an empty string, so the string concatenation in reserveMnemonic
        // and createMnemonic never starts from null.
        menuMnemonics.put(importMenu, "");
        menuMnemonics.put(exportMenu, "");
        menuMnemonics.put(fileMenu, "");
        menuMnemonics.put(editMenu, "");
        menuMnemonics.put(toolsMenu, "");
        menuMnemonics.put(helpMenu, "");
        menuMnemonics.put(collaborationMenu, "");
        menuMnemonics.put(gridMenu, "");
        menuMnemonics.put(proMenu, "");
        menuMnemonics.put(viewMenu, "");
        menuMnemonics.put(sequenceMenu, "");

        menuNames.put(MainMenu.File, fileMenu);
        menuNames.put(MainMenu.Edit, editMenu);
        menuNames.put(MainMenu.Tools, toolsMenu);
        menuNames.put(MainMenu.Help, helpMenu);
        menuNames.put(MainMenu.Import, importMenu);
        menuNames.put(MainMenu.Export, exportMenu);
        menuNames.put(MainMenu.Collaboration, collaborationMenu);
        menuNames.put(MainMenu.Pro, proMenu);
        menuNames.put(MainMenu.View, viewMenu);
        menuNames.put(MainMenu.Sequence, sequenceMenu);
        menuNames.put(MainMenu.Grid, gridMenu);
        // Actions with no main-menu location resolve to the File menu. addMenuItem maps NotPresent
        // to File in the same way.
        menuNames.put(MainMenu.NotPresent, fileMenu);

        // Gives every enum value its own empty list, so menuPositions.get never returns null for a
        // MainMenu.
        for(MainMenu mn : MainMenu.values()) {
            this.menuPositions.put(mn, new ArrayList<Double>());
        }

        this.standardActions = new StandardActions(this, mainFrameHelper, standardActionProvider);

        // Action events may arrive on any thread. Adds and removes move to the event thread with
        // invokeNowOrLater. Viewer and generator changes are always queued for later.
        ActionsManager.addActionManagerListener(new ActionsManager.ActionsManagerListener() {
            public void actionAdded(final GeneiousAction action) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        addAction(action);
                    }
                });
            }

            public void actionRemoved(final GeneiousAction action) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        removeAction(action);
                    }
                });
            }

            @SuppressWarnings({"AnonymousInnerClassWithTooManyMethods", "unchecked"})
            public void viewerAdded(final DocumentViewerFactory documentViewerFactory) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        standardActions.addViewer(documentViewerFactory);
                        List<GeneiousActionWrapper> wrappers = new ArrayList<GeneiousActionWrapper>();
                        // Each possible external action gets its own wrapper, which is added to
                        // the menus like any other action. refreshViewerExternalActions later
                        // binds the wrapper to the action of a live viewer.
                        for(GeneiousAction action : documentViewerFactory.getPossibleExternalActions()) {
                            GeneiousActionWrapper wrapper = GeneiousActionWrapper.Factory.createActionWrapper(action);
                            wrappers.add(wrapper);
                            addAction((GeneiousAction) wrapper);
                        }

                        viewerExternalWrapperActions.put(documentViewerFactory, wrappers);
                    }
                });
            }

            @SuppressWarnings("SuspiciousMethodCalls")
            public void viewerRemoved(final DocumentViewerFactory documentViewer) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        standardActions.removeViewer(documentViewer);
                        // Relies on viewerAdded having already stored a wrapper list for this
                        // factory.
                        for(GeneiousActionWrapper wrapper : viewerExternalWrapperActions.get(documentViewer)) {
                            removeAction((GeneiousAction) wrapper);
                        }
                        viewerExternalWrapperActions.remove(documentViewer);
                    }
                });
            }

            public void annotationGeneratorAdded(final SequenceAnnotationGenerator annotationGenerator) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The inner action carries only the generator's options and throws if it
                        // is performed directly. The wrapper is bound to a viewer's real action in
                        // refreshViewerExternalActions.
                        GeneiousActionWrapper wrapper = GeneiousActionWrapper.Factory.createActionWrapper(
                                new GeneiousAction(annotationGenerator.getActionOptions()) {
                                    public void actionPerformed(ActionEvent e){
                                        throw new RuntimeException("Shouldn't be called");
                                    }
                                }
                        );
                        annotationGeneratorWrapperActions.put(annotationGenerator, wrapper);
                        // The id is kept even after the generator is removed. If a viewer still
                        // returns that generator's action, refreshViewerExternalActions then logs
                        // the case instead of throwing.
                        annotationGeneratorUniqueIdsThatHaveEverExisted.add(((GeneiousAction) wrapper).getIdentifier());
                        addAction((GeneiousAction) wrapper);
                    }
                });
            }

            public void annotationGeneratorRemoved(final SequenceAnnotationGenerator annotationGenerator) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        GeneiousActionWrapper wrapper = annotationGeneratorWrapperActions.get(annotationGenerator);
                        removeAction((GeneiousAction) wrapper);
                        annotationGeneratorWrapperActions.remove(annotationGenerator);
                    }
                });

            }
        });

        // Only viewers in the main frame change the enabled state of the standard viewer actions.
        DefaultDocumentPanel.addViewerListener(new DefaultDocumentPanel.ViewerListener() {
            public void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, DefaultDocumentPanel.ViewerLocation location) {
                if(location == DefaultDocumentPanel.ViewerLocation.MAIN_FRAME) {
                    standardActions.enabledViewers(viewers);
                }
            }
        });
        Service.ServiceRegistry.addServiceListener(new ServiceListener() {
            public void serviceChanged(Service service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            }

            public void serviceAdded(final Service parentService, final Service childService) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        addServiceActions(childService);
                        GeneiousService service = childService.getInternalService();
                        if(service instanceof DatabaseService){
                            DatabaseService databaseService = (DatabaseService)service;
                            databaseService.addDatabaseServiceListener(new DatabaseServiceListener(){
                                // Removes the service's entries before adding them again, so the
                                // new list does not duplicate the old one. It then clears
                                // service-selected enabling and re-enables the actions of
                                // whichever service is now selected, so the new actions get the
                                // right enabled state.
                                public void actionsChanged() {
                                    removeServiceActions(childService);
                                   addServiceActions(childService);
                                   serviceUnselected();
                                   MenuHelper.this.serviceSelected(mainFrameHelper.getSelectedService());
                                }
                            });
                        }
                    }
                });
            }

            public void serviceRemoved(Service parentService, final Service childService) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        // removeServiceActions works from the list stored when the actions were
                        // added, not from what the service returns now.
                        removeServiceActions(childService);
                    }
                });
            }

            public void serviceRenamed(Service service, Service service1) {
            }
        });
        
        GeneiousActionOptions.addShortcutChangeListener(new GeneiousActionOptions.ShortcutChangeListener() {
            public void shortcutChanged(String actionId, KeyStroke newShortcut) {
                // Looks up the existing menu item by action id, so only actions already placed in
                // a menu can take a new accelerator.
                JMenuItem item = actionStorage.getMenuItem(actionId);
                if(item != null) {
                    item.setAccelerator(newShortcut);
                } else {
                    // This check only fires when assertions are enabled; otherwise the change is
                    // silently ignored.
                    assert false : "Can't set shortcut because the action isn't in the menu!";
                }
            }
        });
    }

    private final MenuListener menuListener = new MenuListener() {
        public void menuSelected(MenuEvent e) {
            // this method intentionally left blank.
        }

        public void menuCanceled(MenuEvent e) {
        }

        public void menuDeselected(MenuEvent e) {
        }
    };

    /**
     * Marks letters as used in a menu's items so createMnemonic skips them. Each letter of a
     * multi-letter string counts, because createMnemonic tests single characters with contains.
     * Reserving for NotPresent affects the File menu through menuNames.
     */
    public void reserveMnemonic(GeneiousActionOptions.MainMenu menu, String mnemonic) {
        GMenu menu1 = menuNames.get(menu);
        menuMnemonics.put(menu1, menuMnemonics.get(menu1) + mnemonic.toLowerCase());
    }
    
    /**
     * Must run once, after construction and before the frame is used. It puts the menus on the bar
     * in a fixed order, sets their mnemonics and listeners, and nests Import and Export inside
     * File. It also starts focus tracking, then initialises the standard actions and runs the
     * first refresh.
     */
    public void mainFrameInit()
    {

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(toolsMenu);
        menuBar.add(sequenceMenu);
        menuBar.add(gridMenu);
        menuBar.add(collaborationMenu);
        menuBar.add(helpMenu);
        menuBar.add(proMenu);


        // These letters are set on the top-level menus only. menuMnemonics tracks the letters used
        // by items inside each menu, so they are not recorded there.
        fileMenu.setMnemonic('F');
        editMenu.setMnemonic('E');
        viewMenu.setMnemonic('V');
        toolsMenu.setMnemonic('T');
        sequenceMenu.setMnemonic('S');
        gridMenu.setMnemonic('G');
        helpMenu.setMnemonic('H');
        collaborationMenu.setMnemonic('C');
        proMenu.setMnemonic('P');

        fileMenu.addMenuListener(menuListener);
        editMenu.addMenuListener(menuListener);
        exportMenu.addMenuListener(menuListener);
        importMenu.addMenuListener(menuListener);
        viewMenu.addMenuListener(menuListener);
        toolsMenu.addMenuListener(menuListener);
        sequenceMenu.addMenuListener(menuListener);
        gridMenu.addMenuListener(menuListener);
        collaborationMenu.addMenuListener(menuListener);
        helpMenu.addMenuListener(menuListener);
        proMenu.addMenuListener(menuListener);


        this.importMenu.setMnemonic('i');
        this.exportMenu.setMnemonic('e');

        // Import and Export become File items at positions 0.78 and 0.79. Their positions are
        // recorded so that later File actions sort around them.
        this.fileMenu.add(importMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(new Double(0.78));
        this.fileMenu.add(exportMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(new Double(0.79));

        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.File));

        // Applies the visibility flags, which actions added before this call may already have set
        // to true.
        collaborationMenu.setVisible(collaborationMenuVisible);
        gridMenu.setVisible(gridMenuVisible);
        // No property name is given, so every KeyboardFocusManager property change arrives here,
        // not just focus owner changes. The new value may therefore be a window or null, and the
        // instanceof checks below filter such values. Any event whose new value is not the current
        // focus owner still triggers a menu refresh.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                Object newFocusOwner = evt.getNewValue();

                // ignore events for the focus owner we already have
                if (newFocusOwner == focusOwner) {
                    return;
                }

                // buttons and root panes are not taken as focus owners.
                if (newFocusOwner instanceof JComponent) {
                    JComponent jc = (JComponent)newFocusOwner;

                    // Buttons and root panes are skipped, so clicking a toolbar button or focusing
                    // the frame keeps the previous target for the menu actions.
                    if (jc.isFocusable() && !(jc instanceof AbstractButton) && !(jc instanceof JRootPane)) {
                        JComponent foc = (JComponent) evt.getNewValue();
                        // A component that is not showing is never stored. getMenuTargetComponent
                        // would report null for it anyway.
                        if (foc.isShowing()) {
                            focusOwner = foc;
                        }
                        // The selected service panel is repainted for every qualifying component,
                        // even when that component was not stored because it is not showing.
                        ServicePanel sp = mainFrameHelper.getSelectedServicePanel();
                        if (sp != null)
                            sp.repaint();
                    }
                }

                // Queued rather than called directly, so refreshMenu runs on the event thread
                // after this focus change has been handled.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        refreshMenu();
                    }
                });	  // update menu states after focus owner change.
                
                // Focus on the table panel is passed on to its table. The table's own focus event
                // then reaches the branch below.
                if (newFocusOwner instanceof DocumentTablePanel) {
                    DocumentTablePanel panel = (DocumentTablePanel)newFocusOwner;
                    panel.getDocumentTable().requestFocusInWindow();
                }

                if (newFocusOwner instanceof DocumentTable) {
                    DocumentTable documentTable = (DocumentTable) newFocusOwner;
                    // Makes the table's selected documents the current documents for operations
                    // whenever the table gains focus.
                    OperationManager.setCurrentDocuments(documentTable.getSelectedDocuments(), null);
                }
            }
        });

        // The standard actions are initialised before the first refresh, because refreshMenu asks
        // them to refresh against the current target.
        this.standardActions.initialise();
        this.refreshMenu();
    }
    
    /**
     * Picks the first character of the item text that is not a space or period and not already
     * used in this menu, lowercased. For example, "Save As" in a menu whose used string is "s":
     * 's' is taken, so the scan moves to index 1, 'a' is free, the mnemonic becomes 'a' and the
     * used string becomes "sa". Components that are not JMenuItems, and items with empty text, get
     * no mnemonic.
     */
    public void createMnemonic(GMenu menu, JComponent menuItem) {
        if(!(menuItem instanceof JMenuItem))
        {
            return;
        }
        JMenuItem mi = (JMenuItem)menuItem;
        String text = mi.getText();
        if(text == null || text.length() == 0)
        {
            return;
        }
        char mnemonic = text.substring(0,1).toLowerCase().toCharArray()[0];
        int i = 1;
        // i always points one past the current candidate. The loop stops either when a usable
        // character is found or when i reaches the text length.
        while(i < mi.getText().length() && menuMnemonics.containsKey(menu) && (mnemonic == ' ' || mnemonic == '.' || menuMnemonics.get(menu).contains("" + mnemonic)))
        {
            mnemonic = mi.getText().substring(i, i + 1).toLowerCase().toCharArray()[0];
            i++;
        }
        // Returns without a mnemonic whenever i ends equal to the text length. This includes every
        // one-character text, and a usable character found only at the last position.
        if(i == mi.getText().length())
        {
            return;
        }
        mi.setMnemonic(mnemonic);
        menuMnemonics.put(menu, menuMnemonics.get(menu) + (mnemonic));
    }

    public StandardActions getStandardActions() {
        return this.standardActions;
    }

    /**
     * Maps each MainMenu to its GMenu. NotPresent aliases the File menu.
     */
    Map<MainMenu, GMenu> menuNames = new HashMap<MainMenu, GMenu>();

    /**
     * Returns the map itself, so changes made by a caller also change menu lookup here.
     */
    public Map<GeneiousActionOptions.MainMenu, GMenu> getMenuNames() {
        return menuNames;
    }
    
    /**
     * Lists the actions shown in the document table popup. addAction and removeAction keep it
     * updated, and getTablePopupActions exposes it.
     */
    private List<GeneiousAction> tablePopupActions = new ArrayList<GeneiousAction>();
    
    /**
     * The main frame shares this single menu bar, which addAction and removeAction keep updated.
     */
    public void assignMainFrameMenuBar(ISeekFrame mainFrame) {
        mainFrame.setJMenuBar(menuBar);
    }
/**
 * Builds a new, separate menu bar on every call. File, Edit and Help come from StandardActions.
 * The Viewer menu lists the external actions of the frame's viewers, with the selected viewer
 * first. This bar is not updated later by addAction or removeAction.
 */
public void assignDocumentFrameMenuBar(ISeekDocumentFrame iSeekDocumentFrame)
{
    JMenuBar documentFrameMenuBar = new JMenuBar();

    JMenu fileSubMenu = new JMenu("File");
    JMenu editSubMenu = new JMenu("Edit");
    JMenu helpSubMenu = new JMenu("Help");
    JMenu viewerSubMenu = new JMenu("Viewer");

    getStandardActions().addSecondaryFrameEditMenuItems(editSubMenu);
    getStandardActions().addSecondaryFrameFileMenuItems(fileSubMenu);
    getStandardActions().addSecondaryFrameHelpMenuItems(helpSubMenu);

     List<DocumentViewerWrapper> wrappers = iSeekDocumentFrame.getDocumentPanel().getViewerWrappersWithSelectedFirst();
        Map<String,List<GeneiousActionWrapper>> possibleActions = getActionWrappersById();
        for(DocumentViewerWrapper wrapper : wrappers) {
            ActionProvider provider = wrapper.getActionProvider();
            if(provider == null) { // FIXME: When can this be null?
                continue;
            }
            List<GeneiousAction> actions = provider.getExternalActions();
            for(GeneiousAction action : actions) {
                // Wrappers are found by action id, and the first wrapper's menu item is used. An
                // id with no wrapper always throws here, even for a removed annotation generator,
                // unlike in refreshViewerExternalActions.
                List<GeneiousActionWrapper> wrappersForId = possibleActions.get(action.getIdentifier());
                if(wrappersForId == null) {
                    throw new RuntimeException("A DocumentViewer returned an external action (" + action.getName() +
                            ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()");
                }
                viewerSubMenu.add(((GeneiousAction) wrappersForId.get(0)).asMenuItem());
            }
        }
        // A disabled placeholder keeps the Viewer menu from opening empty.
        if(viewerSubMenu.getItemCount() == 0) {
            JMenuItem noActionsMenuItem = new JMenuItem("Current viewers have no actions");
            noActionsMenuItem.setEnabled(false);
            viewerSubMenu.add(noActionsMenuItem);
        }

    documentFrameMenuBar.add(fileSubMenu);
    documentFrameMenuBar.add(editSubMenu);
    documentFrameMenuBar.add(helpSubMenu);
    documentFrameMenuBar.add(viewerSubMenu);

    iSeekDocumentFrame.setJMenuBar(documentFrameMenuBar);
}
    public GeneiousActionToolbar getToolBar() {
        return this.toolBar;
    }

    /**
     * Returns null while the stored component is not showing, so actions are refreshed with no
     * target instead of a hidden one.
     */
    public JComponent getMenuTargetComponent() {
        if (!focusOwner.isShowing())
            return null;
        return focusOwner;
    }

    /**
     * Must run on the event dispatch thread. It refreshes the standard actions against the current
     * target, then rebinds the viewer external action wrappers.
     */
    public void refreshMenu() {
        Utils.assertIsDispatchThread();
        standardActions.refreshStandardActions(this.getMenuTargetComponent());
        refreshViewerExternalActions();
    }

    public void visibleViewerChanged() {
        refreshMenu();
    }

    /**
     * Finds the document panel of the focused window. For the main frame this is the selected
     * database service panel's document panel; for a document frame it is the frame's own panel.
     * Any other window or service panel returns before anything is changed, so the wrappers keep
     * their previous bindings.
     */
    @SuppressWarnings("unchecked")
    private void refreshViewerExternalActions() {
        final DefaultDocumentPanel panel;
        final Window windowHasFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if(windowHasFocus instanceof ISeekFrame) {
            ServicePanel servicePanel = ServiceManager.getServiceView().getSelectedServicePanel();
            if(servicePanel instanceof DatabaseServicePanel) {
                DatabaseServicePanel databasePanel = (DatabaseServicePanel)servicePanel;
                panel = databasePanel.getDocumentTablePanel().getDocumentPanel();
            } else {
                return;
            }
        } else if(windowHasFocus instanceof ISeekDocumentFrame) {
            ISeekDocumentFrame docFrame = (ISeekDocumentFrame) windowHasFocus;
            panel = docFrame.getDocumentPanel();
        } else {
            return;
        }
        // Building this map also clears every wrapper's internal action. A wrapper whose id no
        // current viewer offers therefore stays unbound after this pass.
        Map<String,List<GeneiousActionWrapper>> possibleActions = getActionWrappersById();

        List<DocumentViewerWrapper> wrappers = panel.getViewerWrappersWithSelectedFirst();
        // With viewers [A selected, B], the reversed order processes B first and A last. An action
        // id offered by both viewers is therefore set to A's action last.
        Collections.reverse(wrappers); // This is because each action will select its viewer and leave it selected at the end

        for(final DocumentViewerWrapper wrapper : wrappers) {
            ActionProvider provider = wrapper.getActionProvider();
            if(provider == null) { // FIXME: When can this be null?
                continue;
            }
            List<GeneiousAction> actions = provider.getExternalActions();
            for(GeneiousAction action : actions) {
                List<GeneiousActionWrapper> wrappersForId = possibleActions.get(action.getIdentifier());
                if(wrappersForId == null) {
                    String message = "A DocumentViewer returned an external action (" + action.getName() +
                            ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()";
                    // A missing id is tolerated only for generator ids recorded in
                    // annotationGeneratorAdded. Any other unknown id throws.
                    if(annotationGeneratorUniqueIdsThatHaveEverExisted.contains(action.getIdentifier())) {
                        Logs.info("This should only happen if you disabled a plugin while the sequence viewer was showing: " + message);
                    } else {
                        throw new RuntimeException(message);
                    }
                } else {
                    for(GeneiousActionWrapper wrapperForId : wrappersForId) {
                        // Every wrapper that shares this id gets the same action, together with a
                        // runnable that brings the providing viewer's tab to the front.
                        wrapperForId.setInternalAction(action, new Runnable() {
                            public void run() {
                                panel.selectTabComponent(wrapper);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Only grows: annotationGeneratorAdded adds ids, and nothing here ever removes them.
     */
    private Set<String> annotationGeneratorUniqueIdsThatHaveEverExisted = new HashSet<String>();

    /**
     * Groups every viewer and annotation generator wrapper by action id. Several factories can
     * offer the same id, so each id maps to a list.
     */
    private Map<String,List<GeneiousActionWrapper>> getActionWrappersById() {
        Map<String,List<GeneiousActionWrapper>> possibleActions = new HashMap<String, List<GeneiousActionWrapper>>();
        for(List<GeneiousActionWrapper> wrappers : viewerExternalWrapperActions.values()) {
            addActionWrapperToMap(possibleActions, wrappers);
        }
        addActionWrapperToMap(possibleActions, annotationGeneratorWrapperActions.values());
        return possibleActions;
    }

    private static void addActionWrapperToMap(Map<String, List<GeneiousActionWrapper>> possibleActions,
                                              Collection<GeneiousActionWrapper> wrappers) {
        for(GeneiousActionWrapper wrapper : wrappers) {
            // Unbinds the wrapper as it is indexed, so the caller starts from wrappers with no
            // internal action.
            wrapper.setInternalAction(null, null);
            String id = ((GeneiousAction) wrapper).getIdentifier();
            // Creates the list the first time an id is seen, so the add below never hits null.
            if(possibleActions.get(id) == null) {
                possibleActions.put(id, new ArrayList<GeneiousActionWrapper>());
            }
            possibleActions.get(id).add(wrapper);
        }
    }


    private void addServiceActions(Service service) {
        List<GeneiousAction> actions = getServiceActions(service);
        if(actions == null) return;
        // The stored copy is what removeServiceActions and serviceSelected use later, even if the
        // service's own lists change.
        actionStorage.addServiceActions(service, new ArrayList<GeneiousAction>(actions)); // stores a copy of the actions list
        for (final GeneiousAction action : actions) {
            // addToTable is false, so service actions never enter tablePopupActions through this
            // path.
            addAction(action, true, false, null);
        }
    }

    /**
     * gets a list of all the actions for a service
     * @param service the service to get actions with
     * @return a list of the actions for the service
     */
    private List<GeneiousAction> getServiceActions(Service service) {
        // Returns the selected-only actions followed by the always-enabled ones, after marking
        // each group in actionStorage. A service returning null for either list causes an
        // exception, as does a wrapper with no internal service.
        GeneiousService enabledInternalService = service.getInternalService();
        if (enabledInternalService != null) {
            List<GeneiousAction> actions = enabledInternalService.getActionsEnabledWhenServiceSelected();
            if(actions == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsEnabledWhenServiceSelected(). Use Collections.emptyList() instead");
            }
            // Copies the list so the addAll below changes this copy, not the list the service
            // returned.
            actions = new ArrayList<GeneiousAction>(actions);
            for(GeneiousAction action : actions) {
                actionStorage.setNotAlwaysEnabled(action);
            }
            List<GeneiousAction> alwaysEnabledActions = enabledInternalService.getActionsAlwaysEnabled();
            if(alwaysEnabledActions == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsAlwaysEnabled(). Use Collections.emptyList() instead");
            }
            for(GeneiousAction action : alwaysEnabledActions) {
                actionStorage.setAlwaysEnabled(action);
            }
            actions.addAll(alwaysEnabledActions);
            return actions;
        } else
            throw new IllegalArgumentException("ServiceWrapper has no internal service!!!\nwhen getting service actions for menu");
    }




    @SuppressWarnings("unchecked")
    void addAction(GeneiousAction a)
    {
        // Allows a shortcut, adds the action to the table popup when it belongs there, and gives
        // no mnemonic.
        addAction(a, true, true, null);
    }
    /**
     * An action whose options name parent options is not placed alone: it becomes one child of a
     * SubMenu for those options. The old SubMenu is removed and a new one is built from the old
     * children plus this one, and that SubMenu is what goes to the table, toolbar and menu below.
     */
    @SuppressWarnings("unchecked")
    void addAction(GeneiousAction a, boolean canHaveShortcut, boolean addToTable, Character mnemonic)
    {
        if(!(a instanceof GeneiousAction.SubMenu)
                && !(a instanceof GeneiousAction.Divider)
                && canHaveShortcut) {
            actionOptionsThatCanHaveAShortcut.put(a.getIdentifier(), a.getOptions());
        }
        GeneiousActionOptions popupOptions = a.getOptions().getParentOptions();
        if(popupOptions != null) {
            // The child is copied with its location cleared. The copy still performs the original
            // action, and its main-menu placement is left out.
            if(a.getMainMenuLocation() != MainMenu.NotPresent) {
                // the sub menu gets a copy of the action that is not placed in a main menu
                final GeneiousAction originalAction = a;
                a = new GeneiousAction(originalAction) {
                    public void actionPerformed(ActionEvent e) {
                        originalAction.actionPerformed(e);
                    }
                }.setMainMenuLocation(MainMenu.NotPresent);
            }
            addMenuItem(a, mnemonic);
            // It's a sub menu, so we need to add this action to the sub menu.
            GeneiousAction.SubMenu submenu = parentPopupActions.get(popupOptions);
            List<GeneiousAction> subMenuActions = new ArrayList<GeneiousAction>();
            subMenuActions.add(a);
            // Rebuilding removes the old SubMenu from the menus, the toolbar and the table list
            // before its children are merged into the new one.
            if(submenu != null) {
                removeAction(submenu);
                tablePopupActions.remove(submenu);
                subMenuActions.addAll(submenu.getSubMenuActions());
            }else {
                // only add the dividers if we are adding the first item to the submenu
                for (Double divPos : popupOptions.getSubmenuDividerPositions()) {
                    subMenuActions.add(new GeneiousAction.Divider().setInPopupMenu(true, divPos));
                }
            }

                // Orders the children for the popup. The new SubMenu replaces the entry in
                // parentPopupActions, and a now refers to it for the steps below.
                subMenuActions = GeneiousAction.getActionsInPopupMenuOrder(subMenuActions);
                a = new GeneiousAction.SubMenu(popupOptions, subMenuActions);
                parentPopupActions.put(popupOptions, (GeneiousAction.SubMenu) a);

        }
        // A false addToTable keeps the action out of tablePopupActions even when it belongs in a
        // popup.
        if(a.isInPopupMenu() && addToTable)
        {
            tablePopupActions.add(a);
        }
        // Actions with a 24-pixel icon also go to the toolbar, even when they are not flagged for
        // the main toolbar.
        if(a.getIcon24() != null || a.isInMainToolbar())
        {
            addToolBarAction(a);
        }

        addMenuItem(a, mnemonic);
    }



    private void addMenuItem(final GeneiousAction a, final Character mnemonic)
    {
        ThreadUtilities.invokeNowOrWait(new Runnable(){
           public void run(){
               JComponent jc = actionStorage.addToMenu(a, mnemonic);
               // A null component means actionStorage made no menu entry for this action, so
               // nothing is placed and no position is recorded.
               if(jc == null)
               {
                   return;
               }
               if(a.getDescription() != null && !a.getDescription().equals(""))
               {
                   jc.setToolTipText(a.getDescription());
               }
               MainMenu menuLocation = a.getMainMenuLocation();
               if(menuLocation == MainMenu.NotPresent)
               {
                   menuLocation = MainMenu.File;
               }
               ArrayList<Double> menuPosition = menuPositions.get(menuLocation);
               // -1 makes the menu add call below append the item at the end.
               int addAt = -1;


               double pos = a.getOptions().getMainMenuPosition();
               GMenu menuRef = menuNames.get(menuLocation);
               if(menuRef == null) throw new NullPointerException("no such menu");
               if(a.getName() == null) throw new NullPointerException("action has no name");
               // Finds the first index whose recorded position is greater than the new one, or
               // equal with an item name that sorts after the new name, ignoring case. For
               // example, with positions [0.1, 0.5, 0.78, 0.79] and a new action "Copy" at 0.5,
               // where item 1 reads "Paste": index 1 is equal and "Copy" sorts first, so addAt is
               // 1. The scan also stops at the menu's item count.
               for(int i = 0; i < menuPosition.size() && i < menuRef.getItemCount(); i++)
               {
                   Double test = menuPosition.get(i);
                   if(test > pos)
                   {
                       addAt = i;
                       break;
                   }
                   else if(test == pos)
                   {
                       JMenuItem menuItem = menuRef.getItem(i);
                       // getItem returns null for a component that is not a menu item, such as a
                       // separator. Such entries are compared by the name "Divider".
                       String comp = menuItem == null ? "Divider" : menuItem.getText();
                       if(a.getName().compareToIgnoreCase(comp) < 0)
                       {
                           addAt = i;
                           break;
                       }
                   }
               }
               switch(menuLocation) {
                   case View: viewMenu.add(jc, addAt); break;
                   case File: fileMenu.add(jc, addAt); break;
                   case Edit: editMenu.add(jc, addAt); break;
                   case Tools: toolsMenu.add(jc, addAt); break;
                   case Sequence: sequenceMenu.add(jc, addAt); break;
                   case Import: importMenu.add(jc, addAt); break;
                   case Export: exportMenu.add(jc, addAt); break;
                   case Help: helpMenu.add(jc, addAt); break;
                   case Pro: proMenu.add(jc, addAt); break;
                   // Collaboration and Grid start hidden. They become visible the first time a
                   // non-divider item is added to them.
                   case Collaboration: 
                       collaborationMenu.add(jc, addAt);
                       if(!(a instanceof GeneiousAction.Divider))
                       {
                           collaborationMenu.setVisible(true);
                           collaborationMenuVisible = true;
                       }
                       break;
                   case Grid: 
                       gridMenu.add(jc, addAt);
                       if(!(a instanceof GeneiousAction.Divider))
                       {
                           gridMenu.setVisible(true);
                           gridMenuVisible = true;
                       }
                       break;
               }
               // The position is recorded after the item is inserted, and the list is sorted
               // again, so it stays in step with the menu's items.
               menuPosition.add(a.getOptions().getMainMenuPosition());
               Collections.sort(menuPosition);
               // Adds a divider at 0.49 when the first Sequence item above 0.49 arrives. For
               // example, positions [0.2] plus a new 0.6 sort to [0.2, 0.6]; the second-largest
               // value 0.2 is below 0.49, so the divider is added and the list becomes [0.2, 0.49,
               // 0.6]. A later 0.7 finds 0.6 as second-largest and adds nothing. The divider
               // itself sits at exactly 0.49, so it cannot trigger this again.
               if(menuLocation == MainMenu.Sequence && pos > 0.49 && (menuPosition.size() == 1 || menuPosition.get(menuPosition.size() - 2) < 0.49)){
                     addAction(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Sequence, 0.49));
               }
               if(a instanceof NordedexAction) {
               }

           }
        });
    }
    
    private String menuHelpText;
    
    /**
     * HelpIconRunnable sets the disabled-action message here after the hover delay, and
     * HelpIconListener clears it with null when the pointer exits.
     */
    final void setMenuHelpText(String s)
    {
        menuHelpText = s;
    }

    /**
     * Only actions for which actionStorage returns a button reach the toolbar. isInMainToolbar is
     * passed on to decide how the button is added.
     */
    private void addToolBarAction(final GeneiousAction a)
    {  
        ThreadUtilities.invokeNowOrLater(new Runnable(){
           public void run(){
               AbstractButton tbc = actionStorage.addToToolbar(a);
               if(tbc != null)
               {
                   toolBar.addButton(tbc, a.isInMainToolbar());
                   toolBar.revalidate();
               }
           }
        });
    }

    /**
     * For a SubMenu child, the SubMenu is rebuilt without it. If only dividers would remain, the
     * whole SubMenu is removed instead. The matching menu component, position entry and toolbar
     * button are then dropped, and Collaboration or Grid is hidden once it has no menu items left.
     */
    private void removeAction(final GeneiousAction a) {
        ThreadUtilities.invokeNowOrLater(new Runnable(){
            public void run() {
                GeneiousAction remove = a;
                GeneiousActionOptions popupOptions = a.getOptions().getParentOptions();
                if(popupOptions != null) { // we need to remove that from the submenu and create a new submenu without it
                    GeneiousAction.SubMenu submenu = parentPopupActions.get(popupOptions);
                    // Expects a SubMenu to be registered for these parent options. The entry is
                    // removed before the rebuild decides whether to replace it.
                    List<GeneiousAction> subMenuActions = new ArrayList<GeneiousAction>(submenu.getSubMenuActions());
                    subMenuActions.remove(a);
                    parentPopupActions.remove(popupOptions);
                    if(popupOptions.isInPopupMenu()) {
                        tablePopupActions.remove(a);
                    }
                    boolean foundActions = false;
                    for(GeneiousAction a : subMenuActions) {
                        if(!(a instanceof GeneiousAction.Divider))
                        {
                            foundActions = true;
                            break;
                        }
                    }
                    // The replacement SubMenu goes in through addAction, which puts it back into
                    // the menus and the toolbar, and into the table when it belongs there.
                    if(foundActions)
                    { // remove the old parent submenu and create a new one
                        removeAction(submenu);
                        submenu = new GeneiousAction.SubMenu(popupOptions, subMenuActions);
                        parentPopupActions.put(popupOptions, submenu);
                        if(popupOptions.isInPopupMenu()) {
                            tablePopupActions.add(a);
                        }
                        addAction(submenu);
                        return;
                    }
                    // Only dividers remain, so the SubMenu itself becomes the item removed below.
                    remove = submenu; // we'll remove the entire submenu

                }

                JComponent element = actionStorage.removeFromMenu(remove);
                if(element != null)
                {
                    menuNames.get(remove.getMainMenuLocation()).remove(element);
                    if(remove.getMainMenuLocation() == MainMenu.Collaboration)
                    {
                        hideMenuIfEmpty(collaborationMenu);
                    }
                    else if(remove.getMainMenuLocation() == MainMenu.Grid)
                    {
                        hideMenuIfEmpty(gridMenu);
                    }
                    // Removing by a boxed Double drops a single entry equal to this position,
                    // keeping the list's length in step with the menu.
                    menuPositions.get(remove.getMainMenuLocation()).remove(remove.getOptions().getMainMenuPosition());
                }
                AbstractButton tbc = actionStorage.removeFromToolbar(remove);
                if(tbc != null)
                {
                    toolBar.removeAction(remove);
                }
            }
        });
    }

    /**
     * getItem returns null for separators and other non-menu-item components. A menu holding only
     * dividers is therefore treated as empty and hidden.
     */
    private static void hideMenuIfEmpty(JMenu menu) {
        boolean isEmpty = true;
        for(int j = 0; j < menu.getItemCount(); j++) {
            JMenuItem mi = menu.getItem(j);
            if(mi != null) {
                isEmpty = false;
                break;
            }
        }
        if(isEmpty) {
            menu.setVisible(false);
        }
    }

    /**
     * Uses the list stored by addServiceActions. A service that was never added returns null, and
     * nothing is removed.
     */
    private void removeServiceActions(Service service) {
        List<GeneiousAction> actions = actionStorage.getServiceActions(service);
        if(actions == null) return;
        for(GeneiousAction a : actions) removeAction(a);
    }

    /**
     * Enables every stored action of the service, including the selected-only ones. An unknown
     * service is ignored.
     */
    public void serviceSelected(Service service) {
        List<GeneiousAction> actions = actionStorage.getServiceActions(service);
        if(actions == null) return;
        for (GeneiousAction action : actions) {
            actionStorage.enableAction(action);
        }
    }

    /**
     * Disables the actions that are enabled only while their service is selected. Always-enabled
     * actions keep their state.
     */
    public void serviceUnselected() {
        actionStorage.disableServiceSelectedOnlyActions();
    }

    /**
     * Returns the live list, so changes made by addAction and removeAction show up in any list a
     * caller kept.
     */
    public List<GeneiousAction> getTablePopupActions() {
        return tablePopupActions;
    }
    /**
     * Collects the service's popup actions, always-enabled ones first and then selected-only ones,
     * keeping each list's order. The assert only checks for a null list when assertions are
     * enabled.
     */
    public static List<GeneiousAction> getPopupActions(GeneiousService service) {
        List<GeneiousAction> popupactions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> actions =  new ArrayList<GeneiousAction>(service.getActionsAlwaysEnabled());
        List<GeneiousAction> a = service.getActionsEnabledWhenServiceSelected();
        assert a != null;
        actions.addAll(a);
        if(actions.size() == 0)
        {
            return popupactions;
        }
        
        for(GeneiousAction action : actions)
        {
            if(action.isInPopupMenu())
            {
                popupactions.add(action);
            }
        }
        return popupactions;
        
    }
    
    /**
     * A blank 16x16 icon, the same size as the 16-pixel help icon. HelpIconListener sets it when
     * the pointer leaves an item whose action has no small icon.
     */
    final static Icon EMPTY_ICON = new Icon() {
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        public int getIconWidth() {
            return 16;
        }

        public int getIconHeight() {
            return 16;
        }
    };
    
    /**
     * Builds the HTML help shown for a disabled action, with a fixed fallback text when no help is
     * given. For example, "Align..." with no help text gives "<html>Align cannot be performed on
     * the selected documents.<br><br><b>Help:</b><br><br>No help available for this
     * operation</html>". The action name must not be null, and only a trailing "..." is removed.
     */
    static String getDisabledMessage(String actionName , String helpText)
    {

        String message = helpText;
        if(message == null)
        {
            message = "No help available for this operation";
        }
        if(actionName.endsWith("..."))
        {
            actionName = actionName.substring(0, actionName.length() - 3);
        }
        return "<html>" + actionName + " cannot be performed on the selected "
                + "documents.<br><br><b>Help:</b><br><br>" + message + "</html>";

    }
}
