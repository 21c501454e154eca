/*
 * Free-text extension type with no options panel and no presets, so the sequence and annotation
 * fields stay editable.
 */
package com.nordedex.plugins.primerDesign.extension;

class SpacerOptionValue extends ExtensionTypeOptionValue{

    public SpacerOptionValue() {
        super("addSpacer", "Specify Bases", null);
    }
}
