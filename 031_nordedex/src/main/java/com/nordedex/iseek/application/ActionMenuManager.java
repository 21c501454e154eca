/*
 * Builds and maintains the main menu bar, the toolbar and the table popup list, and builds a
 * separate menu bar for each document frame. Actions arrive through listeners registered in the
 * constructor for plugin actions, viewer factories, annotation generators and service selection.
 * They flow through addActionWithOptions into insertMenuItem, which places each item using the
 * per-menu sorted position lists, and removeAction undoes the same registrations. Actions whose
 * options name a parent are gathered into a SubMenu that is rebuilt on every add or remove.
 * Wrapped viewer actions are rebound on focus changes to the action of the viewer in the focused
 * panel, and mainFrameInit must run to fill the menu bar and start that focus tracking.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServiceMenuHost;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.MainMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewerManager;
import com.nordedex.iseek.plugin.DocumentOperationManager;
import com.nordedex.utilities.SettingsFlusher;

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

import unnamed.Log;

/**
 * Manages all the actions in the Geneious GUI. This includes adding and removing actions to the toolbar and menus.
 *
 * The two most important methods are addAction and removeAction.
 */
public class ActionMenuManager implements ServiceMenuHost, ActionMenuRegistry.Host {

    /**
     * Supplies the standard File, Edit and Help actions, receives viewer factories and main-frame
     * viewer changes, and is refreshed against the target component on every refreshMenu; the
     * constructor creates it with this manager as its host.
     */
    private SettingsPanelHost standardActions;
    /**
     * Component that the menus are refreshed against. It starts as the File menu and is replaced
     * by the focus listener in mainFrameInit with the last focused, showing, focusable component
     * that is neither a button nor a root pane; getMenuTargetComponent yields null while it is not
     * showing.
     */
    private JComponent menuTargetComponent = null;

    /**
     * User preferences node for this package, handed to the toolbar in a later initializer; field
     * initializers run in textual order, so this one must stay above the toolbar's.
     */
    private Preferences preferences = Preferences.userNodeForPackage(ActionMenuManager.class);
    
    /**
     * Menu bar of the main frame only; mainFrameInit fills it and assignMainFrameMenuBar installs
     * it, while document frames get their own bars.
     */
    private JMenuBar mainMenuBar = new JMenuBar();
    
    private GeneiousActionToolbar toolBar = new GeneiousActionToolbar(preferences, true, true);
    
    /**
     * Registry built with this manager as host; it creates and tracks the menu item and toolbar
     * button for each action, records each service's action list and holds enabled state, so every
     * add or remove here goes through it first.
     */
    private ActionMenuRegistry actionRegistry = new ActionMenuRegistry(this);

    //The menus:
    private GMenu fileMenu = new GMenu("File");
    /**
     * Import and Export are not placed on the menu bar; mainFrameInit nests both inside the File
     * menu.
     */
    private GMenu importMenu = new GMenu("Import");
    private GMenu exportMenu = new GMenu("Export");
    private GMenu editMenu = new GMenu("Edit");
    private GMenu viewMenu = new GMenu("View");
    private GMenu toolsMenu = new GMenu("Tools");
    private GMenu sequenceMenu = new GMenu("Sequence");
    private GMenu annotateMenu = new GMenu("Annotate & Predict");
    private GMenu gridMenu = new GMenu("Grid");
    private GMenu collaborationMenu = new GMenu("Collaboration");
    /**
     * Menu titled with the running product's name, placed last on the bar.
     */
    private GMenu proMenu = new GMenu(BuildInfo.getProductName());
    
    private GMenu helpMenu = new GMenu("Help");

    /**
     * Collaboration and Grid start hidden; mainFrameInit applies these flags, and insertMenuItem
     * sets them once a non-divider item lands in the menu, so items added before the bar is built
     * still make the menu show.
     */
    private boolean collaborationMenuVisible = false;
    private boolean gridMenuVisible = false;
    
    /** The mnemonic characters already used in each menu */
    private Map<GMenu, String> menuMnemonics = new HashMap<GMenu, String>();
    
    /** A map of the menu positions of all actions */
    private Map<GeneiousActionOptions.MainMenu, ArrayList<Double>> menuPositions = new HashMap<GeneiousActionOptions.MainMenu, ArrayList<Double>>();

    /** list of submenus that might need to be deleted or managed */
    private Map<GeneiousActionOptions, GeneiousAction.SubMenu> subMenus = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();
    /**
     * Wrapped external actions created for each viewer factory in viewerAdded; viewerRemoved calls
     * removeAction on each of them. With generatorActions this is the source of the identifier map
     * built by buildViewerActionMap.
     */
    private Map<DocumentViewerFactory, List<WrappedAction>> viewerActions = new HashMap<DocumentViewerFactory, List<WrappedAction>>();
    /**
     * Wrapped action for each annotation generator and, in the next map, the
     * AnnotationGeneratorAction that owns it and is registered as a selection listener;
     * generatorRemoved clears both entries.
     */
    private Map<SequenceAnnotationGenerator, WrappedAction> generatorActions = new HashMap<SequenceAnnotationGenerator, WrappedAction>();
    private Map<SequenceAnnotationGenerator, AnnotationGeneratorAction> generatorViewers = new HashMap<SequenceAnnotationGenerator, AnnotationGeneratorAction>();
    /**
     * Options of every action added with setShortcut true, except submenus and dividers, keyed by
     * identifier; a later action with the same identifier replaces the earlier entry.
     */
    private Map<String, GeneiousActionOptions> shortcutOptions = new HashMap<String, GeneiousActionOptions>();

    
    private MainFrameHelper mainFrameHelper;
    private String title;
    
    /**
     * Icon of 16 by 16 pixels whose paint method draws nothing.
     */
    private static final Icon blankIcon = new Icon() {
        public void paintIcon(Component c, Graphics g, int x, int y) {}
        public int getIconWidth() {
            return 16;
        }
        public int getIconHeight() {
            return 16;
        }
    };
    
