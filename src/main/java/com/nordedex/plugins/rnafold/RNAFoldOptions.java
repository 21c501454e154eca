/*
 * Builds the settings panel for a folding view, with display controls (color scheme, bases,
 * selection, flip, end highlighting, rotation) and compute controls (partition function, GU pairs,
 * isolated pairs, circularity, dangling ends, energy model, temperature). The constructor flags
 * decide which controls exist and what their defaults are: co-fold adds a strand color scheme and
 * hides circularity, and DNA drops the GU option and picks a DNA energy model. Every compute
 * control forwards its changes to the registered SimpleListeners through notifyListeners. The
 * rotation slider is read directly rather than through a listener. Package-private getters expose
 * the current values, and static helpers find a platform-specific executable bundled as a class
 * resource.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

public class RNAFoldOptions extends Options {

    static final OptionValue monochromeScheme = new OptionValue("blackOnWhite", "Monochrome", "Default black and white scheme");
    static final OptionValue foregroundColorScheme = new OptionValue("color", "By Bases (Foreground)", "Standard Geneious color scheme");
    static final OptionValue backgroundColorScheme = new OptionValue("background", "By Bases (Background)", "Inverse Geneious color scheme");
    /**
     * This is an instance field, unlike the other schemes, so the partition-function listener
     * enables or disables only this panel's probability entry.
     */
    final OptionValue probabilityColorScheme = new OptionValue("BP", "By Probability", "Base-pair probabilities (red:high green:mid blue:low)");
    static final OptionValue strandColorScheme = new OptionValue("BS", "By Strand", "Color selected strands (green first, red second)");

    private BooleanOption showBasesOption;
    private BooleanOption showSelectionOption;
    private BooleanOption highlightEndsOption;
    private BooleanOption flipHorizontalOption;
    private JSlider rotationSlider;
    private Option<String, JComponent> rotationPanelOption;

    private ComboBoxOption<OptionValue> colorSchemeOption;

    private BooleanOption partitionFunctionOption;
    private BooleanOption noGUPairsOption;
    private BooleanOption avoidIsolatedPairsOption;
    private ComboBoxOption<OptionValue> danglingEndsOption;
    private ComboBoxOption<OptionValue> energyModelOption;
    private BooleanOption circularOption;
    private IntegerOption temperatureOption;

    /**
     * Kept so isNoGUPairs can return false for DNA without reading noGUPairsOption, which is
     * created only for RNA.
     */
    private boolean isDNA;

    /**
     * Listeners are called in the order they were added, and duplicates are not filtered, so a
     * listener added twice runs twice per change.
     */
    List<SimpleListener> listeners = new ArrayList<SimpleListener>();
    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    public RNAFoldOptions(boolean isDNA, boolean isCoFold, boolean isCircular) {
        super(RNAFoldOptions.class);

        setInScrollPane(false);
        this.isDNA = isDNA;

        // The slider range is in degrees, from -180 to 180, starting at 0; getRotation returns
        // this raw slider value.
        final int minAngle = -180;
        final int maxAngle = 180;
        final int initialAngle = 0;

        addDivider("View Options");
        List<OptionValue> list = new ArrayList<OptionValue>();
        // The list order is the combo order. The strand scheme is appended only for co-fold and is
        // the default there; otherwise probability is the default.
        list.addAll(Arrays.asList(monochromeScheme, foregroundColorScheme, backgroundColorScheme, probabilityColorScheme));
        if(isCoFold) {
            list.add(strandColorScheme);
        }
        beginAlignHorizontally(null, false);
        // The preference key gets a "_coFold" suffix, so co-fold and single-sequence panels keep
        // separate color choices.
        colorSchemeOption = addComboBoxOption("colorSchemes" + (isCoFold?"_coFold":""), "Color:", list, isCoFold ? strandColorScheme : probabilityColorScheme);
        endAlignHorizontally();
        showBasesOption = addBooleanOption("ShowBases", "Show Bases", true);
        showBasesOption.addDependent(colorSchemeOption, true);
        // Show Selection is created only for single-sequence folding; for co-fold this field stays
        // null.
        if(!isCoFold) {
            showSelectionOption = addBooleanOption("ShowSelection", "Show Sequence Selection", true);
        }

        flipHorizontalOption = addBooleanOption("FlipHorizontal", "Flip View", false);
        flipHorizontalOption.setDescription("Flip the display vertically");
        highlightEndsOption = addBooleanOption("HighlightEnds", "Highlight Ends", true);
        highlightEndsOption.setDescription("Circle the beginning and end of the molecule (blue is beginning, red is end)");

        // Orientation 0 is JSlider.HORIZONTAL. Major ticks every 45 degrees give nine marks: -180,
        // -135, and so on up to 180.
        rotationSlider = new JSlider(0, minAngle, maxAngle, initialAngle);
        rotationSlider.setPaintTicks(true);
        rotationSlider.setMajorTickSpacing(45);
        // The width is fixed at 150 pixels, while the slider keeps its own preferred height.
        Dimension dimension = new Dimension();
        dimension.width = 150;
        dimension.height = rotationSlider.getPreferredSize().height;
        rotationSlider.setPreferredSize(dimension);
        JLabel label = new JLabel("Rotate:");
        label.setLabelFor(rotationSlider);
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        panel.add(label);
        panel.add(rotationSlider);

        rotationPanelOption = addCustomComponent(() -> panel);
        rotationPanelOption.setSpanningComponent(true);
        // The slider sits in a custom panel rather than a built-in option, so each move copies its
        // value into rotationPanelOption as a string; for example, a drag to -45 stores "-45".
        rotationSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                rotationPanelOption.setValue(""+rotationSlider.getValue());
            }
        });



        addDivider("Compute Options");

        partitionFunctionOption = addBooleanOption("partitionFunction", "Partition Function", true);
        partitionFunctionOption.setDescription("Calculate the partition function and base pairing probability matrix");
        // Turning the partition function on re-enables the probability scheme and selects it,
        // replacing the current color choice. Turning it off only disables that entry and leaves
        // the selection unchanged here.
        partitionFunctionOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if((Boolean)partitionFunctionOption.getValue()) {
                    probabilityColorScheme.setEnabled(true);
                    colorSchemeOption.setValue(probabilityColorScheme);
                } else {
                    probabilityColorScheme.setEnabled(false);
                }
                notifyListeners();
            }
        });

        // The GU option exists only for RNA, so isNoGUPairs guards on isDNA before reading it.
        if (!isDNA) {
            noGUPairsOption = addBooleanOption("noGU", "No GU pairs", false);
            noGUPairsOption.setDescription("Apart from AU and GC pairs, RNA frequently forms weaker GU pairs");
            noGUPairsOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    notifyListeners();
                }
            });
        }

        avoidIsolatedPairsOption = addBooleanOption("avoidIsolated", "Avoid isolated base pairs", true);
        avoidIsolatedPairsOption.setDescription("Predicted structures can contain isolated base pairs which may be undesirable");
        avoidIsolatedPairsOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                notifyListeners();
            }
        });

        // The default comes from the isCircular constructor argument. Restore-preference handling
        // is switched off for this option alone.
        circularOption = addBooleanOption("isCircular", "Assume circular molecule", isCircular);
        circularOption.setDescription("Molecule is treated as circular");
        circularOption.setRestorePreferenceApplies(false);
        circularOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                notifyListeners();
            }
        });
        // For co-fold, circularity gets false as its disabled value and is disabled and hidden, so
        // it cannot be changed from the panel.
        if (isCoFold) {
            circularOption.setDisabledValue(false);
            circularOption.setEnabled(false);
            circularOption.setVisible(false);
        }

        // Each value's first argument is a flag string such as "-d2". The default is index 2,
        // "Both sides".
        final OptionValue[] danglingEndValues = {
                new OptionValue("-d0", "No dangling", "No dangling end energies"),
                new OptionValue("-d1", "Unpaired can dangle", "Unpaired bases can participate in at most one dangling end"),
                new OptionValue("-d2", "Both sides", "Dangling energies on both sides of a helix in any case"),
                new OptionValue("-d3", "Coaxial stacking", "Allow coaxial stacking of adjacent helices in multi-loops"),
        };
        beginAlignHorizontally(null, false);
        danglingEndsOption = addComboBoxOption("danglingEndOptions", "Dangling Ends:", Arrays.asList(danglingEndValues), danglingEndValues[2]);
        endAlignHorizontally();
        danglingEndsOption.setDescription("Dangling end energies are stabilizing energies assigned to unpaired bases adjacent to a helix in multi-loops and free ends");
        danglingEndsOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                notifyListeners();
            }
        });

        final OptionValue[] energyModelValues = {
                new OptionValue("rna_turner2004.par", "RNA (Turner 2004)"),
                new OptionValue("rna_turner1999.par", "RNA (Turner 1999)"),
                new OptionValue("rna_andronescu2007.par", "RNA (Andronescu 2007)"),
                new OptionValue("dna_mathews2004.par", "DNA (Matthews 2004)"),
                new OptionValue("dna_mathews1999.par", "DNA (Matthews 1999)"),
        };
        beginAlignHorizontally(null, false);
        // The key gets a DNA or RNA suffix, so each molecule type remembers its own model. The
        // default index is 4 for DNA (dna_mathews1999.par) and 0 for RNA (rna_turner2004.par).
        energyModelOption = addComboBoxOption("parametersOption" + (isDNA ? "DNA" : "RNA"), "Energy Model:", Arrays.asList(energyModelValues), energyModelValues[isDNA ? 4 : 0]);
        endAlignHorizontally();
        energyModelOption.setDescription("Change the energy parameters used to predict secondary structures");
        // One listener instance is shared by the energy model and the temperature, since both only
        // need to forward the change.
        final SimpleListener energyListener = new SimpleListener() {
            public void objectChanged() {
                notifyListeners();
            }
        };
        energyModelOption.addChangeListener(energyListener);
        beginAlignHorizontally(null, false);
        // The default is 37, and the last two arguments give the range 20 to 72.
        temperatureOption = addIntegerOption("tm", "Temperature (\u00b0C):",37 , 20, 72);
        endAlignHorizontally();
        temperatureOption.setDescription("The energy parameters used in the calculation have been measured at 37C. " +
                "Parameters at other temperatures can be extrapolated, but for temperatures far from 37C results will be increasingly unreliable");
        temperatureOption.addChangeListener(energyListener);

        addDivider("");
        JButton button = new JButton("Reset Defaults");
        addCustomComponent(button);
        // After the options are restored, the slider is set back to 0 explicitly. If it was off
        // zero, that also fires its change listener, which copies "0" into rotationPanelOption.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                restoreDefaults();
                rotationSlider.setValue(0);
            }
        });
    }


    /**
     * These getters cast the raw option values, so each relies on its option having been created
     * in the constructor.
     */
    boolean isShowBases() {
        return (Boolean) showBasesOption.getValue();
    }

    boolean isShowSelection() {
        return (Boolean) showSelectionOption.getValue();
    }

    boolean isFlipHorizontal() {
        return (Boolean) flipHorizontalOption.getValue();
    }

    boolean isHighlightEnds() {
        return (Boolean) highlightEndsOption.getValue();
    }

    /**
     * Reads the JSlider itself, giving a whole number of degrees from -180 to 180.
     */
    int getRotation() {
        return rotationSlider.getValue();
    }

    String getColorSchemeName() {
        return ((OptionValue)colorSchemeOption.getValue()).getName();
    }

    boolean isPartitionFunction() {
        return (Boolean)partitionFunctionOption.getValue();
    }

    /**
     * Returns false for DNA without touching noGUPairsOption, which is null in that case.
     */
    boolean isNoGUPairs() {
        if (!isDNA) {
            return (Boolean)noGUPairsOption.getValue();
        }
        return false;
    }

    boolean isAvoidIsolatedPairs() {
        return (Boolean)avoidIsolatedPairsOption.getValue();
    }

    String getDanglingEnds() {
        return ((OptionValue)danglingEndsOption.getValue()).toString();
    }

    String getEnergyModel() {
        return ((OptionValue)energyModelOption.getValue()).toString();
    }

    boolean isCircular() {
        return (Boolean)circularOption.getValue();
    }

    int getTemperature() {
        return (Integer) temperatureOption.getValue();
    }



    /**
     * Appends the platform suffix and looks the name up as a resource of this class; for example,
     * "RNAfold" on 64-bit Linux becomes "RNAfold.linux64". If the lookup throws
     * IllegalStateException, a new one is thrown instead. Its message includes the directory
     * description only when F.a() returns true.
     */
    private static File findExecutable(String executableName) {
        String s = executableName + getExecutableSuffix();
        try {
            return FileUtilities.getResourceForClass(RNAFoldOptions.class, s);
        } catch(IllegalStateException ex) {
            if(F.a()) {
                throw new IllegalStateException("RNAFold executable is missing. "+describeMissingExecutable(s));
            }
            throw new IllegalStateException("RNAFold executable is missing");
        }
    }
    
    /**
     * Gives one of three messages: the directory is missing, its listing is unavailable, or it
     * lacks the file, in which case every name it holds is joined into the text.
     */
    private static String describeMissingExecutable(String filename) {
        String dirPath = getBundledPluginDirectory();
        File dir = new File(dirPath);
        if(dir.exists()) {
            String[] files = dir.list();
            // File.list returns null rather than an array when no listing can be produced for the
            // path.
            if(files == null) {
                return "The directory exists but there are no files in it";
            }
            return "The directory does not contain "+filename+" but it does contain "+ StringUtilities.humanJoin(Arrays.asList(files));
        }
        return "The directory does not exist: "+dirPath;
    }

    /**
     * Builds user.dir/bundledPlugins/<full class name>/ followed by each package segment. For
     * com.nordedex.plugins.rnafold.RNAFoldPlugin that appends com, nordedex, plugins and
     * rnafold, skipping the class name itself.
     */
    private static String getBundledPluginDirectory() {
        String name = RNAFoldPlugin.class.getName();
        String[] split = name.split("\\.");
        String result = System.getProperty("user.dir") + File.separator + "bundledPlugins" + File.separator + name;
        for(int i=0;i<split.length-1;i++) {
            result += File.separator+split[i];
        }
        return result;
    }

    /**
     * Maps the platform to a file suffix. Linux splits on whether the OS is 64-bit, and any other
     * platform gets an empty suffix, so the bare name is looked up.
     */
    private static String getExecutableSuffix() {
        switch (Utils.getPlatform()) {
            case Windows:
                return ".exe";
            case MacOS:
                return ".OSX";
            case Linux:
                if (SystemUtilities.is64BitOS()) {
                    return ".linux64";
                } else {
                    return ".linux";
                }
            default:
                return "";
        }
    }

    /**
     * A package-level entry point to the static lookup. It throws IllegalStateException, as
     * findExecutable does, when the executable cannot be found.
     */
    File getExecutable(String executableName) {
        return findExecutable(executableName);
    }


}
