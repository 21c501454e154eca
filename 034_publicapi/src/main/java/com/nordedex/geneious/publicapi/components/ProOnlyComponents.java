/*
 * Provides Swing components (buttons, toggle buttons, a combo box, a check box, a label, menus and
 * menu items) that stay disabled unless License reports a pro version. All but the combo box can
 * also mark their text as pro-only. Each component keeps the enabled state that callers or its
 * action ask for in a private field, and hands it to Swing only while the license is pro. A
 * SimpleListener in each component re-applies that state and the text whenever the license type
 * changes. Most components register this listener when they gain an ancestor and drop it when they
 * lose it; the two menu item types register at construction and drop it once they sit in a
 * detached popup menu.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

/**
 * Holds only nested component classes; the private constructor keeps it from being instantiated.
 */
public class ProOnlyComponents {

    private ProOnlyComponents() {}
    
    /**
     * Toolbar button for a GeneiousAction. The enabled field holds the state the action or callers
     * ask for, and proMode decides whether setText adds the pro-only button marker.
     */
    public static class Button extends GButton {
        private boolean enabled;
        private boolean proMode = false;

        public Button(final GeneiousAction action) {
            super(action);
            // Captured after super(action) so the remembered state matches the action, while the
            // state Swing shows is additionally gated by the license.
            enabled = action.isEnabled();
            super.setEnabled(License.isProVersion() && action.isEnabled());
            setProMode(!License.isProVersion());
            final SimpleListener listener = new SimpleListener() {

                // Runs on every license type change and on attach: pro restores the remembered
                // state and plain text, while non-pro forces the button disabled and marks its
                // text.
                public void objectChanged() {
                    if (License.isProVersion()) {
                        Button.super.setEnabled(enabled);
                        setProMode(false);
                    } else {
                        Button.super.setEnabled(false);
                        setProMode(true);
                    }
                }
            };
            // Ties the listener's registration to the button being in a hierarchy, and calling
            // objectChanged on attach catches up on any license change that happened while the
            // button was detached and not listening.
            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(listener);
                    listener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(listener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        /**
         * Re-reads the new action's enabled state; outside pro the button is then forced disabled
         * and its text re-marked from the new action's toolbar name.
         */
        public void setAction(Action action) {
            super.setAction(action);
            this.enabled = action.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setProMode(true);
                proMode = true;
            }
        }

        /**
         * Re-derives the text from the action's toolbar name so setText can add or drop the
         * marker. Empty text is left alone, so icon-only buttons get no text. This requires the
         * action to be a GeneiousAction.
         */
        private void setProMode(boolean proMode) {
            this.proMode = proMode;
            if(getText().equals("")) {
                return;
            }
            setText(((GeneiousAction)getAction()).getOptions().getToolbarName());
        }

        /**
         * Every text change passes through here, so the marker follows proMode, and empty strings
         * are never marked. Example: with proMode true, setText("Run") stores
         * License.proOnlyButtonName("Run").
         */
        public void setText(String s) {
            if(proMode && !s.equals("")) {
                s = License.proOnlyButtonName(s);
            }
            super.setText(s);
        }

        /**
         * Outside pro only the request is recorded, and the button stays disabled until the
         * listener applies it. Example: on a non-pro license, setEnabled(true) leaves the button
         * disabled, and a later switch to pro enables it.
         */
        public void setEnabled(boolean b) {
            if(License.isProVersion()) {
                super.setEnabled(b);
                enabled = b;
            }
            else {
                enabled = b;
            }
        }

        /**
         * Pins the maximum to the preferred size so layouts that honour maximum sizes do not
         * stretch the button.
         */
        @Override
        public Dimension getMaximumSize() {
            return super.getPreferredSize();
        }
    }

    /**
     * Same license gating and text marking as Button, for a toggle action.
     */
    public static class ToggleButton extends JToggleButton {
        private boolean enabled;
        private boolean proMode = false;

