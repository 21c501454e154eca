/*
 * Shows two clickable swatches for an annotation: the color of its type, and an override color
 * stored as "#rrggbb" text in a "Color" qualifier. The constructor works out the starting override
 * from one annotation, or from several when they all agree, and reads the type color from the
 * manager. A click opens a color dialog whose result updates only this panel's fields and
 * repaints. Callers then write the result back with updateOverrideColor, or check
 * isOverrideColorSet before calling getColorQualifier. Construction must happen on the Swing
 * thread.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTypeOptions;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel containing two color editing boxes for an annotation: the type color and the override color. The override color is read from the annotation qualifiers.
 */
public class AnnotationColorEditor extends JPanel{
    /**
     * Has three states: null means the selected annotations disagree, so none will be changed. A
     * wrapper holding null means no override, so the qualifier is removed. A wrapper holding a
     * color means that color is stored.
     */
    private ColorWrapper overrideColor = null;
    /**
     * Null hides the type swatch box.
     */
    private Color typeColor = null;
    private final SequenceViewerManager manager;
    private String annotationType;
    /**
     * Built in the constructor before setAnnotationType runs, because that method toggles its
     * visibility.
     */
    private final Box typeBox;

    /**
     * Sets the override color.
     * @param overrideColor the override color.  Can be null
     */
    void setOverrideColor(Color overrideColor){
        // A null color is still wrapped, so isOverrideColorSet becomes true and a later update
        // removes the qualifier.
        this.overrideColor = new ColorWrapper(overrideColor);
    }

    /**
     * Lets "no override" (wrapped null) be stored apart from "mixed" (no wrapper). Two wrappers of
     * null are equal.
     */
    static final class ColorWrapper {
        final Color color;

        ColorWrapper(Color color) {
            this.color = color;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColorWrapper that = (ColorWrapper) o;

            // Compares the colors null-safely: equal when both are null, or when the colors are
            // equal.
            if (color != null ? !color.equals(that.color) : that.color != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Returns 0 for null so that equal wrappers give equal hashes.
            return color != null ? color.hashCode() : 0;
        }
    }


