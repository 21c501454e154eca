/*
 * Holds display settings for one Jmol viewer, persists each to Java user preferences and pushes
 * them to the viewer as a full Jmol script. Each setter stores its field, writes its preference
 * key, then calls updateViewer, which rebuilds the whole script from all fields and evaluates it,
 * but returns at once until setEnabled(true). The constructor installs a composite status listener
 * on the viewer and adds a listener that, when a selection reports zero atoms, marks the
 * visibility filter as matching nothing and redraws without the restriction. loadPreferences reads
 * every key with a default and also ends in updateViewer.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.plugins.jmol.jmolfilterdialog.AtomExpression;
import com.nordedex.plugins.jmol.listeners.AtomsSelectedListener;
import com.nordedex.plugins.jmol.listeners.CompositeJmolStatusListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import org.jmol.api.JmolStatusListener;
import org.jmol.api.JmolViewer;

/**
 * Provides an easy programming interface for getting data out of and setting it
 * in the Jmol viewer. 
 * Pushes values via script strings, so every update of a value
 * forces through all values.
 */
public class JmolPreferences {
    /**
     * Gate for updateViewer: while false, setters still change fields and preferences but send
     * nothing to the viewer.
     */
    public boolean enabled = false;
    /**
     * Installed on the viewer in the constructor; addStatusListener and removeStatusListener pass
     * listeners to this composite.
     */
    public CompositeJmolStatusListener statusListener = new CompositeJmolStatusListener();

    // View Properties
    private boolean spin;
    private boolean centerOnClick;
    /**
     * One-shot flag: requestReset sets it, and the next updateViewer that runs appends "reset" and
     * clears it; it is never persisted, so a request made while disabled fires on enabling.
     */
    private boolean resetRequested;


    // Atom properties
    private boolean showAtoms;
    /**
     * Sent as a negative spacefill value, for example 20 becomes "spacefill -20".
     */
    private int atomPercentage;
    private boolean showHydrogen;
    private boolean atomSymbols;

    // Bond properties
    private boolean showBonds;
    private double bondSize;
    private boolean showHBonds;
    private double hBondSize;

    // Backbone properties
    private boolean showBackbone;
    private int backboneRadius;
    private String backboneType;

    // Measurement properties
    private boolean showMeasurements;
    private String measurementUnits;

    // Color schemes
    private String atomColorScheme;
    private String backboneColorScheme;
    /**
     * Maps the names offered by colorSchemeNames() to Jmol colour keywords; a name not in the map
     * gives null, which StringBuilder appends as the text "null".
     */
    private static Map colorSchemeNames;

    // Visibility filter
    private AtomExpression visibilityFilter;

    // Set to true when no atoms match the visibility filter, so the filter is ignored
    private boolean noAtomsMatchFilter = false;

    /**
     * userNodeForPackage returns the same node for every instance in this package, so a value
     * saved by one viewer becomes the starting value for the next.
     */
    private Preferences prefs;

    static {
        colorSchemeNames = new HashMap();
        colorSchemeNames.put("Default", "CPK");
        colorSchemeNames.put("Fixed temperature", "FixedTemperature");
        colorSchemeNames.put("Relative temperature", "RelativeTemperature");
        colorSchemeNames.put("Amino acid", "Amino");
        colorSchemeNames.put("Chain", "Chain");
        colorSchemeNames.put("Formal charge", "FormalCharge");
        colorSchemeNames.put("Partial charge", "PartialCharge");
        colorSchemeNames.put("Monomer", "Monomer");
        colorSchemeNames.put("Shapely", "Shapely");
        colorSchemeNames.put("Secondary structure", "Structure");
    }
    public static List backboneTypes() {
        // The order matters: updateViewer emits one line per type in this order.
        return Arrays.asList("Backbone","Ribbons","Strands", "Trace");
    }
    public static List measurementUnits() {
        return Arrays.asList("Angstroms","Nanometers", "Picometers");
    }
    public static Set colorSchemeNames() {
        // A key-set view of the static map; HashMap gives no fixed order.
        return colorSchemeNames.keySet();
    }
    /**
     * Holds the most recently built script; replaced on each updateViewer run that gets past the
     * enabled check.
     */
    public StringBuilder script;
    public Preferences getPreferences() {
        return prefs;
    }

