/*
 * Builds and maintains the main window's menu bar and toolbar, and builds a separate menu bar for
 * each document window. Actions arrive through listeners for plugins, viewer factories, annotation
 * generators and service selection. They pass through addActionInternal, which groups child
 * actions into one submenu per parent, and then through placeInMenu, which inserts each item by
 * its numeric main-menu position. menuPositions keeps, for each menu, the sorted positions of the
 * items already placed, and it must stay index-aligned with that menu's components. Focus changes
 * trigger refreshMenu, which rebinds document-viewer wrapper actions under AnnotationLock.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.MenuManager;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.common.operations.OperationMessages;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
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

import java.awt.Component;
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
import java.util.stream.Collectors;

import javax.annotation.Nullable;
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
 * Handles the main menu, the main toolbar and the menus of document windows.
 */

public class MainMenuManager implements MenuManager {

    /**
     * Used only to log which menu the user opened, as "menuBarActivated=" entries.
     */
    private static final Logger LOG = UsageTrackingConstants.getLogger();

    private StandardActions standardActions;
    // The main menu bar:
    private JMenuBar mainMenuBar;
    /**
     * Last focusable, showing component reported by the focus listener. It starts as fileMenu, so
     * it is never null, and it is the target for the standard actions and for finding the document
     * panel in updateMenuActions.
     */
    private JComponent focusedComponent = null;

    private GeneiousActionToolbar toolbar;

    private ActionStorage actionStorage;
    /**
     * newMenu, importMenu and exportMenu sit inside fileMenu, and collaborationMenu sits inside
     * toolsMenu, rather than directly on the menu bar.
     */
    private GMenu fileMenu, newMenu, importMenu, exportMenu, editMenu, viewMenu, toolsMenu,
            helpMenu, collaborationMenu, gridMenu, sequenceMenu, annotateMenu;  // these are references to the sub menus in the main menu bar

    /**
     * Both start false and are set true by placeInMenu the first time a non-divider item lands in
     * that menu.
     */
    private boolean collaborationVisible = false;
    private boolean gridVisible = false;

    /**
     * Letters already used as mnemonics inside each menu, stored lower-cased and appended to by
     * reserveMnemonic and createMnemonic.
     */
    private Map<GMenu, String> menuMnemonics;
    /**
     * For each menu, the ascending main-menu positions of the items placed so far. Entry i is
     * meant to describe component i of that menu, which placeInMenu and hasVisibleSlot rely on
     * when turning a position into an index.
     */
    private Map<GeneiousActionOptions.MainMenu, ArrayList<Double>> menuPositions;
    /**
     * Holds one SubMenu per parent options object. It is replaced each time a child is added to or
     * removed from that parent.
     */
    private Map<GeneiousActionOptions, GeneiousAction.SubMenu> popupSubMenus;  // popup actions put into a submenu by their parent
    /**
     * Actions placed in each main menu, kept in the same insertion order placeInMenu used. It is
     * read by addHelpToolBar and getActionCopyFromMainMenu.
     */
    private Map<GeneiousActionOptions.MainMenu, List<GeneiousAction>> actionsByMenu;

    /**
     * Wrappers created for each viewer factory's possible external actions. Several factories can
     * hold wrappers with the same identifier, which is why getExternalActionsByIdentifier maps an
     * identifier to a list.
     */
    Map<DocumentViewerFactory, List<GeneiousActionWrapper>> documentViewerActions;
    /**
     * One wrapper per annotation generator, indexed together with the viewer wrappers so
     * updateMenuActions can bind them.
     */
    Map<SequenceAnnotationGenerator, GeneiousActionWrapper> annotationGeneratorActions;
    // Used to look up the GeneratorAction that is associated with a SequenceAnnotationGenerator. Used
    // when removing an Action associated with a SequenceAnnotationGenerator from the menu.
    Map<SequenceAnnotationGenerator, GeneratorAction> annotationGeneratorHandlers;

