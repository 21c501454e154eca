/*
 * Lets a user pick a sequence-viewer color scheme of zoomed-in background, zoomed-in text and
 * zoomed-out colors, held as an immutable ColorSet that round-trips through a "r,g,b;r,g,b;r,g,b"
 * string. createComponent builds two clickable swatches: left clicks open a color chooser for one
 * color, and other clicks open a context menu. That menu edits or copies colors on this option, or
 * on the lists of related options once setRelatedOptions has supplied them. Each change goes
 * through setValue with a new ColorSet, and updatePanel recolors the swatches from it. Background
 * and text may never be equal: ColorSet's constructor enforces this, and the edit paths that
 * change those two check first so they can show a message instead.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.ViewUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * An option whose value is a ColorSet and whose editor component is a ColorsPanel holding the two
 * swatches.
 */
public class ColorsOption extends Options.Option<ColorsOption.ColorSet, ColorsOption.ColorsPanel> {
    /**
     * Null until setRelatedOptions is called; while it is null the context menu leaves out every
     * "all characters" and "all ambiguities" entry.
     */
    private List<ColorsOption> charactersOptions;
    private List<ColorsOption> ambiguityOptions;

    public ColorsOption(String name, String description, ColorSet defaultValue) {
        super(name, description, defaultValue);
        setDescription(description);
    }

    /**
     * Only the list references are stored, and the menu reads them each time it opens, so this can
     * be called after the component exists.
     */
    public void setRelatedOptions(List<ColorsOption> charactersOptions, List<ColorsOption> ambiguityOptions) {
        this.charactersOptions = charactersOptions;
        this.ambiguityOptions = ambiguityOptions;
    }

    /**
     * Malformed text does not throw here: it falls back to ColorSet.DEFAULT or to black
     * components, as ColorSet.parse and parseColor describe.
     */
    public ColorSet parseValue(String value) {
        return ColorSet.parse(value);
    }

    /**
     * The zoomed-in swatch shows both background and text so the pair can be judged together; the
     * zoomed-out swatch shows only its fill.
     */
    protected void updatePanel(ColorsPanel panel, ColorSet value) {
        panel.zoomedOut.setBackground(value.zoomedOutColor);
        panel.zoomedIn.setBackground(value.backgroundColor);
        panel.zoomedIn.setForeground(value.foregroundColor);
    }

    private ColorSet getColorSet() {
        return getValue();
    }

    /**
     * Returns false without a message for a null choice, and with a message when the new color
     * equals the opposing zoomed-in color, so the caller simply skips setValue.
     */
    private static boolean checkDistinct(Color color, Color other) {
        if(color == null) {
            return false;
        }
        if(color.equals(other)) {
            Dialogs.showMessageDialog("You cannot set identical foreground and background colors.");
            return false;
        }
        return true;
    }

    /**
     * Builds the editing component; the three Runnables below handle left clicks on the text area,
     * the background area and the zoomed-out swatch.
     */
    protected ColorsPanel createColorsPanel() {
        Runnable edit = new Runnable() {
            public void run() {
                ColorSet colors = getColorSet();
                Color result = GuiUtilities.getUserSelectedColor(
                        colors.getForeground(), null, "Choose text color");
                if(checkDistinct(result, colors.getBackground())) {
                    setValue(colors.withForeground(result));
                }
            }
        };

        Runnable editBackground = new Runnable() {
            public void run() {
                ColorSet colors = getColorSet();
                Color result = GuiUtilities.getUserSelectedColor(
                        colors.getBackground(), null, "Choose background color");
                if(checkDistinct(result, colors.getForeground())) {
                    setValue(colors.withBackground(result));
                }
            }
        };
        Runnable editZoomedOut = new Runnable() {
            public void run() {
                ColorSet colors = getColorSet();
                Color result = GuiUtilities.getUserSelectedColor(
                        colors.getZoomedOutColor(), null, "Choose zoomed out color");
                // No distinctness check here, because only background and text are constrained
                // against each other.
                if(result != null) {
                    setValue(colors.withZoomedOut(result));
                }
            }
        };
        // The context-menu Runnables need the panel to position their popup, but the panel is
        // created after them; they read this reference at click time, and it is filled once the
        // panel exists.
        AtomicReference<JPanel> panelReference = new AtomicReference<JPanel>(null);
        Runnable editBackgroundContextMenu = createContextMenuRunnable(panelReference, ColorType.Background);
        Runnable editTextContextMenu = createContextMenuRunnable(panelReference, ColorType.Foreground);
        Runnable editZoomedOutContextMenu = createContextMenuRunnable(panelReference, ColorType.ZoomedOut);

        // Argument order matches ColorsOptionPanel: left-click background, left-click text, then
        // the right-click versions.
        ColorsOptionPanel backgroundAndTextPanel = new ColorsOptionPanel(getLabel(), true,
                editBackground, edit, editBackgroundContextMenu, editTextContextMenu);

        // This swatch has no text area (hasText false), so isOverText is always false for it and
        // the same Runnable is passed for both halves of each pair.
        ColorsOptionPanel zoomedOutPanel = new ColorsOptionPanel("  ", false,
                editZoomedOut, editZoomedOut, editZoomedOutContextMenu, editZoomedOutContextMenu);


        final ColorsPanel colorsPanel = new ColorsPanel(backgroundAndTextPanel, zoomedOutPanel);
        panelReference.set(colorsPanel);
        colorsPanel.setBorder(new EmptyBorder(1, 1, 1, 1));

        JPanel boxesPanel = new JPanel(new BorderLayout(3, 0));

        backgroundAndTextPanel.setToolTipText(getDescription() + " (text and background colors when zoomed in)");
        zoomedOutPanel.setToolTipText(getDescription() + " (color when zoomed out)");

        // Zoomed-out swatch sits to the left of the zoomed-in swatch.
        boxesPanel.add(zoomedOutPanel, BorderLayout.WEST);
        boxesPanel.add(backgroundAndTextPanel, BorderLayout.EAST);

        colorsPanel.add(boxesPanel, BorderLayout.WEST);
        return colorsPanel;
    }

