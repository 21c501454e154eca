/*
 * Builds the main window's menu bar and toolbar from GeneiousAction objects, and a separate menu
 * bar for each document frame. Actions arrive through addAction and addActionWithOptions, called
 * from the hook and service listeners; there child actions are folded into submenus, popup and
 * toolbar entries are recorded, and placeInMenu inserts each item at its main-menu position.
 * menuPositions is kept sorted and index-aligned with each menu's items, and the insertion logic
 * depends on that alignment. Viewer and annotation actions are registered as InternalActionTarget
 * wrappers, which refreshViewerActions points at the live actions of the viewers in the focused
 * panel, but only while the shared ViewerActionLock write lock can be taken. The constructor only
 * builds the menus and listeners; mainFrameInit must run afterwards to fill the menu bar, track
 * focus and register the standard actions.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceSelectionListener;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.ConfirmationDialogs;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.utilities.DelayedTasks;
import com.nordedex.utilities.EdtUtilities;
import unnamed.DebugLog;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Provides and manages all menu items and toolbar items in iSeek. Provides access to all items in the toolbar and menus, as well
 * as a menu bar for iSeekDocumentFrames.
 */
public class ISeekMenuManager implements ServiceSelectionListener, ActionMenuRegistry.Host {

    /**
     * Created in the constructor after all menus and maps exist; it receives viewer wrappers for
     * the main frame and has its action states updated from the current menu target on every
     * refreshMenu.
     */
    private GlobalActions standardActions;

    /**
     * The last focused component that was showing, focusable, and not a button or root pane. It
     * starts as fileMenu, so it is never null, and refreshViewerActions uses it to find the
     * enclosing viewers panel.
     */
    private JComponent menuTarget = null;

    /**
     * Per-user preferences node for this package, handed to the toolbar in the constructor.
     */
    private Preferences preferences = Preferences.userNodeForPackage(ISeekMenuManager.class);
    private JMenuBar menuBar;
    private GeneiousActionToolbar toolBar;

    //This class manages and registers all actions and buttons, whether they are in the menus or toolbar.
    private ActionMenuRegistry actionRegistry;
    //Main Menus

    private GMenu fileMenu;
    private GMenu importMenu;
    private GMenu exportMenu;
    private GMenu editMenu;
    private GMenu viewMenu;
    private GMenu toolsMenu;
    private GMenu sequenceMenu;
    private GMenu annotateMenu;
    private GMenu gridMenu;
    private GMenu collaborationMenu;
    private GMenu proMenu;
    private GMenu helpMenu;
    /**
     * Grid and Collaboration stay hidden until a non-divider item is placed in them; mainFrameInit
     * applies these flags, so items placed before initialisation still make their menu visible.
     */
    private boolean collaborationMenuVisible = false;
    private boolean gridMenuVisible = false;

    /**
     * Maps each menu to a string of the letters already used as mnemonics in it. This is necessary when picking mnemonics, to
     * correctly pick letters not already used. The letters are stored lowercased.
     */
    private Map<GMenu, String> mnemonicsByMenu = new HashMap<GMenu, String>();

    /**
     * For each main menu, the sorted main-menu positions of the items placed in it, where entry i
     * is meant to match item i of the menu. For example, File holds 0.78 and 0.79 for the Import
     * and Export submenus. placeInMenu reads this list to pick an insertion index, then appends
     * and re-sorts it; removeAction deletes one matching value.
     */
    private Map<GeneiousActionOptions.MainMenu, ArrayList<Double>> menuPositions = new HashMap<GeneiousActionOptions.MainMenu, ArrayList<Double>>();
    /**
     * The submenu currently built for each parent option. It is replaced by a new SubMenu whenever
     * a child is added or removed.
     */
    private Map<GeneiousActionOptions, GeneiousAction.SubMenu> subMenus = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();

    // TODO: we shouldn't need both of these maps
    Map<DocumentViewerFactory, List<InternalActionTarget>> viewerActions = new HashMap<DocumentViewerFactory, List<InternalActionTarget>>();
    /**
     * Holds one target per annotation generator; collectActionsById indexes these together with
     * the per-factory lists in viewerActions.
     */
    Map<SequenceAnnotationGenerator, InternalActionTarget> annotationActions = new HashMap<SequenceAnnotationGenerator, InternalActionTarget>();

    // A map of all possible action options (whether the action is currently active or not)
    // There can be only a single action per identifier.
    private Map<String, GeneiousActionOptions> actionOptionsById = new HashMap<String, GeneiousActionOptions>();

