/*
 * Describes one user-defined option of a wrapper plugin and converts it in both directions: to and
 * from the XML kept in the plugin descriptor, and into a live Options.Option. fromXml reads the
 * type and switch attributes and picks one concrete subclass by the type string, and that
 * subclass's getTypeName writes the same string back in toXml. Each subclass supplies createOption
 * and, where it has extra values, writeValues; addToOptions wraps createOption with the shared
 * description, help and advanced settings. The shared OptionDefinitionOptions holds where the
 * option shows and which options depend on it, and is serialized as its own child element.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jdom.Element;

/**
 * The definition of one option of a wrapper plugin: the command line switch it sets, how it is
 * shown (label, description, help, type, default and range) and where it is available. A
 * definition is stored as XML in the plugin descriptor and turns into a real {@link Options.Option}
 * when the plugin's options are built. The option's name is its command line switch.
 */
abstract class OptionFlags {
    static final String PROTEIN_ONLY_PREFIX = "protein_only_option_";
    static final String NUCLEOTIDE_ONLY_PREFIX = "nucleotide_only_option_";
    static final String ELEMENT_NAME = "option";

    /**
     * Required: fromXml rejects an element without a switch attribute, and toXml writes it back as
     * that attribute.
     */
    private final String commandLineSwitch;
    private final String label;
    private final String description;
    private final String help;
    /**
     * Its type depends on the subclass (String, Integer, Double, Boolean or Options.OptionValue),
     * and the typed getDefaultValue overrides narrow it; it is null for labels.
     */
    private final Object defaultValue;
    /**
     * Package visible so subclasses read alphabets, platforms and the advanced flag directly;
     * definitions built by fromXml always have one, because a missing element is replaced by
     * defaults.
     */
    final OptionDefinitionOptions definitionOptions;

    OptionFlags(String commandLineSwitch, String label, String description, String help, Object defaultValue, OptionDefinitionOptions definitionOptions) {
        this.commandLineSwitch = commandLineSwitch;
        this.label = label;
        this.description = description;
        this.help = help;
        this.defaultValue = defaultValue;
        this.definitionOptions = definitionOptions;
    }

    /**
     * @param optionName an option name, which may carry the prefix that limits it to one alphabet
     * @return the switch passed on the command line, i.e. the name without that prefix
     */
    static String toCommandLineSwitch(String optionName) {
        // The protein prefix is tested first and at most one prefix is removed; for example
        // protein_only_option_-e becomes -e, and a name with neither prefix is returned unchanged.
        if (optionName.startsWith(PROTEIN_ONLY_PREFIX)) {
            return optionName.substring(PROTEIN_ONLY_PREFIX.length());
        }
        if (optionName.startsWith(NUCLEOTIDE_ONLY_PREFIX)) {
            return optionName.substring(NUCLEOTIDE_ONLY_PREFIX.length());
        }
        return optionName;
    }

    /**
     * @return the switch, including any alphabet prefix; also the name of the created option
     */
    String getCommandLineSwitch() {
        return commandLineSwitch;
    }

    String getLabel() {
        return label;
    }

    String getDescription() {
        return description;
    }

    String getHelp() {
        return help;
    }

    Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return the alphabets this option is shown for, or null for all
     */
    List<SequenceDocument.Alphabet> getAlphabets() {
        return definitionOptions.alphabets;
    }

    /**
     * @return the platforms this option is shown on, or null for all
     */
    List<Utils.Platform> getPlatforms() {
        return definitionOptions.platforms;
    }

    /**
     * @param alphabet the alphabet of the input, or null when not known (then every option applies)
     */
    boolean isAvailable(SequenceDocument.Alphabet alphabet, Utils.Platform platform) {
        // The alphabet test applies only when the input's alphabet is known and the option lists
        // alphabets; an option listing only the protein alphabet is hidden for nucleotide input
        // but shown when alphabet is null.
        if (alphabet != null && getAlphabets() != null && !getAlphabets().contains(alphabet)) {
            return false;
        }
        // A null platform list means every platform; otherwise the current platform must be in the
        // list.
        return getPlatforms() == null || getPlatforms().contains(platform);
    }

