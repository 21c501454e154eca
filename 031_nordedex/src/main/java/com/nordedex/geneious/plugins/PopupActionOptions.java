/*
 * Options for a PopupAction: the list of sub-actions, and display icons that overlay a popup badge
 * on the given icons.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.components.OverlayIcons;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.GuiUtils;

import java.util.List;

/**
 * A class for action that provide a popup button that contains a number of submenu items.
 *
 */
public class PopupActionOptions extends NordedexActionOptions {

    private List actions;
    private Icons displayIcons;
    /**
     * Loaded once for the class and shared by all instances.
     */
    private static final Icons popupBadgeIcons = GuiUtils.getIcons("popup16.png", "popup24.png");


    public PopupActionOptions(String name, List actions, String description, Icons icons, boolean includeInPopup,
                              boolean isToolbarAction, double menuPosition, MenuLocation menuLocation, boolean proOnly ) {
        // No category or shortcut, and never a toggle.
        super( name, description, icons, null, menuLocation, includeInPopup, isToolbarAction,
                      null, proOnly, menuPosition, false);
        this.actions = actions;
        this.displayIcons = new OverlayIcons(icons, new Icons[] {popupBadgeIcons});
    }

    public List getActions() {
        return actions;
    }

    @Override
    public boolean isPopup() {
        // Makes NordedexAction.isPopupAction return true for actions built with these options.
        return true;
    }

    public Icons getDisplayIcons() {
        return displayIcons;
    }

    public void setActions(List actions) {
        // Only replaces the list; PopupAction.setActions also fires its change listeners.
        this.actions = actions;
    }
}
