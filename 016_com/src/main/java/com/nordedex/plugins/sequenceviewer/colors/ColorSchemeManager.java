/*
 * Builds the list of color schemes offered for protein or nucleotide data and picks the scheme to
 * select first. setScheme turns a chosen scheme into per-character color tables and cached maps.
 * For alignment-column schemes it also queues a ColorCalculationTask on a single background
 * thread. While that task runs, progressListener is non-null, and the foreground, background and
 * zoomed-out getters return null. The task and the manager share pendingTasks, progressListener,
 * listeners and viewer, and the task's event-thread callback clears progressListener when it
 * finishes.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.rendering.RenderingColors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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
 * Handles all the internal color calculations used by the sequence viewer
 */
@SuppressWarnings({"Java1.5API"})
public final class ColorSchemeManager {

    // Package-private because ColorCalculationTask reads sequenceData, isContig, editingModel and
    // repaintAll through it.
    final SequenceViewerController viewer;
    private final boolean isProtein;

    private String label;
    private ColorScheme currentScheme;
    private Options currentOptions;
    private String currentHelp;
    private Runnable currentRunnableOptions;

    // graphScheme is the foreground scheme used for the cached maps when the current scheme
    // declines graph colors. defaultScheme is what restoreDefaultScheme returns to, and
    // selectedScheme is the constructor's final pick.
    private final ColorScheme graphScheme;
    private final ColorScheme defaultScheme;
    private final ColorScheme selectedScheme;