    public void addStatusListener(JmolStatusListener l) {
        statusListener.a(l);
    }
    public void removeStatusListener(JmolStatusListener l) {
        statusListener.b(l);
    }

    private JmolViewer viewer;
    public JmolPreferences(JmolViewer viewer) {
        prefs = Preferences.userNodeForPackage(getClass());
        this.viewer = viewer;

        viewer.setJmolStatusListener(statusListener);
        addStatusListener(new AtomsSelectedListener() {
            @Override
            public void a(int numAtomsSelected) {
                // When no atoms are selected, ignore the visibility filter and redraw
                if(numAtomsSelected == 0) {
                    // The static helpers set the flag and force a redraw, so the script falls
                    // through to "restrict all" with the filter-ignored echo.
                    setNoAtomsMatch(JmolPreferences.this, true);
                    refreshViewer(JmolPreferences.this);
                }
            }
        });

        // enabled is still false at this point, so this load only fills fields and sends nothing
        // to the viewer.
        loadPreferences();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if(enabled) {
            // Clearing the no-match flag lets a filter that matched nothing earlier be tried again
            // on the next render.
            noAtomsMatchFilter = false;
            updateViewer();
        }
    }

    public boolean isSpin() {
        return spin;
    }

    public boolean isCenterOnClick() {
        return centerOnClick;
    }

    public boolean isShowAtoms() {
        return showAtoms;
    }

    public int getAtomPercentage() {
        return atomPercentage;
    }

    public boolean isShowHydrogen() {
        return showHydrogen;
    }

    public boolean isAtomSymbols() {
        return atomSymbols;
    }

    public boolean isShowBonds() {
        return showBonds;
    }

    public boolean isShowHBonds() {
        return showHBonds;
    }

    public double getBondSize() {
        return bondSize;
    }

    public double getHBondSize() {
        return hBondSize;
    }

    public boolean isShowMeasurements() {
        return showMeasurements;
    }

    public String getMeasurementUnits() {
        return measurementUnits;
    }

    public boolean isShowBackbone() {
        return showBackbone;
    }

    public int getBackboneRadius() {
        return backboneRadius;
    }

    public String getBackboneType() {
        return backboneType;
    }

    public String getAtomColorScheme() {
        return atomColorScheme;
    }

    public String getBackboneColorScheme() {
        return backboneColorScheme;
    }

    public AtomExpression getVisibilityFilter() {
        return visibilityFilter;
    }

    public void setSpin(boolean spin) {
        this.spin = spin;
        prefs.putBoolean("spin", this.spin);
        updateViewer();
    }

    public void setCenterOnClick(boolean centerOnClick) {
        this.centerOnClick = centerOnClick;
        prefs.putBoolean("centerOnClick", centerOnClick);
        updateViewer();
    }

    public void requestReset() {
        this.resetRequested = true;
        updateViewer();
    }

    public void setShowAtoms(boolean showAtoms) {
        this.showAtoms = showAtoms;
        prefs.putBoolean("showAtoms", showAtoms);
        updateViewer();
    }

    public void setShowHydrogen(boolean showHydrogen) {
        this.showHydrogen = showHydrogen;
        prefs.putBoolean("showHydrogen", showHydrogen);
        updateViewer();
    }

    public void setAtomSymbols(boolean atomSymbols) {
        this.atomSymbols = atomSymbols;
        prefs.putBoolean("atomSymbols", atomSymbols);
        updateViewer();
    }

    public void setAtomPercentage(int atomPercentage) {
        this.atomPercentage = atomPercentage;
        prefs.putInt("atomPercentage", atomPercentage);
        updateViewer();
    }

