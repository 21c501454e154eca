/*
 * Defines an editable option holding three colors for one item in the sequence viewer: a zoomed-in
 * background, a zoomed-in text color and a zoomed-out color, stored as a string of three
 * semicolon-separated RGB triples. ColorsValue is the immutable value, and every edit builds a new
 * one through its with-methods and passes it to setValue. buildPanel creates two clickable
 * swatches. Left clicks open a color chooser for one color, and right clicks open a popup menu
 * that can also edit or copy colors across the sibling options supplied by
 * setCharacterAndAmbiguityOptions. The constructor rejects equal background and text colors, so
 * each editing path checks for that clash first and either warns or skips.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceCanvasMouseController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

public class ColorsOption extends Options.Option<ColorsOption.ColorsValue, ColorsOption.ColorsPanel>{

    /**
     * Immutable color triple. The constructor guarantees that no field is null and that background
     * and foreground differ.
     */
    public static class ColorsValue {
        private Color background;
        private Color foreground;
        private Color zoomedOut;

        public Color getBackground() {
            return background;
        }

        public Color getForeground() {
            return foreground;
        }

        public Color getZoomedOut() {
            return zoomedOut;
        }

        /**
         * A null type matches no branch and falls through to the NullPointerException.
         */
        public Color getColor(ColorType colorType) {
            if(colorType == ColorType.Foreground) {
                return foreground;
            }else if(colorType == ColorType.Background) {
                return background;
            }else if(colorType == ColorType.ZoomedOut) {
                return zoomedOut;
            }else {
                throw new NullPointerException();  
            }
        }

        public static final ColorsValue DEFAULT = new ColorsValue(Color.WHITE, Color.BLACK, Color.BLACK);

        /**
         * Nulls are replaced by defaults before the clash check, so a null background with a null
         * foreground gives white on black rather than an exception.
         */
        public ColorsValue(Color background, Color foreground, Color zoomedOut) {
            if(background == null) background = Color.WHITE;
            if(foreground == null) foreground = Color.BLACK;
            if(zoomedOut == null) zoomedOut = Color.BLACK;
            this.background = background;
            this.foreground = foreground;
            if(foreground.equals(background)) throw new IllegalStateException("Can't have identical background and foreground colors (" + foreground + "," + background + ")");
            this.zoomedOut = zoomedOut;
        }

        @Override
        public String toString() {
            // Writes each color as "r,g,b" and joins the three with semicolons, so DEFAULT becomes
            // "255,255,255;0,0,0;0,0,0". Alpha is not stored.
            return colorToString(background) + ";" + colorToString(foreground) + ";" + colorToString(zoomedOut);
        }

        /**
         * Returns DEFAULT when there are fewer than two semicolons. For "255,255,255;0,0,0;0,0,0"
         * the first ';' is at 11 and the second at 17, which gives the substrings "255,255,255",
         * "0,0,0" and "0,0,0". If a malformed background and foreground both fall back to black,
         * the constructor throws IllegalStateException.
         */
        public static ColorsValue parse(String string) {
            int foregroundIndex = string.indexOf(';');
            if(foregroundIndex < 0) return DEFAULT;
            int zoomedOutIndex = string.indexOf(';', foregroundIndex + 2);
            if(zoomedOutIndex < 0) return DEFAULT;
            return new ColorsValue(
                    parseColor(string.substring(0, foregroundIndex)),
                    parseColor(string.substring(foregroundIndex + 1, zoomedOutIndex)),
                    parseColor(string.substring(zoomedOutIndex + 1)));
        }

        private static String colorToString(Color color) {
            return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
        }

        /**
         * For "255,255,255" the commas are at 3 and 7, giving red "255", green "255" and blue
         * "255". A missing comma or a non-numeric part gives black instead of an exception.
         */
        private static Color parseColor(String s) {
            int firstCommaIndex = s.indexOf(',');
            if(firstCommaIndex < 0) return Color.BLACK;
            int secondCommaIndex = s.indexOf(',', firstCommaIndex + 2);
            if(secondCommaIndex < 0) return Color.BLACK;
            try {
                int red = Integer.parseInt(s.substring(0, firstCommaIndex));
                int green = Integer.parseInt(s.substring(firstCommaIndex + 1, secondCommaIndex));
                int blue = Integer.parseInt(s.substring(secondCommaIndex + 1));
                return new Color(red, green, blue);
            }catch(NumberFormatException e) {
                return Color.BLACK;
            }
        }

        /**
         * Each with-method goes through the constructor, so it throws IllegalStateException if the
         * new color equals the opposite zoomed-in color. Callers check isAllowedColor or
         * validateColorPair first.
         */
        public ColorsValue withBackground(Color backgroundColor) {
            return new ColorsValue(backgroundColor, getForeground(), getZoomedOut());
        }

        public ColorsValue withForeground(Color foregroundColor) {
            return new ColorsValue(getBackground(), foregroundColor, getZoomedOut());
        }

        public ColorsValue withZoomedOut(Color zoomedOutColor) {
            return new ColorsValue(getBackground(), getForeground(), zoomedOutColor);
        }

        public ColorsValue withColor(ColorType colorType, Color color) {
            if(colorType == ColorType.Foreground) {
                return withForeground(color);
            }else if(colorType == ColorType.Background) {
                return withBackground(color);
            }else if(colorType == ColorType.ZoomedOut) {
                return withZoomedOut(color);
            }else {
                throw new NullPointerException();
            }
        }

        /**
         * Only the background/foreground pair is constrained, so any zoomed-out color is accepted.
         */
        public boolean isAllowedColor(ColorType colorType, Color color) {
            if(colorType == ColorType.Background && color.equals(getForeground())) {
                return false;
            }
            if(colorType == ColorType.Foreground && color.equals(getBackground())) {
                return false;
            }
            return true;
        }

        /**
         * Compares all three colors, matching hashCode, so two values parsed from the same string
         * are equal.
         */
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            ColorsValue other = (ColorsValue)o;
            if(background != null ? !background.equals(other.background) : other.background != null) return false;
            if(foreground != null ? !foreground.equals(other.foreground) : other.foreground != null) return false;
            if(zoomedOut != null ? !zoomedOut.equals(other.zoomedOut) : other.zoomedOut != null) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = background != null ? background.hashCode() : 0;
            result = 31 * result + (foreground != null ? foreground.hashCode() : 0);
            result = 31 * result + (zoomedOut != null ? zoomedOut.hashCode() : 0);
            return result;
        }
    }

    /**
     * The description text is built into menu labels and chooser titles, such as "Edit text color
     * for all characters".
     */
    private enum ColorType {
        Foreground("text"),
        Background("background"),
        ZoomedOut("zoomed out");

        public final String description;

        ColorType(String description) {
            this.description = description;
        }
    }

    /**
     * Keeps references to both swatches so that updatePanelColors can recolor them whenever the
     * option value changes.
     */
    public static class ColorsPanel extends JPanel{
        private JLabel zoomedIn;
        private JLabel zoomedOut;

        private ColorsPanel(JLabel zoomedIn, JLabel zoomedOut) {
            super(new BorderLayout(3, 0));
            this.zoomedIn = zoomedIn;
            this.zoomedOut = zoomedOut;
        }
    }

    /**
     * Sibling options for bulk editing. Both stay null until setCharacterAndAmbiguityOptions is
     * called, and while characterOptions is null the popup leaves out its group actions.
     */
    private List<ColorsOption> characterOptions;
    private List<ColorsOption> ambiguityOptions;

    public ColorsOption(String name, String label, ColorsValue defaultValue) {
        super(name, label, defaultValue);
        setDescription(label);
    }

    public void setCharacterAndAmbiguityOptions(List<ColorsOption> characterOptions, List<ColorsOption> ambiguityOptions) {
        this.characterOptions = characterOptions;
        this.ambiguityOptions = ambiguityOptions;
    }

    public ColorsValue parseValue(String valueString) {
        return ColorsValue.parse(valueString);
    }

    /**
     * The zoomed-out swatch has no text, so only its background is set. The zoomed-in swatch shows
     * both the background and the text color.
     */
    protected void updatePanelColors(ColorsPanel panel, ColorsValue value)
    {
        panel.zoomedOut.setBackground(value.zoomedOut);
        panel.zoomedIn.setBackground(value.background);
        panel.zoomedIn.setForeground(value.foreground);
    }

    private ColorsValue currentValue() {
        return getValue();
    }

    /**
     * Returns false without a message when no color is returned. A color equal to the other one
     * triggers a warning dialog, so the value is never built with a clash.
     */
    private static boolean validateColorPair(Color newColor, Color otherColor) {
        if(newColor == null) return false;
        if(newColor.equals(otherColor)) {
            Dialogs.showMessageDialog("You cannot set identical foreground and background colors.");
            return false;
        }
        return true;
    }

    /**
     * The setters read the option's value when they run, not when they are built, so each click
     * starts from the latest colors. The zoomed-out setter needs no clash check because the
     * zoomed-out color is unconstrained.
     */
    protected ColorsPanel buildPanel() {
        final Runnable backgroundColorSetter = new Runnable() {
            public void run() {
                ColorsValue currentValue = currentValue();
                Color newColor = GuiUtilities.getUserSelectedColor(currentValue.getBackground(), null, "Choose background color");
                if(validateColorPair(newColor, currentValue.getForeground())) {
                    setValue(currentValue.withBackground(newColor));
                }
            }
        };
        final Runnable textColorSetter = new Runnable() {
            public void run() {
                ColorsValue currentValue = currentValue();
                Color newColor = GuiUtilities.getUserSelectedColor(currentValue.getForeground(), null, "Choose text color");
                if(validateColorPair(newColor, currentValue.getBackground())) {
                    setValue(currentValue.withForeground(newColor));
                }
            }
        };
        final Runnable zoomedOutSetter = new Runnable() {
            public void run() {
                ColorsValue currentValue = currentValue();
                Color newColor = GuiUtilities.getUserSelectedColor(currentValue.getZoomedOut(), null, "Choose zoomed out color");
                if(newColor != null) {
                    setValue(currentValue.withZoomedOut(newColor));
                }
            }
        };
        // The popup runnables are created before the panel exists, so they share this holder. It
        // is filled below before the panel is returned, which means it is set before any click can
        // run them.
        AtomicReference<JPanel> panelReference = new AtomicReference<JPanel>(null);
        Runnable textPopupRunnable = createPopupMenuRunnable(panelReference, ColorType.Foreground);
        Runnable backgroundPopupRunnable = createPopupMenuRunnable(panelReference, ColorType.Background);
        Runnable zoomedOutPopupRunnable = createPopupMenuRunnable(panelReference, ColorType.ZoomedOut);
        final ColorsOptionPanel zoomedInLabel = new ColorsOptionPanel(getLabel(), true, backgroundColorSetter, textColorSetter, backgroundPopupRunnable, textPopupRunnable);
        // This swatch has no text, so isOverText is always false and only the first setter and the
        // first popup runnable can fire. The same runnable is passed twice.
        final ColorsOptionPanel zoomedOutLabel = new ColorsOptionPanel("  ", false, zoomedOutSetter, zoomedOutSetter, zoomedOutPopupRunnable, zoomedOutPopupRunnable);
        ColorsPanel colorsPanel = new ColorsPanel(zoomedInLabel, zoomedOutLabel);
        panelReference.set(colorsPanel);
        colorsPanel.setBorder(new EmptyBorder(1, 1, 1, 1));


        // The inner panel puts the zoomed-out swatch on the left and the zoomed-in swatch on the
        // right. It is anchored west so the pair keeps its preferred widths.
        JPanel panel = new JPanel(new BorderLayout(3, 0));
        zoomedInLabel.setToolTipText(getDescription() + " (text and background colors when zoomed in)");
        zoomedOutLabel.setToolTipText(getDescription() + " (color when zoomed out)");
        panel.add(zoomedOutLabel, BorderLayout.WEST);
        panel.add(zoomedInLabel, BorderLayout.EAST);
        colorsPanel.add(panel, BorderLayout.WEST);
        return colorsPanel;
    }

    /**
     * Rebuilds the menu on every right click. colorTypeToEdit is the part that was clicked and
     * only changes the bulk-edit and copy entries. The first two entries always set one zoomed-in
     * color and the zoomed-out color to the same chosen color.
     */
    private Runnable createPopupMenuRunnable(final AtomicReference<JPanel> panelReference, final ColorType colorTypeToEdit) {
        return new Runnable() {
            public void run() {
                JPopupMenu menu = new GPopupMenu();
                menu.add(new GeneiousAction("Edit zoomed in background and zoomed out colors") {

                    public void actionPerformed(ActionEvent e) {
                        ColorsValue currentValue = currentValue();
                        final Color newColor = GuiUtilities.getUserSelectedColor(currentValue.getBackground(), null, "Choose background and zoomed out colors");
                        if(validateColorPair(newColor, currentValue.getForeground())) {
                            // Both with-calls run on the validated background, and the zoomed-out
                            // step cannot clash, so the chain never throws.
                            setValue(currentValue.withBackground(newColor).withZoomedOut(newColor));
                        }
                    }
                });
                menu.add(new GeneiousAction("Edit zoomed in text and zoomed out colors") {

                    public void actionPerformed(ActionEvent e) {
                        ColorsValue currentValue = currentValue();
                        final Color newColor = GuiUtilities.getUserSelectedColor(currentValue.getForeground(), null, "Choose text and zoomed out colors");
                        if(validateColorPair(newColor, currentValue.getBackground())) {
                            setValue(currentValue.withForeground(newColor).withZoomedOut(newColor));
                        }
                    }
                });

                if(characterOptions != null) {
                    menu.addSeparator();

                    // The ambiguity group is added whenever the character group is present, using
                    // the same color type.
                    menu.add(createSetAllColorAction(characterOptions, "characters", colorTypeToEdit));
                    menu.add(createSetAllColorAction(ambiguityOptions, "ambiguities", colorTypeToEdit));
                }

                menu.addSeparator();
                // The zoomed-out swatch offers copying from either zoomed-in color into
                // zoomed-out. A zoomed-in click copies zoomed-out into the clicked type, for
                // example "Copy zoomed out color to text color" after a click on the text strip.
                if(colorTypeToEdit == ColorType.ZoomedOut) {
                    menu.add(createCopyColorAction(ColorsOption.this, ColorType.Background, ColorType.ZoomedOut));
                    menu.add(createCopyColorAction(ColorsOption.this, ColorType.Foreground, ColorType.ZoomedOut));
                }else {
                    menu.add(createCopyColorAction(ColorsOption.this, ColorType.ZoomedOut, colorTypeToEdit));
                }
                if(characterOptions != null) {
                    menu.addSeparator();
                    if(colorTypeToEdit == ColorType.ZoomedOut) {
                        menu.add(createCopyAllColorsAction(characterOptions, ColorType.Background, ColorType.ZoomedOut));
                        menu.add(createCopyAllColorsAction(characterOptions, ColorType.Foreground, ColorType.ZoomedOut));
                    }else {
                        menu.add(createCopyAllColorsAction(characterOptions, ColorType.ZoomedOut, colorTypeToEdit));
                    }
                }
                // The menu is placed at the current mouse point relative to the shared panel, so
                // it appears where the user clicked.
                JPanel panel = panelReference.get();
                Point location = SequenceCanvasMouseController.getMousePointIn(panel);
                menu.show(panel, location.x, location.y);
            }
        };
    }

    /**
     * The chooser starts from this option's color, but the chosen color is applied to each listed
     * option separately. Options where it would equal their other zoomed-in color are left
     * unchanged, and no message is shown.
     */
    private GeneiousAction createSetAllColorAction(final List<ColorsOption> options, final String groupDescription, final ColorType colorTypeToEdit) {
        return new GeneiousAction("Edit " + colorTypeToEdit.description + " color for all " + groupDescription) {
            public void actionPerformed(ActionEvent e) {
                Color newColor = GuiUtilities.getUserSelectedColor(currentValue().getColor(colorTypeToEdit), null, "Choose " + colorTypeToEdit.description + " color for all " + groupDescription);
                if(newColor != null) {
                    for(ColorsOption o : options) {
                        ColorsValue value = o.currentValue();
                        if(value.isAllowedColor(colorTypeToEdit, newColor)) {
                            o.setValue(value.withColor(colorTypeToEdit, newColor));
                        }
                    }
                }
            }
        };
    }

    private GeneiousAction createCopyColorAction(final ColorsOption option, final ColorType colorTypeToCopyFrom, final ColorType colorTypeToCopyTo) {
        return new GeneiousAction("Copy " + colorTypeToCopyFrom.description + " color to " + colorTypeToCopyTo.description + " color") {
            public void actionPerformed(ActionEvent e) {
                if(!copyColor(option, colorTypeToCopyFrom, colorTypeToCopyTo)) {
                    Dialogs.showMessageDialog("Can't copy color because zoomed in text and background colors can't be identical");
                }
            }

        };
    }

    /**
     * Tries every option, even after a failure, and shows one warning at the end if any copy was
     * refused.
     */
    private GeneiousAction createCopyAllColorsAction(final List<ColorsOption> options, final ColorType colorTypeToCopyFrom, final ColorType colorTypeToCopyTo) {
        return new GeneiousAction("Copy all " + colorTypeToCopyFrom.description + " colors to all " + colorTypeToCopyTo.description + " colors") {
            public void actionPerformed(ActionEvent e) {
                boolean warningRequired = false;
                for(ColorsOption o : options) {
                    if(!copyColor(o, colorTypeToCopyFrom, colorTypeToCopyTo)) {
                        warningRequired = true;
                    }
                }
                if(warningRequired) {
                    Dialogs.showMessageDialog("Can't copy one or more colors because zoomed in text and background colors can't be identical");
                }
            }

        };
    }

    /**
     * Works on the given option's value, which is not necessarily this one's. It returns false
     * without changing anything when the copied color would equal the opposite zoomed-in color.
     */
    private boolean copyColor(ColorsOption o, ColorType colorTypeToCopyFrom, ColorType colorTypeToCopyTo) {
        ColorsValue value = o.getValue();
        final Color color = value.getColor(colorTypeToCopyFrom);
        if(value.isAllowedColor(colorTypeToCopyTo, color)) {
            o.setValue(value.withColor(colorTypeToCopyTo, color));
            return true;
        }else {
            return false;
        }
    }

    @Override
    protected ColorsPanel createComponent() {
        return buildPanel();
    }

    @Override
    protected void setValueOnComponent(ColorsPanel component, ColorsValue value) {
        updatePanelColors((ColorsPanel)component, (ColorsValue)value);
    }

    @Override
    public ColorsValue getValueFromString(String valueString) {
        return parseValue(valueString);
    }
}
