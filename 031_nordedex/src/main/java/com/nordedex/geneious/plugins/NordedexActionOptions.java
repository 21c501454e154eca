/*
 * GeneiousActionOptions extended with a menu position, a toggle flag and a divider flag that
 * NordedexAction reads. The constructors mirror the superclass ones and add these values,
 * defaulting to position 0.5, not toggle and not divider. Divider options get generated names, and
 * createCopy keeps the extra values.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.KeyStroke;

public class NordedexActionOptions extends GeneiousActionOptions {

    /**
     * Read by NordedexAction.getMenuPosition; the default 0.5 matches its fallback for actions
     * with no icon from getIcon16.
     */
    private double menuPosition = .5;
    private boolean toggle = false;
    private boolean divider = false;

    //used to add a divider
    public NordedexActionOptions(boolean divider, double menuPosition, MenuLocation loc) {
        // Each divider gets a distinct name from the shared counter: the first is "Divider 1", the
        // next "Divider 2".
        super("Divider "+dividerCount, null, loc);
        dividerCount++;
        this.divider = divider;
        this.menuPosition = menuPosition; 
    }

    /**
     * Static, so numbering runs across all instances and both divider constructors.
     */
    private static int dividerCount = 1;
    public NordedexActionOptions(boolean divider, double menuPosition) {
        super("Divider "+dividerCount);
        dividerCount++;
        this.divider = divider;
        this.menuPosition = menuPosition;
    }

    //to add menu positioning to existing options
    public NordedexActionOptions(GeneiousActionOptions opts, double menuPosition) {
        // Copies every setting the superclass exposes through getters and sets only the menu
        // position; toggle and divider keep their defaults.
        super(opts.getName(), opts.getDescription(), opts.getIcons(), opts.getCategory(),
                opts.getMainMenuLocation(), opts.isInPopupMenu(), opts.isInMainToolbar(), opts.getShortcut(), opts.isProOnly() );
        this.menuPosition = menuPosition;
    }

    //to add menu positioning to existing options
    public NordedexActionOptions(GeneiousActionOptions opts, double menuPosition, boolean toggle, boolean divider) {
        // Same copy, also taking toggle and divider; createCopy uses this one.
        super(opts.getName(), opts.getDescription(), opts.getIcons(), opts.getCategory(),
                opts.getMainMenuLocation(), opts.isInPopupMenu(), opts.isInMainToolbar(), opts.getShortcut(), opts.isProOnly() );
        this.menuPosition = menuPosition;
        this.divider = divider;
        this.toggle = toggle;
    }

    public NordedexActionOptions(String actionName, double menuPosition) {
        // Only the name is given; other settings are left to the superclass defaults.
        super(actionName);
        this.menuPosition = menuPosition;
    }

    public NordedexActionOptions(String actionName, String description, Icons icons, double menuPosition) {
        super(actionName, description, icons);
        this.menuPosition = menuPosition;
    }

    public NordedexActionOptions(String displayName, Icons icons, MenuLocation menuLocation, double menuPosition)
    {
        super(displayName, icons, menuLocation);
        this.menuPosition = menuPosition;
    }

    public NordedexActionOptions(String displayName, Icons icons, MenuLocation menuLocation, boolean inPopupMenu, double menuPosition) {
        super(displayName, icons, menuLocation, inPopupMenu );
        this.menuPosition = menuPosition;
    }

    public NordedexActionOptions(String displayName, String description, Icons icons, Category category,
                                   MenuLocation menuLocation, boolean inPopupMenu, boolean inToolbar, KeyStroke shortcut , boolean autoProOnly, double menuPosition)
    {
        super(displayName, description, icons, category,
                menuLocation, inPopupMenu, inToolbar, shortcut, autoProOnly);
        this.menuPosition = menuPosition;
    }

    public NordedexActionOptions(String displayName, String description, Icons icons, Category category,
                                   MenuLocation menuLocation, boolean inPopupMenu, boolean inToolbar, KeyStroke shortcut , boolean autoProOnly, double menuPosition, boolean toggle)
    {
        // Only this form and the copy constructor set toggle; PopupActionOptions calls it with
        // false.
        super(displayName, description, icons, category,
                menuLocation, inPopupMenu, inToolbar, shortcut, autoProOnly);
        this.menuPosition = menuPosition;
        this.toggle = toggle;
    }

    public double getMenuPosition() {
        return menuPosition;
    }

    public boolean isToggle() {
        return toggle;
    }

    public boolean isDivider() {
        return divider;
    }

    /**
     * PopupActionOptions overrides this to return true; NordedexAction.isPopupAction reads it.
     */
    public boolean isPopup() {
        return false;
    }

    public GeneiousActionOptions createCopy() {
         // Returns a NordedexActionOptions even when called on a subclass, built from this
         // object's getters and extra values.
         return new NordedexActionOptions( this, menuPosition, toggle, divider );
    }

    

}
