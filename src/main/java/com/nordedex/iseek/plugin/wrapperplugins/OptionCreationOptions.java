/*
 * Edits the definition of one command-line option for a wrapped program: its switch, label, type,
 * description, help, allowed values, ranges, default, name-value separator, layout, availability
 * and dependent options. The copy constructor loads an existing OptionFlags into the form, and
 * toSingleOption builds a new OptionFlags from it, so the two are inverses. The type combo box
 * drives the form: each OptionTypeOptionValue decides which editors are visible and builds the
 * matching definition class. Dependents are rows of DependentOptions, stored in the definition as
 * a map from the other option's switch to a value string that may carry a negation marker.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import static java.util.Arrays.asList;

/**
 * The type values below are created by field initializers, which run before the constructor body
 * assigns the default-value editors. They therefore reach those editors only through suppliers and
 * method bodies, which read the fields later, when they are called.
 */
public class OptionCreationOptions extends Options {
    /**
     * Name of the child node that holds the dependent rows. It is also the first segment of the
     * dotted path the copy constructor uses to address a row, for example
     * "dependents.dependents.0.dependent".
     */
    public static final String DEPENDENTS_CHILD_NAME = "dependents";
    private final StringOption commandLineSwitchOption;
    private final ComboBoxOption<AlphabetOptionValue> alphabetOption;
    private final ComboBoxOption<PlatformOptionValue> platformOption;
    private final StringOption labelOption;
    private final ComboBoxOption<OptionTypeOptionValue> typeOption;
    private final MultipleLineStringOption descriptionOption;
    private final MultipleLineStringOption helpOption;
    final PossibleValueOption possibleValuesOption;
    final IntegerOption intMinOption;
    final IntegerOption intMaxOption;
    final DoubleOption doubleMinOption;
    final DoubleOption doubleMaxOption;
    /**
     * Default-value editors, one for each kind of value. Only the editor returned by the current
     * type's supplier stays visible; showOnlyOption hides the others.
     */
    final Options.StringOption defaultStringOption;
    final Options.MultipleLineStringOption defaultMultipleLineStringOption;
    final Options.IntegerOption defaultIntegerOption;
    final Options.DoubleOption defaultDoubleOption;
    final Options.ComboBoxOption<OptionValue> defaultComboOption;
    final Options.ComboBoxOption<OptionValue> radioAlignmentOption;
    final Options.BooleanOption defaultBooleanOption;
    /**
     * Constructor flags in order are: possible values, int range, double range, separator and
     * alignment. Text shows only the separator, and its default comes from the single-line editor.
     */
    private final OptionTypeOptionValue textType = new OptionTypeOptionValue("text", "Text", false, false, false, true, false,
            new Supplier<Option>() {
                public Option get() {
                    return defaultStringOption;
                }
            }) {
        @Override
        OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions) {
            return new OptionFlags.StringOptionDefinition(commandLineSwitch, label,
                    description, help, defaultStringOption.getValue(), definitionOptions);
        }
    };
    /**
     * Like text, but the default is taken from the multi-line editor.
     */
    private final OptionTypeOptionValue textInFileType = new OptionTypeOptionValue("textInFile", "Text written to file", false, false, false, true, false,
            new Supplier<Option>() {
                public Option get() {
                    return defaultMultipleLineStringOption;
                }
            }) {
        @Override
        OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions) {
            return new OptionFlags.MultipleLineStringOptionDefinition(commandLineSwitch, label,
                    description, help, defaultMultipleLineStringOption.getValue(), definitionOptions);
        }
    };
    /**
     * The supplier returns null, so showOnlyOption hides every default editor. The definition
     * always gets an empty default.
     */
    private final OptionTypeOptionValue passwordType = new OptionTypeOptionValue("password", "Password", false, false, false, true, false,
            new Supplier<Option>() {
                public Option get() {
                    return null;
                }
            }) {
        @Override
        OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions) {
            return new OptionFlags.PasswordOptionDefinition(commandLineSwitch, label, description, help, "", definitionOptions);
        }
    };
    /**
     * Every flag is false, so no extra editors and no separator are shown, and the exclude
     * checkbox appears instead. getName() here resolves to this type value's own name, "label",
     * not to the switch field.
     */
    private final OptionTypeOptionValue labelType = new OptionTypeOptionValue("label", "Label", false, false, false, false, false,
            new Supplier<Option>() {
                public Option get() {
                    return null;
                }
            }) {
        @Override
        OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions) {
            return new OptionFlags.LabelOptionDefinition(getName(), label, definitionOptions);
        }

        // Hides the switch field in updateVisibility, which also makes verifyOptionsAreValid skip
        // its empty and prefix checks.
        @Override
        boolean showsCommandLineSwitch() {
            return false;
        }
    };
    /**
     * Shows the integer min and max fields. Dependents of this type read their value from the
     * integer field.
     */
    private final OptionTypeOptionValue integerType = new OptionTypeOptionValue("integer", "Integer", false, true, false, true, false,
            new Supplier<Option>() {
                public Option get() {
                    return defaultIntegerOption;
                }
            }) {
        @Override
        OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions) {
            return new OptionFlags.IntegerOptionDefinition(commandLineSwitch, label,
                    description, help, defaultIntegerOption.getValue(), intMinOption.getValue(), intMaxOption.getValue(), definitionOptions);
        }

        @Override
        String getValueFieldName() {
            return DependentOptions.VALUE_INT_KEY;
        }
    };
    /**
     * Shows the double min and max fields. Dependents use the decimal field.
     */
    private final OptionTypeOptionValue doubleType = new OptionTypeOptionValue("double", "Decimal", false, false, true, true, false,
            new Supplier<Option>() {
                public Option get() {
                    return defaultDoubleOption;
                }
            }) {
        @Override
        OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions) {
            return new OptionFlags.DoubleOptionDefinition(commandLineSwitch, label,
                    description, help, defaultDoubleOption.getValue(), doubleMinOption.getValue(), doubleMaxOption.getValue(), definitionOptions);
        }

        @Override
        String getValueFieldName() {
            return DependentOptions.VALUE_DOUBLE_KEY;
        }
    };
    /**
     * Shows the possible-values editor. The default combo box offers whatever that editor holds,
     * kept in sync by the possible-values listener.
     */
    private final OptionTypeOptionValue comboBoxType = new OptionTypeOptionValue("comboBox", "Dropdown list", true, false, false, true, false,
            new Supplier<Option>() {
                public Option get() {
                    return defaultComboOption;
                }
            }) {
        @Override
        OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions) {
            return new OptionFlags.ComboBoxOptionDefinition(commandLineSwitch, label,
                    description, help, defaultComboOption.getValue(),
                    possibleValuesOption.getPossibleValues(), definitionOptions);
        }

    };
    /**
     * Same as the dropdown, but it also shows the alignment choice, which toAlignment turns into
     * the radio layout.
     */
    private final OptionTypeOptionValue radioButtonType = new OptionTypeOptionValue("radioButton", "Radio button", true, false, false, true, true,
            new Supplier<Option>() {
                public Option get() {
                    return defaultComboOption;
                }
            }) {
        @Override
        OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions) {
            //noinspection unchecked
            return new OptionFlags.RadioOptionDefinition(commandLineSwitch, label, description, help, defaultComboOption.getValue(), possibleValuesOption.getPossibleValues(), definitionOptions,
                    toAlignment(radioAlignmentOption.getValue()));
        }
    };
    /**
     * No separator, so the exclude-from-command-line checkbox is shown. Dependents compare against
     * the checkbox value field.
     */
    private final OptionTypeOptionValue booleanType = new OptionTypeOptionValue("boolean", "Checkbox", false, false, false, false, false,  //no minimum or maximum for a Boolean
            new Supplier<Option>() {
                public Option get() {
                    return defaultBooleanOption;
                }
            }) {
        @Override
        OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions) {
            return new OptionFlags.BooleanOptionDefinition(commandLineSwitch, label,
                    description, help, defaultBooleanOption.getValue(), definitionOptions);
        }

        @Override
        String getValueFieldName() {
            return DependentOptions.VALUE_CHECKBOX_KEY;
        }
    };
    /**
     * This order is the order of the type combo box. The first entry, text, is its initial value.
     */
    private final List<OptionTypeOptionValue> allTypes = asList(textType, textInFileType, passwordType,
            integerType, doubleType, comboBoxType, radioButtonType, booleanType, labelType);
    /**
     * Reserved prefix: verifyOptionsAreValid rejects a switch that starts with it, and the type
     * listener clears such a switch when the type is not a label.
     */
    private static final String LABEL_PREFIX = "label_";
    /**
     * Switches already used by other options. They are checked for uniqueness and offered as the
     * choices in dependent rows.
     */
    private final Set<String> existingCommandLineSwitches;
    private ComboBoxOption<OptionValue> nameValueSeparatorOption;
    private Options.BooleanOption advancedOptionOption;
    private MultipleOptions dependentsOptions;

    private StringOption sectionNameOption;
    private StringOption rowIdOption;
    private Option<String, ? extends JComponent> defaultValueLabel;
    private Options.BooleanOption excludeFromCommandLineOption;

    public static final OptionValue IGNORE_SWITCH_VALUE = new OptionValue("Ignore", "Ignore the command line switch", "Just use the value on the command line");
    public static final OptionValue IGNORE_ENTIRELY_VALUE = new OptionValue("IgnoreEntirely", "Exclude this option entirely from command line", "This option is only used for enabling/disabling other options");

    /**
     * The first entry, a space, is both the combo default and the fallback of
     * findOptionValueByName. The empty name matches "No Separator".
     */
    private static List<OptionValue> nameValueSeparators = asList(new OptionValue(" ", "Space"), new OptionValue("=", "="), new OptionValue(":", ":"), new OptionValue("-", "-"), new OptionValue("", "No Separator"),
            IGNORE_SWITCH_VALUE, IGNORE_ENTIRELY_VALUE);
    private static final OptionValue horizontalValue = new OptionValue("Horizontal", "Horizontal", "Show all options on the same horizontal row");
    private static final OptionValue verticalValue = new OptionValue("Vertical", "Vertical", "Show the options stacked vertically");
    private static final String DEPENDENTS_OPTIONS_NAME = "dependents";
    /**
     * Marks a negated dependency inside the stored value string. A stored value of
     * "***dependentIsNot***5" is read back as "not be" with the value "5".
     */
    static final String DEPENDENT_IS_NOT_PREFIX = "***dependentIsNot***";

    /**
     * Builds the empty form first, then copies each property of the existing definition into it. A
     * null description or help becomes "" because toSingleOption turns "" back into null.
     */
    OptionCreationOptions(OptionFlags singleOption, boolean availableForBothAlphabets, Set<String> existingCommandLineSwitches) {
        this(availableForBothAlphabets, existingCommandLineSwitches);
        commandLineSwitchOption.setValue(singleOption.getCommandLineSwitch());
        labelOption.setValue(singleOption.getLabel());
        String description = singleOption.getDescription();
        descriptionOption.setValue(description == null ? "" : description);
        String help = singleOption.getHelp();
        helpOption.setValue(help == null ? "" : help);
        // An unknown separator name falls back to a space. The exclude checkbox is set only when
        // the stored separator is IgnoreEntirely.
        nameValueSeparatorOption.setValue(findOptionValueByName(singleOption.definitionOptions.nameValueSeparator));
        excludeFromCommandLineOption.setValue(IGNORE_ENTIRELY_VALUE.equals(findOptionValueByName(singleOption.definitionOptions.nameValueSeparator)));
        sectionNameOption.setValue(singleOption.definitionOptions.sectionName);
        rowIdOption.setValue(singleOption.definitionOptions.rowId);
        advancedOptionOption.setValue(singleOption.definitionOptions.advanced);

        // Picks the type from the definition's class and copies the default that belongs to it.
        // Password and label types carry no default to copy.
        if (singleOption instanceof OptionFlags.StringOptionDefinition) {
            typeOption.setValue(textType);
            defaultStringOption.setValue((String) singleOption.getDefaultValue());
        } else if (singleOption instanceof OptionFlags.MultipleLineStringOptionDefinition) {
            typeOption.setValue(textInFileType);
            defaultMultipleLineStringOption.setValue((String) singleOption.getDefaultValue());
        } else if (singleOption instanceof OptionFlags.PasswordOptionDefinition) {
            typeOption.setValue(passwordType);
        } else if (singleOption instanceof OptionFlags.LabelOptionDefinition) {
            typeOption.setValue(labelType);
        } else if (singleOption instanceof OptionFlags.IntegerOptionDefinition) {
            typeOption.setValue(integerType);
            OptionFlags.IntegerOptionDefinition integerDefinition = (OptionFlags.IntegerOptionDefinition) singleOption;
            defaultIntegerOption.setValue(integerDefinition.getDefaultValue());
            intMinOption.setValue(integerDefinition.getMinimum());
            intMaxOption.setValue(integerDefinition.getMaximum());
        } else if (singleOption instanceof OptionFlags.DoubleOptionDefinition) {
            typeOption.setValue(doubleType);
            OptionFlags.DoubleOptionDefinition doubleDefinition = (OptionFlags.DoubleOptionDefinition) singleOption;
            defaultDoubleOption.setValue(doubleDefinition.getDefaultValue());
            doubleMinOption.setValue(doubleDefinition.getMinimum());
            doubleMaxOption.setValue(doubleDefinition.getMaximum());
        } else if (singleOption instanceof OptionFlags.BooleanOptionDefinition) {
            typeOption.setValue(booleanType);
            OptionFlags.BooleanOptionDefinition booleanDefinition = (OptionFlags.BooleanOptionDefinition) singleOption;
            defaultBooleanOption.setValue(booleanDefinition.getDefaultValue());
        } else {
            // Any remaining class must be a choice definition. If it is not, the cast on the next
            // line throws ClassCastException.
            assert singleOption instanceof OptionFlags.ChoiceOptionDefinition;
            OptionFlags.ChoiceOptionDefinition choice = (OptionFlags.ChoiceOptionDefinition) singleOption;

            // Any choice definition that is not a dropdown is treated as a radio button.
            typeOption.setValue(choice instanceof OptionFlags.ComboBoxOptionDefinition ? comboBoxType : radioButtonType);
            possibleValuesOption.setPossibleValues(choice.getPossibleValues());
            if (choice instanceof OptionFlags.RadioOptionDefinition) {
                OptionFlags.RadioOptionDefinition radio = (OptionFlags.RadioOptionDefinition) choice;
                // Only VERTICAL_ALIGN maps to vertical. Every other alignment maps to horizontal.
                radioAlignmentOption.setValue(radio.getAlignment() == Alignment.VERTICAL_ALIGN ? verticalValue : horizontalValue);
            }
        }
        // alphabetOption exists only when the form was built with availableForBothAlphabets set.
        if(alphabetOption != null) {
            alphabetOption.setValue(AlphabetOptionValue.fromAlphabets(singleOption.getAlphabets()));
        }

        platformOption.setValue(PlatformOptionValue.fromPlatforms(singleOption.getPlatforms()));

        // Each map entry fills the next row. For example, the second entry uses the prefix
        // "dependents.dependents.1.".
        int dependentIndex = 0;
        for (Map.Entry<String, String> entry : singleOption.definitionOptions.getDependents().entrySet()) {
            String prefix = DEPENDENTS_CHILD_NAME + "." + DEPENDENTS_OPTIONS_NAME + "." + (dependentIndex++) + ".";
            setStringValue(prefix + DependentOptions.DEPENDENT_KEY, entry.getKey());
            // The same value string is written into all four value fields, so the field that the
            // current type shows holds it. The negation check and the mustBe choice come out the
            // same on every pass.
            for (String valueKey : DependentOptions.valueTypeNames) {

                String value = entry.getValue();
                // For "***dependentIsNot***5", startsWith is true, so mustBe becomes "not be" and
                // "5" is stored.
                boolean startsWith = value.startsWith(DEPENDENT_IS_NOT_PREFIX);
                setValue(prefix + DependentOptions.MUST_BE_KEY, startsWith ? DependentOptions.notBeValue : DependentOptions.beValue);
                if(startsWith) {
                    value = value.substring(DEPENDENT_IS_NOT_PREFIX.length());
                }
                setStringValue(prefix + valueKey, value);
            }
        }
    }

    /**
     * Linear search by name. An unmatched name, including null, returns the first entry, the space
     * separator.
     */
    private static OptionValue findOptionValueByName(String name) {
        for (OptionValue value : nameValueSeparators) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return nameValueSeparators.get(0);
    }

    /**
     * Accepts only the two layout values that radioAlignmentOption offers. Anything else throws.
     */
    private static Alignment toAlignment(OptionValue value) {
        if (value.equals(horizontalValue)) {
            return Alignment.HORIZONTAL_ALIGN;
        } else if (value.equals(verticalValue)) {
            return Alignment.VERTICAL_ALIGN;
        } else {
            throw new IllegalArgumentException("invalid: " + value);
        }
    }

    /**
     * Builds the properties, layout, availability and dependents nodes. Every field that
     * updateVisibility and updateDependents touch is created before listener.objectChanged() runs
     * at the end, because that first call reads all of them.
     */
    OptionCreationOptions(boolean availableForBothAlphabets, Set<String> existingCommandLineSwitches) {
        this.existingCommandLineSwitches = existingCommandLineSwitches;
        Options optionsNode = addChildOptions("properties", "Properties", "");

        commandLineSwitchOption = optionsNode.addStringOption("commandLine", "Command Line Switch:", "", "command line switch");
        commandLineSwitchOption.setDescription("<html>" +
                "This is the value specified on the command line followed by the value of the option.<br>" +
                "For checkbox options this is the value specified when the checkbox is on. When a checkbox is off, no value is used" +
                "<html>");
        labelOption = optionsNode.addStringOption("label", "Option label:", "", "label for this option");
        labelOption.setDescription("The label displayed next to this option inside Geneious.");
        // The form starts on the first type, text.
        typeOption = optionsNode.addComboBoxOption("type", "Option type:", allTypes, allTypes.get(0));
        
        descriptionOption = optionsNode.addMultipleLineStringOption("description", "Option description:", "", 5, true);
        descriptionOption.setDescription("The description for this option, which can be html if it starts with an <html> tag. " +
                "The description appears as a tooltip on the option like this");
        descriptionOption.setFillHorizontalSpace(true);
        descriptionOption.setFixedWidthFont(false);

        helpOption = optionsNode.addMultipleLineStringOption("help", "Option help:", "", 5, true);
        helpOption.setHelp("The help for this option, which can be html if it starts with an <html> tag. " +
                "Help appears as a little ? button next to the option like this");
        helpOption.setFillHorizontalSpace(true);
        helpOption.setFixedWidthFont(false);

        List<OptionValue> defaultValues = new ArrayList<OptionValue>();

        // Starts with no values, so the default combo begins with the (Empty) placeholder and is
        // disabled.
        possibleValuesOption = optionsNode.addCustomOption(new PossibleValueOption("possibleValues", "Possible Values:", defaultValues));

        // The integer min and max share one row.
        beginAlignHorizontally("", false);
        intMinOption = optionsNode.addIntegerOption("intMin", "Minimum value:",
                0, Integer.MIN_VALUE, Integer.MAX_VALUE);

        intMaxOption = optionsNode.addIntegerOption("intMax", "Maximum value",
                0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        endAlignHorizontally();
        beginAlignHorizontally("", false);
        // -Double.MAX_VALUE is the lowest bound here, because Double.MIN_VALUE is the smallest
        // positive double, not the most negative one.
        doubleMinOption = optionsNode.addDoubleOption("doubleMin", "Minimum value:", 0d, -Double.MAX_VALUE, Double.MAX_VALUE);
        doubleMaxOption = optionsNode.addDoubleOption("doubleMax", "Maximum value", 0d, -Double.MAX_VALUE, Double.MAX_VALUE);
        endAlignHorizontally();


        defaultStringOption = optionsNode.addStringOption("defaultString", "Default value:", "");
        defaultMultipleLineStringOption = optionsNode.addMultipleLineStringOption("defaultMultipleLineStringOption", "Default value:", "", 5, false);
        defaultIntegerOption = optionsNode.addIntegerOption("defaultInteger", "Default value:", 0);
        defaultDoubleOption = optionsNode.addDoubleOption("defaultDouble", "Default value:", 0.0);
        // emptyValue is a static field. It is initialized when the class loads, before any
        // instance exists, so it is not null here even though it is declared further down.
        defaultComboOption = optionsNode.addComboBoxOption("defaultCombo", "Default value:", Collections.singletonList(emptyValue), emptyValue);
        // The checkbox has an empty label, so defaultValueLabel supplies its text on the same row.
        // updateVisibility keeps the label's visibility matched to the checkbox.
        optionsNode.beginAlignHorizontally();
        defaultValueLabel = optionsNode.addLabel("Default Value:");
        defaultBooleanOption = optionsNode.addBooleanOption("defaultBoolean", "", false);
        optionsNode.endAlignHorizontally();



        //setup listeners

        final SimpleListener possibleValuesListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Mirrors the possible values into the default combo box. An empty list is
                // replaced by the placeholder so the combo never has zero entries, and the combo
                // is enabled only when the values are visible and not empty. For example, visible
                // values [a, b] give an enabled combo offering a and b.
                List<OptionValue> list = possibleValuesOption.getPossibleValues();
                defaultComboOption.setPossibleValues(list.isEmpty() ? Collections.singletonList(emptyValue) : list);
                defaultComboOption.setEnabled(possibleValuesOption.isVisible() && !list.isEmpty());
            }
        };
        //noinspection unchecked
        possibleValuesOption.addChangeListener(possibleValuesListener);
        ((EditableObjectOrderingPanel) possibleValuesOption.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Property changes on the ordering panel also refresh the default combo box, not
                // just the option's own change events.
                possibleValuesListener.objectChanged();
            }
        });
        // Syncs the default combo box once at construction.
        possibleValuesListener.objectChanged();

        // Runs on every type change. A "label_" switch left over from a label definition is
        // cleared first, because verifyOptionsAreValid would reject it for any other type.
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if (typeOption.getValue() != labelType && commandLineSwitchOption.getValue().startsWith(LABEL_PREFIX)) {
                    commandLineSwitchOption.setValue("");
                }
                // Visibility must be updated before the dependents, so that showValueOption works
                // from the new type.
                typeOption.getValue().updateVisibility();
                updateDependents();
            }
        };
        //noinspection unchecked
        typeOption.addChangeListener(listener);

        nameValueSeparatorOption = optionsNode.addComboBoxOption("nameValueSeparator", "Name-Value Separator", nameValueSeparators, nameValueSeparators.get(0));

        // Shown in place of the separator for types that have none, such as checkbox and label.
        // Its label and description reuse IGNORE_ENTIRELY_VALUE.
        excludeFromCommandLineOption = optionsNode.addBooleanOption("excludeBooleanOptionFromCommandLine", IGNORE_ENTIRELY_VALUE.getLabel(), false);
        excludeFromCommandLineOption.setDescription(IGNORE_ENTIRELY_VALUE.getDescription());


        Options layoutOptions = addChildOptions("layout", "Layout", "");
        // Radio buttons default to a vertical layout.
        radioAlignmentOption = layoutOptions.addComboBoxOption("radioAlignment", "Radio Options Layout:", asList(verticalValue, horizontalValue), verticalValue);

        sectionNameOption = layoutOptions.addStringOption("sectionName", "Boxed Section Name:", "");
        sectionNameOption.setDescription("This option will be grouped together with other options with the same section name in a box with this heading.");

        rowIdOption = layoutOptions.addStringOption("rowId", "Row ID (group options with same ID in same horizontal row):", "");
        rowIdOption.setDescription("All options with the same ID will appear in the same horizontal row. The ID is not displayed to the user." +
                " Putting just a single option in its own horizontal row will cause it to horizontally centre within the row." +
                " If it is a text option, it will also expand to fill the entire row.");

        advancedOptionOption = layoutOptions.addBooleanOption("advancedOption", "Advanced (make this option appear in the 'more options' section)", false);


        Options availabilityOptions = addChildOptions("availability", "Availability", "");


        // Otherwise it stays null, and getCommandLineSwitch and toSingleOption then work with null
        // alphabets.
        this.alphabetOption = availableForBothAlphabets ? AlphabetOptionValue.createOption("Available on sequence type: ", availabilityOptions, AlphabetOptionValue.ALL_ALPHABETS) : null;
        if(alphabetOption != null) {
            alphabetOption.setDescription("Optionally limit this option to only showing up on specific types on input sequences");
        }

        platformOption = PlatformOptionValue.createOption(availabilityOptions, PlatformOptionValue.ALL_PLATFORMS);
        platformOption.setDescription("Optionally limit this option to only showing up on specific platforms");

        Options dependentsOptionsContainer = addChildOptions(DEPENDENTS_CHILD_NAME, "Dependents", "");
        // The row template gets its own copy of the existing switches as dependent choices.
        dependentsOptions = dependentsOptionsContainer.addMultipleOptions(DEPENDENTS_OPTIONS_NAME, new DependentOptions(new ArrayList<String>(existingCommandLineSwitches)), false);
        // Applies the initial type's visibility now that every option the listener touches exists.
        listener.objectChanged(); //first setup
        //noinspection unchecked
        dependentsOptions.addChangeListener(this::updateDependents);

        setVerticallyCompact(true);
    }

    private void updateDependents() {
        // Each row, and the master options as well, shows only the value field that matches the
        // current type.
        for (Options dependent : dependentsOptions.getValues()) {
            ((DependentOptions) dependent).showValueOption(typeOption.getValue());
        }

       ((DependentOptions) dependentsOptions.getMasterOptions()).showValueOption(typeOption.getValue());
    }




    //shows this option only, and hides the default value options of all other types
    void showOnlyOption(Option optionToShow) {
        // Null suppliers, from the password and label types, are skipped. Options are compared by
        // reference, so passing null hides every default editor.
        for (Option option : Lists.transform(allTypes, new Function<OptionTypeOptionValue, Option>() {
            public Option apply(OptionTypeOptionValue av) {
                return av.getDefaultOption();
            }
        })) {
            if (option != null) {
                option.setVisible(option == optionToShow);
            }
        }
    }

    /**
     * Trims the field and normalizes it with toCommandLineSwitch, then adds a prefix if only one
     * alphabet is allowed. For example, [PROTEIN] gives "protein_only_option_" plus the switch. A
     * list containing neither alphabet also takes the protein prefix, and null alphabets leave the
     * switch unchanged.
     */
    private String getCommandLineSwitch() {
        String result = OptionFlags.toCommandLineSwitch(commandLineSwitchOption.getValue().trim());
        List<SequenceDocument.Alphabet> alphabets = alphabetOption == null ? null : alphabetOption.getValue().getAlphabets();
        if(alphabets != null) {
            if(!alphabets.contains(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                result = "protein_only_option_" + result;
            }else if(!alphabets.contains(SequenceDocument.Alphabet.PROTEIN)) {
                result = "nucleotide_only_option_" + result;
            }
        }
        return result;
    }

    /**
     * The inverse of the copy constructor. Rows with an empty dependent choice are skipped, and
     * "not be" rows get the negation prefix. The LinkedHashMap keeps the row order, and a later
     * row with the same switch overwrites an earlier one.
     */
    public OptionFlags toSingleOption() {
        String description = descriptionOption.getValue();
        String help = helpOption.getValue();

        Map<String, String> dependents = new LinkedHashMap<String, String>();
        for (Options dep : dependentsOptions.getValues()) {
            DependentOptions optionSet = (DependentOptions) dep;
            String dependentSwitch = optionSet.getDependentComboBox().getValueAsString();
            if (dependentSwitch.length() > 0) {

                String dependentValue = (optionSet.isBeSelected() ? "" : DEPENDENT_IS_NOT_PREFIX) + optionSet.getValueOfVisibleType();

                dependents.put(dependentSwitch, dependentValue);
            }
        }

        // If the separator is visible, its choice is used. Otherwise the result is IgnoreEntirely
        // when the exclude box is ticked, or else the default space. For example, a checkbox type
        // with exclude ticked stores "IgnoreEntirely".
        OptionFlags.OptionDefinitionOptions definitionOptions = new OptionFlags.OptionDefinitionOptions(alphabetOption == null ? null : alphabetOption.getValue().getAlphabets(), platformOption.getValue().getPlatforms(),
                nameValueSeparatorOption.isVisible()
                        ? nameValueSeparatorOption.getValue().getName()
                        : (excludeFromCommandLineOption.getValue() ? IGNORE_ENTIRELY_VALUE.getName() : nameValueSeparatorOption.getDefaultValue().getName()),
                (Boolean) advancedOptionOption.getValue(), sectionNameOption.getValue(), rowIdOption.getValue());
        definitionOptions.setDependents(dependents);
        // The current type builds its own definition class. An empty description or help is passed
        // as null.
        Object o = typeOption.getValue().createDefinition(
                getCommandLineSwitch(),
                labelOption.getValue(),
                "".equals(description) ? null : description,
                "".equals(help) ? null : help,
                definitionOptions);
        return (OptionFlags) o;
    }


    void setCommandLineSwitch(String commandLineSwitch) {
        this.commandLineSwitchOption.setValue(commandLineSwitch);
    }

    void setAlphabets(List<SequenceDocument.Alphabet> alphabets) {
        this.alphabetOption.setValue(AlphabetOptionValue.fromAlphabets(alphabets));
    }

    /**
     * Writes into the editor chosen by the current type's supplier, so the type must be set first
     * and the value must suit that editor.
     */
    void setDefaultValue(Object defaultValue) {
        typeOption.getValue().defaultOptionToShow.get().setValue(defaultValue);
    }

    void setDescription(String description) {
        this.descriptionOption.setValue(description);
    }

    void setHelp(String help) {
        this.helpOption.setValue(help);
    }

    void setLabel(String label) {
        this.labelOption.setValue(label);
    }

    void setPlatforms(List<Utils.Platform> platforms) {
        this.platformOption.setValue(PlatformOptionValue.fromPlatforms(platforms));
    }

    /**
     * Returns the first failed check as a message, or null if all pass. The uniqueness check
     * always runs and uses the final switch, alphabet prefix included. The range check runs only
     * while the integer fields are visible; for example, default 10 with min 0 and max 5 fails.
     */
    @Override
    public String verifyOptionsAreValid() {
        if (commandLineSwitchOption.isVisible()) {
            String commandSwitch = commandLineSwitchOption.getValue().trim();
            if ("".equals(commandSwitch)) {
                return "Command line switch cannot be empty as this is used to uniquely identify the option. Use the '" + IGNORE_SWITCH_VALUE.getLabel() +
                        "' or '" + IGNORE_ENTIRELY_VALUE.getLabel() + "' Name-Value separator to exclude the switch from the command line.";
            }
            if (commandSwitch.startsWith(LABEL_PREFIX)) {
                return "command line switches cannot start with \"" + LABEL_PREFIX + "\"";
            }
        }
        if (existingCommandLineSwitches.contains(getCommandLineSwitch())) {
            return "This command line switch is in use by another option";
        }
        if ("".equals(labelOption.getValue())) {
            return "Label cannot be empty";
        }
        if (possibleValuesOption.isVisible() && possibleValuesOption.getValue().isEmpty()) {
            return "Possible values cannot be empty";
        }
        if (intMinOption.isVisible() &&
                (defaultIntegerOption.getValue() < intMinOption.getValue() ||
                        defaultIntegerOption.getValue() > intMaxOption.getValue())) {
            return "Default integer value must be within the range specified by the minimum and maximum values. Default value=" + defaultIntegerOption.getValue() +
                    " Minimum=" + intMinOption.getValue() + " Maximum=" + intMaxOption.getValue();
        }
        return null;
    }

    /**
     * Placeholder that keeps the default combo box non-empty while there are no possible values.
     */
    private static final OptionValue
            emptyValue = new OptionValue("empty", "(Empty)");

    /**
     * An inner class so that each type value can reach the outer form's editors. Each value knows
     * which editors to show, which dependent value field to use and how to build its definition.
     */
    abstract class OptionTypeOptionValue extends OptionValue {
        private final boolean multipleValuesAllowed;
        private final boolean showIntMinAndMax;
        private final boolean showDoubleMinAndMax;
        private final boolean showSeparator;
        private final Supplier<Option> defaultOptionToShow;
        private boolean showAlignment;

        /**
         * showPossibleValues is stored as multipleValuesAllowed.
         */
        OptionTypeOptionValue(String name, String label, boolean showPossibleValues, boolean showIntMinAndMax,
                              boolean showDoubleMinAndMax, boolean showSeparator, boolean showAlignment, Supplier<Option> defaultOptionToShow) {
            super(name, label);
            this.multipleValuesAllowed = showPossibleValues;
            this.showIntMinAndMax = showIntMinAndMax;
            this.showDoubleMinAndMax = showDoubleMinAndMax;
            this.showSeparator = showSeparator;
            this.defaultOptionToShow = defaultOptionToShow;
            this.showAlignment = showAlignment;
        }

        /**
         * The separator and the exclude checkbox are always opposite. The label's visibility is
         * read after showOnlyOption, so it follows the checkbox's new visibility; reversing these
         * two steps would leave the label out of step.
         */
        void updateVisibility() {
            possibleValuesOption.setVisible(multipleValuesAllowed);
            intMinOption.setVisible(showIntMinAndMax);
            intMaxOption.setVisible(showIntMinAndMax);
            doubleMinOption.setVisible(showDoubleMinAndMax);
            doubleMaxOption.setVisible(showDoubleMinAndMax);

            nameValueSeparatorOption.setVisible(showSeparator);
            excludeFromCommandLineOption.setVisible(!showSeparator);
            showOnlyOption(defaultOptionToShow.get());
            commandLineSwitchOption.setVisible(showsCommandLineSwitch());
            radioAlignmentOption.setVisible(showAlignment);
            defaultValueLabel.setVisible(defaultBooleanOption.isVisible());
        }

        /**
         * Creates the option definition of this type with the specified settings
         */
        abstract OptionFlags createDefinition(String commandLineSwitch, String label, String description, String help, OptionFlags.OptionDefinitionOptions definitionOptions);

        /**
         * Integer, decimal and checkbox override this. Each of the four possible results is one of
         * the keys in valueTypeNames.
         */
        String getValueFieldName() {
            return DependentOptions.VALUE_STRING_KEY; //used by all types that don't override this with a more specific value field
        }

        /**
         * Returns the default {@link Option} that corresponds with this type
         */
        public Option getDefaultOption() {
            // Returns null for the password and label types.
            Option optionToShow = defaultOptionToShow.get();
            return optionToShow;
        }

        /**
         * Only the label type overrides this to return false.
         */
        boolean showsCommandLineSwitch() {
            return true;
        }
    }

    /**
     * One row reads: "This option value must [be | not be] <value> for option <switch> to be
     * enabled". It holds four value fields, and showValueOption leaves one of them visible. The
     * list of switch choices is written to and read from XML alongside the values.
     */
    static class DependentOptions extends Options {
        private static final String DEPENDENT_KEY = "dependent";
        private static final String VALUE_STRING_KEY = "valueString";
        private static final String VALUE_INT_KEY = "valueInt";
        private static final String VALUE_CHECKBOX_KEY = "valueCheckbox";
        private static final String VALUE_DOUBLE_KEY = "valueDouble";
        private static final String MUST_BE_KEY = "mustBe";

        private static final OptionValue beValue = new OptionValue("be", "be");
        private static final OptionValue notBeValue = new OptionValue("not_be", "not be");
        /**
         * This is the search order of getValueOfVisibleType, and the four fields the copy
         * constructor fills.
         */
        private static final List<String> valueTypeNames = asList(VALUE_STRING_KEY, VALUE_INT_KEY, VALUE_CHECKBOX_KEY, VALUE_DOUBLE_KEY);

        /**
         * Builds the row, then replaces the single blank choice with the given switches.
         */
        public DependentOptions(List<String> dependentNames) {
            this();
            setDependentNames(dependentNames);
        }

        /**
         * The dependent combo box starts with one blank choice until setDependentNames fills it.
         */
        public DependentOptions() {
            beginAlignHorizontally();
            addLabel("This option value must");
            addComboBoxOption(MUST_BE_KEY, "", Arrays.asList(beValue, notBeValue), beValue);
            addStringOption(VALUE_STRING_KEY, "", "");
            addIntegerOption(VALUE_INT_KEY, "", 0);
            addBooleanOption(VALUE_CHECKBOX_KEY, "", false);
            addDoubleOption(VALUE_DOUBLE_KEY, "", 0.0);
            List<OptionValue> values = Collections.singletonList(new OptionValue("", ""));
            addComboBoxOption(DEPENDENT_KEY,
                    "for option", values, values.get(0));
            addLabel("to be enabled");
            endAlignHorizontally();
        }

        /**
         * Returns the value of the first visible field as a string. After showValueOption exactly
         * one field is visible, so the exception is reached only before that call.
         */
        public String getValueOfVisibleType() {
            for (String valueType : valueTypeNames) {
                Option valueOption = getOption(valueType);
                if (valueOption.isVisible()) {
                    return valueOption.getValueAsString();
                }
            }
            throw new IllegalStateException("Can't find visible option type");
        }

        /**
         * False means "not be" is chosen, which toSingleOption encodes with the negation prefix.
         */
        public boolean isBeSelected() {
            return beValue.equals(getValue(MUST_BE_KEY));
        }

        /**
         * Copies the list and puts a blank entry first unless one is already present, meaning no
         * dependent. For example, ["-a", "-b"] becomes ["", "-a", "-b"]. The blank entry is shown
         * as a single space.
         */
        public void setDependentNames(List<String> dependentNames) {
            List<String> names = new ArrayList<String>(dependentNames);
            if (!names.contains("")) {
                names.add(0, "");
            }
            List<OptionValue> optionValues = names.stream()
                    .map(name -> new OptionValue(name, name.equals("") ? " " : name))
                    .collect(Collectors.toList());
            getDependentComboBox().setPossibleValues(optionValues);
        }

        private ComboBoxOption<OptionValue> getDependentComboBox() {
            return (ComboBoxOption<OptionValue>) getOption(DEPENDENT_KEY);
        }

        /**
         * The result includes the blank entry, so a round trip through XML keeps it.
         */
        private List<String> getDependentNames() {
            List<String> dependentNames = getDependentComboBox().getPossibleOptionValues()
                    .stream()
                    .map(OptionValue::getName)
                    .collect(Collectors.toList());

            return dependentNames;
        }

        /**
         * Adds the switch choices as a "dependentNames" child of the element that super.toXML()
         * builds.
         */
        @Override
        public Element toXML() {
            Element xml = super.toXML();
            xml.addContent(XMLSerializer.stringListToXml("dependentNames", getDependentNames()));
            return xml;
        }

        /**
         * Restores the switch choices after the base class has read the rest of the element.
         */
        public DependentOptions(Element xmlElement) throws XMLSerializationException {
            super(xmlElement);
            setDependentNames(XMLSerializer.stringListFromXml(xmlElement.getChild("dependentNames")));
        }

        /**
         * Shows only the field named by the type's getValueFieldName and hides the other three.
         */
        public void showValueOption(OptionTypeOptionValue optionType) {
            String valueType = optionType.getValueFieldName();
            for (String valueTypeOption : valueTypeNames) {
                getOption(valueTypeOption).setVisible(valueTypeOption.equals(valueType));
            }
        }
    }
}
