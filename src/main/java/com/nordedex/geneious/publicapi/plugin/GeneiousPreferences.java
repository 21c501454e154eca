package com.nordedex.geneious.publicapi.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A page of preferences for a plugin or service. The program builds the page's controls from
 * {@link #getPreferences()}, stores the values the user applies and passes each one back through
 * {@link #setValue}.
 */
public abstract class GeneiousPreferences {

    /**
     * @return the preferences shown on the page, in order; never null
     */
    public abstract GeneiousPreference[] getPreferences();

    /**
     * Applies the value of a text, radio button or combo box preference.
     *
     * @param code the preference's code
     * @param value the new value
     * @return an error message to show the user if the value is not acceptable, or null if it was applied
     */
    public abstract String setValue(String code, String value);

    /**
     * Applies the value of a check box preference.
     *
     * @param code the preference's code
     * @param value the new value
     * @return an error message to show the user if the value is not acceptable, or null if it was applied
     */
    public abstract String setValue(String code, boolean value);

    /**
     * One preference: a code (its storage key), a name (its label) and listeners told when its current
     * value changes.
     */
    public static abstract class GeneiousPreference {
        private final String code;
        private final String name;
        private boolean proOnly = false;
        private final SimpleListenerManager changeListeners = new SimpleListenerManager();

        protected GeneiousPreference(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        /**
         * @return true if the preference can only be changed in the Pro version
         */
        public boolean isProOnly() {
            return proOnly;
        }

        public GeneiousPreference setProOnly(boolean proOnly) {
            this.proOnly = proOnly;
            return this;
        }

        /**
         * @param listener told whenever the current value changes
         */
        public void addChangelistener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        public void removeChangelistener(SimpleListener listener) {
            changeListeners.remove(listener);
        }

        protected void fireChanged() {
            changeListeners.fire();
        }
    }

    /**
     * A preference edited in a text field.
     */
    public static class GeneiousStringPreference extends GeneiousPreference {
        private String currentValue;

        public GeneiousStringPreference(String code, String name, String defaultValue) {
            super(code, name);
            this.currentValue = defaultValue;
        }

        public String getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(String currentValue) {
            this.currentValue = currentValue;
            fireChanged();
        }
    }

    /**
     * A preference edited with a check box.
     */
    public static class GeneiousCheckBoxPreference extends GeneiousPreference {
        private boolean currentValue;

        public GeneiousCheckBoxPreference(String code, String name, boolean defaultValue) {
            super(code, name);
            this.currentValue = defaultValue;
        }

        public boolean getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(boolean currentValue) {
            this.currentValue = currentValue;
            fireChanged();
        }
    }

    /**
     * A preference chosen from a group of radio buttons, one per value.
     */
    public static class GeneiousRadioButtonPreference extends GeneiousPreference {
        public final List<String> values;
        private String currentValue;

        public GeneiousRadioButtonPreference(String code, String name, String[] values, String defaultValue) {
            super(code, name);
            this.values = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(values)));
            this.currentValue = defaultValue;
        }

        public String getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(String currentValue) {
            this.currentValue = currentValue;
            fireChanged();
        }
    }

    /**
     * A preference chosen from a combo box; the values are shown with their toString().
     */
    public static class GeneiousComboBoxPreference extends GeneiousPreference {
        public final List<Object> values;
        private Object currentValue;

        public GeneiousComboBoxPreference(String code, String name, Object[] values, Object defaultValue) {
            super(code, name);
            this.values = Collections.unmodifiableList(new ArrayList<Object>(Arrays.asList(values)));
            this.currentValue = defaultValue;
        }

        public Object getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(Object currentValue) {
            this.currentValue = currentValue;
            fireChanged();
        }
    }

    /**
     * Groups preferences that are only enabled while another (control) preference has one of the
     * enable values. It has no value of its own.
     */
    public static class GeneiousDependentPreference extends GeneiousPreference {
        public final GeneiousPreference[] dependentPreferences;
        public final GeneiousPreference controlPreference;
        public final List<?> enableValues;

        /**
         * @param code the code of this group
         * @param name the name of this group
         * @param dependentPreferences the preferences enabled and disabled by the control preference
         * @param controlPreference the preference that controls them; not itself a dependent preference
         * @param enableValues the values of the control preference (as shown, e.g. "true" for a check box)
         *                     that enable the dependent preferences
         */
        public GeneiousDependentPreference(String code, String name, GeneiousPreference[] dependentPreferences, GeneiousPreference controlPreference, List<?> enableValues) {
            super(code, name);
            this.dependentPreferences = dependentPreferences;
            this.controlPreference = controlPreference;
            this.enableValues = enableValues;
        }
    }
}
