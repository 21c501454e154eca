/*
 * Extends GeneiousActionOptions so that each constructor also takes a position and passes it to
 * the main-menu placement setter. Every constructor except the name-icons-menu one also passes it
 * to the toolbar and popup setters. createCopy keeps each placement's own position instead of the
 * single position a constructor takes.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.KeyStroke;

public class NordedexActionOptions extends GeneiousActionOptions {

    public NordedexActionOptions(GeneiousActionOptions options, double position) {
        // Copies every field from the given options, then reapplies the three placements with the
        // new position.
        super(options.getName(), options.getDescription(), options.getIcons(),
                options.getCategory(), options.getMainMenuLocation(), options.isInPopupMenu(), options.isInMainToolbar(),
                options.getShortcut(), options.isProOnly());

        this.setMainMenuLocation(options.getMainMenuLocation(), position);
        this.setInMainToolbar(options.isInMainToolbar(), position);
        this.setInPopupMenu(options.isInPopupMenu(), position);
    }

    public NordedexActionOptions(String name, double position) {
        super(name);
        // These constructors place the action in no menu, toolbar or popup, but still record the
        // position for each.
        this.setMainMenuLocation(MainMenu.NotPresent, position);
        this.setInMainToolbar(false, position);
        this.setInPopupMenu(false, position);
    }

    public NordedexActionOptions(String name, String description, Icons icons, double position){
        super(name, description, icons);
        this.setMainMenuLocation(MainMenu.NotPresent, position);
        this.setInMainToolbar(false, position);
        this.setInPopupMenu(false, position);
    }

    public NordedexActionOptions(String name, Icons icons, MainMenu menuOption,double position) {
        // The description is null, and only the main-menu placement gets the position; toolbar and
        // popup keep the superclass defaults.
        super(name, null, icons);
        this.setMainMenuLocation(menuOption, position);
    }

    public NordedexActionOptions(String name, String description, Icons icon, Category category, MainMenu mainMenu,
                                   boolean isInPopupMenu, boolean isInMainToolbar, KeyStroke shortcut, boolean isProOnly,
                                   double position) {
        super(name, description, icon, category, mainMenu, isInPopupMenu, isInMainToolbar, shortcut, isProOnly);
        this.setMainMenuLocation(mainMenu, position);
        this.setInMainToolbar(isInMainToolbar, position);
        this.setInPopupMenu(isInPopupMenu, position);
    }    

    @Override
    protected GeneiousActionOptions createCopy() {
        // The .5 passed here is overwritten straight away by this object's own position for each
        // placement.
        NordedexActionOptions copy = new NordedexActionOptions(this, .5);
        copy.setMainMenuLocation(getMainMenuLocation(), getMainMenuPosition());
        copy.setInMainToolbar(isInMainToolbar(), getMainToolbarPosition());
        copy.setInPopupMenu(isInPopupMenu(), getPopupMenuPosition());
        return copy;
    }
}
