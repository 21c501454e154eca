package com.nordedex.geneious.publicapi.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Options for non menu specific aspects of a {@link GeneiousAction}.
 *
 */
public class GeneiousActionOptions {
    public enum MainMenu {/** Not in main menu */NotPresent, File, Collaboration, Edit, View, Tools, Sequence, Grid, Import, Export, Help, Pro}
    public enum Category {None, Alignment, TreeBuilding}

    public static final double DEFAULT_POSITION = 0.5;

    private MainMenu menuLocation;
    private double menuPosition = DEFAULT_POSITION;
    private double popupPosition = DEFAULT_POSITION;
    private double toolbarPosition = DEFAULT_POSITION;
    private boolean getterCalled = false;

    private Category category;

    private String name;
    private boolean isInPopupMenu = false;
    private boolean isInToolbar = false;
    private Icons icons;
    private String description;
    private KeyStroke shortcut;
    private boolean isProOnly;
    private final String identifier;
    private GeneiousActionOptions parentOptions;
    private String toolbarName;
    private List<Double> submenuDividers = new ArrayList<Double>();

    public GeneiousActionOptions(String name) {
        this(name, (String)null);
    }

    public GeneiousActionOptions(String name, String description) {
        this(name, description, null);
    }

    public GeneiousActionOptions(String name, String description, Icons icons) {
        this(name, description, icons, Category.None);
    }

    public GeneiousActionOptions(String name, String description, Icons icons, Category category) {
        this(name, description, icons, category, MainMenu.NotPresent, false, false, null, false);
    }

    /**
     * Create GeneiousActionOptions
     *
     * @param name Name of the action
     * @param description A description for use in Tooltips, status bars etc.
     * @param icons Icons to represent the action
     * @param category Used to classify the action. No longer has an effect.
     * @param menu The main menu to put the action in. Can be null to put in a sub-menu.
     * @param isInPopupMenu true if the action should be put in the popup menu,
     * @param isInMainToolbar true if the action should be put in the main toolbar
     * @param shortcut default shortcut for the action. Can be null.
     * @param isProOnly true if Geneious Basic does not have this action
     * @deprecated use the other constructor and various setters
     */
    @Deprecated
    public GeneiousActionOptions(String name, String description, Icons icons, Category category, MainMenu menu, boolean isInPopupMenu, boolean isInMainToolbar, KeyStroke shortcut, boolean isProOnly) {
        //set summary and description
        this.name = name;
        // The field is assigned before this check, but the exception stops construction, so no
        // object with a null name escapes.
        if (name == null) {
            throw new IllegalArgumentException("GeneiousActionOptions name cannot be null");
        }
        this.description = description;
        // The identifier joins name and description with ':' (e.g. "Align:Run alignment"), so a
        // null description yields "Align:null"; it also keys the stored shortcut override, so
        // changing either text orphans any saved override.
        identifier = name + ':' + description;
        // Computed once here and never updated, so setName and setDescription do not change the
        // identifier or the preference key.
        overrideShortcutCode = "overrideShortcut-" + identifier;

        //set menu
        if(menu == null) {
            // A null menu is stored as NotPresent here, while setMainMenuLocation stores null as
            // given.
            menu = MainMenu.NotPresent;
        }
        this.menuLocation = menu;
        this.isInPopupMenu = isInPopupMenu;

        //set shortcut
        this.shortcut = shortcut;

        //set icon and toolbar
        this.icons = icons == null ? new Icons(null, null) : icons;
        this.isInToolbar = isInMainToolbar;

        //set the category
        if(category == null) {
            category = Category.None;
        }
        this.category = category;

        this.isProOnly = isProOnly;
    }

    /**
     * Copies every builder field; the identifier and preference key are rebuilt from name and
     * description, so they match the source. The divider list is copied so later additions to
     * either object stay separate.
     */
    protected GeneiousActionOptions(GeneiousActionOptions toCopy) {
        // The copy starts with a fresh getterCalled flag, so setters work on it even if the source
        // was already read.
        this(toCopy.name, toCopy.description, toCopy.icons, toCopy.category);
        this.isProOnly = toCopy.isProOnly;
        this.menuLocation = toCopy.menuLocation;
        this.menuPosition = toCopy.menuPosition;
        this.isInToolbar = toCopy.isInToolbar;
        this.toolbarPosition = toCopy.toolbarPosition;
        this.isInPopupMenu = toCopy.isInPopupMenu;
        this.popupPosition = toCopy.popupPosition;
        this.shortcut = toCopy.shortcut;
        this.submenuDividers = new ArrayList<Double>(toCopy.submenuDividers);
        this.toolbarName = toCopy.toolbarName;
        // The copy keeps the source's parent; createSubmenuActionOptions replaces it afterwards.
        this.parentOptions = toCopy.parentOptions;
    }