    public void setShowBonds(boolean showBonds) {
        this.showBonds = showBonds;
        prefs.putBoolean("showBonds", showBonds);
        updateViewer();
    }

    public void setShowHBonds(boolean showHBonds) {
        this.showHBonds = showHBonds;
        prefs.putBoolean("showHBonds", showHBonds);
        updateViewer();
    }

    public void setBondSize(double bondSize) {
        this.bondSize = bondSize;
        prefs.putDouble("bondSize", bondSize);
        updateViewer();
    }

    public void setHBondSize(double HBondSize) {
        this.hBondSize = HBondSize;
        prefs.putDouble("hBondSize", HBondSize);
        updateViewer();
    }

    public void setMeasurementUnits(String newValue) {
        // The check runs only with assertions enabled; without them a null value is stored in the
        // field but not written to preferences.
        assert measurementUnits().contains(newValue);

        measurementUnits = newValue;
        if(newValue != null) {
            prefs.put("measurementUnits", newValue);
        }
        updateViewer();
    }

    public void setShowMeasurements(boolean showMeasurements) {
        this.showMeasurements = showMeasurements;
        prefs.putBoolean("showMeasurements", showMeasurements);
        updateViewer();
    }

    public void setShowBackbone(boolean showBackbone) {
        this.showBackbone = showBackbone;
        prefs.putBoolean("showBackbone", showBackbone);
        updateViewer();
    }

    public void setBackboneRadius(int backboneRadius) {
        this.backboneRadius = backboneRadius;
        prefs.putInt("backboneRadius", backboneRadius);
        updateViewer();
    }

    public void setBackboneType(String backboneType) {
        assert backboneTypes().contains(backboneType);

        this.backboneType = backboneType;
        // Preferences.put throws on a null value, and by then the field has already been changed.
        prefs.put("backboneType", backboneType);
        updateViewer();
    }

    public void setAtomColorScheme(String atomColorScheme) {
        this.atomColorScheme = atomColorScheme;
        prefs.put("atomColorScheme", atomColorScheme);
        updateViewer();
    }

    public void setBackboneColorScheme(String backboneColorScheme) {
        this.backboneColorScheme = backboneColorScheme;
        prefs.put("backboneColorScheme", backboneColorScheme);
        updateViewer();
    }

    public void setVisibilityFilter(AtomExpression visibilityFilter) {
        this.visibilityFilter = visibilityFilter;
        // Saved under the key "setToShow"; null is stored as an empty string, which
        // loadPreferences later turns into an empty AtomExpression rather than null.
        prefs.put("setToShow", visibilityFilter == null ? "" : visibilityFilter.toString());
        noAtomsMatchFilter = false;
        updateViewer();
    }

