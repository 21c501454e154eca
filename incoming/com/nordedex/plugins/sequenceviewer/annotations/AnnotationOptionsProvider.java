package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An annotation type shown in the viewer, with its display settings and the counts of its
 * annotations.
 */
public class AnnotationOptionsProvider extends AnnotationType {
    /** The type name as found on the annotations. */
    public final String type;
    /** The name shown for the type. */
    public String niceName;
    public boolean labelsOn;
    private final boolean aboveVisible;
    /** Whether residues covered by annotations of this type are highlighted. */
    public boolean highlightResidues;
    /** Whether annotations of this type are left out of the viewer's annotation totals. */
    public boolean uncounted;
    /** Annotations of this type excluded from display, hidden by the filter, or hidden in tracks. */
    public int excludedCount;
    public int filteredCount;
    public int hiddenOnTrackCount;
    /** Annotations of this type that are on tracks. */
    public int trackCount;
    /** Count of annotations of this type per group. */
    public final Map<String, Integer> groupCounts = new HashMap<String, Integer>();
    private final Set<String> qualifiers = new LinkedHashSet<String>();

    public AnnotationOptionsProvider(String type, String niceName, Color color, boolean visible, boolean labelsOn, boolean aboveVisible) {
        super(type, null, color, visible, true, false);
        this.type = type;
        this.niceName = niceName;
        this.labelsOn = labelsOn;
        this.aboveVisible = aboveVisible;
        this.uncounted = "trimmed".equals(type);
        this.highlightResidues = defaultHighlightResidues();
    }

    /** @return the colour saved for the type, or the default if none was saved */
    public static Color getColor(String type, Color defaultColor) {
        return loadColor(type, defaultColor);
    }

    /** @return whether the type's residues are highlighted unless the user changed it */
    public boolean defaultHighlightResidues() {
        return defaultVisible;
    }

    public boolean isShownAbove() {
        return aboveVisible;
    }

    /**
     * Changes the count of annotations of this type.
     *
     * @param group     the group of the annotations counted, or null
     * @param niceName  a new display name, or null to keep it
     */
    public void adjustCount(String group, int adjustment, String niceName) {
        count += adjustment;
        if (group != null) {
            groupCounts.merge(group, adjustment, Integer::sum);
        }
        if (niceName != null) {
            this.niceName = niceName;
        }
    }

    /** Records a qualifier name found on annotations of this type. */
    public void addQualifier(String qualifier) {
        qualifiers.add(qualifier);
    }

    /** @return the qualifier names found on annotations of this type, in the order found */
    public Set<String> getQualifiers() {
        return qualifiers;
    }
}
