/*
 * MenuHelper builds the main window's menu bar and toolbar and keeps them in step with the actions
 * that actions managers and services add and remove at run time. Listeners installed by the
 * constructor pass each change through Utils.invokeNowOrLater or Utils.invokeLaterReal to
 * addActionWithPopup, removeAction, addServiceActions or removeServiceActions, which share
 * ActionStorage, the per-location position lists and the popup map. placeInMenu keeps one sorted
 * list of numeric positions per menu location and uses it to find the index for each new item.
 * Child actions with the same parent options are merged into one PopupAction, which is rebuilt on
 * every add or remove. buildMenuBar assembles the top-level menus and installs a focus listener
 * whose current component drives the refresh of the standard actions.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.components.GeneiousActionToolbar;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.MenuHelperInterface;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.PopupAction;
import com.nordedex.geneious.plugins.PopupActionOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JSeparator;

import org.virion.jam.framework.AbstractFrame;

/**
 * This class takes care of placing in menu the actions added by services.
 */
public class MenuHelper implements MenuHelperInterface {
    private StandardActions standardActions;
    /**
     * Starts as the File menu, set by the constructor, so the isShowing check in the focus
     * listener always has a component to test.
     */
    private JComponent focusedComponent = null;
    /**
     * The same preferences node is handed to the toolbar, so both read and write settings under
     * this class's package.
     */
    private Preferences preferences = Preferences.userNodeForPackage(MenuHelper.class);
    private JMenuBar menuBar = new JMenuBar();
    /**
     * Shares this helper's preferences node, since it is built from the field above.
     */
    private GeneiousActionToolbar toolbar = new GeneiousActionToolbar(preferences, true);
    /**
     * Records which menu item or toolbar button belongs to each action, and which actions each
     * service added, so they can be found again on removal.
     */
    private ActionStorage actionStorage = new ActionStorage(this);
    //Main menus
    private GMenu fileMenu = new GMenu("File");
    private GMenu helpMenu = new GMenu("Help");
    private GMenu servicesMenu = new GMenu("Services");
    private GMenu toolsMenu = new GMenu("Tools");
    private GMenu editMenu = new GMenu("Edit");
    private GMenu importMenu = new GMenu("Import");
    private GMenu exportMenu = new GMenu("Export");
    private GMenu collaborationMenu = new GMenu("Collaboration");
    private GMenu proMenu = new GMenu(Program.getProMenuName());
    /**
     * Read by buildMenuBar to set the initial visibility; placeInMenu sets it to true when a
     * Collaboration item is added.
     */
    private boolean collaborationVisible = false;
    private boolean servicesVisible = false;
    private int serviceState = 0;

    /**
     * Maps each menu to the lower-case mnemonic letters already used in it, so assignMnemonic can
     * pick a free letter.
     */
    private Map mnemonicsByMenu = new HashMap();
    /**
     * Maps each menu location to a sorted list of the Double positions of the items placed there,
     * in the same order as those items appear in the menu.
     */
    private Map positionsByLocation = new HashMap();
    /**
     * Maps parent options to the single PopupAction that currently groups all child actions
     * sharing those options.
     */
    private Map popupActions = new HashMap();
    private MainFrameHelper mainFrameHelper = null;
    private Map menusByLocation = new HashMap();
    /**
     * Actions offered for popup menus; registerAction and the popup rebuilding code add to it.
     */
    private List registeredActions = new ArrayList();