    /**
     * Adds the option this defines to options, with its description, help and advanced flag.
     *
     * @return the added option
     */
    Options.Option addToOptions(Options options) {
        // The subclass creates the option with the switch as its name; the shared settings are
        // applied afterwards so no subclass has to repeat them.
        Options.Option option = createOption(options);
        // A null description or help is skipped rather than set; labels always skip both because
        // they are built with null description and help.
        if (description != null) {
            option.setDescription(description);
        }
        if (help != null) {
            option.setHelp(help);
        }
        // Applied unconditionally, copying the definition's advanced flag onto the created option.
        option.setAdvanced(definitionOptions.advanced);
        return option;
    }

    abstract Options.Option createOption(Options options);

    /**
     * @return the type name written to XML
     */
    abstract String getTypeName();

    /**
     * Writes the type specific values (default, range, choices) to element.
     */
    void writeValues(Element element) {
        // Subclasses with bounds or alignment call this first so the default comes before their
        // own elements; choice definitions replace it because their default is written by name,
        // not by toString.
        if (defaultValue != null) {
            element.addContent(new Element("default").setText(defaultValue.toString()));
        }
    }

    Element toXml() {
        Element element = new Element(ELEMENT_NAME);
        // Type and switch are attributes because fromXml requires both before anything else; the
        // other children are looked up by name, so their order does not matter when reading.
        element.setAttribute("type", getTypeName());
        element.setAttribute("switch", commandLineSwitch);
        // A null label, description or help produces no child element, and getChildText in fromXml
        // then reads null back.
        addText(element, "label", label);
        addText(element, "description", description);
        addText(element, "help", help);
        writeValues(element);
        // Written even when every setting is a default, so a round trip keeps separator, section,
        // row and dependents.
        element.addContent(definitionOptions.toXml());
        return element;
    }

    private static void addText(Element element, String name, String text) {
        if (text != null) {
            element.addContent(new Element(name).setText(text));
        }
    }

