package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.components.GatedFeatureDialog;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Component;

/**
 * Provides upgrade prompts for cloning features that are unavailable on the active plan.
 *
 * <p>Each entry point centralizes the user-facing copy and image asset for one gated cloning capability.
 */
public final class CloningFeatureGate {

    /**
     * Common explanation shown when a cloning feature is not included in the current subscription plan.
     */
    private static final String unavailableMessage = "This feature is not available on your current subscription plan.";

    /**
     * Title shown in the upgrade prompt for spacer-related cloning operations.
     */
    private static final String spacersTitle = "Add Spacers in Cloning";

    /**
     * Title shown in the upgrade prompt for multiple insertion point cloning.
     */
    private static final String multipleInsertionTitle = "Multiple Insertion Point Cloning";

    /**
     * Prompt body shown for the spacers upgrade message.
     */
    private static final String spacersDescription =
            "<br>Upgrade your plan to add upstream or downstream nucleotide sequences to your inserts " +
                    "during cloning design, and unlock more features.";

    /**
     * Prompt body shown for the multiple-insertion upgrade message.
     */
    private static final String multipleInsertionDescription =
            "<br>Upgrade your plan to insert sequences at multiple sites in your backbone " +
                    "during cloning design, and unlock more features.";

    /**
     * Illustration used in the spacers upgrade prompt.
     */
    private static final String spacersImageName = "addSpacersInCloning.png";

    /**
     * Illustration used in the multiple-insertion upgrade prompt.
     */
    private static final String multipleInsertionImageName = "multipleInsertionPointCloning.png";

    /**
     * Not instantiable; only static entry points are used.
     */
    private CloningFeatureGate() {
    }

    /**
     * Shows the gated-feature prompt for spacer-related cloning options.
     *
     * @return the result reported by the feature prompt
     */
    static boolean showSpacersGate() {
        // The flag returned by the dialog is handed back to the caller unchanged.
        return GatedFeatureDialog.forFeature(License.GatedFeature.Spacers)
                .setTitle(spacersTitle)
                .setMessage(unavailableMessage)
                .setDetails(spacersDescription)
                .setImage(CloningFeatureGate.class, spacersImageName)
                .show((Component) null);
    }

    /**
     * Shows the gated-feature prompt for multi-insertion-point cloning workflows.
     */
    public static void showMultipleInsertionGate() {
        // Same dialog as the spacers gate, but its result is discarded.
        GatedFeatureDialog.forFeature(License.GatedFeature.MultiInsertionPointCloning)
                .setTitle(multipleInsertionTitle)
                .setMessage(unavailableMessage)
                .setDetails(multipleInsertionDescription)
                .setImage(CloningFeatureGate.class, multipleInsertionImageName)
                .show((Component) null);
    }
}