    public MenuHelper(MainFrameHelper mainFrameHelper, StandardActions.StandardActionProvider standardActionProvider) {
        this.mainFrameHelper = mainFrameHelper;
        // Gives the focus listener a component to fall back on before any real component has
        // gained focus.
        focusedComponent = fileMenu;
        standardActions = new StandardActions(this,mainFrameHelper, standardActionProvider);

        // Every menu starts with no used mnemonic letters, so later string concatenation in
        // appendMnemonicLetters and assignMnemonic builds on an existing entry.
        mnemonicsByMenu.put(importMenu,"");
        mnemonicsByMenu.put(exportMenu,"");
        mnemonicsByMenu.put(servicesMenu, "");
        mnemonicsByMenu.put(fileMenu, "");
        mnemonicsByMenu.put(editMenu, "");
        mnemonicsByMenu.put(toolsMenu, "");
        mnemonicsByMenu.put(helpMenu, "");
        mnemonicsByMenu.put(collaborationMenu, "");
        mnemonicsByMenu.put(proMenu, "");

        // Only these eight locations have a menu; addMenuAction rejects any other location,
        // NotPresent included.
        menusByLocation.put(GeneiousActionOptions.MenuLocation.File, fileMenu);
        menusByLocation.put(GeneiousActionOptions.MenuLocation.Edit, editMenu);
        menusByLocation.put(GeneiousActionOptions.MenuLocation.Tools, toolsMenu);
        menusByLocation.put(GeneiousActionOptions.MenuLocation.Help, helpMenu);
        menusByLocation.put(GeneiousActionOptions.MenuLocation.Import, importMenu);
        menusByLocation.put(GeneiousActionOptions.MenuLocation.Export, exportMenu);
        menusByLocation.put(GeneiousActionOptions.MenuLocation.Collaboration, collaborationMenu);
        menusByLocation.put(GeneiousActionOptions.MenuLocation.Pro, proMenu);

        // Each MenuLocation value gets a list, including values with no menu, so placeInMenu and
        // removeAction always find one.
        for (GeneiousActionOptions.MenuLocation location : GeneiousActionOptions.MenuLocation.values()) {
            positionsByLocation.put(location, new ArrayList());
        }

        // Action changes can arrive on any thread; each is passed to the Swing helpers instead of
        // touching components directly.
        ActionsManager.addListener(new ActionsManager.ActionsManagerListener() {
            public void actionAdded(final GeneiousAction action) {
                Utils.invokeNowOrLater(new Runnable() {
                    public void run() {
                        addAction(MenuHelper.this, action);
                    }
                });
            }

            public void actionRemoved(final GeneiousAction action) {
                Utils.invokeNowOrLater(new Runnable() {
                    public void run() {
                        removeActionFor(MenuHelper.this, action);
                    }
                });
            }

            public void viewerOpened(final DocumentViewerFactory viewerFactory) {
                Utils.invokeLaterReal(
                        new Runnable(){

                            public void run() {
                                getStandardActions(MenuHelper.this).addViewerAction(viewerFactory);
                            }

                        }
                );
            }

            public void viewerClosed(final DocumentViewerFactory viewerFactory) {
                Utils.invokeLaterReal(
                        new Runnable(){

                            public void run() {
                                getStandardActions(MenuHelper.this).removeViewerAction(viewerFactory);
                            }

                        }
                );
            }
        });


        DefaultDocumentPanel.addViewerListener(new DefaultDocumentPanel.ViewerListener() {

            // The viewer actions are rebuilt from the new viewer map only when no document is
            // selected.
            public void viewersChanged(Map viewerBuilders, boolean anySelected) {
                if (!anySelected)
                    getStandardActions(MenuHelper.this).updateViewerActions(viewerBuilders);
            }
        });

        ServiceWrapper.Util.addServiceListener(new ServiceListener() {

            public void serviceStatusChanged(ServiceWrapper wrapper, GeneiousService.ServiceStatus status, GeneiousService.ServiceStatus status1) {

            }

            // Adds the new service's actions, and for a database service also listens for later
            // changes to its action set.
            public void serviceAdded(ServiceWrapper wrapper, final ServiceWrapper target) {
                Utils.invokeNowOrLater(new Runnable(){
                    public void run() {
                        addServiceActionsFor(MenuHelper.this, target);
                        GeneiousService service = target.getService();
                        if (service instanceof DatabaseService){
                            DatabaseService database = (DatabaseService)service;
                            database.addDatabaseServiceListener(new DatabaseServiceListener(){
                                // Removal reads the stored action list for the service, so it must
                                // run before the add, which stores a new list; then the storage is
                                // reset and the selected service's actions are refreshed.
                                public void actionsChanged() {
                                    removeServiceActionsFor(MenuHelper.this, target);
                                    addServiceActionsFor(MenuHelper.this, target);
                                    resetActionStorage();
                                    disableServiceActions(getMainFrameHelper(MenuHelper.this).getSelectedService());
                                }
                            });
                        }
                    }
                });
            }

            public void serviceRemoved(ServiceWrapper wrapper, final ServiceWrapper target) {
                Utils.invokeNowOrLater(new Runnable(){
                    public void run() {
                        removeServiceActionsFor(MenuHelper.this, target);
                    }
                });
            }

            public void serviceChanged(ServiceWrapper wrapper, ServiceWrapper target) {}
        });

    }