        public ToggleButton(final GeneiousAction.ToggleAction action) {
            super(action);
            enabled = action.isEnabled();
            super.setEnabled(enabled && License.isProVersion());
            // Copies the action's selection into the button at construction.
            super.setSelected(action.isSelected());
            setProMode(!License.isProVersion());
            final SimpleListener listener = new SimpleListener() {

                public void objectChanged() {
                    if (License.isProVersion()) {
                        ToggleButton.super.setEnabled(enabled);
                        setProMode(false);
                    } else {
                        ToggleButton.super.setEnabled(false);
                        setProMode(true);
                    }
                }
            };
            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(listener);
                    listener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(listener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        /**
         * Re-reads the new action's enabled state and, outside pro, forces the button disabled and
         * re-marks its text.
         */
        public void setAction(Action action) {
            super.setAction(action);
            this.enabled = action.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setProMode(true);
            }
        }

        public void setEnabled(boolean b) {
            if(License.isProVersion()) {
                super.setEnabled(b);
                enabled = b;
            }
            else {
                enabled = b;
            }
        }

        /**
         * Casts the action to GeneiousAction to read its toolbar name, so it relies on the action
         * being one. Empty text is kept as is for icon-only buttons.
         */
        private void setProMode(boolean proMode) {
            this.proMode = proMode;
            if(getText().equals("")) {
                return;
            }
            setText(((GeneiousAction)getAction()).getOptions().getToolbarName());
        }

        public void setText(String s) {
            if(proMode && !s.equals("")) {
                s = License.proOnlyButtonName(s);
            }
            super.setText(s);
        }

        @Override
        public Dimension getMaximumSize() {
            return super.getPreferredSize();
        }
    }

    /**
     * Combo box whose only license-gated property is its enabled state; its text is never changed.
     * Because enabled starts true, a later switch to pro enables it unless setEnabled(false) was
     * called.
     */
    public static class ComboBox extends GComboBox {
        private boolean enabled = true;

        public ComboBox(ComboBoxModel aModel) {
            super(aModel);
            initialize();
        }

        public ComboBox(Object[] items) {
            super(items);
            initialize();
        }

        public ComboBox(Vector<?> items) {
            super(items);
            initialize();
        }

        public ComboBox() {
            initialize();
        }

        public ComboBox(boolean small) {
            super(small);
            initialize();
        }

        /**
         * Shared by every constructor so each variant gets the same initial gating and license
         * listener.
         */
        private void initialize() {
            super.setEnabled(License.isProVersion());
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        ComboBox.super.setEnabled(enabled);
                    }
                    else {
                        ComboBox.super.setEnabled(false);
                    }
                }
            };
            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(listener);
                    listener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(listener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        /**
         * Unlike the button types, this always pushes a value to Swing, using false outside pro,
         * so the disabled look is reasserted on each call.
         */
        public void setEnabled(boolean b) {
            enabled = b;
            if(License.isProVersion()) {
                super.setEnabled(b);
            }
            else {
                super.setEnabled(false);
            }
        }
    }

    /**
     * Check box whose label carries one of three suffix styles, and which reports license-driven
     * changes in its enabled state as action events.
     */
    public static class CheckBox extends JCheckBox {
        private boolean enabled = true;

        /**
         * PRO_ONLY uses License.proOnlyName, PRO uses License.proOnlyButtonName, and NONE leaves
         * the text as given.
         */
        public static enum ProOnlySuffix {
            PRO_ONLY, PRO, NONE
        }
        
        private ProOnlySuffix showProOnlyText;
        /**
         * Unmarked text; updateName rebuilds the shown text from it.
         */
        private String name;
        
        public CheckBox(String text) {
            this(text, ProOnlySuffix.PRO_ONLY);
        }

