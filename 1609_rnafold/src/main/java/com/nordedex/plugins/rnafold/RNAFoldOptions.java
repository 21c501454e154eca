/*
 * Builds the option panel for a secondary-structure viewer. It holds view settings (color scheme,
 * bases, selection, flip, end highlighting and a rotation slider) and compute settings for the
 * folding run (partition function, GU pairs, isolated pairs, circularity, dangling ends, energy
 * parameter file and temperature). The constructor shapes the panel for DNA or RNA and for single
 * or co-folded input. Each compute option's change listener calls notifyListeners, so registered
 * SimpleListeners can recompute. Package-private getters read current values, and static helpers
 * resolve a bundled executable for the running OS, building a descriptive error message when it is
 * absent.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.publicapi.laf.UI;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

public class RNAFoldOptions extends Options {
    /**
     * The first argument of each OptionValue is the name that getColorScheme returns, e.g.
     * "blackOnWhite" for this one.
     */
    static final OptionValue monochromeScheme = new OptionValue("blackOnWhite", "Monochrome", "Default black and white scheme");
    static final OptionValue foregroundColorScheme = new OptionValue("color", "By Bases (Foreground)", "Standard Geneious color scheme");
    static final OptionValue backgroundColorScheme = new OptionValue("background", "By Bases (Background)", "Inverse Geneious color scheme");
    /**
     * Instance rather than static because the partition-function listener enables and disables it,
     * so each panel keeps its own enabled state.
     */
    final OptionValue probabilityColorScheme = new OptionValue("BP", "By Probability", "Base-pair probabilities (red:high green:mid blue:low)");
    static final OptionValue strandColorScheme = new OptionValue("BS", "By Strand", "Color selected strands (green first, red second)");

    private BooleanOption showBases;
    private BooleanOption showSelection;
    private BooleanOption highlightEnds;
    private BooleanOption flipHorizontal;
    private JSlider rotationSlider;
    private Option<String, JPanel> rotationComponent;

    private Options.ComboBoxOption<Options.OptionValue> colorSchemeOption;
    private Options.BooleanOption partitionFunctionOption;
    private Options.BooleanOption noGUPairsOption;
    private Options.BooleanOption avoidIsolatedOption;
    private Options.ComboBoxOption<Options.OptionValue> danglingEndsOption;
    private Options.ComboBoxOption<Options.OptionValue> energyModelOption;
    private Options.BooleanOption circularOption;
    private Options.IntegerOption temperatureOption;

    /**
     * Records isDNA so getNoGUPairs knows that noGUPairsOption was never created and must not be
     * read.
     */
    private boolean dnaMode;

    /**
     * Notified by compute options, and by temperature and energy model through a shared listener;
     * view options are not wired to this list.
     */
    List<SimpleListener> listeners = new ArrayList<>();

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * Calls listeners in the order they were added, on the thread that raised the option change.
     */
    private void notifyListeners() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }
    
    /**
     * isCoFold adds the strand color scheme and hides the circular option; isDNA drops the GU
     * option and picks a DNA energy model; isCircular only seeds the circular option's starting
     * value.
     */
    public RNAFoldOptions(boolean isDNA, final boolean isCoFold, boolean isCircular) {
        super(RNAFoldOptions.class);
        setInScrollPane(false);
        dnaMode = isDNA;
        int minRotation = -180;
        int maxRotation = 180;
        int initialRotation = 0;

        addDivider("View Options");
        List<OptionValue> list = new ArrayList<>();
        list.addAll(Arrays.asList(monochromeScheme, foregroundColorScheme, backgroundColorScheme, probabilityColorScheme));
        if (isCoFold) list.add(strandColorScheme);

        beginAlignHorizontally(null, false);
        // The "_coFold" suffix gives co-fold panels an option name separate from single-sequence
        // panels, each with its own default scheme: strand for co-fold, probability otherwise.
        colorSchemeOption = addComboBoxOption("colorSchemes" + (isCoFold ? "_coFold" : ""), "Color:", list, isCoFold ? strandColorScheme : probabilityColorScheme);
        endAlignHorizontally();

        showBases = addBooleanOption("ShowBases", "Show Bases", true);
        // Ties the color combo to showBases, so the combo is only active while bases are shown.
        showBases.addDependent(colorSchemeOption, true);
        if (!isCoFold) {
            showSelection = addBooleanOption("ShowSelection", "Show Sequence Selection", true);
        }

        flipHorizontal = addBooleanOption("FlipHorizontal", "Flip View", false);
        flipHorizontal.setDescription("Flip the display vertically");
        highlightEnds = addBooleanOption("HighlightEnds", "Highlight Ends", true);
        highlightEnds.setDescription("Circle the beginning and end of the molecule (blue is beginning, red is end)");
        // Range is -180 to 180 degrees, starting at 0; major ticks every 45 give nine marks.
        rotationSlider = new JSlider(JSlider.HORIZONTAL, minRotation, maxRotation, initialRotation);
        rotationSlider.setPaintTicks(true);
        rotationSlider.setMajorTickSpacing(45);
        Dimension d = new Dimension();
        d.width = 150;
        // Only the width is fixed at 150, keeping the slider's own preferred height.
        d.height = rotationSlider.getPreferredSize().height;
        rotationSlider.setPreferredSize(d);
        rotationComponent = addCustomComponent(() -> {
            JLabel l = new JLabel("Rotate:");
            l.setLabelFor(rotationSlider);
            JPanel p = new JPanel();
            p.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, UI.General.getBorderDarkColor(), UI.General.getBorderLightColor()));
            p.add(l);
            p.add(rotationSlider);
            return p;
        });
        rotationComponent.setSpanningComponent(true);
        rotationSlider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                // Mirrors the slider into the custom option's string value, e.g. a slider at -90
                // stores "-90"; getRotation still reads the slider itself.
                rotationComponent.setValue("" + rotationSlider.getValue());
            }
        });

        addDivider("Compute Options");
        partitionFunctionOption = addBooleanOption("partitionFunction", "Partition Function", true);
        partitionFunctionOption.setDescription("Calculate the partition function and base pairing probability matrix");
        partitionFunctionOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Turning the partition function on re-enables the probability scheme and selects
                // it; turning it off only disables that choice and leaves the current selection as
                // it is.
                if(partitionFunctionOption.getValue()) {
                    probabilityColorScheme.setEnabled(true);
                    colorSchemeOption.setValue(probabilityColorScheme);
                } else {
                    probabilityColorScheme.setEnabled(false);
                }
                notifyListeners();
            }
        });

        if(!isDNA) {
            noGUPairsOption = addBooleanOption("noGU", "No GU pairs", false);
            noGUPairsOption.setDescription("Apart from AU and GC pairs, RNA frequently forms weaker GU pairs");
            noGUPairsOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    notifyListeners();
                }
            });
        }

        avoidIsolatedOption = addBooleanOption("avoidIsolated", "Avoid isolated base pairs", true);
        avoidIsolatedOption.setDescription("Predicted structures can contain isolated base pairs which may be undesirable");
        avoidIsolatedOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyListeners();
            }
        });

        circularOption = addBooleanOption("isCircular", "Assume circular molecule", isCircular);
        circularOption.setDescription("Molecule is treated as circular");
        // Excluded from preference restoring, so its starting value comes from isCircular for each
        // panel.
        circularOption.setRestorePreferenceApplies(false);
        circularOption.addChangeListener(new SimpleListener(){
            @Override
            public void objectChanged() {
                notifyListeners();
            }
        });
        // Co-folding forces the option to false and hides it, so getCircular reports false in that
        // case.
        if(isCoFold) {
            circularOption.setDisabledValue(false);
            circularOption.setEnabled(false);
            circularOption.setVisible(false);
        }


        // Each name is a flag-style string; getDanglingEnds returns the selected value's
        // toString(), and values[2] ("Both sides") is the default.
        OptionValue[] values = new OptionValue[]{
                new OptionValue("-d0", "No dangling", "No dangling end energies"),
                new OptionValue("-d1", "Unpaired can dangle", "Unpaired bases can participate in at most one dangling end"),
                new OptionValue("-d2", "Both sides", "Dangling energies on both sides of a helix in any case"),
                new OptionValue("-d3", "Coaxial stacking", "Allow coaxial stacking of adjacent helices in multi-loops")
        };
        beginAlignHorizontally(null, false);
        danglingEndsOption = addComboBoxOption("danglingEndOptions", "Dangling Ends:", java.util.Arrays.asList(values), values[2]);
        endAlignHorizontally();
        danglingEndsOption.setDescription("Dangling end energies are stabilizing energies assigned to unpaired bases adjacent to a helix in multi-loops and free ends");
        danglingEndsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyListeners();
            }
        });


        // Names are energy parameter file names; the default is index 3 (the first DNA entry) for
        // DNA input and index 0 for RNA.
        OptionValue[] values2 = new OptionValue[]{
                new OptionValue("rna_turner2004.par", "RNA (Turner 2004)"),
                new OptionValue("rna_turner1999.par", "RNA (Turner 1999)"),
                new OptionValue("rna_andronescu2007.par", "RNA (Andronescu 2007)"),
                new OptionValue("dna_mathews2004.par", "DNA (Matthews 2004)"),
                new OptionValue("dna_mathews1999.par", "DNA (Matthews 1999)")
        };
        beginAlignHorizontally(null, false);
        // The "DNA"/"RNA" suffix keeps a separate option name, and so a separate selection, for
        // each molecule type.
        energyModelOption = addComboBoxOption(
                "parametersOption" + (isDNA ? "DNA" : "RNA"),
                "Energy Model:",
                java.util.Arrays.asList(values2),
                values2[isDNA ? 3 : 0]
        );
        endAlignHorizontally();
        energyModelOption.setDescription("Change the energy parameters used to predict secondary structures");
        // A single listener instance serves both the energy model and the temperature options.
        SimpleListener sharedListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyListeners();
            }
        };
        energyModelOption.addChangeListener(sharedListener);
        beginAlignHorizontally(null, false);
        // Defaults to 55 and is limited to 20 through 72.
        temperatureOption = addIntegerOption("tm", "Temperature (°C):", 55, 20, 72);
        endAlignHorizontally();
        temperatureOption.setDescription("The energy parameters used in the calculation have been measured at 37C. Parameters at other temperatures can be extrapolated, but for temperatures far from 37C results will be increasingly unreliable");
        temperatureOption.addChangeListener(sharedListener);

        addDivider("");
        beginAlignHorizontally(null, true);
        // After restoreDefaults, the slider is set to 0, which also fires its change listener and
        // writes "0" into rotationComponent.
        final JButton button = new JButton("Reset Defaults");
        addCustomComponent(() -> button);
        button.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                restoreDefaults();
                rotationSlider.setValue(0);
            }
        });
        endAlignHorizontally();
    }

    boolean getShowBases() {
        return showBases.getValue();
    }

    boolean getShowSelection() {
        return showSelection.getValue();
    }

    boolean getFlipHorizontal() {
        return flipHorizontal.getValue();
    }

    boolean getHighlightEnds() {
        return highlightEnds.getValue();
    }

    int getRotation() {
        return rotationSlider.getValue();
    }

    /**
     * Returns the selected value's name, e.g. "BP" for the probability scheme.
     */
    String getColorScheme() {
        return colorSchemeOption.getValue().getName();
    }

    boolean getPartitionFunction() {
        return partitionFunctionOption.getValue();
    }

    /**
     * Returns false for DNA, where no GU option was created.
     */
    boolean getNoGUPairs() {
        if(!dnaMode) return noGUPairsOption.getValue();
        else return false;
    }

    boolean getAvoidIsolated() {
        return avoidIsolatedOption.getValue();
    }

    String getDanglingEnds() {
        return danglingEndsOption.getValue().toString();
    }

    String getEnergyModel() {
        return energyModelOption.getValue().toString();
    }

    boolean getCircular() {
        return circularOption.getValue();
    }

    int getTemperature() {
        return temperatureOption.getValue();
    }

    /**
     * Builds a resource path "<os>/<name><ext>", e.g. "win32/foo.exe" on 32-bit Windows or
     * "linux/foo" on Linux, and resolves it relative to this class.
     */
    private static File findExecutable(String exeShortName) {
        String os, maybeExt = "";
        switch (Utils.c()) {
            case Windows:
                os = SystemUtilities.is64BitOS() ? "win" : "win32";
                maybeExt = ".exe";
                break;
            case MacOS:
                os = "macos";
                break;
            case Linux:
                os = "linux";
                break;
            default:
                // Any value of Utils.c() other than the three cases handled stops the lookup here.
                throw new IllegalStateException("RNAFold plugin internal error, cannot determine OS");
        }
        String name = os + "/" + exeShortName + maybeExt;
        try {
            return FileUtilities.getResourceForClass(RNAFoldOptions.class, name);
        } catch (IllegalStateException e) {
            // When F.k() is true, the message is extended with a description of the bundled plugin
            // directory; otherwise only the short message is thrown.
            if (F.k()) {
                throw new IllegalStateException(
                        "RNAFold executable is missing. " + describeMissingExecutable(name)
                );
            }
            throw new IllegalStateException("RNAFold executable is missing");
        }
    }

    /**
     * Reports one of three cases: the directory is missing, the directory listing is null, or the
     * listing lacks exeName, in which case the files found are joined for display.
     */
    private static String describeMissingExecutable(String exeName) {
        String pluginPath = getBundledPluginPath();
        File pluginDir = new File(pluginPath);
        if (pluginDir.exists()) {
            String[] files = pluginDir.list();
            if (files == null) {
                return "The directory exists but there are no files in it";
            }
            return "The directory does not contain " + exeName + " but it does contain " + StringUtilities.humanJoin(Arrays.asList(files));
        } else {
            return "The directory does not exist: " + pluginPath;
        }
    }

    /**
     * Appends the plugin class name, then each package segment. E.g. for com.x.Plugin with
     * user.dir /app, the result is /app/bundledPlugins/com.x.Plugin/com/x.
     */
    private static String getBundledPluginPath() {
        String className = RNAFoldPlugin.class.getName();
        String[] split = className.split("\\.");
        String path = System.getProperty("user.dir") + File.separator + "bundledPlugins" + File.separator + className;
        for (int i = 0; i < split.length - 1; i++) {
            path += File.separator + split[i];
        }
        return path;
    }

    /**
     * Package-private entry point for callers outside this class; it throws IllegalStateException
     * when the executable cannot be resolved.
     */
    File getExecutableFile(String name) {
        return findExecutable(name);
    }
}
