/*
 * Holds the settings for folding and drawing an RNA or DNA secondary structure and finds the
 * platform-specific bundled executable through FileUtilities.getResourceForClass. The
 * constructor's dnaMode, coFold and circular flags decide which options are created and what they
 * start at. View options cover coloring, bases, selection, flipping, end highlighting and
 * rotation. Compute options cover the partition function, GU pairs, isolated pairs, circularity,
 * dangling ends, energy model and temperature. Callers read the current values through
 * package-private getters, and changes to compute options are pushed to registered SimpleListeners
 * through fireOptionsChanged.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.ae;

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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

public class RNAFoldOptions extends Options {
    static final OptionValue monochromeScheme = new OptionValue("blackOnWhite", "Monochrome", "Default black and white scheme");
    static final OptionValue foregroundBasesScheme = new OptionValue("color", "By Bases (Foreground)", "Standard Geneious color scheme");
    static final OptionValue backgroundBasesScheme = new OptionValue("background", "By Bases (Background)", "Inverse Geneious color scheme");
    /**
     * Unlike the other schemes this value is per instance, and the partition function listener
     * switches its enabled state on and off.
     */
    final OptionValue byProbabilityScheme = new OptionValue("BP", "By Probability", "Base-pair probabilities (red:high green:mid blue:low)");
    static final OptionValue byStrandScheme = new OptionValue("BS", "By Strand", "Color selected strands (green first, red second)");


    private BooleanOption showBases;
    private BooleanOption showSelection;
    private BooleanOption highlightEnds;
    private BooleanOption flipHorizontal;
    private JSlider rotationSlider;
    private Option<String, JPanel> rotationOption;
    private ComboBoxOption<OptionValue> colorSchemeOption;

    private BooleanOption partitionFunction;
    private BooleanOption noGuPairs;
    private BooleanOption avoidIsolatedPairs;
    private ComboBoxOption<OptionValue> danglingEndsOption;
    private Options.ComboBoxOption<OptionValue> energyModelOption;
    private Options.BooleanOption circularMolecule;
    private IntegerOption temperatureOption;
    /**
     * Kept because the GU pair option is only created when this is false, and isNoGuPairs must not
     * touch it otherwise.
     */
    private boolean dnaMode;
    /**
     * Only compute-option listeners and the temperature listener call fireOptionsChanged, so
     * registered listeners are not told about view-only changes such as color or flipping.
     */
    List<SimpleListener> optionsListeners = new ArrayList<SimpleListener>();


    public void addOptionsListener(SimpleListener listener){
        optionsListeners.add(listener);
    }

    private void fireOptionsChanged(){
        // Listeners are called in the order they were added.
        for (SimpleListener listener : optionsListeners) {
            listener.objectChanged();
        }
    }


    /**
     * dnaMode drops the GU pair option and switches the energy model default. coFold adds the
     * strand scheme, drops the selection option and hides the circular option. circular sets the
     * starting value of the circular option.
     */
    public RNAFoldOptions(boolean dnaMode, boolean coFold, boolean circular) {
        super(RNAFoldOptions.class);

        {
            setInScrollPane(false);
            this.dnaMode = dnaMode;
            int minRotation = -180;
            int maxRotation = 180;
            int initialRotation = 0;

            addDivider("View Options");
            List<OptionValue> list = new ArrayList<OptionValue>();
            list.addAll(Arrays.asList(monochromeScheme, foregroundBasesScheme, backgroundBasesScheme, byProbabilityScheme));
            if(coFold) {
                list.add(byStrandScheme);
            }

            beginAlignHorizontally(null, false);
            // The key gets a "_coFold" suffix, so the co-folding and single-sequence views keep
            // separate stored color choices. The default is the strand scheme for co-folding and
            // the probability scheme otherwise.
            colorSchemeOption = addComboBoxOption("colorSchemes"+ (coFold ? "_coFold" : ""), "Color:", list, coFold ? byStrandScheme : byProbabilityScheme);
            endAlignHorizontally();

            showBases = addBooleanOption("ShowBases", "Show Bases", true);

            // Makes the color combo depend on Show Bases, with true as the controlling value.
            showBases.addDependent(colorSchemeOption, true);
            
            if(!coFold) {
                // Left null in co-folding mode, so isShowSelection may only be called on options
                // built with coFold false.
                showSelection = addBooleanOption("ShowSelection", "Show Sequence Selection", true);
            }

            flipHorizontal = addBooleanOption("FlipHorizontal", "Flip View", false);
            flipHorizontal.setDescription("Flip the display vertically");

            highlightEnds = addBooleanOption("HighlightEnds", "Highlight Ends", true);
            highlightEnds.setDescription("Circle the beginning and end of the molecule (blue is beginning, red is end)");

            // The range is -180 to 180 degrees, starting at 0, and ticks every 45 degrees give 9
            // marks.
            rotationSlider = new JSlider(SwingConstants.HORIZONTAL, minRotation, maxRotation, initialRotation);
            rotationSlider.setPaintTicks(true);
            rotationSlider.setMajorTickSpacing(45);

            // Fixes the width at 150 pixels and keeps the slider's own preferred height.
            Dimension dimension = new Dimension();
            dimension.width = 150;
            dimension.height = rotationSlider.getPreferredSize().height;
            rotationSlider.setPreferredSize(dimension);

            final JLabel label = new JLabel("Rotate:");
            label.setLabelFor(rotationSlider);

            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createEtchedBorder(1));
            panel.add(label);
            panel.add(rotationSlider);
            rotationOption = addCustomComponent(panel);
            rotationOption.setSpanningComponent(true);
            // The slider is a plain Swing component, so each move is copied into rotationOption as
            // a string (for example 90 becomes "90") for the options framework to see. getRotation
            // still reads the slider itself.
            rotationSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    rotationOption.setValue(rotationSlider.getValue() + "");
                }
            });
        }

        {
            addDivider("Compute Options");
            partitionFunction = addBooleanOption("partitionFunction", "Partition Function", true);
            partitionFunction.setDescription("Calculate the partition function and base pairing probability matrix");
            // Turning the function on re-enables probability coloring and selects it. Turning it
            // off only disables that choice. Either way, listeners are notified.
            partitionFunction.addChangeListener(new SimpleListener() {

                @Override
                public void objectChanged() {
                    if(partitionFunction.getValue()) {
                        byProbabilityScheme.setEnabled(true);
                        colorSchemeOption.setValue(byProbabilityScheme);
                    }
                    else {
                        byProbabilityScheme.setEnabled(false);
                    }
                    fireOptionsChanged();
                }
            });
            // GU pairs are an RNA-only setting, so in DNA mode the option is never created.
            if(!dnaMode){
                noGuPairs = addBooleanOption("noGU", "No GU pairs", false);
                noGuPairs.setDescription("Apart from AU and GC pairs, RNA frequently forms weaker GU pairs");
                noGuPairs.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        fireOptionsChanged();
                    }
                });
            }
            avoidIsolatedPairs = addBooleanOption("avoidIsolated", "Avoid isolated base pairs", true);
            avoidIsolatedPairs.setDescription("Predicted structures can contain isolated base pairs which may be undesirable");
            avoidIsolatedPairs.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    fireOptionsChanged();
                }
            });
            circularMolecule = addBooleanOption("isCircular", "Assume circular molecule", circular);
            circularMolecule.setDescription("Molecule is treated as circular");
            // Excluded from restoring preferences, so the caller's circular argument decides the
            // start value.
            circularMolecule.setRestorePreferenceApplies(false);
            circularMolecule.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    fireOptionsChanged();
                }
            });
            // Co-folding forces the value to false and both disables and hides the option.
            if(coFold) {
                circularMolecule.setDisabledValue(false);
                circularMolecule.setEnabled(false);
                circularMolecule.setVisible(false);
            }

            OptionValue[] values = new OptionValue[]{
                    new OptionValue("-d0", "No dangling", "No dangling end energies"),
                    new OptionValue("-d1", "Unpaired can dangle", "Unpaired bases can participate in at most one dangling end"),
                    new OptionValue("-d2", "Both sides", "Dangling energies on both sides of a helix in any case"),
                    new OptionValue("-d3", "Coaxial stacking", "Allow coaxial stacking of adjacent helices in multi-loops")
            };

            beginAlignHorizontally(null, false);
            // The default is values[2], "Both sides" (-d2).
            danglingEndsOption = addComboBoxOption("danglingEndOptions", "Dangling Ends:", Arrays.asList(values), values[2]);
            endAlignHorizontally();

            danglingEndsOption.setDescription("Dangling end energies are stabilizing energies assigned to unpaired bases adjacent to a helix in" +
                    " multi-loops and free ends");
            danglingEndsOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    fireOptionsChanged();
                }
            });

            OptionValue[] values1 = new OptionValue[]{
                    new OptionValue("rna_turner2004.par", "RNA (Turner 2004)"),
                    new OptionValue("rna_turner1999.par", "RNA (Turner 1999)"),
                    new OptionValue("rna_andronescu2007.par", "RNA (Andronescu 2007)"),
                    new OptionValue("dna_mathews2004.par", "DNA (Matthews 2004)"),
                    new OptionValue("dna_mathews1999.par", "DNA (Matthews 1999)")
            };

            beginAlignHorizontally(null, false);
            energyModelOption  = addComboBoxOption("parametersOption", "Energy Model:", Arrays.asList(values1), values1[0]);
            endAlignHorizontally();

            energyModelOption.setDescription("Change the energy parameters used to predict secondary structures");
            // DNA starts at values1[4], Mathews 1999, which is set as both the default and the
            // current value. RNA starts at Turner 2004.
            if(dnaMode) {
                energyModelOption.setDefaultValue(values1[4]);
                energyModelOption.setValue(values1[4]);
            }
            else {
                energyModelOption.setValue(values1[0]);
            }
            // Excluded from restoring preferences, so the mode-based choice made just above is not
            // overwritten by a stored value.
            energyModelOption.setRestorePreferenceApplies(false);
            // This single listener is shared by the energy model and temperature options.
            SimpleListener o = new SimpleListener() {
                public void objectChanged() {
                    fireOptionsChanged();
                }
            };

            energyModelOption.addChangeListener(o);

            beginAlignHorizontally(null, false);
            int standardTemperature = 37;
            int minTemperature = 20;
            int maxTemperature = 72;
            // Starts at 37 and is limited to 20 through 72 degrees Celsius.
            temperatureOption = addIntegerOption("tm", "Temperature (\u00B0C):", 37, minTemperature, maxTemperature);
            endAlignHorizontally();
            temperatureOption.setDescription("The energy parameters used in the calculation have been measured at " + standardTemperature + "C. Parameters at other temperatures can be extrapolated, but for temperatures far from " + standardTemperature + "C results will be increasingly unreliable");
            temperatureOption.addChangeListener(o);
        }


        addDivider("");
        JButton button = new JButton("Reset Defaults");
        addCustomComponent(button);
        // restoreDefaults does not reach the Swing slider, so it is reset to 0 by hand. Its change
        // listener then updates rotationOption as well.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                restoreDefaults();
                rotationSlider.setValue(0);
            }
        });
    }


    boolean isShowBases() {
        // Each getter reads the option's current value at call time rather than a cached copy.
        return (Boolean) showBases.getValue();
    }

    boolean isShowSelection() {
        return (Boolean) showSelection.getValue();
    }

    boolean isFlipHorizontal() {
        return (Boolean) flipHorizontal.getValue();
    }

    boolean isHighlightEnds() {
        return (Boolean) highlightEnds.getValue();
    }

    /**
     * Returns degrees in the range -180 to 180.
     */
    int getRotation() {
        return rotationSlider.getValue();
    }

    /**
     * Returns the option's short name, for example "BP" for the probability scheme.
     */
    String getColorScheme() {return colorSchemeOption.getValue().getName();}

    boolean isPartitionFunction(){
        return (Boolean) partitionFunction.getValue();
    }

    boolean isNoGuPairs(){
        // In DNA mode noGuPairs is null, so false is returned without reading it.
        if(!dnaMode) {
            return (Boolean) noGuPairs.getValue();
        }
        else {
            return false;
        }
    }

    boolean isAvoidIsolatedPairs(){
        return (Boolean) avoidIsolatedPairs.getValue();
    }

    String getDanglingEnds(){
        // Returns the selected OptionValue converted with toString.
        return danglingEndsOption.getValue().toString();
    }

    String getEnergyModel(){
        return energyModelOption.getValue().toString();
    }

    boolean isCircularMolecule(){
        return (Boolean)circularMolecule.getValue();
    }

    int getTemperature(){
        return (Integer)temperatureOption.getValue();
    }

      /**
       * The OS suffix is appended before the lookup, so a name "X" becomes "X.linux64" on 64-bit
       * Linux. A failed lookup is rethrown as an IllegalStateException with a new message.
       */
      private static File findExecutable(String executableName) {
        executableName += getExecutableSuffix();
        File executable;
        try {
            executable = FileUtilities.getResourceForClass(RNAFoldOptions.class, executableName);
        } catch(IllegalStateException e) {
            // The message that describes the directory's contents is built only when
            // com.nordedex.geneious.common.f.a() returns true.
            if (com.nordedex.geneious.common.f.a()) {
                throw new IllegalStateException("RNAFold executable is missing. " + describeMissingExecutable(executableName));
            } else {
                throw new IllegalStateException("RNAFold executable is missing");
            }
        }
        return executable;
       }

       private static String describeMissingExecutable(String executableName) {
        String directoryName = getBundledPluginDirectory();
        File pluginDirectory = new File(directoryName);
        if(pluginDirectory.exists()) {
            String[] list = pluginDirectory.list();
            // File.list returns null when the path cannot be listed as a directory.
            if(list == null) {
                return "The directory exists but there are no files in it";
            } else {
                List<String> files = new ArrayList<String>();
                files.addAll(Arrays.asList(list));
                // Names the expected file and lists what the directory actually holds.
                return "The directory does not contain " + executableName + " but it does contain " + StringUtilities.humanJoin(files);
            }
        } else {
            return "The directory does not exist: " + directoryName;
        }
    }

    /**
     * Builds user.dir/bundledPlugins/<plugin class name>/ followed by the package path. For
     * com.nordedex.plugins.rnafold.RNAFoldPlugin it ends in .../com/nordedex/plugins/rnafold.
     * The last segment, the class name, is skipped.
     */
    private static String getBundledPluginDirectory() {
        final String name = RNAFoldPlugin.class.getName();
        String[] s = name.split("\\.");
        String result = System.getProperty("user.dir") + File.separator + "bundledPlugins" + File.separator + name;
        for(int i = 0; i < s.length - 1; i++) {
            result = result + File.separator + s[i];
        }
        return result;
    }

    // File name suffix of the bundled executable for the current operating system
    private static String getExecutableSuffix() {
        // Linux picks between a 32-bit and a 64-bit build. Any other system gets no suffix, so the
        // bare name is looked up.
        switch (ae.a()) {
            case Windows:
                return ".exe";
            case MacOS:
                return ".OSX";
            case Linux:
                return SystemUtilities.is64BitOS()? ".linux64" : ".linux";
            default:
                return "";
        }
    }

    /**
     * Package-private entry point to the static lookup; it throws IllegalStateException when the
     * file cannot be found.
     */
    File getExecutable(String executableName){
        return findExecutable(executableName);
    }
}
