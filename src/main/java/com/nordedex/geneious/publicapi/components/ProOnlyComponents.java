/*
 * Provides Swing components that stay disabled and get a "pro only" text while the license is not
 * the PRO version, and that switch state when the license type changes. Each class keeps a private
 * enabled flag holding the state callers asked for, and routes its own setEnabled through it, so a
 * request made while unlicensed is remembered and applied once PRO becomes active. Most classes
 * register a license listener only while they sit in a displayed hierarchy, via an ancestor
 * listener. The two menu item classes instead register once in the constructor and hold themselves
 * only through a weak reference.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

/**
 * Disables components that require the PRO license
 * <p/>
 * To be a drop in replacement for your current components switch G to ProOnly in your imports,
 * change the class declarations to replace `JButton JCheckBox` with `GButton GCheckBox` etc.
 * <p/>
 * If it's a menu item just change the import so the main import is for ProOnly.
 */
public class ProOnlyComponents {

    /**
     * Only a holder for the nested classes, so it is never instantiated.
     */
    private ProOnlyComponents(){}
    
    public static class Button extends GButton {
        /**
         * The enabled state requested by the action or by callers, kept separately from the
         * visible state, which is forced to false while unlicensed.
         */
        private boolean enabled;
        private boolean proMode = false;
        
