/*
 * Adapts the Gibson homology cloning operation to In-Fusion cloning. It inherits everything from
 * GibsonOperation except the cloning method, the name, the menu entry and the options it builds.
 * InFusionOptions extends GibsonOptions with the modern layout. It fixes the exonuclease choice to
 * the three-prime value and hides it, and names the output subfolder after the operation. It also
 * keeps the default overhang length on lumaAlertPanel tied to the tag count: 15, or 20 when there
 * are more than two tags.
 */
package com.nordedex.plugins.cloning.infusion;

import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.Badge;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.cloning.newgibson.GibsonOperation;
import com.nordedex.plugins.cloning.newgibson.GibsonOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.util.List;
import java.util.Objects;

public class InFusionOperation extends GibsonOperation {


    @Override
    public CloningMethod getCloningMethod(CloningOptions options) {
        return CloningMethod.InFusionCloning;
    }

    @Override
    protected String getOperationName() {
        return "In-Fusion Cloning";
    }


    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the entry in the cloning submenu, marked pro-only and Updated, with workflow
        // support. setInPopupMenu(false, 0.512) keeps it out of popup menus.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                new GeneiousActionOptions(getOperationName() + "...", "Perform a " + getOperationName() + " operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setProOnly(true)).setInPopupMenu(false, 0.512).
                setAvailableToWorkflows(true).setBadge(Badge.UPDATED);
    }


    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Options for a concrete document selection use forGeneralOperation false.
        // getGeneralOptions builds them from an empty array with forGeneralOperation true.
        return new InFusionOptions(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new InFusionOptions();
    }

    /**
     * A non-static inner class, so each instance belongs to an InFusionOperation; getSubFolderName
     * reads the operation name through InFusionOperation.this.
     */
    public class InFusionOptions extends GibsonOptions {
        
        public InFusionOptions() throws DocumentOperationException {
            this(new AnnotatedPluginDocument[0], true);
        }

        public InFusionOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
            this(documents, false);
            
        }
        public InFusionOptions(AnnotatedPluginDocument[] documents, boolean forGeneralOperation) throws DocumentOperationException {
            super(documents, forGeneralOperation, VectorAndInsertOptions.LayoutType.MODERN_LAYOUT);
            
            // Finds the enzyme option value whose name equals Exonuclease.ThreePrime.name(). If no
            // such value exists, orElseThrow throws NoSuchElementException and the options cannot
            // be built.
            OptionValue defaultEnzyme = enzymesOption.getPossibleOptionValues().stream().
                    filter(ov -> Objects.equals(ov.getName(), Exonuclease.ThreePrime.name())).findAny().orElseThrow();
            enzymesOption.setDefaultValue(defaultEnzyme);
            enzymesOption.setValue(defaultEnzyme, false);
            // Hidden after being set as both default and current value, so the three-prime
            // exonuclease stays fixed for this operation.
            enzymesOption.setVisible(false);
            
            // Runs after the super constructor, so the subfolder becomes the operation name,
            // "In-Fusion Cloning".
            subFolderNameOption.setValue(getSubFolderName());
            
        }


        @Override
        protected Options createExtendedPrimerOptions() {
            Options cooyOfOptions = super.createExtendedPrimerOptions();
            // Uses the same tag-count rule as updateTags: with 3 tags the default is 20, with 2
            // tags it is 15.
            lumaAlertPanel.setDefaultValue(getTags().size() > 2 ? 20 : 15);
            lumaAlertPanel.setDescription("<html>Minimum length of complementary overhangs between two sequences after exonuclease digestion.<br>The extension length between inserts will be half of this value, between insert and backbone it will be the full length.<br>In-Fusion Homology overhangs should have a length of 15 bp for single inserts, for multiple inserts it is recommended to increase the homology overhang to 20 bp.</html>");

            return cooyOfOptions;
        }
        
        /**
         * An empty body, so this call does nothing for In-Fusion.
         */
        @Override
        public void showEmptyLumaAlert() {
            
        }

        @Override
        public String showMultipleLumaAlert() {
            // (char) 174 inserts the registered-trademark sign after the product names.
            return "<width=830><b>Overview</b><br>In-Fusion" + ((char) 174) + " Cloning uses a 3' exonuclease for seamless ligation of multiple sequences in a single reaction, without the need for restriction sites. Other Homology Cloning operations that use different exonucleases, such as Gibson, GeneArt" + ((char) 174) + " or SLIC, can be run with the <i>" + InFusionOperation.getGibsonLabel() + "</i> operation.<br><br>";
        }

        @Override
        public void updateTags(List<CloningTag> tags) {
            super.updateTags(tags);
            // Recomputed after super.updateTags so the default overhang follows any later change
            // in the number of tags.
            int defaultValue = tags.size() > 2 ? 20 : 15;
            lumaAlertPanel.setDefaultValue(defaultValue);
        }


        @Override
        public String getSubFolderName() {
            return InFusionOperation.this.getOperationName();
        }

        
    }

}