    /**
     * Reads a definition written by {@link #toXml()}.
     */
    static OptionFlags fromXml(Element element) throws XMLSerializationException {
        String type = element.getAttributeValue("type");
        String commandLineSwitch = element.getAttributeValue("switch");
        // Without these two nothing can be built, so the element is rejected at once instead of
        // reaching the unknown-type case.
        if (type == null || commandLineSwitch == null) {
            throw new XMLSerializationException("Option definition without type or switch");
        }
        String label = element.getChildText("label");
        String description = element.getChildText("description");
        String help = element.getChildText("help");
        // May be null; each type below decides how a missing default is handled.
        String defaultText = element.getChildText("default");
        // Called before the try, so an unknown alphabet or platform name throws
        // IllegalArgumentException to the caller unwrapped; a missing definition element yields
        // defaults.
        OptionDefinitionOptions definitionOptions = OptionDefinitionOptions.fromXml(element.getChild(OptionDefinitionOptions.ELEMENT_NAME));
        try {
            switch (type) {
                case StringOptionDefinition.TYPE:
                    // A missing default becomes an empty string so the text option always starts
                    // with a non-null value.
                    return new StringOptionDefinition(commandLineSwitch, label, description, help, defaultText == null ? "" : defaultText, definitionOptions);
                case MultipleLineStringOptionDefinition.TYPE:
                    return new MultipleLineStringOptionDefinition(commandLineSwitch, label, description, help, defaultText == null ? "" : defaultText, definitionOptions);
                case PasswordOptionDefinition.TYPE:
                    // Any stored default is ignored; passwords are written without values, so the
                    // default here is always empty.
                    return new PasswordOptionDefinition(commandLineSwitch, label, description, help, "", definitionOptions);
                case LabelOptionDefinition.TYPE:
                    // The stored switch is reused unchanged, so a label keeps the same name across
                    // saves instead of getting a new random suffix.
                    return new LabelOptionDefinition(commandLineSwitch, label, definitionOptions, true);
                case IntegerOptionDefinition.TYPE:
                    // Default, minimum and maximum are all required: missing or non-numeric text
                    // makes Integer.valueOf throw NumberFormatException, a kind of
                    // IllegalArgumentException, which the catch turns into an
                    // XMLSerializationException.
                    return new IntegerOptionDefinition(commandLineSwitch, label, description, help, Integer.valueOf(defaultText),
                            Integer.valueOf(element.getChildText("minimum")), Integer.valueOf(element.getChildText("maximum")), definitionOptions);
                case DoubleOptionDefinition.TYPE:
                    // Double.valueOf throws NullPointerException for missing text and
                    // NumberFormatException for bad text; the catch covers both, which is why it
                    // lists NullPointerException.
                    return new DoubleOptionDefinition(commandLineSwitch, label, description, help, Double.valueOf(defaultText),
                            Double.valueOf(element.getChildText("minimum")), Double.valueOf(element.getChildText("maximum")), definitionOptions);
                case BooleanOptionDefinition.TYPE:
                    // Boolean.valueOf never fails, so a missing or unrecognized default reads as
                    // false.
                    return new BooleanOptionDefinition(commandLineSwitch, label, description, help, Boolean.valueOf(defaultText), definitionOptions);
                case ComboBoxOptionDefinition.TYPE:
                case RadioOptionDefinition.TYPE:
                    // Both choice types share the value list and the default lookup, then split by
                    // type.
                    List<Options.OptionValue> possibleValues = new ArrayList<Options.OptionValue>();
                    Element valuesElement = element.getChild("possibleValues");
                    // A missing possibleValues element gives an empty list rather than an error.
                    if (valuesElement != null) {
                        for (Object child : valuesElement.getChildren()) {
                            possibleValues.add(new Options.OptionValue((Element) child));
                        }
                    }
                    // The default is matched by name; when no value has that name, or the text is
                    // missing, the first value is used, and with no values at all the default is
                    // null.
                    Options.OptionValue defaultChoice = ChoiceOptionDefinition.find(possibleValues, defaultText);
                    if (type.equals(ComboBoxOptionDefinition.TYPE)) {
                        return new ComboBoxOptionDefinition(commandLineSwitch, label, description, help, defaultChoice, possibleValues, definitionOptions);
                    }
                    // A missing alignment falls back to vertical; an unknown name makes valueOf
                    // throw, which the catch reports.
                    String alignment = element.getChildText("alignment");
                    return new RadioOptionDefinition(commandLineSwitch, label, description, help, defaultChoice, possibleValues, definitionOptions,
                            alignment == null ? Options.Alignment.VERTICAL_ALIGN : Options.Alignment.valueOf(alignment));
                default:
                    throw new XMLSerializationException("Unknown option type " + type);
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            // The message names the switch so the option can be found in the descriptor, and the
            // original exception is kept as the cause.
            throw new XMLSerializationException("Invalid definition of option " + commandLineSwitch + ": " + e.getMessage(), e);
        }
    }

    /**
     * Where and how an option is shown, how its switch and value are joined on the command line,
     * and which other options it enables.
     */
    static class OptionDefinitionOptions {
        /**
         * The name of the child element that the enclosing class's fromXml looks up; toXml here
         * writes the same name.
         */
        static final String ELEMENT_NAME = "definition";

        /**
         * Null means no restriction; an empty list stays distinct from null, is written as an
         * empty alphabets element and reads back as an empty list, which hides the option for any
         * known alphabet.
         */
        final List<SequenceDocument.Alphabet> alphabets;
        /**
         * Uses the same null-means-all rule as alphabets and is checked against the current
         * platform in isAvailable.
         */
        final List<Utils.Platform> platforms;
        /**
         * Text between switch and value, or the name of one of the "Ignore" choices.
         */
        final String nameValueSeparator;
        /**
         * Copied onto the created option by addToOptions.
         */
        final boolean advanced;
        /**
         * Never null after construction: a null section or row is stored as an empty string, so
         * toXml writes them without checks.
         */
        final String sectionName;
        final String rowId;
        /**
         * Switch of a dependent option to the value this option must have for it to be enabled
         * (prefixed with {@link OptionCreationOptions#DEPENDENT_IS_NOT_PREFIX} for "must not have").
         */
        private Map<String, String> dependents = new LinkedHashMap<String, String>();

        OptionDefinitionOptions(List<SequenceDocument.Alphabet> alphabets, List<Utils.Platform> platforms, String nameValueSeparator,
                                boolean advanced, String sectionName, String rowId) {
            this.alphabets = alphabets;
            this.platforms = platforms;
            this.nameValueSeparator = nameValueSeparator;
            this.advanced = advanced;
            this.sectionName = sectionName == null ? "" : sectionName;
            this.rowId = rowId == null ? "" : rowId;
        }

        /**
         * Returns the live map, so changes made through it are saved by the next toXml.
         */
        Map<String, String> getDependents() {
            return dependents;
        }

        void setDependents(Map<String, String> dependents) {
            // Copies the argument, so later changes to the caller's map do not reach this
            // definition; LinkedHashMap keeps the caller's iteration order in the XML.
            this.dependents = new LinkedHashMap<String, String>(dependents);
        }

        Element toXml() {
            Element element = new Element(ELEMENT_NAME);
            // Only a restricted list is written; leaving the element out is how null, meaning all
            // alphabets, is stored.
            if (alphabets != null) {
                Element alphabetsElement = new Element("alphabets");
                for (SequenceDocument.Alphabet alphabet : alphabets) {
                    // Enum constant names are stored so fromXml can read them back with valueOf.
                    alphabetsElement.addContent(new Element("alphabet").setText(alphabet.name()));
                }
                element.addContent(alphabetsElement);
            }
            if (platforms != null) {
                Element platformsElement = new Element("platforms");
                for (Utils.Platform platform : platforms) {
                    platformsElement.addContent(new Element("platform").setText(platform.name()));
                }
                element.addContent(platformsElement);
            }
            // A null separator is written as a single space, the same value fromXml uses when the
            // element is missing.
            element.addContent(new Element("nameValueSeparator").setText(nameValueSeparator == null ? " " : nameValueSeparator));
            element.addContent(new Element("advanced").setText(Boolean.toString(advanced)));
            element.addContent(new Element("sectionName").setText(sectionName));
            element.addContent(new Element("rowId").setText(rowId));
            Element dependentsElement = new Element("dependents");
            // Each dependent becomes an element with the dependent's switch as attribute and the
            // required value, possibly carrying the is-not prefix, as text.
            for (Map.Entry<String, String> entry : dependents.entrySet()) {
                Element dependent = new Element("dependent");
                dependent.setAttribute("switch", entry.getKey());
                dependent.setText(entry.getValue());
                dependentsElement.addContent(dependent);
            }
            element.addContent(dependentsElement);
            return element;
        }

        static OptionDefinitionOptions fromXml(Element element) {
            // A definition without this element gets the same values toXml would write for an
            // unrestricted, non-advanced option.
            if (element == null) {
                return new OptionDefinitionOptions(null, null, " ", false, "", "");
            }
            List<SequenceDocument.Alphabet> alphabets = null;
            Element alphabetsElement = element.getChild("alphabets");
            if (alphabetsElement != null) {
                alphabets = new ArrayList<SequenceDocument.Alphabet>();
                for (Object child : alphabetsElement.getChildren()) {
                    alphabets.add(SequenceDocument.Alphabet.valueOf(((Element) child).getText()));
                }
            }
            List<Utils.Platform> platforms = null;
            Element platformsElement = element.getChild("platforms");
            if (platformsElement != null) {
                platforms = new ArrayList<Utils.Platform>();
                for (Object child : platformsElement.getChildren()) {
                    platforms.add(Utils.Platform.valueOf(((Element) child).getText()));
                }
            }
            String separator = element.getChildText("nameValueSeparator");
            // A missing advanced element parses as false, and the constructor turns a null section
            // or row into an empty string.
            OptionDefinitionOptions result = new OptionDefinitionOptions(alphabets, platforms, separator == null ? " " : separator,
                    Boolean.parseBoolean(element.getChildText("advanced")), element.getChildText("sectionName"), element.getChildText("rowId"));
            Element dependentsElement = element.getChild("dependents");
            if (dependentsElement != null) {
                for (Object child : dependentsElement.getChildren()) {
                    Element dependent = (Element) child;
                    // Written into the field directly rather than through setDependents; a
                    // repeated switch keeps its first position but takes the last value, as
                    // LinkedHashMap.put does.
                    result.dependents.put(dependent.getAttributeValue("switch"), dependent.getText());
                }
            }
            return result;
        }
    }

    static class StringOptionDefinition extends OptionFlags {
        /**
         * These TYPE strings are what fromXml switches on, so renaming one makes descriptors that
         * use the old string fail as an unknown type.
         */
        static final String TYPE = "text";

        StringOptionDefinition(String commandLineSwitch, String label, String description, String help, String defaultValue, OptionDefinitionOptions definitionOptions) {
            super(commandLineSwitch, label, description, help, defaultValue, definitionOptions);
        }

        @Override
        Options.Option createOption(Options options) {
            // The cast holds for definitions from fromXml, which always passes a String and uses
            // an empty one for a missing default.
            return options.addStringOption(getCommandLineSwitch(), getLabel(), (String) getDefaultValue());
        }

        @Override
        String getTypeName() {
            return TYPE;
        }
    }

    /**
     * Text that is written to a file; the file's path is passed on the command line.
     */
    static class MultipleLineStringOptionDefinition extends OptionFlags {
        static final String TYPE = "textInFile";

        MultipleLineStringOptionDefinition(String commandLineSwitch, String label, String description, String help, String defaultValue, OptionDefinitionOptions definitionOptions) {
            super(commandLineSwitch, label, description, help, defaultValue, definitionOptions);
        }

        @Override
        Options.Option createOption(Options options) {
            // The two trailing arguments are passed to the library as given.
            return options.addMultipleLineStringOption(getCommandLineSwitch(), getLabel(), (String) getDefaultValue(), 5, true);
        }

        @Override
        String getTypeName() {
            return TYPE;
        }
    }

    /**
     * A password; its value is never saved and it has no default.
     */
    static class PasswordOptionDefinition extends OptionFlags {
        static final String TYPE = "password";

        PasswordOptionDefinition(String commandLineSwitch, String label, String description, String help, String defaultValue, OptionDefinitionOptions definitionOptions) {
            super(commandLineSwitch, label, description, help, defaultValue, definitionOptions);
        }

        @Override
        Options.Option createOption(Options options) {
            // Built as a custom option rather than through an add method taking a default, so this
            // definition's default is not used.
            return options.addCustomOption(new PasswordOption(getCommandLineSwitch(), getLabel(), false));
        }

        /**
         * Replacing the base method instead of calling it is what keeps even the empty default out
         * of the XML.
         */
        @Override
        void writeValues(Element element) {
            // nothing to store
        }

        @Override
        String getTypeName() {
            return TYPE;
        }
    }

    /**
     * Text shown among the options; it sets nothing on the command line.
     */
    static class LabelOptionDefinition extends OptionFlags {
        static final String TYPE = "label";

        /**
         * @param typeName the name of the label type; a unique switch starting with it is made
         */
        LabelOptionDefinition(String typeName, String label, OptionDefinitionOptions definitionOptions) {
            // The switch is typeName, an underscore and 12 hex digits from a random UUID with its
            // dashes removed, so two labels with the same type name almost surely get different
            // names.
            this(typeName + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12), label, definitionOptions, true);
        }

        private LabelOptionDefinition(String commandLineSwitch, String label, OptionDefinitionOptions definitionOptions, boolean exactSwitch) {
            // Labels carry no description, help or default, so addToOptions sets only the advanced
            // flag and writeValues writes no default.
            super(commandLineSwitch, label, null, null, null, definitionOptions);
        }

        @Override
        Options.Option createOption(Options options) {
            // Only the label text is passed to the library here.
            return options.addLabel(getLabel());
        }

        @Override
        String getTypeName() {
            return TYPE;
        }
    }