        public Button(GeneiousAction action) {
            super(action);

            this.enabled = action.isEnabled();
            // The real state is set through super, bypassing the override below, so that it is
            // true only when both the license is PRO and the action is enabled.
            super.setEnabled(License.isProVersion()  && action.isEnabled());
            setProMode(!License.isProVersion());

            // Re-applies the license rules: under PRO it restores the remembered enabled flag and
            // plain text, otherwise it disables and marks the text.
            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        Button.super.setEnabled(enabled);
                        setProMode(false);
                    } else {
                        Button.super.setEnabled(false);
                        setProMode(true);
                    }
                }
            };
            // The license listener is registered each time the button joins a displayed hierarchy
            // and removed when it leaves, so a detached button receives no license changes. The
            // objectChanged call on add catches up with any license change made while it was
            // detached.
            this.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {}
            });
        }

        @Override
        public void setAction(Action action) {
            super.setAction(action);
            // The new action's enabled state becomes the remembered state, so it applies when the
            // license later becomes PRO.
            enabled = action.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setProMode(true);
                proMode = true;
            }
        }

        /**
         * Records the mode and rebuilds the text from the action's toolbar name, so the setText
         * override below can add or drop the pro marker. A button with empty text, such as an
         * icon-only one, is left empty. The action must be a GeneiousAction or the cast fails.
         */
        private void setProMode(boolean proMode) {
            this.proMode = proMode;

            if(getText().equals("")) {
                return;
            }

            setText(((GeneiousAction)getAction()).getOptions().getToolbarName());
        }

        @Override
        public void setText(String text) {
            // In pro mode any non-empty text is passed through License.proOnlyButtonName. Empty
            // text stays empty, so icon-only buttons get no label.
            if(proMode && !text.equals("")) {
                text = License.proOnlyButtonName(text);
            }
            super.setText(text);
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Without PRO only the remembered flag changes. For example, setEnabled(true) while
            // unlicensed leaves the button disabled, and a later switch to PRO makes the listener
            // enable it from this flag.
            if(License.isProVersion()) {
                super.setEnabled(enabled);
                this.enabled = enabled;
            } else {
                this.enabled = enabled;
            }
        }


        /**
         * Returning the preferred size keeps layouts that honour the maximum size from stretching
         * the button beyond its natural size.
         */
        @Override
        public Dimension getMaximumSize() {
            return super.getPreferredSize();
        }
    }

    /**
     * Same license handling as Button, for a toggle action whose selection state is also taken
     * from the action.
     */
    public static class ToggleButton extends JToggleButton {
        private boolean enabled;
        private boolean proMode = false;

        public ToggleButton(GeneiousAction.ToggleAction action) {
            super(action);
            this.enabled = action.isEnabled();
            super.setEnabled(enabled && License.isProVersion());
            // The initial selection mirrors the toggle action's current selection.
            super.setSelected(action.isSelected());
            setProMode(!License.isProVersion());


            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        ToggleButton.super.setEnabled(enabled);
                        setProMode(false);
                    } else {
                        ToggleButton.super.setEnabled(false);
                        setProMode(true);
                    }
                }
            };
            // Registers the license listener only while displayed, re-syncing on each add, as in
            // Button.
            this.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {}
            });
        }

        @Override
        public void setAction(Action action) {
            super.setAction(action);
            enabled = action.isEnabled();
            // While unlicensed, a newly set action never enables the button, but its enabled state
            // is still remembered above for a later switch to PRO.
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setProMode(true);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            if(License.isProVersion()) {
                super.setEnabled(enabled);
                this.enabled = enabled;
            } else {
                this.enabled = enabled;
            }
        }

        /**
         * Rebuilds the text from the action's toolbar name so setText can add or remove the pro
         * marker. Empty text is left untouched.
         */
        private void setProMode(boolean proMode) {
            this.proMode = proMode;

            if(getText().equals("")) {
                return;
            }

            setText(((GeneiousAction)getAction()).getOptions().getToolbarName());
        }

        @Override
        public void setText(String text) {
            if(proMode && !text.equals("")) {
                text = License.proOnlyButtonName(text);
            }
            super.setText(text);
        }

        @Override
        public Dimension getMaximumSize() {
            return super.getPreferredSize();
        }
    }

    /**
     * A combo box that is enabled only under PRO. Every constructor ends in initialize(), so the
     * license handling is the same whichever one is used.
     */
    public static class ComboBox extends GComboBox {

        /**
         * Starts true, so under PRO a combo box that was never explicitly disabled becomes
         * enabled.
         */
        private boolean enabled = true;

        public ComboBox(ComboBoxModel aModel) {
            super(aModel);
            initialize();
        }

        public ComboBox(Object items[]) {
            super(items);
            initialize();
        }

        public ComboBox(Vector<?> items) {
            super(items);
            initialize();
        }

        public ComboBox() {
            super();
            initialize();
        }

        public ComboBox(boolean isEditable) {
            super(isEditable);
            initialize();
        }

        private void initialize() {
            // The initial visible state follows the license alone, because no caller state has
            // been requested yet.
            super.setEnabled(License.isProVersion());

            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        ComboBox.super.setEnabled(enabled);
                    } else {
                        ComboBox.super.setEnabled(false);
                    }
                }
            };
            this.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {}
            });
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The request is stored first, so the license listener can restore it later. The
            // visible state is true only when the license is PRO and the request is true.
            this.enabled = enabled;
            if(License.isProVersion()) {
                super.setEnabled(enabled);
            } else {
                super.setEnabled(false);
            }
        }
    }

    /**
     * A check box whose label carries a chosen pro suffix and which fires an action event whenever
     * the license flips its effective enabled state.
     */
    public static class CheckBox extends JCheckBox {

        /**
         * Picks the text decoration: PRO_ONLY uses License.proOnlyName, PRO uses
         * License.proOnlyButtonName, and NONE shows the name unchanged.
         */
        public enum ProOnlySuffix {
            PRO_ONLY,
            PRO,
            NONE
        }

        private boolean enabled = true;
        private ProOnlySuffix showProOnlyText;
        /**
         * The undecorated label. updateName always builds the shown text from this, so the suffix
         * is never applied twice.
         */
        private String name;

        /**
         * Uses the PRO_ONLY suffix by default.
         */
        public CheckBox(String name) {
            this(name, ProOnlySuffix.PRO_ONLY);
        }

        /**
         * Unlike the buttons, the suffix is applied whatever the license type, as chosen by
         * showProOnlyText.
         */
        private void updateName() {
            if (showProOnlyText == ProOnlySuffix.PRO_ONLY) {
                super.setText(License.proOnlyName(name));
            } else if (showProOnlyText == ProOnlySuffix.PRO) {
                super.setText(License.proOnlyButtonName(name));
            } else {
                super.setText(name);
            }
        }

        @Override
        public void setText(String text) {
            // Callers' text is stored as the raw name and re-decorated, so calling setText with
            // the displayed text would decorate it a second time.
            this.name = text;
            updateName();
        }

        
        public CheckBox(String name, ProOnlySuffix showProOnlyText) {
            super(name);
            this.name = name;
            this.showProOnlyText = showProOnlyText;

            super.setEnabled(License.isProVersion());

            updateName();


            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    // Captures the visible state before re-applying the license so a change can be
                    // detected afterwards.
                    boolean wasEnabled = CheckBox.super.isEnabled();

                    if (License.isProVersion()) {
                        CheckBox.super.setEnabled(enabled);
                    } else {
                        CheckBox.super.setEnabled(false);
                    }
                    updateName();

                    // An action event fires only when the effective state really changed. For
                    // example, with enabled true, a switch from PRO to non-PRO turns true into
                    // false and fires one event, but a second notification with no change fires
                    // nothing.
                    if (wasEnabled != CheckBox.super.isEnabled()) {
                        fireActionPerformed(new ActionEvent(CheckBox.this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            };
            // The listener is registered only while the check box is displayed, and re-applied on
            // each add.
            this.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {}
            });
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The requested state is stored whatever the license, and the visible state is that
            // request AND'ed with PRO.
            this.enabled = enabled;
            if(License.isProVersion()) {
                super.setEnabled(enabled);
            } else {
                super.setEnabled(false);
            }
        }
    }

    /**
     * A label disabled without PRO, optionally decorated with License.proOnlyName.
     */
    public static class Label extends JLabel {

        private boolean enabled = true;
        /**
         * When true, the label always shows the pro-only form of its name, whatever the license.
         */
        private boolean showProOnlyText;
        private String name;

        public Label(String name) {
            this(name, true);
        }

        /**
         * Builds the text from the stored name each time, so repeated license changes never stack
         * decorations.
         */
        private void updateName() {
            if (showProOnlyText) {
                setText(License.proOnlyName(name));
            } else {
                setText(name);
            }
        }

        public Label(String name, boolean showProOnlyText) {
            super(name);
            this.name = name;
            this.showProOnlyText = showProOnlyText;

            super.setEnabled(License.isProVersion());
            updateName();
            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        Label.super.setEnabled(enabled);
                    } else {
                        Label.super.setEnabled(false);
                    }
                    updateName();
                }
            };
            // The license listener is active only while the label is displayed, and re-synced on
            // each add.
            this.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {}
            });
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Without PRO the label stays disabled but remembers the request for when the license
            // changes.
            this.enabled = enabled;
            if(License.isProVersion()) {
                super.setEnabled(enabled);
            } else {
                super.setEnabled(false);
            }
        }
    }

    /**
     * A menu item that is disabled and renamed with License.proOnlyName while unlicensed. It takes
     * its name from a GeneiousAction.
     */
    public static class MenuItem extends JMenuItem {
        private boolean enabled;

        public MenuItem(GeneiousAction action) {
            super(action);
            this.enabled = action.isEnabled();
            // Visible state is the action's enabled state AND'ed with PRO, set through super to
            // bypass the override below.
            super.setEnabled(enabled && License.isProVersion());

            
            if(!License.isProVersion()) {
                setText(License.proOnlyName(action.getName()));
            }

            // Unlike the other components, the listener is registered straight away rather than on
            // being shown.
            addLicenseListener(this);
            
        }

        private static void addLicenseListener(final MenuItem item) {
            // The listener holds the item only weakly, so the listener itself does not keep the
            // item alive. Once the item has been collected, the next license change removes the
            // listener.
            final WeakReference<MenuItem> itemRef = new WeakReference<MenuItem>(item);
            License.addLicenseTypeChangeListener(new SimpleListener() {
                public void objectChanged() {
                    MenuItem item = itemRef.get();
                    if(item == null) {
                        License.removeLicenseTypeChangeListener(this);
                        return;
                    }

                    if(License.isProVersion()) {
                        // Under PRO the remembered enabled flag is restored and the action's plain
                        // name is shown again. The action must be a GeneiousAction or the cast
                        // fails.
                        item.superSetEnabled(item.isNormallyEnabled());
                        item.setText(((GeneiousAction)item.getAction()).getName());
                    } else {
                        item.superSetEnabled(false);
                        item.setText(License.proOnlyName(((GeneiousAction)item.getAction()).getName()));
                    }
                }
            });
        }

        /*
         * These let the static license listener bypass the overridden setEnabled,
         * since it has no access to super.
         */
        private void superSetEnabled(boolean enabled) {
            // Calls the real Swing setEnabled, bypassing the license check in the override.
            super.setEnabled(enabled);
        }

        /**
         * Exposes the remembered enabled flag to the static listener.
         */
        private boolean isNormallyEnabled() {
            return enabled;
        }

        @Override
        public void setAction(Action action) {
            super.setAction(action);
            // The new action's enabled state is remembered, and while unlicensed the item is
            // forced off and renamed from the action, which must be a GeneiousAction.
            enabled = action.isEnabled();
            if(!License.isProVersion()) {
                super.setEnabled(false);
                setText(License.proOnlyName(((GeneiousAction)getAction()).getName()));
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Without PRO only the remembered flag is updated, so the visible state stays false
            // until the listener restores it.
            if(License.isProVersion()) {
                super.setEnabled(enabled);
                this.enabled = enabled;
            } else {
                this.enabled = enabled;
            }
        }
    }

    /**
     * A menu disabled without PRO, with its title marked by License.proOnlyName until the license
     * becomes PRO.
     */
    public static class Menu extends JMenu {
        private boolean enabled = true;

        public Menu(String name) {
            super(name);

            // Starts enabled only under PRO, because the remembered flag defaults to true.
            super.setEnabled(License.isProVersion());
            if(!License.isProVersion()) {
                setText(License.proOnlyName(getText()));
            }


            // On each license change it restores the remembered enabled flag and plain title under
            // PRO, or disables the menu and shows the pro-only title.
            final SimpleListener licenseListener = new SimpleListener() {
                public void objectChanged() {
                    if(License.isProVersion()) {
                        Menu.super.setEnabled(enabled);
                        setText(name);
                    } else {
                        Menu.super.setEnabled(false);
                        setText(License.proOnlyName(name));
                    }
                }
            };
            // Registers the license listener only while the menu is displayed, re-syncing on each
            // add.
            this.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    License.addLicenseTypeChangeListener(licenseListener);
                    licenseListener.objectChanged();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    License.removeLicenseTypeChangeListener(licenseListener);
                }

                public void ancestorMoved(AncestorEvent event) {}
            });
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The request is stored either way but reaches Swing only under PRO.
            if(License.isProVersion()) {
                super.setEnabled(enabled);
                this.enabled = enabled;
            } else {
                this.enabled = enabled;
            }
        }
    }

    /**
     * The check box version of MenuItem, with the same weakly referenced license listener and
     * remembered enabled flag.
     */
    public static class CheckBoxMenuItem extends JCheckBoxMenuItem {
        private boolean enabled;

        public CheckBoxMenuItem(GeneiousAction action) {
            super(action);
            this.enabled = action.isEnabled();
            // Visible state is the action's enabled state AND'ed with PRO, set through super to
            // bypass the override below.
            super.setEnabled(enabled && License.isProVersion());

            
            if(!License.isProVersion()) {
                setText(License.proOnlyName(action.getName()));
            }
            addLicenseListener(this);
        }

        private static void addLicenseListener(final CheckBoxMenuItem item) {
            // A weak reference lets the item be collected while the listener is still registered.
            // The listener removes itself the first time it finds the reference cleared.
            final WeakReference<CheckBoxMenuItem> itemRef = new WeakReference<CheckBoxMenuItem>(item);
            License.addLicenseTypeChangeListener(new SimpleListener() {
                public void objectChanged() {
                    CheckBoxMenuItem item = itemRef.get();
                    if(item == null) {
                        License.removeLicenseTypeChangeListener(this);
                        return;
                    }

                    if(License.isProVersion()) {
                        // Under PRO the remembered state comes back and the plain action name
                        // replaces the pro-only text.
                        item.superSetEnabled(item.isNormallyEnabled());
                        item.setText(((GeneiousAction)item.getAction()).getName());
                    } else {
                        item.superSetEnabled(false);
                        item.setText(License.proOnlyName(((GeneiousAction)item.getAction()).getName()));
                    }
                }
            });
        }

        /*
         * These let the static license listener bypass the overridden setEnabled,
         * since it has no access to super.
         */
        private void superSetEnabled(boolean enabled) {
            // Gives the static listener access to the real Swing setEnabled, which the override
            // would otherwise block while unlicensed.
            super.setEnabled(enabled);
        }

        private boolean isNormallyEnabled() {
            return enabled;
        }

        @Override
        public void setAction(Action action) {
            super.setAction(action);
            // The new action's enabled state is remembered. While unlicensed the item stays
            // disabled and is relabelled from the new action's name.
            enabled = action.isEnabled();
            if (!License.isProVersion()) {
                super.setEnabled(false);
                setText(License.proOnlyName(((GeneiousAction)getAction()).getName()));
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Without PRO the request only updates the remembered flag, which the listener applies
            // when PRO becomes active.
            if (License.isProVersion()) {
                super.setEnabled(enabled);
                this.enabled = enabled;
            } else {
                this.enabled = enabled;
            }
        }
    }
}
