/*
 * Builds the settings panel for the structure view: a view section whose values callers read
 * through the package-private getters, a compute section whose changes are broadcast to registered
 * SimpleListeners, and a reset button. Only compute settings call fireListeners, so view changes
 * reach callers only when they next call a getter. The constructor arguments decide which options
 * exist and where they start. DNA input leaves out the GU option and starts on the DNA energy
 * model, and the circular flag sets the starting value of the circular option.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

public class RNAFoldOptions extends Options {
    private BooleanOption showBases;
    private BooleanOption showSelection;
    private BooleanOption highlightEnds;
    private BooleanOption flipHorizontal;

    private JSlider rotateSlider;
    private Option<String, JPanel> rotateOption;

    private ComboBoxOption<OptionValue> colorSchemeOption;

    private BooleanOption partitionFunction;
    private BooleanOption noGU;
    private BooleanOption avoidIsolated;
    private ComboBoxOption<OptionValue> danglingEndsOption;
    private ComboBoxOption<OptionValue> parametersOption;
    private BooleanOption isCircular;
    private IntegerOption temperatureOption;

    /**
     * Fixed at construction; it decides whether noGU is created and which energy model is the
     * default.
     */
    private boolean isDna;
    /**
     * Read only by getFilePath, which returns its absolute path.
     */
    File file;


    /**
     * Listeners are notified in the order they were added. One added twice is notified twice, and
     * nothing here removes them.
     */
    List<SimpleListener> listeners = new ArrayList<SimpleListener>();
    public void addListener(SimpleListener listener){
        listeners.add(listener);
    }
    /**
     * Called only from the compute-option change listeners; view options and the rotation slider
     * never reach it.
     */
    private void fireListeners(){
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }



    public RNAFoldOptions(boolean isDna, boolean circular, File file) {
        super(RNAFoldOptions.class);

        setInScrollPane(false);

        this.isDna = isDna;
        this.file = file;

        // The slider spans -180 to 180 and starts at 0. With major ticks every 45 it draws nine
        // ticks: -180, -135, and so on through 0 to 180.
        final int DEFAULT_ROTATION = 0;
        final int MIN_ROTATION = -180;
        final int MAX_ROTATION = 180;


        addDivider("View Options");

        final OptionValue colorMono = new OptionValue("blackOnWhite", "Monochrome", "Default black and white scheme");
        final OptionValue colorFg = new OptionValue("color", "By Bases (Foreground)", "Standard Geneious color scheme");
        final OptionValue colorBg = new OptionValue("background", "By Bases (Background)", "Inverse Geneious color scheme");
        final OptionValue colorProb = new OptionValue("BP", "By Probability", "Base-pair probabilities (red is high)");

        OptionValue[] colorSchemes = {colorMono, colorFg, colorBg, colorProb};

        beginAlignHorizontally(null, false);
            // Starts on probability colouring, which matches Partition Function being on by
            // default.
            colorSchemeOption = addComboBoxOption("colorSchemes", "Color:", Arrays.asList(colorSchemes), colorProb);
        endAlignHorizontally();

        showBases = addBooleanOption("ShowBases", "Show Bases", true);
        // Makes the colour combo a dependent of Show Bases, keyed on its true value.
        showBases.addDependent(colorSchemeOption, true);

        showSelection = addBooleanOption("ShowSelection", "Show Sequence Selection", true);
        flipHorizontal = addBooleanOption("FlipHorizontal", "Flip View", false);
        flipHorizontal.setDescription("Flip the display vertically");
        highlightEnds = addBooleanOption("HighlightEnds", "Highlight Ends", true);
        highlightEnds.setDescription("Circle the beginning and end of the molecule (blue is beginning, red is end)");

        rotateSlider = new JSlider(JSlider.HORIZONTAL, MIN_ROTATION, MAX_ROTATION, DEFAULT_ROTATION);
        rotateSlider.setPaintTicks(true);
        rotateSlider.setMajorTickSpacing(45);

        // The width is pinned to 150, and the height comes from the slider's own preferred size so
        // only its length changes.
        Dimension dimension = new Dimension();
        dimension.width = 150;
        dimension.height = rotateSlider.getPreferredSize().height;
        rotateSlider.setPreferredSize(dimension);

        JLabel rotateLabel = new JLabel("Rotate:");
        rotateLabel.setLabelFor(rotateSlider);
        JPanel sliderPanel = new JPanel();
        sliderPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        sliderPanel.add(rotateLabel);
        sliderPanel.add(rotateSlider);
        // The panel is wrapped as an option so the slider's position can be mirrored into an
        // option value and laid out across the full row.
        rotateOption = addCustomComponent(sliderPanel);
        rotateOption.setSpanningComponent(true);

        // Each slider move is copied into rotateOption as a string; moving to -45 stores "-45".
        // getRotation still reads the slider directly, and no listeners are fired.
        rotateSlider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent changeEvent) {
                rotateOption.setValue(""+rotateSlider.getValue());
            }
        });

        addDivider("Compute Options");
        partitionFunction = addBooleanOption("partitionFunction", "Partition Function", true);
        partitionFunction.setDescription("Calculate the partition function and base pairing probability matrix");

        // Listeners are notified before the colour choice is adjusted. Turning the option on
        // re-enables the probability colour and selects it. Turning it off only disables that
        // entry and leaves the current selection unchanged.
        partitionFunction.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                fireListeners();
                if((Boolean)partitionFunction.getValue()){
                    colorProb.setEnabled(true);
                    colorSchemeOption.setValue(colorProb);
                }else{
                    colorProb.setEnabled(false);
                }

            }
        });


        // noGU exists only for RNA input, so it stays null for DNA; isNoGU checks isDna before
        // touching it.
        if(!isDna){
            noGU = addBooleanOption("noGU", "No GU pairs", false);
            noGU.setDescription("Apart from AU and GC pairs, RNA frequently forms weaker GU pairs");
            noGU.addChangeListener(new SimpleListener(){
                public void objectChanged(){
                    fireListeners();
                }
            });
        }

        avoidIsolated = addBooleanOption("avoidIsolated", "Avoid isolated base pairs", true);
        avoidIsolated.setDescription("Predicted structures can contain isolated base pairs which may be undesirable");
        avoidIsolated.addChangeListener(new SimpleListener(){
            public void objectChanged(){
                fireListeners();
            }
        });

        // The starting value comes from the constructor's circular argument rather than a fixed
        // constant.
        isCircular = addBooleanOption("isCircular", "Assume circular molecule", circular);
        isCircular.setDescription("Molecule is treated as circular");
        isCircular.setRestorePreferenceApplies(false);
        isCircular.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                fireListeners();
            }
        });

        final OptionValue noDanglingEnds = new OptionValue("-d0", "No dangling", "No dangling end energies");
        final OptionValue unpairedDangle = new OptionValue("-d1", "Unpaired can dangle", "Unpaired bases can participate in at most one dangling end");
        final OptionValue bothSidesDangle = new OptionValue("-d2", "Both sides", "Dangling energies on both sides of a helix in any case");
        final OptionValue coStacking = new OptionValue("-d3", "Coaxial stacking", "Allow coaxial stacking of adjacent helices in multi-loops");

        OptionValue[] danglingOptions = {noDanglingEnds, unpairedDangle, bothSidesDangle, coStacking};
        beginAlignHorizontally(null, false);
            // The default is bothSidesDangle, and getDanglingEnds returns the string form of
            // whichever value is chosen.
            danglingEndsOption = addComboBoxOption("danglingEndOptions", "Dangling Ends:", Arrays.asList(danglingOptions), bothSidesDangle);
        endAlignHorizontally();
        danglingEndsOption.setDescription("Dangling end energies are stabilizing energies assigned to unpaired bases adjacent to a helix in multi-loops and free ends");
        danglingEndsOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                fireListeners();
            }
        });

        OptionValue rnaParameters = new OptionValue("", "RNA (Turner)");
        OptionValue rnaParameters2 = new OptionValue("CG_parameters_v1.1.par", "RNA (Andronescu)");
        OptionValue dnaParameters = new OptionValue("dna.par", "DNA");

        OptionValue[] paramValues = {rnaParameters, rnaParameters2, dnaParameters};


        beginAlignHorizontally(null, false);
            parametersOption = addComboBoxOption("parametersOption", "Energy Model:", Arrays.asList(paramValues), rnaParameters);
            parametersOption.setDescription("Change the energy parameters usd to predict secondary structures");
        endAlignHorizontally();
        // For DNA the DNA model becomes both the default and the current value, so Reset Defaults
        // returns to it. RNA keeps the Turner default passed to addComboBoxOption.
        if (isDna){
            parametersOption.setDefaultValue(dnaParameters);
            parametersOption.setValue(dnaParameters);
        }
        else{
            parametersOption.setValue(rnaParameters);

        }

        parametersOption.setRestorePreferenceApplies(false);

        // One listener instance is shared by the energy model and the temperature, so a change to
        // either fires the same notification.
        SimpleListener parameterListener = new SimpleListener(){
            public void objectChanged(){
                fireListeners();
            }
        };
        parametersOption.addChangeListener(parameterListener);

        beginAlignHorizontally(null, false);
        final int DEFAULT_TEMP = 37;
        // Starts at 37 and is bounded to 20..72 by addIntegerOption.
        temperatureOption = addIntegerOption("tm", "Temperature (\u00b0C):", DEFAULT_TEMP, 20, 72);
        endAlignHorizontally();
        temperatureOption.setDescription("The energy parameters used in the calculation have been" +
                " measured at 37C. Parameters at other temperatures can be extrapolated, but for temperatures far" +
                " from 37C results will be increasingly unreliable");
        temperatureOption.addChangeListener(parameterListener);

        addDivider("");

        JButton defaultButton = new JButton("Reset Defaults");
        addCustomComponent(defaultButton);
        // restoreDefaults covers the registered options, but the slider is set back to 0
        // separately. When it was not already at 0, that change also runs its ChangeListener,
        // which writes "0" into rotateOption.
        defaultButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                restoreDefaults();
                rotateSlider.setValue(0);
            }
        });



    }

    /**
     * Each getter casts the option's current value on every call, so callers always see the
     * panel's live state.
     */
    boolean isShowBases(){
        return (Boolean)showBases.getValue();
    }

    boolean isShowSelection(){
        return (Boolean)showSelection.getValue();
    }

    boolean isFlipHorizontal(){
        return (Boolean)flipHorizontal.getValue();
    }

    boolean isHighlightEnds(){
        return (Boolean)highlightEnds.getValue();
    }

    int getRotation(){
        return rotateSlider.getValue();
    }

    /**
     * Returns the string form of the selected OptionValue; the dangling-ends and energy-model
     * getters below work the same way.
     */
    String getColorScheme(){
        return ((OptionValue)colorSchemeOption.getValue()).toString();
    }

    boolean isPartitionFunction(){
        return (Boolean)partitionFunction.getValue();
    }

    /**
     * DNA input always reports false, because no GU option was created.
     */
    boolean isNoGU(){
        if(!isDna){
            return (Boolean)noGU.getValue();
        }else{
            return false;
        }
    }

    boolean isAvoidIsolated(){
        return (Boolean)avoidIsolated.getValue();
    }

    String getDanglingEnds(){
        return ((OptionValue)danglingEndsOption.getValue()).toString();
    }

    String getParameters(){
        return ((OptionValue)parametersOption.getValue()).toString();
    }

    boolean isCircular(){
        return (Boolean)isCircular.getValue();
    }

    String getFilePath(){
        return file.getAbsolutePath();
    }

    /**
     * Unboxes the integer option, so the result lies within the 20..72 range set in the
     * constructor.
     */
    int getTemperature(){
        return (Integer)temperatureOption.getValue();
    }
}
