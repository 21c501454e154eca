package com.nordedex.geneious.publicapi.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The options related to display of GeneiousActions to the user. <em>Implementation Note:</em> set methods on this object must be called before get methods are called. If this is not the case an IllegalStateException will be thrown.
 */
public class GeneiousActionOptions {

    /**
     * Half-way, the position used when a caller gives none; the three position fields start at the
     * same value.
     */
    public static final double DEFAULT_POSITION = 0.5;
    /**
     * The top level menus that actions can be shown in in Geneious.
     * <p/>
     * A value of {@link #NotPresent} indicates this action should not be present in a menu.
     */
    public enum MainMenu {
        NotPresent, File, New, Collaboration, Edit, View, Tools, Sequence, AnnotateAndPredict, Grid, Import, Export, Help, Pro;

        /**
         * New dividers at the standard positions that split this menu into groups (none for menus
         * without groups).
         */
        public List<GeneiousAction> getDividers() {
            double[] positions;
            switch (this) {
                case File: positions = new double[] {0.46, 0.55, 0.70, 0.75, 0.8}; break;
                case Edit: positions = new double[] {0.1, 0.23, 0.3, 0.4}; break;
                case View: positions = new double[] {0.1, 0.3, 0.7}; break;
                case Tools: positions = new double[] {0.1, 0.2, 0.3, 0.9}; break;
                case Import: positions = new double[] {0.2}; break;
                case Export: positions = new double[] {0.7}; break;
                case Help: positions = new double[] {0.05, 0.1, 0.3}; break;
                case Sequence: positions = new double[] {0.1, 0.3, 0.4, 0.41, 0.45}; break;
                case AnnotateAndPredict: positions = new double[] {0.2, 0.3}; break;
                case Grid: positions = new double[] {0.2, 0.8}; break;
                default: positions = new double[0];
            }
            List<GeneiousAction> dividers = new ArrayList<GeneiousAction>();
            for (double position : positions) {
                dividers.add(new GeneiousAction.Divider().setMainMenuLocation(this, position));
            }
            return dividers;
        }
    }

    /**
     * Broad categories of actions.
     *
     */
    public enum Category {
        None, Alignment, TreeBuilding, GenomeVsGenomeAlignment, StructureAlignment
    }

    private double mainMenuPosition = 0.5;
    private double popupMenuPosition = 0.5;
    private double mainToolbarPosition = 0.5;

    /**
     * Set by most getters. Once it is true, every setter that calls assertSettable throws.
     * getName, the icon getters, the position getters, getSubmenuDividerPositions and
     * getDefaultShortcut do not set it.
     */
    private boolean locked = false;

    private Category category;
    private String name;
    private boolean inPopupMenu = false;
    private boolean inMainToolbar = false;
    private Icons icons;
    private String description;
    private MainMenu mainMenu;
    private KeyStroke defaultShortcut;
    private boolean proOnly;
    /**
     * Fixed at construction from name and description. setName and setDescription later change
     * neither this nor the shortcut preference key.
     */
    private final String identifier;
    private GeneiousActionOptions parentOptions;
    private String toolbarName;

    private List<Double> submenuDividerPositions = new ArrayList<Double>();


