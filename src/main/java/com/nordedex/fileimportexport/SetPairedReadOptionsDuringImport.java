package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Import options saying whether and how imported reads are paired: not at all, interlaced within
 * each file (which can be applied to each imported document directly), or as pairs of files (which
 * needs both files imported first). Pairs of files can only be chosen once direct-only mode is
 * turned off.
 */
public class SetPairedReadOptionsDuringImport extends Options {
    private static final OptionValue NOT_PAIRED = new OptionValue("notPaired", "Not paired");
    private static final OptionValue INTERLACED = new OptionValue("interlaced", "Interlaced (mates alternate within each file)");
    private static final OptionValue PAIRS_OF_FILES = new OptionValue("pairsOfFiles", "Pairs of files (one file per mate)");

    private final ComboBoxOption<OptionValue> pairing;
    private final IntegerOption expectedDistance;
    private final ComboBoxOption<OptionValue> orientation;
    private boolean directOnly = true;
    private boolean fastqImport;

    public SetPairedReadOptionsDuringImport() {
        super(SetPairedReadOptionsDuringImport.class);
        pairing = addComboBoxOption("pairing", "Paired reads:", Arrays.asList(NOT_PAIRED, INTERLACED), NOT_PAIRED);
        OptionValue[] orientations = new OptionValue[PairedReadManager.Orientation.values().length];
        for (int i = 0; i < orientations.length; i++) {
            PairedReadManager.Orientation o = PairedReadManager.Orientation.values()[i];
            orientations[i] = new OptionValue(o.name(), o.name());
        }
        orientation = addComboBoxOption("orientation", "Orientation:", orientations, orientations[PairedReadManager.Orientation.ForwardReverse.ordinal()]);
        expectedDistance = addIntegerOption("expectedDistance", "Expected distance:", 500, 1, Integer.MAX_VALUE);
    }

    /**
     * Options for importing the given files: pairs of files are offered only when there are at least two.
     */
    public SetPairedReadOptionsDuringImport(List<File> files) {
        this();
        setDirectOnly(files.size() < 2);
    }

    /**
     * @param fastqImport true when the reads come from a FASTQ import
     */
    public void setFastqImport(boolean fastqImport) {
        this.fastqImport = fastqImport;
    }

    public boolean isFastqImport() {
        return fastqImport;
    }

    /**
     * @param fastq true to mention FASTQ files
     * @return help text describing the pairing choices
     */
    public static String getHelp(boolean fastq) {
        String files = fastq ? "FASTQ files" : "files";
        return "<b>Paired reads</b>: choose <i>Interlaced</i> when the mates of each pair follow one another within each of the "
                + files + ", or <i>Pairs of files</i> when one file holds the first mates and the next file the second mates. "
                + "<i>Orientation</i> and <i>Expected distance</i> describe how the mates of a pair lie relative to one another.";
    }

    /**
     * @param directOnly true to offer only pairings that can be applied to each imported document
     *                   on its own
     */
    public void setDirectOnly(boolean directOnly) {
        this.directOnly = directOnly;
        if (directOnly) {
            if (pairing.getValue() == PAIRS_OF_FILES) {
                pairing.setValue(NOT_PAIRED);
            }
            pairing.setPossibleValues(Arrays.asList(NOT_PAIRED, INTERLACED));
        } else {
            pairing.setPossibleValues(Arrays.asList(NOT_PAIRED, INTERLACED, PAIRS_OF_FILES));
        }
    }

    public boolean isDirectOnly() {
        return directOnly;
    }

    /**
     * @return true if the chosen pairing can be applied to each imported document on its own
     */
    public boolean canApplyDirectly() {
        return pairing.getValue() != PAIRS_OF_FILES;
    }

    /**
     * @return true if each mate is in a different file and files are paired two by two
     */
    public boolean isPairedAcrossFiles() {
        return pairing.getValue() == PAIRS_OF_FILES;
    }

    /**
     * Applies a pairing that {@link #canApplyDirectly() can be applied directly} to an imported
     * sequence list: for interlaced reads, each read is paired with the next one. Other documents
     * are left unchanged.
     */
    public void applyTo(AnnotatedPluginDocument document) {
        if (pairing.getValue() != INTERLACED) {
            return;
        }
        PluginDocument pluginDocument = document.getDocumentOrNull();
        if (!(pluginDocument instanceof DefaultSequenceListDocument)) {
            return;
        }
        DefaultSequenceListDocument list = (DefaultSequenceListDocument) pluginDocument;
        PairedReadManager.Orientation chosen = PairedReadManager.Orientation.valueOf(orientation.getValue().getName());
        list.setPairedReadsManager(new PairedReadManager(list.getNucleotideSequences().size()).setInterlaced(expectedDistance.getValue(), chosen));
        document.saveDocument();
    }
}
