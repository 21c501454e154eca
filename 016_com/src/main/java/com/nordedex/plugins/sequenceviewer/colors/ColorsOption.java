/*
 * Keeps one editable colour setting as a ColorTriple of zoomed-in background, zoomed-in text and
 * zoomed-out colour, and shows it as two clickable swatches. Clicking a swatch opens a colour
 * chooser and stores a new triple through setValue. Right-clicking opens a menu of combined edits,
 * bulk edits and copies; the bulk entries act on the option lists passed to
 * setOtherOptionsForEditingTogether and appear only after that call. ColorTriple never lets text
 * and background match, and each edit path checks this first, either with a dialog or by skipping
 * the option. Values are saved and restored as text through toString and parse.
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

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * A special Option that is used for choosing colors
 *
 */
public class ColorsOption extends Options.Option<ColorsOption.ColorTriple, ColorsOption.ColorsPanel> {

    /**
     * Peer options edited together by the bulk menu entries; while allOptions is null those
     * entries are left out of the menu.
     */
    private List<ColorsOption> allOptions;
    private List<ColorsOption> ambiguityOptions;

    public ColorsOption(String name, String label, ColorTriple defaultColor) {
        super(name, label, defaultColor);
        setDescription(label);
    }

    public void setOtherOptionsForEditingTogether(List<ColorsOption> allOptions, List<ColorsOption> ambiguityOptions) {
        this.allOptions = allOptions;
        this.ambiguityOptions = ambiguityOptions;
    }

    /**
     * Holds the two swatch labels so setValueOnComponent can recolour them: the zoomedIn label
     * shows text on background, the zoomedOut label only a fill.
     */
    public static class ColorsPanel extends JPanel {
        private JLabel zoomedIn;
        private JLabel zoomedOut;

        private ColorsPanel(JLabel zoomedIn, JLabel zoomedOut) {
            super(new BorderLayout(3, 0));
            this.zoomedIn = zoomedIn;
            this.zoomedOut = zoomedOut;
        }
    }

    /**
     * Picks one of the three colours of a triple; description is spliced into menu labels and
     * chooser titles.
     */
    private static enum ColorType {
        Foreground("text"),
        Background("background"),
        ZoomedOut("zoomed out");

        public final String description;

        private ColorType(String description) {
            this.description = description;
        }
    }

    /**
     * Value held by the option: the withX methods return new triples rather than changing this
     * one, so the constructor's checks run on every change.
     */
    public static class ColorTriple {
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
         * Reads the colour named by colorType; a null colorType falls through to a
         * NullPointerException.
         */
        public Color getColor(ColorType colorType) {
            if(colorType == ColorType.Foreground) {
                return getForeground();
            }else if(colorType == ColorType.Background) {
                return getBackground();
            }else if(colorType == ColorType.ZoomedOut) {
                return getZoomedOut();
            } else {
                throw new NullPointerException();
            }
        }

        public static final ColorTriple DEFAULT = new ColorTriple(Color.WHITE, Color.BLACK, Color.BLACK);

        private Color background;
        private Color foreground;
        private Color zoomedOut;

        /**
         * Null colours become a white background, black text and black zoomed-out colour; a
         * background equal to the text colour throws, so callers test with isAllowedColor or
         * isValid first.
         */
        public ColorTriple(Color background, Color foreground, Color zoomedOut) {
            if(background == null) {
                background = Color.WHITE;
            }
            if(foreground == null) {
                foreground = Color.BLACK;
            }
            if(zoomedOut == null) {
                zoomedOut = Color.BLACK;
            }

            this.background = background;
            this.foreground = foreground;
            if(foreground.equals(background)) {
                throw new IllegalStateException("Can't have identical background and foreground colors ("+foreground+","+background+")");
            }
            this.zoomedOut = zoomedOut;
        }

        @Override
        public String toString() {
            // Serialises as three r,g,b groups split by semicolons, dropping alpha; DEFAULT
            // becomes 255,255,255;0,0,0;0,0,0.
            return colorToString(background)+";"+colorToString(foreground)+";"+colorToString(zoomedOut);
        }

