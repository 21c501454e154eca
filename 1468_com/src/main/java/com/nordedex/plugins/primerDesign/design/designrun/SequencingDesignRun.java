/*
 * Builds Primer3 settings for picking sequencing primers, taking the document, options and
 * sequence mapping from a wrapped design run. The template is the mapped sequence in upper case.
 * The length given to the sequencing options and to the design-region limit is the mapped length
 * for a selection region and the full document length otherwise. A thread set through setThread is
 * started by a buildSettings call while it is still unstarted.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.DesignForSequencingOptions;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.PrimerDesignUtils;
import com.nordedex.plugins.primerDesign.TmSettingsConverter;
import com.nordedex.plugins.primerDesign.design.transform.Transform;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags2;

import java.util.Arrays;

public class SequencingDesignRun implements Primer3InputProvider {
    private final PrimerDesignRun designRun;
    private final DesignForSequencingOptions sequencingOptions;

    /**
     * Started from buildSettings, so it must be set before a build for that build to start it.
     */
    private Thread thread;

    public static Primer3InputProvider create(PrimerDesignRun designRun, DesignForSequencingOptions sequencingOptions) {
        return new SequencingDesignRun(designRun, sequencingOptions);
    }

    private SequencingDesignRun(PrimerDesignRun taskInfo, DesignForSequencingOptions sequencingOptions) {
        this.designRun = taskInfo;
        this.sequencingOptions = sequencingOptions;
    }

    @Override
    public Transform getSequenceMapping() {
        return designRun.getSequenceMapping();
    }

    @Override
    public Primer3Settings buildSettings(int taskCount) {
        Primer3Settings settings = new Primer3Settings();
        DesignOptions options = designRun.getOptions();
        settings.put(Primer3Tags.TASK, "pick_sequencing_primers");
        settings.putAll(options.getCharacteristicsOptions().toPrimer3Settings());
        settings.putAll(TmSettingsConverter.toPrimer3Settings(options.getTmOptions()));

        SequenceDocument document = designRun.getDocument();
        CharSequence sequence = getSequenceMapping().mapSequence(document.getCharSequence());


        settings.put(Primer3Tags2.TEMPLATE, sequence.toString().toUpperCase());
        int seqLen;
        if (sequencingOptions.isSelectionRegion()) {
            seqLen = sequence.length();
        } else {
            seqLen = document.getSequenceLength();
        }
        settings.putAll(sequencingOptions.createPrimer3Settings(seqLen));

        // only start the thread the first time the settings are built
        if (thread != null && thread.getState().equals(Thread.State.NEW)) {
            thread.start();
        }

        // The outer interval comes from the options' generic region settings, not from the wrapped
        // run's target regions, and it is limited using the seqLen chosen above.
        Interval interval = PrimerDesignUtils.limitIntervalToRegion(options.getGenericRegionOptions().getOuterInterval(), document.getSequenceLength(), document.isCircular(), seqLen, options.getCharacteristicsOptions().getSequencingIncludeRegionStart());
        settings.put(Primer3Tags.DESIGN_REGIONS, Arrays.asList(interval));


        return settings;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }
}