    protected GeneiousActionOptions createCopy() {
        return new GeneiousActionOptions(this);
    }

    /**
     * Sets the main menu this action will appear on.
     *
     * @param menu Menu this action should appear on. Can be null to indicate that this action is only a child in a submenu.
     * @return this
     */
    public GeneiousActionOptions setMainMenuLocation(MainMenu menu) {
        return setMainMenuLocation(menu, DEFAULT_POSITION);
    }

    /**
     * Sets the main menu this action will appear on.
     *
     * @param menu Menu this action should appear on. Can be null to indicate that this action is only a child in a submenu.
     * @param mainMenuPosition A number indicating the ordering of the action within a menu. The lower the number the higher the action will appear.
     * @return this
     */
    public GeneiousActionOptions setMainMenuLocation(MainMenu menu, double mainMenuPosition) {
        assertGetterNotBeenCalled();
        menuLocation = menu;
        menuPosition = mainMenuPosition;
        return this;
    }

    /**
     * Specifies whether the action should be put in the main toolbar
     *
     * @param isInMainToolbar true if the action should appear in the main toolbar
     * @return this
     */
    public GeneiousActionOptions setInMainToolbar(boolean isInMainToolbar) {
        return setInMainToolbar(isInMainToolbar, DEFAULT_POSITION);
    }

    /**
     * Specifies whether the action should be put in the main toolbar
     *
     * @param isInMainToolbar true if the action should appear in the main toolbar
     * @param mainToolbarPosition A number indicating the ordering of the action within the toolbar. The lower the number the higher the action will appear.
     * @return this
     */
    public GeneiousActionOptions setInMainToolbar(boolean isInMainToolbar, double mainToolbarPosition) {
        assertGetterNotBeenCalled();
        this.isInToolbar = isInMainToolbar;
        this.toolbarPosition = mainToolbarPosition;
        return this;
    }

    /**
     * Specifies whether the action should appear in the database popup menu
     *
     * @param isInPopupMenu true if the action should appear in the database popup menu
     * @return this
     */
    public GeneiousActionOptions setInPopupMenu(boolean isInPopupMenu) {
        return setInPopupMenu(isInPopupMenu, DEFAULT_POSITION);
    }

    /**
     * Specifies whether the action should appear in the database popup menu
     *
     * @param isInPopupMenu true if the action should appear in the database popup menu
     * @param popupMenuPosition A number indicating the ordering of the action within the menu. The lower the number the higher the action will appear.
     * @return this
     */
    public GeneiousActionOptions setInPopupMenu(boolean isInPopupMenu, double popupMenuPosition) {
        assertGetterNotBeenCalled();
        this.isInPopupMenu = isInPopupMenu;
        this.popupPosition = popupMenuPosition;
        return this;
    }

    /**
     * Specifies a default keyboard shortcut for the menu action
     * @param shortcutKey The shortcut to set for the action
     * @return this
     */
    public GeneiousActionOptions setShortcutKey(KeyStroke shortcutKey) {
        assertGetterNotBeenCalled();
        shortcut = shortcutKey;
        return this;
    }

    /**
     * Add a divider into the submenu(s) for this action.
     * @param position A number indicating the position in the order that the divider should appear. The lower the number  the higher the divider should appear.
     * @return this
     */
    public GeneiousActionOptions addSubmenuDivider(double position) {
        assertGetterNotBeenCalled();
        submenuDividers.add(position);
        return this;
    }

    /**
     * @return The positions of all sub-menu dividers added to this action.
     */
    public List<Double> getSubmenuDividerPositions() {
        // Returns the live list, so callers can see and change the stored dividers.
        return submenuDividers;
    }

    /**
     * Sets whether the action is only available in Geneious Pro. You only need to call this method if the action is available in 2 or more versions of Geneious.
     * @param isProOnly : true if the action is only available in Geneious Pro.
     * @return this
     */
    public GeneiousActionOptions setProOnly(boolean isProOnly) {
        assertGetterNotBeenCalled();
        this.isProOnly = isProOnly;
        return this;
    }