        /**
         * Reverses toString: a string with fewer than two semicolons yields DEFAULT, and the
         * second semicolon is searched for from two characters past the first. For
         * 255,255,255;0,0,0;0,0,0 the semicolons are found at 11 and 17. Each group that cannot be
         * read becomes black, so a string whose first two groups both end up black reaches the
         * constructor with equal colours and throws IllegalStateException.
         */
        public static ColorTriple parse(String string) {
            int firstSemiColon = string.indexOf(';');
            if(firstSemiColon < 0) {
                return DEFAULT;
            }
            int secondSemiColon = string.indexOf(';', firstSemiColon + 2);
            if(secondSemiColon < 0) {
                return DEFAULT;
            }
            return new ColorTriple(
                    parseColor(string.substring(0,firstSemiColon)),
                    parseColor(string.substring(firstSemiColon+1, secondSemiColon)),
                    parseColor(string.substring(secondSemiColon+1)));
        }

        private static String colorToString(Color color) {
            return color.getRed()+","+color.getGreen()+","+color.getBlue();
        }

        /**
         * Reads r,g,b; a missing comma or a non-integer part returns black, while values outside 0
         * to 255 make the Color constructor throw IllegalArgumentException, which is not caught
         * here. For 0,128,255 the commas are at 1 and 5.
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
                return new Color(
                        Integer.parseInt(string.substring(0,firstComma)),
                        Integer.parseInt(string.substring(firstComma+1, secondComma)),
                        Integer.parseInt(string.substring(secondComma+1)));
            } catch (NumberFormatException e) {
                return Color.BLACK;
            }
        }

        public ColorTriple withBackground(Color background) {
            return new ColorTriple(background, getForeground(), getZoomedOut());
        }

        public ColorTriple withForeground(Color foreground) {
            return new ColorTriple(getBackground(), foreground, getZoomedOut());
        }

        public ColorTriple withZoomedOut(Color zoomedOut) {
            return new ColorTriple(getBackground(), getForeground(), zoomedOut);
        }

        /**
         * Dispatches to the matching withX method, so the text and background rule still applies
         * to the result.
         */
        public ColorTriple withColor(ColorType whichColor, Color color) {
            if(whichColor == ColorType.Foreground) {
                return withForeground(color);
            }else if(whichColor == ColorType.Background) {
                return withBackground(color);
            }else if(whichColor == ColorType.ZoomedOut) {
                return withZoomedOut(color);
            } else {
                throw new NullPointerException();
            }
        }

        /**
         * Lets callers test a change without triggering the constructor's exception: only a
         * background equal to the current text colour, or text equal to the current background, is
         * refused; any zoomed-out colour is allowed.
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

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColorTriple that = (ColorTriple) o;

            if (background != null ? !background.equals(that.background) : that.background != null) return false;
            if (foreground != null ? !foreground.equals(that.foreground) : that.foreground != null) return false;
            if (zoomedOut != null ? !zoomedOut.equals(that.zoomedOut) : that.zoomedOut != null) return false;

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

    @Override
    public ColorTriple getValueFromString(String value) {
        return ColorTriple.parse(value);
    }

    /**
     * Mirrors the triple onto the two swatches, reading the triple's private fields directly,
     * which the enclosing class may do.
     */
    protected void setValueOnComponent(ColorsPanel jPanel, ColorTriple color) {
        jPanel.zoomedOut.setBackground(color.zoomedOut);
        jPanel.zoomedIn.setBackground(color.background);
        jPanel.zoomedIn.setForeground(color.foreground);
    }

    private ColorTriple getColors() {
        return (ColorTriple)getValue();
    }

    /**
     * Guards the direct-edit paths: a null chooser result is refused quietly and a colour equal to
     * the opposite zoomed-in colour is refused with a message, so setValue never receives a triple
     * that would throw.
     */
    private static boolean isValid(Color color, Color colorToAvoid) {
        if(color == null) {
            return false;
        }
        if(color.equals(colorToAvoid)) {
            Dialogs.showMessageDialog("You cannot set identical foreground and background colors.");
            return false;
        }
        return true;
    }

