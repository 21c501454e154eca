/*
 * Builds the option row for one annotation type or track in the sequence viewer: a visibility
 * checkbox, a drawn sample of the annotation glyph that opens a popup menu, and two toolbar action
 * buttons, placed side by side by createPanel. Subclasses supply a TypeInfo that gives the key,
 * name, color, description and actions, and they fill the popup through populateMenu. updateLabel
 * rewrites the checkbox text with a suffix and shrinks it to the room left in the row. It also
 * records whether the glyph should be painted in the disabled color.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ShapeRegistry;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.UIManager;

public abstract class AbstractAnnotationTypeOptions extends AbstractSequenceViewerOptions {
    /**
     * Longest label given to the checkbox when it is created; later relabelling uses
     * getLabelLength instead.
     */
    private static final int maxLabelLength = 30;
    protected static final int buttonHeight;
    private static final int scrollBarWidth;

    static {
        buttonHeight = SystemUtilities.isWindows() ? 22 : 20;
        // Measured once from a new vertical scroll bar and subtracted from the spare width in
        // updateLabel.
        scrollBarWidth = new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width;
    }

    public final BooleanOption visibleOption;
    private final Option menuOption;
    protected final TypeInfo typeInfo;
    /**
     * Set by updateLabel from its isTrackDisabled argument; while true the glyph is painted in the
     * disabled color even if the options are enabled.
     */
    private boolean disabled = false;

    protected AbstractAnnotationTypeOptions(String optionNameSuffix, SequenceViewerManager manager, TypeInfo typeInfo) {
        super(optionNameSuffix, manager);
        this.typeInfo = typeInfo;

        // The preference name is "show" followed by the type key; the label is cut to at most 30
        // characters by truncateLabel.
        visibleOption = addBooleanOption("show" + typeInfo.getKey(), truncateLabel(typeInfo.getDisplayName()), typeInfo.isVisibleByDefault());
        String description = typeInfo.getDescription();
        // Null and empty descriptions are both skipped, so the checkbox gets no description.
        if(description != null && description.length() > 0) {
            visibleOption.setDescription(description);
        }
        if(!GuiUtils.usesManagerPreferences()) {
            visibleOption.setAlwaysUsesDefaultPreferenceLocation(true);
        }

        // Built after typeInfo is assigned, because the control's action and painting read
        // typeInfo.
        menuOption = addCustomComponent(createMenuComponent(false));
    }

    /**
     * Relabels the checkbox as the display name truncated to getLabelLength, plus suffix. When
     * useAllowableLength is false and the checkbox has already been laid out, the name is
     * shortened until the text fits the checkbox's current width plus the popup component's spare
     * width, stopping at two kept characters. The options are enabled exactly when
     * isVisibleAllowed is false.
     */
    public void updateLabel(String suffix, boolean useAllowableLength, boolean isVisibleAllowed, boolean isTrackDisabled) {
        disabled = isTrackDisabled;
        JCheckBox checkBox = (JCheckBox) visibleOption.getComponent();
        setEnabled(!isVisibleAllowed);
        // A null foreground makes the checkbox fall back to its inherited color once the track is
        // no longer disabled.
        checkBox.setForeground(isTrackDisabled ? UIManager.getColor("Label.disabledForeground") : null);
        String labelBefore = typeInfo.getDisplayName();
        checkBox.setText(truncateLabel(labelBefore, getLabelLength()) + suffix);
        // Clears any fixed preferred size so the widths measured below reflect the new text.
        checkBox.setPreferredSize(null);

        if (!useAllowableLength && checkBox.getWidth() > 0) {
            // Room the popup component has beyond its minimum, less one scroll bar width, never
            // negative. Example: width 130, minimum 44 and scroll bar 15 give 71, so the text may
            // grow to the checkbox width plus 71.
            int spareWidth = Math.max(0, getPopupComponent().getWidth() - getPopupComponent().getMinimumSize().width - scrollBarWidth);
            int maxWidth = checkBox.getWidth() + spareWidth;
            int newLength = getLabelLength(), minLength = 2;
            // Each pass keeps one character fewer (25, then 24, and so on) and re-measures the
            // preferred width; the suffix is never cut.
            while (checkBox.getPreferredSize().width > maxWidth && newLength > minLength) {
                checkBox.setText(truncateLabel(labelBefore, --newLength) + suffix);
            }
        }
        // The full name becomes the tooltip only when the shown text differs from name plus
        // suffix, which happens only after truncation.
        checkBox.setToolTipText(checkBox.getText().equals(labelBefore + suffix) ? null : labelBefore);
        // Repaints the glyph control, whose color depends on the enabled and disabled state just
        // set.
        menuOption.getComponent().repaint();
    }

    protected Component getPopupComponent() {
        return menuOption.getComponent();
    }

    protected int getLabelLength(){
        return 25;
    }

    static String truncateLabel(String label) {
        return truncateLabel(label, maxLabelLength);
    }
    /**
     * Keeps maxLength characters in total: the first maxLength/2, an ellipsis, then the tail.
     * Example: a 40-character name with maxLength 25 keeps 12 leading characters, the ellipsis and
     * 12 trailing ones. Strings no longer than maxLength come back unchanged, and a null string
     * throws NullPointerException.
     */
    static String truncateLabel(String s, int maxLength) {
        if (s.length() > maxLength) {
            int firstHalf = maxLength / 2;
            s = s.substring(0, firstHalf) + "\u2026"
                    + s.substring(s.length() - (maxLength - 1 - firstHalf));
        }
        return s;
    }

    /**
     * The row order is checkbox, then glyph menu control, then the two action buttons.
     */
    protected JPanel createPanel() {
        Box panel = Box.createHorizontalBox();
        panel.add(visibleOption.getComponent());
        panel.add(menuOption.getComponent());
        panel.add(createActionBox());
        return wrapInPanel(panel);
    }

    /**
     * The minimum height is pinned to the preferred height, so a layout can squeeze the row's
     * width but never its height.
     */
    static JPanel wrapInPanel(JComponent column2) {
        JPanel jPanel = new JPanel(new BorderLayout()) {
            public Dimension getMinimumSize() {
                return new Dimension(super.getMinimumSize().width, super.getPreferredSize().height);
            }
        };
        jPanel.add(column2, BorderLayout.CENTER);
        return jPanel;
    }

    /**
     * The secondary action sits left of the primary one, with 2-pixel struts at both ends.
     */
    private JComponent createActionBox() {
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalStrut(2));
        box.add(createToolbarButton(typeInfo.getSecondaryAction()));
        box.add(createToolbarButton(typeInfo.getPrimaryAction()));
        box.add(Box.createHorizontalStrut(2));
        return box;
    }

    public static JComponent createToolbarButton(GeneiousAction action) {
        AbstractButton jButton = action.asToolbarButton();
        // Preferred and maximum size are both fixed at 16 by buttonHeight, so a Box layout does
        // not stretch the button.
        jButton.setPreferredSize(new Dimension(16, buttonHeight));
        jButton.setMaximumSize(new Dimension(16, buttonHeight));
        GuiUtils.styleToolbarButton(jButton);
        return jButton;
    }


    /**
     * Per-type data the row reads: the key for the preference name, the display name for the
     * label, default visibility, the toolbar actions, the glyph color and the checkbox
     * description.
     */
    protected interface TypeInfo {
        String getKey();
        String getDisplayName();
        boolean isVisibleByDefault();
        GeneiousAction getPrimaryAction();
        GeneiousAction getSecondaryAction();

        /** A color that represents the track when it is active. */
        Color getColor();

        String getDescription();
    }

    /**
     * With imageOnly the result only paints the default glyph, with no direction and no popup.
     * Otherwise it is a borderless button that opens a popup filled by populateMenu. In both cases
     * the control sits in a horizontal Box after glue and a 2-pixel strut.
     */
    public JComponent createMenuComponent(boolean imageOnly) {
        final JComponent control;
        if (imageOnly) {
            control = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    paintAnnotationIcon(g, this, true);
                }
            };
        } else {
            control = new GButton(){
                @Override
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    paintAnnotationIcon(g, this, false);
                }
            };
            AbstractAction openPicker = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Ctrl-click does not open the menu; it adds the type's color to the manager's
                    // custom colors instead.
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
                        manager.addCustomColor(typeInfo.getColor());
                        return;
                    }
                    // The popup is placed relative to the control on screen, so nothing is shown
                    // for a control that is not showing.
                    if (!control.isShowing()) return;

                    // A new JMenu is built on each click so that populateMenu can use the JMenu
                    // API; only its popup is shown, just below the control.
                    JMenu jMenu = new JMenu();
                    JPopupMenu popupMenu = jMenu.getPopupMenu();
                    populateMenu(jMenu);
                    popupMenu.show(control, 0, control.getHeight());
                }
            };
            ((GButton) control).setAction(openPicker);
            ((GButton) control).setPaintBorderOnlyOnMouseOver(true);
            ((GButton) control).setContentAreaFilled(false);
            ((GButton) control).setMargin(new Insets(9, 0, 7, 0));
        }
        control.setMinimumSize(new Dimension(buttonHeight * 2, buttonHeight));
        control.setPreferredSize(new Dimension(90, buttonHeight));

        // Swing does not pass the enabled state on to children, so enabling the box is forwarded
        // to the control explicitly.
        Box box = new Box(0) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                control.setEnabled(enabled);
            }
        };
        box.add(Box.createHorizontalGlue());
        box.add(Box.createHorizontalStrut(2));

        // On Mac the control is placed in a panel whose layout stretches it to the panel's size
        if(SystemUtilities.isMac()) {
            JPanel wrapper = new JPanel(new SingleComponentLayout());
            wrapper.add(control);
            wrapper.setMinimumSize(new Dimension(buttonHeight * 2, buttonHeight));
            wrapper.setPreferredSize(new Dimension(90, buttonHeight));
            box.add(wrapper);
        }
        else {
            box.add(control);
        }
        box.add(Box.createHorizontalStrut(2));

        // Freezes the preferred size at the computed minimum: 0 for the glue, two 2-pixel struts
        // and a control 2 × buttonHeight wide. That gives 44 × 20, or 48 × 22 on Windows.
        box.setPreferredSize(box.getMinimumSize());
        box.setMinimumSize(new Dimension(2 * buttonHeight + 4, buttonHeight));
        return box;
    }

    /**
     * Lays out one child to fill the whole parent and reports a fixed 90 × buttonHeight preferred
     * and maximum size; only the most recently added component is laid out.
     */
    private static final class SingleComponentLayout implements LayoutManager2 {
        private Component component = null;

        public void addLayoutComponent(String name, Component component) {
            this.component = component;
        }

        public void removeLayoutComponent(Component component) {
        }

        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(90, buttonHeight);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(2 * buttonHeight, buttonHeight);
        }

        public void layoutContainer(Container parent) {
            component.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        }

        public void addLayoutComponent(Component comp, Object constraints) {
            component = comp;
        }

        public Dimension maximumLayoutSize(Container target) {
            return preferredLayoutSize(target);
        }

        public float getLayoutAlignmentX(Container target) {
            return 0.5f;
        }

        public float getLayoutAlignmentY(Container target) {
            return 0.5f;
        }

        public void invalidateLayout(Container target) { }
    }


    /**
     * Paints the glyph across the component, starting 8 pixels in from the left. On the enabled
     * button the popup marker is drawn near the right edge and 20 pixels are reserved for it,
     * otherwise 5. Example: a 90-pixel-wide button draws the glyph from x 8 to 70 and the marker
     * at x 60.
     */
    private void paintAnnotationIcon(Graphics graphics, JComponent component, boolean imageOnly) {
        GuiUtilities.setAntialiasing(graphics, true);

        GlyphRenderer renderer = ShapeRegistry.forType(getTypeKey());
        if(imageOnly) {
            // The image-only preview always uses the default shape, whatever getTypeKey returns.
            renderer = ShapeRegistry.DEFAULT_SHAPE;
        }
        boolean alternate = false;

        Color annotationColor = typeInfo.getColor();
        // Disabled options or a disabled track paint in the fixed disabled color; otherwise the
        // renderer's active form of the type color is used.
        Color finalColor = (isEnabled() && !disabled) ? SequenceCanvasAnnotationRenderer.getActiveColor(manager, annotationColor) : SequenceCanvasAnnotationRenderer.DISABLED_COLOR;

        int rightMargin = 5;
        if(!imageOnly && isEnabled()) {
            Icon icon = StandardIcons.popupOverlay.getIcons().getIcon24();
            rightMargin = 20;
            icon.paintIcon(component, graphics, component.getWidth() - rightMargin - 10, component.getHeight() / 2 - 21);
        }

        int startX = 8;
        int endX = component.getWidth() - rightMargin;
        // Skips drawing when the component is too narrow to leave any width for the glyph.
        if(endX > startX) {
            renderer.draw(new GlyphRenderer.DrawParameters(graphics, startX, endX, component.getHeight() / 2, imageOnly ? SequenceAnnotationInterval.Direction.none : SequenceAnnotationInterval.Direction.leftToRight, finalColor, false, false, alternate, 10, 14, false, false, manager.controls.viewerSettings.isShowingLabels()));
        }
    }

    /**
     * Null at this level; the value selects the glyph shape from ShapeRegistry.
     */
    protected String getTypeKey() {
        return null;
    }

    /**
     * Fills the popup opened from the glyph button; it is called on a new menu each time the popup
     * opens.
     */
    public abstract void populateMenu(JMenu menu);
}
