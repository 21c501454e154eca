/*
 * Owns the color schemes offered by a sequence viewer, the scheme in use, and the per-character
 * color tables that rendering reads. The constructor builds the scheme list and picks a starting
 * scheme but does not apply it. setScheme applies a scheme, fills foreground, background and
 * zoomed out tables for character codes 0 to 126, and starts a background calculation when the
 * scheme colors by alignment column. That calculation runs on one worker thread. While it runs,
 * the color getters return null, and they throw if colors were never marked ready.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.intervals.ColorCalculation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.rendering.RenderingConstants;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.BasicProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Class for managing colors, color schemes, and calculating colors in the background
 */
public final class SequenceViewerColors {
    /**
     * @param manager         The viewer manager
     * @param protein         Whether to use protein schemes. Otherwise DNA is assumed.
     */
    public SequenceViewerColors(SequenceViewerManager manager, boolean protein, List<ColorScheme> extraSchemes, boolean useAlignment,
                              boolean pairwiseSequence, boolean useTranslation) {
        this.manager = manager;
        this.protein = protein;

        // The plain default scheme is always first, ahead of the caller's extra schemes, and is
        // also handed to the annotation scheme.
        ColorSchemeFixed defaultScheme = new ColorSchemeFixed(UI.ThemeInvertedColor.THEMED_BLACK, "Default");
        schemes.add(defaultScheme);
        schemes.addAll(extraSchemes);

        ColorScheme selected;
        ColorScheme defaultBackgroundScheme;

        if(protein) {
            defaultBackgroundScheme = makeEditable(new ColorSchemeProteinBackgroundScheme1());
            ColorScheme defaultForegroundScheme = makeEditable(new ColorSchemeProteinForegroundScheme1());
            defaultColorScheme = defaultForegroundScheme;
            // Protein starts on the background scheme when showing an alignment or a translation,
            // otherwise on the foreground scheme.
            selected = useAlignment || useTranslation ? defaultBackgroundScheme : defaultForegroundScheme;
            schemes.add(defaultForegroundScheme);
            schemes.add(makeEditable(new ColorSchemeProteinRasmolForeground()));
            schemes.add(makeEditable(new ColorSchemeStopCodons()));
            schemes.add(defaultBackgroundScheme);
            schemes.add(makeEditable(new ColorSchemeProteinHydrophobicity(false)));
            schemes.add(makeEditable(new ColorSchemeProteinPolarity()));
            schemes.add(makeEditable(new ColorSchemeProteinRasmolBackground()));
            schemes.add(makeEditable(new ColorSchemeProteinClustalBackground()));
            schemes.add(makeEditable(new ColorSchemeProteinMacCladeBackground()));
            schemes.add(new ColorSchemeByAnnotation(manager, defaultScheme, protein, schemes));
            schemes.add(new ColorSchemeAnimated(defaultBackgroundScheme));
            if (isChristmasSeason()) {
                schemes.add(new ColorSchemeXmas(defaultBackgroundScheme));
            }
            // Records the pick made before the alignment-specific overrides below; savePreference
            // stores this rather than the scheme later applied.
            fallbackScheme = selected;
        } else {
            defaultBackgroundScheme = makeEditable(new ColorSchemeDNABackgroundScheme1());
            ColorScheme defaultForeground = makeEditable(new ColorSchemeDNALightForeground(defaultScheme));
            defaultColorScheme = defaultForeground;
            selected = useAlignment ? defaultBackgroundScheme : defaultForeground;
            // Set before ColorSchemeByTranslation is built, so that scheme receives the
            // pre-override pick.
            fallbackScheme = selected;
            schemes.add(defaultForeground);
            schemes.add(makeEditable(new ColorSchemeDNALightForeground(new ColorSchemeDNABackgroundScheme1())));
            schemes.add(defaultBackgroundScheme);
            schemes.add(makeEditable(new ColorSchemeDNADarkForeground()));
            schemes.add(makeEditable(new ColorSchemeDNADarkBackground()));
            schemes.add(makeEditable(new ColorSchemeDNAClustalBackground()));
            schemes.add(makeEditable(new ColorSchemeDnaMacCladeBackground()));
            schemes.add(makeEditable(new ColorSchemeDNA_CGvsAT()));
            schemes.add(makeEditable(new ColorSchemeDNAPurineVsPyrimidine()));
            schemes.add(new ColorSchemeByTranslation(manager, fallbackScheme));
            schemes.add(new ColorSchemeByAnnotation(manager, defaultScheme, protein, schemes));
            schemes.add(new ColorSchemeAnimated(defaultBackgroundScheme));
            if (isChristmasSeason()) {
                schemes.add(new ColorSchemeXmas(defaultBackgroundScheme));
            }
        }


        // Alignment-only schemes are skipped when a translation is shown.
        if (useAlignment && !useTranslation) {
            // The similarity scheme is offered only for fewer than 1,000,000 sequences; for
            // protein it also becomes the starting pick when enabled.
            if(manager.getSequenceCount() < 1000000) {
                SimilarityColorScheme scheme = new SimilarityColorScheme(!protein, pairwiseSequence);
                schemes.add(scheme);
                if(scheme.isEnabled() && protein) {
                    selected = scheme;
                }
            }

            // Paired reads override every earlier pick, and the extra-scheme override below leaves
            // them in place.
            if(manager.sequenceList.hasAnyPairedReads()) {
                ColorScheme colorScheme = new ColorSchemePairedReads(manager);
                schemes.add(colorScheme);
                selected = colorScheme;
            }

            if(manager.hasReadMappings() && manager.hasReferenceSequence()) {
                schemes.add(new ColorSchemeNumberOfMappedLocations(manager));
                schemes.add(new ColorSchemeMappingConfidence(manager));
            }

            if(!protein) {
                schemes.add(new ColorSchemeDirection(manager));
            }
        }

        assert selected.isEnabled();

        // The first extra scheme wins when enabled, unless paired reads were picked. For example,
        // a protein alignment with an enabled similarity scheme and an enabled first extra scheme
        // starts on the extra scheme.
        if(extraSchemes.size() > 0 && extraSchemes.get(0).isEnabled() && !(selected instanceof ColorSchemePairedReads)) {
            selected = extraSchemes.get(0);
        }
        assert selected.isEnabled();
        // Hides the options of each scheme that has options.
        for (ColorScheme scheme1 : schemes) {
            if(scheme1.getOptions() != null) {
                scheme1.getOptions().setVisible(false);
            }
        }
        // Only recorded here. The scheme field stays null until setScheme is called, so getColor,
        // isReadOnly, savePreference and the other readers of scheme need a setScheme call first.
        this.selectedScheme = selected;
        // ColorCalculation receives the scheduler's queue; its calculate step restarts the
        // background calculation.
        calculation = new ColorCalculation(manager.scheduler.getQueue()) {
            @Override
            protected void calculate() {
                startBackgroundCalculation();
            }
        };
    }

