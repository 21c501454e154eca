/*
 * Owns the colour schemes a sequence viewer can offer and tracks the one in use. The constructor
 * builds the list for protein or nucleotide views, picks a starting scheme and restores a saved
 * choice from user preferences. setScheme then caches per-character colour tables. For
 * sequence-dependent schemes it hands a snapshot of the sequences to ColorCalculationTask on a
 * single background thread. progressListener is shared between that path and the event thread.
 * While it is set the per-position colour getters return null, and the task clears it, fires
 * change listeners and repaints when it finishes.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.sequenceviewer.ProVersionChecker;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.SequenceType;
import jebl.util.BasicProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public final class ColorSchemeManager {

    final SequenceViewer2 viewer;
    private boolean proteinScheme;

    //main public methods
    public ColorSchemeManager(SequenceViewer2 parent, boolean isProtein, List<ColorScheme> moreSchemes, boolean alignmentView, boolean showPositionQualitySchemes, boolean rawSequencesOnly) {
        // Builds the scheme list in display order, starting with a uniform black scheme and the
        // caller's extra schemes, then settles the starting scheme and restores the last saved
        // choice for this kind of view.
        this.viewer = parent;
        this.proteinScheme = isProtein;

        ColorScheme defaultColorScheme = new UniformColorScheme(Color.BLACK, "Default");
        schemes.add(defaultColorScheme);
        for (ColorScheme moreScheme : moreSchemes) {
            schemes.add(moreScheme);
        }

        ColorScheme initialScheme;
        if (isProtein) {
            ColorScheme allResidues = new Background1ProteinColorScheme();
            ColorScheme individualResidues = new Foreground1ProteinColorScheme();
            // defaultScheme is what fillColors uses for the lookup maps when the chosen scheme is
            // not sequence-independent.
            this.defaultScheme = individualResidues;
            // Alignment views start on the whole-residue background scheme, other views on the
            // per-residue foreground one.
            initialScheme = alignmentView ? allResidues : individualResidues;
            schemes.add(individualResidues);
            schemes.add(new RasMolForegroundColorScheme());

            schemes.add(allResidues);
            schemes.add(new HydrophobicityColorScheme(false));
            schemes.add(new PolarityColorScheme());
            schemes.add(new RasMolBackgroundColorScheme());
            
            schemes.add(new ClustalProteinColorScheme());
            schemes.add(new MacCladeProteinColorScheme());
            this.initialScheme = initialScheme;
        } else {
            ColorScheme allResidues = new Background1NucleotideColorScheme();
            ColorScheme individualResidues = new Foreground1NucleotideColorScheme(defaultColorScheme);
            this.defaultScheme = individualResidues;
            initialScheme = alignmentView ? allResidues :individualResidues;
            this.initialScheme = initialScheme;

            schemes.add(individualResidues);
            schemes.add(new Foreground1NucleotideColorScheme(new Background1NucleotideColorScheme()));
            schemes.add(allResidues);
            schemes.add(new SequencherForegroundColorScheme());
            schemes.add(new Background2NucleotideColorScheme());
            
            schemes.add(new ClustalDnaColorScheme());
            schemes.add(new MacCladeColorScheme());
            schemes.add(new NucleotideAtGcScheme());
            schemes.add(new PurinePyrimidineColorScheme());

            // At this point initialScheme holds the nucleotide starting scheme, which the
            // translation scheme uses for its plain per-character lookups.
            schemes.add(new TranslationColorScheme(viewer, initialScheme));
        }
        // The similarity scheme appears only in alignment views that are not raw sequences, and
        // becomes the starting scheme only for proteins and only when it reports itself enabled.
        if(alignmentView && !rawSequencesOnly) {
            SimilarityColorScheme similarityColorScheme = new SimilarityColorScheme(!isProtein, showPositionQualitySchemes);
            schemes.add(similarityColorScheme);
            if (similarityColorScheme.isEnabled() && isProtein) {
                initialScheme = similarityColorScheme;
            }
        }

        assert initialScheme.isEnabled();

        // An enabled first caller-supplied scheme outranks every built-in choice as the starting
        // scheme.
        if (moreSchemes.size() > 0 && moreSchemes.get(0).isEnabled()) {
            initialScheme = moreSchemes.get(0);
        }

        assert  initialScheme.isEnabled();

        // The key keeps saved choices apart by residue type, view kind, extra schemes and edition.
        // A nucleotide alignment that is not a contig, with no extra schemes and no Pro edition,
        // gives colorScheme_nucleotide__alignment, with two underscores since both pieces add one.
        // A Pro protein contig gives colorScheme_protein_contig_Pro.
        String defaultSchemeKey = "colorScheme";
        if (isProtein) {
            defaultSchemeKey += "_protein";
        } else {
            defaultSchemeKey += "_nucleotide_";
        }
        if (alignmentView) {
            if(viewer.isContig()) {
                defaultSchemeKey += "_contig";
            } else {
                defaultSchemeKey += "_alignment";
            }
        }
        for (ColorScheme moreScheme : moreSchemes) {
            defaultSchemeKey += "_" + moreScheme.getDescription();
        }
        if(ProVersionChecker.isProVersion()) {
            defaultSchemeKey += "_Pro";
        }

        String prefernceScheme = preferences.get(defaultSchemeKey, "");

        ColorScheme schemeToSet = initialScheme;
        // When several schemes share the stored description the last one in the list wins; when
        // none matches, initialScheme is kept.
        for (ColorScheme scheme : schemes) {
            if (scheme.getDescription().equals(prefernceScheme)) {
                schemeToSet = scheme; //but do not break in case we find a more relevant colorScheme due to multiple schemes with the same description
            }
        }

        // Stored before setScheme runs, since any later setScheme call with save set writes under
        // this key.
        this.preferenceKey = defaultSchemeKey;

        // In case a color scheme has been disabled, revert to the initial scheme.
        if(!schemeToSet.isEnabled()) {
            schemeToSet = initialScheme;
        }
        // save is false, so restoring a choice does not write it back.
        setScheme(schemeToSet, false);
    }

    /**
     * Set while a background calculation is pending; it is written by recalculateColors and
     * dispose and cleared on the event thread by ColorCalculationTask.
     */
    BasicProgressListener progressListener = null;

    /**
     * Cancels any calculation still in flight and, for a sequence-dependent scheme, starts a new
     * one. Listeners are fired once the new listener is installed, so they see isCalculating as
     * true, and once more at the end. For other schemes the progress listener stays null and only
     * the final fire and repaint happen.
     */
    public void recalculateColors() {
        if (progressListener != null) {
            progressListener.cancel();
            progressListener = null;
        }

        if (sequenceScheme != null) {
            progressListener = new BasicProgressListener();
            listenerManager.fire();
            final BasicProgressListener listener = progressListener;
            final SequenceDependentColorScheme scheme = sequenceScheme;
            // Each sequence is copied into an immutable snapshot, so the background thread reads
            // only the snapshots and not the live document.
            ArrayList<SequenceCharSequence> arrayList = new ArrayList<SequenceCharSequence>(viewer.sequenceCount());
            final SequenceType sequenceType = viewer.getSequenceType();
            for (int i = 0; i < viewer.sequenceCount(); i++) {
                arrayList.add(SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(viewer.document.getCharSequence(i))));
            }
            ColorCalculationTask task = new ColorCalculationTask(this, listener, arrayList, scheme, sequenceType);
            // The executor has one thread, so tasks run one at a time in submission order, and a
            // superseded task that has not yet started returns at once on its cancelled listener.
            calculationExecutor.execute(task);
        }
        listenerManager.fire();

        viewer.refresh();
    }

    /**
     * After shutdown the executor rejects new tasks, so no sequence-dependent scheme may be set or
     * recalculated once this has run.
     */
    public void dispose() {
        if(progressListener != null) {
            progressListener.cancel();
            progressListener = null;
        }
        calculationExecutor.shutdown();
    }

    //schemes to choose from (with descriptions)
    private List<ColorScheme> schemes = new ArrayList<ColorScheme>();

    /**
     * Returns the schemes as a new array, in the order the constructor added them.
     */
    public ColorScheme[] getSchemes() {
        return schemes.toArray(new ColorScheme[0]);
    }

    //caching and data storing methods
    private Preferences preferences = Preferences.userNodeForPackage(getClass());
    private String preferenceKey;
    public boolean isProteinScheme() {
        return proteinScheme;
    }

    /**
     * Tables are indexed directly by character code 0 to 126, and the getters below index them
     * with the character itself, so characters passed in must stay below 127.
     */
    private Color[] foregroundColors = new Color[127];
    private Color[] backgroundColors = new Color[127];
    private Color[] zoomedOutColors = new Color[127];

    private String schemeName;

    /**
     * Makes scheme current and optionally saves its description under preferenceKey. It moves the
     * options change listener from the old scheme's options to the new one's and records whether
     * the scheme needs per-position colouring. It then refills the three per-character tables and
     * maps and restarts the calculation. Callers must pass an enabled scheme.
     */
    public void setScheme(ColorScheme scheme, boolean save) {
        assert scheme.isEnabled();
        if(save) {
            preferences.put(preferenceKey, scheme.getDescription());
        }
        schemeName = scheme.getDescription();
        currentScheme = scheme;
        if(options != null) {
            options.removeChangeListener(schemeChangeListener);
        }
        options = currentScheme.getOptions();
        if(options != null) {
            options.restorePreferences();
            options.addChangeListener(schemeChangeListener);
        }

        action = currentScheme.getOptionsAction();

        // These are two separate tests: sequenceScheme needs the SequenceDependentColorScheme type
        // and drives the background calculation, while overrideScheme only needs
        // isSequenceDependent and routes the per-position getters to the scheme.
        sequenceScheme = null;
        if (scheme instanceof SequenceDependentColorScheme) {
            sequenceScheme = (SequenceDependentColorScheme) scheme;
        }
        overrideScheme = null;
        if (scheme.isSequenceDependent()) {
            overrideScheme = scheme;
        }
        fillColors(foregroundColors, scheme, foregroundMap, WhatColor.Foreground);
        fillColors(backgroundColors, scheme, backgroundMap, WhatColor.Background);
        fillColors(zoomedOutColors, scheme, zoomedOutMap, WhatColor.ZoomedOut);

        recalculateColors();
    }

    private ColorScheme currentScheme;
    public ColorScheme getScheme() {
        return currentScheme;
    }

    public Map<Character, Color> getBackgroundMap() {
        return Collections.unmodifiableMap(backgroundMap);
    }

    public Map<Character, Color> getForegroundMap() {
        return Collections.unmodifiableMap(foregroundMap);
    }

    //caching externals that are the same for all rows and common display elements
    Map<Character, Color> backgroundMap = new HashMap<Character, Color>();
    Map<Character, Color> foregroundMap = new HashMap<Character, Color>();
    Map<Character, Color> zoomedOutMap = new HashMap<Character, Color>();
    private ColorScheme overrideScheme = null;


    private SequenceDependentColorScheme sequenceScheme = null;

    public boolean isTranslationScheme() {
        return currentScheme instanceof TranslationColorScheme;
    }

    /**
     * Resets to initialScheme without saving it as a preference and keeps the controls' selection
     * in step; does nothing while isSchemeLocked returns true.
     */
    public void selectDefaultScheme(){
        if(!isSchemeLocked()){
            setScheme(initialScheme, false);
            viewer.controls.setSelectedColorScheme(initialScheme);
        }
    }

    //caching externals (for a given object)
    private enum WhatColor {Background, Foreground, ZoomedOut};

    /**
     * colors gets the scheme's own colour for each code 0 to 126 after upper-casing, so code 97
     * ('a') gets the colour of 'A'. The map takes its colours from defaultScheme whenever the
     * scheme is not sequence-independent. Its keys are upper-case, so lower-case codes overwrite
     * the same entries with the same value.
     */
    private void fillColors(Color[] colors, ColorScheme scheme, Map<Character, Color> map, WhatColor whatColor) {
        map.clear();

        ColorScheme other = scheme;
        if(!scheme.isSequenceIndependent()) {
            other = defaultScheme;
        }

        for (int i = 0; i < 127; i++) {
            char c = Character.toUpperCase((char)i);
            Color color = getColorFor(scheme, whatColor, c);
            colors[i] = color;

            Color otherColor = getColorFor(other, whatColor, c);
            map.put(c, otherColor);
        }
        // When the scheme is not locked and the viewer's settings report changed colours, the flag
        // is reset and the consensus and highlighting controls are disabled; controls may be null
        // here.
        if(!isSchemeLocked() && viewer.settings.colorsChanged) {
            viewer.settings.colorsChanged = false;
            if(viewer.controls != null) {
                viewer.controls.consensusAndHighlightingControls.setEnabled(false);
            }
        }
    }

    /**
     * Returns null for a null scheme; otherwise asks the scheme for the kind of colour requested.
     */
    private Color getColorFor(ColorScheme scheme, WhatColor whatColor, char c) {
        Color color = null;
        if (scheme != null) {
            if (whatColor == WhatColor.Background) {
                color = scheme.getBackgroundColor(c);
            } else if (whatColor == WhatColor.Foreground) {
                color = scheme.getForegroundColor(c);
            } else if (whatColor == WhatColor.ZoomedOut) {
                color = scheme.getDisplayColor(c);
            }
        }
        return color;
    }


    public boolean isCalculating() {
        return progressListener != null;
    }

    SimpleListenerManager listenerManager = new SimpleListenerManager();

    public void addChangeListener(SimpleListener simpleListener) {
        listenerManager.add(simpleListener);
    }

    private Options options;
    private Runnable action;
    /**
     * A single named worker thread, so colour calculations never overlap.
     */
    private final ExecutorService calculationExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "ColorPropertiesCalculation");
        }
    });
    private final ColorScheme defaultScheme;
    private final ColorScheme initialScheme;

    /**
     * Reapplies the current scheme when its options change, which rebuilds the caches and
     * recalculates; setScheme detaches and reattaches this listener each time.
     */
    private SimpleListener schemeChangeListener = new SimpleListener() {
        public void objectChanged() {
            setScheme(currentScheme, false);
        }
    };

    public Options getOptions() {
        return options;
    }

    public Runnable getAction() {
        return action;
    }


    /**
     * Returns null while a calculation is pending, so callers must handle null. Otherwise a
     * sequence-dependent override scheme answers per position, and any other scheme answers from
     * the table filled by setScheme.
     */
    public Color getForegroundColorAt(int row, int offset, char c) {
        if (isCalculating()) {
            return null; //if it is calculating, calling the colorScheme methods would be expensive.
        }

        if (overrideScheme != null) {
            return overrideScheme.getBackgroundAt(row, offset, c);
        }
        return foregroundColors[c];
    }

    public Color getBackgroundColorAt(int row, int offset, char c) {
        if (isCalculating()) {
            return null; //if it is calculating, calling the colorScheme methods would be expensive.
        }
        if (overrideScheme != null) {
            return overrideScheme.getForegroundAt(row, offset, c);
        }
        return backgroundColors[c];
    }

    /**
     * Unlike the table-backed getters, this asks the current scheme directly once no calculation
     * is pending.
     */
    public Color getColorForSequence(int row, int offset, int index, CharSequence sequence) {
        if (isCalculating()) {
            return null;
        }

        return currentScheme.getSequenceColor(row, offset, index, sequence);
    }

    public boolean hasOverride() {
        return overrideScheme != null;
    }

    public Color getZoomedOutColorAt(int row, int offset, char c) {
        if (isCalculating()) {
            return null; //if it is calculating, calling the colorScheme methods would be expensive.
        }
        if (overrideScheme != null) {
            return overrideScheme.getHighlightAt(row, offset, c);
        }
        return zoomedOutColors[c];
    }

    private boolean initialized = true;
    public String getSchemeName() {
        return schemeName;
    }
    public boolean isSchemeLocked(){
        return currentScheme.isAvailable();
    }

}
