/*
 * Declares the chain layouts a user can choose for input sequences and translates a chosen value
 * into the BiologicsChain used elsewhere. getOptionValues builds the choice list, and chainOf maps
 * a selection back by equality against these constants.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Defines the available chain options
 *
 */
public class ChainOptions {

    /**
     * Each constant pairs an identifier string with readable text; chainOf and getOptionValues
     * work only with these constants.
     */
    public static final Options.OptionValue genericOption
            = new Options.OptionValue("genericSequence", "Generic non-antibody sequences");
    public static final Options.OptionValue unknownChainOption
            = new Options.OptionValue("singleUnknownChain", "Single chain (either heavy or light)");
    public static final Options.OptionValue lightChainOption
            = new Options.OptionValue("lightChain", "Light chain");
    public static final Options.OptionValue heavyChainOption
            = new Options.OptionValue("heavyChain", "Heavy chain");
    public static final Options.OptionValue noLinkerOption
            = new Options.OptionValue("bothChainsNoLinker", "Both chains in single sequence");

    public static final Options.OptionValue oppositeDirectionsOption
            = new Options.OptionValue("bothChainsNoLinkerOppositeDirections", "Both chains in single sequence (opposite directions)");

    public static final Options.OptionValue linkerOption
            = new Options.OptionValue("bothChainsWithLinker", "Both chains in single sequence with linker (scFv)");

    public static final Options.OptionValue twoHeavyNoLinkerOption
            = new Options.OptionValue("twoHeavyChainsNoLinker", "Two heavy chains in single sequence");

    public static final Options.OptionValue twoHeavyLinkerOption
            = new Options.OptionValue("twoHeavyChainsWithLinker", "Two heavy chains in single sequence with linker");

    public static final Options.OptionValue associatedUnknownOrderOption
            = new Options.OptionValue("bothChainsAssociatedSequencesUnknownOrder", "Associated heavy and light chain sequences");

    public static final Options.OptionValue associatedHeavyFirstOption
            = new Options.OptionValue("bothChainsAssociatedSequencesHeavyThenLight", "Associated heavy and light chain sequences (heavy first)");

    public static final Options.OptionValue associatedLightFirstOption
            = new Options.OptionValue("bothChainsAssociatedSequencesLightThenHeavy", "Associated heavy and light chain sequences (light first)");


    /**
     * Options are tested in turn with equals; genericOption, the three associated-sequence options
     * and any unrecognised value all fall through to BiologicsChain.Unknown, the same result as
     * unknownChainOption.
     */
    public static BiologicsChain chainOf(Options.OptionValue optionValue) {
        if(optionValue.equals(unknownChainOption)) {
            return BiologicsChain.Unknown;
        }
        else if(optionValue.equals(heavyChainOption)) {
            return BiologicsChain.Heavy;
        }
        else if(optionValue.equals(lightChainOption)) {
            return BiologicsChain.Light;
        }
        else if(optionValue.equals(noLinkerOption)) {
            return BiologicsChain.BothNoLinker;
        }
        else if(optionValue.equals(oppositeDirectionsOption)) {
            return BiologicsChain.BothNoLinkerOppositeDirections;
        }
        else if(optionValue.equals(linkerOption)) {
            return BiologicsChain.BothWithLinker;
        }
        else if(optionValue.equals(twoHeavyLinkerOption)) {
            return BiologicsChain.TwoHeavyWithLinker;
        }
        else if(optionValue.equals(twoHeavyNoLinkerOption)) {
            return BiologicsChain.TwoHeavyNoLinker;
        }
        else {
            return BiologicsChain.Unknown;
        }
    }

    /**
     * Returns the available chain options
     *
     * @param includeHeavyLight whether the heavy-light options should be included
     * @return the options
     */
    public static List<Options.OptionValue> getOptionValues(boolean includeHeavyLight) {
        // Copied into a new ArrayList because Arrays.asList is fixed-size and the associated
        // options may be appended; heavy comes before light here, unlike the declaration order.
        List<Options.OptionValue> optionValues = new ArrayList<>(Arrays.asList(
                genericOption,
                unknownChainOption,
                heavyChainOption,
                lightChainOption,
                noLinkerOption,
                oppositeDirectionsOption,
                linkerOption,
                twoHeavyNoLinkerOption,
                twoHeavyLinkerOption
        ));
        // The three associated heavy/light options appear only on request and always after the
        // nine basic ones.
        if(includeHeavyLight) {
            optionValues.addAll(List.of(associatedUnknownOrderOption, associatedHeavyFirstOption, associatedLightFirstOption));
        }
        return optionValues;
    }
}