    /**
     * @param annotation the annotation or null if multipleAnnotations is set
     * @param multipleAnnotations a list of annotations if more than 1 is selected or null.
     */
    public AnnotationColorEditor(final SequenceViewerManager manager, final SequenceAnnotationWrapper annotation, List<SequenceAnnotationWrapper> multipleAnnotations, String annotationType) {
        Utils.assertSwingThread();

        this.manager = manager;
        // Must come before setAnnotationType, which calls typeBox.setVisible.
        this.typeBox = Box.createHorizontalBox();
        
        setAnnotationType(annotationType);


        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // Keeps the first annotation's color only if every later one matches. For red, red, blue:
        // wrap(red) is kept, red matches, blue differs, so the field becomes null and the loop
        // stops. An empty list leaves the field null, so nothing will be changed.
        if(multipleAnnotations != null) {
            boolean found = false;
            for(SequenceAnnotationWrapper anAnnotation : multipleAnnotations) {
                Color currentColor = getAnnotationColorFromQualifiers(anAnnotation);
                if(!found) {
                    found = true;
                    overrideColor = new ColorWrapper(currentColor);
                }
                else if(overrideColor != null) {
                    if(!overrideColor.equals(new ColorWrapper(currentColor))) {
                        overrideColor = null;
                        break;
                    }
                }
            }
        }
        else if(annotation != null){
            overrideColor = new ColorWrapper(getAnnotationColorFromQualifiers(annotation));
        }
        else {
            // With no annotation given, the override starts as an empty wrapper and is drawn as a
            // cross.
            overrideColor = new ColorWrapper(null);
        }

        final JLabel typeColorLabel = new JLabel("Type Color:");
        final JPanel typeColorPreview = new AnnotationColorPreview(false);

        final JLabel overrideColorLabel = new JLabel("Override Color:");
        final JPanel overrideColorPreview = new AnnotationColorPreview(true);

        typeBox.add(typeColorLabel);
        typeBox.add(Box.createHorizontalStrut(5));
        typeBox.add(typeColorPreview);
        typeBox.add(Box.createHorizontalStrut(20));
        // The type swatch is shown only when the type has a color.
        typeBox.setVisible(typeColor != null);

        this.add(typeBox);
        this.add(overrideColorLabel);
        this.add(Box.createHorizontalStrut(5));
        this.add(overrideColorPreview);
        this.add(Box.createHorizontalStrut(5));
        // Glue takes up the spare width, so the swatches stay packed at the left.
        this.add(Box.createHorizontalGlue());

        String typeTooltip = "Color of all annotations of this type";
        typeColorLabel.setToolTipText(typeTooltip);
        typeColorPreview.setToolTipText(typeTooltip);
        String overrideTooltip = "Color of this particular annotation (overrides the default color for the annotation type)";
        overrideColorLabel.setToolTipText(overrideTooltip);
        overrideColorPreview.setToolTipText(overrideTooltip);

        typeColorPreview.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click also fires a click with count 2; checking for a count of 1 keeps
                // the dialog from opening twice.
                if(e.getClickCount() == 1) {
                    showEditColorDialog(false);
                }
            }
        });
        overrideColorPreview.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 1) {
                    showEditColorDialog(true);
                }
            }
        });
    }

    public void setAnnotationType(String annotationType) {
        // Does nothing when the type is unchanged, which skips the lookup and the repaint.
        if(GeneralUtilities.safeEquals(annotationType, this.annotationType)) {
            return;
        }
        this.annotationType = annotationType;
        // A null type gives no type color, which hides the type box on the next line.
        typeColor = annotationType == null ? null : manager.annotations.getColorForType(annotationType);
        typeBox.setVisible(typeColor != null);
        repaint();
    }

    /**
     * Takes a Color and retrieves it as hexadecimal number as a String
     * @return the text of the color.
     */
    static String toText(Color color){
        // Writes RGB as two-digit lowercase hex and drops alpha. For example, Color(255,128,0)
        // gives "#ff8000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Parses text of the form #RRGGBB into a color. Returns null if the text does not start with # or cannot be parsed.
     */
    private static Color fromText(String text) {
        // Parses the hex digits after "#". "#ff8000" parses to 0xff8000, which gives
        // Color(255,128,0) with full alpha. Text that is not valid hex prints a stack trace and
        // returns null, and so does text without a leading "#".
        if(text.startsWith("#")) {
            int color = 0;
            try {
                //noinspection MagicNumber
                color = Integer.parseInt(text.substring(1), 16);
            } catch(NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
            return new Color(color);
        }
        return null;
    }

    /**
     * Gets the annotation color from the annotation's qualifiers;
     * @param annotation the annotation
     * @return the override color for this annotation. Null if it is considered the type color
     */
    public static Color getAnnotationColorFromQualifiers(SequenceAnnotationWrapper annotation){
        Color typeColor = null;
        // A missing or empty "Color" value gives null, which means the annotation has no override.
        String colorText = annotation.getQualifierValue("Color");
        if(colorText != null && colorText.length() > 0)
            typeColor = fromText(colorText);
        return typeColor;
    }

    private void showEditColorDialog(boolean forOverride){
        // Falls back to the CDS type when there is no type name or no matching type is found.
        AnnotationType type = getAnnotationType();

        String message = "Edit Single Annotation Color";

        final JPanel preview = AnnotationTypeOptions.createPreviewPanel(manager, type);
        Color suggestion;
        if(forOverride) {
            suggestion = overrideColor == null ? null : overrideColor.color;
        }
        else {
            suggestion = typeColor;
        }
        // When the chosen swatch has no color (mixed, cleared or untyped), the dialog opens on the
        // type's own color.
        if(suggestion == null) {
            suggestion = type.color;
        }

        // The preview panel is built for the annotation's type. The last argument is true only for
        // the override, which presumably lets that dialog offer a clear option.
        Color newColor = GuiUtilities.getUserSelectedColor(suggestion, preview, message, forOverride);

        // A null result leaves both colors unchanged.
        if(newColor != null) {
            // The CLEAR value becomes null. For the override this stores an empty wrapper, so the
            // qualifier will be removed; for the type it sets typeColor to null.
            if(newColor.equals(GuiUtilities.CLEAR)) {
                newColor = null;
            }

            if(forOverride) {
                overrideColor = new ColorWrapper(newColor);
            }
            else {
                typeColor = newColor;
            }
            // Repaints the whole panel so that both swatches redraw from the fields.
            repaint();
        }

    }

    private AnnotationType getAnnotationType() {
        AnnotationType type = null;
        if(annotationType != null) {
            type = manager.annotations.findAnnotationType(annotationType, false);
        }

        if(type == null) {
            type = manager.annotations.getTypeByName(SequenceAnnotation.TYPE_CDS);
        }
        return type;
    }

    /**
     * If an override color is set, stores it as a Color qualifier in the annotation, or removes any Color qualifiers if the override color was cleared.
     * @param annotation the annotation to update.
     */
    public void updateOverrideColor(SequenceAnnotation annotation) {
        // A null override (a mixed selection) leaves the annotation untouched.
        if(overrideColor != null) {
            if(overrideColor.color != null) {
                annotation.setQualifier("Color", toText(overrideColor.color));
            }
            else {
                // Matches are gathered first and removed after the loop, so nothing is removed
                // from the list while it is being iterated.
                List<SequenceAnnotationQualifier> toRemove = new ArrayList<SequenceAnnotationQualifier>();
                //noinspection unchecked
                for (SequenceAnnotationQualifier qualifier : (List<SequenceAnnotationQualifier>)annotation.getQualifiers()) {
                    // Every qualifier named exactly "Color" is removed, including duplicates.
                    if(qualifier.getName().equals("Color")) {
                        toRemove.add(qualifier);
                    }
                }
                for (SequenceAnnotationQualifier qualifier : toRemove) {
                    annotation.removeQualifier(qualifier);
                }
            }
        }
    }

    public boolean isOverrideColorSet() {
        return overrideColor != null;
    }
    
    /**
     * @return An override color qualifier.  Can be null if no color is set for this annotation.
     * @see #isOverrideColorSet() 
     */
    public SequenceAnnotationQualifier getColorQualifier(){
        // Callers must check isOverrideColorSet first. A mixed selection has no single qualifier
        // to return.
        if(!isOverrideColorSet()) {
            throw new IllegalStateException("Should not get color qualifier when isOverrideColorSet == false");
        }
        else if(overrideColor.color == null) {
            // Null here means no override, as opposed to the mixed state rejected above.
            return null;
        }

        return new SequenceAnnotationQualifier("Color", toText(overrideColor.color));
    }

    public Color getTypeColor() {
        return(typeColor);
    }

    private class AnnotationColorPreview extends JPanel {
        private final boolean forOverride;
        public AnnotationColorPreview(boolean forOverride){
            this.forOverride = forOverride;
            this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        public void paint(Graphics graphics){
            // The override swatch reads the wrapped color, or null when the state is mixed. The
            // type swatch reads typeColor.
            Color color = forOverride ? overrideColor == null ? null : overrideColor.color : typeColor;
            if(color != null){
                graphics.setColor(color);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                // A darker one-pixel border keeps pale colors visible against the background.
                graphics.setColor(color.darker());
                graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
            else
            {
                // No color: draw a white box with a grey cross
                graphics.setColor(Color.white);
                // Both the mixed state and the no-color state are drawn as a white box with a grey
                // cross.
                graphics.fillRect(0, 0, getWidth(), getHeight());

                ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                graphics.setColor(Color.gray);
                graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                // Draws the two diagonals from corner to corner inside the border.
                graphics.drawLine(0, 0, getWidth(), getHeight() - 1);
                graphics.drawLine(0, getHeight() - 1, getWidth(), 0);
            }
        }

        public Dimension getPreferredSize(){
            // Fixed swatch size in pixels.
            return new Dimension(30, 17);
        }

        public Dimension getMaximumSize(){
            // Capping the maximum at the preferred size stops BoxLayout from stretching the
            // swatch.
            return getPreferredSize();
        }
    }
}