    /**
     * Setters are only valid before the first tracked getter; afterwards the options are treated
     * as fixed and any setter throws IllegalStateException.
     */
    private void assertGetterNotBeenCalled() {
        if(getterCalled) {
            throw new IllegalStateException("Set methods cannot be called on GeneiousActionOptions once a get method has" +
                    "been called (set methods must be called immediately after constructing the options).");
        }
    }

    /**
     * Used to set a new parent for an action (subsequent calls to {@link #getParentOptions()} on the returned
     * copy will return the new parent rather than the original one).
     *
     * @param parentOptions New parent to set. parentOptions cannot be an existing sub-menu itself
     * @param childOptions The options for the action
     * @return a copy of the childOptions whose {@link #getParentOptions()} returns the new parent
     */
    public static GeneiousActionOptions createSubmenuActionOptions(GeneiousActionOptions parentOptions, GeneiousActionOptions childOptions) {
        // Only one level of nesting is allowed: a parent that itself has a parent is rejected.
        // Note this call also marks the parent as read.
        if(parentOptions.getParentOptions() != null) {
            throw new UnsupportedOperationException("Submenus in submenus is not yet supported"); 
        }
        // The child is copied rather than changed, so the original childOptions keep their own
        // parent.
        GeneiousActionOptions child = childOptions.createCopy();
        child.parentOptions = parentOptions;
        return child;
    }

    /** @return null if the action belongs in a sub-menu */
    public final MainMenu getMainMenuLocation() {
        // Marks the options as read, which disables all later setters.
        getterCalled = true;
        return menuLocation;
    }

    /** @return The name of the action. This is used to identify the action to the user */
    public final String getName() {
        return name;
    }

    /** @return true of the action should appear in the database popup menu */
    public final boolean isInPopupMenu() {
        getterCalled = true;
        return isInPopupMenu;
    }

    /** @return The 32x32 icon for the action. Can be null. */
    public final Icon getIcon32() {
        return icons.getIcon32();
    }

    /** @return The 24x24 icon for the action. Can be null. */
    public final Icon getIcon24() {
        return icons.getIcon24();
    }

    /** @return The 16x16 icon for the action. Can be null. */
    public final Icon getIcon16() {
        return icons.getIcon16();
    }

    public final Icons getIcons() {
        return icons;
    }

    /** @return true if the action should appear in the main toolbar */
    public final boolean isInMainToolbar() {
        getterCalled = true;
        return isInToolbar;
    }

    /** @return The description of the of action. Can be null. */
    public final String getDescription() {
        getterCalled = true;
        return description;
    }

    /** @return The keyboard shortcut for the action. May be null. */
    public final KeyStroke getShortcut() {
        getterCalled = true;
        // A stored override wins over the default shortcut; the marker value means the user
        // removed the shortcut, so null is returned even when a default exists.
        String overrideShortcut = PREFS.get(overrideShortcutCode, null);
        if(NO_SHORTCUT_PREF_VALUE.equals(overrideShortcut)) {
            return null;
        }
        // An unparsable stored value falls through to the default shortcut rather than failing.
        if(overrideShortcut != null) {
            KeyStroke keyStroke= keyStrokeFromString(overrideShortcut);
            if(keyStroke != null) {
                return keyStroke;
            }
        }
        return shortcut;
    }

    /** @return The category of the action. No-longer has any effect. */
    @SuppressWarnings({"UnusedDeclaration"})
    public final Category getCategory() {
        getterCalled = true;
        return category;
    }

    /** @return true if the action will only be available in certain versions of Geneious (e.g. Pro) */
    @SuppressWarnings({"UnusedDeclaration"})
    public final boolean isProOnly() {
        getterCalled = true;
        return isProOnly;
    }

    public final String getIdentifier() {
        getterCalled = true;
        return identifier;
    }

    public final GeneiousActionOptions getParentOptions() {
        getterCalled = true;
        return parentOptions;
    }

    /** @return The name that will be shown for this action in the toolbar. */
    public String getToolbarName() {
        // Marks the options as read; toolbarName set later cannot be applied.
        getterCalled = true;
        if(toolbarName == null) {
            String name = getName();
            // hide a trailing "..." in the narrow toolbar
            if(name.endsWith("...")) {
                name = name.substring(0, name.length() - 3);
            }
            return name;
        }
        return toolbarName;
    }