    static class IntegerOptionDefinition extends OptionFlags {
        static final String TYPE = "integer";
        /**
         * Written with toString in writeValues and read back with Integer.valueOf, and fromXml
         * requires both bounds in the XML.
         */
        private final Integer minimum;
        private final Integer maximum;

        IntegerOptionDefinition(String commandLineSwitch, String label, String description, String help, Integer defaultValue,
                                Integer minimum, Integer maximum, OptionDefinitionOptions definitionOptions) {
            super(commandLineSwitch, label, description, help, defaultValue, definitionOptions);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        @Override
        Integer getDefaultValue() {
            // Narrows the type for createOption; the cast holds for definitions from fromXml,
            // which passes an Integer.
            return (Integer) super.getDefaultValue();
        }

        Integer getMinimum() {
            return minimum;
        }

        Integer getMaximum() {
            return maximum;
        }

        @Override
        Options.Option createOption(Options options) {
            return options.addIntegerOption(getCommandLineSwitch(), getLabel(), getDefaultValue(), minimum, maximum);
        }

        @Override
        void writeValues(Element element) {
            // Calls the base first so the default element comes before the bounds.
            super.writeValues(element);
            element.addContent(new Element("minimum").setText(minimum.toString()));
            element.addContent(new Element("maximum").setText(maximum.toString()));
        }

        @Override
        String getTypeName() {
            return TYPE;
        }
    }

