package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import com.nordedex.geneious.publicapi.components.GButton;
import java.awt.HeadlessException;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.virion.jam.framework.AbstractFrame;

/**
 * Static methods for working with GUI elements.
 */
@SuppressWarnings({"WeakerAccess"})
public class GuiUtilities {
    private static String documentStyle = null;

    // Only static members; no instances are created.
    private GuiUtilities(){}

    /**
     * Safely retrieve the Stylesheet for use within JEditorPanes.  Ensures the correct UNIX new line characters "\n" are present.
     * <i>synchronized</i> for thread safety.
     *
     * @return The JEditorPane-Safe Stylesheet content (read from <i>documentStyle.css<i/> only on the first call
     * to this method), or an empty string if the stylesheet could not be read.
     */
    public static synchronized String getHtmlStylesheet(){
        // Loaded once and cached. After a read failure the empty string is cached, so the file is
        // not read again. The path is relative to the working directory.
        if(documentStyle == null){
            try {
                documentStyle = FileUtilities.getTextFromFile(new File("resources"+File.separator+"documentStyle.css")).replace("\r\n", "\n");
            } catch (IOException e) {
                e.printStackTrace();
                documentStyle = "";
            }
        }
        return documentStyle;
    }

    /**
     * @return The contents of the head of an html document with stylesheets attached.
     */
    public static String getHtmlHead() {
        StringBuilder html = new StringBuilder();
        html.append("<head>");
            html.append("<style type=\"text/css\">");
                html.append(getHtmlStylesheet());
            html.append("</style>");
        html.append("</head>");
        return html.toString();
    }

    private static Font dialogFont;

    /**
     * Returns a new copy of the standard font for dialogs as the operating system sees it.
     *
     * @return a new copy of the current dialog font.
     */
    public static synchronized Font getStandardDialogFont(){
        // Taken once from a fresh JLabel. Later look-and-feel changes are not picked up.
        if (dialogFont == null) {
            dialogFont = new JLabel().getFont();
        }

        // deriveFont hands each caller its own Font instance instead of the cached one.
        return dialogFont.deriveFont(dialogFont.getStyle()); // Prevents accidental font change breaking future behaviour.
    }

    /**
     * Returns the color that should be used for GUI elements that display greyed out or otherwise have fainted colour.
     * This is Gray in the Standard Java L&F, but can be a slightly different colour in certain OS themes.
     *
     * @return the color that should be used on dialogs to indicate an option is disabled.
     */
    /**
     * @return true when the current look and feel is a dark theme
     */
    public static boolean isDarkThemedUI() {
        return com.nordedex.geneious.publicapi.laf.UI.isDarkTheme();
    }

    public static Color getDisabledLabelForegroundColor() {
        Color disabledForeground = UIManager.getColor("Label.disabledForeground");
        // Falls back to gray when the look and feel defines no such color.
        return disabledForeground != null ? disabledForeground : Color.GRAY;
    }

    /**
     * Determines the location of a component relative to the root pane it belongs to (normally a dialog or a frame).
     * Useful for converting locations of components nested deep into a component e.g. SequenceSelection to the position
     * on the main frame the cursor was over.
     *
     * @param component The component within the root pane
     * @return The location of the component within the root pane
     */
    public static Point getLocationRelativeToRootPane(Component component) {
        JRootPane root = SwingUtilities.getRootPane(component);
        // A component not yet inside a root pane has no meaningful location to convert.
        if(root == null) {
            throw new IllegalArgumentException(
                    "cannot get location relative to root because component has no root.\n" +
                    "this function can only be called after component has been added to a root pane (normally in a frame or dialog)"
            );
        }
        Point p = component.getLocation();

        Container parent = component.getParent();
        while(parent != null && parent != root) {
            // Sums parent offsets up to, but not including, the root pane. Example: a component at
            // (5, 5) in a panel at (10, 20) in a content pane at (0, 0) gives (15, 25).
            p = new Point(p.x + (int)parent.getLocation().getX(), p.y + (int)parent.getLocation().getY());
            parent = parent.getParent();
        }

        return p;
    }

