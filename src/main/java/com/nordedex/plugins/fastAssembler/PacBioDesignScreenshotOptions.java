/*
 * Builds an options layout for a screenshot: an assembly group, plus consensus and variant groups
 * that are each linked to a boolean toggle through addChildOptionsDependent. Each nested Options
 * class only adds fixed integer or boolean settings under the same option names.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Class for the purposes of generating a screen shot.
 */
class PacBioDesignScreenshotOptions extends Options {
    private Options.BooleanOption generateConsensusOption;
    private Options.BooleanOption callVariantsOption;
    private PacBioConsensusOptions consensusOptions;
    /**
     * Created when the field is initialized, unlike the consensus and variant groups, which the
     * constructor creates just before adding them.
     */
    private PacBioAssemblyOptions assemblyOptions = new PacBioAssemblyOptions();
    private PacBioVariantOptions variantOptions;

    private static class PacBioAssemblyOptions extends Options {
            private PacBioAssemblyOptions() {
            // Integer setting that defaults to 5 within the range 1 to 10.
            addIntegerOption("something", "Assembly option", 5, 1, 10);
        }
    }

    private static class PacBioConsensusOptions extends Options {
        private PacBioConsensusOptions() {
            addBooleanOption("something", "Consensus option", true
            );
        }
    }

    private static class PacBioVariantOptions extends Options {
        private PacBioVariantOptions() {
            addIntegerOption("something", "Variant option 1", 5, 1, 10);
            // Second integer setting, defaulting to 7 within the range 1 to 10.
            addIntegerOption("somethingElse", "Variant option 2", 7, 1, 10);
        }
    }

    /**
     * Create a new instance of the PacBio screenshot options.
     */
    PacBioDesignScreenshotOptions() {
        addChildOptions("assemblyOptions", "PacBio Assembly Options", "", assemblyOptions);

        consensusOptions = new PacBioConsensusOptions();
        addChildOptions("consensusOptions", "Consensus Options", "", consensusOptions);
        generateConsensusOption = addBooleanOption("generateConsensus", "Generate Consensus Using PacBio Tools", false);
        // Links the consensus group to this toggle; the variant group is linked to its own toggle
        // the same way below.
        generateConsensusOption.addChildOptionsDependent(consensusOptions, true, true);

        variantOptions = new PacBioVariantOptions();
        addChildOptions("variantOptions", "Variant Options", "", variantOptions);
        callVariantsOption = addBooleanOption("callVariants", "Call Variants Using PacBio Tools", false);
        callVariantsOption.addChildOptionsDependent(variantOptions, true, true);
    }
}
