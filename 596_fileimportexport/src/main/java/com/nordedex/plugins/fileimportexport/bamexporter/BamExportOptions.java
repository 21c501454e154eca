/*
 * Turns the user's choices for a reference-assembly export into typed getters. createOptions looks
 * at the selected documents through ConsensusReference and picks one of three results. If reading
 * them fails, it returns an ExceptionOptions that carries the failure. If there are no alignments,
 * it returns WithoutAlignments, whose getters return fixed values. Otherwise it returns
 * WithAlignments, which builds the controls. The ConsensusReference kept in documentData is read
 * back through getDocumentData at export time, which replaces it when it no longer matches the
 * documents being exported.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;
import java.util.Arrays;

/**
 * Holds the user set options for exporting BAM
 */
public abstract class BamExportOptions extends Options {
    /**
     * Reference data captured when the options were built. getDocumentData may later replace it
     * with a ReferenceSelection for the documents actually exported.
     */
    protected ConsensusReference documentData;

    /**
     * Holds no controls, only the failure raised while inspecting the documents. It is not a
     * BamExportOptions, so the exporter must check for it before casting and rethrow the stored
     * exception.
     */
    static class ExceptionOptions extends Options {
        final Exception exception;

        ExceptionOptions(Exception e) {
            exception = e;
        }
    }

    /**
     * The option-building call has no checked exceptions, so both failure types are captured in an
     * ExceptionOptions instead of being thrown; the failure then surfaces when export runs. Zero
     * alignments in the selection gives the control-less variant.
     */
    public static Options createOptions(String formatName, AnnotatedPluginDocument[] documents, boolean exportToBaiFormat) {
        try {
            ConsensusReference.ReferenceSelection documentData = ConsensusReference.create(documents);
            if(documentData.getAlignmentCount() == 0) {
                return new WithoutAlignments(documentData);
            }
            return new WithAlignments(formatName, documentData, exportToBaiFormat);
        } catch (IOException e) {
            return new ExceptionOptions(e);
        } catch (DocumentOperationException e) {
            return new ExceptionOptions(e);
        }
    }

    /**
     * Builds the visible controls, including the advanced ones. Each getter reads the current
     * control value, so results reflect the user's latest edits.
     */
    public static class WithAlignments extends BamExportOptions {
        private final BooleanOption exportReferenceOption;
        private final BooleanOption exportBaiOption;
        private final ConsensusOptions consensusOptions;
        private final BooleanOption useEqOption;
        private final BooleanOption usePaddingOption;
        private final BooleanOption doAssignQualityOption;
        private final BooleanOption replaceAmbiguitiesOption;
        private final IntegerOption assignQualityOption;
        /**
         * The combo compares these by equals, so usesBaiExtension is true only when the ".bam.bai"
         * entry is selected.
         */
        private final OptionValue bamBaiValue = new OptionValue(".bam.bai", ".bam.bai");
        private final OptionValue baiValue = new OptionValue(".bai", ".bai");
        private final ComboBoxOption<OptionValue> baiExtensionOption;
        private final BooleanOption discardReadsOption;

        /**
         * With exportBaiOffer false, both BAI fields stay null; the getters check for null, but
         * setExportBai requires the option to have been offered.
         */
        WithAlignments(String formatName, ConsensusReference documentData, boolean exportBaiOffer) {
            super(documentData);
            consensusOptions = documentData.getConsensusOptions();
            // A non-null consensus configuration means the reference is a consensus. The fasta
            // checkbox is then worded for consensus sequences, and the consensus settings are
            // nested as child options.
            if(consensusOptions != null) {
                addLabel(formatName + " is a reference assembly format. " + documentData.getDescription());
                exportReferenceOption = addBooleanOption("exportReferenceDocuments", "Export consensus sequences in fasta format", true);
                addChildOptions("consensusOptions", "Consensus Options", "", consensusOptions);
            }
            else {
                exportReferenceOption = addBooleanOption("exportReferenceDocuments", "Export reference sequences in fasta format", true);
            }

            if(exportBaiOffer) {
                beginAlignHorizontally(null, false);
                    exportBaiOption = addBooleanOption("exportBai", "Export BAM index file.", false);
                    baiExtensionOption = addComboBoxOption(
                            "baiExtension", "With file extension", Arrays.asList(baiValue, bamBaiValue), baiValue);
                    // Registers the extension combo as dependent on the BAI checkbox being true,
                    // so the extension choice follows that checkbox.
                    exportBaiOption.addDependent(baiExtensionOption, true);
                endAlignHorizontally();
            }
            else {
                exportBaiOption = null;
                baiExtensionOption = null;
            }

            useEqOption = addBooleanOption("useEq", "Use '=' for matches to reference", false);
            useEqOption.setAdvanced(true);
            usePaddingOption = addBooleanOption("usePadding", "Export padded CIGARs (use P where both read and reference are gapped)", true);
            usePaddingOption.setAdvanced(true);
            replaceAmbiguitiesOption = addBooleanOption("replaceAmbiguitiesWithN", "Replace IUPAC ambiguities with N", false);
            replaceAmbiguitiesOption.setDescription("Some programs are unable to handle reads that contain IUPAC ambiguities (e.g. R, K)");
            replaceAmbiguitiesOption.setAdvanced(true);
            discardReadsOption = addBooleanOption("discardReadsOutsideRef", "Discard reads that are mapped completely outside the reference (slow)", false);
            discardReadsOption.setDescription("<html>Reads outside the reference sequence are officially not supported and recognized by some tools as invalid.<br>These files may cause problems when importing.<br>Note: The export will take much longer if this option is checked.</html>");
            discardReadsOption.setAdvanced(true);

            beginAlignHorizontally(null, false);
                doAssignQualityOption = addBooleanOption("doAssignQuality", "When mapping quality is not available, export with quality:", false);
                // Default 30, allowed 1 to 254; 255 is reserved in SAM for an unavailable mapping
                // quality, so it cannot be chosen here.
                assignQualityOption = addIntegerOption("assignQuality", "", 30, 1, 254);
                assignQualityOption.setPreferredWidth(60);
                doAssignQualityOption.setAdvanced(true);
                assignQualityOption.setAdvanced(true);
                doAssignQualityOption.addDependent(assignQualityOption, true, false);
            endAlignHorizontally();

            String description = "Mappings produced in version of Geneious prior to 8.1 do not have mapping qualities. Some programs do not work well with mappings without quality, so this option can assign an arbitrary quality to each mapping";
            doAssignQualityOption.setDescription(description);
            assignQualityOption.setDescription(description);
        }

