package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Popup menu which dismiss on a Mac when focus is moved off the main Geneious window.
 *
 */
@SuppressWarnings("serial")
public class GPopupMenu extends JPopupMenu{
    /**
     * One listener per menu-bar menu; they are added in show and all removed when the popup is
     * hidden.
     */
    private final Map<JMenu, ChangeListener> menuChangeListeners = new HashMap<JMenu, ChangeListener>();

    public GPopupMenu() {
        super();
    }

    public GPopupMenu(String label) {
        super(label);
    }

    //parent frame of the menu when showing.
    private JFrame parentFrame = null;
    private WindowAdapter windowListener = null;

    /**
     * Displays the popup menu at the position x,y in the coordinate space of the component invoker.
     *
     * @param invoker        the component in whose space the popup menu is to appear
     * @param x              the x coordinate in invoker's coordinate space at which the popup menu is to be displayed
     * @param y              the y coordinate in invoker's coordinate space at which the popup menu is to be displayed
     */
    public void show(Component invoker, int x, int y) {
        // Dismissal listeners are added only on the Mac, and only for a JComponent invoker inside
        // a JFrame. Dialogs and all other cases show a plain popup.
        if(SystemUtilities.isMac() && invoker instanceof JComponent) {
            JComponent component = (JComponent)invoker;
            Container topLevelAncestor = component.getTopLevelAncestor();
            if(topLevelAncestor instanceof JFrame) {
                parentFrame = (JFrame) component.getTopLevelAncestor();
                windowListener = new WindowAdapter() {
                    // Focus moving away from the frame hides the popup.
                    public void windowLostFocus(WindowEvent e) {
                        setVisible(false);
                    }
                };
                parentFrame.addWindowFocusListener(windowListener);
                JMenuBar jMenuBar = parentFrame.getJMenuBar();
                if(jMenuBar != null) {
                    for (int i = 0; i < jMenuBar.getMenuCount(); i++) {
                        ChangeListener listener = new ChangeListener() {
                            // Any state change of a menu-bar menu, such as opening it, hides the
                            // popup.
                            public void stateChanged(ChangeEvent e) {
                                setVisible(false);
                            }
                        };
                        JMenu jMenu = jMenuBar.getMenu(i);
                        menuChangeListeners.put(jMenu, listener);
                        jMenu.addChangeListener(listener);
                    }
                }
            }
        }
        super.show(invoker, x, y);
    }

    /**
     * Makes the popup menu visible or invisible.
     *
     * @param b the boolean value.
     */
    @Override
    public void setVisible(boolean b) {
        // Hiding removes every listener that show added and drops the frame reference.
        // setVisible(true) changes none of this state.
        if(!b) {
            if(parentFrame != null) {
                parentFrame.removeWindowFocusListener(windowListener);
            }
            for (Map.Entry<JMenu, ChangeListener> entry : menuChangeListeners.entrySet()) {
                JMenu jMenu = entry.getKey();
                jMenu.removeChangeListener(entry.getValue());
            }
            menuChangeListeners.clear();
            parentFrame = null;
            windowListener = null;
        }

        super.setVisible(b);
    }


}
