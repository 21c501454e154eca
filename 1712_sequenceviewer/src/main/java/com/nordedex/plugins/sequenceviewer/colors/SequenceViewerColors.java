/*
 * Builds the list of color schemes a sequence viewer can offer, picks an initial one, and turns
 * the active scheme into per-character color lookups for rendering. setScheme fills three
 * 127-entry tables and maps for foreground, background and zoomed-out colors, then calls
 * recalculateColors, which for alignment-column schemes runs prepareColumns on a single background
 * thread. While that runs, the color getters return null. A callback posted through the manager's
 * background runner then sets colorsReady, notifies listeners and repaints. Calling a getter
 * before the first setScheme, or after an abort with no later recalculation, makes
 * checkCalculationsComplete throw.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.graphics.DeferredAction;
import com.nordedex.plugins.sequenceviewer.rendering.ColorPalette;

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

import jebl.evolution.sequences.SequenceType;
import jebl.util.BasicProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Holds both the fixed catalogue of schemes chosen at construction and the mutable state of
 * whichever scheme setScheme last activated.
 */
public final class SequenceViewerColors {

    final SequenceViewerManager manager;
    /**
     * Decides the catalogue built in the constructor and is passed negated to every
     * ColorSchemeEditable wrapper.
     */
    private final boolean isProtein;