    public GeneiousActionOptions(String name) {
        this(name, null);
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
     * @param name            The name of the action
     * @param description     The description of the action.
     * @param icons           The icons of the action
     * @param category        The broad category of the action
     * @param mainMenu        The menu in which to put the action in. Can be MainMenu.NotPresent
     * @param inPopupMenu     If the action to appear as an item in the popup menu
     * @param inMainToolbar   If the action to appear as a button in the main toolbar
     * @param defaultShortcut The default keyboard shortcut to invoke the action
     * @param proOnly         If the action is only available in Geneious Pro
     */
    @Deprecated
    public GeneiousActionOptions(String name, String description, Icons icons, Category category, MainMenu mainMenu,
                                    boolean inPopupMenu, boolean inMainToolbar, KeyStroke defaultShortcut, boolean proOnly) {
        this.name = name;
        if(name == null) {
            throw new IllegalArgumentException("GeneiousActionOptions name cannot be null");
        }
        this.description = description;
        // For example, name "Align" with description "Align sequences" gives "Align:Align
        // sequences" and the key "overrideShortcut-Align:Align sequences". A null description
        // gives "Align:null".
        identifier = name + ":" + description;
        overrideShortcutKey = "overrideShortcut-" + identifier;
        // Null menu and category are normalised here so the getters never return null for options
        // built through this constructor.
        if(mainMenu == null) {
            mainMenu = MainMenu.NotPresent;
        }
        this.mainMenu = mainMenu;
        this.inPopupMenu = inPopupMenu;
        this.defaultShortcut = defaultShortcut;
        // Null icons are replaced by the shared defaultIcons, so the icon getters can dereference
        // icons without a check.
        this.icons = icons == null ? defaultIcons : icons;
        this.inMainToolbar = inMainToolbar;
        if(category == null) {
            category = Category.None;
        }
        this.category = category;
        this.proOnly = proOnly;
    }


    /**
     * Initialises all properties of the new object from the provided object
     * @param options the options to initialise from
     */
    protected GeneiousActionOptions(GeneiousActionOptions options) {
        // Chaining recomputes the identifier and key from name and description, so the copy shares
        // the original's shortcut override. locked is not copied, so the copy starts unlocked.
        this(options.name, options.description, options.icons, options.category);
        this.proOnly = options.proOnly;
        this.mainMenu = options.mainMenu;
        this.mainMenuPosition = options.mainMenuPosition;
        this.inMainToolbar = options.inMainToolbar;
        this.mainToolbarPosition = options.mainToolbarPosition;
        this.inPopupMenu = options.inPopupMenu;
        this.popupMenuPosition = options.popupMenuPosition;
        this.defaultShortcut = options.defaultShortcut;
        // The divider list is copied, so adding dividers to the copy leaves the original
        // unchanged.
        this.submenuDividerPositions = new ArrayList<Double>(options.submenuDividerPositions);
        this.toolbarName = options.toolbarName;
        this.parentOptions = options.parentOptions;
    }

    /**
     * Override this to ensure that when copying the subclass copies all required fields.
     * @return a copy of these options
     */
    protected GeneiousActionOptions createCopy() {
        // createSubmenuActionOptions copies through this method, so a subclass that does not
        // override it loses its own fields in the copy.
        return new GeneiousActionOptions(this);
    }

    /**
     * Tells Geneious where to place the action in the main menu. The default location is not shown in the menu.
     * <p/>
     * Equivalent to {@link #setMainMenuLocation(MainMenu, double)} with the default position (half-way) in the menu
     *
     * @param menu return MainMenu.NotPresent to not have the action appear in the menu.
     * @return The provided GeneiousActionOptions object. Useful for adding additional properties in a single line
     */
    public GeneiousActionOptions setMainMenuLocation(MainMenu menu) {
        return setMainMenuLocation(menu, DEFAULT_POSITION);
    }

    /**
     * Tells Geneious where to place the action in the main menu. The default location is NOT to be shown in the menu.
     *
     * @param mainMenu         return MainMenu.NotPresent to not have the action appear in the menu.
     * @param mainMenuPosition The position to place the action.  Choose a value between 0 and 1.  0: very top of the menu, 1: very bottom of the menu.<br>
     *                         By default this is 0.5.
     * @return The provided GeneiousActionOptions object. Useful for adding additional properties in a single line
     */
    public GeneiousActionOptions setMainMenuLocation(MainMenu mainMenu, double mainMenuPosition) {
        assertSettable();
        this.mainMenu = mainMenu;
        this.mainMenuPosition = mainMenuPosition;
        return this;
    }

    /**
     * Tells Geneious if the action should put a button in the main toolbar.  Default is false.
     * <p/>
     * Equivalent to <code>{@link #setInMainToolbar(boolean, double)}(inMainToolbar, {@link #DEFAULT_POSITION})</code>
     *
     * @param inMainToolbar Whether the action should be in the main toolbar or not
     * @return The provided GeneiousActionOptions object. Useful for adding additional properties in a single line
     */
    public GeneiousActionOptions setInMainToolbar(boolean inMainToolbar) {
        return setInMainToolbar(inMainToolbar, DEFAULT_POSITION);
    }

    /**
     * Tells Geneious if the action should put a button in the main toolbar.  Default is false.
     *
     * @param inMainToolbar     Whether the action should be in the main toolbar or not
     * @param mainToolbarPosition The position to place the action.  Choose a value between 0 and 1.  0: left-most position in the toolbar, 1: Right-most position in the toolbar<br>
     *                            By default this is 0.5 (middle of the toolbar).
     * @return The provided GeneiousActionOptions object. Useful for adding additional properties in a single line
     */
    public GeneiousActionOptions setInMainToolbar(boolean inMainToolbar, double mainToolbarPosition) {
        assertSettable();
        this.inMainToolbar = inMainToolbar;
        this.mainToolbarPosition = mainToolbarPosition;
        return this;
    }

    /**
     * Tells Geneious if the action should be in the context menu.  Default is false.
     * <p/>
     * Equivalent to <code>{@link #setInPopupMenu(boolean, double)}(inPopupMenu, {@link #DEFAULT_POSITION})</code>
     *
     * @param inPopupMenu Whether the action should be in the context menu or not
     * @return The provided GeneiousActionOptions object. Useful for adding additional properties in a single line.
     */
    public GeneiousActionOptions setInPopupMenu(boolean inPopupMenu) {
        return setInPopupMenu(inPopupMenu, DEFAULT_POSITION);
    }

    /**
     * Tells Geneious if the action should be in the context menu.  Default is false.
     *
     * @param inPopupMenu       Whether the action should be in the context menu or not
     * @param popupMenuPosition The position in the popup menu to place the action.
     *                          Can choose a number between 0 and 1.<br>
     *                          0: near the beginning of the menu.
     *                          1: at the very bottom of the popup menu.<br>
     *                          By default this is 0.5.
     * @return The provided GeneiousActionOptions object. This is useful for adding additional properties in a single statement.
     */
    public GeneiousActionOptions setInPopupMenu(boolean inPopupMenu, double popupMenuPosition) {
        assertSettable();
        this.inPopupMenu = inPopupMenu;
        this.popupMenuPosition = popupMenuPosition;
        return this;
    }

    /**
     * Tells Geneious if the action has a keyboard shortcut.
     * To specify a keystroke you can use KeyStroke.getKeyStroke(String keyStroke).
     * A full explanation of the KeyStroke string format can be found on the javadoc for {@link KeyStroke#getKeyStroke(String)}
     *
     * @param defaultShortcut Keyboard shortcut for the action. Set to null to have no shortcut.
     * @return The provided GeneiousActionOptions object. Useful for adding additional properties in a single line
     * @see #getDefaultShortcut()
     * @see #getShortcut()
     */
    public GeneiousActionOptions setShortcutKey(KeyStroke defaultShortcut) {
        assertSettable();
        this.defaultShortcut = defaultShortcut;
        return this;
    }

    /**
     * Adds a sub-menu divider line to the sub-menu of this action.
     *
     * @param position The position to put the line, between 0 and 1;
     * @return The provided GeneiousActionOptions object. Useful for adding more properties in a single line
     */
    public GeneiousActionOptions addSubmenuDivider(double position) {
        assertSettable();
        submenuDividerPositions.add(position);
        return this;
    }

    /**
     * Get the submenu divider placement positions.
     *
     * @return The locations (between 0 and 1) of the dividers between submenu options.
     */
    public List<Double> getSubmenuDividerPositions() {
        // Returns the list itself, not a copy, and does not lock the options.
        return submenuDividerPositions;
    }

    /**
     * Tells Geneious if the action is only available in Geneious Pro.
     *
     * @param proOnly Whether the action is only available in Geneious Pro
     * @return The provided GeneiousActionOptions object. Useful for adding additional properties in a single line
     */
    public GeneiousActionOptions setProOnly(boolean proOnly) {
        assertSettable();
        this.proOnly = proOnly;
        return this;
    }

    /**
     * Guards every setter. Setters must run before any locking getter.
     */
    private void assertSettable() {
        if(locked) {
            throw new IllegalStateException("Set methods cannot be called on GeneiousActionOptions once a get method has" +
                    "been called (set methods must be called immediately after constructing the options).");
        }
    }

    /**
     * Creates a copy of the given options that is placed in the sub-menu of the parent action.
     * If the parent options already have parent options, you will get an exception.
     *
     * @param parentOptions the options of the action whose sub-menu the new options belong to
     * @param options the options to copy into the sub-menu
     * @return the copy of the options, with the parent options set
     */
    public static GeneiousActionOptions createSubmenuActionOptions(GeneiousActionOptions parentOptions, GeneiousActionOptions options) {
        // Only one level of nesting is allowed. This call also locks the parent options.
        if(parentOptions.getParentOptions() != null) {
            throw new UnsupportedOperationException("Submenus in submenus is not yet supported");
        }
        // The copy is changed rather than the caller's options; its parent is assigned directly
        // because the copy is unlocked but the field has no setter.
        options = options.createCopy();
        options.parentOptions = parentOptions;
        return options;
    }

    /**
     * @see #setMainMenuLocation(MainMenu)
     * @return The location of the actions parent menu
     */
    public final MainMenu getMainMenuLocation() {
        locked = true;
        return mainMenu;
    }

    /**
     * @see #GeneiousActionOptions(String)
     * @return the name of the action
     */
    public final String getName() {
        return name;
    }

    /**
     * @see #setInPopupMenu(boolean)
     * @return If the action to appear as an item in the popup menu
     */
    public final boolean isInPopupMenu() {
        locked = true;
        return inPopupMenu;
    }

    /**
     * @return A 32x32 icon for the action
     */
    public final Icon getIcon32() {
        return icons.getIcon32();
    }

    /**
     * @return A 24x24 icon for the action
     */
    public final Icon getIcon24() {
        return icons.getIcon24();
    }

    /**
     * @return A 16x16 icon for the action
     */
    public final Icon getIcon16() {
        return icons.getIcon16();
    }

    /**
     * @return The icon of the action
     */
    public final Icons getIcons() {
        return icons;
    }

    /**
     * @see #setInMainToolbar(boolean)
     * @return If the action to appear as a button in the main toolbar
     */
    public final boolean isInMainToolbar() {
        locked = true;
        return inMainToolbar;
    }

    /**
     * @see #GeneiousActionOptions(String, String)
     * @return the description of the action
     */
    public final String getDescription() {
        locked = true;
        return description;
    }

    /**
     * A shortcut overridden in the preferences takes priority over the default shortcut.
     * @return The keyboard shortcut to invoke the action
     * @see #getDefaultShortcut()
     * @see #setShortcutKey(KeyStroke)
     */
    public final KeyStroke getShortcut() {
        locked = true;
        // Read from preferences on every call. "noShortcut" marks a shortcut explicitly removed by
        // the user. A stored value that cannot be parsed falls back to the default shortcut.
        String overrideStroke = preferences.get(overrideShortcutKey, null);
        if("noShortcut".equals(overrideStroke)) {
            return null;
        }
        if(overrideStroke != null) {
            KeyStroke stroke = parseKeyStroke(overrideStroke);
            if(stroke != null) {
                return stroke;
            }
        }
        return defaultShortcut;
    }

    /**
     * The Category that an action can belong to.
     * @return A category describing the broad actions
     * @see Category#Alignment
     * @see Category#TreeBuilding
     * @see Category#None
     */
    public final Category getCategory() {
        locked = true;
        return category;
    }

    /**
     * @see #setProOnly(boolean)
     * @return If the action is only available in Geneious Pro
     */
    public final boolean isProOnly() {
        locked = true;
        return proOnly;
    }

    /**
     * @return The identifier of the actions.  This is {@link #getName()}:{@link #getDescription()}.
     */
    public final String getIdentifier() {
        locked = true;
        return identifier;
    }

    public final GeneiousActionOptions getParentOptions() {
        locked = true;
        return parentOptions;
    }

    /**
     * @return The text to display to the user on the toolbar button for this action.
     * <p/>
     * If {@link #setToolbarName(String)} has not been called, the action name is used with "..." removed from the end where appropriate.
     */
    public String getToolbarName() {
        locked = true;
        if(toolbarName == null) {
            String name = getName();
            // For example, "Align..." becomes "Align"; a name without the trailing dots is used
            // unchanged.
            if(name.endsWith("...")) {
                name = name.substring(0, name.length() - 3);
            }
            return name;
        }
        return toolbarName;
    }

    /**
     * @return The position to place this item within the main menu.  0 is the top of the menu.  1 is the bottom.
     * @see #setMainMenuLocation(MainMenu, double)
     */
    public double getMainMenuPosition() {
        return mainMenuPosition;
    }

    /**
     * @return The position to place this item within the context (aka popup menu).  0 is right at the beginning.  1 is the very bottom of the menu.
     * @see #setInPopupMenu(boolean, double)
     */
    public double getPopupMenuPosition() {
        return popupMenuPosition;
    }

    /**
     * @return The position to place this item within the toolbar. 0 is far left.  1 is far right.
     * @see #setInMainToolbar(boolean, double)
     */
    public double getMainToolbarPosition() {
        return mainToolbarPosition;
    }

    /**
     * The main use for this is for when you don't want all actions with the same name to show the same text on the toolbar button.
     *
     * @param toolbarName The name of the button. Optional.
     * @return The provided GeneiousActionOptions object. Useful for adding additional properties in a single line
     * @see #getToolbarName()
     */
    public GeneiousActionOptions setToolbarName(String toolbarName) {
        assertSettable();
        this.toolbarName = toolbarName;
        return this;
    }

    /**
     * Package-private, with no lock check; the identifier keeps the name given at construction.
     */
    void setName(String name) {
        if(name == null) {
            throw new IllegalArgumentException("GeneiousActionOptions name cannot be null");
        }
        this.name = name;
    }

    void setIcons(Icons icons) {
        this.icons = icons == null ? defaultIcons : icons;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * One node shared by every action. Overrides are told apart only by identifier, so actions
     * with the same name and description share an override.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(GeneiousAction.class);
    private final String overrideShortcutKey;

    /**
     * The shortcut defined for this action by the plugin, ignoring any override. To get the real shortcut call {@link #getShortcut()}
     *
     * @return The default shortcut defined for this action in the plugin
     */
    public KeyStroke getDefaultShortcut() {
        return defaultShortcut;
    }

    /**
     * Stores an override shortcut for this action in the preferences and notifies the shortcut change listeners.
     * @param stroke the shortcut to set for this action, or null for no shortcut
     */
    public void setOverrideShortcut(KeyStroke stroke) {
        if(stroke != null) {
            // Stored as key code and modifiers joined by a dot; key code 65 with modifiers 128 is
            // stored as "65.128".
            preferences.put(overrideShortcutKey, keyStrokeToString(stroke));
        } else {
            preferences.put(overrideShortcutKey, "noShortcut");
        }

        //we lock the listener list while we make a copy and then process it
        List<ShortcutChangeListener> copy;
        // The copy is taken under the class lock used by the static synchronized add/remove
        // methods. Listeners therefore run without the lock held and may add or remove listeners
        // during notification.
        synchronized (GeneiousActionOptions.class) {
            copy = new ArrayList<ShortcutChangeListener>(shortcutChangeListeners);
        }
        for (ShortcutChangeListener listener : copy) {
            // getShortcut re-reads the value just stored, so listeners receive the effective
            // shortcut. getIdentifier locks these options.
            listener.shortcutChanged(getIdentifier(), getShortcut());
        }
    }

    private static String keyStrokeToString(KeyStroke stroke) {
        // The leading "" makes this string concatenation rather than int addition.
        return "" + stroke.getKeyCode() + "." + stroke.getModifiers();
    }

    private static KeyStroke parseKeyStroke(String stroke) {
        // The dot is escaped because split takes a regular expression. Anything other than two
        // numeric parts yields null.
        String[] parts = stroke.split("\\.");
        if(parts.length != 2) {
            return null;
        }
        try {
            return KeyStroke.getKeyStroke(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
        }
        return null;
    }


    /**
     * A default instance of icons, that is used when a null icons parameter is passed in to a constructor.
     */
    private static final Icons defaultIcons = new Icons(null, null);

    /**
     * Guarded by the GeneiousActionOptions.class lock.
     */
    private static final List<ShortcutChangeListener> shortcutChangeListeners = new ArrayList<ShortcutChangeListener>();

    /**
     * Notified when the shortcut of an action is overridden.
     */
    public interface ShortcutChangeListener {
        public void shortcutChanged(String actionID, KeyStroke newStroke);
    }

    /**
     * Static synchronized, so this holds the same class lock that setOverrideShortcut takes while
     * copying.
     */
    public static synchronized void addShortcutChangeListener(ShortcutChangeListener listener) {
        shortcutChangeListeners.add(listener);
    }

    public static synchronized void removeShortcutChangeListener(ShortcutChangeListener listener) {
        shortcutChangeListeners.remove(listener);
    }

    // Declared last, after the static fields (defaultIcons, preferences) that the constructor uses.
    /**
     * Parent options of the "Align/Assemble" submenu (Tools menu and main toolbar). Pass it to
     * {@link #createSubmenuActionOptions(GeneiousActionOptions, GeneiousActionOptions)}.
     */
    public static final GeneiousActionOptions ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS = new GeneiousActionOptions("Align/Assemble",
            "Align or assemble sequences").setMainMenuLocation(MainMenu.Tools, 0.2).setInMainToolbar(true, 0.21).setInPopupMenu(true, 0.2);

    /**
     * Parent options of the "Primers" submenu (Sequence menu). Pass it to
     * {@link #createSubmenuActionOptions(GeneiousActionOptions, GeneiousActionOptions)}.
     */
    public static final GeneiousActionOptions PRIMERS_MENU_ACTION_OPTIONS = new GeneiousActionOptions("Primers",
            "Design, test and add primers").setMainMenuLocation(MainMenu.Sequence).setInMainToolbar(true).setInPopupMenu(true);

    private String toolbarGroup = null;
    private boolean searchable = true;
    private boolean workflow = false;

    /**
     * Puts the action's toolbar button in a group with the other actions of the same group name
     * (e.g. a plain and a folder variant of one button). Null, the default, means no group.
     *
     * @return this object, for setting further properties in a single line
     */
    public GeneiousActionOptions setToolbarGroup(String toolbarGroup) {
        assertSettable();
        this.toolbarGroup = toolbarGroup;
        return this;
    }

    /** @return the toolbar group set with {@link #setToolbarGroup(String)}, or null */
    public String getToolbarGroup() {
        return toolbarGroup;
    }

    /**
     * Whether the action is offered by the global search. Default is true.
     *
     * @return this object, for setting further properties in a single line
     */
    public GeneiousActionOptions setSearchable(boolean searchable) {
        assertSettable();
        this.searchable = searchable;
        return this;
    }

    public boolean isSearchable() {
        return searchable;
    }

    /** @return the name the global search matches and shows for this action: its name */
    public String getSearchName() {
        return getName();
    }

    private boolean availableToWorkflows;

    /**
     * Whether the action may be used as a step of a workflow. Default is false.
     *
     * @return this object, for setting further properties in a single line
     */
    public GeneiousActionOptions setAvailableToWorkflows(boolean availableToWorkflows) {
        assertSettable();
        this.availableToWorkflows = availableToWorkflows;
        return this;
    }

    public boolean isAvailableToWorkflows() {
        return availableToWorkflows;
    }

    /**
     * Marks the action as one that runs a workflow. Default is false.
     *
     * @return this object, for setting further properties in a single line
     */
    public GeneiousActionOptions setWorkflow(boolean workflow) {
        assertSettable();
        this.workflow = workflow;
        return this;
    }

    public boolean isWorkflow() {
        return workflow;
    }
}