    static class DoubleOptionDefinition extends OptionFlags {
        static final String TYPE = "double";
        /**
         * Same layout as the integer bounds, read back with Double.valueOf.
         */
        private final Double minimum;
        private final Double maximum;

        DoubleOptionDefinition(String commandLineSwitch, String label, String description, String help, Double defaultValue,
                               Double minimum, Double maximum, OptionDefinitionOptions definitionOptions) {
            super(commandLineSwitch, label, description, help, defaultValue, definitionOptions);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        @Override
        Double getDefaultValue() {
            // Narrows the type for createOption; fromXml always supplies a Double here.
            return (Double) super.getDefaultValue();
        }

        Double getMinimum() {
            return minimum;
        }

        Double getMaximum() {
            return maximum;
        }

        @Override
        Options.Option createOption(Options options) {
            return options.addDoubleOption(getCommandLineSwitch(), getLabel(), getDefaultValue(), minimum, maximum);
        }

        @Override
        void writeValues(Element element) {
            // Calls the base first so the default element comes before the bounds.
            super.writeValues(element);
            element.addContent(new Element("minimum").setText(minimum.toString()));
            element.addContent(new Element("maximum").setText(maximum.toString()));
        }

        @Override
        String getTypeName() {
            return TYPE;
        }
    }