    public void loadPreferences() {
        spin = prefs.getBoolean("spin", true);
        centerOnClick = prefs.getBoolean("centerOnClick", false);
        //I don't save as I don't want it to trigger on start up
        resetRequested = false;

        showAtoms = prefs.getBoolean("showAtoms", true);
        // Numeric defaults come from constants on GeneiousJmolControls; the backbone radius
        // default below is 250 times GeneiousJmolControls.b, truncated to int.
        atomPercentage = prefs.getInt("atomPercentage", GeneiousJmolControls.a_2);
        showHydrogen = prefs.getBoolean("showHydrogen", true);
        atomSymbols = prefs.getBoolean("atomSymbols", false);

        showBonds = prefs.getBoolean("showBonds", true);
        showHBonds = prefs.getBoolean("showHBonds", true);
        bondSize = prefs.getDouble("bondSize", GeneiousJmolControls.a);
        hBondSize = prefs.getDouble("hBondSize", GeneiousJmolControls.a);

        measurementUnits = prefs.get("measurementUnits", "Angstroms");
        showMeasurements = prefs.getBoolean("showMeasurements", false);

        showBackbone = prefs.getBoolean("showBackbone", true);
        backboneType = prefs.get("backboneType", "Ribbons");
        backboneRadius = prefs.getInt("backboneRadius", (int) (250.0 * GeneiousJmolControls.b));

        atomColorScheme = prefs.get("atomColorScheme", "Default");
        backboneColorScheme = prefs.get("backboneColorScheme", "Secondary structure");

        // After loading, the filter is never null; an empty expression counts as no filter in
        // updateViewer.
        visibilityFilter = new AtomExpression(prefs.get("setToShow", ""));
        
        updateViewer();
    }
    private void updateViewer() {
        if(!enabled) {
            return;
        }
        // Hydrogen visibility is set directly on the viewer and again in the script through "set
        // hydrogen".
        viewer.setShowHydrogens(showHydrogen);
        script = new StringBuilder();
        // The filter is applied only when it is non-null, has non-empty text and has not been
        // flagged as matching nothing; for example a filter of "protein" adds an echo line and
        // "restrict protein".
        if(visibilityFilter != null && !visibilityFilter.toString().equals("") && !noAtomsMatchFilter) {
            script.append("set echo bottom left\ncolor echo white\nfont echo 10\n");
            script.append("echo \"Visibility filter in use\"\n");
            script.append("restrict ").append(visibilityFilter).append("\n");
        } else {
            if(noAtomsMatchFilter) {
                script.append("echo \"Visibility filter ignored; no atoms match filter\"\n");
            } else {
                script.append("set echo off\n");
            }
            script.append("restrict all\n");
        }

        // Settings for atoms
        script.append("label " + (atomSymbols ? "%e" : "OFF") + "\n");
        // Backbone settings
        script.append("spin ").append(spin ? "ON" : "OFF").append("\n");
        // Every type is emitted so the previously chosen one is turned off; with Ribbons at radius
        // 250 this gives "Backbone OFF", "Ribbons 250", "Strands OFF" and "Trace OFF".
        for(String backboneType : (List<String>) backboneTypes()) {
            script.append(backboneType).append(" ");
            script.append((showBackbone && this.backboneType.equals(backboneType)) ? this.backboneRadius : "OFF");
            script.append("\n");
        }
        script.append("spacefill ").append(showAtoms ? "-"+ atomPercentage : "OFF").append("\n");
        script.append("set hydrogen ").append(showHydrogen ? "ON" : "OFF").append("\n");

        // Bond settings
        script.append("wireframe ").append(showBonds ? bondSize : "OFF").append("\n");
        script.append("hbonds ").append(showHBonds ? hBondSize : "OFF").append("\n");

        // Colour scheme settings
        script.append("color atom ").append((String) colorSchemeNames.get(atomColorScheme)).append("\n");
        // The backbone colour line names the selected type even when the backbone is hidden.
        script.append("color ").append(backboneType).append(" ");
        script.append((String) colorSchemeNames.get(backboneColorScheme)).append("\n");
        script.append("color measures white\n");

        // Measure settings
        if(!showMeasurements && !centerOnClick) {
            script.append("set picking OFF\n");
        }
        if(showMeasurements) {
            script.append("set picking MEASURE DISTANCE\n");
            script.append("set measurements ").append(measurementUnits).append("\n");            
        } else {
            script.append("measure OFF\n");
        }
        if(centerOnClick) {
            script.append("set picking center\n");
        }

        // View settings
        if(resetRequested) {
            // Cleared before evaluation so the reset is sent once, not on every later update.
            resetRequested = false;
            script.append("reset\n");
        }

        String errors = viewer.evalString(script.toString());
        // Evaluation errors are checked only when assertions are enabled; otherwise the returned
        // text is dropped.
        assert errors == null;
    }

    /**
     * Returns its argument so the call can also serve as a value.
     */
    public static boolean setNoAtomsMatch(JmolPreferences prefs, boolean checked) {
        prefs.noAtomsMatchFilter = checked;
        return checked;
    }
    public static void refreshViewer(JmolPreferences prefs) {
        // Still subject to the enabled check inside updateViewer, so a call while disabled does
        // nothing.
        prefs.updateViewer();
    }
}