        /**
         * Calls super.setText, because this class's own setText stores into name and would
         * recurse.
         */
        private void updateName() {
            if (showProOnlyText == ProOnlySuffix.PRO_ONLY) {
                super.setText(License.proOnlyName(name));
            }
            else if (showProOnlyText == ProOnlySuffix.PRO){
                super.setText(License.proOnlyButtonName(name));
            }
            else {
                super.setText(name);  
            }
        }

        /**
         * Stores the plain text first, so later license changes rebuild the marked text from it
         * rather than from an already marked string.
         */
        public void setText(String text) {
            name = text;
            updateName();
        }

        public CheckBox(String text, ProOnlySuffix showProOnlyText) {
            super(text);
            name = text;
            this.showProOnlyText = showProOnlyText;
            // Set before the listener exists, so the box starts in the right state even before it
            // joins a hierarchy.
            super.setEnabled(License.isProVersion());
            updateName();
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    // Remembering the previous state lets the listener tell whether this license
                    // change actually flipped the box.
                    boolean oldEnabled = CheckBox.super.isEnabled();
                    if(License.isProVersion()) {
                        CheckBox.super.setEnabled(enabled);
                    }
                    else {
                        CheckBox.super.setEnabled(false);
                    }
                    updateName();
                    // An action event with a null command fires only when the effective enabled
                    // state changed, so action listeners can react to the box becoming usable or
                    // unusable. An attach that changes nothing fires no event.
                    if (oldEnabled != CheckBox.super.isEnabled()) {
                        fireActionPerformed(new ActionEvent(CheckBox.this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            };
            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(listener);
                    listener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(listener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        /**
         * Records the request even outside pro, where Swing is kept disabled, so the listener can
         * restore it after a switch to pro.
         */
        public void setEnabled(boolean b) {
            enabled = b;
            if(License.isProVersion()) {
                super.setEnabled(b);
            }
            else {
                super.setEnabled(false);
            }
        }
    }

    /**
     * Label that is shown disabled outside pro, with the pro-only name marker unless
     * showProOnlyText is false.
     */
    public static class Label extends JLabel {
        private boolean enabled = true;
        private boolean showProOnlyText;
        private String name;

        public Label(String text) {
            this(text, true);
        }

        /**
         * Uses JLabel's setText, which this class does not override, so text set directly by
         * callers is replaced by name on the next license change.
         */
        private void updateName() {
            if (showProOnlyText) {
                setText(License.proOnlyName(name));
            }
            else {
                setText(name);
            }
        }

        public Label(String text, boolean showProOnlyText) {
            super(text);
            name = text;
            this.showProOnlyText = showProOnlyText;
            super.setEnabled(License.isProVersion());
            updateName();
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        Label.super.setEnabled(enabled);
                    }
                    else {
                        Label.super.setEnabled(false);
                    }
                    updateName();
                }
            };
            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(listener);
                    listener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(listener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        public void setEnabled(boolean b) {
            enabled = b;
            if(License.isProVersion()) {
                super.setEnabled(b);
            }
            else {
                super.setEnabled(false);
            }
        }
    }

    /**
     * Menu item gated like Button, but its marker comes from License.proOnlyName applied to the
     * action's name, and the listener's lifetime is tied to the popup menu that holds the item.
     */
    public static class MenuItem extends JMenuItem {
        private boolean enabled;

        public MenuItem(GeneiousAction action) {
            super(action);
            enabled = action.isEnabled();
            super.setEnabled(enabled && License.isProVersion());
            if (!License.isProVersion()) {
                setText(License.proOnlyName(action.getName()));
            }
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        MenuItem.super.setEnabled(enabled);
                        setText(((GeneiousAction)getAction()).getName());
                    }
                    else {
                        MenuItem.super.setEnabled(false);
                        setText(License.proOnlyName(((GeneiousAction)getAction()).getName()));
                    }
                }
            };

            // Registered immediately rather than on ancestor events, so the listener is active
            // from construction on.
            License.addLicenseTypeChangeListener(listener);
            addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {

                    // The cast requires any parent to be a JPopupMenu.
                    JPopupMenu parent = (JPopupMenu) getParent();
                    // Once the parent is a popup with a non-null invoker that is not a JMenu, and
                    // the popup itself has no parent, the listener is removed; nothing here
                    // registers it again.
                    if (parent != null && !(parent.getInvoker() instanceof JMenu) && parent.getParent() == null &&
                            parent.getInvoker() != null) {
                        License.removeLicenseTypeChangeListener(listener);
                    }
                }
            });

        }