    @Override
    protected ColorsPanel createComponent() {
        // Each editor reads the current value when it runs, not when it is created, so it always
        // starts from the latest triple.
        Runnable editForeground = new Runnable() {
            public void run() {
                final ColorTriple colors = getColors();
                Color newColor = GuiUtilities.getUserSelectedColor(colors.getForeground(), null, "Choose text color");
                if(isValid(newColor, colors.getBackground())) {
                    setValue(colors.withForeground(newColor));
                }
            }
        };
        Runnable editBackground = new Runnable() {
            public void run() {
                final ColorTriple colors = getColors();
                Color newColor = GuiUtilities.getUserSelectedColor(colors.getBackground(), null, "Choose background color");
                if(isValid(newColor, colors.getForeground())) {
                    setValue(colors.withBackground(newColor));
                }
            }
        };
        Runnable editZoomedOut = new Runnable() {
            public void run() {
                final ColorTriple colors = getColors();
                Color newColor = GuiUtilities.getUserSelectedColor(colors.getZoomedOut(), null, "Choose zoomed out color");
                if(newColor != null) {
                    setValue(colors.withZoomedOut(newColor));
                }
            }
        };

        // The right-click actions need the panel to place their popup but are built before it
        // exists; the holder is filled as soon as the panel is made, before any click can run
        // them.
        AtomicReference<JPanel> componentHolder = new AtomicReference<JPanel>(null);

        Runnable rightClickForeground = createRightClickAction(componentHolder, ColorType.Foreground);
        Runnable rightClickBackground = createRightClickAction(componentHolder, ColorType.Background);
        Runnable rightClickZoomedOut = createRightClickAction(componentHolder, ColorType.ZoomedOut);

        // The zoomed-out swatch gets the same editor and right-click action for both of its slots,
        // so either part of it edits the zoomed-out colour.
        ColorsOptionPanel zoomedIn = new ColorsOptionPanel(getLabel(), true, editBackground, editForeground, rightClickBackground, rightClickForeground);
        ColorsOptionPanel zoomedOut = new ColorsOptionPanel("  ", false, editZoomedOut, editZoomedOut, rightClickZoomedOut, rightClickZoomedOut);
        ColorsPanel panel = new ColorsPanel(zoomedIn, zoomedOut);
        componentHolder.set(panel);
        panel.setBorder(new EmptyBorder(1,1,1,1));
        JPanel subPanel = new JPanel(new BorderLayout(3,0));
        zoomedIn.setToolTipText(getDescription()+" (text and background colors when zoomed in)");
        zoomedOut.setToolTipText(getDescription()+" (color when zoomed out)");
        subPanel.add(zoomedOut, BorderLayout.WEST);
        subPanel.add(zoomedIn, BorderLayout.EAST);
        panel.add(subPanel, BorderLayout.WEST);
        return panel;
    }

    /**
     * Builds the popup for one swatch: two combined edits, bulk edits over the peer lists when
     * they are set, copy entries chosen by which colour was clicked, then shows it at the point
     * SequenceCanvasMouseController.pointRelativeTo gives for the panel.
     */
    private Runnable createRightClickAction(final AtomicReference<JPanel> panelReference, final ColorType whichColor) {
        return new Runnable() {
            public void run() {
                JPopupMenu menu = new GPopupMenu();

                menu.add(new GeneiousAction("Edit zoomed in background and zoomed out colors") {
                    public void actionPerformed(ActionEvent e) {
                        final ColorTriple colors = getColors();
                        Color newColor = GuiUtilities.getUserSelectedColor(colors.getBackground(), null, "Choose background and zoomed out colors");
                        if(isValid(newColor, colors.getForeground())) {
                            // Checked only against the text colour, since the zoomed-out colour
                            // has no restriction; once this check passes, setting both at once
                            // cannot throw.
                            setValue(colors.withBackground(newColor).withZoomedOut(newColor));
                        }
                    }
                });
                menu.add(new GeneiousAction("Edit zoomed in text and zoomed out colors") {
                    public void actionPerformed(ActionEvent e) {
                        final ColorTriple colors = getColors();
                        Color newColor = GuiUtilities.getUserSelectedColor(colors.getForeground(), null, "Choose text and zoomed out colors");
                        if(isValid(newColor, colors.getBackground())) {
                            setValue(colors.withForeground(newColor).withZoomedOut(newColor));
                        }
                    }
                });

                if(allOptions != null) {
                    menu.addSeparator();
                    menu.add(createEditMultipleAction(allOptions, "characters", whichColor));
                    menu.add(createEditMultipleAction(ambiguityOptions, "ambiguities", whichColor));
                }
                

                menu.addSeparator();
                // For the zoomed-out swatch the copies pull background or text into zoomed-out;
                // for the others they push zoomed-out into the clicked colour, for example "Copy
                // zoomed out color to text color".
                if(whichColor == ColorType.ZoomedOut) {
                    menu.add(createCopyColorAction(ColorsOption.this, ColorType.Background, ColorType.ZoomedOut));
                    menu.add(createCopyColorAction(ColorsOption.this, ColorType.Foreground, ColorType.ZoomedOut));
                } else {
                    menu.add(createCopyColorAction(ColorsOption.this, ColorType.ZoomedOut, whichColor));
                }

                if(allOptions != null) {
                    menu.addSeparator();
                    if(whichColor == ColorType.ZoomedOut) {
                        menu.add(createCopyColorsAction(allOptions, ColorType.Background, ColorType.ZoomedOut));
                        menu.add(createCopyColorsAction(allOptions, ColorType.Foreground, ColorType.ZoomedOut));
                    } else {
                        menu.add(createCopyColorsAction(allOptions, ColorType.ZoomedOut, whichColor));
                    }
                }

                JPanel panel = panelReference.get();
                Point p = SequenceCanvasMouseController.pointRelativeTo(panel);
                menu.show(panel,p.x, p.y);
            }
        };
    }

