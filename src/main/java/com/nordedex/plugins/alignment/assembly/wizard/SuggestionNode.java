/*
 * Forms a leaf of the wizard tree holding one main suggested assembler and any alternatives. It
 * checks whether the main assembler is installed by unique id. It also builds the html shown at
 * the end of the wizard, adding an install message only when the assembler is missing.
 */
package com.nordedex.plugins.alignment.assembly.wizard;

import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Represents a suggested {@link Assembler} and any extra
 * information that can be used to attempt to install that assembler.
 */
public class SuggestionNode extends WizardNode {
    public final SuggestedAssembler assembler;
    public final List<SuggestedAssembler> alternatives;

    public SuggestionNode(String question, SuggestedAssembler defaultSuggestion) {
        this(new Answer(question), List.of(defaultSuggestion));
    }

    public SuggestionNode(Answer previous, SuggestedAssembler suggested) {
        this(previous, List.of(suggested));
    }

    public SuggestionNode(Answer previous, List<SuggestedAssembler> suggested) {
        super(previous);
        assembler = suggested.get(0);
        // The first entry is the main suggestion and the rest become a subList view of
        // alternatives; an empty list makes get(0) throw.
        alternatives = suggested.subList(1, suggested.size());
    }

    public boolean hasInstalledAssembler() {
        // Queries the installed assemblers on each call, so the result changes once the plugin is
        // installed.
        return PluginUtilities.getAssemblers().stream().anyMatch(installed -> assembler.matchesAssembler(installed));
    }

    @Override
    public Map<Answer, WizardNode> getChildren() {
        return Collections.emptyMap();
    }

    @Override
    public boolean matchesAnswer(@Nonnull Options.OptionValue stringOptionValue) {
        // Matches an option by its label against the main assembler's display value.
        return assembler.value.equals(stringOptionValue.getLabel());
    }

    public String getSuggestionHtml() {
        return "<html><strong>" + assembler.value + "</strong><p>" + assembler.description + "</p>" +
                (hasInstalledAssembler() ? "" : "<p>" + AssemblyWizardTrees.installMessage(assembler.value) + "</p>") +
                "</html>";
    }

    public static class SuggestedAssembler extends Answer {
        public final String pluginId;
        public final String assemblerUniqueId;

        public SuggestedAssembler(@Nonnull String value, @Nonnull String description, @Nonnull String pluginId, @Nonnull String assemblerUniqueId) {
            super(value, description);
            this.pluginId = pluginId;
            this.assemblerUniqueId = assemblerUniqueId;
        }

        public boolean matchesAssembler(@Nonnull Assembler assembler) {
            return assembler.getUniqueId().equals(assemblerUniqueId);
        }
    }

}