    /**
     * Letters are lower-cased before being appended, so assignMnemonic, which compares lower-case
     * letters, will skip them; e.g. appending "AB" to a menu holding "f" gives "fab".
     */
    public void appendMnemonicLetters(GeneiousActionOptions.MenuLocation location, String mnemonicLetters) {
        GMenu menu = (GMenu) this.menusByLocation.get(location);
        this.mnemonicsByMenu.put(menu, this.mnemonicsByMenu.get(menu) + mnemonicLetters.toLowerCase());
    }

    /**
     * Create the menubar and it's menus and set up the standard actions. If we want to change
     * the order in the menues of the standard actions then this code would be it
     */
    public void buildMenuBar(){
        // The order of these add calls sets the left-to-right order of the top-level menus; Import
        // and Export are not added here but nested in File below.
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(toolsMenu);
        menuBar.add(collaborationMenu);
        menuBar.add(servicesMenu);
        menuBar.add(helpMenu);
        menuBar.add(proMenu);

        fileMenu.setMnemonic('F');
        editMenu.setMnemonic('E');
        servicesMenu.setMnemonic('S');
        toolsMenu.setMnemonic('T');
        helpMenu.setMnemonic('H');
        collaborationMenu.setMnemonic('C');
        proMenu.setMnemonic('P');

        fileMenu.addSeparator();

        importMenu.setMnemonic('i');
        exportMenu.setMnemonic('e');
        fileMenu.add(importMenu);
        fileMenu.add(exportMenu);

        standardActions.addProFeatureItems(proMenu);
        standardActions.addOnlineResourcesMenu(helpMenu);

        helpMenu.addSeparator();

        // Services and Collaboration stay hidden unless their flags were set before this call; a
        // Collaboration item placed later makes that menu visible.
        servicesMenu.setVisible(servicesVisible);
        collaborationMenu.setVisible(collaborationVisible);

        standardActions.populateEditMenu(editMenu);

        fileMenu.addSeparator();
        standardActions.populateFileMenu(fileMenu, true);

        // Tracks the component that holds keyboard focus so that the standard actions (such as the
        // Edit actions) apply to it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(
            new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent event) {

                    Object newFocusOwner = event.getNewValue();
                    // Nothing to do when focus moves to the component that is already tracked.
                    if (newFocusOwner == getFocusedComponentOf(MenuHelper.this)) {
                        return;
                    }

                    // only focusable components that are not buttons or root panes drive the standard actions
                    if (newFocusOwner instanceof JComponent && ((JComponent) newFocusOwner).isFocusable()
                            && !(newFocusOwner instanceof AbstractButton) && !(newFocusOwner instanceof JRootPane)) {
                        JComponent focusedComponent = (JComponent) event.getNewValue();

                        // components that are not showing in a main frame don't become the focused component
                        if (focusedComponent.isShowing() && focusedComponent.getRootPane().getParent() instanceof AbstractFrame) {
                            setFocusedComponent(MenuHelper.this, focusedComponent);

                        } else if (!getFocusedComponentOf(MenuHelper.this).isShowing()) {

                            setFocusedComponent(MenuHelper.this, getFileMenu(MenuHelper.this));
                        }
                        // Runs on each qualifying focus change, even when the tracked component
                        // stayed the same, so the action states match the latest focus owner.
                        updateStandardActions();

                        ServicePanel servicePanel = getMainFrameHelper(MenuHelper.this).getServicePanel();
                        if (servicePanel != null)
                            servicePanel.repaint();
                    }

                    // A focused document table panel passes focus on to its inner table.
                    if (event.getNewValue() instanceof DocumentTablePanel){
                        DocumentTablePanel panel = (DocumentTablePanel) event.getNewValue();
                        panel.getTable().requestFocusInWindow();
                    }
                }
            });
        // Initialized only after the menus are filled and the focus listener is installed, and
        // then refreshed once for the starting focus.
        standardActions.initialize();

        updateStandardActions();
    }


    /**
     * Picks the first letter of the item text that is not a space and not yet used in this menu.
     * For example, with "o" used, "Open" gets 'p', and the menu's used letters become "op". If
     * every letter is taken, the loop ends on the last character, which is then used even though
     * it is taken.
     */
    public void assignMnemonic(GMenu menu, JComponent component){
        // Only menu items carry mnemonics; separators and other components are skipped, as is an
        // item without text.
        if(!(component instanceof JMenuItem))
            return;

        JMenuItem item = (JMenuItem)component;
        String text = item.getText();
        if (text == null || text.length() == 0)
            return;
        
        char mnemonic = text.substring(0,1).toLowerCase().toCharArray()[0];
        int i = 1;
        while(i < item.getText().length() && mnemonicsByMenu.containsKey(menu)
              && (mnemonic == ' ' || ((String)mnemonicsByMenu.get(menu)).contains(""+mnemonic))){
            mnemonic = item.getText().substring(i, i+1).toLowerCase().toCharArray()[0];
            i++;
        }
        item.setMnemonic(mnemonic);
        mnemonicsByMenu.put(menu,(String)mnemonicsByMenu.get(menu)+mnemonic);
    }



    public StandardActions getStandardActions() {
        return standardActions;
    }

    public Map getMenusByLocation() {
        return menusByLocation;
    }

    /**
     * A toggle action gets a wrapper that flips its selected state before running it, so pressing
     * the shortcut behaves like clicking the toggle. The keystroke is bound on the menu bar with
     * WHEN_IN_FOCUSED_WINDOW, so it works wherever focus is inside the window.
     */
    public void registerShortcut(final GeneiousAction action){
        if (action.getShortcut() == null)
            return;
        final GeneiousAction a;
        if(GuiUtils.isToggleAction(action)){
            final NordedexAction original = (NordedexAction)action;
            a = new GeneiousAction("", original.getShortcut()){

                public void actionPerformed(ActionEvent e) {
                    original.setSelected(!original.isSelected());
                    original.actionPerformed(e);
                }
            };

        }else{
            a = action;
        }
        String key = getShortcutKey(a);
        menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(a.getShortcut(), key);
        menuBar.getActionMap().put(key, a);
    }

    /**
     * The keystroke binding is removed by its keystroke, and the action map entry by the key built
     * from the action's name and description.
     */
    public void unregisterShortcut(GeneiousAction action){
        if (action.getShortcut() == null)
            return;
        menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(action.getShortcut());
        menuBar.getActionMap().remove(getShortcutKey(action));
    }

    /**
     * You should only change this method if you know what it is doing!
     * Generates a consistent key for the input/action maps based on action name and description.
     * @param action the action you wish to generate a key for.
     * @return the key
     */
    public static String getShortcutKey(GeneiousAction action){
        // For example, name "Save" and description "Save document" give "Save:Save document"; two
        // actions with the same name and description share a key, so the later one replaces the
        // earlier one in the action map.
        return action.getName()+":"+action.getDescription();
    }


    /**
     * Fails fast for a location that has no menu, before any asynchronous placement is queued.
     */
    public void addMenuAction(GeneiousAction action) {

        if (menusByLocation.get(action.getMenuLocation()) == null)
            throw new IllegalArgumentException("Invalid menu location.");

        placeInMenu(action);
    }

    public void registerAction(GeneiousAction action){
        registeredActions.add(action);
    }


    /**
     * The button is marked for the toolbar's set, unlike the icon-only buttons added by
     * addToToolbar for actions not flagged for the toolbar.
     */
    public void addToolbarAction(GeneiousAction action) {
        addToolbarButton(GuiUtils.makeToolbarButton(action), true);
    }




    public JMenuBar getMenuBar() {
        return menuBar;
    }

    public GeneiousActionToolbar getToolbar() {
        return toolbar;
    }

    public JComponent getFocusedComponent() {
        return focusedComponent;
    }

    /**
     * Must run on the Swing event thread; the state of each standard action is recomputed against
     * the current focused component.
     */
    public void updateStandardActions(){
        Utils.assertIsDispatchThread();
        standardActions.refreshActionStates(focusedComponent);
    }

    public void refresh() {
        updateStandardActions();
    }

    /**
     * Each action goes into its menu or, if it has no menu location, only gets a keyboard
     * shortcut; toolbar actions also get a button.
     */
    private void addServiceActions(ServiceWrapper wrapper){
        List<GeneiousAction> actions = getServiceActions(wrapper);
        if (actions == null)
            return;

        // Only actions shown in a menu or toolbar are stored for the service; the placed flag
        // keeps an action that is in both from being stored twice.
        List actionsPlaced = new ArrayList();
        for (GeneiousAction action : actions) {
            boolean placed = false;
            if(action.getMenuLocation() != GeneiousActionOptions.MenuLocation.NotPresent){
                placeInMenu(action);
                actionsPlaced.add(action);
                placed = true;
            }else{
                registerShortcut(action);
            }

            if(action.isInToolbar()){
                addToToolbar(action);
                if(!placed)
                    actionsPlaced.add(action);
            }            
        }
        // The stored list is what removeServiceActions and disableServiceActions later work on.
        actionStorage.setActionsForService(wrapper, actionsPlaced);
    }

    /**
     * mark if the action is disabled if only when a service is selected
     */
    private List getServiceActions(ServiceWrapper wrapper) {
        // Actions enabled only while the service is selected are marked disabled in the storage
        // first; the always-enabled ones are then appended to the same list, which is returned.
        GeneiousService service = wrapper.getService();
        if (service ==null)
            throw new IllegalArgumentException("ServiceWrapper has no internal service!!!\nwhen getting service actions for menu");
        List actions = service.getActionsEnabledWhenServiceSelected();

        if (actions == null) {
            // A null list is rejected with an explanatory exception rather than being treated as
            // empty.
            throw new NullPointerException("GeneiousService cannot return null from getActionsEnabledWhenServiceSelected(). Use Collections.emptyList() instead");
        }

        for (Object action1 : actions) {
            GeneiousAction action = (GeneiousAction) action1;
            actionStorage.markDisabled(action);
        }

        List alwaysAvailable = service.getActionsAlwaysEnabled();
        if (alwaysAvailable == null) {
            throw new NullPointerException("GeneiousService cannot return null from getActionsAlwaysEnabled(). Use Collections.emptyList() instead");
        }

        actions.addAll(alwaysAvailable);
        return actions;
    }

    private void addToolbarButton(AbstractButton button, boolean addToSet){
        toolbar.addButton(button, false, addToSet);
    }


    /**
     * A child action is merged into its parent's popup. Any existing popup is taken out and its
     * actions are appended after the new one; e.g. adding A, then B, under one parent gives a
     * popup holding [B, A]. From then on the popup, not the child, is placed in the toolbar and in
     * the menu or shortcut map.
     */
    private void addActionWithPopup(GeneiousAction action){
        GeneiousActionOptions parentOptions = action.getOptions().getParentOptions();
        if(parentOptions != null ){

            PopupAction existingPopup = (PopupAction)popupActions.get(parentOptions);
            List actions = new ArrayList();
            actions.add(action);
            if(existingPopup != null){
                // remove it first and add the new one
                removeAction(existingPopup);
                // The old popup leaves the registered list here; the rebuilt one is added back
                // below only when its parent options allow popup menus.
                registeredActions.remove(existingPopup);                
                actions.addAll(existingPopup.getActions());
            }
            
            // The rebuilt popup takes its name, icons, flags and location from the parent options.
            // Its position comes from getDefaultPosition, which is 0.51 unless the options are
            // NordedexActionOptions.
            action = new PopupAction(new PopupActionOptions(parentOptions.getName(), actions, parentOptions.getDescription(), parentOptions.getIcons(), parentOptions.isInPopupMenu(), parentOptions.isInToolbar(), getDefaultPosition(parentOptions), parentOptions.getMenuLocation(),parentOptions.isProOnly()));
            ((PopupAction)action).setToolbarName(parentOptions.getToolbarName());
            // Replacing the map entry makes the rebuilt popup the one that later adds and removes
            // find for these parent options.
            popupActions.put(parentOptions, action);
            if(parentOptions.isInPopupMenu()){
                registeredActions.add(action);
            }
        }

        // An action with a 24-pixel icon gets a toolbar button even when it is not flagged for the
        // toolbar.
        if(action.getIcon24() != null || action.isInToolbar()){
            addToToolbar(action);
        }
        if(action.getMenuLocation() != GeneiousActionOptions.MenuLocation.NotPresent){
            placeInMenu(action);
        }else{
            registerShortcut(action);
        }        
    }

    /**
     * Also reached through the static getMenuPosition, so a popup rebuilt in removeAction keeps
     * the position it was first given.
     */
    private double getDefaultPosition(GeneiousActionOptions options) {
        if (options instanceof NordedexActionOptions) {
            return ((NordedexActionOptions)options).getMenuPosition();
        }

        return 0.51;
    }

    /**
     * Generates a MenuItem or Menu for the GAction, and insert in the menubar in right positiuon
     */
    private void placeInMenu(final GeneiousAction action) {
        // All Swing changes happen inside this runnable; the position list is updated only when
        // ActionStorage returns a component, so positions and menu items stay aligned.
        Utils.invokeNowOrLater(new Runnable(){
            public void run() {
                JComponent component = actionStorage.addToMenu(action);
                if (component == null) {
                    return;
                }


                if(! (action.getDescription() == null || action.getDescription().equals(""))){
                    component.setToolTipText(action.getDescription());
                }

                // This list holds the positions of items already placed at this location in
                // ascending order, so an index in it is taken as the matching index in the menu.
                List positions = (ArrayList)positionsByLocation.get(action.getMenuLocation());

                Double curPosition;

                int count = 0;
                double newPosition = GuiUtils.getMenuPosition(action);

                // find the index after the items with a lower position; items with an equal
                // position are ordered by name
                int menuSize, k;
                // Example with positions [0.2, 0.5, 0.8]: a new position of 0.6 passes 0.2 and 0.5
                // (count 2), reaches 0.8 (count 3), is lower, and drops back to index 2. A new
                // position of 0.9 passes all three and is appended at index 3, and an empty list
                // gives index 0.
                for(k=0; k<positions.size(); k++){
                    curPosition = (Double)positions.get(k);
                    count += 1;
                    double nextPosition = curPosition.doubleValue();
                    // On an equal position, items with that position are stepped over while the
                    // new name sorts after theirs, ignoring case. With three items and a new 0.5
                    // named after the existing 0.5 item, count moves from 2 to 3 and ends at index
                    // 2, after that item; a name that sorts before it ends at index 1.
                    if (newPosition == nextPosition)  {
                        GMenu menu = (GMenu)menusByLocation.get(action.getMenuLocation());
                        if(menu == null)
                            throw new NullPointerException("no such menu");

                        if(action.getName()==null){
                            throw new NullPointerException("action has no name");
                        }

                        menuSize = menu.getItemCount();

                        // do this, while i is not at the end of the menu
                        while (menuSize > count
                               && count <= menu.getMenuComponentCount()
                               // and the second has an alphabetically larger name
                               && action.getName().compareToIgnoreCase(menu.getItem(count-1).getText())>0
                               // and is at the same position
                               && ((Double)positions.get(count-1)).doubleValue()==newPosition
                        ) {
                            count += 1;
                        }
                        count -= 1;
                        
                        break;
                    }
                    if(newPosition < nextPosition){
                        count--;
                        break;
                    }
                }

                // Edit and Help entries are inserted at the computed index plus a fixed offset,
                // while the other menus use the index as it is.
                switch (action.getMenuLocation()){
                        case Edit :
                            editMenu.addPopupComponent(component, count+8); // offset
                            break;
                        case File  :
                            fileMenu.addPopupComponent(component, count);
                            break;
                        case Tools  :
                            toolsMenu.addPopupComponent(component, count);
                            break;
                        case Import  :
                            importMenu.addPopupComponent(component, count);
                            break;
                        case Export :
                            exportMenu.addPopupComponent(component, count);
                            break;
                        case Help  :
                            helpMenu.addPopupComponent(component, count+3); // offset
                            break;
                        case Collaboration  :
                            collaborationMenu.addPopupComponent(component, count);
                            collaborationMenu.setVisible(true);
                            collaborationVisible = true;
                            break;
                    }

                // The new position is added and the list sorted again, so the next search sees
                // every placed item in menu order.
                positions.add(GuiUtils.getMenuPosition(action));

                Collections.sort(positions);
            }
        });
    }


    private void addToToolbar(final GeneiousAction action) {
        // ActionStorage returns null when it gives no button, and then the toolbar is left
        // unchanged; otherwise it is revalidated so the new button is laid out.
        Utils.invokeNowOrLater(new Runnable(){
            public void run() {
                AbstractButton button  = actionStorage.addToToolbar(action);
                if(button != null){
                    addToolbarButton(button, action.isInToolbar());
                    toolbar.revalidate();
                }
            }

        });        
    }



    /**
     * A child of a popup is taken out by rebuilding the popup from the remaining children and
     * adding it again; when it was the last child, the popup itself is removed instead. A normal
     * action loses its shortcut, its menu item and position, and its toolbar button.
     */
    private void removeAction(final GeneiousAction target) {
        Utils.invokeNowOrLater(new Runnable(){
            public void run() {
                GeneiousAction action = target;
                GeneiousActionOptions parentOptions = action.getOptions().getParentOptions();
                if(parentOptions != null ){
                    PopupAction existingPopup = (PopupAction)popupActions.get(parentOptions);

                    // Works on a copy of the popup's action list, so removing the child does not
                    // alter the popup that is about to be replaced.
                    List actions = new ArrayList(existingPopup.getActions());
                    actions.remove(action);
                    popupActions.remove(parentOptions);
                    if(parentOptions.isInPopupMenu())
                        registeredActions.remove(action);
                    if(actions.isEmpty()){
                        action = existingPopup;
                    }else{
                        removeActionFor(MenuHelper.this, existingPopup);
                        existingPopup = new PopupAction(new PopupActionOptions(parentOptions.getName(), actions, parentOptions.getDescription(), parentOptions.getIcons(), parentOptions.isInPopupMenu(), parentOptions.isInToolbar(), getMenuPosition(MenuHelper.this, parentOptions), parentOptions.getMenuLocation(), parentOptions.isProOnly()));
                        existingPopup.setToolbarName(parentOptions.getToolbarName());
                        popupActions.put(parentOptions, existingPopup);
                        if(parentOptions.isInPopupMenu())
                            registeredActions.add(action);

                        addAction(MenuHelper.this, existingPopup);
                        return;
                    }
                }

                // Only actions without a menu location were given a bare shortcut in the add path,
                // so only they unregister one here.
                if(action.getMenuLocation() == GeneiousActionOptions.MenuLocation.NotPresent)
                    unregisterShortcut(action);

                JComponent component = actionStorage.removeFromMenu(action);
                if(component != null) {

                    ((GMenu)menusByLocation.get(action
                        .getMenuLocation())).removePopupComponent(component);

                    // After any menu removal the Collaboration menu is hidden once it holds no
                    // real items.
                    boolean willBeEmpty = true;
                    for(int i = 0; i < getCollaborationMenu(MenuHelper.this).getItemCount(); i++){
                        // there is a weird thing going on wit GMenu that also puts in separators
                        // hence we need to actually check that there are no menuitems left, not just separators
                        if(getCollaborationMenu(MenuHelper.this).getItem(i) != null){
                            willBeEmpty = false;
                            break;
                        }
                    }
                    if(willBeEmpty)
                        getCollaborationMenu(MenuHelper.this).setVisible(false);

                    // hide the services menu when only separators are left
                    boolean onlyTitlesAndSeparators = true;
                    // The Services menu is hidden when it holds only separators.
                    for(int i = 0; i < getServicesMenu(MenuHelper.this).getComponentCount(); i++){
                        if(!(getServicesMenu(MenuHelper.this).getComponent(i) instanceof JSeparator)){
                            onlyTitlesAndSeparators = false;
                            break;
                        }
                    }
                    if(onlyTitlesAndSeparators){
                        getServicesMenu(MenuHelper.this).setVisible(false);
                    }

                    // we need to update the positions list
                    List positions = (ArrayList)getPositionsByLocation(MenuHelper.this).get(action.getMenuLocation());
                    // Removes one entry equal to this action's position, so the remaining
                    // positions keep matching the remaining menu items.
                    positions.remove(new Double(GuiUtils.getMenuPosition(action)));
                }

                // Toolbar removal is separate from menu removal, since an action may have a button
                // without a menu item.
                AbstractButton button = actionStorage.removeFromToolbar(action);
                if(button != null){
                    getToolbarOf(MenuHelper.this).removeButton(button);
                }
            }
        });
    }

    private void removeServiceActions(ServiceWrapper wrapper) {
        // Services with nothing stored (nothing placed, or never added) are skipped.
        List<GeneiousAction> actions = (List)actionStorage.getActionsForService(wrapper);
        if (actions == null) {
            return;
        }

        for (GeneiousAction action : actions) {
            removeAction(action);
        }
    }

    /**
     * Refreshes the state of the actions stored for the given service.
     */
    public void disableServiceActions(ServiceWrapper wrapper) {
        // Each stored action of the given service has its state recomputed by ActionStorage; a
        // service with nothing stored is ignored.
        List<GeneiousAction> actions = (List)actionStorage.getActionsForService(wrapper);
        if (actions == null) {
            return;
        }
        for (GeneiousAction action : actions) {
            actionStorage.refreshAction(action);
        }
    }

    public void resetActionStorage() {
        actionStorage.disableUnavailableActions();
    }

    public List getRegisteredActions(){
        return registeredActions;
    }

    /**
     * Builds a new list from both of the service's action lists without changing them, and keeps
     * only the actions flagged for popup menus, always-enabled ones first. The assert only runs
     * when assertions are enabled.
     */
    public static List getPopupActions(GeneiousService service){
        List allEnabled = new ArrayList();
        allEnabled.addAll(service.getActionsAlwaysEnabled());

        List tmp = service.getActionsEnabledWhenServiceSelected();
        assert tmp != null;
        allEnabled.addAll(tmp);
        List popup = new ArrayList();

        if(allEnabled.size() == 0)
            return popup;

        for (Object anAllEnabled : allEnabled) {
            GeneiousAction action = (GeneiousAction) anAllEnabled;
            if (action.isInPopupMenu()) {
                popup.add(action);
            }
        }
        return popup;
    }

    public void setServiceState(int state) {
        serviceState = state;
    }

    /**
     * These static helpers let the anonymous listener classes above reach this instance's private
     * members through MenuHelper.this.
     */
    public static void addAction(MenuHelper menuHelper, GeneiousAction geneiousAction){
        menuHelper.addActionWithPopup(geneiousAction);
    }

    public static void removeActionFor(MenuHelper menuHelper, GeneiousAction geneiousAction){
        menuHelper.removeAction(geneiousAction);
    }

    public static StandardActions getStandardActions(MenuHelper menuHelper) {
        return menuHelper.standardActions;
    }

    public static void addServiceActionsFor(MenuHelper menuHelper, ServiceWrapper serviceWrapper){
        menuHelper.addServiceActions(serviceWrapper);
    }

    public static void removeServiceActionsFor(MenuHelper menuHelper, ServiceWrapper serviceWrapper){
        menuHelper.removeServiceActions(serviceWrapper);
    }

    public static MainFrameHelper getMainFrameHelper(MenuHelper menuHelper) {
        return menuHelper.mainFrameHelper;
    }

    public static JComponent getFocusedComponentOf(MenuHelper menuHelper) {
        return menuHelper.focusedComponent;
    }

    /**
     * Returns the value just assigned.
     */
    public static JComponent setFocusedComponent(MenuHelper menuHelper, JComponent jComponent) {
        return menuHelper.focusedComponent = jComponent;
    }

    public static GMenu getFileMenu(MenuHelper menuHelper) {
        return menuHelper.fileMenu;
    }

    public static ActionStorage getActionStorage(MenuHelper menuHelper) {
        return menuHelper.actionStorage;
    }

    public static Map getPositionsByLocation(MenuHelper menuHelper) {
        return menuHelper.positionsByLocation;
    }

    public static Map getMenusByLocation(MenuHelper menuHelper) {
        return menuHelper.menusByLocation;
    }

    public static GMenu getEditMenu(MenuHelper menuHelper) {
        return menuHelper.editMenu;
    }

    public static GMenu getToolsMenu(MenuHelper menuHelper) {
        return menuHelper.toolsMenu;
    }

    public static GMenu getImportMenu(MenuHelper menuHelper) {
        return menuHelper.importMenu;
    }

    public static GMenu getExportMenu(MenuHelper menuHelper) {
        return menuHelper.exportMenu;
    }

    public static GMenu getHelpMenu(MenuHelper menuHelper) {
        return menuHelper.helpMenu;
    }

    public static GMenu getCollaborationMenu(MenuHelper menuHelper) {
        return menuHelper.collaborationMenu;
    }

    /**
     * Only the flag changes here; the Collaboration menu's visibility is not touched.
     */
    public static boolean setCollaborationVisible (MenuHelper menuHelper, boolean visibility){
        return menuHelper.collaborationVisible = visibility;
    }

    public static void addToolbarButtonFor(MenuHelper menuHelper, AbstractButton button, boolean toggle){
        menuHelper.addToolbarButton(button, toggle);
    }

    public static GeneiousActionToolbar getToolbarOf(MenuHelper menuHelper) {
        return menuHelper.toolbar;
    }

    public static Map getPopupActionMap(MenuHelper menuHelper){
        return menuHelper.popupActions;
    }

    public static List getRegisteredActionList(MenuHelper menuHelper) {
        return menuHelper.registeredActions;
    }

    /**
     * Gives the same position as the private getDefaultPosition, for code running inside the
     * anonymous runnables.
     */
    public static double getMenuPosition(MenuHelper menuHelper, GeneiousActionOptions options) {
        return menuHelper.getDefaultPosition(options);
    }

    public static GMenu getServicesMenu(MenuHelper menuHelper) {
        return menuHelper.servicesMenu;
    }

}
