/*
 * Defines the fixed option values for choosing which antibody chain layout a sequence has, and
 * converts a chosen value to a BiologicsChain. getChainOptions builds the list offered to the
 * user, appending the associated-sequence choices only for the right-sided case, and toChain maps
 * a selection back by equality against these constants.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChainOptions {
    public static final Options.OptionValue genericOption = new Options.OptionValue("genericSequence", "Generic non-antibody sequences");
    public static final Options.OptionValue singleUnknownChainOption = new Options.OptionValue("singleUnknownChain", "Single chain (either heavy or light)");
    public static final Options.OptionValue lightChainOption = new Options.OptionValue("lightChain", "Light chain");
    public static final Options.OptionValue heavyChainOption = new Options.OptionValue("heavyChain", "Heavy chain");
    public static final Options.OptionValue bothChainsNoLinkerOption = new Options.OptionValue("bothChainsNoLinker", "Both chains in single sequence");
    public static final Options.OptionValue bothChainsNoLinkerOppositeOption = new Options.OptionValue("bothChainsNoLinkerOppositeDirections", "Both chains in single sequence (opposite directions)");
    public static final Options.OptionValue bothChainsWithLinkerOption = new Options.OptionValue("bothChainsWithLinker", "Both chains in single sequence with linker (scFv)");
    public static final Options.OptionValue twoHeavyNoLinkerOption = new Options.OptionValue("twoHeavyChainsNoLinker", "Two heavy chains in single sequence");
    public static final Options.OptionValue twoHeavyWithLinkerOption = new Options.OptionValue("twoHeavyChainsWithLinker", "Two heavy chains in single sequence with linker");
    public static final Options.OptionValue associatedUnknownOrderOption = new Options.OptionValue("bothChainsAssociatedSequencesUnknownOrder", "Associated heavy and light chain sequences");
    public static final Options.OptionValue associatedHeavyFirstOption = new Options.OptionValue("bothChainsAssociatedSequencesHeavyThenLight", "Associated heavy and light chain sequences (heavy first)");
    public static final Options.OptionValue associatedLightFirstOption = new Options.OptionValue("bothChainsAssociatedSequencesLightThenHeavy", "Associated heavy and light chain sequences (light first)");


    /**
     * The generic option and all three associated options have no branch and fall through to
     * Unknown, the same result as the single-unknown-chain option, so the returned chain alone
     * cannot tell these choices apart.
     */
    public static BiologicsChain toChain(Options.OptionValue chain) {
        if(chain.equals(singleUnknownChainOption)) {
            return BiologicsChain.Unknown;
        }
        if(chain.equals(heavyChainOption)) {
            return BiologicsChain.Heavy;
        }
        if(chain.equals(lightChainOption)) {
            return BiologicsChain.Light;
        }
        if(chain.equals(bothChainsNoLinkerOption)) {
            return BiologicsChain.BothNoLinker;
        }
        if(chain.equals(bothChainsNoLinkerOppositeOption)) {
            return BiologicsChain.BothNoLinkerOppositeDirections;
        }
        if(chain.equals(bothChainsWithLinkerOption)) {
            return BiologicsChain.BothWithLinker;
        }
        // The two-heavy checks come in the opposite order to the list below; since each option
        // matches only one constant, the order of these checks does not change the result.
        if(chain.equals(twoHeavyWithLinkerOption)) {
            return BiologicsChain.TwoHeavyWithLinker;
        }
        if(chain.equals(twoHeavyNoLinkerOption)) {
            return BiologicsChain.TwoHeavyNoLinker;
        }
        return BiologicsChain.Unknown;
    }

    /**
     * Builds a new mutable list on each call in display order, with the generic option first; the
     * three associated options are added at the end only when rightSided is true, giving 12
     * entries instead of 9.
     */
    public static List<Options.OptionValue> getChainOptions(boolean rightSided) {
        // The ArrayList copy is needed because the Arrays.asList view is fixed-size and addAll on
        // it would throw UnsupportedOperationException.
        List<Options.OptionValue> options = new ArrayList<>(Arrays.asList(
                genericOption,
                singleUnknownChainOption,
                heavyChainOption,
                lightChainOption,
                bothChainsNoLinkerOption,
                bothChainsNoLinkerOppositeOption,
                bothChainsWithLinkerOption,
                twoHeavyNoLinkerOption,
                twoHeavyWithLinkerOption
                ));
        if(rightSided) {
            options.addAll(List.of(
                    associatedUnknownOrderOption,
                    associatedHeavyFirstOption,
                    associatedLightFirstOption
            ));
        }
        return options;
    }

}