    /**
     * Options for the document frame's split actions built in assignDocumentFrameMenuBar;
     * positions 0.55 and 0.56 order Left/Right before Top/Bottom once the View menu is sorted.
     */
    public static final GeneiousActionOptions SPLIT_HORIZONTAL_ACTION_OPTIONS = new GeneiousActionOptions("Split Viewer Left/Right", null, IconUtilities.getIcons("splitHorizontal16.png"))
            .setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.55);
    public static final GeneiousActionOptions SPLIT_VERTICAL_ACTION_OPTIONS = new GeneiousActionOptions("Split Viewer Top/Bottom", null, IconUtilities.getIcons("splitVertical16.png"))
            .setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.56);

    /**
     * Shared by all instances. generatorAdded registers a reader before its invokeLater and
     * removes it after the generator's action is added, and refreshFocusedMenus cannot acquire
     * while any reader exists, so focus refreshes are postponed over that interval.
     */
    private static final UpdateLock menuLock = new UpdateLock();

    /**
     * Returns a new list, so callers can change it without touching shortcutOptions; the options
     * objects in it are the ones stored here.
     */
    public List<GeneiousActionOptions> getActionOptionsThatCanHaveAShortcut() {
        return new ArrayList<GeneiousActionOptions>(shortcutOptions.values());
    }

    /**
     * Small monitor used as a lock: any number of readers may be registered, and one owner may
     * hold it only while there are no readers. Acquiring never blocks; a refused caller gets false
     * instead.
     */
    private static class UpdateLock {
        private final Set<Object> readers = new HashSet<Object>();
        private Object owner = null;

        synchronized void addReader(Object reader) {
            readers.add(reader);
        }

        synchronized void removeReader(Object reader) {
            readers.remove(reader);
        }

        /**
         * Succeeds only when no reader is registered and no owner holds the lock; a caller that
         * gets false must retry, as refreshFocusedMenus does by requeuing itself.
         */
        synchronized boolean tryAcquire(Object owner) {
            if (readers.isEmpty() && this.owner == null) {
                this.owner = owner;
                return true;
            } else {
                Log.info("Failed to get read lock");
                return false;
            }
        }

        /**
         * The token must be the object passed to tryAcquire; the assertion checks this only when
         * assertions are enabled, and the owner is cleared either way.
         */
        synchronized void release(Object owner) {
            assert this.owner == owner;
            this.owner = null;
        }
    }

    /**
     * Seeds the lookup tables and subscribes to action, viewer, generator, service and shortcut
     * events; the menu bar itself is not filled until mainFrameInit.
     */
    public ActionMenuManager(MainFrameHelper helper, final SettingsPanelHost.Listener listener) {
        mainFrameHelper = helper;

        // Initial target until the focus listener sees a suitable component.
        menuTargetComponent = fileMenu;
        
        // Each menu starts with an empty string of used mnemonics so reserveMnemonic and
        // createMnemonic can append to it; without an entry, string concatenation would start from
        // the text null.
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
        menuMnemonics.put(annotateMenu, "");
        
        // menuByLocation is declared near the end of the class, but its initializer runs before
        // this constructor body, so the map already exists here. NotPresent maps to the File menu.
        menuByLocation.put(GeneiousActionOptions.MainMenu.File, fileMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Edit, editMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Tools, toolsMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Help, helpMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Import, importMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Export, exportMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Collaboration, collaborationMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Pro, proMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.View, viewMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Sequence, sequenceMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.Grid, gridMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.NotPresent, fileMenu);
        menuByLocation.put(GeneiousActionOptions.MainMenu.AnnotateAndPredict, annotateMenu);
        
        for(GeneiousActionOptions.MainMenu menu : GeneiousActionOptions.MainMenu.values()) {
            menuPositions.put(menu, new ArrayList<Double>());  //give all menus a list showing the position of all actions in the menu
        }

        standardActions = new SettingsPanelHost(this, helper, listener);
        
        // One listener handles actions, viewer factories and annotation generators as they are
        // added or removed.
        ListenerRegistry.addListener(new ListenerRegistry.Listener() {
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

            public void viewerAdded(final DocumentViewerFactory factory) {
                 // Settings are flushed before the factory is registered and its actions are
                 // wrapped.
                 SettingsFlusher.flushThen(new Runnable() {
                     public void run() {
                         standardActions.addViewerFactory(factory);

                         // Built before this factory's actions are added, so it holds only
                         // identifiers offered by other factories or generators; building it also
                         // clears every wrapped action's current binding until the next focus
                         // refresh.
                         Map<String, List<WrappedAction>> existingActions = buildViewerActionMap();

                         List<WrappedAction> actions = new ArrayList<WrappedAction>();
                         for (GeneiousAction action : factory.getPossibleExternalActions()) {
                             WrappedAction wrapped = WrappedAction.factory.wrap(action, false);
                             actions.add(wrapped);
                             // Every external action is recorded for shortcuts, but only the first
                             // source of an identifier gets a popup entry: if two factories offer
                             // the same identifier, the second one's wrapped copy is added to the
                             // menus without a popup entry.
                             addActionWithOptions((GeneiousAction) wrapped, true, !existingActions.containsKey(action.getIdentifier()), null);
                         }
                         viewerActions.put(factory, actions);
                     }
                 });
            }

            public void viewerRemoved(final DocumentViewerFactory factory) {
                SettingsFlusher.flushThen(new Runnable() {
                    public void run() {
                        standardActions.removeViewerFactory(factory);
                        // Removes exactly the wrapped objects that viewerAdded created for this
                        // factory.
                        for(WrappedAction action : viewerActions.get(factory)) {
                            removeAction((GeneiousAction) action);
                        }
                        viewerActions.remove(factory);
                    }
                });
            }

            public void generatorAdded(final SequenceAnnotationGenerator generator) {
                // The object serves only as a reader token for menuLock and is removed once the
                // wrapped action has been added below.
                final Object o = new Object(); //Just used to grab a lock
                menuLock.addReader(o);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        final AnnotationGeneratorAction annotator = new AnnotationGeneratorAction(generator);
                        generatorViewers.put(generator, annotator);
                        final WrappedAction wrappedAction = WrappedAction.factory.wrap(annotator.getAction(), true);
                        generatorActions.put(generator, wrappedAction);
                        // Marking the identifier lets updateFocusedViewerActions log a warning
                        // instead of throwing when a viewer still offers this action after its
                        // generator is gone.
                        disabledActionIds.add(((GeneiousAction) wrappedAction).getIdentifier());
                        addAction((GeneiousAction) wrappedAction);
                        menuLock.removeReader(o);

                        // Registered last, after the action is already in the menus.
                        DocumentOperationManager.addSelectionListener(annotator);
                    }
                });
            }

            public void generatorRemoved(final SequenceAnnotationGenerator generator) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        WrappedAction wrappedAction = generatorActions.get(generator);
                        removeAction((GeneiousAction) wrappedAction);
                        generatorActions.remove(generator);
                        // generatorViewers.remove returns the annotator registered in
                        // generatorAdded, so one call drops the map entry and supplies the
                        // listener to unregister.
                        DocumentOperationManager.removeSelectionListener(generatorViewers.remove(generator));
                    }
                });
            }

        });

        ViewerManager.addViewerListener(new ViewerManager.ViewerListener() {
            public void onViewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewerManager.ViewerLocation location) {
                // Only viewer changes in the main frame reach the standard actions; document
                // frames build their own menus in assignDocumentFrameMenuBar.
                if(location == ViewerManager.ViewerLocation.MAIN_FRAME) {
                    standardActions.viewersChanged(viewers);
                }
            }
        });
        
        com.nordedex.core.services.ServiceWrapper.listenerRegistry.addServiceListener(new ServiceListener() {
            public void onStatusChanged(ServiceWrapper serviceWrapper, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
                //not interested
            }

            public void onServiceSelected(final ServiceWrapper oldService, final ServiceWrapper newService) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        addServiceActions(newService);
                    }
                });
            }

            public void onServiceUnselected(final ServiceWrapper oldService, final ServiceWrapper newService) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        removeServiceActions(newService);
                    }
                });
            }

            public void onServiceChanged(ServiceWrapper newService, ServiceWrapper oldService) {
                //don't care
            }

            
        });

        GeneiousActionOptions.addShortcutChangeListener(new GeneiousActionOptions.ShortcutChangeListener() {
            public void shortcutChanged(String identifier, KeyStroke newKeyStroke) {
                // Keeps the accelerator shown on an existing menu item in step with the new
                // shortcut; identifiers without a menu item are ignored.
                JMenuItem menuItem = actionRegistry.getMenuItem(identifier);
                if(menuItem != null) {
                    menuItem.setAccelerator(newKeyStroke);
                }
            }
        });


    }

    /**
     * Saves mnemonic char for use in action menu
     * @param menuName the name of the menu
     * @param mnemonic the string to reserve
     */
    public void reserveMnemonic(GeneiousActionOptions.MainMenu menuName, String mnemonic) {
        // Appends in lower case because createMnemonic compares lower-cased characters: reserving
        // "S" for File turns its string from "" into "s", so 's' is skipped there afterwards.
        GMenu menu = menuByLocation.get(menuName);
        menuMnemonics.put(menu, menuMnemonics.get(menu) + mnemonic.toLowerCase());        
    }
    
    // Builds the main menu bar and starts tracking the focused component.
    public void mainFrameInit() {
        // Menu bar order follows these calls; Import and Export are nested in File below.
        mainMenuBar.add(fileMenu);
        mainMenuBar.add(editMenu);
        mainMenuBar.add(viewMenu);
        mainMenuBar.add(toolsMenu);
        mainMenuBar.add(sequenceMenu);
        mainMenuBar.add(annotateMenu);
        mainMenuBar.add(gridMenu);
        mainMenuBar.add(collaborationMenu);
        mainMenuBar.add(helpMenu);
        mainMenuBar.add(proMenu);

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

        // The same listener instance is attached to every top-level menu and to Import and Export.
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

        importMenu.setMnemonic('i');
        exportMenu.setMnemonic('e');
        // Import and Export sit in File at positions 0.78 and 0.79; recording them in the File
        // position list and sorting makes insertMenuItem treat them as occupying those positions
        // when later File actions arrive.
        fileMenu.add(importMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.78);
        fileMenu.add(exportMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.79);
        
        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.File));
        
        // Applies flags that insertMenuItem may already have set before the bar was built.
        collaborationMenu.setVisible(collaborationMenuVisible);
        gridMenu.setVisible(gridMenuVisible);

        // Listens to every property change of the focus manager, with no property filter, to pick
        // the component the menus act on and to schedule a menu refresh.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                Object o = evt.getNewValue();
                // Repeated reports of the current target return at once, without a refresh.
                if (o == menuTargetComponent) {
                    return;
                }
                // Buttons and root panes are skipped, so clicking a toolbar button or menu item
                // does not replace the component the menus act on.
                if (o instanceof JComponent &&
                        ((JComponent) o).isFocusable() &&
                        !(o instanceof AbstractButton) &&
                        !(o instanceof JRootPane)) {

                    JComponent newFocus = (JComponent) evt.getNewValue();
                    // A component that gains focus while not showing is not adopted, but the
                    // selected service panel is still repainted.
                    if (newFocus.isShowing()) {
                        menuTargetComponent = newFocus;
                    }
                    ServicePanel sp = mainFrameHelper.getSelectedServicePanel();
                    if (sp != null) {
                        sp.repaint();
                    }
                }
                // Runs for every other event, including ones whose new value is null or not a
                // component.
                refreshMenuSoon();
                // Focus on the table panel itself is passed on to its table.
                if (o instanceof DocumentTablePanel) {
                    DocumentTablePanel panel = (DocumentTablePanel) o;
                    panel.getDocumentTable().requestFocusInWindow();
                }
            }
        });
        // Standard actions are initialised only after the focus listener is in place, and the
        // menus are then refreshed once directly rather than through CallSoon.
        standardActions.initialize();

        refreshMenu();
    }

    /**
     * Adds menu items with mnemonics automatically.
     * @param menu the menu the item belongs to
     * @param comp the menu item
     */
    public void createMnemonic(GMenu menu, JComponent comp) {
        // Items that are not JMenuItem, such as separators, and items with an empty or null label
        // get no mnemonic.
        if(!(comp instanceof JMenuItem)) {
            return;
        }
        JMenuItem menuItem = (JMenuItem)comp;
        String menuItemText = menuItem.getText();
        if(menuItemText == null || menuItemText.length() == 0) {
            return;
        }
        
        // Picks the first lower-cased character that is not a space, a period or already used in
        // this menu. Example: "Open File" in a menu whose string is "o" rejects 'o', moves to 'p',
        // and sets 'p', making the string "op".
        char guess = menuItemText.substring(0, 1).toLowerCase().toCharArray()[0];
        
        int charIndex = 1;
        while(charIndex < menuItem.getText().length() && menuMnemonics.containsKey(menu) &&
                (guess == ' ' || guess == '.' || 
                menuMnemonics.get(menu).contains("" + guess))) {
            
            guess = menuItem.getText().substring(charIndex, charIndex + 1).toLowerCase().toCharArray()[0];
            charIndex++;
        }
        // The loop ran to the end of the label, so no mnemonic is set; this includes every
        // one-character label, where charIndex starts equal to the length.
        if(charIndex == menuItem.getText().length()) {
            return;  //no more mnemonics for this menu!
        }
        menuItem.setMnemonic(guess);
        menuMnemonics.put(menu, menuMnemonics.get(menu) + guess);
    }
    
    public SettingsPanelHost getStandardActions() {
        return standardActions;
    }              

    /**
     * Returns the live map, so changes made by callers affect menu lookup here.
     */
    public Map<GeneiousActionOptions.MainMenu, GMenu> getMenuNames() {
        return menuByLocation;
    }    

    public void assignMainFrameMenuBar(ISeekFrame frame) {
        frame.setJMenuBar(mainMenuBar);
    }

    /**
     * Builds a separate menu bar for one document frame from the standard File, Edit and Help
     * actions, the two split actions and the external actions of the frame's viewers present at
     * the time of the call, and binds shortcuts of viewer actions without a menu location in the
     * frame's input map.
     */
    public void assignDocumentFrameMenuBar(ISeekDocumentFrame documentFrame) {

        JMenuBar menuBar = new JMenuBar();
        final SplittableViewersPanel docPanel = documentFrame.getDocumentPanel();
        List<GeneiousAction> fileActions = standardActions.getFileActions();
        List<GeneiousAction> editActions = standardActions.getEditActions();
        List<GeneiousAction> helpActions = standardActions.getHelpActions();
        List<GeneiousAction> sequenceActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> annotateActions = new ArrayList<GeneiousAction>();

        InputMap inputMap = docPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = docPanel.getActionMap();        
        // Viewers are visited selected first, and actionsAdded keeps one entry per identifier, so
        // an action offered by several viewers appears once.
        List<DocumentViewerWrapper> wrappers = docPanel.getViewerWrappersWithSelectedFirst();
        Map<String, List<WrappedAction>> actionMap2 = buildViewerActionMap();
        boolean editDividerAdded = false;
        Set<String> actionsAdded = new HashSet<String>();
        for(DocumentViewerWrapper wrapper : wrappers) {
            ActionProvider actionProvider = wrapper.getActionProvider();
            if (actionProvider == null) {
                continue;
            }
            for(GeneiousAction action : actionProvider.getExternalActions()) {
                if(!actionsAdded.add(action.getIdentifier())) {
                    continue;
                }
                List<WrappedAction> wrappedActions = actionMap2.get(action.getIdentifier());
                if(wrappedActions == null) {
                    // Every external action must have been offered by some factory's
                    // getPossibleExternalActions, since only those were wrapped in viewerAdded;
                    // otherwise the frame's menu bar is not built.
                    throw new RuntimeException("A DocumentViewer returned an external action (" + action.getName() + ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()");
                }
                // The first wrapped copy with this identifier is used; in the map built above,
                // viewer factory copies precede generator copies.
                GeneiousAction actionToAdd = (GeneiousAction) wrappedActions.get(0);
                if(actionToAdd.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                    // Actions with a main menu location go to that menu here; every location other
                    // than File, Edit, Help and Sequence lands in the Annotate & Predict menu.
                    switch(actionToAdd.getMainMenuLocation()) {
                        case File:
                            fileActions.add(actionToAdd);
                            break;
                        case Edit:
                            // A single divider is added before the first Edit action, in visiting
                            // order, whose position exceeds 0.4.
                            if(!editDividerAdded && actionToAdd.getOptions().getMainMenuPosition() > 0.4) {
                                editDividerAdded = true;
                                editActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.4));
                            }
                            editActions.add(actionToAdd);
                            break;
                        case Help:
                            helpActions.add(actionToAdd);
                            break;
                        case Sequence:
                            sequenceActions.add(actionToAdd);
                            break;
                        default:
                            annotateActions.add(actionToAdd);
                    }
                }else { //needs a keystroke
                    // Actions without a menu location are reachable only through their shortcut,
                    // bound by identifier in the panel's WHEN_IN_FOCUSED_WINDOW input map and its
                    // action map.
                    if(action.getShortcut() != null) {
                        actionMap.put(action.getIdentifier(), actionToAdd);
                        inputMap.put(action.getShortcut(), action.getIdentifier());
                    }
                }
            }
        }

        // Both split actions act on this frame's panel: split(true) for Top/Bottom, split(false)
        // for Left/Right.
        GeneiousAction splitVertical = new GeneiousAction(SPLIT_VERTICAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                docPanel.split(true);
            }
        };
        GeneiousAction splitHorizontal = new GeneiousAction(SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                docPanel.split(false);
            }
        };

        addMenu(fileActions, "File", menuBar);
        addMenu(editActions, "Edit", menuBar);
        // The View menu of a document frame holds only the two split actions.
        addMenu(Arrays.asList(splitHorizontal, splitVertical), "View", menuBar);
        
        if(!sequenceActions.isEmpty()) {
            // Dividers are added only to non-empty lists, so addMenu still skips menus with no
            // actions; once sorted, positions 0.3 and 0.6 break the menu into groups.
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
     * Creates a fresh menu on each call, ordered by main menu position; an empty list adds
     * nothing, so the bar never holds an empty menu from here.
     */
    private static void addMenu(List<GeneiousAction> actions, String name, JMenuBar menuBar) {
        if (actions.isEmpty()) {
            return;
        }
        JMenu jMenu = new JMenu(name);

        for(GeneiousAction action : GeneiousAction.getActionsInMainMenuOrder(actions)) {
            jMenu.add((Component) action.asMenuItem());
        }
        menuBar.add(jMenu);
    }


    public GeneiousActionToolbar getToolBar() {
        return toolBar;
    }

    public JComponent getMenuTargetComponent() {
        // Null while the target is not showing, for example after its window has been closed, so
        // refreshes then run without a target.
        if (!menuTargetComponent.isShowing()) {
            return null;
        }
        return menuTargetComponent;
    }

    /**
     * A single instance handed to CallSoon by refreshMenuSoon.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            refreshMenu();
        }
    };

    /**
     * Order matters: settings are flushed before the standard actions read state, and viewer
     * actions are rebound to the focused viewers afterwards.
     */
    public void refreshMenu() {
        SettingsFlusher.flush();
        standardActions.refresh(getMenuTargetComponent());
        refreshFocusedMenus();
    }

    public void refreshMenuSoon() {
        // Defers the refresh through CallSoon; the focus listener uses this rather than
        // refreshMenu.
        CallSoon.add(refreshTask);
    }

    public void visibleViewerChanged() {
        refreshMenu();
    }

    private void refreshFocusedMenus() {
        Object lockToken = new Object();
        // While a generator is being added the lock is refused, and the update is requeued with
        // invokeLater until it succeeds; the finally block releases the lock even when
        // updateFocusedViewerActions throws.
        if (!menuLock.tryAcquire(lockToken)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshFocusedMenus();
                }
            });
            return;
        }
        try {
            updateFocusedViewerActions();
        } finally {
            menuLock.release(lockToken);
        }
    }

    private void updateFocusedViewerActions() {
        // Finds the viewers panel the menus should act on: the one containing the target
        // component, else the one in the focused window, meaning the selected database service's
        // document table in the main frame or the document panel of a document frame. With none
        // found, no bindings change.
        AbstractViewersPanel tmp = AbstractViewersPanel.getDocumentPanelParent(menuTargetComponent);
        if (tmp == null) {
            Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (window instanceof ISeekFrame) {
                ServicePanel selected = ServiceManager.getInstance().getSelectedServicePanel();
                if (selected instanceof DatabaseServicePanel) {
                    DatabaseServicePanel dpanel = (DatabaseServicePanel)selected;
                    tmp = dpanel.getDocumentTablePanel().getViewersPanel();
                }
            } else if (window instanceof ISeekDocumentFrame) {
                ISeekDocumentFrame ddpanel = ((ISeekDocumentFrame)window);
               tmp = ddpanel.getDocumentPanel();
            }
        }
        if (tmp == null) {
            return;
        }
        final AbstractViewersPanel parentPanel = tmp;
        parentPanel.refreshFocusOwner();
        
        // Building the map first unbinds every wrapped action, so actions no visible viewer
        // provides are left with no internal action.
        final Map<String, List<WrappedAction>> actionMap1 = buildViewerActionMap();

        List<DocumentViewerWrapper> wrappersList = parentPanel.getViewerWrappersWithSelectedFirst();
        // Reversed so the selected viewer is processed last; when several viewers provide the same
        // identifier, its binding overwrites the others.
        Collections.reverse(wrappersList);
        for (final DocumentViewerWrapper wrapper : wrappersList) {
            ActionProvider actionProvider = wrapper.getActionProvider();
            if (actionProvider == null) {
                continue;
            }
            for(final GeneiousAction action : actionProvider.getExternalActions()) {
                final List<WrappedAction> wrappedActions = actionMap1.get(action.getIdentifier());
                if(wrappedActions != null) {
                    for(final WrappedAction wrappedAction : wrappedActions) {
                        // Each wrapped copy is bound to this viewer's action, with a callback that
                        // brings the viewer's tab to the front.
                        wrappedAction.setInternalAction(action, new Runnable() {
                            public void run() {
                                parentPanel.selectTabComponent(wrapper);
                            }
                        });
                    }

                }else {
                    String errorMessage = "A DocumentViewer returned an external action (" +
                            action.getName() +") which was not returned by " +
                            "DocumentViewerFactory.getPossibleExternalActions()";
                    // Identifiers in disabledActionIds only log a warning; any other unknown
                    // action throws.
                    if(disabledActionIds.contains(action.getIdentifier())) {
                        Log.warn("This should only happen if you disabled a plugin while the sequence viewer was showing: " + errorMessage);
                    }
                    else {
                        throw new RuntimeException(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Groups every wrapped viewer and generator action by identifier, viewer lists first, and
     * resets each action's internal binding as a side effect. Example: two factories each offering
     * identifier x give x a list of two wrapped actions.
     */
    final Map<String, List<WrappedAction>> buildViewerActionMap() {
        Map<String, List<WrappedAction>> actionMap1 = new HashMap<String, List<WrappedAction>>();
        for (List<WrappedAction> wrappedList : viewerActions.values()) {
            mapActions(actionMap1, wrappedList);
        }
        mapActions(actionMap1, generatorActions.values());
        return actionMap1;
    }

    private static void mapActions(Map<String, List<WrappedAction>> actionMap1, Collection<WrappedAction> actions) {
        for(WrappedAction wrappedAction : actions) {
            wrappedAction.setInternalAction(null, null);

            String id = ((GeneiousAction) wrappedAction).getIdentifier();
            // Creates the list on the first occurrence of an identifier.
            if(actionMap1.get(id) == null) {
                actionMap1.put(id, new ArrayList<WrappedAction>());
            }
            actionMap1.get(id).add(wrappedAction);
        }
    }

    /**
     * Add the service's actions to our action menu
     * @param service the selected service
     */
    private void addServiceActions(ServiceWrapper service) {
        List<GeneiousAction> serviceActions = getServiceActions(service);
        if(serviceActions == null) {
            return;
        }
        // The registry keeps its own copy of the list, so removeServiceActions later removes
        // exactly these actions; they are added with setShortcut true and without popup entries.
        actionRegistry.addServiceActions(service, new ArrayList<GeneiousAction>(serviceActions));

        for(GeneiousAction action : serviceActions) {
            addActionWithOptions(action, true, false, null);
        }
    }

    /**
     *
     * @param service a selected ServiceWrapper
     * @throws IllegalArgumentException if the ServiceWrapper has no internal service
     * @return the actions for the service
     */
    private List<GeneiousAction> getServiceActions(ServiceWrapper service) {
        GeneiousService lHandler = service.getService();
        if (lHandler == null) {
            throw new IllegalArgumentException("ServiceWrapper has no internal service!!!\n" +
                    "when getting service actions for menu");
        }
        List<GeneiousAction> actions = lHandler.getActionsEnabledWhenServiceSelected();

        if(actions == null) {
            throw new NullPointerException("GeneiousService cannot return null from " +
                    "getActionsEnabledWhenServiceSelected(). Use Collections.emptyList() instead");
        }
        // Copied so that appending the always-enabled actions below does not change the list the
        // service returned.
        actions = new ArrayList<GeneiousAction>(actions);

        // Selected-only actions start disabled in the registry, and always-enabled ones are
        // registered as replacements, before any of them are added to menus.
        for(GeneiousAction action : actions) {
            actionRegistry.disableAction(action);
        }


        List<GeneiousAction> replacementActions = lHandler.getActionsAlwaysEnabled();

        if (replacementActions == null) {
            throw new NullPointerException("GeneiousService cannot return null from getActionsAlwaysEnabled(). " +
                    "Use Collections.emptyList() instead");
        }

        for (GeneiousAction replacement : replacementActions) {
            actionRegistry.setReplacementAction(replacement);
        }

        // The returned list holds the selected-only actions first, then the always-enabled ones.
        actions.addAll(replacementActions);
        
        return actions;
    }
  
    void addAction(final GeneiousAction action) {
        // Default path: shortcut recorded, popup entry allowed, no mnemonic given.
        addActionWithOptions(action, true, true, null);
    }

    /**
     * Registers one action in shortcut options, popup list, toolbar and menus. An action whose
     * options have a parent is placed inside that parent's SubMenu, which is rebuilt, and the rest
     * of the method then adds the SubMenu in its place.
     */
    void addActionWithOptions(GeneiousAction action, boolean setShortcut, boolean popup, Character mnemonic) {
        if(!(action instanceof GeneiousAction.SubMenu) &&
                !(action instanceof GeneiousAction.Divider) && setShortcut) {
            shortcutOptions.put(action.getIdentifier(), action.getOptions());
        }
        
        // With setShortcut false the override is reset to the default whenever the current
        // shortcut is a different object from the default; the comparison is by reference.
        if(!setShortcut && action.getShortcut() != action.getOptions().getDefaultShortcut()) {
            action.getOptions().setOverrideShortcut(action.getOptions().getDefaultShortcut());            
        }

        final GeneiousActionOptions parent = action.getOptions().getParentOptions();

        if(parent != null) {
            //Create a new action with the location set to NotPresent for the JMenuItem
            // and move the original action into a submenu
            if(action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                // The child is replaced by a copy at NotPresent that delegates to the original, so
                // its registered menu item is not placed in a main menu; insertMenuItem stops
                // after registering NotPresent items.
                final GeneiousAction originalAction = action;
                action = new GeneiousAction(originalAction) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        originalAction.actionPerformed(e);
                    }
                }.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
            }

            // A child gets its own toolbar button only when it has an icon from getIcon24 and its
            // parent is in the main toolbar.
            if(action.getIcon24() != null && parent.isInMainToolbar()) {
                addToolbarButton(action);
            }

            // Only children of the align/assemble submenu also get their own popup entry.
            if(parent == GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS && action.isInPopupMenu()) {
                if(popup) popupActions.add(action);
            }

            insertMenuItem(action, mnemonic);

            GeneiousAction.SubMenu subMenu = subMenus.get(parent);
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(action);

            // An existing SubMenu is removed from menus, toolbar and popups and its actions,
            // dividers included, are merged with the new one; a first SubMenu instead gets a popup
            // divider at each of the parent's divider positions, e.g. positions [0.5] give the
            // child plus one divider at 0.5.
            if(subMenu != null) {
                //add the new item to the submenu
                removeAction(subMenu);
                popupActions.remove(subMenu);
                actions.addAll(subMenu.getSubMenuActions());
            } else {
                //create a new submenu
                //add the dividers
                for(Double divider : parent.getSubmenuDividerPositions()) {
                    actions.add(new GeneiousAction.Divider().setInPopupMenu(true, divider));
                }
            }

            List<GeneiousAction> subMenuActions = GeneiousAction.getActionsInPopupMenuOrder(actions);
            // From here on action refers to the SubMenu, which the code below adds like any other
            // action.
            action = new GeneiousAction.SubMenu(parent, subMenuActions);
            subMenus.put(parent, (GeneiousAction.SubMenu)action);
        }

        if(action.isInPopupMenu() && popup) {
            popupActions.add(action);
        }

        // Toolbar buttons go to actions that have an icon from getIcon24 and a menu location, and
        // to any action flagged for the main toolbar.
        if((action.getIcon24() != null && action.getMainMenuLocation() !=
                    GeneiousActionOptions.MainMenu.NotPresent) || action.isInMainToolbar()) {
            addToolbarButton(action);
        }

        insertMenuItem(action, mnemonic);
    }

    private void insertMenuItem(final GeneiousAction action, final Character mnemonic) {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {           
                JComponent menuItem = actionRegistry.addToMenu(action, mnemonic);
                // No component from the registry means nothing is placed or recorded.
                if (menuItem == null) {
                    return;
                }

                if(action.getDescription() != null && !action.getDescription().equals("")) {
                    menuItem.setToolTipText(action.getDescription());
                }

                MainMenu menu = action.getMainMenuLocation();
                // NotPresent actions stay registered but are not placed in a main menu and take no
                // position.
                if(menu == MainMenu.NotPresent) {
                    return;
                }

                // This menu's sorted list; index i is read together with item i of the menu.
                ArrayList<Double> positions = menuPositions.get(menu);
                int location = -1;

                double position = action.getOptions().getMainMenuPosition();
                GMenu menuToAddTo = menuByLocation.get(menu);
                if (menuToAddTo == null) {
                    throw new NullPointerException("no such menu");
                }
                if (action.getName() == null) {
                    throw new NullPointerException("action has no name");
                }
                //loop through each position of that menu so we can insert our action at the correct location
                for(int i = 0; i < positions.size() && i < menuToAddTo.getItemCount(); i++) {
                    double p = positions.get(i);
                    if(p > position) {
                        location = i; //we found the location just before the first menu item with a greater position
                        break;
                    }
                    if(p == position) {
                        JMenuItem item = menuToAddTo.getItem(i);
                        String currentMenuItemName = item == null ? "Divider" : item.getText();
                        if (action.getName().compareToIgnoreCase(currentMenuItemName) < 0) {  //insert alphabetically
                            location = i;
                            break;
                        }
                    }
                }

                switch(menu) {
                    case File:
                        fileMenu.add(menuItem, location);
                        break;
                    case Edit:
                        editMenu.add(menuItem, location);
                        break;
                    case Help:
                        helpMenu.add(menuItem, location);
                        break;
                    case Sequence:
                        sequenceMenu.add(menuItem, location);
                        break;
                    case View:
                        viewMenu.add(menuItem, location);
                        break;
                    case Tools:
                        toolsMenu.add(menuItem, location);
                        break;
                    case AnnotateAndPredict:
                        annotateMenu.add(menuItem, location);
                        break;
                    case Import:
                        importMenu.add(menuItem, location);
                        break;
                    case Export:
                        exportMenu.add(menuItem, location);
                        break;
                    case Pro:
                        proMenu.add(menuItem, location);
                        break;
                    case Collaboration:
                        collaborationMenu.add(menuItem, location);
                        // Only a non-divider item makes the menu visible; a divider alone leaves
                        // it hidden.
                        if(!(action instanceof GeneiousAction.Divider)) {
                            collaborationMenu.setVisible(true);
                            collaborationMenuVisible = true;
                        }
                        break;
                    case Grid:
                        gridMenu.add(menuItem, location);
                        if(!(action instanceof GeneiousAction.Divider)) {
                            gridMenu.setVisible(true);
                            gridMenuVisible = true;
                        }
                        break;
                }

                // The position is recorded and the list re-sorted so the next search sees
                // positions in order.
                positions.add(action.getOptions().getMainMenuPosition());
                Collections.sort(positions);

                // Adds a divider at 0.49 when a Sequence item above 0.49 arrives and either it is
                // alone or the next-largest position is below 0.49. Example: [0.2, 0.3] plus 0.6
                // gives a divider; [0.2, 0.7] plus 0.6 does not. The divider's own position is not
                // above 0.49, so adding it does not trigger another.
                if (menu == MainMenu.Sequence &&
                        position > 0.49 &&
                        (positions.size() == 1 ||
                                positions.get(positions.size() - 2) < 0.49)) {
                    //don't add one if there is already one in the sequence menu
                    addAction(new GeneiousAction.Divider().setMainMenuLocation(MainMenu.Sequence, 0.49));
                }

                if(action instanceof NordedexAction) {

                }

            }
        });

    }
    
    private void setTitle(String title) {
        this.title = title;
    }    
    /**
     * The registry creates the button, and a null result means no button is added; revalidating
     * lays the toolbar out again after the new button.
     */
    private void addToolbarButton(final GeneiousAction action) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                AbstractButton button = actionRegistry.addToolbar(action);
                if(button != null) {
                    toolBar.addButton(button, action.isInMainToolbar());
                    toolBar.revalidate();
                }
            }
        });

    }

    /**
     * Attached to every menu in mainFrameInit; all three handlers do nothing.
     */
    private final MenuListener menuListener = new MenuListener() {
        public void menuSelected(MenuEvent e) {
        }

        public void menuDeselected(MenuEvent e) {
        }
        public void menuCanceled(MenuEvent e) {
        }
    };

    /**
     * Maps each main menu location to its menu; filled in the constructor, with NotPresent
     * pointing to File.
     */
    private Map<GeneiousActionOptions.MainMenu, GMenu> menuByLocation = new HashMap<GeneiousActionOptions.MainMenu, GMenu>();

    /**
     * Undoes addActionWithOptions: for a child of a parent options object it rebuilds that
     * parent's SubMenu without the child, and otherwise removes the action's menu item, recorded
     * position, toolbar button and popup entry.
     */
    final void removeAction(final GeneiousAction action2) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                GeneiousAction action = action2;
                GeneiousActionOptions parent = action.getOptions().getParentOptions();
                if(parent != null) {
                    GeneiousAction.SubMenu subMenu = subMenus.get(parent);

                    // A SubMenu must exist for this parent; with no map entry this line throws a
                    // NullPointerException.
                    List<GeneiousAction> actions = new ArrayList<GeneiousAction>(subMenu.getSubMenuActions());

                    // Every entry with the child's identifier is removed, so duplicates go
                    // together; iterating over a copy lets the list change inside the loop.
                    for (GeneiousAction oldAction : new ArrayList<GeneiousAction>(actions)) {
                        if (action.getIdentifier().equals(oldAction.getIdentifier())) {
                            actions.remove(oldAction);
                        }
                    }

                    subMenus.remove(parent);
                    if (parent.isInPopupMenu()) {
                        popupActions.remove(action);
                    }

                    // A SubMenu holding only dividers counts as empty and is not rebuilt.
                    boolean isEmpty = true;
                    for (GeneiousAction a : actions) {
                        if (!(a instanceof GeneiousAction.Divider)) {
                            isEmpty = false;
                            break;
                        }
                    }

                    // The old SubMenu is always removed first, then a new one with the remaining
                    // actions is registered through addAction.
                    removeAction(subMenu);
                    if (!isEmpty) {
                        subMenu = new GeneiousAction.SubMenu(parent, actions);
                        subMenus.put(parent, subMenu);
                        addAction(subMenu);
                    }

                    // For align/assemble children, processing continues below so the child's own
                    // toolbar button and popup entry, added in addActionWithOptions, are removed
                    // too.
                    if (parent != GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS) {
                        return;
                    }
                }
                
                // A component from the registry means the action was in a main menu, so its item
                // and one recorded position equal to the action's position are removed.
                JComponent menuItem = actionRegistry.removeFromMenu(action);

                if(menuItem != null) {
                    GMenu menuToRemoveFrom = menuByLocation.get(action.getMainMenuLocation());
                    menuToRemoveFrom.remove(menuItem);
                    if(action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Collaboration) {
                        hideIfEmpty(collaborationMenu);
                    }
                    else if(action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Grid) {
                        hideIfEmpty(gridMenu);
                    }
                    // The double argument is boxed, so List.remove(Object) removes the first equal
                    // Double rather than an entry by index.
                    menuPositions.get(action.getMainMenuLocation()).remove(action.getOptions().getMainMenuPosition());
                }

                if (actionRegistry.removeFromToolbar(action) != null) {
                    toolBar.removeAction(action);
                }
                popupActions.remove(action);
            }
        });
    }

    /**
     * JMenu.getItem returns null for separators, so a menu holding only dividers counts as empty
     * and is hidden.
     */
    private static void hideIfEmpty(JMenu menu) {
        boolean emptyMenu = true;
        for(int i = 0; i < menu.getItemCount(); i++) {
            if(menu.getItem(i) != null) {
                emptyMenu = false;
                break;
            }
        }
        if(emptyMenu) {
            menu.setVisible(false);
        }
    }
    
    /**
     * 
     * @param serviceHandler the service to be deselected, whose actions will be removed
     */
    private void removeServiceActions(ServiceWrapper serviceHandler) {
        // Removes the list that addServiceActions recorded; a wrapper with no recorded list is
        // ignored.
        List<GeneiousAction> actionsToRemove = actionRegistry.getServiceActions(serviceHandler);
        if(actionsToRemove == null) {
            return;
        }

        for(GeneiousAction action : actionsToRemove) {
            removeAction(action);
        }
        
    }    
    
    /**
     * Actions offered in the document table popup, in the order added; getTablePopupActions
     * returns this list itself.
     */
    private List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>();

    /**
     * Enables the actions of a newly selected Service
     * @param newService the selected service
     */
    public void serviceSelected(ServiceWrapper newService) {
        // Only refreshes the state of actions already recorded for the wrapper; their menu items
        // were added by addServiceActions.
        List<GeneiousAction> actions = actionRegistry.getServiceActions(newService);
        if(actions == null) {
            return;
        }

        for(GeneiousAction action : actions) {
            actionRegistry.refreshAction(action);
        }
    }

    /**
     * Disables the actions of the recently deselected Service
     */
    public void serviceUnselected() {
        actionRegistry.disableUnavailableActions();
    }

    public List<GeneiousAction> getTablePopupActions() {
        return popupActions;
    }
    
    /**
     * Filters a service's actions, always-enabled first, down to those flagged for popup menus.
     * The assert runs only with assertions enabled; otherwise a null list fails in addAll with a
     * NullPointerException.
     */
    public static List<GeneiousAction> getPopupActions(GeneiousService serviceHandler) {
        List<GeneiousAction> serviceActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>(serviceHandler.getActionsAlwaysEnabled());
        List<GeneiousAction> temp = serviceHandler.getActionsEnabledWhenServiceSelected();
        assert temp != null;
        actions.addAll(temp);
        if(actions.size() == 0) {
            return serviceActions;
        }

        for(GeneiousAction action : actions) {
            if(action.isInPopupMenu()) {
                serviceActions.add(action);
            }
        }
        
        return serviceActions;
    }
   
    /**
     * Identifiers of generator actions; updateFocusedViewerActions tolerates these being absent
     * from the viewer action map.
     */
    private Set<String> disabledActionIds = new HashSet<String>();

    
    /**
     * Builds HTML text for an action that cannot run on the selection, dropping a trailing "..."
     * and defaulting a null help. Example: "Align..." with null help gives "<html>Align cannot be
     * performed on the selected documents.<br><br><b>Help:</b><br><br>No help available for this
     * operation</html>".
     */
    static String buildUnavailableMessage(String name, String help) {
        if(help == null) {
            help = "No help available for this operation";
        }
        if(name.endsWith("...")) {
            name = name.substring(0, name.length() - 3);
        }
        String whatWentWrong = "<html>" + name + " cannot be performed on the selected documents.<br><br>";
        whatWentWrong += "<b>Help:</b><br><br>" + help + "</html>";
        return whatWentWrong;
    }

    public MainFrameHelper getMainFrameHelper() {
        return mainFrameHelper;
    }

    public InputMap getInputMap() {
        // Bindings in the main frame root pane's WHEN_IN_FOCUSED_WINDOW map fire whenever the main
        // frame has focus, whichever component owns it; getActionMap below returns the matching
        // lookup for those bindings.
        return GuiUtilities.getMainFrame().getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public ActionMap getActionMap() {
        return GuiUtilities.getMainFrame().getRootPane().getActionMap();
    }
}
