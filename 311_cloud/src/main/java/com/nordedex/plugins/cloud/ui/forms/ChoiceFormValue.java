/*
 * Lets a form offer a fixed set of values, either as a vertical group of radio buttons (the
 * factories without a label) or as a labelled combo box (the factories with a label). Both
 * variants keep the options in a list whose index matches the index of the button or combo item.
 * Looking up or selecting a value goes through that shared index. Display text comes from a label
 * function, which defaults to toLabel, and a user selection fires the inherited listeners. Neither
 * variant validates, since the control itself restricts what can be chosen.
 */
package com.nordedex.plugins.cloud.ui.forms;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * A {@link FormValue} which enforces that its value must be one of the provided values
 * @param <T> The type of values to choose between
 */
public abstract class ChoiceFormValue<T> extends FormValue<T> {

    public ChoiceFormValue(Validators.Validator validator) {
        super(validator);
    }

    /**
     * The label-less overloads build a radio group, and with a NONE validator and a null label
     * FormPanel adds its panel directly.
     */
    public static <T> ChoiceFormValue<T> create(List<T> options) {
        return new RadioChoice<>(options);
    }

    @SafeVarargs
    public static <T> ChoiceFormValue<T> create(T ... options) {
        return new RadioChoice<T>(List.of(options));
    }

    /**
     * The labelled overloads build a combo box, which FormPanel wraps with its label and an error
     * line.
     */
    public static <T> ChoiceFormValue<T> create(String label, List<T> options) {
        return new ComboChoice<>(label, options);
    }

    @SafeVarargs
    public static <T> ChoiceFormValue<T> create(String label, T ... options) {
        return new ComboChoice<T>(label, List.of(options));
    }

    /**
     * Changes the function used to convert a <code>T</code> to a human-readable label (which may be different from
     * <code>toString</code>)
     */
    public abstract void setLabelFunction(Function<T,String> function);

    /**
     * Adds an option to the list of allowed choices
     */
    public abstract void addOption(T option);

    /**
     * @return A list of values that may be chosen
     */
    public abstract List<T> getOptions();

    public interface DisplayTextProvider {
        String getDisplayText();
    }

    /**
     * Options that provide their own display text use it. Otherwise Objects.toString gives their
     * string form, or "null" for a null option.
     */
    protected String toLabel(T value) {
        if (value instanceof DisplayTextProvider) {
            return ((DisplayTextProvider)value).getDisplayText();
        }
        return Objects.toString(value);
    }

    public static class RadioChoice<T> extends ChoiceFormValue<T> {

        private final GPanel panel;
        private final ArrayList<JRadioButton> buttons;
        private final List<T> options;
        private final ButtonGroup group;

        private RadioChoice(List<T> options) {
            super(Validators.NONE);
            this.options = options;
            panel = new GPanel(new MigLayout("flowy"));
            buttons = new ArrayList<>();
            group = new ButtonGroup();
            // Each option gets a button in the shared group, so at most one button can be
            // selected. The first button is preselected so that getValue returns an option from
            // the start, unless the list is empty.
            options.forEach(this::addOption);
            if (!buttons.isEmpty()) {
                buttons.get(0).setSelected(true);
            }
            // Buttons are created with their toString text, so the label function runs afterwards
            // to replace that text.
            setLabelFunction(this::toLabel);
        }

        @Override
        public void setLabelFunction(Function<T, String> function) {
            // Relies on buttons and options sharing indices: button i shows the label of option i.
            for (int i = 0; i < options.size(); i++) {
                T object = options.get(i);
                buttons.get(i).setText(function.apply(object));
            }
        }

        @Override
        public void addOption(T option) {
            JRadioButton button = new JRadioButton(option.toString(), false);
            // Joining the group makes selecting this button deselect the others.
            group.add(button);
            panel.add(button);
            buttons.add(button);
            button.addActionListener(event -> listeners.fire());
        }

        @Override
        public List<T> getOptions() {
            return List.copyOf(options);
        }

        @Override
        public String getLabel() {
            return null;
        }

        @Override
        public JComponent getComponent() {
            return panel;
        }

        @Override
        public T getValue() {
            // Scans for the selected button and returns the option at the same index. For example,
            // with three options and the second button selected, index 1 yields options.get(1).
            for (int i=0; i<buttons.size(); i++) {
                if (buttons.get(i).isSelected()) {
                    return options.get(i);
                }
            }
            // Returns null only when no button is selected, as with an empty option list.
            return null;
        }

        @Override
        public void setValue(T value) {
            // indexOf uses equals, so a distinct but equal object selects that option. A value
            // that is not in the list is rejected rather than ignored.
            int index = options.indexOf(value);
            if (index == -1) {
                throw new IllegalArgumentException(value + " is not an available option");
            }
            buttons.get(index).setSelected(true);
        }
    }

    public static class ComboChoice<T> extends ChoiceFormValue<T> {
        private final GComboBox<ComboItem> comboBox;
        private final String label;
        private final List<T> options;

        private ComboChoice(String label, List<T> options) {
            super(Validators.NONE);
            this.label = label;
            this.options = options;
            // The combo box starts empty and is filled by the setLabelFunction call below.
            comboBox = new GComboBox();
            comboBox.addActionListener(event -> listeners.fire());
            setLabelFunction(this::toLabel);
        }

        @Override
        public void setLabelFunction(Function<T, String> function) {
            // Rebuilds every item from scratch, so the combo's item index i always refers to
            // options.get(i).
            comboBox.removeAllItems();
            for (T object : options) {
                ComboItem item = new ComboItem();
                item.text = function.apply(object);
                // Options implementing FormValue.DescriptionProvider pass their description to the
                // item, which hands it to the combo through GComboBox.DescriptionProvider.
                if (object instanceof DescriptionProvider) {
                    item.description = ((DescriptionProvider) object).getDescription();
                }
                comboBox.addItem(item);
            }
        }

        @Override
        public void addOption(T option) {
            // After the option is added to the list, all items are rebuilt with the default
            // toLabel, so any custom label function set earlier no longer applies.
            options.add(option);
            setLabelFunction(this::toLabel);
        }

        @Override
        public List<T> getOptions() {
            return List.copyOf(options);
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public JComponent getComponent() {
            return comboBox;
        }

        @Override
        public T getValue() {
            // getSelectedIndex is -1 when nothing is selected. The range check turns that, or any
            // index beyond the options, into null.
            int index = comboBox.getSelectedIndex();
            if (index >= 0 && index < options.size()) {
                return options.get(index);
            }
            return null;
        }

        @Override
        public void setValue(T value) {
            // Uses the same equals-based lookup and rejection as the radio variant, then selects
            // the matching combo item.
            int index = options.indexOf(value);
            if (index == -1) {
                throw new IllegalArgumentException(value + " is not an available option");
            }
            comboBox.setSelectedIndex(index);
        }

        /**
         * Item shown in the combo: toString supplies the displayed text and getDescription the
         * extra description.
         */
        private static class ComboItem implements GComboBox.DescriptionProvider {
            String text;
            String description;

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public String toString() {
                return text;
            }
        }
    }
}