    /**
     * A check box; when on, the switch alone is passed on the command line.
     */
    static class BooleanOptionDefinition extends OptionFlags {
        static final String TYPE = "boolean";

        BooleanOptionDefinition(String commandLineSwitch, String label, String description, String help, Boolean defaultValue, OptionDefinitionOptions definitionOptions) {
            super(commandLineSwitch, label, description, help, defaultValue, definitionOptions);
        }

        @Override
        Boolean getDefaultValue() {
            // Never null for definitions read by fromXml, because Boolean.valueOf maps missing
            // text to false.
            return (Boolean) super.getDefaultValue();
        }

        @Override
        Options.Option createOption(Options options) {
            return options.addBooleanOption(getCommandLineSwitch(), getLabel(), getDefaultValue());
        }

        @Override
        String getTypeName() {
            return TYPE;
        }
    }

    /**
     * An option whose value is one of a list of values; its default is stored by name.
     */
    abstract static class ChoiceOptionDefinition extends OptionFlags {
        /**
         * Held as a private copy; getPossibleValues hands out another copy, so callers cannot
         * change the stored list.
         */
        private final List<Options.OptionValue> possibleValues;

        ChoiceOptionDefinition(String commandLineSwitch, String label, String description, String help, Options.OptionValue defaultValue,
                               List<Options.OptionValue> possibleValues, OptionDefinitionOptions definitionOptions) {
            super(commandLineSwitch, label, description, help, defaultValue, definitionOptions);
            this.possibleValues = new ArrayList<Options.OptionValue>(possibleValues);
        }