    /**
     * Returns the bounds of the monitor that a given rectangle is mostly inside.
     * @param rectangle A rectangle to test.
     * @return The bounds of the monitor that the rectangle is mostly inside (the first monitor if the rectangle does
     * not intersect any of the systems monitors), or <code>null</code> if there are no monitors.
     */
    public static Rectangle getBoundsOfMonitorThatRectangleIsMostlyIn(Rectangle rectangle) {
        List<Rectangle> list = getBoundsOfAllMonitors();
        Rectangle bestRectangle = null;
        // Starting below zero means a monitor with no overlap still wins, so the first monitor is
        // returned when nothing intersects. On a tie the earlier monitor is kept.
        double bestArea = -1;
        for(Rectangle monitorBounds : list) {
            Rectangle intersectingRectangle = rectangle.intersection(monitorBounds);
            double intersectingArea = intersectingRectangle.isEmpty() ? 0 : intersectingRectangle.getWidth() * intersectingRectangle.getHeight();
            if(intersectingArea > bestArea) {
                bestRectangle = monitorBounds;
                bestArea = intersectingArea;
            }
        }
        return bestRectangle;
    }

    private static List<Rectangle> getBoundsOfAllMonitors() {
        List<Rectangle> results = new ArrayList<Rectangle>();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (GraphicsDevice gd : gs)  {
            GraphicsConfiguration graphicsConfiguration = gd.getDefaultConfiguration();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
            Rectangle screenRectangle = graphicsConfiguration.getBounds();
            // Insets are subtracted so that areas such as a taskbar count as off screen. Example:
            // a 1920x1080 screen with a 40 pixel bottom inset gives (0, 0, 1920, 1040).
            screenRectangle.setBounds(
                    screenRectangle.x + screenInsets.left,
                    screenRectangle.y + screenInsets.top,
                    screenRectangle.width - screenInsets.left - screenInsets.right,
                    screenRectangle.height - screenInsets.top - screenInsets.bottom
            );
            results.add(screenRectangle);
        }
        return results;
    }

    /**
     * Ensure that a window will be fully displayed on the screen by changing its title bar location and size if
     * necessary.
     *
     * @param window The window that needs to be on screen.
     */
    public static void ensureWindowIsOnScreen(Window window) {
        Rectangle maximumBounds = getBoundsOfMonitorThatRectangleIsMostlyIn(window.getBounds());
        // getBounds() returns a copy, so the resizing inside ensureRectangleIsWithinBounds does
        // not touch the window. Only setBounds below moves it, and only when something changed.
        Rectangle newBounds = ensureRectangleIsWithinBounds(window.getBounds(), maximumBounds);
        if (!window.getBounds().equals(newBounds)) {
            window.setBounds(newBounds);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public static Rectangle ensureRectangleIsWithinBounds(Rectangle rectangle, Rectangle maximumBounds) {
        if(rectangle.getWidth() > maximumBounds.getWidth()){
            rectangle.setSize(maximumBounds.width, rectangle.height);
        }
        if(rectangle.getHeight() > maximumBounds.getHeight()){
            rectangle.setSize(rectangle.width, maximumBounds.height);
        }

        Point existingLocation = rectangle.getLocation();
        Point newLocation = rectangle.getLocation();

        if(existingLocation.getY() + rectangle.getHeight() > maximumBounds.getY() + maximumBounds.getHeight()){
            newLocation.y = (int)(maximumBounds.getY() + maximumBounds.getHeight()) - rectangle.height;
        }

        if(existingLocation.getX() + rectangle.getWidth() > maximumBounds.getX() + maximumBounds.getWidth()){
            newLocation.x = (int)(maximumBounds.getX() + maximumBounds.getWidth()) - rectangle.width;
        }

        // Runs after the bottom/right adjustment, so when a rectangle still sticks out, its
        // top-left edge is kept visible.
        if(existingLocation.y < maximumBounds.y || newLocation.y < maximumBounds.y){
            newLocation.y = maximumBounds.y;
        }

        if(existingLocation.x < maximumBounds.x || newLocation.x < maximumBounds.x){
            newLocation.x = maximumBounds.x;
        }

        return new Rectangle(newLocation, rectangle.getSize());
    }

    /**
     * Adds standard undo/redo functionality to the given swing component
     *
     * @param component the swing component to add undo/redo functionality to.
     */
    public static void addUndoSupport(final JTextComponent component) {
        Document doc = component.getDocument();
        final UndoManager undo = new UndoManager();
        doc.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent evt) {
                undo.addEdit(evt.getEdit());
            }
        });

