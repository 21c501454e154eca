/*
 * Builds the list of color schemes a sequence viewer can offer, picks a starting scheme from the
 * kind of data shown, and answers the color queries made while rendering. setCurrentScheme fills
 * three 127-entry lookup tables and their character maps, records whether the scheme colors by
 * position, by character or by alignment column, and then calls recalculate. For column schemes,
 * recalculate hands a ColorCalculation job to a single background thread and keeps a progress
 * listener while that job is pending. During that time the query methods return null, and they
 * throw if no calculation has been marked complete. Change listeners fire when a column job is
 * created and again when recalculate ends.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.rendering.RenderingColors;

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

import unnamed.DebugLog;
import unnamed.DelayedAction;

/** Manages colors for a sequence viewer. */
public final class ColorSchemeManager {

    final SequenceViewer viewer;
    private final boolean isProtein;
    private String schemeLabel;
    private ColorScheme currentScheme;
    private Options currentOptions;
    private String currentOptionsTitle;
    private Runnable currentAction;
    private final ColorScheme foregroundScheme;
    private final ColorScheme defaultScheme;
    public ColorScheme getSelectedScheme() { return initialScheme; }
    /**
     * A single worker thread runs the jobs one after another, so a newly queued job never runs
     * alongside an earlier one.
     */
    private final ExecutorService calcExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread ret = new Thread(runnable, "ColorPropertiesCalculation");
            ret.setPriority(Thread.NORM_PRIORITY);
            return ret;
        }
    });
    /**
     * Fires when the current scheme's options change. It reapplies the same scheme, which refills
     * every color table and starts a new recalculation.
     */
    private SimpleListener optionsListener = new SimpleListener() {
        public void objectChanged() {
            setCurrentScheme(currentScheme);
        }
    };


    /**
     * The schemes field initializer runs before this body, so the list exists here and receives
     * the entries in display order. The fixed black "Default" entry goes first, then the caller's
     * extra schemes, then the protein or nucleotide sets, then the alignment-only schemes and,
     * last, the annotation scheme.
     */
    public ColorSchemeManager(SequenceViewer host, boolean isProtein, List<ColorScheme> extraSchemes, boolean isAlignment,
                       boolean isNucleotideSequences, boolean isFasta) {
        viewer = host;
        this.isProtein = isProtein;

        final ColorScheme defaultBackgroundScheme, defaultForegroundScheme;
        ColorScheme defaultExtraScheme;

        // The fixed scheme is kept in a local because the nucleotide light foreground and the
        // annotation scheme are both built on top of it.
        ColorSchemeFixed defaultFixedScheme = new ColorSchemeFixed(Color.BLACK, "Default");
        schemes.add(defaultFixedScheme);

        for(ColorScheme scheme : extraSchemes) {
            schemes.add(scheme);
        }

        if(isProtein) {
            defaultBackgroundScheme  = editable(new ColorSchemeProteinBackgroundScheme1());
            defaultForegroundScheme  = editable(new ColorSchemeProteinForegroundScheme1());
            foregroundScheme = defaultForegroundScheme;
            // The protein starting choice is the background scheme for alignments and FASTA data
            // and the foreground scheme otherwise. The nucleotide branch below looks only at
            // isAlignment.
            defaultExtraScheme = (isAlignment || isFasta) ? defaultBackgroundScheme : defaultForegroundScheme;
            schemes.add(defaultForegroundScheme);
            schemes.add(editable(new ColorSchemeProteinRasmolForeground()));
            schemes.add(defaultBackgroundScheme);
            schemes.add(editable(new ColorSchemeProteinHydrophobicity(false)));
            schemes.add(editable(new ColorSchemeProteinPolarity()));
            schemes.add(editable(new ColorSchemeProteinRasmolBackground()));
            schemes.add(editable(new ColorSchemeProteinClustalBackground()));
            schemes.add(editable(new ColorSchemeProteinMacCladeBackground()));
            schemes.add(new ColorSchemeAnimated(defaultBackgroundScheme));
            if(isXmasSeason()) {
                schemes.add(new ColorSchemeXmas(defaultBackgroundScheme));
            }
            defaultScheme = defaultExtraScheme;
        }
        else {
            defaultBackgroundScheme  = editable(new ColorSchemeDNABackgroundScheme1());
            defaultForegroundScheme = editable(new ColorSchemeDNALightForeground(defaultFixedScheme));
            foregroundScheme = defaultForegroundScheme;
            defaultExtraScheme = isAlignment ? defaultBackgroundScheme : defaultForegroundScheme;
            defaultScheme = defaultExtraScheme;
            schemes.add(defaultForegroundScheme);
            schemes.add(editable(new ColorSchemeDNALightForeground(new ColorSchemeDNABackgroundScheme1())));
            schemes.add(defaultBackgroundScheme);
            schemes.add(editable(new ColorSchemeDNADarkForeground()));
            schemes.add(editable(new ColorSchemeDNADarkBackground()));
            schemes.add(editable(new ColorSchemeDNAClustalBackground()));
            schemes.add(editable(new ColorSchemeDnaMacCladeBackground()));
            schemes.add(editable(new ColorSchemeDNA_CGvsAT()));
            schemes.add(editable(new ColorSchemeDNAPurineVsPyrimidine()));
            schemes.add(new ColorSchemeAnimated(defaultBackgroundScheme));

            if(isXmasSeason()) {
                schemes.add(new ColorSchemeXmas(defaultBackgroundScheme));
            }
            // Coloring by translation is offered only for nucleotide data, and it falls back to
            // the same default that was chosen for this data.
            schemes.add(new ColorSchemeByTranslation(host, defaultExtraScheme));
        }
        
        if(isAlignment && !isFasta) {
            // The similarity scheme is only built when the viewer holds fewer than 1000000
            // sequences; at that count or above it is not offered at all.
            if(viewer.getSequenceCount() < 1000000) {
                SimilarityColorScheme score = new SimilarityColorScheme(!isProtein, isNucleotideSequences);
                schemes.add(score);
                // Similarity becomes the starting scheme only for protein alignments, and only
                // when the scheme reports itself enabled.
                if(score.isEnabled() && isProtein) {
                    defaultExtraScheme = score;
                }
            }

            if(viewer.alignment.hasAnyPairedReads()) {
                ColorScheme reads = new ColorSchemePairedReads(viewer);
                schemes.add(reads);
                // Paired reads override every earlier choice, and the check at the extra-schemes
                // step below keeps this choice in place.
                defaultExtraScheme = reads;
            }

            if(viewer.isMapped() && viewer.hasMappedLocations()) {
                schemes.add(new ColorSchemeNumberOfMappedLocations(viewer, new ColorSchemeDNABackgroundScheme1()));
            }
            if(!isProtein) {
                schemes.add(new ColorSchemeDirection(viewer));
            }
        }

        // The annotation scheme gets a copy of the list as it stands here, so it sees every scheme
        // before it but not itself.
        schemes.add(new ColorSchemeByAnnotation(viewer, defaultFixedScheme, new ArrayList<>(schemes)));
        assert defaultExtraScheme.isEnabled();

        // The caller's first extra scheme wins whenever it is enabled, unless paired reads were
        // chosen. For example, a protein alignment with an enabled similarity scheme and an
        // enabled extra scheme starts on the extra scheme.
        if(extraSchemes.size() > 0 && extraSchemes.get(0).isEnabled() && !(defaultExtraScheme instanceof ColorSchemePairedReads)) {
            defaultExtraScheme = extraSchemes.get(0);
        }

        assert defaultExtraScheme.isEnabled();

        // Every scheme's options start hidden.
        for(ColorScheme scheme : schemes) {
            if(scheme.getOptions() != null) {
                scheme.getOptions().setVisible(false);
            }
        }

        // initialScheme is the value getSelectedScheme returns. It may differ from defaultScheme,
        // which is fixed earlier and does not see the similarity, paired-read or extra-scheme
        // overrides.
        this.initialScheme = defaultExtraScheme;
        // Coalesces repeated scheduleRecalculation calls into one recalculate, run after the
        // viewer's refresh delay.
        calcTask = new DelayedAction(viewer.refreshScheduler.getDelay()) {
            @Override
            protected void act() {
                recalculate();
            }
        };
    }

    /**
     * The boolean passed to the wrapper is true for nucleotide managers and false for protein
     * ones.
     */
    private ColorScheme editable(ColorScheme wrap) {
        return new ColorSchemeEditable(wrap, !isProtein);
    }

    private final ColorScheme initialScheme;


    /**
     * Counts jobs handed to the executor in recalculate. waitForCalculations blocks until it reads
     * zero.
     */
    AtomicInteger pendingCalculations = new AtomicInteger();
    BasicProgressListener progressListener = null;
    /**
     * Read by checkReady; query methods throw while this is false and no calculation is running.
     */
    boolean calculationsComplete = false;

    private DelayedAction calcTask;

    /** This method will return when all pending background color calculations are complete*/
    public void waitForCalculations() {
        long time = DebugLog.now();
        // Polls every 10 ms. An interrupt does not end the wait; the loop exits only once the
        // counter reads zero.
        while(pendingCalculations.get() > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {

            }
        }
        DebugLog.logElapsed(time, 50, "WaitForColorsToAbort");
    }

    /** This method stops any pending calculations from completing. */
    public void cancelCalculation(boolean now) {
        // Does nothing when no calculation is in progress, so a cancel with now set never triggers
        // a recalculate from an idle state.
        if(progressListener != null) {
            calculationsComplete = false;
            progressListener.cancel();
            progressListener = null;
            if(now) {
                // runNow drives act, which calls recalculate. recalculate itself cancels with now
                // set to false, so this does not loop.
                calcTask.runNow();
            }
        }
    }

    /**
    * This method causes a calculation to run in response to a change of scheme or options.
    */
    public void scheduleRecalculation() {
        calcTask.schedule();
    }

    /**
    * Starts a new background color calculation if the current scheme is an {@link AlignmentColumnColorScheme},
    * otherwise marks the calculations as complete.
    */
    public void recalculate() {
        // Cancels any earlier job first, so at most one progress listener is current at a time.
        cancelCalculation(false);
        if (columnScheme != null) {
            progressListener = new BasicProgressListener();
            // Listeners fire here while isCalculating is already true, letting them show the
            // calculating state.
            changeListeners.fire();
            ColorCalculation
                 job = new ColorCalculation(this, progressListener, columnScheme, viewer.getSequenceType());
            // A closed viewer gets no job, yet the listener stays set, so isCalculating keeps
            // returning true.
            if(!viewer.isClosed()) {
                    pendingCalculations.incrementAndGet();
                    calcExecutor.execute(job);
            }
        }
        else {
            // Non-column schemes need no background work, so rendering may start at once.
            calculationsComplete = true;
        }
        changeListeners.fire();
        viewer.repaint();
    }

    public void shutdownCalculations() {
        if(progressListener != null) {
            progressListener.cancel();
            progressListener = null;
        }
        // After shutdown the executor takes no new jobs, so this is meant for when the viewer is
        // being disposed.
        calcExecutor.shutdown();
    }

    private List<ColorScheme> schemes = new ArrayList<ColorScheme>();

    public ColorScheme[] getSchemes() {
        return schemes.toArray(new ColorScheme[schemes.size()]);
    }

    /**
     * The tables are indexed by char value 0 to 126, so any character passed to the table lookups
     * must be below 127.
     */
    private Color[] foregroundColors = new Color[127];
    private Color[] backgroundColors = new Color[127];
    private Color[] zoomedOutColors = new Color[127];

    /**
     * Set the color scheme to use.  Fires a color scheme change.
     */
    public void setCurrentScheme(ColorScheme scheme) {
        // Moves the options listener from the old scheme's options to the new one, so only the
        // current scheme's option changes trigger a refresh.
        assert scheme.isEnabled();
        schemeLabel = scheme.getLabel();
        currentScheme = scheme;
        if(currentOptions != null) {
            currentOptions.removeChangeListener(optionsListener);
        }
        currentOptions = currentScheme.getOptions();
        currentOptionsTitle = currentScheme.getOptionsTitle();
        if(currentOptions != null) {
            currentOptions.addChangeListener(optionsListener);
        }
        currentAction = currentScheme.getAction();

        // All three roles are cleared first, so a role kept from the previous scheme never leaks
        // into the next one.
        columnScheme = null;
        if(scheme instanceof AlignmentColumnColorScheme) {
            columnScheme = (AlignmentColumnColorScheme)scheme;
        }
        positionalScheme = null;
        characterScheme = null;
        // A scheme may report both uses. The lookup methods then try the positional role first, so
        // the character role only decides when no positional scheme is set.
        if(scheme.usesPositions()) {
            positionalScheme = scheme;
        }
        if(scheme.usesCharacters()) {
            characterScheme = scheme;
        }

        // The tables must be filled before recalculate, because recalculate repaints the viewer.
        fillColors(foregroundColors, scheme, foregroundMap, WhatColor.Foreground);
        fillColors(backgroundColors, scheme, backgroundMap, WhatColor.Background);
        fillColors(zoomedOutColors, scheme, zoomedOutMap, WhatColor.ZoomedOut);

        recalculate();
    }

    public ColorScheme getCurrentScheme() {
        return currentScheme;
    }

    /**
     * Returns a read-only view, not a copy, so it reflects the refill done on every later scheme
     * change.
     */
    public Map<Character, Color> getBackgroundMap() {
        return Collections.unmodifiableMap(backgroundMap);
    }

    public Map<Character, Color> getForegroundMap() {
        return Collections.unmodifiableMap(foregroundMap);
    }

    Map<Character, Color> backgroundMap = new HashMap<Character, Color>();
    Map<Character, Color> foregroundMap = new HashMap<Character, Color>();
    Map<Character, Color> zoomedOutMap = new HashMap<Character, Color>();

    private ColorScheme positionalScheme = null;
    private ColorScheme characterScheme  = null;
    private AlignmentColumnColorScheme columnScheme = null;


    public boolean isTranslated() {
        return currentScheme instanceof ColorSchemeByTranslation;
    }


    /**
     * Does nothing while the current scheme is read-only; otherwise it sets the scheme through the
     * options panel's color setting.
     */
    public void applyDefaultScheme() {
        if(!isCurrentReadOnly()) {
            viewer.optionsPanel.colorOptions.colorScheme.setValue(defaultScheme);
        }
    }

    /**
     * A scheme returning null falls back to RenderingColors.DEFAULT for foreground and black for
     * background.
     */
    public Color colorAt(int row, boolean foreground) {
        Color ret = currentScheme.colorAt(row, foreground);
        return ret != null ? ret : (foreground ? RenderingColors.DEFAULT : Color.BLACK);
    }

    private enum WhatColor { Background, Foreground, ZoomedOut }

    /**
     * Clears the map so no entries from the previous scheme survive the refill.
     */
    private void fillColors(Color[] array, ColorScheme scheme, Map<Character, Color> map, WhatColor which) {
        map.clear();
        // The map comes from the scheme itself only if it keeps its own map; otherwise it comes
        // from the default foreground scheme, while the array always uses the given scheme.
        ColorScheme effectiveMap = scheme.usesOwnMap() ? scheme : foregroundScheme;
        for(int i = 0; i < 127; i++) {
            // Each slot holds the color of the uppercased character. For example slot 97 ('a')
            // gets the color for 'A', and both slots write key 'A' in the map with the same value.
            char character = Character.toUpperCase((char) i);
            array[i] = colorFor(scheme, which, character);
            map.put(character, colorFor(effectiveMap, which, character));
        }
        // Any scheme change that is not read-only switches the selection highlight option off. The
        // null check covers calls made before the options panel exists.
        if(viewer.optionsPanel != null && !isCurrentReadOnly() && viewer.optionsPanel.selectionOptions.highlightOption.getValue()) {
            viewer.optionsPanel.selectionOptions.highlightOption.setValue(false);
        }
    }

    /**
     * Returns null for a null scheme or when the scheme itself has no color for the character.
     */
    private Color colorFor(ColorScheme scheme, WhatColor type, char character) {
        Color ret = null;
        if(scheme != null) {
            if(type == WhatColor.Background) {
                ret = scheme.backgroundColor(character);
            }
            else if(type == WhatColor.Foreground) {
                ret = scheme.foregroundColor(character);
            }
            else if(type == WhatColor.ZoomedOut) {
                ret = scheme.zoomedOutColor(character);
            }
        }
        return ret;
    }

    /**
     * The progress listener exists only from recalculate until a cancel, so its presence is the
     * calculating flag.
     */
    public boolean isCalculating() {
        return progressListener != null;
    }

    SimpleListenerManager changeListeners = new SimpleListenerManager();
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public Options getOptions() {
        return currentOptions;
    }

    public String getSchemeTitle() {
        return currentOptionsTitle;
    }


    public Runnable getCurrentAction() {
        return currentAction;
    }


    /**
     * Throws when a cancel cleared the completion flag and no new calculation has been started
     * since.
     */
    private void checkReady() {
        if(!calculationsComplete) {
            throw new IllegalStateException("Shouldn't be attempting to render until background calculations " +
                    "complete. This probably indicates that abortBackgroundCalculation was called without a follow up call " +
                    "to schemeOrCharactersChanged (via manager.sequenceCharactersChanged or manager.annotations.annotationsChanged)");
        }
    }

    /** Returns null while a calculation on the background thread is going on */
    public Color foregroundAt(int position, int yPos, char character, boolean forceDefault) {
        // Returns null during a calculation so callers can skip painting. With forceDefault set
        // and no positional or character scheme, the result is also null.
        if(isCalculating()) {
            return null;
        }
        checkReady();

        if(positionalScheme != null) {
            return positionalScheme.foregroundAt(position, yPos, character, forceDefault);
        }
        else if(characterScheme != null) {
            return characterScheme.foregroundColor(character);
        }
        return forceDefault ? null : foregroundColors[character];
    }


    /** Returns null while a calculation on the background thread is going on */
    public Color backgroundAt(int position, int yPos, char character, boolean forceDefault) {
        // Follows the same precedence as foregroundAt: positional scheme first, then the character
        // scheme, then the precomputed background table.
        if(isCalculating()) {
            return null;
        }
        checkReady();

        if(positionalScheme != null) {
            return positionalScheme.backgroundAt(position, yPos, character, forceDefault);
        }
        else if(characterScheme != null) {
            return characterScheme.backgroundColor(character);
        }
        return forceDefault ? null : backgroundColors[character];
    }
    
    /**
     * Always delegates to the current scheme, without using the positional or character roles.
     */
    public Color sequenceColor(int position, int yPos, int sequenceIndex, CharSequence sequence, boolean forceDefault) {
        if(isCalculating()) {
            return null;
        }
        checkReady();
        return currentScheme.sequenceColorAt(position, yPos, sequenceIndex, sequence, forceDefault);
    }
    
    public boolean hasPositionalScheme() {
        return positionalScheme != null;
    }

    public boolean hasCharacterScheme() {
        return characterScheme != null;
    }

    /**
     * Never returns null. A null from the raw lookup becomes RenderingColors.DEFAULT when
     * forceDefault is set and black otherwise, and that includes the case where a calculation is
     * running.
     */
    public Color zoomedOutAt(int position, int yPos, char character, boolean forceDefault) {
        Color color = zoomedOutRaw(position, yPos, character, forceDefault);
        if(color == null) {
            color = forceDefault ? RenderingColors.DEFAULT : Color.BLACK;
        }
        return color;
    }

    /**
     * Unlike foregroundAt, this uses the scheme's zoomedAt for positional schemes and
     * zoomedOutColor for character schemes.
     */
    private Color zoomedOutRaw(int position, int yPos, char character, boolean forceDefault) {
        if(isCalculating()) {
            return null;
        }
        checkReady();

        if(positionalScheme != null) {
            return positionalScheme.zoomedAt(position, yPos, character, forceDefault);
        }
        else if(characterScheme != null) {
            return characterScheme.zoomedOutColor(character);
        }
        return forceDefault ? null : zoomedOutColors[character];
    }

    /**
     * Uses a US-locale calendar for the current day of the year.
     */
    private boolean isXmasSeason() {
        Calendar today = Calendar.getInstance(Locale.US);
        int day = today.get(Calendar.DAY_OF_YEAR);
        int year = today.get(Calendar.YEAR);
        int extra = 0;
        // Gregorian leap rule, grouped by operator precedence as (divisible by 4 and not by 100)
        // or divisible by 400; 2000 counts as a leap year, 1900 does not.
        if((year % 4 == 0) && (year % 100 != 0) || year % 400 == 0) {
            extra = 1;
        }
        // Accepts adjusted days 353 to 359 only. In a leap year day 360 becomes 359 and is
        // accepted, while day 353 becomes 352 and is rejected.
        return 352 < (day - extra) && (day - extra) < 360;        
    }

    /**
     * Each call returns a new Color instance, so comparisons need equals rather than ==.
     */
    public Color getHighlightColor() {
        return new Color(0xd8, 0xdf, 0xef);
    }

    public Color getPaleColor() {
        return new Color(0xe1, 0xe1, 0xff);
    }

    public Color getBlueColor() {
        return new Color(0x8c, 0x8c, 0xff);
    }

    public String getSchemeLabel() {
        return schemeLabel;
    }

    /**
     * Requires a current scheme, which exists only after setCurrentScheme has run once.
     */
    public boolean isCurrentReadOnly() {
        return currentScheme.isReadOnly();
    }
}