        /**
         * Outside pro, the new action's name gets the marker and the item is forced disabled; in
         * pro, the text and enabled state come from super.setAction.
         */
        public void setAction(Action action) {
            super.setAction(action);
            enabled = action.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setText(License.proOnlyName(((GeneiousAction)getAction()).getName()));
            }
        }

        /**
         * Outside pro the request is only remembered, and the listener applies it once the license
         * becomes pro.
         */
        public void setEnabled(boolean b) {
            if(License.isProVersion()) {
                super.setEnabled(b);
                enabled = b;
            }
            else {
                enabled = b;
            }
        }
    }

    /**
     * Menu gated on the license. The constructor's title is the source of its text on every
     * license change, so later setText calls are undone by the next change.
     */
    public static class Menu extends JMenu {
        private boolean enabled = true;

        public Menu(final String title) {
            super(title);
            super.setEnabled(License.isProVersion());
            if (!License.isProVersion()) {
                // getText here returns the title passed to super, so the marked text is built from
                // it.
                setText(License.proOnlyName(getText()));
            }
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        Menu.super.setEnabled(enabled);
                        setText(title);
                    }
                    else {
                        Menu.super.setEnabled(false);
                        setText(License.proOnlyName(title));
                    }
                }
            };
            addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(listener);
                    listener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(listener);
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        public void setEnabled(boolean b) {
            if(License.isProVersion()) {
                super.setEnabled(b);
                enabled = b;
            }
            else {
                enabled = b;
            }
        }
    }

    /**
     * Check box menu item with the same gating, text marker and popup-bound listener lifetime as
     * MenuItem.
     */
    public static class CheckBoxMenuItem extends JCheckBoxMenuItem {
        private boolean enabled;

        public CheckBoxMenuItem(GeneiousAction action) {
            super(action);
            enabled = action.isEnabled();
            super.setEnabled(enabled && License.isProVersion());
            if (!License.isProVersion()) {
                setText(License.proOnlyName(action.getName()));
            }
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        CheckBoxMenuItem.super.setEnabled(enabled);
                        setText(((GeneiousAction)getAction()).getName());
                    }
                    else {
                        CheckBoxMenuItem.super.setEnabled(false);
                        setText(License.proOnlyName(((GeneiousAction)getAction()).getName()));
                    }
                }
            };

            License.addLicenseTypeChangeListener(listener);
            addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {

                    // Same rules as MenuItem: any parent must be a JPopupMenu, and the listener is
                    // removed once that popup has no parent and was invoked by something other
                    // than a JMenu.
                    JPopupMenu parent = (JPopupMenu) getParent();
                    if (parent != null && !(parent.getInvoker() instanceof JMenu) && parent.getParent() == null &&
                            parent.getInvoker() != null) {
                        License.removeLicenseTypeChangeListener(listener);
                    }
                }
            });

        }

        public void setAction(Action action) {
            super.setAction(action);
            enabled = action.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setText(License.proOnlyName(((GeneiousAction)getAction()).getName()));
            }
        }

        /**
         * Outside pro the request is only remembered, and the listener applies it once the license
         * becomes pro.
         */
        public void setEnabled(boolean b) {
            if(License.isProVersion()) {
                super.setEnabled(b);
                enabled = b;
            }
            else {
                enabled = b;
            }
        }
    }
}