        List<Options.OptionValue> getPossibleValues() {
            return new ArrayList<Options.OptionValue>(possibleValues);
        }

        /**
         * @return the default, or the first possible value when the default is not one of them
         */
        Options.OptionValue getDefaultChoice() {
            Object defaultValue = getDefaultValue();
            // With an empty list the stored default, possibly null, is returned as it is.
            return possibleValues.contains(defaultValue) || possibleValues.isEmpty() ? (Options.OptionValue) defaultValue : possibleValues.get(0);
        }

        /**
         * Matches by exact name; a null name matches nothing and falls through to the first value,
         * and an empty list yields null.
         */
        static Options.OptionValue find(List<Options.OptionValue> values, String name) {
            for (Options.OptionValue value : values) {
                if (value.getName().equals(name)) {
                    return value;
                }
            }
            return values.isEmpty() ? null : values.get(0);
        }

        @Override
        void writeValues(Element element) {
            // Only the default's name is stored; fromXml resolves it again through find against
            // the possible values.
            Options.OptionValue defaultValue = (Options.OptionValue) getDefaultValue();
            if (defaultValue != null) {
                element.addContent(new Element("default").setText(defaultValue.getName()));
            }
            Element valuesElement = new Element("possibleValues");
            for (Options.OptionValue value : possibleValues) {
                // Each value serializes itself, and fromXml rebuilds it with the OptionValue
                // constructor that takes an element.
                valuesElement.addContent(value.toXML());
            }
            element.addContent(valuesElement);
        }
    }

    static class ComboBoxOptionDefinition extends ChoiceOptionDefinition {
        static final String TYPE = "comboBox";

        ComboBoxOptionDefinition(String commandLineSwitch, String label, String description, String help, Options.OptionValue defaultValue,
                                 List<Options.OptionValue> possibleValues, OptionDefinitionOptions definitionOptions) {
            super(commandLineSwitch, label, description, help, defaultValue, possibleValues, definitionOptions);
        }

        @Override
        Options.Option createOption(Options options) {
            // Uses getDefaultChoice rather than the raw default, so the combo box starts on one of
            // its values whenever there are any.
            return options.addComboBoxOption(getCommandLineSwitch(), getLabel(), getPossibleValues(), getDefaultChoice());
        }

        @Override
        String getTypeName() {
            return TYPE;
        }
    }

    static class RadioOptionDefinition extends ChoiceOptionDefinition {
        static final String TYPE = "radioButton";
        /**
         * Never null for definitions read by fromXml, which uses vertical alignment when the
         * element is missing.
         */
        private final Options.Alignment alignment;

        RadioOptionDefinition(String commandLineSwitch, String label, String description, String help, Options.OptionValue defaultValue,
                              List<Options.OptionValue> possibleValues, OptionDefinitionOptions definitionOptions, Options.Alignment alignment) {
            super(commandLineSwitch, label, description, help, defaultValue, possibleValues, definitionOptions);
            this.alignment = alignment;
        }

        Options.Alignment getAlignment() {
            return alignment;
        }

        @Override
        Options.Option createOption(Options options) {
            return options.addRadioOption(getCommandLineSwitch(), getLabel(), getPossibleValues(), getDefaultChoice(), alignment);
        }

        @Override
        void writeValues(Element element) {
            super.writeValues(element);
            // Stored by enum name for Options.Alignment.valueOf in fromXml, and written after the
            // base so it follows the choice values.
            element.addContent(new Element("alignment").setText(alignment.name()));
        }

        @Override
        String getTypeName() {
            return TYPE;
        }
    }
}
