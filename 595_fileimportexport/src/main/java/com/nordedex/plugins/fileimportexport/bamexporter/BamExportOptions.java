/*
 * Holds the settings for exporting documents to a BAM-style file, plus a cached ConsensusReference
 * that describes the documents being exported. create builds a ConsensusSelection from the chosen
 * documents and picks one of three results: WithAlignments when the selection reports at least one
 * alignment, WithoutAlignments when it reports none, or ExceptionOptions when building it fails.
 * An ExceptionOptions result lets the failure surface during export instead of while the options
 * are shown. While writing, the exporter reads the abstract getters and calls prepareDocuments to
 * get a selection that matches the documents actually written, reusing the cached one when it
 * still fits.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public abstract class BamExportOptions extends Options {
    /**
     * Carries an exception from create to the exporter. It extends Options rather than
     * BamExportOptions, so the exporter must test for it before casting to BamExportOptions.
     */
    static class ExceptionOptions extends Options {
        final Exception exception;

        ExceptionOptions(Exception exception) {
            this.exception = exception;
        }
    }

    /**
     * The selection these options were built for. prepareDocuments may replace it with a fresh
     * ConsensusSelection, which later calls with matching sources then reuse.
     */
    protected ConsensusReference documentSpecificData;

    public static Options create(String name, AnnotatedPluginDocument[] document, boolean includeBai) {
        try {
            List<DocumentExportItem> sources = Arrays.stream(document).map(
                    doc -> new DocumentExportItem(doc)
            ).collect(Collectors.toList());
            ConsensusReference.ConsensusSelection source = new ConsensusReference.ConsensusSelection(sources);
            // An alignment count of zero returns the WithoutAlignments variant, which adds no
            // options to the panel.
            if(source.getAlignmentCount()==0) {
                return new WithoutAlignments(source);
            } else {
                return new WithAlignments(name, source, includeBai);
            }
        } catch (IOException | DocumentOperationException e) {
            // Both IOException and DocumentOperationException from building the selection end up
            // here, stored rather than thrown.
            return new ExceptionOptions(e);
        }
    }

    /**
     * The full option panel used when alignments are present. Each getter reads the current value
     * of its option, so results reflect whatever the user or the setters last chose.
     */
    public static class WithAlignments extends BamExportOptions {
        private final BooleanOption exportReferenceDocuments;

        private final BooleanOption exportBai;
        private final ConsensusOptions consensusOptions;
        private final BooleanOption useEquals;
        private final BooleanOption usePadding;
        private final BooleanOption doAssignQuality;
        private final BooleanOption replaceAmbiguities;
        /**
         * Fixed mapping quality from 1 to 254, default 30, used only when doAssignQuality is
         * checked.
         */
        private final IntegerOption assignQuality;
        /**
         * isBamBaiExtension compares the selected combo box choice against this value;
         * baiExtension is the default choice.
         */
        private final OptionValue bamBaiExtension = new OptionValue(".bam.bai", ".bam.bai");
        private final OptionValue baiExtension = new OptionValue(".bai", ".bai");
        private final ComboBoxOption<OptionValue> baiExtensionChoice;
        private final BooleanOption discardReadsOutsideRef;

        WithAlignments(String formatName, ConsensusReference consensusSelection, boolean offerBai) {
            super(consensusSelection);
            consensusOptions = consensusSelection.getConsensusOptions();
            // A non-null ConsensusOptions means the references are consensus sequences, so the
            // label and fasta option mention consensus and the consensus settings are nested as
            // child options. Otherwise the wording is about plain reference sequences.
            if(consensusOptions!=null) {
                addLabel(formatName + " is a reference assembly format. " + consensusSelection.getDescription());
                // Exporting fasta references defaults to on in the desktop client and off when
                // running from the command line.
                exportReferenceDocuments = addBooleanOption("exportReferenceDocuments", "Export consensus sequences in fasta format", !Geneious.isCommandLine());
                addChildOptions("consensusOptions", "Consensus Options", "", consensusOptions);
            } else {
                exportReferenceDocuments = addBooleanOption("exportReferenceDocuments", "Export reference sequences in fasta format", !Geneious.isCommandLine());
            }
            // The index options exist only when the exporter offers them. When they are not
            // offered, both fields stay null, and the index getters check for that.
            if(offerBai) {
                beginAlignHorizontally(null, false);
                exportBai = addBooleanOption("exportBai", "Export BAM index file.", false);
                baiExtensionChoice = addComboBoxOption("baiExtension", "With file extension", Arrays.asList(baiExtension, bamBaiExtension), baiExtension);
                // The extension combo box is enabled only while the index checkbox is checked.
                exportBai.addDependent(baiExtensionChoice, true);
                endAlignHorizontally();
            } else {
                exportBai = null;
                baiExtensionChoice = null;
            }
            useEquals = addBooleanOption("useEq", "Use '=' for matches to reference", false);
            useEquals.setAdvanced(true);
            usePadding = addBooleanOption("usePadding", "Export padded CIGARs (use P where both read and reference are gapped)", true);
            usePadding.setAdvanced(true);
            replaceAmbiguities = addBooleanOption("replaceAmbiguitiesWithN", "Replace IUPAC ambiguities with N", false);
            replaceAmbiguities.setDescription("Some programs are unable to handle reads that contain IUPAC ambiguities (e.g. R, K)");
            replaceAmbiguities.setAdvanced(true);

            discardReadsOutsideRef = addBooleanOption("discardReadsOutsideRef","Discard reads that are mapped completely outside the reference (slow)", false);
            discardReadsOutsideRef.setDescription("<html>Reads outside the reference sequence are officially not supported and recognized by some tools as invalid.<br>" +
                                                  "These files may cause problems when importing.<br>" +
                                                  "Note: The export will take much longer if this option is checked.</html>");
            discardReadsOutsideRef.setAdvanced(true);

            beginAlignHorizontally(null, false);
            doAssignQuality = addBooleanOption("doAssignQuality", "When mapping quality is not available, export with quality:", false);
            assignQuality = addIntegerOption("assignQuality", "", 30, 1, 254);
            assignQuality.setPreferredWidth(60);
            doAssignQuality.setAdvanced(true);
            assignQuality.setAdvanced(true);
            // The quality field is enabled only while doAssignQuality is checked.
            doAssignQuality.addDependent(assignQuality, true, false);
            endAlignHorizontally();
            String desc = "Mappings produced in version of Geneious prior to 8.1 do not have mapping qualities. Some programs do " +
            "not work well with mappings without quality, so this option can assign an arbitrary quality to each mapping";
            doAssignQuality.setDescription(desc);
            assignQuality.setDescription(desc);

        }

        @Override
        boolean isUseEquals() {
            return (Boolean)useEquals.getValue();
        }

        @Override
        boolean isUsePadding() {
            return (Boolean)usePadding.getValue();
        }

        @Override
        public boolean isExportBai() {
            // A null exportBai means the index option was never offered, which counts as not
            // exporting an index.
            return exportBai != null && (Boolean)exportBai.getValue();
        }

        @Override
        public boolean isBamBaiExtension() {
            // True only when the index option was offered and the ".bam.bai" choice is selected;
            // the ".bai" default gives false.
            return baiExtensionChoice != null && baiExtensionChoice.getValue().equals(bamBaiExtension);
        }

        @Override
        public boolean isReplaceAmbiguities() {
            return (Boolean)replaceAmbiguities.getValue();
        }

        @Override
        public boolean isDiscardReadsOutsideRef() {
            return (Boolean)discardReadsOutsideRef.getValue();
        }

        public void setUseEquals(boolean useEquals) {
            this.useEquals.setValue(useEquals);
        }

        public void setUsePadding(boolean usePadding) {
            this.usePadding.setValue(usePadding);
        }

        /**
         * Requires these options to have been built with the index offered, since exportBai is
         * null otherwise.
         */
        void setExportBai(boolean exportBai) {
            this.exportBai.setValue(exportBai);
        }

        void setExportReferenceDocuments(boolean exportReferenceDocuments) {
            this.exportReferenceDocuments.setValue(exportReferenceDocuments);
        }

        void setDiscardReadsOutsideRef(boolean discardReadsOutsideRef) {
            this.discardReadsOutsideRef.setValue(discardReadsOutsideRef);
        }

        @Override
        boolean isExportReferenceDocuments() {
            return (Boolean)exportReferenceDocuments.getValue();
        }

        @Override
        int getAssignedQuality() {
            // Returns -1 as the "no fixed quality" value when the checkbox is off. For example,
            // checked with the field at 30, it returns 30.
            return (Boolean) doAssignQuality.getValue() ? (Integer) assignQuality.getValue() : -1;
        }
    }

    /**
     * Used when the selection has no alignments. It reports the index, reference, ambiguity and
     * discard features as off and the assigned quality as -1.
     */
    private static class WithoutAlignments extends BamExportOptions {
        public WithoutAlignments(ConsensusReference graph) throws DocumentOperationException {
            super(graph);
        }

        @Override
        boolean isUseEquals() {
            // The '=' and padding settings concern CIGAR output for alignments, so asking for them
            // here throws UnsupportedOperationException; callers must not request them from this
            // variant.
            throw new UnsupportedOperationException();
        }

        @Override
        boolean isUsePadding() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isExportBai() {
            return false;
        }

        @Override
        public boolean isBamBaiExtension() {
            return false;
        }

        @Override
        boolean isExportReferenceDocuments() {
            return false;
        }

        @Override
        public boolean isReplaceAmbiguities() {
            return false;
        }

        @Override
        public boolean isDiscardReadsOutsideRef() {
            return false;
        }

        @Override
        int getAssignedQuality() {
            return -1;
        }
    }

    /**
     * Returns a ConsensusSelection for exactly these sources. The cached documentSpecificData is
     * reused only when it is already a ConsensusSelection and matchesSources accepts the list;
     * otherwise a new selection is built and cached, so a repeat call with the same sources skips
     * the rebuild. DocumentOperationException is rewrapped as IOException, keeping the cause, to
     * fit the exporter's signature.
     */
    ConsensusReference.ConsensusSelection prepareDocuments(List<DocumentExportItem> sources) throws IOException {
        if(!(documentSpecificData instanceof ConsensusReference.ConsensusSelection) || !((ConsensusReference.ConsensusSelection)documentSpecificData).matchesSources(sources)) {
            try {
                documentSpecificData = new ConsensusReference.ConsensusSelection(sources);
            } catch (DocumentOperationException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return (ConsensusReference.ConsensusSelection) documentSpecificData;
    }

    abstract boolean isUseEquals();
    abstract boolean isUsePadding();
    abstract int getAssignedQuality();
    public abstract boolean isExportBai();
    public abstract boolean isBamBaiExtension();
    public abstract boolean isReplaceAmbiguities();
    public abstract boolean isDiscardReadsOutsideRef();
    abstract boolean isExportReferenceDocuments();

    /**
     * Only stores the given reference; prepareDocuments later swaps in a ConsensusSelection built
     * for the real sources when the stored one does not match.
     */
    public BamExportOptions(ConsensusReference document) {
        documentSpecificData = document;
    }
}