    /**
     * Starts the chooser from this option's colour and applies the choice to each listed option in
     * turn; options where it would match their opposite zoomed-in colour are skipped without
     * notice. Choosing white text for all characters, say, leaves any option with a white
     * background unchanged.
     */
    private GeneiousAction createEditMultipleAction(final List<ColorsOption> options, final String description, final ColorType whichColor) {
        return new GeneiousAction("Edit "+whichColor.description+" color for all "+description) {
            public void actionPerformed(ActionEvent e) {
                final ColorTriple colorTriple = getColors();
                Color chosen = GuiUtilities.getUserSelectedColor(colorTriple.getColor(whichColor), null, "Choose "+ whichColor.description+" color for all "+ description);
                if(chosen != null) {
                    for (ColorsOption option : options) {
                        ColorTriple option1Colors = option.getColors();
                        if(option1Colors.isAllowedColor(whichColor, chosen)) {
                            option.setValue(option1Colors.withColor(whichColor, chosen));
                        }
                    }
                }
            }
        };
    }

    private GeneiousAction createCopyColorAction(final ColorsOption option, final ColorType sourceColorType, final ColorType targetColorType) {
        return new GeneiousAction("Copy "+sourceColorType.description+" color to "+targetColorType.description+" color") {
            public void actionPerformed(ActionEvent e) {
                boolean success = copyColor(option, sourceColorType, targetColorType);
                if(!success) {
                    Dialogs.showMessageDialog("Can't copy color because zoomed in text and background colors can't be identical");
                }
            }
        };
    }

    /**
     * Copies within each option separately rather than from this one, continues past failures, and
     * reports them all in a single message at the end.
     */
    private GeneiousAction createCopyColorsAction(final List<ColorsOption> options, final ColorType sourceColorType, final ColorType targetColorType) {
        return new GeneiousAction("Copy all "+sourceColorType.description+" colors to all "+targetColorType.description+" colors") {
            public void actionPerformed(ActionEvent e) {
                boolean oneOrMoreFailed = false;
                 for (ColorsOption option : options) {
                     boolean success = copyColor(option, sourceColorType, targetColorType);
                     if(!success) {
                         oneOrMoreFailed = true;
                     }
                 }
                if(oneOrMoreFailed) {
                    Dialogs.showMessageDialog("Can't copy one or more colors because zoomed in text and background colors can't be identical");
                }
            }
        };
    }

    /**
     * Works on any option's value, not only this one's. Returns false without changing anything
     * when the copy would make text equal background, for example copying a black zoomed-out
     * colour into the background of an option with black text.
     */
    private boolean copyColor(ColorsOption option, ColorType sourceColorType, ColorType targetColorType) {
        ColorTriple op1Colors = (ColorTriple)option.getValue();
        Color toSet = op1Colors.getColor(sourceColorType);
        if(!op1Colors.isAllowedColor(targetColorType, toSet)) {
            return false;
        }
        option.setValue(op1Colors.withColor(targetColorType, toSet));
        return true;
    }
}