        // These keys must equal ACTION_MAP_KEY_UNDO and ACTION_MAP_KEY_REDO, because doEditPopup
        // looks the actions up by those names.
        component.getActionMap().put("Undo", new AbstractAction("Undo")
        {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (undo.canUndo()) {
                        undo.undo();
                        // Undo can change the text and selection, so the Cut/Copy enabled state is
                        // refreshed.
                        fireCaretListeners(component);
                    }
                } catch (CannotUndoException e) {
                    Dialogs.showMessageDialog("Cannot undo:\n" + e.getMessage());
                }
            }
        });

        component.getActionMap().put("Redo", new AbstractAction("Redo")
        {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (undo.canRedo()) {
                        undo.redo();
                        fireCaretListeners(component);
                    }
                } catch (CannotRedoException e) {
                    Dialogs.showMessageDialog("Cannot redo:\n" + e.getMessage());
                }
            }
        });
        
        // MENU_MASK is the platform menu shortcut modifier, and Shift plus the same key
        // combination maps to Redo.
        component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_MASK), "Undo");
        component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_MASK | InputEvent.SHIFT_MASK), "Redo");
    }

    /**
     * Adds standard edit menu support (cut, copy, paste, select-all) to the given swing component
     *
     * @param component the swing component to add edit menu support to.
     */
    public static void addEditMenuSupport(final JTextComponent component) {
        final ActionMap actionMap = component.getActionMap();

        final Action cutAction = actionMap.get(ACTION_MAP_KEY_CUT);
        actionMap.put(ACTION_MAP_KEY_CUT, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cutAction.actionPerformed(e);
                fireCaretListeners(component);
            }
        });

        final Action copyAction = actionMap.get(ACTION_MAP_KEY_COPY);
        if(copyAction != null) {
            actionMap.put(ACTION_MAP_KEY_COPY, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    copyAction.actionPerformed(e);
                }
            });
        }

        Action pasteAction = actionMap.get(ACTION_MAP_KEY_PASTE);
        if(pasteAction != null) {
            actionMap.put(ACTION_MAP_KEY_PASTE, new AbstractAction () {
                public void actionPerformed(ActionEvent e) {
                    // Paste goes through component.paste() directly instead of the original
                    // action, then refreshes the listeners.
                    component.paste();
                    fireCaretListeners(component);
                }
            });
        }

        final Action selectAllAction = actionMap.get(ACTION_MAP_KEY_SELECT_ALL);

        if(selectAllAction != null) {
            actionMap.put(ACTION_MAP_KEY_SELECT_ALL, new AbstractAction() {
                public void actionPerformed(final ActionEvent e1) {

                    if(component.isFocusOwner()){
                        selectAllAction.actionPerformed(e1);
                        fireCaretListeners(component);
                    } else {
                        // Select everything once the component has actually received focus
                        boolean focusRequested = component.requestFocusInWindow();
                        // If the focus request is refused, no listener is added and nothing gets
                        // selected.
                        if(focusRequested){
                            component.addFocusListener(new FocusAdapter(){
                                public void focusGained(FocusEvent e) {
                                    final FocusAdapter thisAdapter = this;
                                    // Removal is posted to the event queue rather than done here,
                                    // so the listener list is not changed while this focus event
                                    // is still being delivered. The adapter runs once and then
                                    // detaches.
                                    EventQueue.invokeLater(new Runnable(){
                                        public void run() {
                                            component.removeFocusListener(thisAdapter);
                                        }
                                    });
                                    selectAllAction.actionPerformed(e1);
                                    fireCaretListeners(component);
                                }
                            });
                        }
                    }


                }
            });
        }

        component.addCaretListener( new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                String selectedText = component.getSelectedText();
                boolean enable = selectedText != null && selectedText.length() > 0;
                actionMap.get(ACTION_MAP_KEY_COPY).setEnabled(enable);
                // Cut is only re-enabled for editable components. A read-only one keeps the
                // disabled state set at the end of this method.
                if(component.isEditable()) {
                    actionMap.get(ACTION_MAP_KEY_CUT).setEnabled(enable);
                }
            }
        });

        // Refreshes the enabled state after every key release, including selection changes made
        // with the keyboard.
        component.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                fireCaretListeners(component);
            }
        });

        // Both actions start disabled until a caret update finds a selection.
        actionMap.get(ACTION_MAP_KEY_COPY).setEnabled(false);
        actionMap.get(ACTION_MAP_KEY_CUT).setEnabled(false);
    }

    private static void fireCaretListeners(final JTextComponent component) {
        for(CaretListener listener : component.getCaretListeners()) {
            // The event claims a selection from 0 to the text length. The listener added by
            // addEditMenuSupport ignores dot and mark and reads getSelectedText() instead, so this
            // call only makes it refresh the Cut/Copy enabled state.
            listener.caretUpdate(new CaretEvent(component){
                public int getDot() {
                    return 0;
                }

                public int getMark() {
                    return component.getText().length();
                }
            });
        }
    }

    /**
     * Adds standard popup menu cut/copy/paste support to the given swing component
     *
     * @param component the swing component to add the popup menu to.
     */
    public static void addPopupEditMenu(final JTextComponent component) {
        component.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // The popup trigger is checked on both press and release, because platforms differ
                // in which of the two events reports it.
                if(e.isPopupTrigger()) {
                    doEditPopup(component, e.getX(), e.getY());
                }
            }

            public void mousePressed(MouseEvent e) {
                if(e.isPopupTrigger()) {
                    doEditPopup(component, e.getX(), e.getY());
                }
            }
        });
    }

    // A new menu is built on each trigger. Items share the component's actions, so they follow
    // each action's enabled state, and an item appears only when its action is present.
    private static void doEditPopup(JComponent component, int x, int y) {
        JPopupMenu popup = new JPopupMenu();
        ActionMap actionMap = component.getActionMap();
        Action action = actionMap.get(ACTION_MAP_KEY_CUT);
        if(action != null) {
            JMenuItem item = new JMenuItem(action);
            item.setText("Cut");
            popup.add(item);
        }

        action = actionMap.get(ACTION_MAP_KEY_COPY);
        if(action != null) {
            JMenuItem item = new JMenuItem(action);
            item.setText("Copy");
            popup.add(item);
        }
        action = actionMap.get(ACTION_MAP_KEY_PASTE);
        if(action != null) {
            JMenuItem item = new JMenuItem(action);
            item.setText("Paste");
            popup.add(item);
        }
        action = actionMap.get(ACTION_MAP_KEY_SELECT_ALL);
        if (action != null) {
            JMenuItem item = new JMenuItem(action);
            item.setText("Select All");
            popup.add(item);
        }


        action = actionMap.get(GuiUtilities.ACTION_MAP_KEY_UNDO);
         if(action != null) {
             // The separator is added only when an Undo action exists.
             popup.addSeparator();
            JMenuItem item = new JMenuItem(action);
            item.setText("Undo");
            popup.add(item);
         }

         action = actionMap.get(GuiUtilities.ACTION_MAP_KEY_REDO);
         if(action != null) {
            JMenuItem item = new JMenuItem(action);
            item.setText("Redo");
            popup.add(item);
         }

        popup.show(component, x, y);
    }

    public static final char COMMAND_KEY_CHAR = '\u2318';
    // On a Mac, key names are shown as symbols; elsewhere they are shown as words.
    public static final String ALT_KEY_STRING = SystemUtilities.isMac() ? "\u2387" : "Alt";
    public static final String CTRL_KEY_STRING = SystemUtilities.isMac() ? "\u2303" : "Ctrl";
    public static final String SHIFT_KEY_STRING = SystemUtilities.isMac() ? "\u21e7" : "Shift";
    public static final String ENTER_KEY_STRING = SystemUtilities.isMac() ? "\u23ce" : "Enter";
    public static final String META_KEY_STRING = SystemUtilities.isMac() ? "\u2318" : "Meta";

    public static final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    public static final String ACTION_MAP_KEY_CUT = "cut-to-clipboard";
    public static final String ACTION_MAP_KEY_COPY = "copy-to-clipboard";
    public static final String ACTION_MAP_KEY_PASTE = "paste-from-clipboard";
    public static final String ACTION_MAP_KEY_DELETE = "delete";
    public static final String ACTION_MAP_KEY_UNDO = "Undo";
    public static final String ACTION_MAP_KEY_REDO = "Redo";
    // Tables use a different select-all key than text components.
    public static final String ACTION_MAP_KEY_SELECT_ALL_TABLE = "selectAll";
    public static final String ACTION_MAP_KEY_SELECT_ALL = "select-all";

    private static AbstractFrame mainFrame = null;

    /**
     * @param mainFrame The one and only main frame for the application.
     * @throws IllegalStateException if setMainFrame is called more than once.
     */
    public static void setMainFrame(AbstractFrame mainFrame) {
        // Under tests the main frame may be replaced. Otherwise only the first call is allowed.
        if (GuiUtilities.mainFrame != null && !TestGeneious.isRunningTest()) {
            throw new IllegalStateException("Main frame has already been set. Plugins should not call this method.");
        }
        GuiUtilities.mainFrame = mainFrame;
    }

    public static AbstractFrame getMainFrame(){
        return mainFrame;
    }

    /**
     * Find a displayable String for a KeyStroke, including its modifiers.
     * <p>
     * This method allows the displayed modifier string to be so adapted as to
     * be meaningful on a Mac and on other platforms, by (in the case of a Mac)
     * substituting corresponding unicode glyphs for words.
     *
     * @param shortcut the KeyStroke to find a string for
     * @return the displayable string, or an empty string if shortcut is null
     */
    public static String getStringForKeyStroke(KeyStroke shortcut) {
        String shortcutString = "";

        if(shortcut != null) {
            // On a Mac the modifier symbols are run together with no separator.
            String delimiter = "+";
            if (SystemUtilities.isMac()) {
                delimiter = "";
            }

            boolean addedModifier = false;
            
            // Modifiers are always listed in the order Ctrl, Alt, Shift, Meta, whatever order they
            // were pressed in. Example off a Mac: "Ctrl+Shift+[".
            if((shortcut.getModifiers() & InputEvent.CTRL_DOWN_MASK) != 0 ) {
                shortcutString = shortcutString + GuiUtilities.CTRL_KEY_STRING;
                addedModifier = true;
            }
            if((shortcut.getModifiers() & InputEvent.ALT_DOWN_MASK) != 0) {
                if (addedModifier) {
                    shortcutString = shortcutString + delimiter;
                }
                shortcutString = shortcutString + GuiUtilities.ALT_KEY_STRING;
                addedModifier = true;
            }
            if((shortcut.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                if (addedModifier) {
                    shortcutString = shortcutString + delimiter;
                }
                shortcutString = shortcutString + GuiUtilities.SHIFT_KEY_STRING;
                addedModifier = true;
            }
            if((shortcut.getModifiers() & InputEvent.META_DOWN_MASK) != 0) {
                if (addedModifier) {
                    shortcutString = shortcutString + delimiter;
                }
                shortcutString = shortcutString + GuiUtilities.META_KEY_STRING;
                addedModifier = true;
            }

            if (addedModifier) {
                shortcutString = shortcutString + delimiter;
            }

            // The last word of KeyStroke.toString() is the key name, e.g. "ctrl pressed
            // OPEN_BRACKET" gives "open_bracket", then "Open_bracket" below. The replacements turn
            // it into "Open bracket" and then "[".
            String[] shortcutStringWords = shortcut.toString().toLowerCase().split(" "); // split text up into words, last word will be key code
            String keyString = shortcutStringWords[shortcutStringWords.length-1]; // should be the last word

            keyString =  keyString.substring(0, 1).toUpperCase() + keyString.substring(1);

            shortcutString = shortcutString + keyString;

            // The underscore must become a space before the two-word names below can match. The
            // replacements are case-sensitive and run over the whole string, modifier text
            // included.
            shortcutString = shortcutString.replace("_", " ");
            shortcutString = shortcutString.replace("Open bracket", "[");
            shortcutString = shortcutString.replace("Close bracket", "]");
            shortcutString = shortcutString.replace("Period", ".");
            shortcutString = shortcutString.replace("Comma", ",");
            shortcutString = shortcutString.replace("Slash", "/");
            shortcutString = shortcutString.replace("Back slash", "\\");
            shortcutString = shortcutString.replace("Quote", "'");
            shortcutString = shortcutString.replace("Semicolon", ";");
            shortcutString = shortcutString.replace("Equals", "=");
            shortcutString = shortcutString.replace("Minus", "-");

            shortcutString = shortcutString.replace("Decimal", "Numpad.");
            shortcutString = shortcutString.replace("Add", "Numpad+");
            shortcutString = shortcutString.replace("Divide", "Numpad/");
            shortcutString = shortcutString.replace("Multiply", "Numpad*");

            shortcutString = shortcutString.replace("Enter", GuiUtilities.ENTER_KEY_STRING);
            shortcutString = shortcutString.replace("Page up", "PageUp");
            shortcutString = shortcutString.replace("Page down", "PageDown");
            shortcutString = shortcutString.replace("Escape", "Esc");
        }
        return shortcutString;
    }

    /**
     * Access to the system clipboard, provided by the application (the public API cannot reach
     * the system clipboard itself).
     */
    public interface Implementation {
        /**
         * @return the current contents of the system clipboard, or null if it cannot be read
         */
        Transferable getClipboardTransferable();
    }

    private static Implementation implementation;

    /** Called once by the application at startup. */
    public static void setImplementation(Implementation implementation) {
        GuiUtilities.implementation = implementation;
    }

    /**
     * @return the current contents of the system clipboard, or null if it cannot be read or no
     * implementation has been set
     */
    public static Transferable getClipboardTransferable() {
        return implementation == null ? null : implementation.getClipboardTransferable();
    }

    /**
     * @return the clipboard contents in the given flavor, or null if the clipboard does not hold
     * that flavor or cannot be read
     */
    public static Object getClipboardContents(DataFlavor flavor) {
        Transferable transferable = getClipboardTransferable();
        if (transferable == null || !transferable.isDataFlavorSupported(flavor)) {
            return null;
        }
        try {
            return transferable.getTransferData(flavor);
        } catch (UnsupportedFlavorException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Flavor of a list of documents (AnnotatedPluginDocuments) being copied or dragged. */
    public static final DataFlavor DOCUMENT_LIST_FLAVOR = new DataFlavor(List.class, "Documents");

    /**
     * Returned by {@link #getUserSelectedColor(Color, JComponent, String, boolean)} when the user
     * chose to clear the color. Compare with ==.
     */
    public static final Color CLEAR = new Color(0, 0, 0, 0);

    /**
     * Asks the user to choose a color. Must be called on the event dispatch thread.
     *
     * @param startingColor the initial color, or null for black
     * @param previewPanel the component to use as the preview panel, or null for the default preview
     * @param title the dialog title
     * @param allowClear whether to offer a "Clear" button, which makes this return {@link #CLEAR}
     * @return the chosen color, {@link #CLEAR}, or null if the user canceled
     */
    /**
     * Turns antialiasing of shapes on or off (null: back to the default) on a Graphics2D.
     *
     * @return the previous setting: true or false, or null when it was the default
     */
    public static Boolean setAntialiasing(java.awt.Graphics g, Boolean antialias) {
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) g;
        Object old = g2.getRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, antialias == null ? java.awt.RenderingHints.VALUE_ANTIALIAS_DEFAULT
                : antialias ? java.awt.RenderingHints.VALUE_ANTIALIAS_ON : java.awt.RenderingHints.VALUE_ANTIALIAS_OFF);
        return old == java.awt.RenderingHints.VALUE_ANTIALIAS_ON ? Boolean.TRUE
                : old == java.awt.RenderingHints.VALUE_ANTIALIAS_OFF ? Boolean.FALSE : null;
    }

    /**
     * Asks the user to choose a color, without a clear choice. Must be called on the event dispatch thread.
     *
     * @return the chosen color, or null if the user canceled
     */
    public static Color getUserSelectedColor(Color startingColor, JComponent previewPanel, String title) {
        return getUserSelectedColor(startingColor, previewPanel, title, false);
    }

    public static Color getUserSelectedColor(Color startingColor, JComponent previewPanel, String title, boolean allowClear) {
        JColorChooser chooser = new JColorChooser(startingColor != null ? startingColor : Color.BLACK);
        if (previewPanel != null) {
            chooser.setPreviewPanel(previewPanel);
        }
        String ok = "OK", clear = "Clear", cancel = "Cancel";
        Object[] options = allowClear ? new Object[]{ok, clear, cancel} : new Object[]{ok, cancel};
        int choice = JOptionPane.showOptionDialog(getMainFrame(), chooser, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, ok);
        if (choice < 0 || options[choice] == cancel) {
            return null;
        }
        return options[choice] == clear ? CLEAR : chooser.getColor();
    }

    /**
     * @return the color as an HTML color, e.g. "#ff8000"
     */
    public static String getColorAsHtml(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Scales a size in pixels designed for a 96 dpi screen to the resolution of this screen.
     */
    public static int getScaledValue(int value) {
        double scale;
        try {
            scale = Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;
        } catch (HeadlessException e) {
            scale = 1;
        }
        return scale <= 1 ? value : (int) Math.round(value * scale);
    }

    /**
     * @return the location of the mouse on the screen, or null if it is not known (e.g. headless)
     */
    public static Point getAbsoluteMouseLocation() {
        try {
            PointerInfo pointerInfo = MouseInfo.getPointerInfo();
            return pointerInfo == null ? null : pointerInfo.getLocation();
        } catch (HeadlessException e) {
            return null;
        }
    }

    /**
     * Creates a small "?" button that shows the help text when clicked.
     *
     * @param title the title of the help dialog
     * @param helpHtml the help, as HTML
     */
    public static GButton createHelpButton(final String title, final String helpHtml) {
        GButton button = new GButton("?", true);
        button.setToolTipText("Help");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(helpHtml, title + " Help", (Component) e.getSource(), Dialogs.DialogIcon.INFORMATION);
            }
        });
        return button;
    }

    /**
     * @return a "?" help button with no action of its own: the caller adds the listener that shows its help.
     */
    public static GButton createHelpButton() {
        GButton button = new GButton("?", true);
        button.setToolTipText("Help");
        return button;
    }

    /**
     * Enables or disables a window, so that it accepts or ignores user input (for example while a task run from it is busy).
     *
     * @param window  the window
     * @param enabled true to accept input again
     */
    public static void setWindowEnabled(Window window, boolean enabled) {
        window.setEnabled(enabled);
    }
}
