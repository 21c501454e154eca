package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceSelectionHandler;
import com.nordedex.core.services.ServiceMenuHost;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.operations.OperationMessages;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.ServiceTree;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.operations.OperationAction;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.Utils;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.log4j.Logger;
import org.virion.jam.framework.AbstractFrame;

/**
 * Builds and maintains the main-frame menu bar, toolbar and table popup actions, and builds a
 * separate menu bar for each document frame; it also reacts to service selection as a
 * ServiceSelectionHandler.
 */
public class MenuManager implements ServiceSelectionHandler, ServiceMenuHost {
    private static final Logger log = UsageTrackingConstants.getUsageLogger();
    //the component that menu action states are updated against.
    // this is also used to cache the focus owner so that we don't have to continuously update the menu item states -
    // we only do that when we notice the focus owner has changed
    private JComponent focusComponent = null;

    private StandardActions standardActions;

    private JMenuBar menuBar = new JMenuBar();

    private GeneiousActionToolbar toolBar = new GeneiousActionToolbar(Preferences.userNodeForPackage(MenuManager.class), true, true);

    private ActionStorage actionStorage = new ActionStorage(this);

    private GMenu fileMenu = new GMenu("File");
    private GMenu newMenu = new GMenu("New");
    private GMenu importMenu = new GMenu("Import");
    private GMenu exportMenu = new GMenu("Export");
    private GMenu editMenu = new GMenu("Edit");
    private GMenu viewMenu = new GMenu("View");
    private GMenu toolsMenu = new GMenu("Tools");
    private GMenu sequenceMenu = new GMenu("Sequence");
    private GMenu annotateMenu = new GMenu("Annotate & Predict");
    private GMenu gridMenu = new GMenu("Grid");
    private GMenu collaborationMenu = new GMenu("Collaboration");
    private GMenu helpMenu = new GMenu("Help");

    //these are used to control initial visibility.
    private boolean collaborationVisible = false;
    private boolean gridVisible = false;

    /**
     * Holds, per menu, the lower-case characters already used as mnemonics, so createMnemonic and
     * reserveMnemonic can avoid giving two items in one menu the same key.
     */
    private Map<GMenu, String> menuMnemonics = new HashMap<GMenu, String>();
    /**
     * Holds, per main menu, the sorted positions of the items already added, kept in step with the
     * menu's items so a new item's index can be found by position.
     */
    private Map<GeneiousActionOptions.MainMenu, ArrayList<Double>> menuPositions = new HashMap<GeneiousActionOptions.MainMenu, ArrayList<Double>>();
    /**
     * Holds one popup submenu per parent options; it is rebuilt each time a child is added or
     * removed.
     */
    private Map<GeneiousActionOptions, GeneiousAction.SubMenu> popupSubMenus = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();

    /**
     * Holds the wrappers created for each viewer factory's possible external actions;
     * getExternalActionMap groups them by identifier.
     */
    Map<DocumentViewerFactory, List<GeneiousActionWrapper>> viewerActionWrappers = new HashMap<DocumentViewerFactory, List<GeneiousActionWrapper>>();
    Map<SequenceAnnotationGenerator, GeneiousActionWrapper> annotationActionWrappers = new HashMap<SequenceAnnotationGenerator, GeneiousActionWrapper>();
    Map<SequenceAnnotationGenerator, AnnotationGeneratorAction> annotationOperations = new HashMap<SequenceAnnotationGenerator, AnnotationGeneratorAction>();

    //keeps track of the options of actions that have a toolbar name
    private Map<String, GeneiousActionOptions> toolbarActionOptions = new HashMap<String, GeneiousActionOptions>();

    private MainFrameHelper mainFrameHelper;