    /**
     * @return A option indicating the ordering of the action within a menu. The lower the number the higher the action will appear.
     */
    public double getMainMenuPosition() {
        // Position getters do not mark the options as read.
        return menuPosition;
    }

    /**
     * @return A option indicating the ordering of the action within the popup menu. The lower the number the higher the action will appear.
     */
    public double getPopupMenuPosition() {
        return popupPosition;
    }

    /**
     * @return A number indicating the ordering of the action within the toolbar. The lower the number the higher the action will appear.
     */
    public double getMainToolbarPosition() {
        return toolbarPosition;
    }

    /**
     * Sets a name specific for this to use in the toolbar
     *
     * @param toolbarName The new toolbar name
     * @return this
     */
    public GeneiousActionOptions setToolbarName(String toolbarName) {
        assertGetterNotBeenCalled();
        this.toolbarName = toolbarName;
        return this;
    }

    /**
     * Package-private setters skip the getter check, so they can change options after they have
     * been read.
     */
    void setName(String name) {
        if(name == null) {
            throw new IllegalArgumentException("GeneiousActionOptions name cannot be null");
        }
        this.name = name;
    }

    void setIcons(Icons icons) {
        this.icons = icons == null ? new Icons(null, null) : icons;
    }

    void setDescription(String description) {
        this.description = description;
    }

    private static final String NO_SHORTCUT_PREF_VALUE = "noShortcut";

    /**
     * Overrides are shared per user through the preferences node of the GeneiousAction package and
     * persist between runs.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(GeneiousAction.class);

    /** Same as {@link #getShortcut()} except ignores any override */
    @SuppressWarnings({"UnusedDeclaration"})
    public KeyStroke getDefaultShortcut() {
        return shortcut;
    }

    /**
     * Overrides the shortcut in the action. The value is saved in the preferences and remains until a new
     * shortcut is set.
     *
     * @param keyStroke The new shortcut to use. Null = no shortcut.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void setOverrideShortcut(KeyStroke keyStroke) {
        // Null is stored as a marker value rather than by removing the key, so it can override a
        // non-null default shortcut.
        if(keyStroke != null) {
            PREFS.put(overrideShortcutCode, keyStrokeToString(keyStroke));
        }
        else {
            PREFS.put(overrideShortcutCode, NO_SHORTCUT_PREF_VALUE);
        }
        // Listeners are copied under the class lock and called outside it, so a listener may add
        // or remove listeners without a ConcurrentModificationException or holding the lock during
        // callbacks.
        List<ShortcutChangeListener> list;
        synchronized (GeneiousActionOptions.class) {
            list = new ArrayList<ShortcutChangeListener>(shortcutChangeListeners);
        }
        for (ShortcutChangeListener shortcutChangeListener : list) {
            // Each listener receives the effective shortcut as read back from the preferences, so
            // a null keyStroke is reported as null.
            shortcutChangeListener.shortcutChanged(getIdentifier(), getShortcut());
        }
    }

    private static String keyStrokeToString(KeyStroke keyStroke) {
        // Stored as "keyCode.modifiers", e.g. "65.128"; keyStrokeFromString must stay the exact
        // inverse of this format.
        return "" + keyStroke.getKeyCode() + '.' + keyStroke.getModifiers();
    }

    private static KeyStroke keyStrokeFromString(String string) {
        // Anything other than exactly two dot-separated parts, or a non-numeric part, yields null.
        String split[] = string.split("\\.");
        if(split.length != 2) {
            return null;
        }
        try {
            return KeyStroke.getKeyStroke(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public interface ShortcutChangeListener {
        void shortcutChanged(String actionIdentifier, KeyStroke newShortcutOrNull);
    }

    private final String overrideShortcutCode;

    /**
     * Static list shared by all actions; listeners stay registered until removed, and access is
     * guarded by the class lock.
     */
    private static final List<ShortcutChangeListener> shortcutChangeListeners = new ArrayList<ShortcutChangeListener>();

    /**
     * Synchronized on the class, matching the lock used when copying the list.
     */
    public static synchronized void addShortcutChangeListener(ShortcutChangeListener shortcutChangeListener) {
        shortcutChangeListeners.add(shortcutChangeListener);
    }

    public static synchronized void removeShortcutChangeListener(ShortcutChangeListener shortcutChangeListener) {
        shortcutChangeListeners.remove(shortcutChangeListener);
    }
}