    /**
     * Wraps a built-in scheme in ColorSchemeEditable, passing true for DNA and false for protein.
     */
    private ColorScheme makeEditable(ColorScheme scheme) {
        return new ColorSchemeEditable(scheme, !protein);
    }

    public ColorScheme getSelectedScheme() {
        return selectedScheme;
    }

    final SequenceViewerManager manager;
    private final boolean protein;

    /**
     * Tasks submitted and not yet finished: incremented before submission and decremented by the
     * task itself, canceled or not.
     */
    AtomicInteger pendingCalculations = new AtomicInteger();
    /**
     * Listener of the current run, or null when none is running; CalculationFinished compares
     * against it to ignore superseded runs.
     */
    BasicProgressListener progressListener = null;
    /**
     * Set by CalculationFinished, or at once when no column calculation is needed; the color
     * getters throw while it is false.
     */
    boolean colorsReady = false;

    private ColorCalculation calculation;

    /**
     * Polls every 10 ms until no submitted task remains, ignoring interrupts, then logs the wait
     * through Logs. Canceled tasks decrement the count only when the worker runs them, so this
     * returns only after they have run.
     */
    public void waitForCalculations() {
        long start = Logs.start();
        while(pendingCalculations.get() > 0){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        Logs.duration(start, 50, "WaitForColorsToAbort");
    }

    /**
     * Does nothing when no run is active. Otherwise it clears colorsReady and cancels the run, so
     * the worker stops at its next check and CalculationFinished discards it. Rendering then
     * throws until a new run completes. With invalidateColors, the ColorCalculation is invalidated
     * too.
     */
    public void abortBackgroundCalculation(boolean invalidateColors) {
        if(progressListener != null) {
            colorsReady = false;
            progressListener.cancel();
            progressListener = null;
            if(invalidateColors) {
                calculation.invalidate();
            }
        }

    }

    public void recalculate() {
        calculation.schedule();
    }

    /**
     * Cancels any running calculation first, so only the newest listener can mark colors ready.
     */
    public void startBackgroundCalculation() {
        abortBackgroundCalculation(false);

        // Only alignment column schemes need a background pass; every other scheme is ready at
        // once.
        if(columnScheme != null) {
            progressListener = new BasicProgressListener();
            // Fired after the new listener is set, so listeners already see isCalculating as true.
            listeners.fire();
            BackgroundCalculation calculation = new BackgroundCalculation(this, progressListener, columnScheme, manager.getSequenceType());
            if(!manager.isDisposed()) {
                // Incremented before execute, so waitForCalculations cannot see zero while the
                // task is still queued.
                pendingCalculations.incrementAndGet();
                executor.execute(calculation);
            }
        } else {
            colorsReady = true;
        }
        // Runs in both branches, so the view redraws either with null colors during calculation or
        // with the new scheme right away.
        listeners.fire();
        manager.repaint();
    }

    /**
     * Cancels the current run and shuts the worker down; tasks already queued still run, find
     * their listener canceled and release their pending count.
     */
    public void dispose() {
        if(progressListener != null) {
            progressListener.cancel();
            progressListener = null;
        }
        executor.shutdown();
    }

    /**
     * A single worker thread, so calculations run one at a time in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ColorPropertiesCalculation");
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    });


    // --- ColorScheme Management Stuff ---
    private List<ColorScheme> schemes = new ArrayList<ColorScheme>();
    private Options options;
    private String description;
    private Runnable action;

    public ColorScheme[] getSchemes() {
        return schemes.toArray(new ColorScheme[0]);
    }

    public boolean isTranslation () {
        return scheme instanceof ColorSchemeByTranslation;
    }

    /**
     * Writes the constructor's fallback scheme, not the applied one, into the viewer's color
     * scheme setting, and skips this when the applied scheme is read-only.
     */
    public void savePreference() {
        if(!isReadOnly()) {
            manager.viewerOptions.colorSchemeSetting.option.setValue(fallbackScheme);
        }
    }

    /**
     * Asks the applied scheme for a position color; a null answer falls back to the default
     * background or the themed black text color.
     */
    public Color getColor(int sequencePosition, boolean backgroundOnly) {
        Color textColor = scheme.getColor(sequencePosition, backgroundOnly);

        if(textColor != null) {
            return textColor;
        }

        return backgroundOnly ? RenderingConstants.DEFAULT_BACKGROUND : UI.ThemeInvertedColor.THEMED_BLACK;
    }

    private enum WhatColor {
        Background,
        Foreground,
        ZoomedOut
    }

    /**
     * Moves the change listener from the previous scheme's options to the new one's, so edits to
     * inactive schemes never trigger a rebuild.
     */
    public void setScheme(ColorScheme scheme) {
        assert(scheme.isEnabled());
        this.label = scheme.getLabel();
        this.scheme = scheme;
        if(options != null) {
            options.removeChangeListener(changeListener);
        }
        options = this.scheme.getOptions();
        description = this.scheme.getDescription();
        if(options != null) {
            options.addChangeListener(changeListener);
        }
        action = this.scheme.getAction();

        // Clears the column, per-character and lookup roles before classifying the new scheme. One
        // scheme can hold both of the last two roles, and the getters then use the per-character
        // one.
        columnScheme = null;
        if(scheme instanceof AlignmentColumnColorScheme) {
            columnScheme = (AlignmentColumnColorScheme) scheme;
        }

        perCharacterScheme = null;
        lookupScheme = null;

        if(scheme.isPerCharacter()) {
            perCharacterScheme = scheme;
        }
        if(scheme.isCharacterLookup()) {
            lookupScheme = scheme;
        }

        // Rebuilds all three tables, then recalculates; columnScheme must already be set because
        // startBackgroundCalculation reads it.
        fillColorTable(foregroundColors, scheme, foregroundCharColors, WhatColor.Foreground);
        fillColorTable(backgroundColors, scheme, backgroundCharColors, WhatColor.Background);
        fillColorTable(zoomedOutColors, scheme, zoomedOutCharColors, WhatColor.ZoomedOut);

        startBackgroundCalculation();
    }

    public ColorScheme getScheme() {
        return scheme;
    }

    // Stuff that should be updated when the scheme changes
    private Color[] foregroundColors = new Color[127];
    private Color[] backgroundColors = new Color[127];
    private Color[] zoomedOutColors  = new Color[127];

    public Map<Character, Color> getBackgroundColorMap(){
        return Collections.unmodifiableMap(backgroundCharColors);
    }

    public Map<Character, Color> getForegroundColorMap() {
        return Collections.unmodifiableMap(foregroundCharColors);
    }

    /**
     * Fills the array by character code and the map by upper-cased character, so 'a' (97) gets the
     * color of 'A' and lowercase keys merge into uppercase ones. The map uses defaultColorScheme
     * when the scheme has no character colors. Each rebuild on a scheme that is not read-only
     * turns the custom colors option off.
     */
    private void fillColorTable(Color[] table, ColorScheme scheme, Map<Character, Color> charTable, WhatColor whatColor) {
        charTable.clear();
        ColorScheme defaultScheme = scheme;
        if(!scheme.hasCharacterColors()) {
            defaultScheme = defaultColorScheme;
        }
        for(int i = 0; i < 127; i++) {
            char c = (char)i;
            c = Character.toUpperCase(c);
            table[i] = getColorFor(scheme, whatColor, c);
            charTable.put(c, getColorFor(defaultScheme, whatColor, c));
        }
        if(manager.viewerOptions != null && !isReadOnly() && (Boolean)manager.viewerOptions.customColorsSetting.option.getValue()) {
            manager.viewerOptions.customColorsSetting.option.setValue(false);
        }
    }

    /**
     * Routes the requested kind to the matching scheme getter; a null scheme gives null.
     */
    private Color getColorFor(ColorScheme colorScheme, WhatColor color, char c) {
        Color toReturn = null;
        if (colorScheme != null) {
            if (color == WhatColor.Background) {
                toReturn = colorScheme.getBackgroundColor(c);
            } else if (color == WhatColor.Foreground) {
                toReturn = colorScheme.getForegroundColor(c);
            } else if (color == WhatColor.ZoomedOut) {
                toReturn = colorScheme.getZoomedOutColor(c);
            }
        }
        return toReturn;
    }

    private ColorScheme scheme;
    private Map<Character, Color> backgroundCharColors = new HashMap<Character, Color>();
    private Map<Character, Color> foregroundCharColors = new HashMap<Character, Color>();
    private Map<Character, Color> zoomedOutCharColors = new HashMap<Character, Color>();
    private ColorScheme perCharacterScheme = null;
    private ColorScheme lookupScheme = null;
    private AlignmentColumnColorScheme columnScheme = null;
    private final ColorScheme defaultColorScheme;
    private final ColorScheme fallbackScheme;
    private final ColorScheme selectedScheme;

    private String label;

    public boolean isCalculating() {
        return progressListener != null;
    }

    public boolean isReadOnly() {
        return scheme.isReadOnly();
    }

    // --- Change Listening Stuff ---

    SimpleListenerManager listeners = new SimpleListenerManager();
    public void addChangeListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * Re-applies the current scheme when its options change, which rebuilds the tables and
     * restarts the calculation.
     */
    private SimpleListener changeListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            setScheme(scheme);
        }
    };

    public Options getOptions() {
        return options;
    }

    public String getDescription() {
        return description;
    }

    public Runnable getAction() {
        return action;
    }

    private void ensureCalculated() {
        if(!colorsReady) {
            throw new IllegalStateException("Shouldn't be attempting to render until background " +
                    "calculations complete. This probably indicates that abortBackgroundCalculation " +
                    "was called without a follow up call to schemeOrCharactersChanged (via " +
                    "manager.sequenceCharactersChanged or manager.annotations.annotationsChanged)");
        }
    }

    /**
     * Order: null while calculating, an exception if colors were never marked ready, then the
     * per-character scheme, the lookup scheme, null for backgroundOnly, and finally the table. c
     * must be below 127 to index the table.
     */
    public Color getForegroundColor(int viewColumn, int sequenceRow, char c, boolean backgroundOnly) {
        if(isCalculating()) {
            return null;
        }
        ensureCalculated();

        if(perCharacterScheme != null) {
            return perCharacterScheme.getForegroundColorAt(viewColumn, sequenceRow, c, backgroundOnly);
        }

        if(lookupScheme != null) {
            return lookupScheme.getForegroundColor(c);
        }

        if(backgroundOnly)
            return null;

        return foregroundColors[c];
    }

    /**
     * Same order as getForegroundColor, reading background colors; c must be below 127 for the
     * table lookup.
     */
    public Color getBackgroundColor(int viewColumn, int sequenceRow, char c, boolean backgroundOnly) {
        if(isCalculating()) {
            return null;
        }
        ensureCalculated();

        if(perCharacterScheme != null) {
            return perCharacterScheme.getBackgroundColorAt(viewColumn, sequenceRow, c, backgroundOnly);
        }
        if(lookupScheme != null) {
            return lookupScheme.getBackgroundColor(c);
        }

        if(backgroundOnly) {
            return null;
        }

        return backgroundColors[c];
    }

    /**
     * Null while calculating; otherwise the date and sequence go straight to the applied scheme.
     */
    public Color getSequenceColor(int year, int month, int day, CharSequence sequenceString, boolean backgroundOnly) {
        if(isCalculating()) {
            return null;
        }
        ensureCalculated();

        return scheme.getSequenceColor(year, month, day, sequenceString, backgroundOnly);
    }

    public boolean hasPerCharacterScheme() {
        return perCharacterScheme != null;
    }
    
    public boolean hasLookupScheme(){
        return lookupScheme != null;   
    }

    /**
     * Color for zoomed out sequence painting, falling back to a default color when the scheme gives none.
     */
    public Color getZoomedOutColor(int viewRow, int viewColumn, char c, boolean backgroundOnly) {
        Color color = computeZoomedOutColor(viewRow, viewColumn, c, backgroundOnly);
        if(color == null) {
            color = backgroundOnly ? RenderingConstants.DEFAULT_BACKGROUND : UI.ThemeInvertedColor.THEMED_BLACK;
        }
        return color;
    }

    /**
     * Same order as the other getters, passing view row and column to a per-character scheme; c
     * must be below 127.
     */
    private Color computeZoomedOutColor(int viewRow, int viewColumn, char c, boolean backgroundOnly) {
        if(isCalculating()) {
            return null;
        }
        ensureCalculated();

        if(perCharacterScheme != null) {
            return perCharacterScheme.getZoomedOutColorAt(viewRow, viewColumn, c, backgroundOnly);
        }
        if(lookupScheme != null) {
            return lookupScheme.getZoomedOutColor(c);
        }

        if(backgroundOnly) {
            return null;
        }

        return zoomedOutColors[c];
    }

    /**
     * Takes the day of year from a US calendar and subtracts one in leap years, so the same dates
     * give the same value; true for adjusted days 353 to 359. For example, leap-year day 358
     * becomes 357 and matches.
     */
    private boolean isChristmasSeason() {
        Calendar calendar = Calendar.getInstance(Locale.US);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        boolean leap = false;
        if((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
            leap = true;
        }
        return 352 < day - (leap ? 1 : 0) && day - (leap ? 1 : 0) < 360;
    }

    /**
     * Highlight, selection and caret colors are fixed RGB values, created fresh on each call and
     * independent of the scheme.
     */
    public Color getHighlightColor() {
        return new Color(216,223,239);
    }

    public Color getSelectionColor() {
        return new Color(225, 225, 255);
    }
    
    public Color getCaretColor() {
        return new Color(140, 140, 255);
    }

    /**
     * Label of the scheme last applied by setScheme; null before the first call.
     */
    public String getLabel() {
        return label;
    }


}
