/*
 * Builds a panel with a title and a row of toggle buttons above a content area that shows one
 * panel from a parallel list, so the buttons act as tabs. The constructor wraps each option in a
 * toggle action, restores the last chosen button from preferences, falls back to the first enabled
 * button, and installs that button's panel. Clicking another button deselects the previous action,
 * swaps the content panel, repacks a containing dialog and fires the change listeners. Buttons,
 * actions and panels are matched only by list index, so the tab list must be in the same order as
 * the button list and at least as long.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * ToolbarTabbedPane is a JPanel containing a button bar and a second panel which
 * swaps out the display panels when toggle buttons are clicked.
 */
public class ToolbarTabbedPane extends JPanel {
    /**
     * The selected toggle action; the constructor makes sure it is non-null before returning, and
     * each toggle handler relies on that when it deselects the old action.
     */
    private GeneiousAction.ToggleAction currentAction;
    /**
     * Toggle actions in the same order as the button options, so an action's index here is also
     * the index of its panel in the tab list.
     */
    private final List<GeneiousAction.ToggleAction> actions = new ArrayList<GeneiousAction.ToggleAction>();
    /**
     * Same list as the constructor's tabs argument; the getters read the selected panel from it by
     * index.
     */
    private List<JPanel> pages;

    public ToolbarTabbedPane(List<GeneiousActionOptions> buttons, final List<JPanel> tabs, String title, Preferences preferences, String selectedMethodKey, List<GeneiousActionOptions> disabledActions) {
        this.pages = tabs;
        this.setOpaque(false);

        // Identifiers of the disabled options, used to grey out their buttons and to skip them
        // when restoring or choosing a selection.
        List<String> disabledActionNames = new ArrayList<String>();
        for(GeneiousActionOptions action : disabledActions) {
            disabledActionNames.add(action.getIdentifier());
        }

        final GPanel optionsHolder = new GPanel(new BorderLayout());

        GeneiousActionToolbar actionToolbar = new GeneiousActionToolbar(preferences, false, true);
        actionToolbar.setPopupEnabled(false);
        for (GeneiousActionOptions option : buttons) {
            final String name = option.getName();
            final boolean isConsensus = name.contains(f.c());
            double optionPosition = option.getMainMenuPosition();
            // The option matched above gets the fixed position 0.01 in place of its own menu
            // position and, further down, becomes the provisional default selection.
            if(isConsensus) {
                optionPosition = 0.01;
            }
            Icons icons;
            // Options without a 16-pixel icon fall back to their category's default icons.
            if(option.getIcon16() == null) {
                icons = IconUtilities.getCategoryDefaultIcons(option.getCategory());
            }
            else {
                icons = new Icons(option.getIcon16(), option.getIcon24());
            }
            GeneiousAction.ToggleAction toggleAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(name, option.getDescription(), icons, null, null, false, false, null, option.isProOnly(), optionPosition)) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    // A click on the selected button toggles it off; the two calls below put it
                    // back without swapping panels or firing listeners.
                    if(currentAction == this) {
                        // Clicking the already selected button keeps it selected
                        setSelected(false);
                        setSelected(true);
                        return;
                    }
                    currentAction.setSelected(false);
                    currentAction = this;
                    // Looks up the panel by this action's position, which matches the position of
                    // its option in the buttons list.
                    int index = actions.indexOf(this);
                    JPanel selectedPanel = tabs.get(index);
                    // Removing the old panel first keeps exactly one panel in the center slot;
                    // revalidate and repaint make the layout and screen show the swap.
                    optionsHolder.removeAll();
                    optionsHolder.add(selectedPanel, BorderLayout.CENTER);
                    optionsHolder.revalidate();
                    optionsHolder.repaint();
                    // Packing a containing dialog resizes it to fit the newly shown panel, which
                    // may have a different preferred size; other window types keep their size.
                    Window window = SwingUtilities.getWindowAncestor(optionsHolder);
                    if(window instanceof JDialog) {
                        ((JDialog)window).pack();
                    }
                    changeListeners.fire();
                }
            };
            if(isConsensus) {
                currentAction = toggleAction;
            }
            AbstractButton button = actionToolbar.addAction(toggleAction);
            if(disabledActionNames.contains(option.getIdentifier())) {
                button.setEnabled(false);
            }
            actions.add(toggleAction);
        }

        // Preferences hold the name of the last chosen button. The lookup first tries
        // selectedMethodKey alone, then that key with the enabled buttons' names appended; with
        // key "method" and enabled buttons "A" and "B" the second key is "methodAB".
        StringBuilder sb = new StringBuilder(selectedMethodKey);
        String frequencyLineValue = preferences.get(sb.toString(), null);
        if(frequencyLineValue == null) {
            // Fall back to a key made from the names of the enabled buttons
            for(GeneiousActionOptions option : buttons) {
                if(!disabledActionNames.contains(option.getIdentifier())) {
                    sb.append(option.getName());
                }
            }
            frequencyLineValue = preferences.get(sb.toString(), null);
        }
        if(frequencyLineValue != null) {
            for(GeneiousAction.ToggleAction action : actions) {
                // A stored name only takes effect if a button has that name and, for a pro-only
                // option, a pro license is active; if several buttons share the name, the last one
                // wins.
                if(action.getName().equals(frequencyLineValue) && (!action.isProOnly() || License.isProVersion())) {
                    currentAction = action;
                }
            }
        }
        // A selection that is missing or points at a disabled option is replaced by the first
        // enabled action in button order.
        if(currentAction == null || disabledActionNames.contains(currentAction.getOptions().getIdentifier())) {
            for(GeneiousAction.ToggleAction action : actions) {
                if(!disabledActionNames.contains(action.getOptions().getIdentifier())) {
                    currentAction = action;
                    break;
                }
            }
        }
        // Reached when there are no buttons or every one is disabled, since no action can then be
        // chosen.
        if(currentAction == null) {
            throw new RuntimeException("current action still null!");
        }
        // Marks the chosen button; its panel is put into the content area directly a few lines
        // below rather than through the toggle handler.
        currentAction.setSelected(true);
        // Listeners are notified later through Utils.invokeLaterReal, presumably so that ones added after
        // construction still receive the initial selection.
        Utils.invokeLaterReal(new Runnable() {
            @Override
            public void run() {
                changeListeners.fire();
            }
        });
        optionsHolder.add(tabs.get(actions.indexOf(currentAction)), BorderLayout.CENTER);

        GPanel headerPanel = new GPanel(new BorderLayout(5, 0));
        GPanel headerLabelWrapper = new GPanel(new BorderLayout(5, 0));
        headerLabelWrapper.add(new GLabel(title, false), BorderLayout.WEST);
        headerLabelWrapper.add(actionToolbar, BorderLayout.CENTER);
        headerPanel.add(headerLabelWrapper, BorderLayout.WEST);
        headerPanel.add(new GPanel(), BorderLayout.CENTER);
        // A light gray one-pixel bottom line with three pixels of padding above it separates the
        // header, whose empty center panel takes up the remaining width, from the content.
        headerPanel.setBorder(new CompoundBorder(new MatteBorder(0,0,1,0,
                Color.lightGray), new EmptyBorder(0, 0, 3, 0)));

        setLayout(new BorderLayout(0, 5));
        add(headerPanel, BorderLayout.NORTH);
        add(optionsHolder, BorderLayout.CENTER);
    }

    /**
     * The result is also the index into the tabs and button lists; it cannot be -1 after
     * construction because the current action is always taken from this list.
     */
    public int getSelectedIndex() {
        return actions.indexOf(currentAction);
    }

    public JPanel getSelectedPanel() {
        int selectedIndex = getSelectedIndex();
        return pages.get(selectedIndex);
    }

    /**
     * Reads the options from the selected toggle action, which were built in the constructor from
     * the button's name, description, icons and position.
     */
    public GeneiousActionOptions getSelectedButton() {
        int selectedIndex = getSelectedIndex();
        return actions.get(selectedIndex).getOptions();
    }

    /**
     * Fired once after construction and after each switch to a different button. Field
     * initializers run before the constructor body, so this is non-null when the constructor's
     * handlers and deferred task use it.
     */
    private SimpleListenerManager changeListeners = new SimpleListenerManager();

    public void addChangeListener(SimpleListener simpleListener) {
        changeListeners.add(simpleListener);
    }

    public void removeChangeListener(SimpleListener simpleListener) {
        changeListeners.remove(simpleListener);
    }

    private boolean containsByIdentifier(List<GeneiousActionOptions> ignoringOptions, GeneiousActionOptions optionToCheck) {
        for(GeneiousActionOptions options : ignoringOptions) {
            if(options.getIdentifier().equals(optionToCheck.getIdentifier())) {
                return true;
            }
        }
        return false;
    }
}