        @Override
        boolean isUseEq() {
            return (Boolean)useEqOption.getValue();
        }

        @Override
        boolean isUsePadding() {
            return (Boolean)usePaddingOption.getValue();
        }

        @Override
        public boolean isExportBai() {
            // False when the BAI option was not offered at all, so callers need no separate check.
            return exportBaiOption != null && (Boolean)exportBaiOption.getValue();
        }

        @Override
        public boolean usesBaiExtension() {
            return baiExtensionOption != null && baiExtensionOption.getValue().equals(bamBaiValue);
        }

        @Override
        public boolean isReplaceAmbiguities() {
            return (Boolean)replaceAmbiguitiesOption.getValue();
        }

        @Override
        public boolean isDiscardReadsOutsideRef() {
            return (Boolean)discardReadsOption.getValue();
        }

        public void setUseEq(boolean value) {
            useEqOption.setValue(value);
        }
        public void setUsePadding(boolean value) {
            usePaddingOption.setValue(value);
        }
        /**
         * Requires the exporter to have been created with the BAI offer; otherwise exportBaiOption
         * is null.
         */
        void setExportBai(boolean exportBai) {
            exportBaiOption.setValue(exportBai);
        }
        void setExportReferenceDocuments(boolean value) {
            exportReferenceOption.setValue(value);
        }

        void setDiscardReadsOutsideRef(boolean value) {
            discardReadsOption.setValue(value);
        }

        @Override
        boolean isExportReferenceDocuments() {
            return (Boolean)exportReferenceOption.getValue();
        }

        @Override
        int getAssignedQuality() {
            // Returns -1 as the "no assigned quality" marker when the checkbox is off; checked
            // with the field at 30, it returns 30.
            return (Boolean)doAssignQualityOption.getValue() ? (Integer)assignQualityOption.getValue() : -1;
        }
    }

    /**
     * Used when the selection holds no alignments. The export-related getters return false or -1,
     * while the CIGAR-style settings throw, because they apply only to alignments.
     */
    private static class WithoutAlignments extends BamExportOptions {

        public WithoutAlignments(ConsensusReference documentData) throws DocumentOperationException {
            super(documentData);
        }

        @Override
        boolean isUseEq() {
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
        public boolean usesBaiExtension() {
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
     * Reuses the stored selection only when it is already a ReferenceSelection over the same
     * documents. For example, options built from the default reference are always rebuilt here
     * from docs. The result is cached in documentData for later calls.
     */
    ConsensusReference.ReferenceSelection getDocumentData(AnnotatedPluginDocument[] docs) throws IOException {
        if(!(documentData instanceof ConsensusReference.ReferenceSelection) || !((ConsensusReference.ReferenceSelection)documentData).sameDocuments(docs)) {
            try {
                documentData = new ConsensusReference.ReferenceSelection(docs);
            } catch (DocumentOperationException e) {
                // Rewrapped so export, which declares only IOException, can propagate it with the
                // original as cause.
                throw new IOException(e.getMessage(), e);
            }
        }

        return (ConsensusReference.ReferenceSelection)documentData;
    }

    public BamExportOptions(ConsensusReference documentData) {
        this.documentData = documentData;
    }

    /**
     * Returns the mapping quality to assign when none is available, or -1 to leave it unassigned.
     */
    abstract int getAssignedQuality();

    abstract boolean isUseEq();

    abstract boolean isUsePadding();

    public abstract boolean isExportBai();

    public abstract boolean usesBaiExtension();

    public abstract boolean isReplaceAmbiguities();

    public abstract boolean isDiscardReadsOutsideRef();

    abstract boolean isExportReferenceDocuments();
}