    /**
     * Builds a fresh popup on every call, so entries reflect the current related-option lists;
     * colorType is the swatch clicked and decides which copy entries appear.
     */
    private Runnable createContextMenuRunnable(AtomicReference<JPanel> panelReference, final ColorType colorType) {
        return new Runnable() {
            public void run() {
                JPopupMenu menu = new GPopupMenu();
                menu.add(new GeneiousAction("Edit zoomed in background and zoomed out colors") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ColorSet colors = getColorSet();
                        Color result = GuiUtilities.getUserSelectedColor(
                                colors.getBackground(), null, "Choose background and zoomed out colors");
                        if (checkDistinct(result, colors.getForeground())) {
                            // Background is checked against text before both the background and
                            // zoomed-out colors take the new value; the zoomed-out color needs no
                            // check.
                            setValue(colors.withBackground(result).withZoomedOut(result));
                        }
                    }
                });
                menu.add(new GeneiousAction("Edit zoomed in text and zoomed out colors") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ColorSet colors = getColorSet();
                        Color result = GuiUtilities.getUserSelectedColor(
                                colors.getForeground(), null, "Choose text and zoomed out colors");
                        if (checkDistinct(result, colors.getBackground())) {
                            setValue(colors.withForeground(result).withZoomedOut(result));
                        }
                    }
                });

                // Bulk edits of all characters and all ambiguities appear only when related
                // options exist; ambiguityOptions is used only under this check.
                if (charactersOptions != null) {
                    menu.addSeparator();
                    menu.add(createEditAllAction(charactersOptions, "characters", colorType));
                    menu.add(createEditAllAction(ambiguityOptions, "ambiguities", colorType));
                }
                menu.addSeparator();
                // On the zoomed-out swatch both zoomed-in colors can be copied into zoomed out; on
                // the zoomed-in swatch the zoomed-out color is copied into the clicked type.
                if(colorType == ColorType.ZoomedOut) {
                    menu.add(createCopyColorAction(ColorsOption.this, ColorType.Background, ColorType.ZoomedOut));
                    menu.add(createCopyColorAction(ColorsOption.this, ColorType.Foreground, ColorType.ZoomedOut));
                } else {
                    menu.add(createCopyColorAction(ColorsOption.this, ColorType.ZoomedOut, colorType));
                }
                if(charactersOptions != null) {
                    menu.addSeparator();                              
                    if(colorType == ColorType.ZoomedOut) {
                        menu.add(createCopyAllColorsAction(charactersOptions, ColorType.Background, ColorType.ZoomedOut));
                        menu.add(createCopyAllColorsAction(charactersOptions, ColorType.Foreground, ColorType.ZoomedOut));
                    } else {
                        menu.add(createCopyAllColorsAction(charactersOptions, ColorType.ZoomedOut, colorType));
                    }
                }
                // Uses the panel stored once createColorsPanel has finished building it.
                JPanel parent = panelReference.get();
                Point mousePosition = ViewUtilities.getPopupLocation((Component) parent);
                menu.show(parent, mousePosition.x, mousePosition.y);
            }
        };
    }

    /**
     * The chooser starts from this option's color of that type. Each option in the list that would
     * get identical text and background is skipped without a message; for example, choosing black
     * as the text color for all leaves out any option whose background is black.
     */
    private GeneiousAction createEditAllAction(final List<ColorsOption> options, final String description, final ColorType colorType) {
        return new GeneiousAction("Edit " + colorType.description + " color for all " + description) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Color color = GuiUtilities.getUserSelectedColor(getColorSet().getColor(colorType),
                        null,
                        "Choose " + colorType.description + " color for all " + description);
                // A null result from the chooser ends the action with nothing changed.
                if(color == null) return;
                for (ColorsOption option : options) {
                    ColorSet currentColors = option.getColorSet();
                    if(currentColors.isColorAllowed(colorType, color)) {
                        option.setValue(currentColors.withColor(colorType, color));
                    }
                }
            }
        };
    }

    private GeneiousAction createCopyColorAction(final ColorsOption option, final ColorType source, final ColorType target) {
        return new GeneiousAction("Copy " + source.description + " color to " + target.description + " color") {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows one message when the copy would make text and background equal; the value
                // stays unchanged in that case.
                if(!copyColor(option, source, target)) {
                    Dialogs.showMessageDialog("Can't copy color because zoomed in text and background colors can't be identical");
                }
                
            }
        };
    }

    private GeneiousAction createCopyAllColorsAction(final List<ColorsOption> options, final ColorType source, final ColorType target) {
        return new GeneiousAction("Copy all " + source.description + " colors to all " + target.description + " colors") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Keeps copying after a refusal so the other options still change, then reports
                // all refusals in a single message.
                boolean anyFailed = false;
                for (ColorsOption option : options) {
                    if(!copyColor(option, source, target)) {
                        anyFailed = true;
                    }
                }
                if(anyFailed) {
                    Dialogs.showMessageDialog("Can't copy one or more colors because zoomed in text and background colors can't be identical");
                }

            }
        };
    }

    /**
     * Copies one color slot of the given option into another slot and returns false, leaving the
     * value untouched, when the result would make text and background equal.
     */
    private boolean copyColor(ColorsOption option, ColorType source, ColorType target) {
        ColorSet colors = option.getValue();
        Color color = colors.getColor(source);
        if(!colors.isColorAllowed(target, color)) {
            return false;
        }
        option.setValue(colors.withColor(target, color));
        return true;
    }


    @Override
    protected JComponent createComponent() {
        return createColorsPanel();
    }

    @Override
    protected void setValueOnComponent(JComponent component, Object value) {
        // The component is always the ColorsPanel returned by createComponent.
        updatePanel((ColorsPanel)component, (ColorSet)value);
    }

    public Object getValueFromString(String valueAsString) {
        return parseValue(valueAsString);
    }

    /**
     * The descriptions are put directly into menu labels and chooser titles, for example "Copy
     * zoomed out color to text color".
     */
    private enum ColorType {
        Foreground("text"), Background("background"), ZoomedOut("zoomed out");
        public final String description;

        ColorType(String description) {
            this.description = description;
        }
    }

    /**
     * Wraps both swatches; zoomedIn is the background-and-text label and zoomedOut the zoomed-out
     * label, which updatePanel recolors.
     */
    public static class ColorsPanel extends JPanel  {
        private JLabel zoomedIn;
        private JLabel zoomedOut;

        private ColorsPanel(JLabel zoomedIn, JLabel zoomedOut) {
            super(new BorderLayout(3, 0));
            this.zoomedIn = zoomedIn;
            this.zoomedOut = zoomedOut;
        }
    }

    /**
     * Immutable: there are no setters, and each with* method returns a new instance built through
     * the validating constructor.
     */
    public static class ColorSet {

        private Color backgroundColor;
        private Color foregroundColor;
        private Color zoomedOutColor;

        public Color getBackground() {
            return backgroundColor;
        }

        public Color getForeground() {
            return foregroundColor;
        }

        public Color getZoomedOutColor() {
            return zoomedOutColor;
        }

        public Color getColor(ColorType colorType) {
            if(colorType == ColorType.Foreground) {
                return foregroundColor;
            }
            if(colorType == ColorType.Background) {
                return backgroundColor;
            }
            if(colorType == ColorType.ZoomedOut) {
                return zoomedOutColor;
            }
            // Only a null type reaches this throw, since all three enum constants are handled
            // above.
            throw new NullPointerException();
        }

        /**
         * White background, black text and a black zoomed-out color.
         */
        public static final ColorSet DEFAULT = new ColorSet(Color.WHITE, Color.BLACK, Color.BLACK);

        /**
         * Null arguments are replaced by defaults before validation. A null background with black
         * text gives white on black; a null background with white text throws, because the null
         * becomes white.
         */
        public ColorSet(Color backgroundColor, Color foregroundColor, Color zoomedOutColor) {
            if(backgroundColor == null) {
                backgroundColor = Color.WHITE;
            }
            if(foregroundColor == null) {
                foregroundColor = Color.BLACK;
            }
            if(zoomedOutColor == null) {
                zoomedOutColor = Color.BLACK;
            }

            this.backgroundColor = backgroundColor;
            this.foregroundColor = foregroundColor;
            if(foregroundColor.equals(backgroundColor)) {
                throw new IllegalStateException("Can't have identical background and foreground colors (" + foregroundColor + "," + backgroundColor + ")");
            }
            this.zoomedOutColor = zoomedOutColor;
        }

        @Override
        public String toString() {
            // The default set becomes "255,255,255;0,0,0;0,0,0".
            return colorToString(backgroundColor) + ";" + colorToString(foregroundColor) + ";" + colorToString(zoomedOutColor);
        }

        /**
         * For "255,255,255;0,0,0;0,0,0" the first ';' is at 11 and the second at 17, giving
         * background "255,255,255", text "0,0,0" and zoomed out "0,0,0". A string missing either
         * separator yields DEFAULT, and one whose first two fields match makes the constructor
         * throw IllegalStateException.
         */
        public static ColorSet parse(String string) {
            int firstSemicolon = string.indexOf(';');
            if(firstSemicolon < 0) {
                return ColorSet.DEFAULT;
            }
            int secondSemicolon = string.indexOf(';', firstSemicolon + 2);
            if(secondSemicolon < 0) {
                return ColorSet.DEFAULT;
            }
            Color backgroundColor = parseColor(string.substring(0, firstSemicolon));
            Color foregroundColor = parseColor(string.substring(firstSemicolon + 1, secondSemicolon));
            Color zoomedOutColor = parseColor(string.substring(secondSemicolon + 1));
            return new ColorSet(backgroundColor, foregroundColor, zoomedOutColor);
        }

        private static String colorToString(Color background) {
            return background.getRed() + "," + background.getGreen() + "," + background.getBlue();
        }

        /**
         * Each color is "r,g,b"; missing commas or non-integer parts give black. Values outside 0
         * to 255 are passed to Color's constructor, which throws IllegalArgumentException.
         */
        private static Color parseColor(String string) {
            int firstComma = string.indexOf(',');
            if(firstComma < 0) {
                return Color.BLACK;
            }
            int secondComma = string.indexOf(',', firstComma + 2);
            if(secondComma < 0) {
                return Color.BLACK;
            }
            try {
                int r = Integer.parseInt(string.substring(0, firstComma));
                int g = Integer.parseInt(string.substring(firstComma + 1, secondComma));
                int b = Integer.parseInt(string.substring(secondComma + 1));
                return new Color(r, g, b);
            } catch (NumberFormatException e) {
                return Color.BLACK;
            }
        }

        /**
         * These go through the constructor, so setting a background equal to the text color
         * throws; callers use isColorAllowed or checkDistinct first.
         */
        public ColorSet withBackground(Color background) {
            return new ColorSet(background, getForeground(), getZoomedOutColor());
        }

        public ColorSet withForeground(Color foreground) {
            return new ColorSet(getBackground(), foreground, getZoomedOutColor());
        }

        public ColorSet withZoomedOut(Color newZoomedOut) {
            return new ColorSet(getBackground(), getForeground(), newZoomedOut);
        }

        public ColorSet withColor(ColorType type, Color color) {
            if(type == ColorType.Foreground) {
                return withForeground(color);
            }
            if(type == ColorType.Background) {
                return withBackground(color);
            }
            if(type == ColorType.ZoomedOut) {
                return withZoomedOut(color);
            }
            throw new NullPointerException();
        }

        /**
         * Only background and text constrain each other, so any ZoomedOut color is allowed.
         */
        public boolean isColorAllowed(ColorType type, Color color) {
            if(type == ColorType.Background && color.equals(getForeground())) {
                return false; //back and fore must be distinct
            }
            if(type == ColorType.Foreground && color.equals(getBackground())) {
                return false; //back and fore must be distinct
            }
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColorSet colorSet = (ColorSet) o;

            if (backgroundColor != null ? !backgroundColor.equals(colorSet.backgroundColor) : colorSet.backgroundColor != null)
                return false;
            if (foregroundColor != null ? !foregroundColor.equals(colorSet.foregroundColor) : colorSet.foregroundColor != null)
                return false;
            if (zoomedOutColor != null ? !zoomedOutColor.equals(colorSet.zoomedOutColor) : colorSet.zoomedOutColor != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = backgroundColor != null ? backgroundColor.hashCode() : 0;
            result = 31 * result + (foregroundColor != null ? foregroundColor.hashCode() : 0);
            result = 31 * result + (zoomedOutColor != null ? zoomedOutColor.hashCode() : 0);
            return result;
        }
    }
}