    private String schemeLabel;
    private ColorScheme currentScheme;
    private Options schemeOptions;
    private String schemeDescription;
    private Runnable schemeAction;
    /**
     * Used by fillColorTable as the source of the exposed character maps whenever the active
     * scheme is not per-sequence.
     */
    private final ColorScheme foregroundScheme;
    /**
     * The scheme applyDefaultColors restores; background for DNA alignments, and for proteins
     * background only when alignment or translation coloring was requested.
     */
    private final ColorScheme defaultScheme;
    /**
     * A single worker thread, so background color calculations run one at a time in the order
     * submitted.
     */
    private final ExecutorService calculationExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ColorPropertiesCalculation");
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    });
    /**
     * Re-applies the current scheme when its options change, which refills the tables and restarts
     * any column calculation.
     */
    private SimpleListener optionsListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            setScheme(currentScheme);
        }
    };
    /**
     * The scheme selected at construction; it stays fixed even after setScheme changes
     * currentScheme.
     */
    private final ColorScheme chosenScheme;

    public SequenceViewerColors(SequenceViewerManager manager, boolean isProtein, List<ColorScheme> extraSchemes, boolean isAlignment, boolean isPairwiseAlignment, boolean isTranslationColorScheme) {
        this.manager = manager;
        this.isProtein = isProtein;
        ColorSchemeFixed fixed = new ColorSchemeFixed(Color.BLACK, "Default");
        // The fixed black scheme is always first in the list and is also reused as the base of the
        // DNA light foreground and the annotation scheme.
        schemes.add(fixed);

        for (ColorScheme scheme : extraSchemes) {
            schemes.add(scheme);
        }
        // The initial choice is overridden in order below: similarity (proteins only, if enabled),
        // then paired reads, then the first extra scheme unless paired reads won.
        ColorScheme scheme;
        if (isProtein) {
            ColorScheme background = makeEditable(new ColorSchemeProteinBackgroundScheme1());
            ColorScheme foreground = makeEditable(new ColorSchemeProteinForegroundScheme1());
            foregroundScheme = foreground;
            if (isAlignment || isTranslationColorScheme) {
                scheme = background;
            } else {
                scheme = foreground;
            }
            schemes.add(foreground);
            schemes.add(makeEditable(new ColorSchemeProteinRasmolForeground()));

            schemes.add(background);
            schemes.add(makeEditable(new ColorSchemeProteinHydrophobicity(false)));
            schemes.add(makeEditable(new ColorSchemeProteinPolarity()));
            schemes.add(makeEditable(new ColorSchemeProteinRasmolBackground()));
            schemes.add(makeEditable(new ColorSchemeProteinClustalBackground()));
            schemes.add(makeEditable(new ColorSchemeProteinMacCladeBackground()));

            schemes.add(new ColorSchemeAnimated(background));
            if (isChristmasSeason()) {
                schemes.add(new ColorSchemeXmas(background));
            }
            defaultScheme = scheme;
        } else {
            ColorScheme background = makeEditable(new ColorSchemeDNABackgroundScheme1());
            ColorScheme foreground = makeEditable(new ColorSchemeDNALightForeground(fixed));
            foregroundScheme = foreground;
            defaultScheme = isAlignment ? background : foreground;
            schemes.add(foreground);
            schemes.add(makeEditable(new ColorSchemeDNALightForeground(new ColorSchemeDNABackgroundScheme1())));

            schemes.add(background);
            schemes.add(makeEditable(new ColorSchemeDNADarkForeground()));
            schemes.add(makeEditable(new ColorSchemeDNADarkBackground()));
            schemes.add(makeEditable(new ColorSchemeDNAClustalBackground()));
            schemes.add(makeEditable(new ColorSchemeDnaMacCladeBackground()));
            schemes.add(makeEditable(new ColorSchemeDNA_CGvsAT()));
            schemes.add(makeEditable(new ColorSchemeDNAPurineVsPyrimidine()));

            schemes.add(new ColorSchemeAnimated(background));

            if (isChristmasSeason()) {
                schemes.add(new ColorSchemeXmas(background));
            }
            schemes.add(new ColorSchemeByTranslation(manager, defaultScheme));
            scheme = defaultScheme;
        }
        if(isAlignment && !isTranslationColorScheme) {
            // The similarity scheme is only offered when there are fewer than 1000000 sequences.
            if(manager.getSequenceCount() < 1000000) {
                SimilarityColorScheme similarityScheme = new SimilarityColorScheme(!isProtein, isPairwiseAlignment);
                schemes.add(similarityScheme);
                if(similarityScheme.isEnabled() && isProtein) {
                    scheme = similarityScheme;
                }
            }

            if(manager.pairedReads.hasAnyPairedReads()) {
                ColorScheme pairedScheme = new ColorSchemePairedReads(manager);
                schemes.add(pairedScheme);
                // Paired reads take priority over the similarity scheme and, further down, over
                // the first extra scheme.
                scheme = pairedScheme;
            }
            if(manager.isNucleotide() && manager.isContig()) {
                schemes.add(new ColorSchemeNumberOfMappedLocations(manager));
                schemes.add(new ColorSchemeMappingConfidence(manager));
            }
            if(!isProtein) {
                schemes.add(new ColorSchemeDirection(manager));
            }
        }

        // Added last and given a copy of every scheme added so far, so schemes added to the list
        // later are not visible to it.
        schemes.add(new ColorSchemeByAnnotation(manager, fixed, new ArrayList<ColorScheme>(schemes)));

        assert scheme.isEnabled();

        // An enabled first extra scheme replaces the default choice; for example, a protein
        // alignment with an enabled similarity scheme still starts on extraSchemes.get(0) unless
        // paired reads were found.
        if (extraSchemes.size() > 0 && extraSchemes.get(0).isEnabled()) {
            if(!(scheme instanceof ColorSchemePairedReads)) {
                scheme = extraSchemes.get(0);
            }
        }

        assert scheme.isEnabled();
        // Every scheme's options panel starts hidden.
        for (ColorScheme each : schemes) {
            if (each.getOptions() != null) {
                each.getOptions().setVisible(false);
            }
        }
        chosenScheme = scheme;

        // Deferred so that repeated schedule calls from abortBackgroundCalculation can be served
        // by one later recalculateColors run on the manager's scheduler.
        columnUpdater = new DeferredAction(manager.backgroundRunner.getScheduler()) {
            @Override
            protected void performAction() {
                recalculateColors();
            }
        };
    }

    private ColorScheme makeEditable(ColorScheme scheme) {
        return new ColorSchemeEditable(scheme, !isProtein);
    }

    public ColorScheme getScheme() {
        return chosenScheme;
    }

    /**
     * Counts tasks handed to the executor that have not yet reached their decrement; waitForAbort
     * polls it.
     */
    AtomicInteger pendingCalculations = new AtomicInteger();
    /**
     * Non-null exactly while a calculation is in flight; isCalculating reads it, and each task
     * captures its own instance so a newer one can replace this field without confusing the old
     * task.
     */
    BasicProgressListener progressListener = null;
    /**
     * Set false by an abort and true either immediately, when no column scheme is active, or by
     * the background callback; the color getters throw while it is false.
     */
    boolean colorsReady = false;
    private DeferredAction columnUpdater;    //Recalculates the colors when needed

    /**
     * Blocks the caller, sleeping 10 ms at a time, until every submitted task has finished;
     * interrupts are swallowed, so the loop only ends when the counter reaches zero.
     */
    public void waitForAbort() {
        long startMillis = DebugLog.startTiming();
        while (pendingCalculations.get() > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                //ignore
            }
        }
        DebugLog.logIfSlow(startMillis, 50, "WaitForColorsToAbort");
    }

    /**
     * Does nothing when no calculation is running. Otherwise it cancels the running one, marks
     * colors not ready and, if asked, schedules a later recalculation through columnUpdater.
     */
    public void abortBackgroundCalculation(boolean scheduleUpdate) {
        if (progressListener != null) {
            colorsReady = false;
            progressListener.cancel();
            progressListener = null;
            if(scheduleUpdate) {
                columnUpdater.schedule();
            }
        }
    }

    /**
     * Forces the deferred recalculation through columnUpdater.flush instead of waiting for its
     * scheduler.
     */
    public void requestCalculation() {
        columnUpdater.flush();
    }

    /**
     * Always cancels the previous calculation first, so at most one listener is live and a stale
     * task's callback fails the identity check below.
     */
    public void recalculateColors() {
        abortBackgroundCalculation(false);
        if (alignmentColumnScheme != null) {
            progressListener = new BasicProgressListener();
            // Fired now so listeners see isCalculating() become true before the work starts.
            listeners.fire();
            // Captured into locals because the fields may be replaced by a later setScheme or
            // recalculation before the task runs.
            final BasicProgressListener progressListener = this.progressListener;
            final AlignmentColumnColorScheme alignmentColumnScheme = this.alignmentColumnScheme;
            final SequenceType type = manager.getSequenceType();

            Runnable task = new Runnable() {
                public void run() {
                    // A task queued behind a cancelled one exits at once, still decrementing the
                    // counter so waitForAbort can finish.
                    if (progressListener.isCanceled()) {
                        pendingCalculations.decrementAndGet();
                        return;
                    }
                    List<SequenceCharSequence> list = new ArrayList<SequenceCharSequence>(manager.getSequenceCount());

                    int e = manager.getSequenceCount();
                    for (int i = 0; i < e; i++) {
                        list.add((SequenceCharSequence) CharSequenceUtilities.asUpperCase(manager.residues.getSequence(i)));
                        // Cancellation is checked only every 1000 rows (rows 0, 1000, 2000, ...),
                        // so an abort may copy up to 999 more sequences before the loop stops.
                        if (i % 1000 == 0 && progressListener.isCanceled()) {
                            break;
                        }
                    }

                    if (!progressListener.isCanceled()) {
                        alignmentColumnScheme.prepareColumns(manager.propertyRetriever, manager.isContig() || manager.editing.isEditing(), list, type, progressListener);
                    }
                    // Decremented before the UI callback is posted, so waitForAbort does not wait
                    // for that callback.
                    pendingCalculations.decrementAndGet();
                    manager.backgroundRunner.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The identity check drops results from a calculation that a newer
                            // recalculateColors has already replaced, even if it was never
                            // cancelled.
                            if (!progressListener.isCanceled() && progressListener == SequenceViewerColors.this.progressListener) {
                                colorsReady = true;
                                SequenceViewerColors.this.progressListener = null;
                                listeners.fire();
                                manager.repaintCanvas();
                            }
                        }
                    });
                }
            };
            // After disposal no task is submitted and the counter is not incremented.
            if (!manager.isDisposed()) {
                pendingCalculations.incrementAndGet();
                calculationExecutor.execute(task);
            }
        } else {
            // Schemes without column preparation need no background work, so colors are ready at
            // once.
            colorsReady = true;
        }

        listeners.fire();
        manager.repaintCanvas();
    }

    /**
     * Cancels any running calculation so that it and queued tasks stop early, then stops the
     * executor from accepting new work.
     */
    public void shutdown() {
        if (progressListener != null) {
            progressListener.cancel();
            progressListener = null;
        }

        calculationExecutor.shutdown();
    }

    private List<ColorScheme> schemes = new ArrayList<ColorScheme>();

    /**
     * Returns a fresh array, so callers can't alter the scheme list through it.
     */
    public ColorScheme[] getSchemes() {
        return schemes.toArray(new ColorScheme[schemes.size()]);
    }

    /**
     * Indexed directly by residue char, so only characters 0 to 126 can be looked up; each entry
     * holds the color of the upper-cased character.
     */
    private Color[] foregroundColors = new Color[127];
    private Color[] backgroundColors = new Color[127];
    private Color[] zoomedOutColors = new Color[127];

    /**
     * Must receive an enabled scheme. It moves the options change listener from the old scheme's
     * options to the new one, so the listener is never registered twice.
     */
    public void setScheme(ColorScheme scheme) {
        assert scheme.isEnabled();
        this.schemeLabel = scheme.getLabel();
        this.currentScheme = scheme;
        if (schemeOptions != null) {
            schemeOptions.removeChangeListener(optionsListener);
        }
        schemeOptions = this.currentScheme.getOptions();
        schemeDescription = this.currentScheme.getTooltip();
        if(schemeOptions != null) {
            schemeOptions.addChangeListener(optionsListener);
        }
        schemeAction = this.currentScheme.getUpdateAction();
        // Both derived fields are reset first so nothing from the previous scheme survives.
        alignmentColumnScheme = null;
        if (scheme instanceof AlignmentColumnColorScheme) {
            alignmentColumnScheme = (AlignmentColumnColorScheme) scheme;
        }

        positionalScheme = null;
        characterScheme = null;
        // A scheme can set both fields; the getters then consult positionalScheme first.
        if (scheme.isColumnBased()) {
            positionalScheme = scheme;
        }
        if (scheme.isAnimated()) {
            characterScheme = scheme;
        }

        fillColorTable(foregroundColors, scheme, foregroundColorMap, WhatColor.Foreground);
        fillColorTable(backgroundColors, scheme, backgroundColorMap, WhatColor.Background);
        fillColorTable(zoomedOutColors, scheme, zoomedOutColorMap, WhatColor.ZoomedOut);
        // Tables are filled before recalculating so that character-based lookups are complete when
        // colorsReady becomes true.
        recalculateColors();
    }

    public ColorScheme getCurrentScheme() {
        return currentScheme;
    }

    /**
     * Read-only views over maps that fillColorTable clears and refills on every setScheme.
     */
    public Map<Character, Color> getBackgroundColorMap() {
        return Collections.unmodifiableMap(backgroundColorMap);
    }

    public Map<Character, Color> getForegroundColorMap() {
        return Collections.unmodifiableMap(foregroundColorMap);
    }

    private Map<Character, Color> backgroundColorMap = new HashMap<Character, Color>();
    private Map<Character, Color> foregroundColorMap = new HashMap<Character, Color>();
    private Map<Character, Color> zoomedOutColorMap = new HashMap<Character, Color>();
    private ColorScheme positionalScheme = null;
    private ColorScheme characterScheme = null;
    private AlignmentColumnColorScheme alignmentColumnScheme = null;

    public boolean isTranslation() {
        return currentScheme instanceof ColorSchemeByTranslation;
    }

    public void applyDefaultColors() {
        if(!isSchemeReadOnly()) {
            // Goes through the cursor's scheme setting rather than calling setScheme directly.
            manager.controls.cursor.schemeSetting.setValue(defaultScheme);
        }
    }

    /**
     * Falls back to the palette selection color when selected and black otherwise, if the scheme
     * gives no row color.
     */
    public Color getColor(int row, boolean selected) {
        Color color = currentScheme.getColorForRow(row, selected);
        if (color != null) {
            return color;
        }
        return selected ? ColorPalette.selectionColor : Color.BLACK;
    }

    private enum WhatColor {
        Background, Foreground, ZoomedOut,
    }

    /**
     * For each code 0 to 126 it stores the color of the upper-cased character, so 'a' (97) gets
     * the same entry as 'A' (65). The map is keyed by upper-cased characters, so lowercase codes
     * overwrite the same key with the same value. It also clears the controls' reset option when
     * it is set and the scheme is not read-only.
     */
    private void fillColorTable(Color[] colors, ColorScheme scheme, Map<Character, Color> map, WhatColor color) {
        map.clear();
        ColorScheme schemeForMap = scheme;
        // For schemes that are not per-sequence the exposed maps come from the protein or DNA
        // foreground scheme, while the index table still uses the active scheme.
        if(!scheme.isPerSequence()) {
            schemeForMap = this.foregroundScheme;
        }
        for (int i = 0; i < 127; i++) {
            char toUpperCase = Character.toUpperCase((char) i);
            colors[i] = getColorFor(scheme, color, toUpperCase);
            map.put(toUpperCase, getColorFor(schemeForMap, color, toUpperCase));
        }
        if(manager.controls != null && !isSchemeReadOnly() && (Boolean)manager.controls.resetOption.setting.getValue()) {
            manager.controls.resetOption.setting.setValue(false);
        }
    }

    /**
     * Returns null for a null scheme; callers store that null in the tables as-is.
     */
    private Color getColorFor(ColorScheme scheme, WhatColor color, char residue) {
        Color result = null;
        if (scheme != null) {
            if (color == WhatColor.Background) {
                result = scheme.getResidueColor(residue);
            } else if (color == WhatColor.Foreground) {
                result = scheme.getTextColor(residue);
            } else if (color == WhatColor.ZoomedOut) {
                result = scheme.getDisplayColor(residue);
            }
        }
        return result;
    }

    public boolean isCalculating() {
        return progressListener != null;
    }

    SimpleListenerManager listeners = new SimpleListenerManager();

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public Options getOptions() {
        return schemeOptions;
    }

    public String getDescription() {
        return schemeDescription;
    }

    public Runnable getSchemeAction() {
        return schemeAction;
    }

    /**
     * Reached only when no calculation is running, so a false flag means colors were aborted and
     * never recalculated, or no scheme was ever set.
     */
    private void checkCalculationsComplete() {
        if (!colorsReady) {
            throw new IllegalStateException("Shouldn't be attempting to render until background calculations complete. This probably indicates that abortBackgroundCalculation was called without a follow up call to schemeOrCharactersChanged (via manager.sequenceCharactersChanged or manager.annotations.annotationsChanged)");
        }
    }

    /**
     * Returns null while calculating. Otherwise it prefers the positional scheme, then the
     * animated character scheme, then the precomputed table; with lookupOnly the table path yields
     * null. residue must be below 127.
     */
    public Color getForegroundColor(int row, int column, char residue, boolean lookupOnly) {
        if (isCalculating()) {
            return null;
        }

        checkCalculationsComplete();

        if (positionalScheme != null) {
            return positionalScheme.getCharColor(row, column, residue, lookupOnly);
        } else if (characterScheme != null) {
            return characterScheme.getTextColor(residue);
        } else {
            if(lookupOnly) {
                return null;
            }
            return foregroundColors[residue];
        }
    }

    /**
     * Same precedence and null rules as getForegroundColor, using background colors.
     */
    public Color getBackgroundColor(int row, int column, char residue, boolean lookupOnly ) {
        if (isCalculating()) {
            return null;
        }
        checkCalculationsComplete();
        if (positionalScheme != null) {
            return positionalScheme.getCharBackground(row, column, residue, lookupOnly);
        } else if (characterScheme != null) {
            return characterScheme.getResidueColor(residue);
        } else {
            if(lookupOnly) {
                return null;
            }
            return backgroundColors[residue];
        }
    }

    /**
     * Get the Color to use for a range of sequence characters (Used with non-residue based color schemes)
     *
     * @param row      The row in the sequence viewer in which these characters occur
     * @param offset   The offset (in terms of sequence characters) from the left hand end of the row at which this range occurs
     * @param start    The offset (in terms of sequence characters) from teh left hand side of the row at which the drawing of the canvas should start
     * @param sequence The sequence characters for which a color is required
     * @return the color that should be used to draw these sequence characters.
     */
    public Color getColumnColor(int row, int offset, int start, CharSequence sequence, boolean lookupOnly) {
        // Unlike the per-residue getters, this always asks the current scheme, with no table
        // fallback.
        if (isCalculating()) {
            return null;
        }
        checkCalculationsComplete();
        return currentScheme.getRangeColor(row, offset, start, sequence, lookupOnly);
    }

    public boolean hasPositionalScheme() {
        return positionalScheme != null;
    }

    public boolean hasCharacterScheme() {
        return characterScheme != null;
    }

    /**
     * Never returns null; while calculating, or when no color is found, it yields the selection
     * color for lookupOnly and black otherwise.
     */
    public Color getZoomedOutColor(int row, int column, char residue, boolean lookupOnly) {
        Color color = computeZoomedOutColor(row, column, residue, lookupOnly);
        if(color == null) {
            color = lookupOnly ? ColorPalette.selectionColor : Color.BLACK;
        }
        return color;
    }

    /**
     * Same precedence as the other per-residue getters, using each scheme's fallback or display
     * color.
     */
    private Color computeZoomedOutColor(int row, int column, char residue, boolean lookupOnly) {
        if(isCalculating()) {
            return null;
        }
        checkCalculationsComplete();
        if(positionalScheme != null) {
            return positionalScheme.getCharFallback(row, column, residue, lookupOnly);
        } else if(characterScheme != null) {
            return characterScheme.getDisplayColor(residue);
        } else {
            if(lookupOnly) {
                return null;
            }
            return zoomedOutColors[residue];
        }
    }

    /**
     * Uses a US-locale calendar and subtracts one in leap years, so the day count matches a
     * non-leap year; the adjusted day must be 353 to 359 inclusive.
     */
    private boolean isChristmasSeason() {
        Calendar calendar = Calendar.getInstance(Locale.US);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);

        /*
         * Determine if this is a leap year: Start with a basic year % 4 check, but don't forget the years which are divisible by 100 and are therefore
         * not leap years UNLESS they are also divisible by 400!
         */
        int leapDay = ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) ? 1 : 0;
        return 352 < dayOfYear - leapDay && dayOfYear - leapDay < 360;
    }

    /**
     * Each of these getters returns a new Color instance on every call.
     */
    public Color getLightBlueColor() {
        return new Color(216, 223, 239);
    }

    public Color getPaleBlueColor() {
        return new Color(225, 225, 255);
    }

    public Color getMediumBlueColor() {
        return new Color(140, 140, 255);
    }

    public String getSchemeLabel() {
        return schemeLabel;
    }

    /**
     * Returns the current scheme's isSelectable result; callers throw a NullPointerException if no
     * scheme has been set yet.
     */
    public boolean isSchemeReadOnly() {
        return currentScheme.isSelectable();
    }
}