    /**
     * Supplies the selected service panel, which the focus listener repaints on a focus change.
     */
    private MainFrameHelper mainFrameHelper;
    /**
     * A 16 by 16 icon whose paint method draws nothing.
     */
    private static final Icon blankIcon =  new Icon() {
        @Override
        public void paintIcon(Component component, Graphics graphics, int i, int i1) {
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    };
    /**
     * Pro-only split actions placed at View positions 0.55 and 0.56, so Left/Right sorts just
     * before Top/Bottom; assignDocumentFrameMenuBar binds them to one frame's document panel.
     */
    public static final GeneiousActionOptions SPLIT_HORIZONTAL_ACTION_OPTIONS = new GeneiousActionOptions("Split Viewer Left/Right", null, IconUtilities.getIcons("splitHorizontal16.png")).
            setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.55);
    public static final GeneiousActionOptions SPLIT_VERTICAL_ACTION_OPTIONS = new GeneiousActionOptions("Split Viewer Top/Bottom", null, IconUtilities.getIcons("splitVertical16.png")).
            setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.56);

    /**
     * Static and shared with MenuHookListener.onGeneratorAdded, which registers a reader on it.
     * While any reader is registered, refreshActionsWhenUnlocked keeps deferring the viewer-action
     * refresh.
     */
    static final ViewerActionLock viewerLock = new ViewerActionLock();

    /**
     * Returns a new list of every recorded option. There is one per identifier, because a later
     * registration with the same identifier replaces the earlier one in actionOptionsById.
     */
    public List<GeneiousActionOptions> getActionOptionsThatCanHaveAShortcut() {
        return new ArrayList<GeneiousActionOptions>(actionOptionsById.values());
    }

    /**
     * Added to every main menu in mainFrameInit; each of its three handlers has an empty body.
     */
    final private MenuListener menuListener = new MenuListener() {
        public void menuSelected(MenuEvent e) {
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    };

    /**
     * NotPresent maps to fileMenu, so looking up any MainMenu value returns a menu.
     */
    private Map<GeneiousActionOptions.MainMenu, GMenu> menusByLocation = new HashMap<GeneiousActionOptions.MainMenu, GMenu>();
    /**
     * Actions shown in the document table popup. getTablePopupActions returns this list itself,
     * not a copy.
     */
    private List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>();

    /**
     * A single Runnable reused by refreshMenuSoon, so each deferred refresh is handed the same
     * task object.
     */
    private Runnable refreshMenuTask = new Runnable() {

        @Override
        public void run() {
            refreshMenu();
        }
    };

    /**
     * Creates every menu and the lookup maps, then registers the hook, viewer, service and
     * shortcut listeners; the menus are not attached to the menu bar until mainFrameInit.
     */
    public ISeekMenuManager(MainFrameHelper mainFrameHelper, GlobalActions.HelpHandler helpHandler) {
        this.mainFrameHelper = mainFrameHelper;
        menuBar = new JMenuBar();
        toolBar = new GeneiousActionToolbar(preferences, true, true);
        actionRegistry = new ActionMenuRegistry(this);
        fileMenu = new GMenu("File");
        importMenu = new GMenu("Import");
        exportMenu = new GMenu("Export");
        editMenu = new GMenu("Edit");
        viewMenu = new GMenu("View");
        toolsMenu = new GMenu("Tools");
        sequenceMenu = new GMenu("Sequence");
        annotateMenu = new GMenu("Annotate & Predict");
        gridMenu = new GMenu("Grid");
        collaborationMenu = new GMenu("Collaboration");
        proMenu = new GMenu(ApplicationInfo.getProMenuName());
        helpMenu = new GMenu("Help");
        // Gives menuTarget a non-null start, because getMenuTargetComponent and
        // refreshViewerActions dereference it before any focus event arrives.
        menuTarget = fileMenu;
        // Every menu starts with an empty string of used letters, so reserveMnemonic and
        // createMnemonic can append to it.
        mnemonicsByMenu.put(importMenu, "");
        mnemonicsByMenu.put(exportMenu, "");
        mnemonicsByMenu.put(fileMenu, "");
        mnemonicsByMenu.put(editMenu, "");
        mnemonicsByMenu.put(toolsMenu, "");
        mnemonicsByMenu.put(helpMenu, "");
        mnemonicsByMenu.put(collaborationMenu, "");
        mnemonicsByMenu.put(gridMenu, "");
        mnemonicsByMenu.put(proMenu, "");
        mnemonicsByMenu.put(viewMenu, "");
        mnemonicsByMenu.put(sequenceMenu, "");
        mnemonicsByMenu.put(annotateMenu, "");

        menusByLocation.put(GeneiousActionOptions.MainMenu.File, fileMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.Edit, editMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.Tools, toolsMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.Help, helpMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.Import, importMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.Export, exportMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.Collaboration, collaborationMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.Pro, proMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.View, viewMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.Sequence, sequenceMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.Grid, gridMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.NotPresent, fileMenu);
        menusByLocation.put(GeneiousActionOptions.MainMenu.AnnotateAndPredict, annotateMenu);


        // Every MainMenu value, NotPresent included, gets an empty list, so placeInMenu and
        // removeAction can fetch it without a null check.
        for (GeneiousActionOptions.MainMenu menu : GeneiousActionOptions.MainMenu.values())
        {
            menuPositions.put(menu, new ArrayList<Double>());
        }
        // GlobalActions is given this manager and the help handler; it is created only after the
        // menus and maps above are ready.
        standardActions = new GlobalActions(this, mainFrameHelper, helpHandler);
        // Plain actions, viewer factories and annotation generators reported by the hook registry
        // reach this manager through MenuHookListener.
        HookRegistry.registerListener(new MenuHookListener(this));
        ConfirmationDialogs.addViewerListener(new ConfirmationDialogs.ViewerListener()
        {
            @Override
            public void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> map, ConfirmationDialogs.ViewerLocation location) {
                // Only viewer changes in the main frame update the standard actions; changes in
                // document frames are ignored here.
                if(location == ConfirmationDialogs.ViewerLocation.MAIN_FRAME)
                {
                    standardActions.setViewerWrappers(map);
                }
            }
        });
        //Adds and removes the menu actions of services as they are reported.
        SelectableService.listeners.addServiceListener(new ServiceSetupOwner(this));

        // When a user rebinds an action's shortcut, the accelerator of its registered menu item is
        // updated straight away; identifiers with no menu item are ignored.
        GeneiousActionOptions.addShortcutChangeListener(new GeneiousActionOptions.ShortcutChangeListener() {
            public void shortcutChanged(String actionId, KeyStroke newStroke) {
                JMenuItem menuItem = actionRegistry.getMenuItem(actionId);
                if (menuItem != null) {
                    menuItem.setAccelerator(newStroke);
                }
            }
        });


    }

    /**
     * Reserves a letter to be used as a menu mnemonic in the given menu.
     * In the event that a menu needs more than the automatically given multi-mnemonic, e.g. File > HyperFavorites, and
     * it desires that `h` give the hyperFavorites mnemonic, `h` can be reserved to prevent the file menu mnemonic `f`
     * from also being on `H`. This should be called before other mnemonics are set so that the first instance of that
     * mnemonic is always the reserved one. For more than one mnemonic that needs reserving, a string of reserved letters
     * can be input.
     *
     * NOTE: This should be called BEFORE the actions from which mnemonics will be added are added to the menu.
     *
     * @param menu
     * @param mnemonics A non-NULL string of letters to be reserved. It will be lowercased by this method.
     */
    public void reserveMnemonic(GeneiousActionOptions.MainMenu menu, String mnemonics) {
        // Appends the lowercased letters to the menu's used string. For example, reserving "H" on
        // File gives "h", and createMnemonic will then skip h for every later File item.
        GMenu theMenu = menusByLocation.get(menu);
        mnemonicsByMenu.put(theMenu, mnemonicsByMenu.get(theMenu) + mnemonics.toLowerCase());
    }

    /**
     * Attaches the menus to the shared menu bar in display order and gives each one a fixed
     * mnemonic. It then places Import and Export inside File, installs the focus tracker, and
     * registers the standard actions before the first refresh.
     */
    public void mainFrameInit() {
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(toolsMenu);
        menuBar.add(sequenceMenu);
        menuBar.add(annotateMenu);
        menuBar.add(gridMenu);
        menuBar.add(collaborationMenu);
        menuBar.add(helpMenu);
        menuBar.add(proMenu);
        fileMenu.setMnemonic('F');
        editMenu.setMnemonic('E');
        viewMenu.setMnemonic('V');
        toolsMenu.setMnemonic('T');
        sequenceMenu.setMnemonic('S');
        annotateMenu.setMnemonic('A');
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
        annotateMenu.addMenuListener(menuListener);
        gridMenu.addMenuListener(menuListener);
        collaborationMenu.addMenuListener(menuListener);
        helpMenu.addMenuListener(menuListener);
        proMenu.addMenuListener(menuListener);
        // Import and Export are submenus of File, so their mnemonics act inside File.
        importMenu.setMnemonic('i');
        exportMenu.setMnemonic('e');
        fileMenu.add(importMenu);
        // Records the positions of the two submenus added just above, keeping menuPositions
        // aligned with File's items so that later File items sort around them.
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.78);
        fileMenu.add(exportMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.79);
        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.File));

        // Applies the visibility flags, which placeInMenu may already have set for items placed
        // before this call.
        collaborationMenu.setVisible(collaborationMenuVisible);
        gridMenu.setVisible(gridMenuVisible);

        // Tracks keyboard focus so that menuTarget follows the component the user is working in,
        // and schedules a menu refresh on every focus change except a change to the current
        // target.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                Object newFocus = evt.getNewValue();
                if (newFocus == menuTarget) {
                    return;
                }
                // Buttons, root panes and non-focusable components never become the target. A
                // qualifying component becomes the target only if it is showing, but the selected
                // service panel is repainted either way.
                if (newFocus instanceof JComponent && ((JComponent) newFocus).isFocusable() &&
                         !(newFocus instanceof AbstractButton) && !(newFocus instanceof JRootPane)) {
                    JComponent comp = (JComponent) evt.getNewValue();
                    if (comp.isShowing()) {
                        menuTarget = comp;
                    }
                    ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
                    if (panel != null) {
                        panel.repaint();
                    }
                }
                refreshMenuSoon();

                // Focus that lands on the table panel is passed on to its inner document table.
                if(newFocus instanceof DocumentTablePanel){
                    ((DocumentTablePanel)newFocus).getDocumentTable().requestFocusInWindow();
                }

            }
        });

        // Standard actions are registered before the first refreshMenu, so their states can be
        // updated against the initial target.
        standardActions.registerActions();

        refreshMenu();
    }

    /**
     * Dynamically decides which unused letter to use as the mnemonic for the given actionMenuItem, following through the letters
     * of the menu item until it finds one not in the string of used mnemonics. If the search reaches the last letter of the
     * item's text, the item gets no mnemonic.
     *
     * @param menu
     * @param actionMenuItem
     */
    public void createMnemonic(GMenu menu, JComponent actionMenuItem)
    {
        // Only JMenuItem components carry text and a mnemonic, and items with null or empty text
        // are left alone.
        if(!(actionMenuItem instanceof JMenuItem))
            return;
        JMenuItem mnemonicPart = (JMenuItem) actionMenuItem;
        String text = mnemonicPart.getText();
        if(text == null || text.length() == 0)
            return;
        // The first character, lowercased, is tried first.
        char currentMnemonic = text.substring(0, 1).toLowerCase().toCharArray()[0];

        int currentIndex = 1;

        // Spaces, periods and letters already used in this menu are skipped. For example, with "f"
        // used, "File" moves on to 'i' with currentIndex 2, and 2 is less than 4, so 'i' is
        // chosen. For "Ab" with "a" used, the loop ends on 'b' with currentIndex 2, which equals
        // the length, so no mnemonic is set. A one-character text also gets no mnemonic, since
        // currentIndex starts at its length.
        while(currentIndex < mnemonicPart.getText().length() && mnemonicsByMenu.containsKey(menu)
                && (currentMnemonic == ' ' || currentMnemonic == '.' || mnemonicsByMenu.get(menu).contains("" + currentMnemonic)))
        {
            currentMnemonic = mnemonicPart.getText().substring(currentIndex, currentIndex + 1).toLowerCase().toCharArray()[0];
            currentIndex++;
        }

        //If we end up having no mnemonic, we're fine with that
        if(currentIndex == mnemonicPart.getText().length())
            return;

        mnemonicPart.setMnemonic(currentMnemonic);
        // Records the chosen letter so that later items in the same menu avoid it.
        mnemonicsByMenu.put(menu, mnemonicsByMenu.get(menu) + currentMnemonic);
    }

    public GlobalActions getStandardActions() {
        return standardActions;
    }

    /**
     * Returns the live location-to-menu map, not a copy.
     */
    public Map<GeneiousActionOptions.MainMenu, GMenu> getMenuNames()
    {
        return menusByLocation;
    }

    /**
     * Every main frame shares the single menu bar built by mainFrameInit.
     */
    public void assignMainFrameMenuBar(ISeekFrame frame) {
        frame.setJMenuBar(menuBar);
    }

    /**
     * Builds a new menu bar for one document frame. It starts from the standard File, Edit and
     * Help action lists, adds the external actions of the frame's viewers to the menu matching
     * each one's location, and adds View items that split this frame's panel.
     */
    public void assignDocumentFrameMenuBar(final ISeekDocumentFrame documentFrame) {
        JMenuBar menuBar = new JMenuBar();

        List<GeneiousAction> fileActions = standardActions.getFileActions();
        List<GeneiousAction> editFindActions = standardActions.getFindEditActions();
        List<GeneiousAction> helpActions = standardActions.getHelpActions();
        List<GeneiousAction> viewActions;
        List<GeneiousAction> sequenceActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> annotateActions = new ArrayList<GeneiousAction>();
        InputMap inputMap = menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = menuBar.getActionMap();

        // The selected viewer comes first, so when two viewers offer the same identifier, its
        // action is the one kept by actionsUsed.
        List<DocumentViewerWrapper> openViewerWrappers = documentFrame.getDocumentPanel().getViewerWrappersWithSelectedFirst();
        // Besides grouping targets by identifier, this call clears every target's internal action
        // through indexActionsById.
        Map<String, List<InternalActionTarget>> actionsById = collectActionsById();

        Set<String> actionsUsed = new HashSet<String>();
        boolean editDividerAdded = false;
        for (DocumentViewerWrapper wrapper : openViewerWrappers)
        {
            ActionProvider actionProvider = wrapper.getActionProvider();
            if(actionProvider == null)
                continue;
            List<GeneiousAction> externalActions = actionProvider.getExternalActions();
            for (GeneiousAction action : externalActions)
            {
                // Set.add returns false for an identifier already handled, so each identifier is
                // processed once.
                if(!actionsUsed.add(action.getIdentifier()))
                    continue;
                List<InternalActionTarget> viewerTargets = actionsById.get(action.getIdentifier());
                // Any external action a viewer offers must have been declared by its factory's
                // getPossibleExternalActions, which is where the targets in actionsById come from;
                // otherwise building the menu bar fails.
                if(viewerTargets == null)
                    throw new RuntimeException("A DocumentViewer returned an external action (" + action.getName() + ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()");

                // The menu uses the first registered target for the identifier, not the viewer's
                // own action object.
                GeneiousAction viewerAction = (GeneiousAction) viewerTargets.get(0);
                if (viewerAction.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                    switch(viewerAction.getMainMenuLocation())
                    {
                        case File:
                            fileActions.add(viewerAction);
                            break;
                        case Edit:
                            // A single divider is added the first time an Edit action with a
                            // position above 0.4 is met.
                            if(!editDividerAdded && viewerAction.getOptions().getMainMenuPosition() > 0.4)
                            {
                                editDividerAdded = true;
                                editFindActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.4));
                            }
                            editFindActions.add(viewerAction);
                            break;
                        case Help:
                            helpActions.add(viewerAction);
                            break;
                        case Sequence:
                            sequenceActions.add(viewerAction);
                            break;
                        // Every location not handled above, such as View or Tools, goes into the
                        // Annotate & Predict list.
                        default:
                            annotateActions.add(viewerAction);
                    }
                }else if (action.getShortcut() != null) {
                    // An action with no menu location but a shortcut is bound through the menu
                    // bar's WHEN_IN_FOCUSED_WINDOW maps, so the key still fires the target while
                    // this frame has focus.
                    actionMap.put(action.getIdentifier(), viewerAction);
                    inputMap.put(action.getShortcut(), action.getIdentifier());
                }
            }
        }


        // These split actions capture documentFrame, so each frame's menu bar splits only its own
        // panel.
        GeneiousAction splitVertical = new GeneiousAction(SPLIT_VERTICAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                documentFrame.getDocumentPanel().split(true);
            }
        };
        GeneiousAction splitHorizontal = new GeneiousAction(SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                documentFrame.getDocumentPanel().split(false);
            }
        };
        viewActions = Arrays.asList(splitHorizontal, splitVertical);

        addMenu(fileActions, "File", menuBar);
        addMenu(editFindActions, "Edit", menuBar);
        addMenu(viewActions, "View", menuBar);

        // Sequence and Annotate menus appear only when viewers supplied actions for them; their
        // dividers at 0.3 and 0.6 are sorted among those actions by addMenu.
        if(!sequenceActions.isEmpty()) {
            sequenceActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.3));
            addMenu(sequenceActions, "Sequence", menuBar);
        }

        if(!annotateActions.isEmpty()) {
            annotateActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.3));
            annotateActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.6));
            addMenu(annotateActions, "Annotate & Predict", menuBar);
        }

        addMenu(helpActions, "Help", menuBar);

        documentFrame.setJMenuBar(menuBar);
    }

    /**
     * Empty lists produce no menu. Items are added in the order given by
     * getActionsInMainMenuOrder, not in list order.
     */
    private static void addMenu(List<GeneiousAction> actions, String name, JMenuBar menuBar) {
        if(actions.isEmpty())
            return;

        JMenu menu = new JMenu(name);
        for (GeneiousAction action : GeneiousAction.getActionsInMainMenuOrder(actions)) {
            menu.add((Component) action.asMenuItem());
        }
        menuBar.add(menu);
    }

    public GeneiousActionToolbar getToolBar() {
        return toolBar;
    }

    /**
     * Returns null when the last target is no longer showing, for instance after its window has
     * closed.
     */
    public JComponent getMenuTargetComponent() {
        if (!menuTarget.isShowing()) {
            return null;
        }
        return menuTarget;
    }

    /**
     * Must be called on the event thread. It updates the standard actions against the current
     * target, then retargets the viewer actions once the lock allows.
     */
    public void refreshMenu() {
        EdtUtilities.assertEventThread();
        standardActions.updateActionStates(getMenuTargetComponent());
        refreshActionsWhenUnlocked();
    }

    /**
     * Defers the refresh through DelayedTasks with the shared refreshMenuTask; the focus listener
     * uses this form.
     */
    public void refreshMenuSoon() {
        DelayedTasks.runSoon(refreshMenuTask);
    }

    /**
     * Re-assesses the menu in case external actions have changed.
     */
    public void visibleViewerChanged() {
        refreshMenu();
    }

    /**
     * Refreshes the viewer actions once the write lock can be taken, i.e. no readers are registered on the
     * viewer lock. Otherwise the refresh is retried later on the event thread.
     */
    private void refreshActionsWhenUnlocked() {
        // A new key is made for each attempt, and the lock records it as the writer until release.
        final Object key = new Object();
        boolean acquiredLock = viewerLock.tryAcquireWrite(key);
        // While any reader is registered, or a writer holds the lock, the attempt is queued again
        // on the event thread, and this repeats until the lock is granted.
        if (!acquiredLock) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshActionsWhenUnlocked();
                }
            });
        } else {
            // The finally block releases the lock even when refreshViewerActions throws, so later
            // refreshes are not blocked for good.
            try {
                refreshViewerActions();
            } finally {
                viewerLock.releaseWrite(key);
            }
        }
    }

    /**
     * Picks the viewers panel that holds the menu target. Failing that, it uses the selected
     * database panel's viewers when the main frame has focus, or the frame's own panel for a
     * focused document frame. If none is found, it returns without changing any targets.
     */
    private void refreshViewerActions() {
        AbstractViewersPanel panel = AbstractViewersPanel.getDocumentPanelParent(menuTarget);
        if (panel == null) {
            Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(activeWindow instanceof ISeekFrame)
            {
                ServicePanel servicePanel = ServiceManager.getInstance().getSelectedServicePanel();
                if(servicePanel instanceof DatabaseServicePanel)
                {
                    DatabaseServicePanel databasePanel = (DatabaseServicePanel) servicePanel;
                    panel = databasePanel.getDocumentTablePanel().getViewersPanel();
                }

            }else if(activeWindow instanceof ISeekDocumentFrame)
            {
                ISeekDocumentFrame documentFrame = (ISeekDocumentFrame) activeWindow;
                panel = documentFrame.getDocumentPanel();
            }
            if(panel == null) {
                return;
            }

        }
        // Refreshes the panel's focus owner before its viewer wrappers are read.
        panel.refreshFocusOwner();

        final AbstractViewersPanel panel1 = panel;
        // This resets every target's internal action to null, so targets whose identifier no shown
        // viewer offers stay without an action after this refresh.
        Map<String, List<InternalActionTarget>> actionsById = collectActionsById();
        List<DocumentViewerWrapper> allActiveViewers = panel.getViewerWrappersWithSelectedFirst();

        // Viewers are processed with the selected one last, and a later setInternalAction on the
        // same target replaces an earlier one. For viewers [A selected, B], B is applied first and
        // A wins.
        Collections.reverse(allActiveViewers); // So that actions are overridden in the correct order

        for(final DocumentViewerWrapper wrapper : allActiveViewers) {
            ActionProvider actionProvider = wrapper.getActionProvider();
            if(actionProvider == null)
                continue;
            List<GeneiousAction> externalActions = actionProvider.getExternalActions();
            for (GeneiousAction action : externalActions) {
                List<InternalActionTarget> viewerTargets = actionsById.get(action.getIdentifier());
                if(viewerTargets == null) {
                    final String errorMessage = "A DocumentViewer returned an external action (" + action.getName() + ") " +
                            "which was not returned by DocumentViewerFactory.getPossibleExternalActions()";
                    // Identifiers listed in disabledActionIds are only logged and skipped instead
                    // of raising the error.
                    if(disabledActionIds.contains(action.getIdentifier())) {
                        DebugLog.warn("This should only happen if you disabled a plugin while the sequence viewer was showing: " + errorMessage);
                        continue;
                    }

                    throw new RuntimeException(errorMessage);
                }
                for (InternalActionTarget target : viewerTargets)
                {
                    // Each target for the identifier is pointed at this viewer's action, together
                    // with a Runnable that selects the viewer's tab in panel1.
                    target.setInternalAction(action, new Runnable() {
                        public void run() {
                            panel1.selectTabComponent(wrapper);
                        }
                    });
                }
            }
        }
    }

    /**
     * Groups every viewer and annotation target by action identifier. Several factories can
     * declare the same identifier, hence a list per key. Each target's internal action is cleared
     * on the way, so callers start from unbound targets.
     */
    final Map<String, List<InternalActionTarget>> collectActionsById() {
        Map<String, List<InternalActionTarget>> toReturn = new HashMap<String, List<InternalActionTarget>>();
        for(List<InternalActionTarget> viewerActionList : viewerActions.values())
        {
            indexActionsById(toReturn, viewerActionList);
        }
        indexActionsById(toReturn, annotationActions.values());
        return toReturn;
    }

    private static void indexActionsById(Map<String, List<InternalActionTarget>> toReturn, Collection<InternalActionTarget> viewerActionList) {
        for(InternalActionTarget viewerAction : viewerActionList)
        {
            viewerAction.setInternalAction(null, null);
            String actionId = ((GeneiousAction)viewerAction).getIdentifier();
            if(toReturn.get(actionId) == null) {
                toReturn.put(actionId, new ArrayList<InternalActionTarget>());
            }
            toReturn.get(actionId).add(viewerAction);
        }
    }

    /**
     * Registers a copy of the service's action list with the registry, then places each action
     * with haveSeenBefore set and no entry in the table popup list.
     */
    void addServiceActions(SelectableService service) {
        List<GeneiousAction> actions = getServiceActions(service);
        if (actions == null) {
            return;
        }
        actionRegistry.addServiceActions(service, new ArrayList<GeneiousAction>(actions));
        for (GeneiousAction action : actions) {
            addActionWithOptions(action, true, false, null);
        }
    }

    /**
     * Copies the selected-only actions and disables each until the service is selected, and
     * registers each always-enabled action as a replacement. It returns both lists joined,
     * selected-only actions first. Null lists, or a service with no internal GeneiousService,
     * raise an exception.
     */
    private List<GeneiousAction> getServiceActions(SelectableService service) {
        GeneiousService internalService = service.getGeneiousService();
        if (internalService != null) {
            List<GeneiousAction> actions = internalService.getActionsEnabledWhenServiceSelected();

            if (actions == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsEnabledWhenServiceSelected(). Use Collections.emptyList() instead");
            }
            actions = new ArrayList<GeneiousAction>(actions);
            for (GeneiousAction action : actions) {
                actionRegistry.disableAction(action);
            }
            List<GeneiousAction> defaultActions = internalService.getActionsAlwaysEnabled();
            if (defaultActions == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsAlwaysEnabled(). Use Collections.emptyList() instead");
            }
            for (GeneiousAction action : defaultActions) {
                actionRegistry.setReplacementAction(action);
            }
            actions.addAll(defaultActions);
            return actions;
        }
        throw new IllegalArgumentException("ServiceWrapper has no internal service!!!\n"
                +"when getting service actions for menu");
    }

    /**
     * Actions reported by the hook listener are recorded as seen and also go into the table popup
     * list when flagged for the popup menu.
     */
    void addAction(final GeneiousAction action) {
        addActionWithOptions(action, true, true, null);
    }

    /**
     * Records options by identifier for seen actions, except submenus and dividers. An unseen
     * action whose shortcut differs from its default has its override set back to the default. A
     * child of parent options is folded into a rebuilt submenu, and the submenu is placed in its
     * stead; the result then goes to the popup list, the toolbar and the menu.
     */
    void addActionWithOptions(GeneiousAction action, final boolean haveSeenBefore, boolean addToPopupDatabaseMenu, Character mnemonic) {
        if (!(action instanceof GeneiousAction.SubMenu) && !(action instanceof GeneiousAction.Divider)) {
            if (haveSeenBefore) {
                actionOptionsById.put(action.getIdentifier(), action.getOptions());
            }
        }

        if (!haveSeenBefore && action.getShortcut() != action.getOptions().getDefaultShortcut()) {
            action.getOptions().setOverrideShortcut(action.getOptions().getDefaultShortcut());
        }

        // A child whose main-menu location is set is replaced by a forwarding copy with location
        // NotPresent, so the child shows only inside its submenu.
        GeneiousActionOptions parentOptions = action.getOptions().getParentOptions();
        if (parentOptions != null) {
            if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                final GeneiousAction originalAction = action;
                action = new GeneiousAction(originalAction) {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        originalAction.actionPerformed(actionEvent);
                    }
                }.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
            }
            // With location NotPresent, placeInMenu registers the child with the registry but
            // returns before inserting it into a main menu.
            placeInMenu(action, mnemonic);
            GeneiousAction.SubMenu subMenu = subMenus.get(parentOptions);
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(action);
            if (subMenu != null) {
                // The old submenu is taken out of menus, the toolbar and the popup list before its
                // children are merged into the new one.
                removeAction(subMenu);
                popupActions.remove(subMenu);

                actions.addAll(subMenu.getSubMenuActions());
            } else {
                // A brand-new submenu gets popup dividers at the parent's declared divider
                // positions.
                for (Double dividerPopupPosition : parentOptions.getSubmenuDividerPositions()) {
                    actions.add(new GeneiousAction.Divider().setInPopupMenu(true, dividerPopupPosition));
                }
            }
            // Children are kept in popup-menu order, and this new SubMenu carries on through the
            // rest of the method as the action.
            List<GeneiousAction> orderedActions = GeneiousAction.getActionsInPopupMenuOrder(actions);
            subMenu = new GeneiousAction.SubMenu(parentOptions, orderedActions);
            subMenus.put(parentOptions, subMenu);
            action = subMenu;
        }
        // Viewer targets whose identifier is already indexed pass false here, so the popup list
        // gets one entry per identifier.
        if (action.isInPopupMenu() && addToPopupDatabaseMenu) {
            popupActions.add(action);
        }
        // Actions that have a 24-pixel icon, or are flagged for the main toolbar, also get a
        // toolbar button.
        if (action.getIcon24() != null || action.isInMainToolbar()) {
            addToolbarButton(action);
        }
        placeInMenu(action, mnemonic);
    }

    /**
     * Runs on the event thread and waits for completion. The registry creates the menu component;
     * the insertion index then comes from menuPositions, and the position is recorded afterwards.
     */
    private void placeInMenu(final GeneiousAction action, final Character mnemonic) {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                JComponent component = actionRegistry.addToMenu(action, mnemonic);
                if (component == null) {
                    return;
                }
                if (action.getDescription() != null && !action.getDescription().equals("")) {
                    component.setToolTipText(action.getDescription());

                }
                GeneiousActionOptions.MainMenu menuSelected = action.getMainMenuLocation();
                if (menuSelected == GeneiousActionOptions.MainMenu.NotPresent) {
                    return;
                }
                ArrayList<Double> positions = menuPositions.get(menuSelected);
                int index = -1;
                double position = action.getOptions().getMainMenuPosition();
                GMenu menuToAdd = menusByLocation.get(menuSelected);
                if (menuToAdd == null) {
                    throw new NullPointerException("no such menu");
                }
                if (action.getName() == null) {
                    throw new NullPointerException("action has no name");
                }
                //Find the insertion index by menu position, ordering items at equal positions alphabetically
                for (int i = 0; i < positions.size() && i < menuToAdd.getItemCount(); i++) {
                    Double d = positions.get(i);
                    if (d > position) {
                        index = i;
                        break;
                    }
                    if (d == position) {
                        JMenuItem item = menuToAdd.getItem(i);
                        String text;
                        // JMenu.getItem returns null for separators and other non-JMenuItem
                        // entries, so those compare as "Divider".
                        if (item == null) {
                            text = "Divider";
                        } else {
                            text = item.getText();
                        }
                        if (action.getName().compareToIgnoreCase(text) < 0) {
                            index = i;
                            break;
                        }
                    }
                }


                // NotPresent has already returned above, so every remaining location has a case
                // here.
                switch (menuSelected) {
                    case File:
                        fileMenu.add(component, index);
                        break;
                    case Edit:
                        editMenu.add(component, index);
                        break;
                    case Help:
                        helpMenu.add(component, index);
                        break;
                    case Sequence:
                        sequenceMenu.add(component, index);
                        break;
                    case View:
                        viewMenu.add(component, index);
                        break;
                    case Tools:
                        toolsMenu.add(component, index);
                        break;
                    case AnnotateAndPredict:
                        annotateMenu.add(component, index);
                        break;
                    case Import:
                        importMenu.add(component, index);
                        break;
                    case Export:
                        exportMenu.add(component, index);
                        break;
                    case Pro:
                        proMenu.add(component, index);
                        break;
                    case Collaboration:
                        collaborationMenu.add(component, index);
                        // Only a real item makes the Collaboration or Grid menu visible; a divider
                        // alone does not.
                        if (!(action instanceof GeneiousAction.Divider)) {
                            collaborationMenu.setVisible(true);
                            collaborationMenuVisible = true;
                        }
                        break;
                    case Grid:
                        gridMenu.add(component, index);
                        if (!(action instanceof GeneiousAction.Divider)) {
                            gridMenu.setVisible(true);
                            gridMenuVisible = true;
                        }
                        break;
                }
                // Appends the new position and re-sorts, matching the index at which the component
                // was inserted.
                positions.add(action.getOptions().getMainMenuPosition());
                Collections.sort(positions);
                // The first Sequence item above 0.49 adds a divider at 0.49, when it is the only
                // item or the next-highest position is below 0.49. For [0.2, 0.3] plus 0.6, the
                // second-last is 0.3, so the divider is added. The divider's own position, 0.49,
                // is not above 0.49, so it adds no further divider.
                if (menuSelected == GeneiousActionOptions.MainMenu.Sequence && position > 0.49 && (positions.size() == 1 || positions.get(positions.size() - 2) < 0.49)) {
                    addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.49));
                }
                if(action instanceof NordedexAction){
                }
            }
        });


    }

    /**
     * Adds a button only when the registry returns one, and revalidates so the toolbar lays out
     * again.
     */
    private void addToolbarButton(final GeneiousAction action) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                AbstractButton button = actionRegistry.addToolbar(action);
                if (button != null) {
                    toolBar.addButton(button, action.isInMainToolbar());
                    toolBar.revalidate();
                }
            }
        });
    }

    /**
     * For a submenu child, rebuilds the submenu without it. If only dividers would remain, the
     * whole submenu is removed instead. It then removes the component from its menu, button and
     * popup entry, and hides Collaboration or Grid when they become empty.
     */
    final void removeAction(final GeneiousAction action) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {

                GeneiousAction toRemove = action;
                GeneiousActionOptions parentOptions = toRemove.getOptions().getParentOptions();
                if (parentOptions != null) {
                    //This action belongs to a submenu, which has to be rebuilt without it.
                    GeneiousAction.SubMenu subMenu = subMenus.get(parentOptions);
                    // The child list is copied so that the old submenu's own list is not changed.
                    List<GeneiousAction> actions = new ArrayList<GeneiousAction>(subMenu.getSubMenuActions());
                    actions.remove(toRemove);
                    subMenus.remove(parentOptions);
                    if (parentOptions.isInPopupMenu()) {
                        popupActions.remove(toRemove);
                    }
                    boolean allDividers = true;
                    for (GeneiousAction a : actions) {
                        if (!(a instanceof GeneiousAction.Divider)) {
                            allDividers = false;
                            break;
                        }
                    }
                    if (!allDividers) {
                        // The old submenu is removed, and the rebuilt one is added through
                        // addAction so it is placed again at its position.
                        removeAction(subMenu);
                        subMenu = new GeneiousAction.SubMenu(parentOptions, actions);
                        subMenus.put(parentOptions, subMenu);
                        //Now we add the modified subMenu, which has removed the appropriate menu item.
                        addAction(subMenu);
                        return;
                    } else {
                        //We have no menu items left that should be in this submenu, remove the subMenu from every menu it's
                        // allowed to be in, and then let the removal happen below.
                        toRemove = subMenu;
                    }
                }

                // The registry returns a component only if the action was in a menu; the matching
                // position value is then removed so menuPositions stays the same size as the menu.
                JComponent component = actionRegistry.removeFromMenu(toRemove);
                if (component != null) {
                    menusByLocation.get(toRemove.getMainMenuLocation()).remove(component);
                    if(toRemove.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Collaboration)
                    {
                        hideIfEmpty(collaborationMenu);
                    }else if(toRemove.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Grid)
                    {
                        hideIfEmpty(gridMenu);
                    }

                    menuPositions.get(toRemove.getMainMenuLocation()).remove(toRemove.getOptions().getMainMenuPosition());
                }
                AbstractButton button = actionRegistry.removeFromToolbar(toRemove);
                if (button != null) {
                    toolBar.removeAction(toRemove);
                }
                popupActions.remove(toRemove);
            }
        });


    }

    /**
     * Separators come back as null from getItem, so a menu holding only separators counts as empty
     * and is hidden.
     */
    private static void hideIfEmpty(JMenu menu) {
        boolean empty = true;
        for(int i = 0; i < menu.getItemCount(); i++) {
            if(menu.getItem(i) != null) {
                empty = false;
                break;
            }
        }

        if(empty) {
            menu.setVisible(false);
        }
    }

    /**
     * Removes every action the registry recorded for the service; a service with nothing recorded
     * is ignored.
     */
    void removeServiceActions(SelectableService service) {
        List<GeneiousAction> actions = actionRegistry.getServiceActions(service);
        if (actions == null) {
            return;
        }

        for (GeneiousAction action : actions) {
            removeAction(action);
        }
    }

    /**
     * Re-evaluates each registered action of the newly selected service through the registry.
     */
    public void serviceSelected(SelectableService serviceWrapper) {
        List<GeneiousAction> actions = actionRegistry.getServiceActions(serviceWrapper);
        if (actions == null) {
            return;
        }
        for (GeneiousAction action : actions) {
            actionRegistry.refreshAction(action);
        }
    }

    public void serviceUnselected() {
        actionRegistry.disableUnavailableActions();
    }

    public List<GeneiousAction> getTablePopupActions() {
        return popupActions;
    }

    /**
     * Returns the popup-flagged actions of a service, always-enabled ones first; the list is newly
     * built on each call and is empty when the service has no actions.
     */
    public static List<GeneiousAction> getPopupActions(GeneiousService service) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> allActions = new ArrayList<GeneiousAction>(service.getActionsAlwaysEnabled());
        List<GeneiousAction> activeActions = service.getActionsEnabledWhenServiceSelected();
        assert activeActions != null;
        allActions.addAll(activeActions);
        if(allActions.size() == 0)
            return actions;
        for (GeneiousAction action : allActions) {
            if (action.isInPopupMenu()) {
                actions.add(action);
            }
        }
        return actions;
    }

    public MainFrameHelper getMainFrameHelper() {
        return mainFrameHelper;
    }

    /**
     * Main-frame key bindings live in the shared menu bar's WHEN_IN_FOCUSED_WINDOW map.
     */
    public InputMap getInputMap() {
        return menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public ActionMap getActionMap() {
        return menuBar.getActionMap();
    }

    // Identifiers of external actions that may be missing from the registered viewer actions without it being an error
    Set<String> disabledActionIds = new HashSet<String>();

    /**
     * Tracks registered readers and a single writer; the write lock is only granted while no readers are registered.
     */
    static class ViewerActionLock {

        /**
         * Reader keys are plain Objects, so they match by identity and each caller must remove the
         * exact key it added.
         */
        private final Set<Object> readers = new HashSet<Object>();

        private Object writer = null;

        synchronized void addReader(Object key)
        {
            readers.add(key);
        }

        synchronized void removeReader(Object key)
        {
            readers.remove(key);
        }

        /**
         * Grants the write lock only when no reader and no writer is registered; on false, the
         * caller retries later.
         */
        synchronized boolean tryAcquireWrite(Object key) {
            if (readers.isEmpty() && writer == null) {
                writer = key;
                return true;
            } else {
                DebugLog.debug("Failed to get read lock");
                return false;
            }
        }

        /**
         * Clears the writer; the matching-key check runs only when assertions are enabled.
         */
        synchronized void releaseWrite(Object key) {
            assert(writer == key);
            writer = null;
        }
    }
}
