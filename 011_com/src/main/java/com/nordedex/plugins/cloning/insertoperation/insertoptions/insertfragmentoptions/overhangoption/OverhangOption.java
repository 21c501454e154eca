/*
 * Wraps the overhang settings for a nucleotide sequence document as a single option whose editor
 * is an OverhangOptionPanel. The panel is built once in the constructor and is told about this
 * option, so it can push new values in through setValue after the user edits the overhangs.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

public class OverhangOption extends Options.Option<NucleotideSequenceDocument, OverhangOptionPanel>{
    private final OverhangOptionPanel overhangOptionPanel;
    private final NucleotideSequenceDocument document;

    public OverhangOption(NucleotideSequenceDocument document) {
        // The option is registered under the name "overhangs", with an empty label, and the
        // constructor's document as its default value.
        super("overhangs", "", document);
        this.document = document;
        overhangOptionPanel = new OverhangOptionPanel(document, this);
    }

    @Override
    public NucleotideSequenceDocument getValueFromString(String valueAsString) {
        // The text is ignored, so parsing always yields the document given at construction.
        return document;
    }

    @Override
    protected void setValueOnComponent(OverhangOptionPanel component, NucleotideSequenceDocument value) {

    }

    @Override
    protected OverhangOptionPanel createComponent() {
        // Returns the panel made in the constructor, so every call hands back the same instance.
        return overhangOptionPanel;
    }
}