    // One thread, so queued calculations run one at a time in submission order.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ColorPropertiesCalculation");
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    });

    public ColorSchemeManager(SequenceViewerController viewer, boolean isProtein, List<ColorScheme> customColorSchemes,
                              boolean includeSimilarity, boolean enableSimilarity, boolean isExperimentalDataView)
    {
        this.viewer = viewer;
        this.isProtein = isProtein;

        ColorScheme scheme;
        // The fixed black scheme is always first in the list, ahead of any custom schemes.
        ColorSchemeFixed defaultColor = new ColorSchemeFixed(Color.BLACK, "Default");

        schemes.add(defaultColor);

        for(ColorScheme customScheme : customColorSchemes) {
            schemes.add(customScheme);
        }

        if(isProtein) {
            ColorScheme proteinBGScheme1 = makeEditable(new ColorSchemeProteinBackgroundScheme1());
            ColorScheme proteinFGScheme1 = makeEditable(new ColorSchemeProteinForegroundScheme1());
            graphScheme = proteinFGScheme1;

            // With similarity included, the background scheme is the default; otherwise the
            // foreground scheme is.
            scheme = includeSimilarity ? proteinBGScheme1 : proteinFGScheme1;
            defaultScheme = scheme;

            schemes.add(proteinFGScheme1);
            schemes.add(makeEditable(new ColorSchemeProteinRasmolForeground()));
            schemes.add(proteinBGScheme1);
            schemes.add(makeEditable(new ColorSchemeProteinHydrophobicity(false)));
            schemes.add(makeEditable(new ColorSchemeProteinPolarity()));
            schemes.add(makeEditable(new ColorSchemeProteinRasmolBackground()));
            schemes.add(makeEditable(new ColorSchemeProteinClustalBackground()));
            schemes.add(makeEditable(new ColorSchemeProteinMacCladeBackground()));
            schemes.add(new ColorSchemeAnimated(proteinBGScheme1));

        } else {
            ColorScheme dnaBGScheme1 = makeEditable(new ColorSchemeDNABackgroundScheme1());
            ColorScheme dnaLightFG = makeEditable(new ColorSchemeDNALightForeground(defaultColor));
            graphScheme = dnaLightFG;

            scheme = includeSimilarity ? dnaBGScheme1 : dnaLightFG;
            defaultScheme = scheme;

            schemes.add(dnaLightFG);
            schemes.add(makeEditable(new ColorSchemeDNALightForeground(new ColorSchemeDNABackgroundScheme1())));
            schemes.add(dnaBGScheme1);
            schemes.add(makeEditable(new ColorSchemeDNADarkForeground()));
            schemes.add(makeEditable(new ColorSchemeDNADarkBackground()));
            schemes.add(makeEditable(new ColorSchemeDNAClustalBackground()));
            schemes.add(makeEditable(new ColorSchemeDnaMacCladeBackground()));
            schemes.add(makeEditable(new ColorSchemeDNA_CGvsAT()));
            schemes.add(makeEditable(new ColorSchemeDNAPurineVsPyrimidine()));
            schemes.add(new ColorSchemeAnimated(dnaBGScheme1));
            schemes.add(new ColorSchemeByTranslation(viewer, defaultScheme));
        }

        // Later overrides win. An enabled similarity scheme replaces the default for protein only,
        // an enabled paired-reads scheme replaces that, and an enabled first custom scheme below
        // replaces everything.
        if(includeSimilarity && !isExperimentalDataView) {
            SimilarityColorScheme simScheme = new SimilarityColorScheme(!isProtein, enableSimilarity);
            schemes.add(simScheme);
            if(simScheme.isEnabled() && isProtein) {
                scheme = simScheme;
            }
            if(viewer.pairedReads.hasAnyPairedReads()) {
                ColorScheme pairedScheme = new ColorSchemePairedReads(viewer);
                schemes.add(pairedScheme);
                if(viewer.stats.isPairedReadsEnabled()) {
                    scheme = pairedScheme;
                }
            }
        }

        // Gets a copy of every scheme added so far, so the annotation scheme's own list never
        // contains itself.
        schemes.add(new ColorSchemeByAnnotation(viewer, defaultColor, new ArrayList<ColorScheme>(schemes)));


        assert scheme.isEnabled();

        if(customColorSchemes.size() > 0 && customColorSchemes.get(0).isEnabled()) {
            scheme = customColorSchemes.get(0);
        }

        assert scheme.isEnabled();

        // Hides the options of every scheme; setScheme later shows them only through getOptions
        // for the current one.
        for (ColorScheme s: schemes) {
            if (s.getOptions() != null)
                s.getOptions().setVisible(false);
        }

        // Only records the pick. currentScheme stays null until setScheme is called, so methods
        // that read it, such as isHighlightingAllowed, need setScheme first.
        selectedScheme = scheme;
    }

    /** wraps a scheme with an Editable color scheme to make it editable
     * @param scheme the scheme to edit
     * @return an editable version of the color scheme
     */
    private ColorScheme makeEditable(ColorScheme scheme) {
        // The editable wrapper's flag is true for nucleotide data and false for protein.
        return new ColorSchemeEditable(scheme, !isProtein);
    }

    public ColorScheme getSelectedScheme() {
        return selectedScheme;
    }


    // Counts tasks that are queued or running. It is raised before execute and lowered by the
    // task.
    AtomicInteger pendingTasks = new AtomicInteger();
    // Non-null exactly while a calculation is in flight; isCalculating reads it and the getters
    // return null while it is set.
    BasicProgressListener progressListener = null;

    /**
     * Waits until all pending color calculations have finished or aborted
     */
    public void waitForPendingTasks() {
        long time = Logs.start();
        // Polls every 10 ms and ignores interrupts. The task lowers the count before posting its
        // event-thread callback, so waiting on the event thread does not block on that callback.
        while(pendingTasks.get() > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                /* ok just continue to wait*/
            }
        }
        Logs.duration(time, 50, "WaitForColorsToAbort");
    }

    // Cancelling makes a queued task return at once and makes a finished task's callback skip the
    // repaint.
    public void cancelCalculation() {
        if(progressListener != null) {
            progressListener.cancel();
            progressListener = null;
        }
    }
    public void startCalculation() {
        cancelCalculation();

        // Only alignment-column schemes need a background pass; other schemes use the tables
        // already filled by setScheme.
        if(columnScheme != null) {
            progressListener = new BasicProgressListener();
            // Fired once the new listener is set, so observers see isCalculating turn true.
            listeners.fire();
            BasicProgressListener listener = progressListener;
            AlignmentColumnColorScheme scheme = columnScheme;
            List sequences = new ArrayList(viewer.getSequenceCount());
            SequenceType type = viewer.getSequenceType();
            // Takes immutable copies of every sequence so the background thread works on a
            // snapshot and not on the live store.
            for(int i = 0; i < viewer.getSequenceCount(); i++) {
                sequences.add(SequenceCharSequence.valueOf(
                        CharSequenceUtilities.immutableCopyOf(viewer.sequenceStore.getSequenceAt(i))));
            }
            Runnable runnable = new ColorCalculationTask(this, listener, sequences, scheme, type);
            // Incremented before execute so a waiter cannot see zero between submission and the
            // start of the task.
            pendingTasks.incrementAndGet();
            executor.execute(runnable);
        }
        // Fires and repaints whether or not a calculation was started, so the view reflects the
        // new tables at once.
        listeners.fire();
        viewer.repaintAll();
    }

    public void dispose() {
        if(progressListener != null) {
            progressListener.cancel();
            progressListener = null;
        }
        // shutdown lets queued tasks finish; the cancel above makes them return early.
        executor.shutdown();
    }

    // Field initializers run before the constructor body, so this list exists when the constructor
    // fills it.
    private List<ColorScheme> schemes = new ArrayList<ColorScheme>();

    public ColorScheme[] getSchemes() {
        return schemes.toArray(new ColorScheme[schemes.size()]);
    }

    // Indexed directly by character code, for codes 0 through 126.
    private Color foregroundColors[] = new Color[127];
    private Color backgroundColors[] = new Color[127];
    private Color zoomedOutColors[] = new Color[127];

    public void setScheme(ColorScheme scheme) {

        assert scheme.isEnabled();

        label = scheme.getLabel();
        currentScheme = scheme;
        // Moves the options listener from the old scheme's options to the new one, so only the
        // current scheme's option changes trigger a rebuild.
        if (currentOptions != null) {
            currentOptions.removeChangeListener(optionsListener);
        }
        currentOptions = currentScheme.getOptions();
        currentHelp = currentScheme.getHelp();
        if (currentOptions != null) {
            currentOptions.addChangeListener(optionsListener);
        }
        currentRunnableOptions = currentScheme.getRunnableOptions();

        // Both fields are reset first so that nothing from the previous scheme survives. A scheme
        // can be both index-based and animated, and the getters check the index scheme first.
        columnScheme = null;
        if(scheme instanceof AlignmentColumnColorScheme) {
            columnScheme = (AlignmentColumnColorScheme)scheme;
        }

        indexScheme = null;
        animatedScheme = null;
        if(scheme.isIndexColorScheme()) {
            indexScheme = scheme;
        }

        if(scheme.isAnimatedScheme()) {
            animatedScheme = scheme;
        }

        // The tables must be filled before startCalculation, which repaints with them.
        fillColorTables(foregroundColors, scheme, foregroundMap, WhatColor.Foreground);
        fillColorTables(backgroundColors, scheme, backgroundMap, WhatColor.Background);
        fillColorTables(zoomedOutColors, scheme, zoomedOutMap, WhatColor.ZoomedOut);

        startCalculation();
    }

    // Any option change re-applies the same scheme, rebuilding the tables and restarting the
    // calculation.
    private SimpleListener optionsListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            setScheme(currentScheme);
        }
    };

    public ColorScheme getCurrentScheme() {
        return currentScheme;
    }

    // Read-only views of the live maps, so they change whenever setScheme refills them.
    public Map<Character, Color> getBackgroundMap() {
        return Collections.unmodifiableMap(backgroundMap);
    }

    public Map<Character, Color> getForegroundMap() {
        return Collections.unmodifiableMap(foregroundMap);
    }

    Map<Character, Color> backgroundMap = new HashMap<Character, Color>();
    Map<Character, Color> foregroundMap = new HashMap<Character, Color>();
    Map<Character, Color> zoomedOutMap = new HashMap<Character, Color>();


    private ColorScheme indexScheme = null;
    private ColorScheme animatedScheme = null;
    private AlignmentColumnColorScheme columnScheme = null;

    public boolean isTranslationScheme() {
        return currentScheme instanceof ColorSchemeByTranslation;
    }

    public void restoreDefaultScheme() {
        // Only restore the default scheme when the current scheme doesn't allow highlighting residues
        if(!isHighlightingAllowed()) {
            viewer.controls.colors.colorsCombo.setValue(defaultScheme);
        }
    }

    public Color getZoomedOutColor(int base, boolean processAnnotations) {
        // Falls back to the annotation zoomed-out color, or to black, when the scheme gives none.
        Color color = currentScheme.lookupExtremelyZoomedOutColor(base, processAnnotations);
        if(color != null) {
            return color;
        }
        return processAnnotations ? RenderingColors.zoomedOutColor: Color.BLACK;
    }

    private enum WhatColor {
        Background,
        Foreground,
        ZoomedOut;
    }

    private void fillColorTables(Color[] colors, ColorScheme scheme, Map<Character, Color> cache, WhatColor what ) {
        cache.clear();
        ColorScheme graphSchemeToUse = scheme;
        // Schemes that decline graph colors leave the cached maps to graphScheme, while the tables
        // still use the scheme itself.
        if(!scheme.useForGraphColors()) {
            graphSchemeToUse = graphScheme;
        }
        for(int i = 0; i < 127; i++) {
            // Lower case shares the upper-case color: i = 97 gives 'A', so table slot 97 gets the
            // color of 'A', and the map only ever holds upper-case keys.
            char c = Character.toUpperCase((char) i);
            colors[i] = lookupColor(scheme, what, c);
            cache.put(c, lookupColor(graphSchemeToUse, what, c));
        }
        // Skipped while viewer.controls is still null. When the new scheme forbids highlighting,
        // this turns highlighting off if it is on.
        if(viewer.controls != null && !isHighlightingAllowed()) {
            boolean highlightingOn = (Boolean)viewer.controls.highlighting.showHighlighting.getValue();
            if(highlightingOn) {
                viewer.controls.highlighting.showHighlighting.setValue(false);
            }
        }
    }

    private Color lookupColor(ColorScheme scheme, WhatColor what, char character) {
        // Null when there is no scheme or the scheme has no color for the character.
        Color answer = null;
        if(scheme != null) {
            if(what == WhatColor.Background)  {
                answer = scheme.lookupBackgroundColor(character);
            } else if(what == WhatColor.Foreground) {
                answer = scheme.lookupForegroundColor(character);
            } else if(what == WhatColor.ZoomedOut) {
                answer = scheme.lookupZoomedOutColor(character);
            }
        }
        return answer;
    }

    public boolean isCalculating() {
        return this.progressListener != null;
    }

    SimpleListenerManager listeners = new SimpleListenerManager();

    public void addColorListener(SimpleListener simpleListener) {
        listeners.add(simpleListener);
    }

    public Options getOptions() {
        return currentOptions;
    }

    public String getHelp() {
        return currentHelp;
    }

    public Runnable getRunnableOptions() {
        return currentRunnableOptions;
    }

    public Color getForegroundColor(int sequence, int row, char theChar, boolean processAnnotation) {
        // Order of precedence: null while calculating, then the index scheme, then the animated
        // scheme, then null when annotations are processed, then the table. The character must be
        // below 127 because it indexes the table.
        if (isCalculating()) {
            return null;
        }
        if(indexScheme != null) {
            return indexScheme.lookupForegroundColor(sequence, row, theChar, processAnnotation);
        } else if(animatedScheme != null) {
            return animatedScheme.lookupForegroundColor(theChar); // always use the one true color and allow animation instead.
        } else if(processAnnotation) {
            return null;
        }
        return foregroundColors[theChar];
    }

    public Color getBackgroundColor(int sequence, int row, char theChar, boolean processAnnotation) {
        if (isCalculating()) {
            return null;
        }
        if(indexScheme != null) {
            return indexScheme.lookupBackgroundColor(sequence, row, theChar, processAnnotation);
        } else if(animatedScheme != null) {
            return animatedScheme.lookupBackgroundColor(theChar); // always use the one true color and allow animation instead.
        } else if(processAnnotation) {
            return null;
        }
        return backgroundColors[theChar];
    }

    public Color getZoomedOutColorForSequence(int seq, int row, int index, CharSequence seqId, boolean processAnnotations) {
        if (isCalculating()) {
            return null;
        }
        return currentScheme.lookupZoomedOutColor(seq, row, index, seqId, processAnnotations);
    }

    public boolean isIndexScheme() {
        return indexScheme != null;
    }

    public boolean isAnimatedScheme() {
        return animatedScheme != null;
    }

    public Color getZoomedOutColorAt(int sequence, int row, char theChar, boolean processAnnotation) {
        // Null from the lookup, including while calculating, becomes the annotation zoomed-out
        // color or black.
        Color answer = lookupZoomedOutColor(sequence,row, theChar, processAnnotation);
        if(answer == null) {
            answer = processAnnotation ? RenderingColors.zoomedOutColor : Color.BLACK;
        }
        return answer;
    }

    private Color lookupZoomedOutColor(int sequence, int row,  char theChar, boolean processAnnotation) {
        if (isCalculating()) {
            return null;
        }
        if(indexScheme != null) {
            return indexScheme.lookupZoomedOutColor(sequence, row, theChar, processAnnotation);
        } else if(animatedScheme != null) {
            return animatedScheme.lookupZoomedOutColor(theChar); // always use the one true color and allow animation instead.
        } else if(processAnnotation) {
            return null;
        }
        // As in the other getters, the character indexes the 127-entry table.
        return zoomedOutColors[theChar];
    }

    public String getLabel() {
        return label;
    }

    public boolean isHighlightingAllowed() {
        // Reads currentScheme, so it needs setScheme to have run first.
        return currentScheme.canHighlightResidues();
    }
}
