/*
 * Holds one annotation type's display settings (color, visibility, enabled, shown, locked,
 * selectable) and running counts of its annotations, split by qualifier or counted as unnamed.
 * Color and shown state persist in preferences. Color is stored in a static node as a packed RGB
 * int under "color_" plus the lowercased name, and the node is fetched again whenever the
 * preferences root changes. Shown state is stored in the highlight preferences under the type
 * name. Search keys collect aliases and added keys, skipping duplicates and keys starting with
 * ".hidden_".
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.FilePreferencesFactory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

/**
 * Describes a type that an annotation can have.
 * Also describes various display preferences for this annotation type, such as color, shown, selectable etc.
 */
public class AnnotationType {

    /**
     * The name of this type
     */
    public final String name;

    /**
     * The name of this type, with "trimmed" mapped to "_trimmed".
     */
    public final String keyName;

    /**
     * The bracket type used when building the nice name of this type.
     */
    public String bracketType;

    /**
     * The color in which this annotation type is drawn
     */
    public Color color;

    /**
     * The default color for this annotation type
     */
    public Color defaultColor;

    public boolean visible;

    public final boolean defaultVisible;

    /**
     * The total number of annotations of this type
     */
    public int count;

    public int positionSum;

    public int tally;

    public int total;
    int unnamedCount;

    final Map<String, Integer> countsByQualifier = new HashMap<String, Integer>();

    private boolean enabled;
    public boolean initiallyEnabled;

    boolean shown;
    private boolean locked;

    public boolean pinned;

    private boolean active = true;
    private boolean selectable = false;

    private List<String> aliases = new ArrayList<String>();
    private List<String> searchKeys = new ArrayList<String>();

    public GeneiousAction primaryAction;
    public GeneiousAction secondaryAction;
    public final boolean invisible;

    /**
     * Static node shared by every instance; the listener below replaces it, so later reads and
     * writes follow the current root.
     */
    private static Preferences prefs = userPrefs();

    private static Preferences userPrefs() {
        return Preferences.userNodeForPackage(AnnotationType.class).node("annotationTypes");
    }

    static {
        FilePreferencesFactory.addPreferencesRootChangedListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                prefs = userPrefs();
            }
        });
    }

    /**
     * Falls back to defaultColor's RGB when no value is stored; new Color(int) ignores alpha, so
     * the loaded color is always opaque.
     */
    public static Color loadColor(String template, Color defaultColor) {
        return new Color(prefs.getInt(colorKey(template), defaultColor.getRGB()));
    }

    private static void storeColor(String typeName, Color value) {
        prefs.putInt(colorKey(typeName), value.getRGB());
    }

    /**
     * Lowercasing lets "CDS" and "cds" share one stored color.
     */
    private static String colorKey(String typeName) {
        return "color_" + typeName.toLowerCase();
    }

    /**
     * @param type the key to retrieve the count for, or null for the count of annotations without a key.
     * @return the count recorded for {@code type}, or 0 if there is none
     */
    public int countOf(String type) {
        // A null key reads unnamedCount; an unknown qualifier yields 0, not null.
        if(type == null) {
            return unnamedCount;
        }
        Integer integer = countsByQualifier.get(type);
        return integer != null ? integer : 0;
    }

    /**
     * Adds offset to count, positionSum and unnamedCount and reports it to addAdjustment;
     * per-qualifier counts are left unchanged.
     */
    public void shiftBy(SequenceViewerManager context, int offset) {
        this.count += offset;
        this.positionSum += offset;
        this.unnamedCount += offset;
        context.annotations.addAdjustment(offset);
    }

    void addCount(String qualifier, int value, String bracketType) {
        // bracketType is taken only from the first positive addition while count is still 0, so
        // later calls with another bracket type leave it as it is.
        if (count == 0 && value > 0 && bracketType != null) {
            this.bracketType = bracketType;
        }
        count += value;
        // Qualified counts accumulate in the map; for example, addCount("gene", 2, b) twice gives
        // countOf("gene") = 4 and adds 4 to count.
        if (qualifier != null) {
            Integer oldValue = countsByQualifier.get(qualifier);
            if (oldValue == null) {
                oldValue = 0;
            }
            Integer newValue = oldValue + value;
            countsByQualifier.put(qualifier, newValue);
        } else {
            unnamedCount += value;
        }
    }

    public AnnotationType(String name, String type, Color color, boolean visible, boolean enabled, boolean locked) {
        this.name = name;
        this.keyName = name.equals("trimmed") ? "_trimmed" : name;
        bracketType = type;
        defaultColor = color;
        // The stored color may differ from the argument; defaultColor keeps the argument for
        // resetting.
        this.color = loadColor(name, color);
        defaultVisible = visible;
        this.visible = visible;
        this.enabled = enabled;
        this.initiallyEnabled = enabled;
        // Uses the saved shown flag, falling back to defaultVisible when none is saved.
        shown = SequenceViewerAnnotations.getHighlightPreferences().getBoolean(name, isDefaultVisible());
        this.locked = locked;
        // pinned starts equal to locked but is a separate public field, and setLocked does not
        // change it.
        this.pinned = locked;
        searchKeys.addAll(aliases);
        for(String alias : aliases) {
            addSearchKey(alias);
        }
        invisible = SequenceAnnotation.isInvisibleAnnotationType(name);
    }

    boolean isDefaultVisible() {
        return defaultVisible;
    }

    public void addSearchKey(String key) {
        // Exact-case duplicates and keys with the ".hidden_" prefix are not added.
        if (!searchKeys.contains(key) && !key.startsWith(".hidden_")) {
            searchKeys.add(key);
        }
    }

    public String toString() {
        return name;
    }

    public void setEnabled(boolean doEnable) {
        this.enabled = doEnable;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setShown(boolean isShown) {
        this.shown = isShown;
        // Persists immediately, so the next instance created for this name starts with the same
        // shown state.
        SequenceViewerAnnotations.getHighlightPreferences().putBoolean(name, isShown);
    }

    public boolean getShown() {
        return shown;
    }

    public void setColor(Color value) {
        color = value;
        // Persists immediately under the lowercased-name key read by loadColor.
        storeColor(name, value);
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean doLock) {
        locked = doLock;
    }

    /**
     * Replaces the aliases, but search keys only grow: keys from earlier aliases stay searchable.
     */
    public void setAliases(List<String> aliases) {
        this.aliases.clear();
        this.aliases.addAll(aliases);
        for(String alias : aliases) {
            addSearchKey(alias);
        }
    }

    public List<String> getSearchKeys() {
        // Returns the internal list itself, so changes made by callers alter this type's search
        // keys.
        return searchKeys;
    }

    public boolean hasAlias(String name) {
        return aliases.contains(name);
    }

    public List<String> getAliases() {
        return this.aliases;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public String getNiceName() {
        // Depends on bracketType, which addCount may have set from the first counted annotation.
        return AnnotationTypeDefault.getNiceNameWithBracketType(bracketType, name);
    }
}