    /**
     * Pro-only View menu entries at 0.55 and 0.56, so Top/Bottom follows Left/Right.
     * assignDocumentFrameMenuBar binds them to a document window's viewer panel.
     */
    public static final GeneiousActionOptions SPLIT_HORIZONTAL_ACTION_OPTIONS = new GeneiousActionOptions(
            "Split Viewer Left/Right", null, IconUtilities.getIcons(
            "splitHorizontal16.png", "splitHorizontal24.png", "splitHorizontal32.png",
            "splitHorizontal48.png", "splitHorizontal64.png")
    ).setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.55);

    public static final GeneiousActionOptions SPLIT_VERTICAL_ACTION_OPTIONS = new GeneiousActionOptions(
            "Split Viewer Top/Bottom", null, IconUtilities.getIcons(
            "splitVertical16.png", "splitVertical24.png", "splitVertical32.png",
            "splitVertical48.png", "splitVertical64.png")
    ).setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.56);

    /**
     * Static, so it is shared by every manager and reached directly by MenuActionListener when
     * generators are added.
     */
    final static AnnotationLock annotationLock = new AnnotationLock();
    /**
     * Empty listener that mainFrameInit attaches to every main menu and submenu.
     */
    private final MenuListener noOpMenuListener = new MenuListener() {
        @Override
        public void menuSelected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }
    };

    private Map<GeneiousActionOptions.MainMenu, GMenu> menuNames;
    /**
     * Actions shown in the document table popup. getTablePopupActions hands out this same list,
     * not a copy.
     */
    private List<GeneiousAction> tablePopupActions;
    /**
     * The same runnable object is passed to CallSoon on every refreshMenuSoon call.
     */
    private Runnable refreshMenuRunnable = new Runnable() {
        @Override
        public void run() {
            refreshMenu();
        }
    };
    /**
     * Identifiers of annotation generator wrapper actions. When a viewer returns one of these with
     * no wrapper registered, updateMenuActions logs a warning instead of throwing.
     */
    Set<String> ignoredActionIds;

    /**
     * Synchronized set, because removeAction updates it from the caller's thread before scheduling
     * the rest of its work. getAllActions copies it before iterating.
     */
    private Set<GeneiousAction> allActions;
    private MainFrameHelper mainFrameHelper;

    /**
     * Returns a new list, so callers cannot change the map. It holds only the real actions that
     * addActionInternal recorded: those with a non-empty toolbar name that were added with
     * keepOverrides.
     */
    public List<GeneiousActionOptions> getActionOptionsThatCanHaveAShortcut() {
        return new ArrayList<GeneiousActionOptions>(shortcutActionOptions.values());
    }

    /**
     * Keyed by action identifier, so a later action with the same identifier replaces the earlier
     * entry.
     */
    private Map<String, GeneiousActionOptions> shortcutActionOptions;

    /**
     * True only when the options put the action nowhere: no main menu, no category, not a
     * workflow, not in the popup menu and not on the toolbar, with the same holding up the whole
     * parent chain. For example, a child with NotPresent and no category is not unplaced if its
     * parent is in the main toolbar, because it then appears in that parent's submenu.
     */
    static boolean isUnplaced(GeneiousActionOptions actionPrefs) {
        return actionPrefs.getMainMenuLocation() == GeneiousActionOptions.MainMenu.NotPresent
                && actionPrefs.getCategory() == GeneiousActionOptions.Category.None
                && !actionPrefs.isWorkflow()
                && !actionPrefs.isInPopupMenu()
                && !actionPrefs.isInMainToolbar()
                && (actionPrefs.getParentOptions() == null || isUnplaced(actionPrefs.getParentOptions()));
    }

    /**
     * Creates every menu and map before StandardActions and the listeners, because those call back
     * into this manager and read these fields.
     */
    public MainMenuManager(MainFrameHelper mainFrameHelper, StandardActions.HelpController helpController) {
        this.mainFrameHelper = mainFrameHelper;
        // Toolbar preferences are stored under this class's package node.
        this.toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(MainMenuManager.class), true, true);
        this.ignoredActionIds = new HashSet<String>();
        this.allActions = Collections.synchronizedSet(new HashSet<GeneiousAction>());
        this.mainMenuBar = new JMenuBar();
        this.actionStorage = new ActionStorage(this);
        this.fileMenu = new GMenu(GeneiousActionOptions.MainMenu.File.toString());
        this.newMenu = new GMenu(GeneiousActionOptions.MainMenu.New.toString());
        this.importMenu = new GMenu(GeneiousActionOptions.MainMenu.Import.toString());
        this.exportMenu = new GMenu(GeneiousActionOptions.MainMenu.Export.toString());
        this.editMenu = new GMenu(GeneiousActionOptions.MainMenu.Edit.toString());
        this.viewMenu = new GMenu(GeneiousActionOptions.MainMenu.View.toString());
        this.toolsMenu = new GMenu(GeneiousActionOptions.MainMenu.Tools.toString());
        this.sequenceMenu = new GMenu(GeneiousActionOptions.MainMenu.Sequence.toString());
        this.annotateMenu = new GMenu(GeneiousActionOptions.MainMenu.AnnotateAndPredict.toString());
        this.gridMenu = new GMenu(GeneiousActionOptions.MainMenu.Grid.toString());
        this.collaborationMenu = new GMenu(GeneiousActionOptions.MainMenu.Collaboration.toString());
        this.helpMenu = new GMenu(GeneiousActionOptions.MainMenu.Help.toString());
        this.menuMnemonics = new HashMap<GMenu, String>();
        this.menuPositions = new HashMap<GeneiousActionOptions.MainMenu, ArrayList<Double>>();
        this.popupSubMenus = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();
        this.actionsByMenu = new HashMap<GeneiousActionOptions.MainMenu, List<GeneiousAction>>();
        this.documentViewerActions = new HashMap<DocumentViewerFactory, List<GeneiousActionWrapper>>();
        this.annotationGeneratorActions = new HashMap<SequenceAnnotationGenerator, GeneiousActionWrapper>();
        this.annotationGeneratorHandlers = new HashMap<SequenceAnnotationGenerator, GeneratorAction>();
        shortcutActionOptions = new HashMap<String, GeneiousActionOptions>();
        tablePopupActions = new ArrayList<GeneiousAction>();
        // Seeding the field with fileMenu keeps getMenuTargetComponent from dereferencing null.
        // Until the menu bar is showing, that method still returns null because fileMenu is not
        // showing.
        focusedComponent = fileMenu;

        // initialize mnemonics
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

        // populate menu names hashmap
        menuNames = new HashMap<GeneiousActionOptions.MainMenu, GMenu>();
        menuNames.put(GeneiousActionOptions.MainMenu.File, fileMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.New, newMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Edit, editMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Tools, toolsMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Help, helpMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Import, importMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Export, exportMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Collaboration, collaborationMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.View, viewMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Sequence, sequenceMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Grid, gridMenu);
        // NotPresent maps to fileMenu, so lookups for actions placed nowhere, as in hasVisibleSlot
        // and removeAction, get a menu instead of null.
        menuNames.put(GeneiousActionOptions.MainMenu.NotPresent, fileMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.AnnotateAndPredict, annotateMenu);

        // Log which menu gets activated
        ItemListener menuListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                Object item = e.getItem();
                if (e.getStateChange() == ItemEvent.SELECTED && item instanceof AbstractButton) {
                    LOG.info("menuBarActivated=" + ((AbstractButton) item).getText());
                }
            }
        };
        // fileMenu appears twice among the values, for File and for NotPresent, so the HashSet
        // makes sure each menu gets the listener only once.
        for (GMenu gMenu : new HashSet<GMenu>(menuNames.values())) {
            gMenu.addItemListener(menuListener);
        }


        // fill the menu position array
        for (GeneiousActionOptions.MainMenu thisMenu : GeneiousActionOptions.MainMenu.values()) {
            // Every MainMenu value gets a list, so menuPositions.get never returns null later.
            menuPositions.put(thisMenu, new ArrayList<Double>());
        }
        // fill the standard Actions:
        standardActions = new StandardActions(this, mainFrameHelper, helpController);

        // Registered last because these listeners immediately call addActionInternal, removeAction
        // and the service methods.
        MenuActionNotifier.addListener(new MenuActionListener(this));
        ServiceWrapper.selectionNotifier.addListener(new ServiceSelectionListener(this));
        // When a user changes a shortcut, the accelerator of the existing menu item with that
        // identifier is updated. Identifiers with no menu item in ActionStorage are skipped.
        GeneiousActionOptions.addShortcutChangeListener(new GeneiousActionOptions.ShortcutChangeListener() {
            @Override
            public void shortcutChanged(String identifier, KeyStroke shortcut) {
                JMenuItem menuItem = actionStorage.getMenuItem(identifier);
                if (menuItem != null) {
                    menuItem.setAccelerator(shortcut);
                }
            }
        });
    }

    /**
     * @return whether the collaboration menu has been made visible
     */
    boolean isCollaborationVisible() {
        return collaborationVisible;
    }

    /**
     * Reserves a mnemonic in the given menu so that {@link #createMnemonic} will not assign it.
     *
     * @param mainMenu - MainMenu that should have this mnemonic reserved
     * @param mnemonic - Mnemonic to reserve
     */
    public void reserveMnemonic(GeneiousActionOptions.MainMenu mainMenu, String mnemonic) {
        // The letter is lower-cased and appended to the menu's used string. For example, reserving
        // "X" in File adds "x", so createMnemonic will pass over x in that menu.
        GMenu menuName = menuNames.get(mainMenu);
        String existingMnemonics = menuMnemonics.get(menuName);
        menuMnemonics.put(menuName, existingMnemonics + mnemonic.toLowerCase());
    }

    /**
     * Finds the name of the menu that the specified character is the mnemonic for
     *
     * @param mnemonic The character to search for.  It must be an upper case letter, i.e. in range [KeyEvent.VK_A, KeyEvent.VK_Z], otherwise null will be returned
     * @return i.e. File menu, Tree->File menu, Export->File menu, etc.  Returns null if not found
     */
    public String getMenuNameForMnemonic(int mnemonic) {
        // Only key codes VK_A to VK_Z are accepted. For VK_E, charIndex is 4 and the character is
        // 'E', which matches the top-level Edit menu and gives "Edit menu". For VK_I, no top-level
        // menu matches, so the search goes into File's popup and finds Import ('i'), giving
        // "File->Import".
        if (mnemonic < KeyEvent.VK_A || mnemonic > KeyEvent.VK_Z) {
            return null;
        }
        int charIndex = mnemonic - KeyEvent.VK_A;
        char lowerCaseChar = (char) (((int) 'A') + charIndex);
        return findMenuTextForMnemonic("", mainMenuBar, lowerCaseChar);
    }

    /**
     * Runs in two passes: all direct visible submenus of this level first, then recursion into
     * each visible submenu in order. A match at one level therefore beats deeper matches under
     * earlier menus, and hidden menus such as an empty Collaboration menu are never searched. A
     * top-level hit returns "<text> menu", and a nested hit returns the chain of names joined by
     * "->".
     */
    private String findMenuTextForMnemonic(String prefix, MenuElement parentMenu, char mnemonic) {
        for (MenuElement element : parentMenu.getSubElements()) {
            if (element instanceof GMenu && ((GMenu) element).isVisible()) {
                GMenu menu = (GMenu) element;
                String text = menu.getText();

                // Compared case-insensitively because the top-level menus use capital mnemonics
                // and File's submenus use lower-case ones.
                if (Character.toUpperCase(menu.getMnemonic()) == Character.toUpperCase(mnemonic)) {
                    if (prefix.isEmpty()) {
                        return text + " menu";
                    } else {
                        return prefix + text;
                    }
                }
            }
        }
        for (MenuElement element : parentMenu.getSubElements()) {
            if (element instanceof GMenu && ((GMenu) element).isVisible()) {
                GMenu menu = (GMenu) element;
                String foundInSub = findMenuTextForMnemonic(menu.getText() + "->", menu.getPopupMenu(), mnemonic);
                if (foundInSub != null) {
                    return foundInSub;
                }
            }
        }
        return null;
    }

    /**
     * Adds menus to the bar
     */
    public void mainFrameInit() {
        // Sets the menu bar order. The Collaboration menu is not added here; it goes inside Tools
        // below.
        mainMenuBar.add(fileMenu);
        mainMenuBar.add(editMenu);
        mainMenuBar.add(viewMenu);
        mainMenuBar.add(toolsMenu);
        mainMenuBar.add(sequenceMenu);
        mainMenuBar.add(annotateMenu);
        mainMenuBar.add(gridMenu);
        mainMenuBar.add(helpMenu);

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

        fileMenu.addMenuListener(noOpMenuListener);
        editMenu.addMenuListener(noOpMenuListener);
        newMenu.addMenuListener(noOpMenuListener);
        exportMenu.addMenuListener(noOpMenuListener);
        importMenu.addMenuListener(noOpMenuListener);
        viewMenu.addMenuListener(noOpMenuListener);
        toolsMenu.addMenuListener(noOpMenuListener);
        sequenceMenu.addMenuListener(noOpMenuListener);
        annotateMenu.addMenuListener(noOpMenuListener);
        gridMenu.addMenuListener(noOpMenuListener);
        collaborationMenu.addMenuListener(noOpMenuListener);
        helpMenu.addMenuListener(noOpMenuListener);

        // Submenu mnemonics are lower-case, and findMenuTextForMnemonic matches them
        // case-insensitively.
        importMenu.setMnemonic('i');
        exportMenu.setMnemonic('e');
        newMenu.setMnemonic('n');
        // Each submenu added here gets its position recorded so menuPositions stays index-aligned
        // with the components. In File, New is at 0.0 at index 0, Import at 0.78 and Export at
        // 0.79. In Tools, Collaboration is at 0.89.
        fileMenu.insert(newMenu, 0);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(Double.valueOf(0.0));
        fileMenu.add(importMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(Double.valueOf(0.78));
        fileMenu.add(exportMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(Double.valueOf(0.79));
        toolsMenu.add(collaborationMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.Tools).add(Double.valueOf(0.89));
        // placeInMenu and hasVisibleSlot scan these lists assuming they are in ascending order.
        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.File));
        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.Tools));
        // Both menus stay hidden until placeInMenu puts a non-divider item into them.
        collaborationMenu.setVisible(collaborationVisible);
        gridMenu.setVisible(gridVisible);

        // Tracks keyboard focus across the whole application to pick the component that menu
        // actions should work on.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                Object newValue = e.getNewValue();
                // A repeat event for the component already recorded changes nothing, so it returns
                // before scheduling a refresh.
                if (newValue == focusedComponent) return;
                if (newValue instanceof JComponent) {
                    // Buttons and root panes are excluded, so focus moving onto a toolbar button
                    // or the root pane leaves the previous target in place.
                    if (((JComponent) newValue).isFocusable() && !(newValue instanceof AbstractButton) && !(newValue instanceof JRootPane)) {
                        JComponent component = ((JComponent) e.getNewValue());
                        // Only a showing component is stored, because getMenuTargetComponent
                        // returns null for one that is not showing. The service panel is repainted
                        // either way.
                        if (component.isShowing()) {
                            focusedComponent = component;
                        }
                        ServicePanel servicePanel = MainMenuManager.this.mainFrameHelper.getSelectedServicePanel();
                        if (servicePanel != null) {
                            servicePanel.repaint();
                        }
                    }
                }

                // Every other focus property change schedules a refresh, including changes to
                // components that were not recorded above.
                refreshMenuSoon();
                // A document table panel passes focus straight on to its table.
                if (newValue instanceof DocumentTablePanel) {
                    ((DocumentTablePanel) newValue).getDocumentTable().requestFocusInWindow();
                }
            }
        });

        // Registered only after the submenu positions are seeded, so placeInMenu computes indexes
        // against the submenus already present.
        standardActions.registerActions();
        refreshMenu();
    }

    /**
     * Sets a mnemonic on the given menu item. By default the first character of its name is used; if that clashes
     * with a mnemonic already used in the menu, the next character is tried, and so on.
     */
    public void createMnemonic(GMenu dest, JComponent objectToSetMnemonicFor) {
        // Only menu items with non-empty text get a mnemonic. Candidates are lower-cased, and
        // spaces, dots and letters already in the destination's used string are skipped. For
        // example, "Export" in a menu where 'e' is used tries 'e' and then 'x'; 'x' is free, so it
        // is set and appended to the used string.
        if (!(objectToSetMnemonicFor instanceof JMenuItem)) return;
        JMenuItem itemToSetMnemonicFor = (JMenuItem) objectToSetMnemonicFor;

        String name = itemToSetMnemonicFor.getText();
        if (name == null || name.length() == 0) {
            return;  // we must be a divider or something
        }

        int currentLetterIndex = 1;
        char mnemonic = name.substring(0, 1).toLowerCase().toCharArray()[0];

        // keep selecting the next mnemonic until we find one that isn't used
        while (currentLetterIndex < itemToSetMnemonicFor.getText().length() &&
                menuMnemonics.containsKey(dest) && (mnemonic == ' ' || mnemonic == '.' ||
                menuMnemonics.get(dest).contains("" + mnemonic))) {
            mnemonic = itemToSetMnemonicFor.getText().substring(currentLetterIndex, currentLetterIndex + 1).toLowerCase().toCharArray()[0];
            currentLetterIndex++;
        }
        // If the scan ran through the whole name, no mnemonic is set and nothing is recorded.
        if (currentLetterIndex == itemToSetMnemonicFor.getText().length()) {
            return;
        }
        itemToSetMnemonicFor.setMnemonic(mnemonic);
        menuMnemonics.put(dest, menuMnemonics.get(dest) + mnemonic);
    }

    public StandardActions getStandardActions() {
        return standardActions;
    }

    public Map<GeneiousActionOptions.MainMenu, GMenu> getMenuNames() {
        return menuNames;
    }

    public void assignMainFrameMenuBar(ISeekFrame mainFrame) {
        // The main frame gets the single shared menu bar; each document window gets its own bar
        // from assignDocumentFrameMenuBar.
        mainFrame.setJMenuBar(mainMenuBar);
    }

    /**
     * Builds a separate menu bar for one document window from the standard menu lists, the
     * external actions of its viewers and every registered document operation. Child actions are
     * folded into one submenu per parent, and each remaining action is sorted into its menu.
     * Actions with no menu place that have a shortcut are bound on the window's viewer panel
     * instead.
     */
    public void assignDocumentFrameMenuBar(ISeekDocumentFrame f) {
        JMenuBar menuBar = new JMenuBar();
        final SplittableViewersPanel viewersPanel = f.getDocumentPanel();

        // Create all the actions
        final List<GeneiousAction> fileActions = standardActions.getFileMenuActions();
        final List<GeneiousAction> editActions = standardActions.getEditMenuActions();
        final List<GeneiousAction> helpActions = standardActions.getHelpMenuActions();
        List<GeneiousAction> toolsActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> exportActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> sequenceActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> annotateActions = new ArrayList<GeneiousAction>();
        // A local list, separate from the allActions field, holding the top-level entries for this
        // window only.
        List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // External viewer actions go in first, followed by operation actions.
        actions.addAll(createExternalActions(viewersPanel));
        actions.addAll(createOperationActions(f));

        // One submenu per parent within this window, rebuilt each time another child of the same
        // parent shows up.
        Map<GeneiousActionOptions, GeneiousAction.SubMenu> popupParents = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();
        for (GeneiousAction action : actions) {
            GeneiousActionOptions options = action.getOptions();
            GeneiousActionOptions parent = options.getParentOptions();
            if (parent != null) {
                // A child that also names a main menu is replaced by a delegating copy marked
                // NotPresent, so it appears only inside its parent's submenu.
                if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                    // Don't place it in the main menu
                    final GeneiousAction toListenTo = action;
                    action = new GeneiousAction(toListenTo) {
                        public void actionPerformed(ActionEvent e) {
                            toListenTo.actionPerformed(e);
                        }
                    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
                }
                allActions.add(action);
                GeneiousAction.SubMenu containerAction = popupParents.get(parent);
                List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>();
                popupActions.add(action);
                if (containerAction != null) {
                    // The previous submenu for this parent is dropped and its children are carried
                    // into the new one.
                    allActions.remove(containerAction);
                    popupActions.addAll(containerAction.getSubMenuActions());
                } else {
                    // Need to add dividers
                    for (Double dividerPosition : parent.getSubmenuDividerPositions()) {
                        // Dividers are created only when the first child of a parent arrives; on
                        // later rebuilds they come along among the old submenu's actions.
                        popupActions.add(new GeneiousAction.Divider().setInPopupMenu(true, dividerPosition));
                    }
                }
                // Sort by popup menu position, then by name
                popupActions.sort((action1, action2) -> {
                    // Ties on popup position are broken by lower-cased name. For example, "align"
                    // and "Blast" both at 0.2 order as "align" and then "Blast".
                    int compare = Double.compare(action1.getOptions().getPopupMenuPosition(), action2.getOptions().getPopupMenuPosition());
                    if (compare == 0) {
                        compare = action1.getName().toLowerCase().compareTo(action2.getName().toLowerCase());
                    }
                    return compare;
                });

                containerAction = new GeneiousAction.SubMenu(parent, popupActions);
                allActions.add(containerAction);
                popupParents.put(parent, containerAction);
            } else {
                allActions.add(action);
            }
        }
        // Put the actions into their menus
        InputMap inputMap = viewersPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Actions with no menu place but with a shortcut are bound on the viewer panel with
        // WHEN_IN_FOCUSED_WINDOW, so the key works anywhere in this window.
        ActionMap actionMap = viewersPanel.getActionMap();
        for (GeneiousAction action : allActions) {
            // Only File, Tools, Sequence, Edit, Help, AnnotateAndPredict and Export are handled.
            // Actions for any other main menu get no entry in a document window.
            if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                switch (action.getMainMenuLocation()) {
                    case File:
                        fileActions.add(action);
                        break;
                    case Tools:
                        toolsActions.add(action);
                        break;
                    case Sequence:
                        sequenceActions.add(action);
                        break;
                    case Edit:
                        editActions.add(action);
                        break;
                    case Help:
                        helpActions.add(action);
                        break;
                    case AnnotateAndPredict:
                        annotateActions.add(action);
                        break;
                    case Export:
                        exportActions.add(action);
                        break;
                }
            } else {
                if (action.getShortcut() != null) {
                    actionMap.put(action.getIdentifier(), action);
                    inputMap.put(action.getShortcut(), action.getIdentifier());
                }
            }
        }

        // The split actions act on this window's panel; split(true) is the Top/Bottom split.
        GeneiousAction verticalSplitAction = new GeneiousAction(SPLIT_VERTICAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewersPanel.split(true);
            }
        };

        GeneiousAction horizontalSplitAction = new GeneiousAction(SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewersPanel.split(false);
            }
        };

        // The Export submenu is added only when some action asked for it, and it sits in File at
        // 0.79 as it does in the main window.
        if (!exportActions.isEmpty()) {
            GeneiousAction.SubMenu submenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Export")
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.79), exportActions);
            fileActions.add(submenu);
        }
        // Dividers are added only after all actions are in, so getActionsInMainMenuOrder can order
        // them together.
        fileActions.addAll(GeneiousActionOptions.MainMenu.File.getDividers());
        menuBar.add(createMenu(fileActions, GeneiousActionOptions.MainMenu.File.toString(), f));
        editActions.addAll(GeneiousActionOptions.MainMenu.Edit.getDividers());
        menuBar.add(createMenu(editActions, GeneiousActionOptions.MainMenu.Edit.toString(), f));
        // In a document window, the View menu holds only the two split actions.
        menuBar.add(createMenu(Arrays.asList(horizontalSplitAction, verticalSplitAction), GeneiousActionOptions.MainMenu.View.toString(), f));
        // Tools appears only if some action targets it, and then Preferences and Plugins are
        // appended.
        if (!toolsActions.isEmpty()) {
            toolsActions.addAll(GeneiousActionOptions.MainMenu.Tools.getDividers());
            toolsActions.add(StandardActions.preferencesAction);
            toolsActions.add(StandardActions.pluginsAction);
            menuBar.add(createMenu(toolsActions, GeneiousActionOptions.MainMenu.Tools.toString(), f));
        }
        if (!sequenceActions.isEmpty()) {
            sequenceActions.addAll(GeneiousActionOptions.MainMenu.Sequence.getDividers());
            menuBar.add(createMenu(sequenceActions, GeneiousActionOptions.MainMenu.Sequence.toString(), f));
        }
        if (!annotateActions.isEmpty()) {
            annotateActions.addAll(GeneiousActionOptions.MainMenu.AnnotateAndPredict.getDividers());
            menuBar.add(createMenu(annotateActions, GeneiousActionOptions.MainMenu.AnnotateAndPredict.toString(), f));
        }
        // Help is always present, even when only the standard help actions exist.
        menuBar.add(createMenu(helpActions, GeneiousActionOptions.MainMenu.Help.toString(), f));
        f.setJMenuBar(menuBar);
    }

    /**
     * Makes one OperationAction per registered, non-internal document operation for this window.
     * Each action reads its documents, selection and save action from the window when asked.
     */
    private Collection<? extends GeneiousAction> createOperationActions(ISeekDocumentFrame documentFrame) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        // The frame is reached through a weak reference, so these actions do not keep it strongly
        // reachable.
        final WeakReference<ISeekDocumentFrame> frameWeakReference = new WeakReference<ISeekDocumentFrame>(documentFrame);
        boolean showInternalOperations = false;
        List<DocumentOperation> pluginOperations = OperationRegistry.getOperations(showInternalOperations);
        for (DocumentOperation operation : pluginOperations) {

            OperationAction action = new OperationAction(operation, documentFrame.getDocumentPanel()) {
                @Override
                public Pair<List<AnnotatedPluginDocument>, SequenceSelection> getDocumentsAndSelection() {
                    SequenceSelection sequenceSelection = frameWeakReference.get().getSequenceSelection();
                    // A window with no sequence selection is reported as a selection with zero
                    // intervals.
                    return new Pair<List<AnnotatedPluginDocument>, SequenceSelection>(frameWeakReference.get().getDocumentPanel().getDocuments(), sequenceSelection == null ? new SequenceSelection(new SequenceSelection.SelectionInterval[0]) : sequenceSelection);
                }

                @Override
                public GeneiousAction getSaveAction() {
                    return frameWeakReference.get().getDocumentPanel().getSaveAction();
                }

                @Override
                public WritableDatabaseService getDestination(List<AnnotatedPluginDocument> docs) {
                    DatabaseService dest = null;
                    // With an empty document list the destination stays null. Otherwise the first
                    // document's database is used, but only if it is writable.
                    if (docs.size() > 0) {
                        dest = docs.get(0).getDatabase();
                    }
                    if (dest instanceof WritableDatabaseService) {
                        return (WritableDatabaseService) dest;
                    } else {
                        return null;
                    }
                }
            };
            action.setSemiDisabledMessage(OperationMessages.getSemiDisabledMessage(action.getName(), operation.getHelp()));
            // The action is marked semi-disabled when the window's current documents match none of
            // the operation's selection signatures.
            boolean selectionMatches = DocumentSelectionSignature.matches(operation.getSelectionSignatures(), frameWeakReference.get().getDocumentPanel().getDocuments());
            action.setSemiDisabled(!selectionMatches);
            result.add(action);
        }
        return result;
    }

    /**
     * Lists the menu wrappers for the external actions offered by this panel's viewers, with the
     * selected viewer first.
     */
    private Collection<? extends GeneiousAction> createExternalActions(SplittableViewersPanel viewersPanel) {
        List<GeneiousAction> wrappers = new ArrayList<GeneiousAction>();
        List<DocumentViewerWrapper> viewerFactories = viewersPanel.getViewerWrappersWithSelectedFirst();
        final Map<String, List<GeneiousActionWrapper>> factoryActions = getExternalActionsByIdentifier();
        Set<String> alreadyHandled = new HashSet<String>();
        for (DocumentViewerWrapper documentViewer : viewerFactories) {
            ActionProvider provider = documentViewer.getActionProvider();
            if (provider == null) continue;
            List<GeneiousAction> actions = provider.getExternalActions();
            for (GeneiousAction anAction : actions) {
                // Because the selected viewer comes first, its copy of an identifier is the one
                // counted, and later viewers offering the same identifier are skipped.
                if (!alreadyHandled.add(anAction.getIdentifier())) continue;
                final List<GeneiousActionWrapper> toUpdate = factoryActions.get(anAction.getIdentifier());
                if (toUpdate == null) {
                    // Every external action a viewer returns must have a wrapper registered from
                    // its factory's possible external actions.
                    throw new RuntimeException("A DocumentViewer returned an external action (" + anAction.getName() + ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()");
                }
                // The wrapper goes into the menu rather than the viewer's own action;
                // updateMenuActions later binds the viewer's action inside it.
                wrappers.add((GeneiousAction) toUpdate.get(0));
            }
        }

        return wrappers;
    }

    /**
     * Builds one document-window menu in main-menu order and logs activations the same way the
     * main menus do.
     */
    private static JMenu createMenu(List<GeneiousAction> options, String menuName, ISeekDocumentFrame frame) {
        final JMenu menu = new JMenu(menuName);
        menu.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                Object item = e.getItem();
                if (e.getStateChange() == ItemEvent.SELECTED && item instanceof AbstractButton) {
                    LOG.info("menuBarActivated=" + ((AbstractButton) item).getText());
                }
            }
        });
        for (GeneiousAction action : GeneiousAction.getActionsInMainMenuOrder(options)) {
            menu.add((Component) action.asMenuItem());
        }
        // On macOS, opening the menu while a modal dialog owned by the frame is showing disables
        // the menu. Deselecting or cancelling enables it again.
        if (SystemUtilities.isMac()) {
            menu.addMenuListener(new MenuListener() {
                public void menuSelected(MenuEvent e) {
                    for (Window child : frame.getOwnedWindows()) {
                        if (child instanceof Dialog && child.isShowing() && ((Dialog) child).isModal()) {
                            menu.setEnabled(false);
                            return;
                        }
                    }
                    menu.setEnabled(true);
                }

                public void menuDeselected(MenuEvent e) {
                    menu.setEnabled(true);
                }

                public void menuCanceled(MenuEvent e) {
                    menu.setEnabled(true);
                }
            });
        }
        return menu;
    }

    public GeneiousActionToolbar getToolBar() {
        return toolbar;
    }

    /**
     * Returns the most recently focused component, or null if it is not showing.
     *
     * @return the most recently focused component, or null if it is not showing
     */
    public JComponent getMenuTargetComponent() {
        // The tracked component may have been hidden or removed since it last gained focus, so it
        // is checked again here.
        if (!focusedComponent.isShowing()) return null;
        return focusedComponent;
    }

    /**
     * Updates the state of the standard actions for the current target component and then the
     * document viewer actions.
     */
    public void refreshMenu() {
        // Must run on the Swing event thread. Standard actions are updated first, then the viewer
        // wrapper bindings.
        Utils.assertIsDispatchThread();
        standardActions.updateActionStates(getMenuTargetComponent());
        refreshMenuSafely();
    }


    /**
     * Schedules {@link #refreshMenu()} to run soon.
     */
    public void refreshMenuSoon() {
        // Used by the focus listener so that a burst of focus events is handled through CallSoon
        // rather than refreshing directly on each one.
        CallSoon.add(refreshMenuRunnable);
    }

    /**
     * Switching the visible viewer changes which viewer's external actions should back the
     * wrappers.
     */
    public void visibleViewerChanged() {
        refreshMenu();
    }

    /**
     * Updates the document viewer actions. If annotation generator actions are still being added,
     * this is retried later on the EDT.
     */
    private void refreshMenuSafely() {
        // A new object for each call identifies this attempt as the lock owner so release can
        // check it.
        final Object locker = new Object();
        // tryLock fails while an annotation generator's action is still being added, or while
        // another refresh holds the lock. The refresh is then reposted to the event thread and
        // retried until it gets the lock.
        if (!annotationLock.tryLock(locker)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshMenuSafely();
                }
            });
            return;
        }

        try {
            updateMenuActions();
        } finally {
            // The lock is released even when updateMenuActions throws, for example on an unknown
            // external action.
            annotationLock.release(locker);
        }
    }

    // Private Methods
    private void updateMenuActions() {
        // The preview panel is found only when the main frame is focused and a database service
        // panel is selected.
        DocumentTablePanel previewPanel = null;
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if (activeWindow instanceof ISeekFrame) {
            ServicePanel panel = ServiceManager.getInstance().getSelectedServicePanel();
            if (panel instanceof DatabaseServicePanel) {
                previewPanel = ((DatabaseServicePanel) panel).getDocumentTablePanel();
            }
        }
        // The panel is taken from the focused component's ancestors first. Otherwise the selected
        // database panel's viewers are used when the main frame is active, or the active document
        // window's panel.
        AbstractViewersPanel documentPanel = AbstractViewersPanel.getDocumentPanelParent(focusedComponent);
        if (documentPanel == null) {
            if (activeWindow instanceof ISeekFrame) {
                ServicePanel panel = ServiceManager.getInstance().getSelectedServicePanel();
                if (panel instanceof DatabaseServicePanel) {
                    documentPanel = ((DatabaseServicePanel) panel).getDocumentTablePanel().getViewersPanel();
                }
            } else if (activeWindow instanceof ISeekDocumentFrame) {
                documentPanel = ((ISeekDocumentFrame) activeWindow).getDocumentPanel();
            }
        }
        // With no document panel, nothing is rebound and the wrappers keep their previous
        // bindings, since the reset below has not happened yet.
        if (documentPanel == null) return;
        documentPanel.refreshFocusOwner();

        // Update external actions
        Map<String, List<GeneiousActionWrapper>> factoryActions = getExternalActionsByIdentifier();
        List<DocumentViewerWrapper> viewersPanel = documentPanel.getViewerWrappersWithSelectedFirst();
        // Reversed so that the selected viewer is processed last and its binding wins. For
        // example, [Sequence (selected), Tree] becomes [Tree, Sequence], so if both offer
        // identifier X, X ends up bound to Sequence's action.
        Collections.reverse(viewersPanel);
        final AbstractViewersPanel finalDocumentPanel = documentPanel;
        for (final DocumentViewerWrapper documentViewer : viewersPanel) {
            ActionProvider provider = documentViewer.getActionProvider();
            if (provider == null) continue;
            List<GeneiousAction> actions = provider.getExternalActions();
            for (GeneiousAction anAction : actions) {
                final List<GeneiousActionWrapper> toUpdate = factoryActions.get(anAction.getIdentifier());
                if (toUpdate == null) {
                    // This can happen if a user disables a plugin while the sequence viewer is open.
                    String message = "A DocumentViewer returned an external action (" + anAction.getName() + ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()";
                    // Identifiers in ignoredActionIds only produce a warning; any other unknown
                    // identifier throws.
                    if (ignoredActionIds.contains(anAction.getIdentifier())) {
                        ApplicationLog.warning("This should only happen if you disabled a plugin while the sequence viewer was showing: " + message);
                    } else {
                        throw new RuntimeException(message);
                    }
                } else {
                    final DocumentTablePanel previewPanelRef = previewPanel;
                    for (GeneiousActionWrapper wrapper : toUpdate) {
                        // Each wrapper runs the viewer's action after expanding the preview panel,
                        // if there is one, and selecting that viewer.
                        wrapper.setInternalAction(anAction, new Runnable() {
                            @Override
                            public void run() {
                                if (previewPanelRef != null) {
                                    previewPanelRef.setPreviewPanelNotCollapsed();
                                }
                                finalDocumentPanel.setSelectedViewer(documentViewer);
                            }
                        });
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    final Map<String, List<GeneiousActionWrapper>> getExternalActionsByIdentifier() {
        Map<String, List<GeneiousActionWrapper>> result = new HashMap<String, List<GeneiousActionWrapper>>();
        for (List<GeneiousActionWrapper> list : documentViewerActions.values()) {
            indexWrappers(result, list);
        }
        indexWrappers(result, annotationGeneratorActions.values());
        return result;
    }

    /**
     * Setting the internal action to null unbinds each wrapper before it is indexed. Wrappers that
     * share an identifier collect in the same list.
     */
    private static void indexWrappers(Map<String, List<GeneiousActionWrapper>> result, Collection<GeneiousActionWrapper> list) {
        for (GeneiousActionWrapper wrapper : list) {
            wrapper.setInternalAction(null, null);
            String id = ((GeneiousAction) wrapper).getIdentifier();
            if (result.get(id) == null) result.put(id, new ArrayList<GeneiousActionWrapper>());
            result.get(id).add(wrapper);
        }
    }

    /**
     * handles a notification that services have been selected.
     *
     * @param addedService - service that was selected
     */
    void addServiceActions(ServiceWrapper addedService) {
        // Registers the service's actions with ActionStorage, as a separate copy, and places each
        // one. keepOverrides is true, and the actions are not added to the table popup.
        List<GeneiousAction> actions = getServiceActions(addedService);
        if (actions == null) return;
        actionStorage.registerActions(addedService, new ArrayList<GeneiousAction>(actions));
        for (GeneiousAction action : actions) {
            addActionInternal(action, true, false, null);
        }
    }

    /**
     * Returns the service's selection-only actions followed by its always-enabled actions. Along
     * the way it disables the selection-only ones in ActionStorage and maps the always-enabled
     * ones by identifier. It throws if the wrapper has no service or if either list is null.
     */
    private List<GeneiousAction> getServiceActions(ServiceWrapper service) {
        GeneiousService geneiousService = service.getService();
        if (geneiousService == null) {
            throw new IllegalArgumentException("ServiceWrapper has no internal service!!!\nwhen getting service actions for menu");
        }

        List<GeneiousAction> actions = geneiousService.getActionsEnabledWhenServiceSelected();
        if (actions == null) {
            throw new NullPointerException("GeneiousService cannot return null from getActionsEnabledWhenServiceSelected(). Use Collections.emptyList() instead");
        }
        // Copied so that addAll below does not change the list the service returned.
        actions = new ArrayList<GeneiousAction>(actions);
        for (GeneiousAction action : actions) {
            actionStorage.disableAction(action);
        }
        List<GeneiousAction> serviceActions = geneiousService.getActionsAlwaysEnabled();
        if (serviceActions == null) {
            throw new NullPointerException("GeneiousService cannot return null from getActionsAlwaysEnabled(). Use Collections.emptyList() instead");
        }
        for (GeneiousAction action : serviceActions) {
            actionStorage.mapActionByIdentifier(action);
        }
        actions.addAll(serviceActions);
        return actions;
    }

    /**
     * Add the divider between actions in the menu, based on the values of
     * MainMenuPosition in each of the dividers
     *
     * @param menu The main menu location to add the dividers to
     */
    private void addMenuDividers(GeneiousActionOptions.MainMenu menu) {
        // Adds each divider of this menu only where it would separate real items.
        if (menu == null) return;
        List<? extends GeneiousAction> dividers = menu.getDividers();
        for (GeneiousAction d : dividers) {
            if (hasVisibleSlot(d)) addAction(d);
        }
    }

    /**
     * Finds where the divider's position would fall among the positions already placed. It refuses
     * when that slot is first or last, or when the item just before it is already a separator. For
     * example, with positions [0.0, 0.5, 0.78, 0.79] a divider at 0.6 falls at index 2, so
     * component 1 is checked.
     */
    private boolean hasVisibleSlot(GeneiousAction action) {
        JMenu specifiedMenu = menuNames.get(action.getMainMenuLocation());
        double position = action.getOptions().getMainMenuPosition();
        List<Double> menuPosition = menuPositions.get(action.getMainMenuLocation());

        int itemIndex = menuPosition.size();
        int menuItemsBeforeInsertion = itemIndex;
        for (int i = 0; i < menuPosition.size(); i++) {
            final double currentItemPosition = menuPosition.get(i).doubleValue();
            if (currentItemPosition > position) {
                itemIndex = i;
                menuItemsBeforeInsertion = itemIndex;
                break;
            }
        }

        if (menuItemsBeforeInsertion == 0 || menuItemsBeforeInsertion == menuPosition.size()) return false;
        // This relies on menuPositions staying aligned with the menu's components.
        Component component = specifiedMenu.getMenuComponent(menuItemsBeforeInsertion - 1);
        if (component instanceof JPopupMenu.Separator) {
            return false;
        }
        return true;
    }

    /**
     * Adds an action to this menu.
     *
     * @param action The action to add
     */
    public void addAction(GeneiousAction action) {
        // Public entry point: keeps shortcut overrides and allows table popup entries, with no
        // fixed mnemonic.
        addActionInternal(action, true, true, null);
    }

    /**
     * @param action            The action to add
     * @param keepOverrides     True if any custom shortcut should be used
     * @param addToPopupActions True if the action should be added to the table popup actions
     * @param mnemonic          The mnemonic to use
     */
    void addActionInternal(GeneiousAction action, boolean keepOverrides, boolean addToPopupActions, Character mnemonic) {
        // Records the action, then either places it directly or, when it has parent options,
        // places it and rebuilds the parent's submenu, which then goes through the same toolbar
        // and menu placement below.
        allActions.add(action);
        // Only real actions with a non-empty toolbar name and kept overrides are offered for user
        // shortcuts.
        if ((!(action instanceof GeneiousAction.SubMenu) && !(action instanceof GeneiousAction.Divider)) && keepOverrides && !action.getOptions().getToolbarName().isEmpty()) {
            this.shortcutActionOptions.put(action.getIdentifier(), action.getOptions());
        }
        // Without keepOverrides, the override shortcut is reset to the default whenever the
        // current shortcut is not that same default object.
        if (!keepOverrides && action.getShortcut() != action.getOptions().getDefaultShortcut()) {
            action.getOptions().setOverrideShortcut(action.getOptions().getDefaultShortcut());
        }
        GeneiousActionOptions parent = action.getOptions().getParentOptions();
        // The action belongs inside its parent's submenu as well as wherever it places itself.
        if (parent != null) {
            ApplicationLog.debug("addAction: " + parent.getName() + ">>" + action.getName());
            if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                // Don't place it in the main menu
                final GeneiousAction toListenTo = action;
                GeneiousAction useForPopupMenu = new GeneiousAction(toListenTo) {
                    public void actionPerformed(ActionEvent e) {
                        toListenTo.actionPerformed(e);
                    }
                }.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
                action = useForPopupMenu;
            }
            if (parent.isInMainToolbar()) {
                addToolbarButton(action);
            }
            // Children of the align/assemble parent also go straight into the table popup list.
            if (parent == GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS) {
                if (action.isInPopupMenu() && addToPopupActions) tablePopupActions.add(action);
            }
            // The child is placed on its own as well. A NotPresent copy gets a storage entry but
            // no main-menu slot.
            placeInMenu(action, mnemonic);
            GeneiousAction.SubMenu containerAction = popupSubMenus.get(parent);
            List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>();
            popupActions.add(action);
            if (containerAction != null) {
                // The old submenu is taken out of menus, toolbar and popups before its replacement
                // is built.
                removeAction(containerAction);
                tablePopupActions.remove(containerAction);
                // Old dividers are dropped because a fresh set is added from the parent's divider
                // positions just below, which keeps them from piling up.
                for (GeneiousAction popupAction : containerAction.getSubMenuActions()) {
                    if (!(popupAction instanceof GeneiousAction.Divider))
                        popupActions.add(popupAction);
                }
            }
            // Need to add dividers
            for (Double dividerPosition : parent.getSubmenuDividerPositions()) {
                popupActions.add(new GeneiousAction.Divider().setInPopupMenu(true, dividerPosition));
            }
            popupActions = GeneiousAction.getActionsInPopupMenuOrder(popupActions);
            // From here on, action refers to the rebuilt submenu rather than the child.
            action = containerAction = new GeneiousAction.SubMenu(parent, popupActions);
            popupSubMenus.put(parent, containerAction);
        }
        if (action.isInPopupMenu() && addToPopupActions) tablePopupActions.add(action);
        // Parsed as (not a divider and placed in a main menu) or shown in the main toolbar.
        if (!(action instanceof GeneiousAction.Divider) && (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) || action.isInMainToolbar()) {
            addToolbarButton(action);
        }
        placeInMenu(action, mnemonic);
        // After a real item is added, this menu's dividers are added wherever they now separate
        // items.
        if (!(action instanceof GeneiousAction.Divider)) addMenuDividers(action.getMainMenuLocation());
    }

    /**
     * Creates the action's component through ActionStorage and inserts it into its main menu at
     * the index implied by its position. Positions, the Swing menu and actionsByMenu are then
     * updated together, through ThreadUtilities.invokeNowOrWait.
     */
    private void placeInMenu(final GeneiousAction action, final Character mnemonic) {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                // A null item means ActionStorage made no component for this action, and nothing
                // else is done.
                JComponent menuItem = actionStorage.addToMenu(action, mnemonic);
                if (menuItem == null) {
                    return;
                }
                if (action.getDescription() != null && !action.getDescription().equals("")) {
                    menuItem.setToolTipText(action.getDescription());
                }

                GeneiousActionOptions.MainMenu mainMenuLocation = action.getMainMenuLocation();
                // NotPresent actions keep their storage component but are not inserted into any
                // menu.
                if (mainMenuLocation == GeneiousActionOptions.MainMenu.NotPresent) {
                    return;
                }
                ArrayList<Double> menuPositionArray = menuPositions.get(mainMenuLocation);
                int index = -1;
                double position = action.getOptions().getMainMenuPosition();
                GMenu investigatingMenu = menuNames.get(mainMenuLocation);
                if (investigatingMenu == null) {
                    throw new NullPointerException("no such menu " + mainMenuLocation + " for " + action.getName());
                }
                if (action.getName() == null) {
                    throw new NullPointerException("action has no name");
                }
                // Finds the first placed item with a larger position, or an equal position whose
                // name sorts after this action's name. The scan stops at the menu's item count so
                // it never asks for a component the menu does not have.
                for (int i = 0; i < menuPositionArray.size(); i++) {
                    if (i >= investigatingMenu.getItemCount()) {
                        break;
                    }

                    final double currentItemPosition = menuPositionArray.get(i);
                    if (currentItemPosition > position) {
                        index = i;
                        break;
                    } else if (currentItemPosition == position) {
                        JMenuItem item = investigatingMenu.getItem(i);
                        // JMenu.getItem returns null for separators, so they are compared under
                        // the name "Divider".
                        String itemName = item == null ? "Divider" : item.getText();
                        if (action.getName().compareToIgnoreCase(itemName) < 0) {  // If action Name is before itemName
                            index = i;
                            break;
                        }
                    }
                }
                // If index is still -1, the item is appended at the end.
                switch (mainMenuLocation) {
                    case File:
                        fileMenu.add(menuItem, index);
                        break;
                    case Edit:
                        editMenu.add(menuItem, index);
                        break;
                    case Help:
                        helpMenu.add(menuItem, index);
                        break;
                    case Sequence:
                        sequenceMenu.add(menuItem, index);
                        break;
                    case Tools:
                        toolsMenu.add(menuItem, index);
                        break;
                    case AnnotateAndPredict:
                        annotateMenu.add(menuItem, index);
                        break;
                    case Export:
                        exportMenu.add(menuItem, index);
                        break;
                    case New:
                        newMenu.add(menuItem, index);
                        break;
                    case View:
                        viewMenu.add(menuItem, index);
                        break;
                    case Import:
                        importMenu.add(menuItem, index);
                        break;
                    case Pro:
                        // Placing an action in the Pro menu is refused with an exception.
                        throw new IllegalStateException("Pro menu no longer exists, action \"" + action.getName() + "\" cannot go there.");
                    case Collaboration:
                        collaborationMenu.add(menuItem, index);
                        // Only a real item makes the Collaboration or Grid menu visible; a divider
                        // alone does not.
                        if (!(action instanceof GeneiousAction.Divider)) {
                            collaborationMenu.setVisible(true);
                            collaborationVisible = true;
                        }
                        break;
                    case Grid:
                        gridMenu.add(menuItem, index);
                        if (!(action instanceof GeneiousAction.Divider)) {
                            gridMenu.setVisible(true);
                            gridVisible = true;
                        }
                        break;
                }
                // Records this item's position and sorts the list again, so it stays ascending and
                // aligned with the components.
                menuPositionArray.add(position);
                Collections.sort(menuPositionArray);
                List<GeneiousAction> actionsInMenu = actionsByMenu.computeIfAbsent(mainMenuLocation, menuLocation -> {
                    return new ArrayList<GeneiousAction>();
                });
                // Uses the same index in the action list, clamped so that -1 or an index past the
                // end appends.
                int actionInnerIndex = index;
                if (index == -1 || index > actionsInMenu.size()) {
                    actionInnerIndex = actionsInMenu.size();
                }
                actionsInMenu.add(actionInnerIndex, action);
            }
        });
    }

    public void addHelpToolBar() {
        // Builds a toolbar Help submenu at 0.982 from the actions already placed in the Help menu,
        // so it should be called after those are added.
        List<GeneiousAction> helpActions = actionsByMenu.get(GeneiousActionOptions.MainMenu.Help);
        addAction(new GeneiousAction.SubMenu(new GeneiousActionOptions("Help", "Show Help for Geneious",
                StandardIcons.help.getIcons()).setInMainToolbar(true, 0.982), helpActions));
    }

    /**
     * @param menu       The {@link GeneiousActionOptions.MainMenu} from which the
     *                   action will be returned
     * @param actionName The name of the action to get from the menu
     * @return A copy of the GeneiousAction in the menu whose name matches actionName (ignoring case),
     * or null if there is none.
     */
    @Nullable
    public GeneiousAction getActionCopyFromMainMenu(GeneiousActionOptions.MainMenu menu, String actionName) {
        // Looks for the first action in the menu whose name matches, ignoring case. Returns a new
        // action that forwards actionPerformed to it, or logs an error and returns null.
        List<GeneiousAction> actionsInTargetMenu = actionsByMenu.get(menu);
        if (actionsInTargetMenu == null) {
            ApplicationLog.error("Couldn't find any actions for menu: " + menu);
            return null;
        }
        for (GeneiousAction action : actionsInTargetMenu) {
            if (action.getName().equalsIgnoreCase(actionName)) {
                return new GeneiousAction(action) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        action.actionPerformed(e);
                    }
                };
            }
        }

        ApplicationLog.error("Couldn't find action with name: <"
                + actionName + "> In menu: <" + menu +
                "> This menu item has likely had it's name changed, been moved to a different menu, or perhaps the plugin which" +
                " creates this action is disabled you should update how this method is called to match the menu item's " +
                "new name/location or re-enable the plugin.");
        return null;
    }

    private void addToolbarButton(final GeneiousAction action) {
        // Runs through ThreadUtilities.invokeNowOrLater. Actions named "Contact Support" and "Back
        // Up Data..." get their one-time toolbar removal preference applied before being added.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if (action.getName().equals("Contact Support") || action.getName().equals("Back Up Data...")) {
                    toolbar.applyOneTimeRemovalFromToolbarPreferences(action);
                }
                // ActionStorage may return no button, and then the toolbar is left unchanged.
                AbstractButton b = actionStorage.addToToolbar(action);
                if (b != null) {
                    b.setFont(UI.Misc.getMainToolbarFont());
                    toolbar.addButton(b, action.isInMainToolbar());
                    toolbar.revalidate();
                }
            }
        });
    }

    /**
     * Returns the actions known to the main menu, including document viewer, annotation generator and
     * selected service actions, sorted by name. Sub menus and dividers are left out.
     *
     * @return The set of all actions in the menu.
     */
    public Set<GeneiousAction> getAllActions() {
        // Groups every known action by identifier. Viewer, generator and selected-service actions
        // replace any group with a single entry of their own. Each group is then resolved, and the
        // result is sorted by name with submenus and dividers removed.
        Map<String, List<GeneiousAction>> actionsByIdentifier = new HashMap<String, List<GeneiousAction>>();
        for (GeneiousAction action : new ArrayList<GeneiousAction>(allActions)) {
            actionsByIdentifier.computeIfAbsent(action.getIdentifier(), identifier -> new ArrayList<>()).add(action);
        }
        for (Map.Entry<DocumentViewerFactory, List<GeneiousActionWrapper>> entry : documentViewerActions.entrySet()) {
            for (GeneiousActionWrapper wrapper : entry.getValue()) {
                GeneiousAction action = (GeneiousAction) wrapper;
                actionsByIdentifier.put(action.getIdentifier(), Collections.singletonList(action));
            }
        }
        for (Map.Entry<SequenceAnnotationGenerator, GeneiousActionWrapper> entry : annotationGeneratorActions.entrySet()) {
            GeneiousAction action = (GeneiousAction) entry.getValue();
            actionsByIdentifier.put(action.getIdentifier(), Collections.singletonList(action));
        }
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        Collection<GeneiousAction> serviceActions = collectServiceActions((ServiceWrapper) mainFrameHelper.getSelectedService());
        for (GeneiousAction action : serviceActions) {
            actionsByIdentifier.put(action.getIdentifier(), Collections.singletonList(action));
        }
        for (List<GeneiousAction> actions : actionsByIdentifier.values()) {
            GeneiousAction action = actions.get(0);
            // A duplicated identifier whose first action ActionStorage already registers is kept
            // only when that first action is disabled.
            if (actionStorage.isInRegistry(action) && actions.size() > 1) {
                if (!action.isEnabled()) {
                    result.add(action);
                }
            } else if (actions.size() > 1 && !action.getOptions().isWorkflow()) {
                // Any other duplicated identifier is an error unless the action is a workflow.
                throw new IllegalStateException("Duplicate actions for " + action.getName() + " size=" + actions.size());
            } else {
                result.addAll(actions);
            }
        }
        // Service actions are added again here. The LinkedHashSet at the end drops entries equal
        // to one already present while keeping the name order.
        result.addAll(serviceActions);
        result.sort((action1, action2) -> action1.getName().compareToIgnoreCase(action2.getName()));
        result = result.stream().filter(action1 -> !(action1 instanceof GeneiousAction.SubMenu) && !(action1 instanceof GeneiousAction.Divider)).collect(Collectors.toList());
        return new LinkedHashSet<>(result);
    }

    /**
     * Walks from the selected service up through its parents, keeping the first action seen for
     * each identifier, so the nearest service wins. Each step calls getServiceActions and so also
     * disables selection-only actions in ActionStorage.
     */
    private Collection<GeneiousAction> collectServiceActions(ServiceWrapper selectedService) {
        Map<String, GeneiousAction> result = new HashMap<String, GeneiousAction>();
        while (selectedService != null) {
            List<GeneiousAction> serviceActions = getServiceActions(selectedService);
            for (GeneiousAction action : serviceActions) {
                result.putIfAbsent(action.getIdentifier(), action);
            }
            selectedService = selectedService.getParent();
        }
        return result.values();
    }

    /**
     * Removes the action from the menus, toolbar and popups. When it has a parent, it also
     * rebuilds or drops that parent's submenu.
     */
    void removeAction(final GeneiousAction action) {
        // The set is updated on the calling thread; the Swing work is handed to
        // ThreadUtilities.invokeNowOrLater.
        allActions.remove(action);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                GeneiousActionOptions parent = action.getOptions().getParentOptions();
                if (parent != null) {
                    GeneiousAction.SubMenu popupParentAction = popupSubMenus.get(parent);
                    ApplicationLog.debug("removeAction: " + parent.getName() + ">>" + action.getName());
                    if (popupParentAction == null) {
                        // A child cannot be removed unless its parent's submenu is known.
                        throw new IllegalStateException("popupParentActions is null for " + parent.getName() + ", map:\n" + popupSubMenus);
                    }
                    List<GeneiousAction> newPopupActions = new ArrayList<GeneiousAction>(popupParentAction.getSubMenuActions());
                    for (GeneiousAction popupAction : new ArrayList<GeneiousAction>(newPopupActions)) {
                        // Children are matched by identifier, not by object, so the NotPresent
                        // copies made in addActionInternal are removed too.
                        if (action.getIdentifier().equals(popupAction.getIdentifier())) newPopupActions.remove(popupAction);
                    }

                    popupSubMenus.remove(parent);
                    if (parent.isInPopupMenu()) {
                        tablePopupActions.remove(action);
                    }
                    // If only dividers would remain, the submenu is not rebuilt, so an empty
                    // parent disappears.
                    boolean allDividers = true;
                    for (GeneiousAction popupAction : newPopupActions) {
                        if (!(popupAction instanceof GeneiousAction.Divider)) {
                            allDividers = false;
                            break;
                        }
                    }
                    // The old submenu is removed through this same method before any replacement
                    // is added.
                    removeAction(popupParentAction);
                    if (!allDividers) {
                        GeneiousAction.SubMenu containerAction = new GeneiousAction.SubMenu(parent, newPopupActions);
                        popupSubMenus.put(parent, containerAction);
                        addAction(containerAction);

                    }
                }
                JComponent menuItem = actionStorage.removeFromMenu(action);
                if (menuItem != null) {
                    // Removing the component hides the Collaboration or Grid menu if no real items
                    // are left.
                    menuNames.get(action.getMainMenuLocation()).remove(menuItem);
                    if (action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Collaboration) {
                        hideIfEmpty(collaborationMenu);
                    } else if (action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Grid) {
                        hideIfEmpty(gridMenu);
                    }

                    // The position is boxed, so this removes one entry equal to it rather than an
                    // entry at an index.
                    menuPositions.get(action.getMainMenuLocation()).remove(action.getOptions().getMainMenuPosition());
                }
                AbstractButton oldAction = actionStorage.removeFromToolbar(action);
                if (oldAction != null) {
                    toolbar.removeAction(action);
                }
                tablePopupActions.remove(action);
            }
        });
    }

    /**
     * Hides the menu if it has no menu items
     *
     * @param menu the Menu whose visibility should be set depending on the number of elements
     */
    private static void hideIfEmpty(JMenu menu) {
        // A menu holding only separators counts as empty, because getItem returns null for
        // separators.
        boolean hide = true;
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i) != null) {
                hide = false;
                break;
            }
        }
        if (hide) {
            menu.setVisible(false);
        }
    }

    /**
     * If the removed service is the selected one, the disabled states are updated first. Each
     * registered action is then removed from the menus and re-enabled in ActionStorage, and the
     * registration is dropped.
     */
    void removeServiceActions(ServiceWrapper removal) {
        if (removal != null && removal.getService() == ServiceUtilities.getSelectedService()) {
            serviceUnselected();
        }
        List<GeneiousAction> actions = actionStorage.getRegisteredActions(removal);
        if (actions == null) {
            return;
        }
        for (GeneiousAction action : actions) {
            removeAction(action);
            actionStorage.enableAction(action);
        }
        actionStorage.unregisterActions(removal);
    }

    /**
     * Refreshes each registered action of the selected service. A "Folder..." action also gets a
     * renamed copy in the Export or New menu.
     */
    public void serviceSelected(ServiceWrapper selected) {
        List<GeneiousAction> actions = actionStorage.getRegisteredActions(selected);
        if (actions == null) {
            return;
        }
        for (final GeneiousAction action : actions) {
            actionStorage.refreshAction(action);
            if (action.getName().equals("Folder...")) {
                createFolderAction(action);
            }
        }
    }

    // adds a renamed copy of the folder action to the Export or New menu
    private void createFolderAction(GeneiousAction folderAction) {
        // The copy forwards actionPerformed to the original. It is named "Export Folder..." or
        // "New Folder..." depending on the original's menu, and any other location adds nothing.
        GeneiousAction folderActionCopy = new GeneiousAction(folderAction) {
            @Override
            public void actionPerformed(ActionEvent e) {
                folderAction.actionPerformed(e);
            }
        };
        if (folderAction.getMainMenuLocation().equals(GeneiousActionOptions.MainMenu.Export)) {
            folderActionCopy.setName("Export Folder...");
            actionStorage.addToMenu(folderActionCopy, standardActions.exportMenu);
        } else if (folderAction.getMainMenuLocation().equals(GeneiousActionOptions.MainMenu.New)) {
            folderActionCopy.setName("New Folder...");
            actionStorage.addToMenu(folderActionCopy, standardActions.addMenu);
        }
    }

    public void serviceUnselected() {
        actionStorage.updateDisabledState();
    }


    public List<GeneiousAction> getTablePopupActions() {
        // Returns the live list, so changes made by callers affect the table popup.
        return tablePopupActions;
    }

    /**
     * returns the popup menu actions for the given service
     */
    public List<GeneiousAction> getPopupActions(ServiceWrapper server) {
        // Gathers the service's always-enabled actions, its write action when the service is
        // writable, its selection-only actions and its delete and restore actions, and keeps those
        // flagged for the popup menu.
        List<GeneiousAction> popupMenuActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>(server.getService().getActionsAlwaysEnabled());
        List<GeneiousAction> actionsEnabled = server.getService().getActionsEnabledWhenServiceSelected();
        if (server.getService() instanceof WritableDatabaseService) {
            actions.add(server.getWriteAction());
        }
        assert (actionsEnabled != null);
        actions.addAll(actionsEnabled);
        actions.addAll(ServiceTree.getDeleteAndRestoreActions(server, mainFrameHelper.getSelectedWritableDatabaseServices(true)));

        // A service with no actions at all yields an empty list.
        if (actions.size() == 0) {
            return popupMenuActions;
        }

        for (GeneiousAction anAction : actions) {
            // If the popup menu attribute is set for this action then add it.
            if (anAction.isInPopupMenu()) {
                // a "Folder..." action in the Export menu is shown as "Export Folder..."
                if (anAction.getName().equals("Folder...") && anAction.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Export) {
                    // The rename is applied to the action object itself, so the new name stays
                    // after the popup closes.
                    anAction.setName("Export Folder...");
                }
                popupMenuActions.add(anAction);
            }
        }

        return popupMenuActions;
    }

    public MainFrameHelper getMainFrameHelper() {
        return mainFrameHelper;
    }

    public InputMap getInputMap() {
        // Shortcuts registered here fire anywhere in the main frame's focused window.
        return GuiUtilities.getMainFrame().getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public ActionMap getActionMap() {
        AbstractFrame frame = GuiUtilities.getMainFrame();
        // The main frame has to be set through GuiUtilities before any action map is requested.
        if (frame == null) {
            throw new NullPointerException("GuiUtilities.setMainFrame() hasn't been called yet");
        }
        return frame.getRootPane().getActionMap();
    }

    // Inner Classes
    static class AnnotationLock {
        /**
         * Each reader is one annotation generator addition still in progress. While any reader is
         * present, menu refreshes cannot take the lock.
         */
        private final Set<Object> readers = new HashSet<Object>();
        /**
         * At most one refresh holds the lock at a time, identified by the object it passed to
         * tryLock.
         */
        private Object owner = null;

        synchronized void addReader(Object reader) {
            readers.add(reader);
        }

        synchronized void removeReader(Object reason) {
            readers.remove(reason);
        }

        /**
         * Succeeds only when there are no readers and no owner, and it is not reentrant. A refresh
         * that fails simply retries later.
         */
        synchronized boolean tryLock(Object requester) {
            if (readers.isEmpty() && owner == null) {
                owner = requester;
                return true;
            }
            ApplicationLog.debug("Failed to get read lock for AnnotationGeneratorLock");
            return false;
        }

        /**
         * Only the requester that took the lock may release it, which the assertion checks when
         * assertions are enabled.
         */
        synchronized void release(Object requester) {
            assert (owner == requester);
            owner = null;
        }
    }
}