    public static final GeneiousActionOptions SPLIT_HORIZONTAL_ACTION_OPTIONS = new GeneiousActionOptions(
            "Split Viewer Left/Right",
            null,
            IconUtilities.getIcons("splitHorizontal16.png", "splitHorizontal24.png", "splitHorizontal32.png", "splitHorizontal48.png", "splitHorizontal64.png")
    ).setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.55);
    public static final GeneiousActionOptions SPLIT_VERTICAL_ACTION_OPTIONS = new GeneiousActionOptions(
            "Split Viewer Top/Bottom",
            null,
            IconUtilities.getIcons("splitVertical16.png", "splitVertical24.png", "splitVertical32.png", "splitVertical48.png", "splitVertical64.png")
    ).setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.56);

    /**
     * Shared by every MenuManager and by ActionRegistryListener, so a menu refresh in progress and
     * a generator registration in progress are seen by each other.
     */
    static final AnnotationGeneratorLock annotationLock = new AnnotationGeneratorLock();

    /**
     * Does nothing; mainFrameInit attaches it to every main menu.
     */
    private final MenuListener emptyMenuListener = new MenuListener() {

        @Override
        public void menuSelected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }
    };

    private Map<GeneiousActionOptions.MainMenu, GMenu> menuByLocation = new HashMap<GeneiousActionOptions.MainMenu, GMenu>();

    private List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>();

    /**
     * Kept as one instance, so every refreshMenuSoon call queues the same task with CallSoon.
     */
    private Runnable refreshMenuTask = new Runnable() {
        @Override
        public void run() {
            refreshMenu();
        }
    };

    /**
     * Holds the identifiers of annotation generator actions; an unknown external action with one
     * of these ids only logs a warning in refreshExternalActions instead of throwing.
     */
    Set<String> disabledActionIds = new HashSet<String>();

    /**
     * Returns a new list, so the caller cannot change toolbarActionOptions; only actions with a
     * non-empty toolbar name are in it.
     */
    public List<GeneiousActionOptions> getActionOptionsThatCanHaveAShortcut() {
        return new ArrayList<GeneiousActionOptions>(toolbarActionOptions.values());
    }

    // true for actions that appear in no main menu, category, popup menu or toolbar
    static boolean isUnplaced(GeneiousActionOptions options) {
        return options.getMainMenuLocation() == GeneiousActionOptions.MainMenu.NotPresent &&
                options.getCategory() == GeneiousActionOptions.Category.None &&
                !options.isInPopupMenu() &&
                !options.isInMainToolbar() &&
                (options.getParentOptions() == null || isUnplaced(options.getParentOptions()));
    }

    /**
     * Only registers listeners and fills the lookup maps here; the menus are put into the menu bar
     * later, in mainFrameInit.
     */
    public MenuManager(MainFrameHelper mainFrameHelper, StandardActions.HelpController helpController) {
        this.mainFrameHelper = mainFrameHelper;
        // Starts focusComponent as a non-null value, so getMenuTargetComponent never dereferences
        // null before focus first changes.
        focusComponent = fileMenu;

        //this is a way for us to keep track of which Mnemonics are taken
        menuMnemonics.put(importMenu, "");
        menuMnemonics.put(exportMenu, "");
        menuMnemonics.put(fileMenu, "");
        menuMnemonics.put(newMenu, "");
        menuMnemonics.put(editMenu, "");
        menuMnemonics.put(toolsMenu, "");
        menuMnemonics.put(helpMenu, "");
        menuMnemonics.put(collaborationMenu, "");
        menuMnemonics.put(gridMenu, "");
        menuMnemonics.put(viewMenu, "");
        menuMnemonics.put(sequenceMenu, "");
        menuMnemonics.put(annotateMenu, "");


        menuByLocation.put(GeneiousActionOptions.MainMenu.File, fileMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.New, newMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Edit, editMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Tools, toolsMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Help, helpMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Import, importMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Export, exportMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Collaboration, collaborationMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.View, viewMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Sequence, sequenceMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Grid, gridMenu);
        // NotPresent maps to the File menu, so lookups such as removeActionInternal's
        // menuByLocation.get never return null for actions with no main menu.
        menuByLocation.put(GeneiousActionOptions.MainMenu.NotPresent, fileMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.AnnotateAndPredict, annotateMenu);

        ItemListener itemListner = new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                Object item = e.getItem();
                if (e.getStateChange() == ItemEvent.SELECTED && item instanceof AbstractButton) {
                    log.info("menuBarActivated=" + ((AbstractButton) item).getText());
                }

            }

        };

        // Uses a set because File appears twice in the map, through File and NotPresent; without
        // it the File menu would get the listener twice and log every activation twice.
        for (GMenu gMenu : new HashSet<GMenu>(menuByLocation.values())) {
            gMenu.addItemListener(itemListner);
        }


        // Gives every MainMenu value an empty list, so later calls to menuPositions.get never need
        // a null check.
        for (GeneiousActionOptions.MainMenu menu : GeneiousActionOptions.MainMenu.values())
            menuPositions.put(menu, new ArrayList<Double>());


        standardActions = new StandardActions(this, mainFrameHelper, helpController);
        ListenerRegistry.addListener(new ActionRegistryListener(this));

        ServiceHandle.listeners.addServiceListener(new ServiceSelectionListener(this));

        //now call this when a shortcut is changed
        GeneiousActionOptions.addShortcutChangeListener(new GeneiousActionOptions.ShortcutChangeListener() {
            public void shortcutChanged(String actionId, KeyStroke newShortcut) {
                JMenuItem menuItem = actionStorage.getMenuItem(actionId);
                if (menuItem != null) {
                    menuItem.setAccelerator(newShortcut);
                }
            }

        });

    }

    boolean isCollaborationVisible() {
        return collaborationVisible;
    }

    /**
     * Menus not in menuByLocation give a null key here, and their entry becomes "null" followed by
     * the mnemonic.
     */
    public void reserveMnemonic(GeneiousActionOptions.MainMenu mainMenu, String mnemonic) {
        GMenu menu = menuByLocation.get(mainMenu);
        menuMnemonics.put(menu, menuMnemonics.get(menu) + mnemonic.toLowerCase());
    }

    /**
     * Accepts only VK_A..VK_Z. For example, VK_C maps to 'C'; every other key code gives null.
     */
    public String getMenuNameForMnemonic(int keyCode) {
        char c = 'A';
        if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) {
            c = (char) (c + (keyCode - KeyEvent.VK_A));
            return findMenuForMnemonic("", menuBar, c);
        } else {
            return null;
        }
    }

    /**
     * Searches breadth first: this level's visible menus are checked before any submenu, so a
     * top-level match wins over a nested one. Nested results read as "Parent->Child", while a
     * top-level match reads as "Name menu".
     */
    private String findMenuForMnemonic(String nameSoFar, MenuElement element, char c) {
        for (MenuElement child : element.getSubElements()) {
            if (child instanceof GMenu) {
                GMenu menu = (GMenu) child;
                if (!menu.isVisible()) {
                    continue;
                }
                String menuName = menu.getText();
                int menuMnemonic = menu.getMnemonic();
                if (Character.toUpperCase(menuMnemonic) == Character.toUpperCase(c)) {
                    return nameSoFar.isEmpty() ? menuName + " menu" : nameSoFar + menuName;
                }
            }
        }

        for (MenuElement child : element.getSubElements()) {
            if (child instanceof GMenu) {
                GMenu menu = (GMenu) child;
                if (!menu.isVisible()) {
                    continue;
                }
                String menuName = menu.getText();
                String result = findMenuForMnemonic(menuName + "->", menu.getPopupMenu(), c);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * The Collaboration menu is not on the bar; it sits inside Tools. Its visibility starts from
     * collaborationVisible, which addMenuItem may already have set to true.
     */
    public void mainFrameInit() {
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(toolsMenu);
        menuBar.add(sequenceMenu);
        menuBar.add(annotateMenu);
        menuBar.add(gridMenu);
        menuBar.add(helpMenu);
        collaborationMenu.setIcon(IconUtilities.getIcons("group32.png").getIcon16());

        fileMenu.setMnemonic('F');
        editMenu.setMnemonic('E');
        viewMenu.setMnemonic('V');
        toolsMenu.setMnemonic('T');
        sequenceMenu.setMnemonic('S');
        annotateMenu.setMnemonic('A');
        gridMenu.setMnemonic('G');
        helpMenu.setMnemonic('H');
        collaborationMenu.setMnemonic('C');

        fileMenu.addMenuListener(emptyMenuListener);
        editMenu.addMenuListener(emptyMenuListener);
        newMenu.addMenuListener(emptyMenuListener);
        exportMenu.addMenuListener(emptyMenuListener);
        importMenu.addMenuListener(emptyMenuListener);
        viewMenu.addMenuListener(emptyMenuListener);
        toolsMenu.addMenuListener(emptyMenuListener);
        sequenceMenu.addMenuListener(emptyMenuListener);
        annotateMenu.addMenuListener(emptyMenuListener);
        gridMenu.addMenuListener(emptyMenuListener);
        collaborationMenu.addMenuListener(emptyMenuListener);
        helpMenu.addMenuListener(emptyMenuListener);

        // Lower-case mnemonics are given for the File submenus; the key match is not
        // case-sensitive.
        importMenu.setMnemonic('i');
        exportMenu.setMnemonic('e');
        newMenu.setMnemonic('n');

        fileMenu.insert(newMenu, 0);
        // Records a position for each fixed submenu, so addMenuItem's index calculation counts
        // them: New at 0.0, Import at 0.78 and Export at 0.79 in File, Collaboration at 0.89 in
        // Tools.
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.0);

        fileMenu.add(importMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.78);

        fileMenu.add(exportMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.79);

        toolsMenu.add(collaborationMenu);

        menuPositions.get(GeneiousActionOptions.MainMenu.Tools).add(0.89);
        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.File));
        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.Tools));


        collaborationMenu.setVisible(collaborationVisible);
        gridMenu.setVisible(gridVisible);


        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Object newValue = evt.getNewValue();
                // Focus changing to the cached component skips the work below, including the
                // refresh.
                if (newValue == focusComponent) //save an update if possible
                    return;
                if (newValue instanceof JComponent) {
                    JComponent component = (JComponent) newValue;
                    // Buttons and root panes are skipped, so clicking a toolbar button or menu
                    // item does not move the menu target away from the content the action should
                    // act on.
                    if (component.isFocusable() && !(component instanceof AbstractButton) && !(component instanceof JRootPane)) {
                        JComponent newComponent = (JComponent) evt.getNewValue();
                        // A focusable component that is not showing is not cached, so
                        // getMenuTargetComponent keeps returning the last visible target.
                        if (newComponent.isShowing()) {
                            focusComponent = newComponent;
                        }
                        ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
                        if (panel != null) {
                            panel.repaint();
                        }
                    }
                }

                refreshMenuSoon();

                // Focus landing on the table panel is handed down to its table, so keyboard
                // actions reach the table itself.
                if (newValue instanceof DocumentTablePanel) {
                    ((DocumentTablePanel) newValue).getDocumentTable().requestFocusInWindow();
                }
            }
        });

        // Standard actions are registered before the first refresh, so their states get updated
        // against focusComponent.
        standardActions.registerActions();
        refreshMenu();
    }

    /**
     * Picks the first letter of the item text that is not a space, a dot or a character already
     * used in this menu, then records it as used. No mnemonic is set if the text is empty or no
     * free letter is found before its end.
     */
    public void createMnemonic(final GMenu menu, JComponent option) {
        if (!(option instanceof JMenuItem)) {
            return;
        }
        JMenuItem next = (JMenuItem) option;

        String mnString = next.getText();
        if (mnString == null || mnString.length() == 0) {
            return;
        }

        char mn = mnString.substring(0, 1).toLowerCase().toCharArray()[0];
        int x = 1;

        // skip spaces, dots and characters already taken in this menu
        while (x < next.getText().length() && menuMnemonics.containsKey(menu) && (mn == ' ' || mn == '.' || menuMnemonics.get(menu).contains("" + mn))) {
            mn = next.getText().substring(x, x + 1).toLowerCase().toCharArray()[0];
            x++;
        }
        // The search loop also stops with x equal to the text length when the last character was
        // the one just tried, so the last character of the text is never used as a mnemonic.
        if (x == next.getText().length()) {
            return;
        }
        next.setMnemonic(mn);
        menuMnemonics.put(menu, menuMnemonics.get(menu) + mn);
    }
    public StandardActions getStandardActions() {
        return standardActions;
    }

    public Map<GeneiousActionOptions.MainMenu, GMenu> getMenuNames() {
        return menuByLocation;
    }


    public void assignMainFrameMenuBar(ISeekFrame frame) {
        frame.setJMenuBar(menuBar);
    }

    /**
     * Builds a separate menu bar for one document frame from the standard File, Edit and Help
     * actions plus that frame's viewer and operation actions. Children are grouped into per-parent
     * submenus, and actions with no main-menu place but with a shortcut are bound on the viewers
     * panel instead.
     */
    public void assignDocumentFrameMenuBar(final ISeekDocumentFrame frame) {
        JMenuBar localMenuBar = new JMenuBar();
        final SplittableViewersPanel viewersPanel = frame.getDocumentPanel();

        List<GeneiousAction> fileMenuActions = standardActions.getFileMenuActions();
        List<GeneiousAction> editMenuActions = standardActions.getEditMenuActions();
        List<GeneiousAction> helpMenuActions = standardActions.getHelpMenuActions();

        List<GeneiousAction> toolsMenuActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> exportActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> sequenceActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> annotateActions = new ArrayList<GeneiousAction>();


        List<GeneiousAction> documentFrameActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> frameActions = new ArrayList<GeneiousAction>();
        // Viewer actions are added first, so under the same parent they end up in the submenu
        // ahead of operation actions of equal position, after popup ordering.
        frameActions.addAll(collectViewerActions(viewersPanel));
        frameActions.addAll(collectFrameActions(frame));


        Map<GeneiousActionOptions, GeneiousAction.SubMenu> parentMenus = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();

        for (GeneiousAction action : frameActions) {
            GeneiousActionOptions parent = action.getOptions().getParentOptions();
            if (parent != null) {

                // A child of a parent submenu is rebuilt with no main-menu location, so it appears
                // only inside the submenu and not a second time in a main menu.
                if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                    // It should only appear in the popup menu
                    final GeneiousAction originalAction = action;
                    action = new GeneiousAction(originalAction) {
                        @Override
                        public void actionPerformed(ActionEvent actionEvent) {
                            originalAction.actionPerformed(actionEvent);
                        }

                    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);

                }
                documentFrameActions.add(action);

                GeneiousAction.SubMenu subMenu = parentMenus.get(parent);
                List<GeneiousAction> subMenuActions = new ArrayList<GeneiousAction>();
                subMenuActions.add(action);
                if (subMenu != null) {
                    // The submenu built so far for this parent is replaced by a new one holding
                    // the new child plus the earlier children, including the dividers added when
                    // it was first built.
                    documentFrameActions.remove(subMenu);
                    subMenuActions.addAll(subMenu.getSubMenuActions());
                } else {

                    for (Double dividerPos : parent.getSubmenuDividerPositions()) {
                        subMenuActions.add(new GeneiousAction.Divider().setInPopupMenu(true, dividerPos));
                    }
                }
                subMenuActions = GeneiousAction.getActionsInPopupMenuOrder(subMenuActions);
                subMenu = new GeneiousAction.SubMenu(parent, subMenuActions);

                documentFrameActions.add(subMenu);
                parentMenus.put(parent, subMenu);
            } else {
                documentFrameActions.add(action);
            }
        }

        InputMap inputMap = viewersPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = viewersPanel.getActionMap();

        boolean addedEditDivider = false;
        for (GeneiousAction next : documentFrameActions) {
            if (next.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                switch (next.getMainMenuLocation()) {
                    case File:
                        fileMenuActions.add(next);
                        break;
                    case Edit:
                        // Only one divider is added to Edit, before the first action whose
                        // position is above 0.4. It is tagged with the File location but placed
                        // only in the Edit list.
                        if (!addedEditDivider && next.getOptions().getMainMenuPosition() > 0.4) {
                            addedEditDivider = true;
                            editMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.4));
                        }
                        editMenuActions.add(next);
                        break;
                    case Help:
                        helpMenuActions.add(next);
                        break;
                    case Tools:
                        toolsMenuActions.add(next);
                        break;
                    case Export:
                        exportActions.add(next);
                        break;
                    case Sequence:
                        // Every Sequence action with a position below 0.1 adds its own divider at
                        // 0.1.
                        if (next.getOptions().getMainMenuPosition() < 0.1) {
                            sequenceActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.1));
                        }
                        sequenceActions.add(next);
                        break;
                    case AnnotateAndPredict:
                        annotateActions.add(next);
                        break;
                }
            } else if (next.getShortcut() != null) {
                // The binding is made WHEN_IN_FOCUSED_WINDOW on the viewers panel, so the shortcut
                // works anywhere in this frame without a menu item.
                actionMap.put(next.getIdentifier(), next);
                inputMap.put(next.getShortcut(), next.getIdentifier());
            }
        }

        GeneiousAction splitVertical = new GeneiousAction(SPLIT_VERTICAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewersPanel.split(true);
            }
        };

        GeneiousAction splitHorizontal = new GeneiousAction(SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewersPanel.split(false);
            }
        };
        JMenu fileMenu = createMenu(fileMenuActions, "File", frame);
        if(!exportActions.isEmpty()) {
            // Both inserts are made at four from the end; the separator goes in after the submenu
            // at the same index, so it lands just above Export, and the last four File items stay
            // at the end.
            fileMenu.add(createMenu(exportActions, "Export", frame), fileMenu.getItemCount() - 4);
            fileMenu.add(new JPopupMenu.Separator(), fileMenu.getItemCount() - 4);
        }
        localMenuBar.add(fileMenu);
        localMenuBar.add(createMenu(editMenuActions, "Edit", frame));
        localMenuBar.add(createMenu(Arrays.asList(splitHorizontal, splitVertical), "View", frame));
        if (!toolsMenuActions.isEmpty()) {
            // Dividers at fixed positions split Tools into groups, and Preferences and Plugins are
            // always added at the end of it. The Tools menu is shown only if the frame has Tools
            // actions of its own.
            toolsMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.1));
            toolsMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.2));
            toolsMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.3));
            if (isCollaborationVisible()) {
                toolsMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.88));
            }
            toolsMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.9));
            toolsMenuActions.add(StandardActions.preferencesAction);
            toolsMenuActions.add(StandardActions.pluginsAction);
            localMenuBar.add(createMenu(toolsMenuActions, "Tools", frame));
        }
        if (!sequenceActions.isEmpty()) {
            sequenceActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.3));
            sequenceActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4));
            sequenceActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.41));
            sequenceActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.45));
            localMenuBar.add(createMenu(sequenceActions, "Sequence", frame));
        }


        if (!annotateActions.isEmpty()) {
            annotateActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2));
            annotateActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.3));
            // Adds the 0.6 divider only once, on the first action found above 0.6. It breaks out
            // of the loop straight after adding to the list, which avoids a
            // ConcurrentModificationException.
            for (GeneiousAction next : annotateActions) {
                if (next.getOptions().getMainMenuPosition() > 0.6) {
                    annotateActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.6));
                    break;
                }
            }
            localMenuBar.add(createMenu(annotateActions, "Annotate & Predict", frame));
        }

        localMenuBar.add(createMenu(helpMenuActions, "Help", frame));
        frame.setJMenuBar(localMenuBar);
    }

    private Collection<? extends GeneiousAction> collectFrameActions(ISeekDocumentFrame frame) {
        // The operation actions reach the frame only through a weak reference, so they do not keep
        // a closed frame alive. Calling them after the frame is collected would dereference null.
        final WeakReference<ISeekDocumentFrame> documentFrameWeakReference = new WeakReference<ISeekDocumentFrame>(frame);

        List<GeneiousAction> list = new ArrayList<GeneiousAction>();
        for (DocumentOperation op : OperationRegistry.getOperations(false)) {
            OperationAction action = new OperationAction(op, frame.getDocumentPanel()) {

                @Override
                public Pair<List<AnnotatedPluginDocument>, SequenceSelection> getDocumentsAndSelection() {
                    SequenceSelection selection = documentFrameWeakReference.get().getSequenceSelection();
                    return new Pair<List<AnnotatedPluginDocument>, SequenceSelection>(
                            documentFrameWeakReference.get().getDocumentPanel().getDocuments(),
                            selection == null ? new SequenceSelection(new SequenceSelection.SelectionInterval[0]) : selection
                    );
                }

                @Override
                public GeneiousAction getSaveAction() {
                    return documentFrameWeakReference.get().getDocumentPanel().getSaveAction();
                }

                @Override
                public WritableDatabaseService getDestination(List<AnnotatedPluginDocument> dest) {
                    // An empty list gives null; the destination is the first document's database
                    // only if it is writable.
                    DatabaseService destination = dest.isEmpty() ? null : dest.get(0).getDatabase();
                    return (destination instanceof WritableDatabaseService) ? (WritableDatabaseService) destination : null;
                }


            };
            action.setSemiDisabledMessage(OperationMessages.semiDisabledMessage(action.getName(), op.getHelp()));
            // The enabled state is worked out once, from the documents open when the menu is
            // built.
            action.setSemiDisabled(!DocumentSelectionSignature.matches(op.getSelectionSignatures(), documentFrameWeakReference.get().getDocumentPanel().getDocuments()));
            list.add(action);
        }
        return list;
    }

    /**
     * Returns the shared wrapper for each external action of every viewer in the panel, with the
     * selected viewer first. Each identifier appears once, so the selected viewer's instance is
     * the one kept.
     */
    private Collection<? extends GeneiousAction> collectViewerActions(SplittableViewersPanel viewersPanel) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        List<DocumentViewerWrapper> viewerWrappers = viewersPanel.getViewerWrappersWithSelectedFirst();
        Map<String, List<GeneiousActionWrapper>> actionMap = getExternalActionMap();
        Set<String> visited = new HashSet<String>();
        for (DocumentViewerWrapper viewerWrapper : viewerWrappers) {
            ActionProvider provider = viewerWrapper.getActionProvider();
            if (provider == null) {
                continue;
            }
            for (GeneiousAction action : provider.getExternalActions()) {
                if (!visited.add(action.getIdentifier())) {
                    continue;
                }
                List<GeneiousActionWrapper> wrappers = actionMap.get(action.getIdentifier());
                if (wrappers == null) {
                    // Each external action must first have been declared by its factory, which
                    // creates its wrapper in onViewerAdded; throws if not.
                    throw new RuntimeException("A DocumentViewer returned an external action (" + action.getName() + ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()");
                }
                result.add((GeneiousAction) wrappers.get(0));
            }
        }
        return result;
    }

    /**
     * Builds a plain JMenu ordered by main-menu position.
     */
    private static JMenu createMenu(List<GeneiousAction> actions, String menuLabel, final ISeekDocumentFrame frame) {
        JMenu menu = new JMenu(menuLabel);

        menu.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                Object item = e.getItem();
                if (e.getStateChange() == ItemEvent.SELECTED && item instanceof AbstractButton) {
                    log.info("menuBarActivated=" + ((AbstractButton) item).getText());
                }
            }
        });
        for (GeneiousAction action : GeneiousAction.getActionsInMainMenuOrder(actions)) {
            menu.add(action.asMenuItem());
        }
        // On Mac the menu is disabled while a modal dialog owned by the frame is showing, so its
        // items cannot be used from behind the dialog. It is enabled again when the menu closes.
        if (SystemUtilities.isMac()) {
            menu.addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent e) {
                    for (Window window : frame.getOwnedWindows()) {
                        if (window instanceof Dialog && window.isShowing() && ((Dialog) window).isModal()) {
                            menu.setEnabled(false);
                            return;
                        }
                    }
                    menu.setEnabled(true);
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                    menu.setEnabled(true);
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                    menu.setEnabled(true);
                }
            });
        }
        return menu;
    }

    public GeneiousActionToolbar getToolBar() {
        return toolBar;
    }

    /**
     * Returns null while the cached focus component is not showing, so action states are not
     * computed against a hidden component.
     */
    public JComponent getMenuTargetComponent() {
        if (!focusComponent.isShowing()) {
            return null;
        }
        return focusComponent;
    }

    /**
     * Must run on the event thread: standard action states are updated first, then the external
     * viewer actions are rebound.
     */
    public void refreshMenu() {
        Utils.assertIsDispatchThread();
        standardActions.updateActionStates(getMenuTargetComponent());
        refreshMenuNow();
    }

    public void refreshMenuSoon() {
        CallSoon.add(refreshMenuTask);
    }

    public void visibleViewerChanged() {
        refreshMenu();
    }

    /**
     * Skips the rebinding while any annotation generator is being registered, or while another
     * refresh holds the lock, and retries on a later event-thread turn. The retry keeps going
     * until the lock is free.
     */
    private void refreshMenuNow() {
        final Object annotationData = new Object();
        if (!annotationLock.tryAcquire(annotationData)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshMenuNow();
                }

            });
            return;
        }
        try {
            refreshExternalActions();
        } finally {
            annotationLock.release(annotationData);
        }
    }

    /**
     * Finds the viewers panel the menus should act on: first the one holding the focus component,
     * then the selected database panel's viewers in the main frame, then the focused document
     * frame's panel. With none found, the wrappers stay cleared by getExternalActionMap.
     */
    private void refreshExternalActions() {
            DocumentTablePanel tablePanel = null;
            Window focusWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(focusWindow instanceof ISeekFrame) {
                ServicePanel panel = ServiceRegistry.getHost().getSelectedServicePanel();
                if(panel instanceof DatabaseServicePanel) {
                    tablePanel = ((DatabaseServicePanel)panel).getDocumentTablePanel();
                }
            }
            AbstractViewersPanel temp = AbstractViewersPanel.getDocumentPanelParent(focusComponent);

            if (temp == null) {
                if (focusWindow instanceof ISeekFrame) {
                    ServicePanel panel = ServiceRegistry.getHost().getSelectedServicePanel();
                    if (panel instanceof DatabaseServicePanel) {
                        final DatabaseServicePanel servicePanel = (DatabaseServicePanel) panel;
                        final DocumentTablePanel tPanel = servicePanel.getDocumentTablePanel();
                        temp = tPanel.getViewersPanel();
                    }
                } else if (focusWindow instanceof ISeekDocumentFrame) {
                    temp = ((ISeekDocumentFrame) focusWindow).getDocumentPanel();
                }
            }
            if (temp == null) {
                return;
            }
        temp.refreshFocusOwner();
        final AbstractViewersPanel panel = temp;

            // Building the map also clears every wrapper's internal action, so actions of viewers
            // no longer shown become unbound.
            Map<String, List<GeneiousActionWrapper>> actionMap = getExternalActionMap();

            List<DocumentViewerWrapper> wrappersOrder = panel.getViewerWrappersWithSelectedFirst();
            // Goes through the viewers with the selected one last, so when two viewers offer the
            // same action id, the selected viewer's binding wins.
            Collections.reverse(wrappersOrder);
            for (DocumentViewerWrapper viewerWrapper : wrappersOrder) {
                ActionProvider provider = viewerWrapper.getActionProvider();
                if (provider == null) {
                    continue;
                }
                for (GeneiousAction action : provider.getExternalActions()) {
                    List<GeneiousActionWrapper> wrappers = actionMap.get(action.getIdentifier());
                    if (wrappers == null) {
                        String errorMessage = "A DocumentViewer returned an external action (" + action.getName() + ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()";
                        if (disabledActionIds.contains(action.getIdentifier())) {
                            ActivityLog.warn("This should only happen if you disabled a plugin while the sequence viewer was showing: " + errorMessage);
                            continue;
                        } else {
                            throw new RuntimeException(errorMessage);
                        }
                    }
                    final DocumentViewerWrapper finalViewerWrapper = viewerWrapper;
                    for (GeneiousActionWrapper wrapper : wrappers) {
                        final DocumentTablePanel finalTablePanel = tablePanel;
                        // The runnable selects the viewer that owns this action, and shows the
                        // preview panel, before the action runs, so the action works on the
                        // visible viewer.
                        wrapper.setInternalAction(action, new Runnable() {
                            @Override
                            public void run() {
                                //This runs before the menu item's action is called, so the preview panel
                                //and the viewer matching the action are shown.
                                 if(finalTablePanel != null) {
                                     finalTablePanel.setPreviewPanelNotCollapsed();
                                 }
                                panel.setSelectedViewer(finalViewerWrapper);
                            }
                        });
                    }
                }
            }
        }

    /**
     * Has a side effect: every viewer and annotation wrapper is reset to no internal action while
     * being grouped by identifier.
     */
    final Map<String, List<GeneiousActionWrapper>> getExternalActionMap() {
        Map<String, List<GeneiousActionWrapper>> actionMap = new HashMap<String, List<GeneiousActionWrapper>>();

            for (List<GeneiousActionWrapper> wrappers : viewerActionWrappers.values()) {
                groupWrappersByIdentifier(actionMap, wrappers);
            }
        groupWrappersByIdentifier(actionMap, annotationActionWrappers.values());
        return actionMap;
    }

    private static void groupWrappersByIdentifier(Map<String, List<GeneiousActionWrapper>> map, Collection<GeneiousActionWrapper> wrappers) {
        for (GeneiousActionWrapper wrapper : wrappers) {
            wrapper.setInternalAction(null, null);
            String id = ((GeneiousAction) wrapper).getIdentifier();
            if (map.get(id) == null) {
                map.put(id, new ArrayList<GeneiousActionWrapper>());
            }
            List<GeneiousActionWrapper> dest = map.get(id);
            dest.add(wrapper);
        }
    }

    void addServiceActions(ServiceHandle handle) {
        List<GeneiousAction> actions = getServiceActions(handle);
        if (actions == null) {
            return;
        }
        // register a copy of the list
        actionStorage.registerActions(handle, new ArrayList<GeneiousAction>(actions));

        for (GeneiousAction action : actions) {
            addActionInternal(action, true, false, null);
        }
    }


    private List<GeneiousAction> getServiceActions(ServiceHandle handle) {
        final GeneiousService service = handle.getService();
        if (service != null) {

            List<GeneiousAction> disabledActionList = service.getActionsEnabledWhenServiceSelected();
            if (disabledActionList == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsEnabledWhenServiceSelected(). Use Collections.emptyList() instead");
            }

            List<GeneiousAction> actionList = new ArrayList<GeneiousAction>(disabledActionList);

            for (GeneiousAction action : actionList) {
                actionStorage.disableAction(action);
            }

            List<GeneiousAction> alwaysEnabledActions = service.getActionsAlwaysEnabled();
            if (alwaysEnabledActions == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsAlwaysEnabled(). Use Collections.emptyList() instead");
            }
            for (GeneiousAction enabledAction : alwaysEnabledActions) {
                actionStorage.mapActionByIdentifier(enabledAction);
            }

            actionList.addAll(alwaysEnabledActions);

            return actionList;
        } else {
            throw new IllegalArgumentException("ServiceWrapper has no internal service!!!\nwhen getting service actions for menu");
        }
    }


    public void addAction(GeneiousAction action) {
        addActionInternal(action, true, true, null);
    }

    void addActionInternal(GeneiousAction action, boolean addToMenu, boolean addToPopup, Character keyCode) {
        if (!(action instanceof GeneiousAction.SubMenu) && !(action instanceof GeneiousAction.Divider) && addToMenu) {
            if (!action.getOptions().getToolbarName().isEmpty()) {
                toolbarActionOptions.put(action.getIdentifier(), action.getOptions());
            }
        }

        if (!addToMenu && action.getShortcut() != action.getOptions().getDefaultShortcut()) {
            // these actions go back to their default shortcut
            action.getOptions().setOverrideShortcut(action.getOptions().getDefaultShortcut());
        }

        GeneiousActionOptions parentOptions = action.getOptions().getParentOptions();

        if (parentOptions != null) {
            ActivityLog.log("addAction: " + parentOptions.getName() + ">>" + action.getName());

            if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                // It should only appear in the popup menu
                final GeneiousAction originalAction = action;
                action = new GeneiousAction(originalAction) {

                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        originalAction.actionPerformed(actionEvent);
                    }

                }.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
            }

            if (parentOptions.isInMainToolbar()) {
                addToolbarButton(action);
            }
            if (parentOptions == GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS && action.isInPopupMenu() && addToPopup) {
                popupActions.add(action);
            }

            addMenuItem(action, keyCode);

            GeneiousAction.SubMenu oldPopupAction = popupSubMenus.get(parentOptions);
            List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>();
            popupActions.add(action);

            if (oldPopupAction != null) {
                removeActionInternal(oldPopupAction);
                this.popupActions.remove(oldPopupAction);
                //noinspection unchecked
                for (GeneiousAction next : oldPopupAction.getSubMenuActions()) {
                    if (!(next instanceof GeneiousAction.Divider))
                        popupActions.add(next);
                }
            }
            for (Double dividerPos : parentOptions.getSubmenuDividerPositions()) {
                //noinspection unchecked
                popupActions.add(new GeneiousAction.Divider().setInPopupMenu(true, dividerPos));
            }
            popupActions = withoutEdgeDividers(GeneiousAction.getActionsInPopupMenuOrder(popupActions));
            action = new GeneiousAction.SubMenu(parentOptions, popupActions);
            popupSubMenus.put(parentOptions, (GeneiousAction.SubMenu) action);

        }

        if (action.isInPopupMenu() && addToPopup) {
            popupActions.add(action);
        }
        if (!(action instanceof GeneiousAction.Divider) && action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent || action.isInMainToolbar()) {
            addToolbarButton(action);
        }
        addMenuItem(action, keyCode);
    }

    
    /**
     * Drops dividers that are first or last in the list, or that are directly followed by another
     * divider. For example, [D, a, D, D, b, D] becomes [a, D, b].
     */
    private List<GeneiousAction> withoutEdgeDividers(List<GeneiousAction> actions) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        for (int i = 0; i < actions.size(); i++) {
            GeneiousAction a = actions.get(i);
            if (a instanceof GeneiousAction.Divider) {
                if (i == 0 || i == actions.size() - 1
                        || (actions.get(i + 1) instanceof GeneiousAction.Divider)) {
                    continue;
                }
            }
            result.add(a);
        }
        return result;
    }

    /**
     * Adds the menu item for the action, and for main-menu actions inserts it before the first
     * recorded position that is larger, or before an equal-position item whose text sorts after
     * its name. Position -1 appends. Runs on the event thread and waits for it.
     */
    private void addMenuItem(final GeneiousAction action, final Character keyCode) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                JComponent menuItem = actionStorage.addToMenu(action, keyCode);
                if (menuItem == null) {
                    return;
                }
                if (action.getDescription() != null) {
                    if (!action.getDescription().equals(""))
                        menuItem.setToolTipText(action.getDescription());
                }

                GeneiousActionOptions.MainMenu menuLocation = action.getMainMenuLocation();
                if (menuLocation == GeneiousActionOptions.MainMenu.NotPresent) { //not in any main menu
                    return;
                }

                ArrayList<Double> currentMenuItems = menuPositions.get(menuLocation);
                int position = -1;
                double mainMenuPosition = action.getOptions().getMainMenuPosition();
                GMenu selectedMenu = menuByLocation.get(menuLocation);

                if (selectedMenu == null) {
                    throw new NullPointerException("no such menu");
                }
                if (action.getName() == null) {
                    throw new NullPointerException("action has no name");
                }

                // Indexes match menuPositions only while every item in the menu was added through
                // this method or mainFrameInit; the loop is also capped by the real item count.
                for (int x = 0; x < currentMenuItems.size() && x < selectedMenu.getItemCount(); x++) {
                    Double pos = currentMenuItems.get(x);
                    if (pos > mainMenuPosition) {
                        position = x;
                        break;
                    } else if (pos == mainMenuPosition) {

                        JMenuItem item = selectedMenu.getItem(x);

                        // A null item at that index is a separator, and it is compared against the
                        // name as "Divider".
                        String other = (item==null) ? "Divider" : item.getText();

                        if (action.getName().compareToIgnoreCase(other) < 0) {
                            position = x;
                            break;
                        }

                    }
                }

                switch (menuLocation) {
                    case File:
                        fileMenu.add(menuItem, position);
                        break;
                    case Edit:
                        editMenu.add(menuItem, position);
                        break;
                    case Tools:
                        toolsMenu.add(menuItem, position);
                        break;
                    case Export:
                        exportMenu.add(menuItem, position);
                        break;
                    case Help:
                        helpMenu.add(menuItem, position);
                        break;
                    case Sequence:
                        sequenceMenu.add(menuItem, position);
                        break;
                    case AnnotateAndPredict:
                        annotateMenu.add(menuItem, position);
                        break;
                    case New:
                        newMenu.add(menuItem, position);
                        break;
                    case View:
                        viewMenu.add(menuItem, position);
                        break;
                    case Import:
                        importMenu.add(menuItem, position);
                        break;
                    case Pro:
                        throw new IllegalStateException("Pro menu no longer exists, action \""+action.getName()+"\" cannot go there.");
                    case Collaboration:
                        collaborationMenu.add(menuItem, position);
                        if (!(action instanceof GeneiousAction.Divider)) {
                            // Collaboration and Grid start hidden and are shown once a non-divider
                            // item arrives. hideIfEmpty hides them again when removeActionInternal
                            // leaves them empty.
                            collaborationMenu.setVisible(true);
                            collaborationVisible = true;
                        }
                        break;
                    case Grid:
                        gridMenu.add(menuItem, position);
                        if (!(action instanceof GeneiousAction.Divider)) {
                            gridMenu.setVisible(true);
                            gridVisible = true;
                        }
                        break;
                }
                currentMenuItems.add(action.getOptions().getMainMenuPosition());
                Collections.sort(currentMenuItems);

                // Adds a 0.49 divider in Sequence when an item above 0.49 arrives and no recorded
                // position before it lies above 0.49. The same is done at 0.6 for Annotate &
                // Predict. Each divider goes through addAction and so back into this method.
                if (menuLocation == GeneiousActionOptions.MainMenu.Sequence && mainMenuPosition > 0.49 && (currentMenuItems.size() == 1 || currentMenuItems.get(currentMenuItems.size() - 2) < 0.49)) {
                    addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.49));
                }
                if (menuLocation == GeneiousActionOptions.MainMenu.AnnotateAndPredict && mainMenuPosition > 0.6 && (currentMenuItems.size() == 1 || currentMenuItems.get(currentMenuItems.size() - 2) < 0.6)) {
                    addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.6));
                }
            }

        };
        ThreadUtilities.invokeNowOrWait(runner);
    }

    /**
     * Runs on the event thread; it runs straight away when already there, otherwise later without
     * waiting.
     */
    private void addToolbarButton(final GeneiousAction action) {
        Runnable toolbarRunner = new Runnable() {

            @Override
            public void run() {
                AbstractButton button = actionStorage.addToToolbar(action);
                if (button != null) {
                    toolBar.addButton(button, action.isInMainToolbar());
                    toolBar.revalidate();
                }
            }
        };
        ThreadUtilities.invokeNowOrLater(toolbarRunner);
    }

    // removes the action from its parent submenu, the main menu, the toolbar and the popup actions
    void removeActionInternal(final GeneiousAction action) {

        Runnable remover = new Runnable() {
            @Override
            public void run() {
                GeneiousActionOptions parentOptions = action.getOptions().getParentOptions();

                if (parentOptions != null) {
                    GeneiousAction.SubMenu oldSubMenu = popupSubMenus.get(parentOptions);
                    ActivityLog.log("removeAction: " + parentOptions.getName() + ">>" + action.getName());
                    if (oldSubMenu != null) {
                        List<GeneiousAction> actions = new ArrayList<GeneiousAction>(oldSubMenu.getSubMenuActions());
                        //noinspection unchecked
                        for (GeneiousAction next : new ArrayList<GeneiousAction>(actions)) {
                            if (action.getIdentifier().equals(next.getIdentifier())) {
                                actions.remove(next);
                            }
                        }
                        popupSubMenus.remove(parentOptions);
                        if (parentOptions.isInPopupMenu()) {
                            popupActions.remove(action);
                        }

                        boolean emptyMenu = true;
                        for (GeneiousAction next : actions) {
                            if (!(next instanceof GeneiousAction.Divider)) {
                                emptyMenu = false;
                                break;
                            }
                        }

                        // The old submenu must be removed before its replacement is added, because
                        // both share the same parent options and menu place.
                        removeActionInternal(oldSubMenu);
                        if (!emptyMenu) {
                            oldSubMenu = new GeneiousAction.SubMenu(parentOptions, actions);
                            popupSubMenus.put(parentOptions, oldSubMenu);
                            addAction(oldSubMenu);
                        }
                    } else {
                        throw new IllegalStateException("popupParentActions is null for " + parentOptions.getName() + ", map:\n" + popupSubMenus);
                    }
                }

                JComponent menuItem;
                menuItem = actionStorage.removeFromMenu(action);

                if (menuItem != null) {
                    menuByLocation.get(action.getMainMenuLocation()).remove(menuItem);
                    if (action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Collaboration) {
                        hideIfEmpty(collaborationMenu);
                    } else if (action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Grid) {
                        hideIfEmpty(gridMenu);
                    }
                    // Removes by value (a Double), not by index, so one recorded entry with the
                    // same position is dropped and the list stays sorted.
                    menuPositions.get(action.getMainMenuLocation()).remove(action.getOptions().getMainMenuPosition());
                }
                if (actionStorage.removeFromToolbar(action) != null) {
                    toolBar.removeAction(action);
                }
                popupActions.remove(action);
            }
        };

        ThreadUtilities.invokeNowOrLater(remover);

    }

    /**
     * Separators come back as null from getItem, so a menu holding only separators counts as empty
     * and is hidden.
     */
    private static void hideIfEmpty(JMenu menu) {
        boolean empty = true;
        for (int x = 0; x < menu.getItemCount(); x++) {
            if (menu.getItem(x) != null) {
                empty = false;
                break;
            }
        }
        if (empty) {
            menu.setVisible(false);
        }
    }

    /**
     * After removal the actions are enabled again, reversing the disabling done in
     * getServiceActions.
     */
    final void removeServiceActions(ServiceHandle handle) {
        List<GeneiousAction> removingActions = actionStorage.getRegisteredActions(handle);
        if(removingActions == null) {
            return;
        }
        //noinspection unchecked
        for (GeneiousAction action : removingActions) {
            removeActionInternal(action);
            actionStorage.enableAction(action);
        }
        actionStorage.unregisterActions(handle);
    }

    public void serviceSelected(ServiceHandle service) {
        List<GeneiousAction> selectedActions = actionStorage.getRegisteredActions(service);
        if (selectedActions == null) {
            return;
        }
        for (GeneiousAction action : selectedActions) {
            actionStorage.refreshAction(action);
        }
    }


    public void serviceUnselected() {
        actionStorage.updateDisabledState();
    }

    /**
     * @return the actions currently placed in the main menu or on the toolbar, without sub menus and dividers
     */
    public Set<GeneiousAction> getAllActions() {
        Set<GeneiousAction> actions = new LinkedHashSet<GeneiousAction>();
        for (List<GeneiousAction> sameId : actionStorage.menuActionsById.values()) {
            actions.addAll(sameId);
        }
        for (List<GeneiousAction> sameId : actionStorage.toolbarActionsById.values()) {
            actions.addAll(sameId);
        }
        actions.removeIf(action -> action instanceof GeneiousAction.Divider || action instanceof GeneiousAction.SubMenu);
        return actions;
    }

    public List<GeneiousAction> getTablePopupActions() {
        return popupActions;
    }

    /**
     * getActionsEnabledWhenServiceSelected is not null-checked here apart from the assert, which
     * runs only with assertions enabled.
     */
    public List<GeneiousAction> getPopupActions(ServiceHandle handle) {
        List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> actionsList = new ArrayList<GeneiousAction>(handle.getService().getActionsAlwaysEnabled());
        List<GeneiousAction> serviceActions = handle.getService().getActionsEnabledWhenServiceSelected();
        if (handle.getService() instanceof WritableDatabaseService) {
            actionsList.add(handle.getDatabaseAction());
        }
        assert (serviceActions!=null);
        actionsList.addAll(serviceActions);
        actionsList.addAll(ServiceTree.getDeleteAndRestoreActions((com.nordedex.core.services.ServiceWrapper) handle, mainFrameHelper.getSelectedWritableDatabaseServices(true)));
        if (actionsList.size() == 0) {
            return popupActions;
        }
        for (GeneiousAction action : actionsList) {
            if (action.isInPopupMenu()) {
                popupActions.add(action);
            }
        }
        return popupActions;
    }

    public MainFrameHelper getMainFrameHelper() {
        return mainFrameHelper;
    }

    public InputMap getInputMap() {
        return GuiUtilities.getMainFrame().getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public ActionMap getActionMap() {
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if (mainFrame == null) {
            throw new NullPointerException("GuiUtilities.setMainFrame() hasn't been called yet");
        }
        return mainFrame.getRootPane().getActionMap();
    }

    // menu refreshes only proceed while no annotation generator is still being registered
    static class AnnotationGeneratorLock {
        private final Set<Object> readers = new HashSet<Object>();
        private Object owner = null;

        synchronized void addReader(Object annotationData) {
            readers.add(annotationData);
        }

        synchronized void removeReader(Object annotationData) {
            readers.remove(annotationData);
        }

        /**
         * Never waits; callers must retry on their own, as refreshMenuNow does.
         */
        synchronized boolean tryAcquire(Object annotationData) {
            if (readers.isEmpty() && owner == null) {
                owner = annotationData;
                return true;
            } else {
                ActivityLog.log("Failed to get read lock for AnnotationGeneratorLock");
                return false;
            }
        }

        synchronized void release(Object annotationData) {
            assert owner == annotationData;
            owner = null;
        }
    }
}
