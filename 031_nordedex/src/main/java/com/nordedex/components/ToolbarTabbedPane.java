/*
 * Builds a panel with a labelled row of toolbar buttons, one per option, above a holder that shows
 * the page for the selected button. The options, the actions made from them and the tabs list
 * share one order, so an action's index in actions picks its page in tabs. The first selection is
 * chosen in this order: an option whose name holds the default marker, then a name remembered in
 * preferences, then the first enabled option. Selecting another button swaps the page, repacks a
 * parent dialog and fires the change listeners, which also get one scheduled notification after
 * construction.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class ToolbarTabbedPane extends JPanel {

    /**
     * One NordedexAction per option, in option order; the index into this list is also the index
     * into tabs.
     */
    private final List actions;

    /**
     * The selected action; once the constructor returns it is never null and is always an element
     * of actions.
     */
    private NordedexAction currentAction;

    private List pages;

    /**
     * Listeners fired whenever the shown page changes, and once more after construction.
     */
    private SimpleListenerManager changeListeners;

    public ToolbarTabbedPane(List options, final List tabs, String toolbarLabel, final Preferences preferences, String preferencesKey, List disabledOptions) {
        this.actions = new ArrayList();
        this.changeListeners = new SimpleListenerManager();
        this.pages = tabs;
        setOpaque(false);

        List<String> disabledOptionIds = new ArrayList<String>();
        for(GeneiousActionOptions toCheck : (List<GeneiousActionOptions>)disabledOptions) {
            disabledOptionIds.add(toCheck.getIdentifier());
        }

        final GPanel optionsHolder = new GPanel(new BorderLayout());


        GeneiousActionToolbar settingsToolbar = new GeneiousActionToolbar(preferences, false);
        settingsToolbar.setCustomizable(false);

        for (Object option1 : options) {
            GeneiousActionOptions option = (GeneiousActionOptions)option1;
            String name = option.getName();
            // An option whose name holds the default marker gets position 0.01, overriding both
            // the 0.5 fallback and any position from NordedexActionOptions.
            boolean isDefault = name.contains(Program.getDefaultMarker());
            double position = 0.5;
            if(option instanceof NordedexActionOptions) {
                position = ((NordedexActionOptions)option).getMenuPosition();
            }
            if(isDefault) {
                position = 0.01;
            }
            Icons icons;
            if(option.getIcon16() == null) {
                icons = GuiUtils.getDefaultIcons(option.getCategory());
            }
            else {
                icons = new Icons(option.getIcon16(), option.getIcon24());
            }
            NordedexActionOptions newOptions = new NordedexActionOptions(name, option.getDescription(), icons, null, null, false, false, null, option.isProOnly(), position, true);
            NordedexAction action = new NordedexAction(newOptions){

                /**
                 * Switches to the page belonging to this action, or reselects it if it is already current.
                 *
                 * @param event The event which triggered this action
                 */
                @Override
                public void actionDone(ActionEvent event) {
                    // Clicking the current button toggles it off and back on, so it stays
                    // selected; no page swap or listener notification happens.
                    if (currentAction == this) {
                        setSelected(false);
                        setSelected(true);
                    }
                    else {
                        currentAction.setSelected(false);
                        currentAction = this;
                        // This index works only because actions and tabs are in the same order.
                        int index = actions.indexOf(this);
                        JPanel panel = (JPanel)tabs.get(index);
                        optionsHolder.removeAll();
                        optionsHolder.add(panel, BorderLayout.CENTER);
                        optionsHolder.revalidate();
                        optionsHolder.repaint();
                        // A parent JDialog is packed so it resizes to the new page's preferred
                        // size; other window types keep their size.
                        Window parentWindow = SwingUtilities.getWindowAncestor(optionsHolder);
                        if(parentWindow instanceof JDialog) {
                            ((JDialog)parentWindow).pack();
                        }
                        changeListeners.fire();
                    }
                }
            };
            // If several names carry the default marker, the last one becomes current.
            if(isDefault) {
                currentAction = action;
            }

            AbstractButton item = GuiUtils.makeToolbarButton(action);
            // Disabled options still get an action in actions so the indices stay aligned with
            // tabs; only their button is disabled.
            if(disabledOptionIds.contains(option.getIdentifier())) {
                item.setEnabled(false);
            }
            settingsToolbar.addButton(item);
            this.actions.add(action);
        }

        // Preferences are looked up first under the plain key, then under the key with every
        // enabled option's name appended; for example key "tabs" with enabled options "A" and "B"
        // is tried as "tabs", then as "tabsAB".
        StringBuilder key = new StringBuilder(preferencesKey);
        String remembered = preferences.get(key.toString(), null);
        if(remembered == null) {
            for(GeneiousActionOptions option : (List<GeneiousActionOptions>)options) {
                if(!disabledOptionIds.contains(option.getIdentifier())) {
                    key.append(option.getName());
                }
            }
            remembered = preferences.get(key.toString(), null);
        }

        if(remembered != null) {
            // The remembered name is matched against each action's name; a pro-only action is
            // accepted only in the pro version, and the last match wins.
            for(NordedexAction loopAction : (List<NordedexAction>)actions) {
                if(loopAction.getName().equals(remembered) &&
                        (!loopAction.isProOnly() || License.isProVersion())) {
                    currentAction = loopAction;
                }
            }
        }
        // If nothing is chosen yet, or the chosen option is disabled, the first enabled option is
        // used.
        if(currentAction == null || disabledOptionIds.contains(currentAction.getOptions().getIdentifier())) {
            for(NordedexAction action : (List<NordedexAction>)actions) {
                if(!disabledOptionIds.contains(action.getOptions().getIdentifier())) {
                   currentAction = action;
                    break;
                }
            }
        }
        // Reached only when options is empty or every option is disabled.
        if(currentAction == null) {
            throw new RuntimeException("current action still null!");
        }

        currentAction.setSelected(true);

        // The first notification is scheduled rather than fired here, so listeners added through
        // addChangeListener after construction can still receive it if it runs later.
        Utils.invokeLaterReal(new Runnable(){
            public void run() {
                changeListeners.fire();
            }
        });
        int currentIndex = actions.indexOf(currentAction);

        optionsHolder.add((JPanel)tabs.get(currentIndex), BorderLayout.CENTER);

        GPanel toolbarPanel = new GPanel(new BorderLayout(5, 0));
        GPanel left = new GPanel(new BorderLayout(5, 0));
        left.add(new GLabel(toolbarLabel, false), BorderLayout.WEST);
        left.add(settingsToolbar, BorderLayout.CENTER);
        toolbarPanel.add(left, BorderLayout.WEST);
        GPanel right = new GPanel();
        toolbarPanel.add(right, BorderLayout.CENTER);
        // A one-pixel light grey line under the toolbar, with a 3-pixel gap between it and the
        // buttons.
        Border normal = new MatteBorder(0, 0, 1, 0,
                                        Color.lightGray);
        Border empty = new EmptyBorder(0, 0, 3, 0);
        toolbarPanel.setBorder(new CompoundBorder(normal, empty));

        setLayout(new BorderLayout(0, 5));

        add(toolbarPanel, BorderLayout.NORTH);
        add(optionsHolder, BorderLayout.CENTER);     
    }

    /**
     * Index into tabs of the page now shown; because currentAction is always in actions, this is
     * never -1.
     */
    public int getCurrentIndex() {
        return actions.indexOf(currentAction);
    }

    public GeneiousActionOptions getCurrentOptions() {
        return ((NordedexAction)actions.get(getCurrentIndex())).getOptions();
    }

    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }
}
