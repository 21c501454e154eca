/*
 * Builds the options panel for primer constraints. One row has a checkbox that turns on a
 * product-size range, with "from" and "to" fields whose upper limits come from the selection's
 * sequence lengths. A second row has a button that opens the Tm options child, plus a "(modified)"
 * label. A change listener shows that label whenever the Tm child differs from its defaults. The
 * range fields are linked so that "from" never ends up above "to".
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;

import org.virion.jam.util.SimpleListener;

class ConstraintOptions extends Options {
    private static final String enableProductSizeKey = "enableProductSizeOption";
    private static final String productSizeFromKey = "productSizeFromOption";
    private static final String productSizeToKey = "productSizeToOption";
    private static final String productSizeDescription = "Limits the length of the PCR product.";

    private final BooleanOption enableProductSize;
    private final IntegerOption productSizeFrom;
    private final IntegerOption productSizeTo;

    /**
     * Tm settings child. Its state drives the "(modified)" label and is returned by getTmOptions.
     */
    private final BindingOptions tmOptionsChild;
    /**
     * Source of the length bounds. A minLength of -1 means there is no length limit.
     */
    private final SelectionSummary selectionInformation;

    public ConstraintOptions(SelectionSummary selectionInformation) {
        this.selectionInformation = selectionInformation;

        beginAlignHorizontally();
        addLabel("").setPreferredWidth(20);  // Spacer
        // The limits are computed before the fields are added because each field's default is
        // capped at its limit. For example, a maximum "from" of 80 gives a default of min(100, 80)
        // = 80.
        final int maxFromInitial = getMaxFromLimit();
        final int maxToInitial = getMaxToLimit();
        enableProductSize = addBooleanOption(enableProductSizeKey, "Product size between", false);
        productSizeFrom = addIntegerOption(productSizeFromKey, "", Math.min(100, maxFromInitial), 1, maxFromInitial);
        Option productSizeLabel = addLabel(" and ");
        productSizeTo = addIntegerOption(productSizeToKey, "", Math.min(600, maxToInitial), 1, maxToInitial);
        productSizeTo.setUnits(" bp");
        enableProductSize.setRestorePreferenceApplies(true);
        productSizeFrom.setRestoreDefaultApplies(true);
        productSizeTo.setRestoreDefaultApplies(true);
        // The label and both fields are enabled only while the checkbox is ticked.
        enableProductSize.addDependent(productSizeLabel, true);
        enableProductSize.addDependent(productSizeFrom, true);
        enableProductSize.addDependent(productSizeTo, true);
        enableProductSize.setDescription(productSizeDescription);
        productSizeFrom.setDescription(productSizeDescription);
        productSizeTo.setDescription(productSizeDescription);
        // Linked after both fields exist, so that each listener can read the other field.
        linkFromAndTo(productSizeFrom, productSizeTo);
        addLabel("").setFillHorizontalSpace(true);  // Spacer
        endAlignHorizontally();


        beginAlignHorizontally();
        addLabel("").setPreferredWidth(20);  // Spacer
        ButtonOption tmOptionsButton = addButtonOption("tmOptionButton", "", "Tm Options...");
        // Starts disabled and only shows or hides. Its visibility is set by the listener below.
        Option modifiedLabel = addCustomComponent( () -> new JLabel("(modified)"));
        modifiedLabel.setEnabled(false);
        addLabel("").setFillHorizontalSpace(true);  // Spacer
        endAlignHorizontally();

        tmOptionsChild = new BindingOptions();
        addChildOptions("tmOptions", "", "", tmOptionsChild);
        tmOptionsButton.addDependentChildOptions(tmOptionsChild, "Tm Options");

        // The label is visible when the Tm child can restore defaults, that is, when some Tm
        // setting differs from its default.
        SimpleListener tmChangedListener = () -> modifiedLabel.setVisible(tmOptionsChild.canRestoreDefaults());
        // Run once now so the label is right before any change event fires.
        tmChangedListener.objectChanged();
        tmOptionsChild.addChangeListener(tmChangedListener);
    }

    private boolean isUnlimited(){
        return selectionInformation.minLength == -1;
    }

    /**
     * With a known length, the result is clamped to the range 1 to 50000. A minLength of 0 gives
     * 1, 350 gives 350, and 80000 gives 50000.
     */
    private int getMaxFromLimit(){
        return isUnlimited() ? Integer.MAX_VALUE : Math.min(50000, selectionInformation.minLength < 1 ? 1 : selectionInformation.minLength);
    }

    private int getMaxToLimit(){
        return isUnlimited() ? Integer.MAX_VALUE : selectionInformation.maxLength;
    }

    /**
     * Keeps from <= to in both directions. For example, if "from" becomes 700 while "to" is 600,
     * "to" is set to 700. The shared lock makes the other listener skip the echo event that this
     * setValue fires.
     */
    private void linkFromAndTo(final IntegerOption from, final IntegerOption to){
        final AtomicBoolean lock = new AtomicBoolean(false);
        from.addChangeListener(() -> {
            if(!lock.get()){
                if(from.getValue() > to.getValue()){
                    lock.set(true);
                    to.setValue(from.getValue());
                    lock.set(false);
                }
            }
        });
        to.addChangeListener(() -> {
            if(!lock.get()){
                if(to.getValue() < from.getValue()){
                    lock.set(true);
                    from.setValue(to.getValue());
                    lock.set(false);
                }
            }
        });
    }

    /**
     * Returns null when the size limit is off. Otherwise the second bound is "to" plus one: a
     * range of 100 to 600 gives Interval(100, 601).
     */
    public Interval getProductSizeInterval() {
        if(enableProductSize.getValue()) {
            return new Interval(productSizeFrom.getValue(), productSizeTo.getValue() + 1);
        } else {
            return null;
        }
    }

    public TmOptions getTmOptions() {
        return tmOptionsChild.getTmOptions();
    }

    public void setProductSizeEnabled(boolean enabled) {
        enableProductSize.setEnabled(enabled);
    }
}
