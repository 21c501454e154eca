/*
 * Offers every genetic code from jebl's GeneticCode list in a combo box, each wrapped in an item
 * that shows the code's description and exposes its NCBI table number, and can preselect the code
 * used by a sequence annotation. Selection is matched by code name, so any code object with the
 * same name selects the matching entry.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import jebl.evolution.sequences.GeneticCode;

public class GeneticCodeComboBox extends GComboBox {

    public GeneticCodeComboBox(SequenceAnnotation annotation) {
        super(getArrayOfWrappers());

        // Preselection is skipped when there is no annotation or no code found for it, leaving the
        // combo's default selection.
        if (annotation != null) {
            GeneticCode geneticCode = SequenceExtractionUtilities.getGeneticCode(annotation);
            if (geneticCode != null) {
                setSelectedGeneticCode(geneticCode);
            }
        }
    }

    /**
     * Keeps the order of GeneticCode.getGeneticCodesArray, so item indices line up with that
     * array.
     */
    private static GeneticCodeItem[] getArrayOfWrappers() {
        GeneticCode[] geneticCodesArray = GeneticCode.getGeneticCodesArray();

        GeneticCodeItem[] items = new GeneticCodeItem[geneticCodesArray.length];
        for (int i = 0; i < geneticCodesArray.length; i++) {
            GeneticCode code = geneticCodesArray[i];
            items[i] = (new GeneticCodeItem(code));
        }
        return items;
    }

    public GeneticCode getSelectedGeneticCode() {
        return ((GeneticCodeItem) getSelectedItem()).getGeneticCode();
    }

    /**
     * Selects the first item whose genetic code has the same name as the given code.
     *
     * @param code the code you want to be selected in this combo
     */
    public void setSelectedGeneticCode(GeneticCode code) {
        // If no item's name matches, the selection stays as it was.
        for (int i = 0; i < getItemCount(); i++) {
            if (((GeneticCodeItem) getItemAt(i)).getGeneticCode().getName().equals(code.getName())) {
                setSelectedIndex(i);
                break;
            }
        }
    }


    private static final class GeneticCodeItem implements DescriptionProvider {
        private final GeneticCode geneticCode;

        private GeneticCodeItem(GeneticCode geneticCode) {
            this.geneticCode = geneticCode;
        }

        public GeneticCode getGeneticCode() {
            return geneticCode;
        }

        /**
         * A code with table number 11 gives "(transl_table 11)"; -1 means no number, and null is
         * returned.
         */
        public String getDescription() {
            if (geneticCode.getNcbiTranslationTableNumber() != -1) {
                return "(transl_table " + geneticCode.getNcbiTranslationTableNumber() + ")";
            }
            return null;
        }

        @Override
        public String toString() {
            return geneticCode.getDescription();
        }
    }
}
