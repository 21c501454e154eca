package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * A named, ordered set of typed options (each with a default and a current value), which can be
 * shown as a Swing panel, saved to and restored from XML and preferences, and nested through child
 * options and repeated {@link MultipleOptions}.
 */
public class Options implements XMLSerializable {

    /** How the buttons of a {@link RadioOption} are laid out. */
    public enum Alignment {
        HORIZONTAL_ALIGN, VERTICAL_ALIGN
    }

    /** How the user picks which child options page is shown, see {@link #addChildOptionsPageChooser}. */
    public enum PageChooserType {
        BUTTONS, COMBO_BOX, TABBED_PANE
    }

    private Class sourceClass;
    private String preferenceNameSuffix;
    private Options parent;

    private final Map<String, Option> options = new LinkedHashMap<String, Option>();
    private final Map<String, ChildEntry> childEntries = new LinkedHashMap<String, ChildEntry>();
    private final Map<String, MultipleOptions> multipleOptions = new LinkedHashMap<String, MultipleOptions>();
    /** Display order: Option, Row, ChildEntry, MultipleOptions, PageChooser or a custom JComponent. */
    private final List<Object> layout = new ArrayList<Object>();
    private Row currentRow;
    private PageChooser pageChooser;

    private final List<SimpleListener> changeListeners = new ArrayList<SimpleListener>();
    private final List<SimpleListener> defaultsRestoredListeners = new ArrayList<SimpleListener>();

    private JPanel panel;
    private boolean inScrollPane = true;
    private JPanel advancedPanel;
    private boolean advancedPanelCreated;
    private boolean horizontallyCompact;
    private boolean verticallyCompact;
    private Icons icons;
    private Dialogs.DialogOptions dialogOptions;
    private int labelCount;

    /** Options whose preferences are stored under the runtime class. */
    public Options() {
        this.sourceClass = getClass();
    }

    /**
     * @param sourceClass the class under whose name preferences are stored
     */
    public Options(Class sourceClass) {
        this(sourceClass, null);
    }

    /**
     * @param sourceClass          the class under whose name preferences are stored
     * @param preferenceNameSuffix added to the preference name so one class can keep several sets
     */
    public Options(Class sourceClass, String preferenceNameSuffix) {
        this.sourceClass = sourceClass == null ? getClass() : sourceClass;
        this.preferenceNameSuffix = preferenceNameSuffix;
    }

    /**
     * Rebuilds options, child options and multiple options (with their values) from {@link #toXML()}.
     */
    public Options(Element element) throws XMLSerializationException {
        String className = element.getAttributeValue("sourceClass");
        sourceClass = getClass();
        if (className != null) {
            try {
                sourceClass = Class.forName(className, false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                sourceClass = getClass();
            }
        }
        preferenceNameSuffix = element.getAttributeValue("preferenceNameSuffix");
        horizontallyCompact = Boolean.parseBoolean(element.getAttributeValue("horizontallyCompact"));
        verticallyCompact = Boolean.parseBoolean(element.getAttributeValue("verticallyCompact"));
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            String type = child.getName();
            if (type.equals("option")) {
                addOptionInternal(XMLSerializer.classFromXML(child, Option.class));
            } else if (type.equals("row")) {
                beginAlignHorizontally(child.getAttributeValue("label"), Boolean.parseBoolean(child.getAttributeValue("fill")));
                for (Object r : child.getChildren("option")) {
                    addOptionInternal(XMLSerializer.classFromXML((Element) r, Option.class));
                }
                endAlignHorizontally();
            } else if (type.equals("childOptions")) {
                Options childOptions = XMLSerializer.classFromXML(child.getChild("options"), Options.class);
                addChildOptions(child.getAttributeValue("name"), child.getAttributeValue("label"), child.getAttributeValue("description"), childOptions);
            } else if (type.equals("multipleOptions")) {
                Options master = XMLSerializer.classFromXML(child.getChild("master").getChild("options"), Options.class);
                MultipleOptions multiple = new MultipleOptions(child.getAttributeValue("name"), master, Boolean.parseBoolean(child.getAttributeValue("allowZeroValues")));
                addMultipleOptionsInternal(multiple);
                for (Object v : child.getChildren("value")) {
                    multiple.addValueInternal(XMLSerializer.classFromXML(((Element) v).getChild("options"), Options.class));
                }
            } else if (type.equals("pageChooser")) {
                List<String> disabled = new ArrayList<String>();
                for (Object d : child.getChildren("disabled")) {
                    disabled.add(((Element) d).getText());
                }
                Option chooser = addChildOptionsPageChooser(child.getAttributeValue("name"), child.getAttributeValue("label"), disabled,
                        PageChooserType.valueOf(child.getAttributeValue("type")), Boolean.parseBoolean(child.getAttributeValue("showDescriptions")));
                String value = child.getAttributeValue("value");
                if (value != null) {
                    chooser.setValueFromString(value);
                }
            }
        }
        for (Object o : element.getChildren("dependency")) {
            Element d = (Element) o;
            Option master = options.get(d.getAttributeValue("master"));
            Option dependent = options.get(d.getAttributeValue("dependent"));
            if (master != null && dependent != null) {
                restoreDependency(master, d.getAttributeValue("value"), dependent, Boolean.parseBoolean(d.getAttributeValue("enabledWhenMatches")));
            }
        }
    }

    private static <V> void restoreDependency(Option<V, ?> master, String value, Option dependent, boolean enabledWhenMatches) {
        master.addDependentEntry(master.getValueFromString(value), dependent, enabledWhenMatches);
    }

    /**
     * Writes the structure (options in layout order, child options, multiple options and their
     * values, dependencies) together with the current values. Custom components are not written.
     */
    public Element toXML() {
        Element root = new Element("Options");
        root.setAttribute("sourceClass", sourceClass.getName());
        if (preferenceNameSuffix != null) {
            root.setAttribute("preferenceNameSuffix", preferenceNameSuffix);
        }
        root.setAttribute("horizontallyCompact", Boolean.toString(horizontallyCompact));
        root.setAttribute("verticallyCompact", Boolean.toString(verticallyCompact));
        for (Object item : layout) {
            if (item instanceof Option) {
                root.addContent(XMLSerializer.classToXML("option", (Option) item));
            } else if (item instanceof Row) {
                Row row = (Row) item;
                Element rowElement = new Element("row");
                if (row.label != null) {
                    rowElement.setAttribute("label", row.label);
                }
                rowElement.setAttribute("fill", Boolean.toString(row.fill));
                for (Option option : row.options) {
                    rowElement.addContent(XMLSerializer.classToXML("option", option));
                }
                root.addContent(rowElement);
            } else if (item instanceof ChildEntry) {
                ChildEntry entry = (ChildEntry) item;
                Element childElement = new Element("childOptions");
                childElement.setAttribute("name", entry.name);
                childElement.setAttribute("label", entry.label == null ? "" : entry.label);
                childElement.setAttribute("description", entry.description == null ? "" : entry.description);
                childElement.addContent(XMLSerializer.classToXML("options", entry.options));
                root.addContent(childElement);
            } else if (item instanceof MultipleOptions) {
                MultipleOptions multiple = (MultipleOptions) item;
                Element multipleElement = new Element("multipleOptions");
                multipleElement.setAttribute("name", multiple.getName());
                multipleElement.setAttribute("allowZeroValues", Boolean.toString(multiple.allowZeroValues));
                multipleElement.addContent(new Element("master").addContent(XMLSerializer.classToXML("options", multiple.getMasterOptions())));
                for (Options value : multiple.values) {
                    multipleElement.addContent(new Element("value").addContent(XMLSerializer.classToXML("options", value)));
                }
                root.addContent(multipleElement);
            } else if (item instanceof PageChooser) {
                PageChooser chooser = (PageChooser) item;
                Element chooserElement = new Element("pageChooser");
                chooserElement.setAttribute("name", chooser.option.getName());
                chooserElement.setAttribute("label", chooser.option.getLabel());
                chooserElement.setAttribute("type", chooser.type.name());
                chooserElement.setAttribute("showDescriptions", Boolean.toString(chooser.showDescriptions));
                chooserElement.setAttribute("value", chooser.option.getValueAsString());
                for (String key : chooser.disabledKeys) {
                    chooserElement.addContent(new Element("disabled").setText(key));
                }
                root.addContent(chooserElement);
            }
        }
        Set<Option> own = Collections.newSetFromMap(new IdentityHashMap<Option, Boolean>());
        own.addAll(options.values());
        for (Option<?, ?> master : options.values()) {
            addDependencyElements(root, master, own);
        }
        return root;
    }

    private static <V> void addDependencyElements(Element root, Option<V, ?> master, Set<Option> own) {
        for (Option.Dependent<V> dependent : master.dependents) {
            if (own.contains(dependent.option)) {
                Element d = new Element("dependency");
                d.setAttribute("master", master.getName());
                d.setAttribute("value", master.getValueAsString(dependent.value));
                d.setAttribute("dependent", dependent.option.getName());
                d.setAttribute("enabledWhenMatches", Boolean.toString(dependent.enabledWhenMatches));
                root.addContent(d);
            }
        }
    }

    /**
     * Options are rebuilt through the {@link #Options(Element)} constructor instead.
     */
    public void fromXML(Element element) {
        throw new UnsupportedOperationException("Options are restored through the Element constructor");
    }

    // ---------------------------------------------------------------------------------------------
    // Adding options

    private <T extends Option> T addOptionInternal(T option) {
        options.put(option.getName(), option);
        option.owner = this;
        if (currentRow != null) {
            currentRow.options.add(option);
        } else {
            layout.add(option);
        }
        return option;
    }

    /**
     * Adds an option created by the caller, such as a subclass of {@link Option}.
     */
    public <T extends Option> T addCustomOption(T option) {
        return addOptionInternal(option);
    }

    /**
     * Adds a component that is shown across the width of the panel. It has no value and is not saved.
     */
    public void addCustomComponent(JComponent component) {
        layout.add(component);
    }

    /** Makes the component of an option added with {@link #addCustomComponent(ComponentCreator)}. */
    public interface ComponentCreator {
        JComponent createComponent();
    }

    /**
     * Adds an option showing a component made by the caller, e.g. a warning panel. It has no value and is not
     * saved; unlike {@link #addCustomComponent(JComponent)} it can be placed in a row and hidden or shown.
     */
    public Option<String, JComponent> addCustomComponent(final ComponentCreator creator) {
        return addOptionInternal(new Option<String, JComponent>(nextGeneratedName("component"), "", "") {
            @Override
            public String getValueFromString(String valueString) {
                return valueString;
            }

            @Override
            public boolean shouldSaveValue() {
                return false;
            }

            @Override
            protected void setValueOnComponent(JComponent component, String value) {
            }

            @Override
            protected JComponent createComponent() {
                return creator.createComponent();
            }
        });
    }

    public BooleanOption addBooleanOption(String name, String label, Boolean defaultValue) {
        return addOptionInternal(new BooleanOption(name, label, defaultValue));
    }

    public IntegerOption addIntegerOption(String name, String label, Integer defaultValue) {
        return addOptionInternal(new IntegerOption(name, label, defaultValue));
    }

    public IntegerOption addIntegerOption(String name, String label, Integer defaultValue, int minimum, int maximum) {
        return addOptionInternal(new IntegerOption(name, label, defaultValue, minimum, maximum));
    }

    public DoubleOption addDoubleOption(String name, String label, Double defaultValue) {
        return addOptionInternal(new DoubleOption(name, label, defaultValue));
    }

    public DoubleOption addDoubleOption(String name, String label, Double defaultValue, Double minimum, Double maximum) {
        return addOptionInternal(new DoubleOption(name, label, defaultValue, minimum, maximum));
    }

    /**
     * Adds a combo box whose text can also be typed freely.
     *
     * @param selectableValues the values offered in the drop-down list
     */
    public EditableComboBoxOption addEditableComboBoxOption(String name, String label, String defaultValue, String... selectableValues) {
        return addOptionInternal(new EditableComboBoxOption(name, label, defaultValue, selectableValues));
    }

    /**
     * @param maximumRowCount the most rows the drop-down list shows before it scrolls
     */
    public EditableComboBoxOption addEditableComboBoxOption(String name, String label, String defaultValue, String[] selectableValues, int maximumRowCount) {
        EditableComboBoxOption option = addEditableComboBoxOption(name, label, defaultValue, selectableValues);
        option.setMaximumRowCount(maximumRowCount);
        return option;
    }

    public StringOption addStringOption(String name, String label, String defaultValue) {
        return addOptionInternal(new StringOption(name, label, defaultValue));
    }

    /**
     * @param noValueDescription text shown greyed out in the empty field, e.g. an example value
     */
    public StringOption addStringOption(String name, String label, String defaultValue, String noValueDescription) {
        return addOptionInternal(new StringOption(name, label, defaultValue, noValueDescription));
    }

    /**
     * @param numberOfLines the visible height of the text area in lines
     * @param lineWrap      whether long lines wrap at word boundaries
     */
    public MultipleLineStringOption addMultipleLineStringOption(String name, String label, String defaultValue, int numberOfLines, boolean lineWrap) {
        return addOptionInternal(new MultipleLineStringOption(name, label, defaultValue, numberOfLines, lineWrap));
    }

    public <T extends OptionValue> ComboBoxOption<T> addComboBoxOption(String name, String label, List<? extends T> possibleValues, T defaultValue) {
        return addOptionInternal(new ComboBoxOption<T>(name, label, possibleValues, defaultValue));
    }

    public <T extends OptionValue> ComboBoxOption<T> addComboBoxOption(String name, String label, T[] possibleValues, T defaultValue) {
        return addOptionInternal(new ComboBoxOption<T>(name, label, possibleValues, defaultValue));
    }

    public <T extends OptionValue> RadioOption<T> addRadioOption(String name, String label, List<? extends T> possibleValues, T defaultValue, Alignment alignment) {
        return addOptionInternal(new RadioOption<T>(name, label, possibleValues, defaultValue, alignment));
    }

    public <T extends OptionValue> RadioOption<T> addRadioOption(String name, String label, T[] possibleValues, T defaultValue, Alignment alignment) {
        return addOptionInternal(new RadioOption<T>(name, label, possibleValues, defaultValue, alignment));
    }

    public FileSelectionOption addFileSelectionOption(String name, String label, String defaultValue) {
        return addOptionInternal(new FileSelectionOption(name, label, defaultValue));
    }

    /**
     * @param presetValues values offered in a drop-down beside typing a path; may be empty
     * @param buttonText   text of the button that opens the file chooser
     */
    public FileSelectionOption addFileSelectionOption(String name, String label, String defaultValue, String[] presetValues, String buttonText) {
        return addOptionInternal(new FileSelectionOption(name, label, defaultValue, presetValues, buttonText));
    }

    /**
     * @param executableName file name of the outside program (e.g. "muscle"); the path starts empty
     */
    public ExecutableFileSelectionOption addExecutableFileSelectionOption(String name, String label, String executableName) {
        return addExecutableFileSelectionOption(name, label, executableName, "");
    }

    /**
     * @param executableName file name of the outside program (e.g. "muscle")
     * @param defaultValue   path shown before the user picks one
     */
    public ExecutableFileSelectionOption addExecutableFileSelectionOption(String name, String label, String executableName, String defaultValue) {
        return addOptionInternal(new ExecutableFileSelectionOption(name, label, executableName, defaultValue));
    }

    public DateOption addDateOption(String name, String label, Date defaultValue) {
        return addOptionInternal(new DateOption(name, label, defaultValue));
    }

    public ButtonOption addButtonOption(String name, String label, String buttonText) {
        return addOptionInternal(new ButtonOption(name, label, buttonText));
    }

    /**
     * @param alignment where the button sits in its cell: {@link FlowLayout#LEFT}, {@link FlowLayout#CENTER} or {@link FlowLayout#RIGHT}
     */
    public ButtonOption addButtonOption(String name, String label, String buttonText, Icon icon, int alignment) {
        return addOptionInternal(new ButtonOption(name, label, buttonText, icon, alignment));
    }

    /**
     * Adds an option for choosing documents of one type from the user's databases.
     *
     * @param fields         fields shown beside each document's name in the chooser
     * @param extraDocuments documents offered besides those found in the databases
     */
    public DocumentSelectionOption addDocumentSelectionOption(String name, String label, DocumentSelectionOption.FolderOrDocuments defaultValue, DocumentType documentType,
                                                              List<DocumentField> fields, boolean allowMultipleSelection, List<AnnotatedPluginDocument> extraDocuments) {
        return addOptionInternal(new DocumentSelectionOption(name, label, defaultValue, documentType, fields, allowMultipleSelection, extraDocuments));
    }

    /**
     * Adds an option for choosing documents of several types from the user's databases.
     *
     * @param filter           further limits the documents offered; null for no limit
     * @param typesDescription what the documents are called in the chooser; null for the first type's name
     */
    public DocumentSelectionOption addDocumentSelectionOption(String name, String label, DocumentSelectionOption.FolderOrDocuments defaultValue, java.util.Collection<DocumentType> documentTypes,
                                                              DocumentFilter filter, String typesDescription, List<DocumentField> fields, boolean allowMultipleSelection,
                                                              List<AnnotatedPluginDocument> extraDocuments) {
        return addOptionInternal(new DocumentSelectionOption(name, label, defaultValue, documentTypes, filter, typesDescription, fields, allowMultipleSelection, extraDocuments));
    }

    /**
     * Adds a small help button which shows helpText in a message dialog titled with label.
     */
    public ButtonOption addHelpButtonOption(final String label, final String helpText) {
        final ButtonOption option = new ButtonOption(nextGeneratedName("helpButton"), "", "?");
        option.setDescription(label);
        option.addActionListener(e -> Dialogs.showMessageDialog(helpText, label, option.getComponent(), Dialogs.DialogIcon.INFORMATION));
        return addOptionInternal(option);
    }

    /**
     * Same as {@link #addHelpButtonOption(String, String)}.
     */
    public ButtonOption addHelpButton(String label, String helpText) {
        return addHelpButtonOption(label, helpText);
    }

    /**
     * Adds a line of text that spans the panel.
     */
    public LabelOption addLabel(String label) {
        return addOptionInternal(new LabelOption(nextGeneratedName("label"), label));
    }

    /**
     * @param alignWithOtherComponents true to place the text in the column of the other components instead of across the row
     * @param fillHorizontalSpace      whether the text takes all the width available to it
     */
    public LabelOption addLabel(String label, boolean alignWithOtherComponents, boolean fillHorizontalSpace) {
        LabelOption option = new LabelOption(nextGeneratedName("label"), label);
        option.setSpanningComponent(!alignWithOtherComponents);
        option.setFillHorizontalSpace(fillHorizontalSpace);
        return addOptionInternal(option);
    }

    /**
     * Adds a heading with a line above it, dividing the options that follow from those before.
     */
    public LabelOption addDivider(String label) {
        return addOptionInternal(new DividerOption(nextGeneratedName("divider"), label));
    }

    public LabelOption addLabelWithIcon(String label, Icons icons) {
        LabelOption option = new LabelOption(nextGeneratedName("label"), label);
        option.setIcon(icons == null ? null : icons.getIcon16());
        return addOptionInternal(option);
    }

    private String nextGeneratedName(String prefix) {
        String name;
        do {
            name = prefix + (labelCount++);
        } while (options.containsKey(name));
        return name;
    }

    /**
     * Adds a chooser of database folders.
     */
    public Option<WritableDatabaseService, JComponent> addServiceOption(String name, String label, WritableDatabaseService defaultValue) {
        return addServiceOption(name, label, defaultValue, null, false, true, false, null, Collections.<WritableDatabaseService>emptyList());
    }

    /**
     * Adds a chooser of database folders.
     *
     * @param rootFilter        which top level databases are offered, null for all
     * @param allowNoSelection  whether "no folder" can be chosen; it is shown with noSelectionText
     * @param rootsSelectable   whether the top level databases themselves can be chosen or only folders within them
     * @param includeReadOnly   whether read-only folders are offered
     * @param noSelectionText   the text for "no folder"
     * @param excludedServices  folders which cannot be chosen, together with everything inside them
     */
    public Option<WritableDatabaseService, JComponent> addServiceOption(String name, String label, WritableDatabaseService defaultValue,
                                                                       Predicate<WritableDatabaseService> rootFilter, boolean allowNoSelection,
                                                                       boolean rootsSelectable, boolean includeReadOnly, String noSelectionText,
                                                                       List<? extends WritableDatabaseService> excludedServices) {
        return addOptionInternal(new ServiceOption(name, label, defaultValue, rootFilter, allowNoSelection, rootsSelectable, includeReadOnly, noSelectionText, excludedServices));
    }

    /**
     * Starts a row: options added until {@link #endAlignHorizontally()} are shown side by side.
     */
    public void beginAlignHorizontally() {
        beginAlignHorizontally(null, false);
    }

    /**
     * Starts a row: options added until {@link #endAlignHorizontally()} are shown side by side.
     *
     * @param label text in the label column in front of the row; null for a row across the whole panel
     * @param fill  true to share the width of the row equally between its options
     */
    public void beginAlignHorizontally(String label, boolean fill) {
        currentRow = new Row(label, fill);
        layout.add(currentRow);
    }

    public void endAlignHorizontally() {
        currentRow = null;
    }

    /**
     * Adds a new empty set of child options shown as a group with the given label.
     */
    public Options addChildOptions(String name, String label, String description) {
        return addChildOptions(name, label, description, new Options(sourceClass, childSuffix(name)));
    }

    private String childSuffix(String name) {
        return (preferenceNameSuffix == null ? "" : preferenceNameSuffix + ".") + name;
    }

    /**
     * Adds child options shown as a group with the given label. Their values are saved and
     * restored with this options' values.
     */
    public <T extends Options> T addChildOptions(String name, String label, String description, T childOptions) {
        ChildEntry entry = new ChildEntry(name, label, description, childOptions);
        childEntries.put(name, entry);
        ((Options) childOptions).parent = this;
        layout.add(entry);
        return childOptions;
    }

    /**
     * Like {@link #addChildOptions(String, String, String, Options)}; with showInPanel false the child
     * options keep their values (saved and restored with these) but are left out of this options' panel.
     */
    public <T extends Options> T addChildOptions(String name, String label, String description, T childOptions, boolean showInPanel) {
        addChildOptions(name, label, description, childOptions);
        childEntries.get(name).shownInPanel = showInPanel;
        return childOptions;
    }

    /**
     * Removes the child options added under the name, so that others can be added under it again. Does
     * nothing if there are none. Reached through {@link OptionsAccessor}.
     */
    void removeChildOptions(String name) {
        ChildEntry entry = childEntries.remove(name);
        if (entry != null) {
            layout.remove(entry);
            entry.options.parent = null;
        }
    }

    public Map<String, Options> getChildOptions() {
        Map<String, Options> result = new LinkedHashMap<String, Options>();
        for (ChildEntry entry : childEntries.values()) {
            result.put(entry.name, entry.options);
        }
        return result;
    }

    /**
     * Turns the child options added so far into pages of which only the chosen one is shown.
     *
     * @param disabledKeys     names of child options that cannot be chosen
     * @param showDescriptions whether the description of the chosen page is shown below the chooser
     * @return the chooser; its value string is the name of the chosen child options
     */
    public Option addChildOptionsPageChooser(String name, String label, Collection<?> disabledKeys, PageChooserType type, boolean showDescriptions) {
        List<String> disabled = new ArrayList<String>();
        for (Object key : disabledKeys) {
            disabled.add(String.valueOf(key));
        }
        List<OptionValue> values = new ArrayList<OptionValue>();
        OptionValue defaultValue = null;
        for (ChildEntry entry : childEntries.values()) {
            boolean enabled = !disabled.contains(entry.name);
            String pageLabel = entry.label == null || entry.label.isEmpty() ? entry.name : entry.label;
            OptionValue value = new OptionValue(entry.name, pageLabel, entry.description, enabled);
            values.add(value);
            if (defaultValue == null && enabled) {
                defaultValue = value;
            }
        }
        if (defaultValue == null && !values.isEmpty()) {
            defaultValue = values.get(0);
        }
        Option<OptionValue, ?> chooser;
        if (type == PageChooserType.BUTTONS) {
            chooser = new RadioOption<OptionValue>(name, label, values, defaultValue, Alignment.HORIZONTAL_ALIGN);
        } else {
            chooser = new ComboBoxOption<OptionValue>(name, label, values, defaultValue);
        }
        options.put(chooser.getName(), chooser);
        chooser.owner = this;
        pageChooser = new PageChooser(chooser, type, showDescriptions, disabled);
        layout.add(pageChooser);
        return chooser;
    }

    /**
     * @return the chooser added by {@link #addChildOptionsPageChooser}, or null
     */
    public Option getChildOptionsPageChooser() {
        return pageChooser == null ? null : pageChooser.option;
    }

    /**
     * Adds a list of option sets, each a copy of masterOptions, which the user can add to and remove from.
     *
     * @param allowZeroValues false to always keep at least one value; the list then starts with one
     */
    public MultipleOptions addMultipleOptions(String name, Options masterOptions, boolean allowZeroValues) {
        MultipleOptions multiple = new MultipleOptions(name, masterOptions, allowZeroValues);
        addMultipleOptionsInternal(multiple);
        if (!allowZeroValues) {
            multiple.addValue(false);
        }
        return multiple;
    }

    private void addMultipleOptionsInternal(MultipleOptions multiple) {
        multiple.owner = this;
        multipleOptions.put(multiple.getName(), multiple);
        layout.add(multiple);
    }

    public List<MultipleOptions> getMultipleOptions() {
        return new ArrayList<MultipleOptions>(multipleOptions.values());
    }

    public MultipleOptions getMultipleOptions(String name) {
        return multipleOptions.get(name);
    }

    // ---------------------------------------------------------------------------------------------
    // Access to options and values

    /**
     * @return the options of this set (not of child options), in the order they were added
     */
    public List<Option> getOptions() {
        return new ArrayList<Option>(options.values());
    }

    /**
     * Finds an option by name. A dotted name reaches into child options ("child.option") and into
     * values of multiple options ("multiple.0.option"); values are added as needed to reach an index.
     *
     * @return the option, or null if there is none of that name
     */
    public Option getOption(String name) {
        Option option = options.get(name);
        if (option != null) {
            return option;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        ChildEntry child = childEntries.get(head);
        if (child != null) {
            return child.options.getOption(rest);
        }
        MultipleOptions multiple = multipleOptions.get(head);
        if (multiple != null) {
            int secondDot = rest.indexOf('.');
            if (secondDot < 0) {
                return null;
            }
            int index = Integer.parseInt(rest.substring(0, secondDot));
            while (multiple.values.size() <= index) {
                multiple.addValue(false);
            }
            return multiple.values.get(index).getOption(rest.substring(secondDot + 1));
        }
        return null;
    }

    public Object getValue(String name) {
        return getOption(name).getValue();
    }

    /**
     * Sets the value of the named option.
     *
     * @return false if there is no such option or it did not take the value as given
     */
    public boolean setValue(String name, Object value) {
        Option option = getOption(name);
        if (option == null) {
            return false;
        }
        option.setValue(value);
        return Objects.equals(option.getValue(), value);
    }

    public String getValueAsString(String name) {
        return getOption(name).getValueAsString();
    }

    public void setStringValue(String name, String value) {
        getOption(name).setValueFromString(value);
    }

    // ---------------------------------------------------------------------------------------------
    // Listeners

    /**
     * The listener is told whenever a value of this options, its child options or multiple options changes.
     */
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    public void addDefaultsRestoredListener(SimpleListener listener) {
        defaultsRestoredListeners.add(listener);
    }

    public void removeDefaultsRestoredListener(SimpleListener listener) {
        defaultsRestoredListeners.remove(listener);
    }

    void fireChangeListeners() {
        for (SimpleListener listener : new ArrayList<SimpleListener>(changeListeners)) {
            listener.objectChanged();
        }
        if (parent != null) {
            parent.fireChangeListeners();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Defaults, validity and state

    /**
     * Sets every option whose default applies back to its default value, in child options too;
     * multiple options go back to their starting values.
     */
    public void restoreDefaults() {
        for (Option option : options.values()) {
            if (option.isRestoreDefaultApplies()) {
                option.restoreDefault();
            }
        }
        for (ChildEntry entry : childEntries.values()) {
            entry.options.restoreDefaults();
        }
        for (MultipleOptions multiple : multipleOptions.values()) {
            multiple.restoreDefaults();
        }
        for (SimpleListener listener : new ArrayList<SimpleListener>(defaultsRestoredListeners)) {
            listener.objectChanged();
        }
    }

    /**
     * @return true if {@link #restoreDefaults()} would change any value
     */
    public boolean canRestoreDefaults() {
        for (Option option : options.values()) {
            if (option.isRestoreDefaultApplies() && option.isEnabled() && !option.isAtDefault()) {
                return true;
            }
        }
        for (ChildEntry entry : childEntries.values()) {
            if (entry.options.canRestoreDefaults()) {
                return true;
            }
        }
        for (MultipleOptions multiple : multipleOptions.values()) {
            if (multiple.canRestoreDefaults()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return null if the values are valid, otherwise a message for the user. Checks child options and multiple options values.
     */
    public String verifyOptionsAreValid() {
        for (ChildEntry entry : childEntries.values()) {
            if (pageChooser != null && !entry.name.equals(pageChooser.option.getValueAsString())) {
                continue;
            }
            String message = entry.options.verifyOptionsAreValid();
            if (message != null) {
                return message;
            }
        }
        for (MultipleOptions multiple : multipleOptions.values()) {
            for (Options value : multiple.values) {
                String message = value.verifyOptionsAreValid();
                if (message != null) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Called when the user presses OK; a subclass may ask the user something and return false to keep the dialog open.
     */
    public boolean areValuesGoodEnoughToContinue() {
        for (ChildEntry entry : childEntries.values()) {
            if (!entry.options.areValuesGoodEnoughToContinue()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasAdvancedOptions() {
        for (Option option : options.values()) {
            if (option.isAdvanced()) {
                return true;
            }
        }
        for (ChildEntry entry : childEntries.values()) {
            if (entry.options.hasAdvancedOptions()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a description of every option with its label, value and whether it is enabled, including child and multiple options
     */
    public String getDescriptionAndState() {
        StringBuilder builder = new StringBuilder();
        appendDescriptionAndState(builder, "");
        return builder.toString();
    }

    private void appendDescriptionAndState(StringBuilder builder, String indent) {
        for (Option option : options.values()) {
            if (!option.shouldSaveValue()) {
                continue;
            }
            builder.append(indent).append(option.getLabel()).append(" (").append(option.getName()).append(") = ")
                    .append(option.getValueAsString()).append(option.isEnabled() ? "" : " [disabled]").append('\n');
        }
        for (ChildEntry entry : childEntries.values()) {
            builder.append(indent).append(entry.label).append(" (").append(entry.name).append("):\n");
            entry.options.appendDescriptionAndState(builder, indent + "  ");
        }
        for (MultipleOptions multiple : multipleOptions.values()) {
            int index = 0;
            for (Options value : multiple.values) {
                builder.append(indent).append(multiple.getName()).append(" #").append(index++).append(":\n");
                value.appendDescriptionAndState(builder, indent + "  ");
            }
        }
    }

    /**
     * Shows or hides every option and child options.
     */
    public void setVisible(boolean visible) {
        for (Option option : options.values()) {
            option.setVisible(visible);
        }
        for (ChildEntry entry : childEntries.values()) {
            entry.options.setVisible(visible);
        }
    }

    /**
     * Enables or disables every option, child options and multiple options; enabling re-applies dependencies.
     */
    public void setEnabled(boolean enabled) {
        for (Option option : options.values()) {
            option.setEnabled(enabled);
        }
        for (ChildEntry entry : childEntries.values()) {
            entry.options.setEnabled(enabled);
        }
        for (MultipleOptions multiple : multipleOptions.values()) {
            multiple.setEnabled(enabled);
        }
        if (enabled) {
            for (Option option : options.values()) {
                option.updateDependents();
            }
        }
    }

    public void setHorizontallyCompact(boolean horizontallyCompact) {
        this.horizontallyCompact = horizontallyCompact;
    }

    public void setVerticallyCompact(boolean verticallyCompact) {
        this.verticallyCompact = verticallyCompact;
    }

    public Icons getIcons() {
        return icons;
    }

    public void setIcons(Icons icons) {
        this.icons = icons;
    }

    /**
     * @return the dialog settings to use when these options are shown in a dialog, or null for the usual ones
     */
    public Dialogs.DialogOptions getDialogOptions() {
        return dialogOptions;
    }

    public void setDialogOptions(Dialogs.DialogOptions dialogOptions) {
        this.dialogOptions = dialogOptions;
    }

    // ---------------------------------------------------------------------------------------------
    // Values as XML

    /**
     * Writes the current values: an "option" element (attribute name, text the value) per option,
     * a "childOption" element per child options and a "multipleOptions" element holding one "value"
     * element per value.
     */
    public Element valuesToXML(String elementName) {
        Element root = new Element(elementName);
        for (Option option : options.values()) {
            if (option.shouldSaveValue()) {
                root.addContent(new Element("option").setAttribute("name", option.getName()).setText(option.getValueAsString()));
            }
        }
        for (ChildEntry entry : childEntries.values()) {
            root.addContent(entry.options.valuesToXML("childOption").setAttribute("name", entry.name));
        }
        for (MultipleOptions multiple : multipleOptions.values()) {
            Element multipleElement = new Element("multipleOptions").setAttribute("name", multiple.getName());
            for (Options value : multiple.values) {
                multipleElement.addContent(value.valuesToXML("value"));
            }
            root.addContent(multipleElement);
        }
        return root;
    }

    /**
     * Reads values written by {@link #valuesToXML(String)}. Names that no longer exist are skipped.
     */
    public void valuesFromXML(Element element) {
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            String name = child.getAttributeValue("name");
            if (name == null) {
                continue;
            }
            if (child.getName().equals("option")) {
                Option option = options.get(name);
                if (option != null && option.shouldSaveValue()) {
                    option.setValueFromString(child.getText());
                }
            } else if (child.getName().equals("childOption")) {
                ChildEntry entry = childEntries.get(name);
                if (entry != null) {
                    entry.options.valuesFromXML(child);
                }
            } else if (child.getName().equals("multipleOptions")) {
                MultipleOptions multiple = multipleOptions.get(name);
                if (multiple != null) {
                    multiple.valuesFromXML(child.getChildren("value"));
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Preferences

    /**
     * Stores the values whose preferences apply under this options' preference node.
     */
    public void savePreferences() {
        savePreferences(null);
    }

    /**
     * @param preferenceKey distinguishes several stored sets of the same options; may be null
     */
    public void savePreferences(String preferenceKey) {
        Preferences node = getPreferenceNode(preferenceKey);
        saveValuesTo(node);
        try {
            node.flush();
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }
    }

    private void saveValuesTo(Preferences node) {
        for (Option option : options.values()) {
            if (option.isRestorePreferenceApplies() && option.shouldSaveValue()) {
                String value = option.getValueAsString();
                if (value.length() <= Preferences.MAX_VALUE_LENGTH) {
                    node.put(option.getName(), value);
                }
            }
        }
        for (ChildEntry entry : childEntries.values()) {
            entry.options.saveValuesTo(node.node(nodeName("child." + entry.name)));
        }
        for (MultipleOptions multiple : multipleOptions.values()) {
            Preferences multipleNode = node.node(nodeName("multiple." + multiple.getName()));
            multipleNode.putInt("count", multiple.values.size());
            for (int i = 0; i < multiple.values.size(); i++) {
                multiple.values.get(i).saveValuesTo(multipleNode.node(Integer.toString(i)));
            }
        }
    }

    /**
     * Restores the values stored by {@link #savePreferences()}, with child options.
     */
    public void restorePreferences() {
        restorePreferences(null, true);
    }

    /**
     * @param preferenceKey       the key given to {@link #savePreferences(String)}; may be null
     * @param restoreChildOptions whether child options and multiple options are restored too
     */
    public void restorePreferences(String preferenceKey, boolean restoreChildOptions) {
        restoreValuesFrom(getPreferenceNode(preferenceKey), restoreChildOptions);
    }

    private void restoreValuesFrom(Preferences node, boolean restoreChildOptions) {
        for (Option option : options.values()) {
            if (option.isRestorePreferenceApplies() && option.shouldSaveValue()) {
                String value = node.get(option.getName(), null);
                if (value != null) {
                    try {
                        option.setValueFromString(value);
                    } catch (IllegalArgumentException e) {
                        // a stored value which no longer parses leaves the current value
                    }
                }
            }
        }
        if (!restoreChildOptions) {
            return;
        }
        try {
            for (ChildEntry entry : childEntries.values()) {
                String childNode = nodeName("child." + entry.name);
                if (node.nodeExists(childNode)) {
                    entry.options.restoreValuesFrom(node.node(childNode), true);
                }
            }
            for (MultipleOptions multiple : multipleOptions.values()) {
                String multipleNodeName = nodeName("multiple." + multiple.getName());
                if (!node.nodeExists(multipleNodeName)) {
                    continue;
                }
                Preferences multipleNode = node.node(multipleNodeName);
                int count = multipleNode.getInt("count", multiple.values.size());
                multiple.setValueCount(count);
                for (int i = 0; i < count; i++) {
                    multiple.values.get(i).restoreValuesFrom(multipleNode.node(Integer.toString(i)), true);
                }
            }
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }
    }

    private Preferences getPreferenceNode(String preferenceKey) {
        String className = sourceClass.getName();
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        String name = simpleName + (preferenceNameSuffix == null ? "" : "_" + preferenceNameSuffix) + (preferenceKey == null ? "" : "_" + preferenceKey);
        return Preferences.userNodeForPackage(sourceClass).node(nodeName(name));
    }

    private static String nodeName(String name) {
        String result = name.replace('/', '_');
        return result.length() > Preferences.MAX_NAME_LENGTH ? result.substring(0, Preferences.MAX_NAME_LENGTH) : result;
    }

    // ---------------------------------------------------------------------------------------------
    // Panels

    /**
     * @param inScrollPane whether a dialog showing these options should put their panel in a scroll
     *                     pane; false for options embedded in a viewer or another panel
     */
    public void setInScrollPane(boolean inScrollPane) {
        this.inScrollPane = inScrollPane;
    }

    public boolean isInScrollPane() {
        return inScrollPane;
    }

    /**
     * @return the panel showing the options that are not advanced, created once by {@link #createPanel()}
     */
    public JPanel getPanel() {
        if (panel == null) {
            panel = createPanel();
        }
        return panel;
    }

    /**
     * @return the panel showing the advanced options, or null if there are none; created once by {@link #createAdvancedPanel()}
     */
    public JPanel getAdvancedPanel() {
        if (!advancedPanelCreated) {
            advancedPanelCreated = true;
            advancedPanel = createAdvancedPanel();
        }
        return advancedPanel;
    }

    /**
     * Lays out the options, rows, child options, multiple options and custom components in the order they were added.
     */
    protected JPanel createPanel() {
        return buildPanel(false);
    }

    /**
     * Lays out the advanced options and the advanced panels of child options; null if there are none.
     */
    protected JPanel createAdvancedPanel() {
        return buildPanel(true);
    }

    private OptionsPanel newOptionsPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(false, true);
        optionsPanel.setHorizontallyCompact(horizontallyCompact);
        if (verticallyCompact) {
            optionsPanel.setVerticalSpacing(0, 0);
        }
        return optionsPanel;
    }

    private JPanel buildPanel(boolean advanced) {
        OptionsPanel optionsPanel = newOptionsPanel();
        Set<Option> embedded = getEmbeddedOptions();
        boolean any = false;
        for (Object item : layout) {
            if (item instanceof Option) {
                Option option = (Option) item;
                if (embedded.contains(option) || option.isAdvanced() != advanced) {
                    continue;
                }
                addOptionToPanel(optionsPanel, option);
                any = true;
            } else if (item instanceof Row) {
                if (addRowToPanel(optionsPanel, (Row) item, advanced, embedded)) {
                    any = true;
                }
            } else if (item instanceof ChildEntry) {
                if (pageChooser != null) {
                    continue;
                }
                ChildEntry entry = (ChildEntry) item;
                if (!entry.shownInPanel) {
                    continue;
                }
                JPanel childPanel = advanced ? entry.options.getAdvancedPanel() : entry.options.getPanel();
                if (childPanel != null) {
                    addGroup(optionsPanel, entry.label, childPanel);
                    any = true;
                }
            } else if (item instanceof MultipleOptions) {
                if (!advanced) {
                    optionsPanel.addSpanningComponent(((MultipleOptions) item).getComponent());
                    any = true;
                }
            } else if (item instanceof PageChooser) {
                if (!advanced) {
                    addPagesToPanel(optionsPanel, (PageChooser) item);
                    any = true;
                } else if (addAdvancedPagesToPanel(optionsPanel, (PageChooser) item)) {
                    any = true;
                }
            } else if (item instanceof JComponent) {
                if (!advanced) {
                    optionsPanel.addSpanningComponent((JComponent) item);
                    any = true;
                }
            }
        }
        if (advanced && !any) {
            return null;
        }
        return optionsPanel;
    }

    private static void addGroup(OptionsPanel optionsPanel, String label, JPanel content) {
        if (label != null && !label.isEmpty()) {
            optionsPanel.beginBorderedGroup(label, false);
            optionsPanel.addSpanningComponent(content);
            optionsPanel.endBorderedGroup();
        } else {
            optionsPanel.addSpanningComponent(content);
        }
    }

    /** Options shown inside a radio option's own component, next to or below its buttons. */
    private Set<Option> getEmbeddedOptions() {
        Set<Option> embedded = Collections.newSetFromMap(new IdentityHashMap<Option, Boolean>());
        for (Option option : options.values()) {
            if (option instanceof RadioOption && ((RadioOption) option).dependentPosition != null) {
                for (Object dependent : ((RadioOption<?>) option).dependents) {
                    embedded.add(((Option.Dependent) dependent).option);
                }
            }
        }
        return embedded;
    }

    private static void addOptionToPanel(OptionsPanel optionsPanel, Option option) {
        JComponent component = option.getLayoutComponent();
        String label = option.getDisplayedLabel();
        if (option.isSpanningComponent()) {
            optionsPanel.addSpanningComponent(component, option.isFillHorizontalSpace(), GridBagConstraints.WEST);
        } else if (label == null || label.isEmpty()) {
            optionsPanel.addComponent(component, option.isFillHorizontalSpace());
        } else {
            option.setLabelComponent(optionsPanel.addComponentWithLabel(label, component, option.isFillHorizontalSpace()));
        }
    }

    private boolean addRowToPanel(OptionsPanel optionsPanel, Row row, boolean advanced, Set<Option> embedded) {
        List<Option> shown = new ArrayList<Option>();
        for (Option option : row.options) {
            if (!embedded.contains(option) && option.isAdvanced() == advanced) {
                shown.add(option);
            }
        }
        if (shown.isEmpty()) {
            return false;
        }
        JPanel rowPanel = new JPanel(new GridBagLayout());
        rowPanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 5);
        boolean anyFills = false;
        for (Option option : shown) {
            String label = option.getDisplayedLabel();
            if (label != null && !label.isEmpty()) {
                JLabel labelComponent = new JLabel(label);
                c.weightx = 0;
                c.fill = GridBagConstraints.NONE;
                rowPanel.add(labelComponent, c);
                option.setLabelComponent(labelComponent);
            }
            boolean fills = row.fill || option.isFillHorizontalSpace();
            anyFills |= fills;
            c.weightx = fills ? 1 : 0;
            c.fill = fills ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
            rowPanel.add(option.getLayoutComponent(), c);
        }
        if (!anyFills) {
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            JPanel filler = new JPanel();
            filler.setOpaque(false);
            filler.setPreferredSize(new Dimension(0, 0));
            rowPanel.add(filler, c);
        }
        if (row.label == null) {
            optionsPanel.addSpanningComponent(rowPanel, true, GridBagConstraints.WEST);
        } else if (row.label.isEmpty()) {
            optionsPanel.addComponent(rowPanel, true);
        } else {
            optionsPanel.addComponentWithLabel(row.label, rowPanel, true);
        }
        return true;
    }

    private void addPagesToPanel(OptionsPanel optionsPanel, final PageChooser chooser) {
        final Option<OptionValue, ?> chooserOption = chooser.option;
        if (chooser.type == PageChooserType.TABBED_PANE) {
            final JTabbedPane tabs = new JTabbedPane();
            final List<String> keys = new ArrayList<String>();
            for (ChildEntry entry : childEntries.values()) {
                keys.add(entry.name);
                String title = entry.label == null || entry.label.isEmpty() ? entry.name : entry.label;
                tabs.addTab(title, null, entry.options.getPanel(), chooser.showDescriptions ? entry.description : null);
                tabs.setEnabledAt(keys.size() - 1, !chooser.disabledKeys.contains(entry.name));
            }
            int selected = keys.indexOf(chooserOption.getValueAsString());
            if (selected >= 0) {
                tabs.setSelectedIndex(selected);
            }
            tabs.addChangeListener(e -> {
                int index = tabs.getSelectedIndex();
                if (index >= 0 && !keys.get(index).equals(chooserOption.getValueAsString())) {
                    chooserOption.setValueFromString(keys.get(index));
                }
            });
            chooserOption.addChangeListener(() -> {
                int index = keys.indexOf(chooserOption.getValueAsString());
                if (index >= 0 && tabs.getSelectedIndex() != index) {
                    tabs.setSelectedIndex(index);
                }
            });
            optionsPanel.addSpanningComponent(tabs);
            return;
        }
        addOptionToPanel(optionsPanel, chooserOption);
        final JLabel descriptionLabel = new JLabel();
        if (chooser.showDescriptions) {
            optionsPanel.addSpanningComponent(descriptionLabel, false, GridBagConstraints.WEST);
        }
        final CardLayout cards = new CardLayout();
        final JPanel pages = new JPanel(cards);
        pages.setOpaque(false);
        for (ChildEntry entry : childEntries.values()) {
            pages.add(entry.options.getPanel(), entry.name);
        }
        Runnable showPage = () -> {
            String key = chooserOption.getValueAsString();
            cards.show(pages, key);
            ChildEntry entry = childEntries.get(key);
            descriptionLabel.setText(entry == null || entry.description == null ? "" : entry.description);
        };
        showPage.run();
        chooserOption.addChangeListener(showPage::run);
        optionsPanel.addSpanningComponent(pages);
    }

    /**
     * Shows the advanced panel of the chosen page, switching with the chooser.
     *
     * @return false if no page has advanced options
     */
    private boolean addAdvancedPagesToPanel(OptionsPanel optionsPanel, PageChooser chooser) {
        final Option<OptionValue, ?> chooserOption = chooser.option;
        final CardLayout cards = new CardLayout();
        final JPanel pages = new JPanel(cards);
        pages.setOpaque(false);
        boolean any = false;
        for (ChildEntry entry : childEntries.values()) {
            JPanel advancedPage = entry.options.getAdvancedPanel();
            if (advancedPage == null) {
                advancedPage = new JPanel();
                advancedPage.setOpaque(false);
            } else {
                any = true;
            }
            pages.add(advancedPage, entry.name);
        }
        if (!any) {
            return false;
        }
        cards.show(pages, chooserOption.getValueAsString());
        chooserOption.addChangeListener(() -> cards.show(pages, chooserOption.getValueAsString()));
        optionsPanel.addSpanningComponent(pages);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Layout records

    private static final class Row {
        final String label;
        final boolean fill;
        final List<Option> options = new ArrayList<Option>();

        Row(String label, boolean fill) {
            this.label = label;
            this.fill = fill;
        }
    }

    private static final class ChildEntry {
        final String name;
        final String label;
        final String description;
        final Options options;
        /** false when the child options are not shown in this options' panel (e.g. edited in their own dialog) */
        boolean shownInPanel = true;

        ChildEntry(String name, String label, String description, Options options) {
            this.name = name;
            this.label = label;
            this.description = description;
            this.options = options;
        }
    }

    private static final class PageChooser {
        final Option<OptionValue, ?> option;
        final PageChooserType type;
        final boolean showDescriptions;
        final List<String> disabledKeys;

        PageChooser(Option<OptionValue, ?> option, PageChooserType type, boolean showDescriptions, List<String> disabledKeys) {
            this.option = option;
            this.type = type;
            this.showDescriptions = showDescriptions;
            this.disabledKeys = disabledKeys;
        }
    }

    // =============================================================================================
    // Option values

    /**
     * One choice of a {@link ComboBoxOption} or {@link RadioOption}: a name that is stored, a label
     * that is shown and an optional description. Two values are equal when their names are.
     */
    public static class OptionValue implements XMLSerializable {
        private final String name;
        private final String label;
        private final String description;
        private boolean enabled;

        public OptionValue(String name, String label) {
            this(name, label, null, true);
        }

        public OptionValue(String name, String label, String description) {
            this(name, label, description, true);
        }

        /**
         * @param enabled false for a choice that is shown but cannot be chosen
         */
        public OptionValue(String name, String label, String description, boolean enabled) {
            this.name = name;
            this.label = label;
            this.description = description;
            this.enabled = enabled;
        }

        public OptionValue(Element element) throws XMLSerializationException {
            this.name = element.getChildText("name");
            this.label = element.getChildText("label");
            this.description = element.getChildText("description");
            String enabledText = element.getChildText("enabled");
            this.enabled = enabledText == null || Boolean.parseBoolean(enabledText);
        }

        public Element toXML() {
            Element element = new Element("OptionValue");
            element.addContent(new Element("name").setText(name));
            element.addContent(new Element("label").setText(label == null ? "" : label));
            if (description != null) {
                element.addContent(new Element("description").setText(description));
            }
            element.addContent(new Element("enabled").setText(Boolean.toString(enabled)));
            return element;
        }

        /**
         * Option values are rebuilt through the {@link #OptionValue(Element)} constructor instead.
         */
        public void fromXML(Element element) {
            throw new UnsupportedOperationException("OptionValues are restored through the Element constructor");
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * @param enabled false to show this choice without letting it be chosen
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * @return the name
         */
        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OptionValue && Objects.equals(name, ((OptionValue) o).name);
        }

        @Override
        public int hashCode() {
            return name == null ? 0 : name.hashCode();
        }
    }

    // =============================================================================================
    // Option

    /**
     * One named setting of type V shown with a component of type C. It keeps a default and a
     * current value, an enabled and a visible state, change listeners and options that depend on
     * its value. Subclasses say how a value is turned into a string and back, and how the component
     * is made and shows a value; they call {@link #valueChangedFromComponent(Object)} when the user
     * changes the component.
     */
    public abstract static class Option<V, C extends JComponent> implements XMLSerializable {

        static final class Dependent<V> {
            final V value;
            final Option option;
            final boolean enabledWhenMatches;

            Dependent(V value, Option option, boolean enabledWhenMatches) {
                this.value = value;
                this.option = option;
                this.enabledWhenMatches = enabledWhenMatches;
            }
        }

        /** A whole set of options enabled or disabled by this option's value, like {@link Dependent}. */
        static final class OptionsDependent<V> {
            final V value;
            final Options options;
            final boolean enabledWhenMatches;

            OptionsDependent(V value, Options options, boolean enabledWhenMatches) {
                this.value = value;
                this.options = options;
                this.enabledWhenMatches = enabledWhenMatches;
            }
        }

        private final String name;
        private String label;
        private V defaultValue;
        private V value;
        private boolean pending;
        private String pendingDefaultValue;
        private String pendingValue;
        private V disabledValue;
        private boolean hasDisabledValue;
        private String description;
        private String help;
        private boolean enabled = true;
        private boolean visible = true;
        private boolean advanced;
        private boolean restoreDefaultApplies = true;
        private boolean restorePreferenceApplies = true;
        private boolean fillHorizontalSpace;
        private boolean spanningComponent;
        private int preferredWidth = -1;
        private boolean proOnly;
        private final List<SimpleListener> changeListeners = new ArrayList<SimpleListener>();
        final List<Dependent<V>> dependents = new ArrayList<Dependent<V>>();
        final List<OptionsDependent<V>> optionsDependents = new ArrayList<OptionsDependent<V>>();
        private C component;
        private JComponent layoutComponent;
        private JLabel labelComponent;
        private boolean settingComponent;
        Options owner;

        protected Option(String name, String label, V defaultValue) {
            this.name = name;
            this.label = label;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * Reads what {@link #toXML()} wrote. The values are parsed with {@link #getValueFromString(String)}
         * when first used, so that a subclass can read its own fields first.
         */
        protected Option(Element element) throws XMLSerializationException {
            this.name = element.getChildText("name");
            if (name == null) {
                throw new XMLSerializationException("Option has no name");
            }
            this.label = element.getChildText("label");
            this.description = element.getChildText("description");
            this.help = element.getChildText("help");
            this.pending = true;
            this.pendingDefaultValue = element.getChildText("defaultValue");
            this.pendingValue = element.getChildText("value");
            this.enabled = readFlag(element, "enabled", true);
            this.visible = readFlag(element, "visible", true);
            this.advanced = readFlag(element, "advanced", false);
            this.restoreDefaultApplies = readFlag(element, "restoreDefaultApplies", true);
            this.restorePreferenceApplies = readFlag(element, "restorePreferenceApplies", true);
            this.fillHorizontalSpace = readFlag(element, "fillHorizontalSpace", false);
            this.spanningComponent = readFlag(element, "spanningComponent", false);
            String width = element.getChildText("preferredWidth");
            if (width != null) {
                preferredWidth = Integer.parseInt(width);
            }
        }

        private static boolean readFlag(Element element, String name, boolean defaultValue) {
            String text = element.getChildText(name);
            return text == null ? defaultValue : Boolean.parseBoolean(text);
        }

        private void ensureParsed() {
            if (pending) {
                pending = false;
                defaultValue = pendingDefaultValue == null ? null : getValueFromString(pendingDefaultValue);
                value = pendingValue == null ? defaultValue : getValueFromString(pendingValue);
            }
        }

        public Element toXML() {
            ensureParsed();
            Element element = new Element("Option");
            element.addContent(new Element("name").setText(name));
            if (label != null) {
                element.addContent(new Element("label").setText(label));
            }
            if (defaultValue != null) {
                element.addContent(new Element("defaultValue").setText(getValueAsString(defaultValue)));
            }
            if (value != null) {
                element.addContent(new Element("value").setText(getValueAsString(value)));
            }
            if (description != null) {
                element.addContent(new Element("description").setText(description));
            }
            if (help != null) {
                element.addContent(new Element("help").setText(help));
            }
            element.addContent(new Element("enabled").setText(Boolean.toString(enabled)));
            element.addContent(new Element("visible").setText(Boolean.toString(visible)));
            element.addContent(new Element("advanced").setText(Boolean.toString(advanced)));
            element.addContent(new Element("restoreDefaultApplies").setText(Boolean.toString(restoreDefaultApplies)));
            element.addContent(new Element("restorePreferenceApplies").setText(Boolean.toString(restorePreferenceApplies)));
            element.addContent(new Element("fillHorizontalSpace").setText(Boolean.toString(fillHorizontalSpace)));
            element.addContent(new Element("spanningComponent").setText(Boolean.toString(spanningComponent)));
            if (preferredWidth >= 0) {
                element.addContent(new Element("preferredWidth").setText(Integer.toString(preferredWidth)));
            }
            return element;
        }

        /**
         * Options are rebuilt through the Element constructor instead.
         */
        public void fromXML(Element element) {
            throw new UnsupportedOperationException("Options are restored through the Element constructor");
        }

        // ----- value conversion and component, provided by subclasses

        /**
         * Parses a string written by {@link #getValueAsString(Object)}.
         */
        public abstract V getValueFromString(String valueString);

        /**
         * Shows value on the component.
         */
        protected abstract void setValueOnComponent(C component, V value);

        /**
         * Makes the component; called once, when the component is first needed.
         */
        protected abstract C createComponent();

        /**
         * @return value as a string that {@link #getValueFromString(String)} reads back; "" for null
         */
        public String getValueAsString(V value) {
            return value == null ? "" : value.toString();
        }

        /**
         * Turns a value read from a string into one this option accepts.
         */
        protected V generateValidValue(V currentValue) {
            return currentValue;
        }

        /**
         * Enables or disables the component; a subclass whose component holds several parts can override this.
         */
        protected void handleSetEnabled(C component, boolean enabled) {
            component.setEnabled(enabled);
        }

        // ----- values

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
            if (labelComponent != null) {
                labelComponent.setText(label);
            }
        }

        /**
         * @return the text shown in front of the component; empty for none
         */
        public String getDisplayedLabel() {
            return label;
        }

        /**
         * @return the current value, or the disabled value while the option is disabled and one has been set
         */
        public V getValue() {
            ensureParsed();
            if (!enabled && hasDisabledValue) {
                return disabledValue;
            }
            return value;
        }

        /**
         * Sets the value, shows it on the component, updates dependent options and tells the change
         * listeners if the value changed.
         */
        public void setValue(V newValue) {
            ensureParsed();
            V old = getValue();
            value = newValue;
            refreshComponent();
            if (!Objects.equals(old, getValue())) {
                updateDependents();
                fireChangeListeners();
            }
        }

        public void setValueFromString(String valueString) {
            setValue(generateValidValue(getValueFromString(valueString)));
        }

        public String getValueAsString() {
            return getValueAsString(getValue());
        }

        public V getDefaultValue() {
            ensureParsed();
            return defaultValue;
        }

        public void setDefaultValue(V defaultValue) {
            ensureParsed();
            this.defaultValue = defaultValue;
        }

        /**
         * Sets the value reported by {@link #getValue()} (and shown) while this option is disabled.
         */
        public void setDisabledValue(V disabledValue) {
            V old = getValue();
            this.disabledValue = disabledValue;
            this.hasDisabledValue = true;
            refreshComponent();
            if (!Objects.equals(old, getValue())) {
                updateDependents();
                fireChangeListeners();
            }
        }

        public void restoreDefault() {
            setValue(getDefaultValue());
        }

        boolean isAtDefault() {
            ensureParsed();
            return Objects.equals(value, defaultValue);
        }

        /**
         * To be called by subclasses when the user changed the component; the component is not updated again.
         */
        protected void valueChangedFromComponent(V newValue) {
            if (settingComponent) {
                return;
            }
            settingComponent = true;
            try {
                setValue(newValue);
            } finally {
                settingComponent = false;
            }
        }

        /**
         * Shows the current value on the component, if it exists.
         */
        protected void refreshComponent() {
            if (component == null || settingComponent) {
                return;
            }
            settingComponent = true;
            try {
                setValueOnComponent(component, getValue());
            } finally {
                settingComponent = false;
            }
        }

        // ----- listeners and dependents

        public void addChangeListener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        public void removeChangeListener(SimpleListener listener) {
            changeListeners.remove(listener);
        }

        protected void fireChangeListeners() {
            for (SimpleListener listener : new ArrayList<SimpleListener>(changeListeners)) {
                listener.objectChanged();
            }
            if (owner != null) {
                owner.fireChangeListeners();
            }
        }

        /**
         * Makes dependent enabled only while this option is enabled and its value equals value
         * (enabledWhenMatches true) or differs from it (false).
         */
        void addDependentEntry(V value, Option dependent, boolean enabledWhenMatches) {
            dependents.add(new Dependent<V>(value, dependent, enabledWhenMatches));
            updateDependents();
        }

        void addDependentEntry(V value, Options dependent, boolean enabledWhenMatches) {
            optionsDependents.add(new OptionsDependent<V>(value, dependent, enabledWhenMatches));
            updateDependents();
        }

        void updateDependents() {
            Map<Option, Boolean> enabledStates = new IdentityHashMap<Option, Boolean>();
            Map<Option, Boolean> anyMatch = new IdentityHashMap<Option, Boolean>();
            V current = getValue();
            for (Dependent<V> dependent : dependents) {
                boolean matches = Objects.equals(current, dependent.value);
                if (dependent.enabledWhenMatches) {
                    anyMatch.put(dependent.option, Boolean.TRUE.equals(anyMatch.get(dependent.option)) || matches);
                } else if (matches) {
                    enabledStates.put(dependent.option, false);
                }
            }
            for (Dependent<V> dependent : dependents) {
                Option option = dependent.option;
                boolean enable = enabled && !Boolean.FALSE.equals(enabledStates.get(option))
                        && (!anyMatch.containsKey(option) || anyMatch.get(option));
                option.setEnabled(enable);
            }
            Map<Options, Boolean> optionsEnabledStates = new IdentityHashMap<Options, Boolean>();
            Map<Options, Boolean> optionsAnyMatch = new IdentityHashMap<Options, Boolean>();
            for (OptionsDependent<V> dependent : optionsDependents) {
                boolean matches = Objects.equals(current, dependent.value);
                if (dependent.enabledWhenMatches) {
                    optionsAnyMatch.put(dependent.options, Boolean.TRUE.equals(optionsAnyMatch.get(dependent.options)) || matches);
                } else if (matches) {
                    optionsEnabledStates.put(dependent.options, false);
                }
            }
            for (OptionsDependent<V> dependent : optionsDependents) {
                Options options = dependent.options;
                options.setEnabled(enabled && !Boolean.FALSE.equals(optionsEnabledStates.get(options))
                        && (!optionsAnyMatch.containsKey(options) || optionsAnyMatch.get(options)));
            }
        }

        // ----- state

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            V old = getValue();
            this.enabled = enabled;
            if (component != null) {
                handleSetEnabled(component, enabled);
            }
            if (labelComponent != null) {
                labelComponent.setEnabled(enabled);
            }
            if (hasDisabledValue) {
                refreshComponent();
            }
            updateDependents();
            if (!Objects.equals(old, getValue())) {
                fireChangeListeners();
            }
        }

        public boolean isVisible() {
            return visible;
        }

        /** Hides this option for good: same as {@code setVisible(false)}. */
        public void setHidden() {
            setVisible(false);
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            if (component != null) {
                component.setVisible(visible);
            }
            if (layoutComponent != null && layoutComponent != component) {
                layoutComponent.setVisible(visible);
            }
            if (labelComponent != null) {
                labelComponent.setVisible(visible);
            }
            JComponent shown = layoutComponent != null ? layoutComponent : component;
            if (shown != null && shown.getParent() != null) {
                shown.getParent().revalidate();
                shown.getParent().repaint();
            }
        }

        /**
         * @param proOnly true if this option belongs to features of the full version only
         */
        public void setProOnly(boolean proOnly) {
            this.proOnly = proOnly;
        }

        public boolean isProOnly() {
            return proOnly;
        }

        public boolean isAdvanced() {
            return advanced;
        }

        /**
         * @param advanced true to show this option in the advanced ("more options") panel
         */
        public void setAdvanced(boolean advanced) {
            this.advanced = advanced;
        }

        public String getDescription() {
            return description;
        }

        /**
         * @param description shown as the tooltip of the component and its label
         */
        public void setDescription(String description) {
            this.description = description;
            if (component != null) {
                component.setToolTipText(description);
            }
            if (labelComponent != null) {
                labelComponent.setToolTipText(description);
            }
        }

        public String getHelp() {
            return help;
        }

        /**
         * @param help text shown by a small help button next to the component
         */
        public void setHelp(String help) {
            this.help = help;
        }

        public boolean isRestoreDefaultApplies() {
            return restoreDefaultApplies;
        }

        /**
         * @param restoreDefaultApplies false to keep the value when the options are reset to defaults
         */
        public void setRestoreDefaultApplies(boolean restoreDefaultApplies) {
            this.restoreDefaultApplies = restoreDefaultApplies;
        }

        public boolean isRestorePreferenceApplies() {
            return restorePreferenceApplies;
        }

        /**
         * @param restorePreferenceApplies false to neither store this value in preferences nor restore it from them
         */
        public void setRestorePreferenceApplies(boolean restorePreferenceApplies) {
            this.restorePreferenceApplies = restorePreferenceApplies;
        }

        /**
         * @return whether the value is written by {@link Options#valuesToXML(String)} and to preferences
         */
        public boolean shouldSaveValue() {
            return true;
        }

        public boolean isFillHorizontalSpace() {
            return fillHorizontalSpace;
        }

        /**
         * @param fillHorizontalSpace true to stretch the component across the width available to it
         */
        public void setFillHorizontalSpace(boolean fillHorizontalSpace) {
            this.fillHorizontalSpace = fillHorizontalSpace;
        }

        public boolean isSpanningComponent() {
            return spanningComponent;
        }

        /**
         * @param spanningComponent true to show the component across the whole panel width, without a label
         */
        public void setSpanningComponent(boolean spanningComponent) {
            this.spanningComponent = spanningComponent;
        }

        /**
         * Makes the component wide enough to show a number of the given number of digits.
         */
        public void setPreferredWidthForNumberOfDigits(int digits) {
            setPreferredWidth(new javax.swing.JTextField(digits).getPreferredSize().width + 25);
        }

        /**
         * @return whether the component of this option has been made yet
         */
        public boolean hasComponentBeenCreated() {
            return component != null;
        }

        /**
         * Makes a set of child options enabled only while this option's value equals value.
         *
         * @param hideWhenNotMatching also hide the child options while the value differs
         */
        public void addChildOptionsDependent(final Options childOptions, final V value, boolean hideWhenNotMatching) {
            addDependentEntry(value, childOptions, true);
            if (hideWhenNotMatching) {
                SimpleListener visibility = new SimpleListener() {
                    public void objectChanged() {
                        childOptions.setVisible(Objects.equals(getValue(), value));
                    }
                };
                addChangeListener(visibility);
                visibility.objectChanged();
            }
        }

        /**
         * @param preferredWidth the width of the component in pixels
         */
        public void setPreferredWidth(int preferredWidth) {
            this.preferredWidth = preferredWidth;
            if (component != null) {
                applyPreferredWidth(component);
            }
        }

        private void applyPreferredWidth(JComponent c) {
            if (preferredWidth >= 0) {
                c.setPreferredSize(new Dimension(preferredWidth, c.getPreferredSize().height));
            }
        }

        // ----- components

        /**
         * @return the component, made by {@link #createComponent()} on first use and showing the current value
         */
        public C getComponent() {
            if (component == null) {
                C created = createComponent();
                component = created;
                refreshComponent();
                handleSetEnabled(created, enabled);
                created.setVisible(visible);
                if (description != null) {
                    created.setToolTipText(description);
                }
                applyPreferredWidth(created);
            }
            return component;
        }

        /**
         * Extra components shown right after the component (such as units); none by default.
         */
        List<JComponent> getTrailingComponents() {
            return Collections.emptyList();
        }

        /**
         * The component as placed in a panel: wrapped with trailing components and a help button when there are any.
         */
        JComponent getLayoutComponent() {
            if (layoutComponent == null) {
                C c = getComponent();
                List<JComponent> extras = new ArrayList<JComponent>(getTrailingComponents());
                if (help != null) {
                    JButton helpButton = new JButton("?");
                    helpButton.setMargin(new Insets(0, 4, 0, 4));
                    helpButton.setToolTipText("Help for " + label);
                    helpButton.addActionListener(e -> Dialogs.showMessageDialog(help, label == null ? name : label, helpButton, Dialogs.DialogIcon.INFORMATION));
                    extras.add(helpButton);
                }
                int alignment = getLayoutAlignment();
                layoutComponent = extras.isEmpty() && alignment == FlowLayout.LEFT ? c : wrap(c, extras, alignment);
            }
            return layoutComponent;
        }

        /**
         * Where the component sits in its cell, as a {@link FlowLayout} alignment; LEFT by default.
         */
        int getLayoutAlignment() {
            return FlowLayout.LEFT;
        }

        JComponent wrap(JComponent c, List<JComponent> extras, int alignment) {
            JPanel wrapper = new JPanel(new FlowLayout(alignment, 4, 0));
            wrapper.setOpaque(false);
            wrapper.add(c);
            for (JComponent extra : extras) {
                wrapper.add(extra);
            }
            wrapper.setVisible(visible);
            return wrapper;
        }

        void setLabelComponent(JLabel labelComponent) {
            this.labelComponent = labelComponent;
            labelComponent.setVisible(visible);
            labelComponent.setEnabled(enabled);
            if (description != null) {
                labelComponent.setToolTipText(description);
            }
        }

        @Override
        public String toString() {
            return name + "=" + getValueAsString();
        }
    }

    // =============================================================================================
    // Option types

    /** A check box; its label is the text of the check box. */
    public static class BooleanOption extends Option<Boolean, JCheckBox> {

        protected BooleanOption(String name, String label, Boolean defaultValue) {
            super(name, label, defaultValue);
        }

        protected BooleanOption(Element element) throws XMLSerializationException {
            super(element);
        }

        @Override
        public Boolean getValueFromString(String valueString) {
            return Boolean.valueOf(valueString.trim());
        }

        /**
         * @return "": the label is shown on the check box itself
         */
        @Override
        public String getDisplayedLabel() {
            return "";
        }

        @Override
        protected void setValueOnComponent(JCheckBox component, Boolean value) {
            component.setSelected(value != null && value);
        }

        @Override
        protected JCheckBox createComponent() {
            final JCheckBox checkBox = new JCheckBox(getLabel());
            checkBox.setOpaque(false);
            checkBox.addItemListener(e -> valueChangedFromComponent(checkBox.isSelected()));
            return checkBox;
        }

        /**
         * @param enabledWhenSelected true to enable dependent while this box is ticked, false while it is not
         */
        public void addDependent(Option dependent, boolean enabledWhenSelected) {
            addDependentEntry(Boolean.TRUE, dependent, enabledWhenSelected);
        }

        /**
         * Like {@link #addDependent(Option, boolean)}; with hideWhenDisabled true the dependent is also
         * shown only while this box is in the state that enables it.
         */
        public void addDependent(final Option dependent, final boolean enabledWhenSelected, boolean hideWhenDisabled) {
            addDependent(dependent, enabledWhenSelected);
            if (hideWhenDisabled) {
                SimpleListener visibility = () -> dependent.setVisible(Boolean.valueOf(enabledWhenSelected).equals(getValue()));
                addChangeListener(visibility);
                visibility.objectChanged();
            }
        }
    }

    /** A whole number in a spinner, kept between a minimum and a maximum. */
    public static class IntegerOption extends Option<Integer, JSpinner> {
        private int minimum;
        private int maximum;
        private String units;
        private int increment = 1;
        private JSpinner spinner;

        protected IntegerOption(String name, String label, Integer defaultValue) {
            this(name, label, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        protected IntegerOption(String name, String label, Integer defaultValue, int minimum, int maximum) {
            super(name, label, defaultValue);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        protected IntegerOption(Element element) throws XMLSerializationException {
            super(element);
            minimum = Integer.parseInt(element.getChildText("minimum"));
            maximum = Integer.parseInt(element.getChildText("maximum"));
            units = element.getChildText("units");
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("minimum").setText(Integer.toString(minimum)));
            element.addContent(new Element("maximum").setText(Integer.toString(maximum)));
            if (units != null) {
                element.addContent(new Element("units").setText(units));
            }
            return element;
        }

        @Override
        public Integer getValueFromString(String valueString) {
            return Integer.valueOf(valueString.trim());
        }

        @Override
        protected Integer generateValidValue(Integer currentValue) {
            if (currentValue == null) {
                return null;
            }
            return Math.max(minimum, Math.min(maximum, currentValue));
        }

        public int getMinimum() {
            return minimum;
        }

        /**
         * @param minimum the new lowest value; a value below it is not changed (it is raised only when next set)
         */
        public void setMinimum(int minimum) {
            this.minimum = minimum;
            if (spinner != null) {
                ((SpinnerNumberModel) spinner.getModel()).setMinimum(Integer.valueOf(minimum));
            }
        }

        public int getMaximum() {
            return maximum;
        }

        /**
         * @param units text shown after the spinner, e.g. "bp"
         */
        public void setUnits(String units) {
            this.units = units;
        }

        public String getUnits() {
            return units;
        }

        /**
         * @param increment the step of the spinner's arrows
         */
        public void setIncrement(int increment) {
            this.increment = increment;
            if (spinner != null) {
                ((SpinnerNumberModel) spinner.getModel()).setStepSize(increment);
            }
        }

        @Override
        List<JComponent> getTrailingComponents() {
            return units == null ? Collections.<JComponent>emptyList() : Collections.<JComponent>singletonList(new JLabel(units));
        }

        @Override
        protected void setValueOnComponent(JSpinner component, Integer value) {
            if (value != null) {
                component.setValue(generateValidValue(value));
            }
        }

        @Override
        protected JSpinner createComponent() {
            Integer start = getValue() == null ? Integer.valueOf(Math.max(minimum, Math.min(maximum, 0))) : generateValidValue(getValue());
            final JSpinner spinner = new JSpinner(new SpinnerNumberModel(start, Integer.valueOf(minimum), Integer.valueOf(maximum), Integer.valueOf(increment)));
            spinner.addChangeListener(e -> valueChangedFromComponent(((Number) spinner.getValue()).intValue()));
            this.spinner = spinner;
            return spinner;
        }
    }

    /** A decimal number in a spinner, kept between a minimum and a maximum. */
    public static class DoubleOption extends Option<Double, JSpinner> {
        private double minimum;
        private double maximum;
        private String units;

        private Double increment;
        private JSpinner doubleSpinner;

        /**
         * @param increment the step of the spinner's arrows; by default 0.01 for ranges up to 10, else 0.1
         */
        public void setIncrement(double increment) {
            this.increment = increment;
            if (doubleSpinner != null) {
                ((SpinnerNumberModel) doubleSpinner.getModel()).setStepSize(increment);
            }
        }

        protected DoubleOption(String name, String label, Double defaultValue) {
            this(name, label, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
        }

        protected DoubleOption(String name, String label, Double defaultValue, Double minimum, Double maximum) {
            super(name, label, defaultValue);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        protected DoubleOption(Element element) throws XMLSerializationException {
            super(element);
            minimum = Double.parseDouble(element.getChildText("minimum"));
            maximum = Double.parseDouble(element.getChildText("maximum"));
            units = element.getChildText("units");
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("minimum").setText(Double.toString(minimum)));
            element.addContent(new Element("maximum").setText(Double.toString(maximum)));
            if (units != null) {
                element.addContent(new Element("units").setText(units));
            }
            return element;
        }

        @Override
        public Double getValueFromString(String valueString) {
            return Double.valueOf(valueString.trim());
        }

        @Override
        protected Double generateValidValue(Double currentValue) {
            if (currentValue == null) {
                return null;
            }
            return Math.max(minimum, Math.min(maximum, currentValue));
        }

        public double getMinimum() {
            return minimum;
        }

        public double getMaximum() {
            return maximum;
        }

        /**
         * @param units text shown after the spinner, e.g. "%"
         */
        public void setUnits(String units) {
            this.units = units;
        }

        public String getUnits() {
            return units;
        }

        @Override
        List<JComponent> getTrailingComponents() {
            return units == null ? Collections.<JComponent>emptyList() : Collections.<JComponent>singletonList(new JLabel(units));
        }

        @Override
        protected void setValueOnComponent(JSpinner component, Double value) {
            if (value != null) {
                component.setValue(generateValidValue(value));
            }
        }

        @Override
        protected JSpinner createComponent() {
            Double start = getValue() == null ? Double.valueOf(Math.max(minimum, Math.min(maximum, 0))) : generateValidValue(getValue());
            double step = increment != null ? increment : maximum - minimum <= 10 ? 0.01 : 0.1;
            final JSpinner spinner = new JSpinner(new SpinnerNumberModel(start, Double.valueOf(minimum), Double.valueOf(maximum), Double.valueOf(step)));
            doubleSpinner = spinner;
            spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.0#########"));
            spinner.addChangeListener(e -> valueChangedFromComponent(((Number) spinner.getValue()).doubleValue()));
            return spinner;
        }
    }

    /** A single line text field. */
    public static class StringOption extends Option<String, JTextField> {
        private String noValueDescription;
        private int numberOfColumns = 15;
        private JTextField textField;

        protected StringOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
        }

        /**
         * @param noValueDescription text shown greyed out while the field is empty
         */
        protected StringOption(String name, String label, String defaultValue, String noValueDescription) {
            super(name, label, defaultValue);
            this.noValueDescription = noValueDescription;
        }

        protected StringOption(Element element) throws XMLSerializationException {
            super(element);
            noValueDescription = element.getChildText("noValueDescription");
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            if (noValueDescription != null) {
                element.addContent(new Element("noValueDescription").setText(noValueDescription));
            }
            return element;
        }

        @Override
        public String getValueFromString(String valueString) {
            return valueString;
        }

        public void setNoValueDescription(String noValueDescription) {
            this.noValueDescription = noValueDescription;
        }

        /**
         * @param numberOfColumns width of the text field in characters
         */
        public void setNumberOfColumns(int numberOfColumns) {
            this.numberOfColumns = numberOfColumns;
            if (textField != null) {
                textField.setColumns(numberOfColumns);
                textField.revalidate();
            }
        }

        @Override
        protected void setValueOnComponent(JTextField component, String value) {
            component.setText(value == null ? "" : value);
        }

        @Override
        protected JTextField createComponent() {
            JTextField field = new JTextField(numberOfColumns) {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if (noValueDescription != null && getText().isEmpty() && !hasFocus()) {
                        Insets insets = getInsets();
                        g.setColor(Color.GRAY);
                        g.drawString(noValueDescription, insets.left + 2, insets.top + g.getFontMetrics().getAscent());
                    }
                }
            };
            listenToText(field, this);
            textField = field;
            return field;
        }
    }

    /** A combo box of suggested strings whose text can also be typed freely; the value is the text. */
    public static class EditableComboBoxOption extends Option<String, JComboBox> {
        private final List<String> selectableValues = new ArrayList<String>();
        private JComboBox comboBox;
        private boolean settingItems;

        protected EditableComboBoxOption(String name, String label, String defaultValue, String... selectableValues) {
            super(name, label, defaultValue);
            this.selectableValues.addAll(Arrays.asList(selectableValues));
        }

        protected EditableComboBoxOption(Element element) throws XMLSerializationException {
            super(element);
        }

        @Override
        public String getValueFromString(String valueString) {
            return valueString;
        }

        /** @return the values offered in the drop-down list */
        public List<String> getSelectableValues() {
            return Collections.unmodifiableList(selectableValues);
        }

        /**
         * Replaces the values offered in the drop-down list; the current text is kept.
         */
        public void setSelectableValues(String... values) {
            selectableValues.clear();
            selectableValues.addAll(Arrays.asList(values));
            if (comboBox != null) {
                fillItems(comboBox);
            }
        }

        /**
         * Replaces the values offered in the drop-down list; the current text is kept.
         */
        public void setSelectableValues(List<String> values) {
            setSelectableValues(values.toArray(new String[0]));
        }

        @SuppressWarnings("unchecked")
        private void fillItems(JComboBox combo) {
            String current = getValue();
            settingItems = true;
            try {
                combo.removeAllItems();
                for (String value : selectableValues) {
                    combo.addItem(value);
                }
                combo.setSelectedItem(current);
            } finally {
                settingItems = false;
            }
        }

        @Override
        protected void setValueOnComponent(JComboBox component, String value) {
            settingItems = true;
            try {
                component.setSelectedItem(value == null ? "" : value);
            } finally {
                settingItems = false;
            }
        }

        /** The most rows the drop-down list shows before it scrolls; 0 for Swing's default. */
        private int maximumRowCount;

        public void setMaximumRowCount(int maximumRowCount) {
            this.maximumRowCount = maximumRowCount;
            if (comboBox != null) {
                comboBox.setMaximumRowCount(maximumRowCount);
            }
        }

        @Override
        protected JComboBox createComponent() {
            final JComboBox combo = new JComboBox();
            if (maximumRowCount > 0) combo.setMaximumRowCount(maximumRowCount);
            combo.setEditable(true);
            comboBox = combo;
            fillItems(combo);
            combo.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (!settingItems) {
                        Object item = combo.getSelectedItem();
                        valueChangedFromComponent(item == null ? "" : item.toString());
                    }
                }
            });
            java.awt.Component editor = combo.getEditor().getEditorComponent();
            if (editor instanceof JTextComponent) {
                final JTextComponent text = (JTextComponent) editor;
                text.getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) {
                        changed();
                    }

                    public void removeUpdate(DocumentEvent e) {
                        changed();
                    }

                    public void changedUpdate(DocumentEvent e) {
                        changed();
                    }

                    private void changed() {
                        if (!settingItems) {
                            valueChangedFromComponent(text.getText());
                        }
                    }
                });
            }
            return combo;
        }
    }

    private static void listenToText(final JTextComponent text, final Option<String, ?> option) {
        text.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                option.valueChangedFromComponent(text.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                option.valueChangedFromComponent(text.getText());
            }

            public void changedUpdate(DocumentEvent e) {
                option.valueChangedFromComponent(text.getText());
            }
        });
    }

    /** A text area of several lines inside a scroll pane. */
    public static class MultipleLineStringOption extends Option<String, JScrollPane> {
        private final int numberOfLines;
        private final boolean lineWrap;
        private boolean fixedWidthFont = true;
        private JTextArea textArea;

        protected MultipleLineStringOption(String name, String label, String defaultValue, int numberOfLines, boolean lineWrap) {
            super(name, label, defaultValue);
            this.numberOfLines = numberOfLines;
            this.lineWrap = lineWrap;
        }

        protected MultipleLineStringOption(Element element) throws XMLSerializationException {
            super(element);
            numberOfLines = Integer.parseInt(element.getChildText("numberOfLines"));
            lineWrap = Boolean.parseBoolean(element.getChildText("lineWrap"));
            fixedWidthFont = Boolean.parseBoolean(element.getChildText("fixedWidthFont"));
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("numberOfLines").setText(Integer.toString(numberOfLines)));
            element.addContent(new Element("lineWrap").setText(Boolean.toString(lineWrap)));
            element.addContent(new Element("fixedWidthFont").setText(Boolean.toString(fixedWidthFont)));
            return element;
        }

        @Override
        public String getValueFromString(String valueString) {
            return valueString;
        }

        /**
         * @param fixedWidthFont true to show the text in a monospaced font
         */
        public void setFixedWidthFont(boolean fixedWidthFont) {
            this.fixedWidthFont = fixedWidthFont;
            if (textArea != null) {
                applyFont();
            }
        }

        private void applyFont() {
            Font font = textArea.getFont();
            textArea.setFont(new Font(fixedWidthFont ? Font.MONOSPACED : Font.SANS_SERIF, font.getStyle(), font.getSize()));
        }

        @Override
        protected void setValueOnComponent(JScrollPane component, String value) {
            textArea.setText(value == null ? "" : value);
        }

        @Override
        protected void handleSetEnabled(JScrollPane component, boolean enabled) {
            component.setEnabled(enabled);
            textArea.setEnabled(enabled);
        }

        @Override
        protected JScrollPane createComponent() {
            textArea = new JTextArea(numberOfLines, 30);
            textArea.setLineWrap(lineWrap);
            textArea.setWrapStyleWord(lineWrap);
            applyFont();
            listenToText(textArea, this);
            return new JScrollPane(textArea);
        }
    }

    /**
     * A choice from a drop down list of {@link OptionValue}s. The value is stored as the name of the chosen value.
     */
    public static class ComboBoxOption<T extends OptionValue> extends Option<T, JComboBox> {
        private List<T> possibleValues;

        private T prototypeDisplayValue;

        /**
         * @param prototypeDisplayValue the value whose label sets the width of the combo box
         */
        @SuppressWarnings("unchecked")
        public void setPrototypeDisplayValue(T prototypeDisplayValue) {
            this.prototypeDisplayValue = prototypeDisplayValue;
            JComboBox combo = peekComponent();
            if (combo != null) {
                combo.setPrototypeDisplayValue(prototypeDisplayValue);
            }
        }

        protected ComboBoxOption(String name, String label, List<? extends T> possibleValues, T defaultValue) {
            super(name, label, defaultValue);
            this.possibleValues = new ArrayList<T>(possibleValues);
        }

        protected ComboBoxOption(String name, String label, T[] possibleValues, T defaultValue) {
            this(name, label, Arrays.asList(possibleValues), defaultValue);
        }

        @SuppressWarnings("unchecked")
        protected ComboBoxOption(Element element) throws XMLSerializationException {
            super(element);
            possibleValues = readPossibleValues(element);
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(possibleValuesToXML(possibleValues));
            return element;
        }

        private boolean acceptsUnknownPossibleValues;

        /**
         * @param accepts true so that a value string naming none of the choices (e.g. from saved settings)
         *                is kept as a new value of that name instead of falling back to the default
         */
        public void setAcceptsUnknownPossibleValues(boolean accepts) {
            this.acceptsUnknownPossibleValues = accepts;
        }

        /**
         * @return the value whose name is valueString; if there is none, a new value of that name when
         *         unknown values are accepted, else the default value
         */
        @Override
        @SuppressWarnings("unchecked")
        public T getValueFromString(String valueString) {
            T found = findByName(possibleValues, valueString);
            if (found == null && acceptsUnknownPossibleValues && valueString != null && !valueString.isEmpty()) {
                return (T) new OptionValue(valueString, valueString);
            }
            return found != null ? found : getDefaultValue();
        }

        @Override
        public String getValueAsString(T value) {
            return value == null ? "" : value.getName();
        }

        public List<T> getPossibleOptionValues() {
            return Collections.unmodifiableList(possibleValues);
        }

        /**
         * Replaces the choices. If the current value is not among them it becomes the default value
         * when that is among them, otherwise the first choice.
         */
        @SuppressWarnings("unchecked")
        public void setPossibleValues(List<? extends T> possibleValues) {
            this.possibleValues = new ArrayList<T>(possibleValues);
            JComboBox combo = peekComponent();
            if (combo != null) {
                fillModel(combo);
            }
            T current = getValue();
            T matching = current == null ? null : findByName(this.possibleValues, current.getName());
            if (matching == null) {
                T defaultValue = getDefaultValue();
                matching = defaultValue == null ? null : findByName(this.possibleValues, defaultValue.getName());
                if (matching == null && !this.possibleValues.isEmpty()) {
                    matching = this.possibleValues.get(0);
                }
            }
            setValue(matching);
            refreshComponent();
        }

        /**
         * @param enabledWhenSelected true to enable dependent while value is chosen, false while it is not
         */
        public void addDependent(T value, Option dependent, boolean enabledWhenSelected) {
            addDependentEntry(value, dependent, enabledWhenSelected);
        }

        private JComboBox peekComponent() {
            return componentCreated ? getComponent() : null;
        }

        private boolean componentCreated;

        @SuppressWarnings("unchecked")
        private void fillModel(JComboBox combo) {
            settingModel = true;
            try {
                combo.removeAllItems();
                for (T value : possibleValues) {
                    combo.addItem(value);
                }
            } finally {
                settingModel = false;
            }
        }

        private boolean settingModel;

        @Override
        protected void setValueOnComponent(JComboBox component, T value) {
            settingModel = true;
            try {
                component.setSelectedItem(value);
            } finally {
                settingModel = false;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected JComboBox createComponent() {
            final JComboBox combo = new JComboBox();
            componentCreated = true;
            fillModel(combo);
            if (prototypeDisplayValue != null) combo.setPrototypeDisplayValue(prototypeDisplayValue);
            combo.setRenderer(new OptionValueRenderer());
            combo.addActionListener(e -> {
                if (settingModel) {
                    return;
                }
                T selected = (T) combo.getSelectedItem();
                if (selected != null && !selected.isEnabled()) {
                    refreshComponent();
                    return;
                }
                valueChangedFromComponent(selected);
            });
            return combo;
        }
    }

    private static <T extends OptionValue> T findByName(List<T> values, String name) {
        for (T value : values) {
            if (Objects.equals(value.getName(), name)) {
                return value;
            }
        }
        return null;
    }

    private static Element possibleValuesToXML(List<? extends OptionValue> values) {
        Element element = new Element("possibleValues");
        for (OptionValue value : values) {
            element.addContent(XMLSerializer.classToXML("value", value));
        }
        return element;
    }

    @SuppressWarnings("unchecked")
    private static <T extends OptionValue> List<T> readPossibleValues(Element element) throws XMLSerializationException {
        List<T> values = new ArrayList<T>();
        Element possible = element.getChild("possibleValues");
        if (possible != null) {
            for (Object o : possible.getChildren("value")) {
                values.add((T) XMLSerializer.classFromXML((Element) o, OptionValue.class));
            }
        }
        return values;
    }

    /** Shows the label of an {@link OptionValue}, greyed out when it cannot be chosen. */
    private static class OptionValueRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof OptionValue) {
                OptionValue optionValue = (OptionValue) value;
                setText(optionValue.getLabel());
                setToolTipText(optionValue.getDescription());
                if (!optionValue.isEnabled()) {
                    setForeground(Color.GRAY);
                }
            }
            return c;
        }
    }

    /**
     * A choice from a group of radio buttons, one per {@link OptionValue}. Options which depend on a
     * value can be shown next to or below its button, see {@link #setDependentPosition(DependentPosition)}.
     */
    public static class RadioOption<T extends OptionValue> extends Option<T, JPanel> {

        /** Where the options depending on a value are shown relative to the value's button. */
        public enum DependentPosition {
            RIGHT, BELOW
        }

        private final List<T> possibleValues;
        private final Alignment alignment;
        DependentPosition dependentPosition;
        private final List<JRadioButton> radioButtons = new ArrayList<JRadioButton>();

        protected RadioOption(String name, String label, List<? extends T> possibleValues, T defaultValue, Alignment alignment) {
            super(name, label, defaultValue);
            this.possibleValues = new ArrayList<T>(possibleValues);
            this.alignment = alignment;
        }

        protected RadioOption(String name, String label, T[] possibleValues, T defaultValue, Alignment alignment) {
            this(name, label, Arrays.asList(possibleValues), defaultValue, alignment);
        }

        protected RadioOption(Element element) throws XMLSerializationException {
            super(element);
            possibleValues = readPossibleValues(element);
            alignment = Alignment.valueOf(element.getChildText("alignment"));
            String position = element.getChildText("dependentPosition");
            dependentPosition = position == null ? null : DependentPosition.valueOf(position);
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(possibleValuesToXML(possibleValues));
            element.addContent(new Element("alignment").setText(alignment.name()));
            if (dependentPosition != null) {
                element.addContent(new Element("dependentPosition").setText(dependentPosition.name()));
            }
            return element;
        }

        @Override
        public T getValueFromString(String valueString) {
            T found = findByName(possibleValues, valueString);
            return found != null ? found : getDefaultValue();
        }

        @Override
        public String getValueAsString(T value) {
            return value == null ? "" : value.getName();
        }

        public List<T> getPossibleOptionValues() {
            return Collections.unmodifiableList(possibleValues);
        }

        /**
         * @param enabledWhenSelected true to enable dependent while value is chosen, false while it is not
         */
        public void addDependent(T value, Option dependent, boolean enabledWhenSelected) {
            addDependentEntry(value, dependent, enabledWhenSelected);
        }

        /**
         * Like {@link #addDependent(OptionValue, Option, boolean)} for a whole set of options.
         */
        public void addDependent(T value, Options dependent, boolean enabledWhenSelected) {
            addDependentEntry(value, dependent, enabledWhenSelected);
        }

        /**
         * Shows the options depending on each value next to (RIGHT) or below (BELOW) that value's button.
         */
        public void setDependentPosition(DependentPosition dependentPosition) {
            this.dependentPosition = dependentPosition;
        }

        /**
         * @return the buttons, one per possible value in order
         */
        public List<JRadioButton> getRadioButtons() {
            getComponent();
            return Collections.unmodifiableList(radioButtons);
        }

        @Override
        protected void setValueOnComponent(JPanel component, T value) {
            for (int i = 0; i < possibleValues.size(); i++) {
                radioButtons.get(i).setSelected(possibleValues.get(i).equals(value));
            }
        }

        @Override
        protected void handleSetEnabled(JPanel component, boolean enabled) {
            component.setEnabled(enabled);
            for (int i = 0; i < radioButtons.size(); i++) {
                radioButtons.get(i).setEnabled(enabled && possibleValues.get(i).isEnabled());
            }
        }

        @Override
        protected JPanel createComponent() {
            JPanel radioPanel = new JPanel(new GridBagLayout());
            radioPanel.setOpaque(false);
            ButtonGroup group = new ButtonGroup();
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            int x = 0;
            int y = 0;
            for (final T value : possibleValues) {
                JRadioButton button = new JRadioButton(value.getLabel());
                button.setOpaque(false);
                button.setToolTipText(value.getDescription());
                group.add(button);
                radioButtons.add(button);
                button.addActionListener(e -> valueChangedFromComponent(value));
                c.gridx = x;
                c.gridy = y;
                c.gridwidth = 1;
                c.insets = new Insets(0, 0, 0, 5);
                radioPanel.add(button, c);
                List<Option> embedded = new ArrayList<Option>();
                if (dependentPosition != null) {
                    for (Dependent<T> dependent : dependents) {
                        if (value.equals(dependent.value) && !embedded.contains(dependent.option)) {
                            embedded.add(dependent.option);
                        }
                    }
                }
                int dependentX = x + 1;
                int dependentY = y;
                if (dependentPosition == DependentPosition.BELOW && alignment == Alignment.VERTICAL_ALIGN) {
                    dependentX = x;
                }
                for (Option dependent : embedded) {
                    if (dependentPosition == DependentPosition.BELOW && alignment == Alignment.VERTICAL_ALIGN) {
                        dependentY++;
                        c.insets = new Insets(0, 22, 0, 5);
                    } else {
                        c.insets = new Insets(0, 0, 0, 5);
                    }
                    c.gridx = dependentX;
                    c.gridy = dependentY;
                    String dependentLabel = dependent.getDisplayedLabel();
                    JComponent dependentComponent = dependent.getLayoutComponent();
                    if (dependentLabel != null && !dependentLabel.isEmpty()) {
                        JPanel labelled = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
                        labelled.setOpaque(false);
                        JLabel labelComponent = new JLabel(dependentLabel);
                        labelled.add(labelComponent);
                        labelled.add(dependentComponent);
                        dependent.setLabelComponent(labelComponent);
                        dependentComponent = labelled;
                    }
                    radioPanel.add(dependentComponent, c);
                    if (!(dependentPosition == DependentPosition.BELOW && alignment == Alignment.VERTICAL_ALIGN)) {
                        dependentX++;
                    }
                }
                if (alignment == Alignment.VERTICAL_ALIGN) {
                    y = dependentY + 1;
                } else {
                    x = dependentX;
                }
            }
            return radioPanel;
        }
    }

    /** A heading with a line above it (see {@link #addDivider(String)}); a class of its own so that it survives XML. */
    public static class DividerOption extends LabelOption {
        public DividerOption(String name, String label) {
            super(name, label);
        }

        public DividerOption(Element element) throws XMLSerializationException {
            super(element);
        }

        @Override
        protected JLabel createComponent() {
            JLabel component = super.createComponent();
            component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY), BorderFactory.createEmptyBorder(4, 0, 0, 0)));
            return component;
        }
    }

    /** A line of text, optionally with an icon. Its value is the text shown; it is not saved. */
    public static class LabelOption extends Option<String, JLabel> {
        private Icon icon;

        public LabelOption(String name, String label) {
            super(name, label, label);
            setSpanningComponent(true);
        }

        protected LabelOption(Element element) throws XMLSerializationException {
            super(element);
        }

        @Override
        public String getValueFromString(String valueString) {
            return valueString;
        }

        @Override
        public String getDisplayedLabel() {
            return "";
        }

        @Override
        public boolean shouldSaveValue() {
            return false;
        }

        public void setIcon(Icon icon) {
            this.icon = icon;
            if (icon != null || peekLabel() != null) {
                getComponent().setIcon(icon);
            }
        }

        private JLabel peekLabel() {
            return labelCreated ? getComponent() : null;
        }

        private boolean labelCreated;

        @Override
        protected void setValueOnComponent(JLabel component, String value) {
            component.setText(value);
        }

        @Override
        protected JLabel createComponent() {
            labelCreated = true;
            JLabel labelComponent = new JLabel(getValue());
            labelComponent.setIcon(icon);
            return labelComponent;
        }
    }

    /** A push button; its value is the button text and is not saved. */
    public static class ButtonOption extends Option<String, JButton> {
        private final Icon icon;
        private final int alignment;
        private final List<ActionListener> actionListeners = new ArrayList<ActionListener>();
        private JButton button;

        public ButtonOption(String name, String label, String buttonText) {
            this(name, label, buttonText, null, FlowLayout.LEFT);
        }

        /**
         * @param alignment where the button sits in its cell: {@link FlowLayout#LEFT}, {@link FlowLayout#CENTER} or {@link FlowLayout#RIGHT}
         */
        public ButtonOption(String name, String label, String buttonText, Icon icon, int alignment) {
            super(name, label, buttonText);
            this.icon = icon;
            this.alignment = alignment;
            setRestoreDefaultApplies(false);
            setRestorePreferenceApplies(false);
        }

        protected ButtonOption(Element element) throws XMLSerializationException {
            super(element);
            icon = null;
            String alignmentText = element.getChildText("alignment");
            alignment = alignmentText == null ? FlowLayout.LEFT : Integer.parseInt(alignmentText);
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("alignment").setText(Integer.toString(alignment)));
            return element;
        }

        @Override
        public String getValueFromString(String valueString) {
            return valueString;
        }

        @Override
        public boolean shouldSaveValue() {
            return false;
        }

        /**
         * The listener is called when the button is pressed.
         */
        public void addActionListener(ActionListener listener) {
            actionListeners.add(listener);
            if (button != null) {
                button.addActionListener(listener);
            }
        }

        public void removeActionListener(ActionListener listener) {
            actionListeners.remove(listener);
            if (button != null) {
                button.removeActionListener(listener);
            }
        }

        /**
         * Pressing the button shows the given child options (which belong to the options holding
         * this button) in a dialog with the given title.
         */
        public void addDependentChildOptions(final Options childOptions, final String title) {
            addActionListener(new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    Dialogs.showOptionsDialog(childOptions, title, false, button);
                }
            });
        }

        @Override
        int getLayoutAlignment() {
            return alignment;
        }

        @Override
        protected void setValueOnComponent(JButton component, String value) {
            component.setText(value);
        }

        @Override
        protected JButton createComponent() {
            button = new JButton(getValue(), icon);
            for (ActionListener listener : actionListeners) {
                button.addActionListener(listener);
            }
            return button;
        }
    }

    /** A file or folder path typed in a text field or chosen with a Browse button. */
    public static class FileSelectionOption extends Option<String, JPanel> {
        private static final String MULTIPLE_SEPARATOR = "; ";
        private int selectionType = JFileChooser.FILES_ONLY;
        private boolean allowMultipleSelection;
        private String buttonText = "Browse...";
        private final List<String> presetValues = new ArrayList<String>();
        private JTextField textField;

        protected FileSelectionOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
        }

        protected FileSelectionOption(String name, String label, String defaultValue, String[] presetValues, String buttonText) {
            super(name, label, defaultValue);
            this.presetValues.addAll(Arrays.asList(presetValues));
            this.buttonText = buttonText;
        }

        protected FileSelectionOption(Element element) throws XMLSerializationException {
            super(element);
            String type = element.getChildText("selectionType");
            if (type != null) {
                selectionType = Integer.parseInt(type);
            }
            allowMultipleSelection = Boolean.parseBoolean(element.getChildText("allowMultipleSelection"));
            String button = element.getChildText("buttonText");
            if (button != null) {
                buttonText = button;
            }
            for (Object preset : element.getChildren("presetValue")) {
                presetValues.add(((Element) preset).getText());
            }
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("selectionType").setText(Integer.toString(selectionType)));
            element.addContent(new Element("allowMultipleSelection").setText(Boolean.toString(allowMultipleSelection)));
            element.addContent(new Element("buttonText").setText(buttonText));
            for (String preset : presetValues) {
                element.addContent(new Element("presetValue").setText(preset));
            }
            return element;
        }

        /**
         * @param allowMultipleSelection true to let the chooser pick several files; the value then holds their paths joined by "; "
         */
        public void setAllowMultipleSelection(boolean allowMultipleSelection) {
            this.allowMultipleSelection = allowMultipleSelection;
        }

        @Override
        public String getValueFromString(String valueString) {
            return valueString;
        }

        /**
         * @param selectionType {@link JFileChooser#FILES_ONLY}, {@link JFileChooser#DIRECTORIES_ONLY} or {@link JFileChooser#FILES_AND_DIRECTORIES}
         */
        public void setSelectionType(int selectionType) {
            this.selectionType = selectionType;
        }

        @Override
        protected void setValueOnComponent(JPanel component, String value) {
            textField.setText(value == null ? "" : value);
        }

        @Override
        protected void handleSetEnabled(JPanel component, boolean enabled) {
            for (Component child : component.getComponents()) {
                child.setEnabled(enabled);
            }
        }

        @Override
        protected JPanel createComponent() {
            JPanel filePanel = new JPanel(new BorderLayout(5, 0));
            filePanel.setOpaque(false);
            JComponent field;
            if (presetValues.isEmpty()) {
                textField = new JTextField(25);
                field = textField;
            } else {
                JComboBox<String> presets = new JComboBox<String>(presetValues.toArray(new String[0]));
                presets.setEditable(true);
                textField = (JTextField) presets.getEditor().getEditorComponent();
                field = presets;
            }
            listenToText(textField, this);
            JButton browse = new JButton(buttonText);
            browse.addActionListener(e -> {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileSelectionMode(selectionType);
                chooser.setMultiSelectionEnabled(allowMultipleSelection);
                String current = textField.getText();
                if (!current.isEmpty() && !current.contains(MULTIPLE_SEPARATOR)) {
                    chooser.setSelectedFile(new File(current));
                }
                if (chooser.showOpenDialog(filePanel) == JFileChooser.APPROVE_OPTION) {
                    if (allowMultipleSelection) {
                        List<String> paths = new ArrayList<String>();
                        for (File file : chooser.getSelectedFiles()) {
                            paths.add(file.getAbsolutePath());
                        }
                        setValue(String.join(MULTIPLE_SEPARATOR, paths));
                    } else {
                        setValue(chooser.getSelectedFile().getAbsolutePath());
                    }
                }
            });
            filePanel.add(field, BorderLayout.CENTER);
            filePanel.add(browse, BorderLayout.EAST);
            return filePanel;
        }
    }

    /** Location of an outside program: a file selection that remembers the program's file name. */
    public static class ExecutableFileSelectionOption extends FileSelectionOption {
        private final String executableName;

        protected ExecutableFileSelectionOption(String name, String label, String executableName, String defaultValue) {
            super(name, label, defaultValue);
            this.executableName = executableName;
        }

        protected ExecutableFileSelectionOption(Element element) throws XMLSerializationException {
            super(element);
            executableName = element.getChildText("executableName");
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("executableName").setText(executableName == null ? "" : executableName));
            return element;
        }

        /** @return the program's file name, e.g. "muscle" or "clustalw2.exe" */
        public String getExecutableName() {
            return executableName;
        }
    }

    /** A date chosen in a spinner; stored as milliseconds since 1970. */
    public static class DateOption extends Option<Date, JSpinner> {

        protected DateOption(String name, String label, Date defaultValue) {
            super(name, label, defaultValue);
        }

        protected DateOption(Element element) throws XMLSerializationException {
            super(element);
        }

        @Override
        public Date getValueFromString(String valueString) {
            return new Date(Long.parseLong(valueString.trim()));
        }

        @Override
        public String getValueAsString(Date value) {
            return value == null ? "" : Long.toString(value.getTime());
        }

        @Override
        protected void setValueOnComponent(JSpinner component, Date value) {
            if (value != null) {
                component.setValue(value);
            }
        }

        @Override
        protected JSpinner createComponent() {
            final JSpinner spinner = new JSpinner(new SpinnerDateModel());
            spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd"));
            spinner.addChangeListener(e -> valueChangedFromComponent((Date) spinner.getValue()));
            return spinner;
        }
    }

    /** A database folder chosen from a drop down list of the folders of the writable databases. */
    private static class ServiceOption extends Option<WritableDatabaseService, JComponent> {
        private final Predicate<WritableDatabaseService> rootFilter;
        private final boolean allowNoSelection;
        private final boolean rootsSelectable;
        private final boolean includeReadOnly;
        private final String noSelectionText;
        private final List<WritableDatabaseService> excludedServices;
        private JComboBox combo;
        private final List<WritableDatabaseService> entries = new ArrayList<WritableDatabaseService>();
        private boolean settingModel;

        ServiceOption(String name, String label, WritableDatabaseService defaultValue, Predicate<WritableDatabaseService> rootFilter, boolean allowNoSelection,
                      boolean rootsSelectable, boolean includeReadOnly, String noSelectionText, List<? extends WritableDatabaseService> excludedServices) {
            super(name, label, defaultValue);
            this.rootFilter = rootFilter;
            this.allowNoSelection = allowNoSelection;
            this.rootsSelectable = rootsSelectable;
            this.includeReadOnly = includeReadOnly;
            this.noSelectionText = noSelectionText;
            this.excludedServices = excludedServices == null ? Collections.<WritableDatabaseService>emptyList() : new ArrayList<WritableDatabaseService>(excludedServices);
        }

        ServiceOption(Element element) throws XMLSerializationException {
            super(element);
            rootFilter = null;
            allowNoSelection = Boolean.parseBoolean(element.getChildText("allowNoSelection"));
            rootsSelectable = Boolean.parseBoolean(element.getChildText("rootsSelectable"));
            includeReadOnly = Boolean.parseBoolean(element.getChildText("includeReadOnly"));
            noSelectionText = element.getChildText("noSelectionText");
            excludedServices = Collections.emptyList();
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("allowNoSelection").setText(Boolean.toString(allowNoSelection)));
            element.addContent(new Element("rootsSelectable").setText(Boolean.toString(rootsSelectable)));
            element.addContent(new Element("includeReadOnly").setText(Boolean.toString(includeReadOnly)));
            if (noSelectionText != null) {
                element.addContent(new Element("noSelectionText").setText(noSelectionText));
            }
            return element;
        }

        /**
         * @return the writable database with the unique ID valueString, or null
         */
        @Override
        public WritableDatabaseService getValueFromString(String valueString) {
            if (valueString == null || valueString.isEmpty()) {
                return null;
            }
            GeneiousService service = PluginUtilities.getGeneiousService(valueString);
            return service instanceof WritableDatabaseService ? (WritableDatabaseService) service : null;
        }

        @Override
        public String getValueAsString(WritableDatabaseService value) {
            return value == null ? "" : value.getUniqueID();
        }

        private void collect(WritableDatabaseService service, int depth, boolean selectable, List<Object[]> rows) {
            if (excludedServices.contains(service) || (!includeReadOnly && service.isReadOnly())) {
                return;
            }
            rows.add(new Object[]{service, depth, selectable});
            for (GeneiousService child : service.getChildServices()) {
                if (child instanceof WritableDatabaseService) {
                    collect((WritableDatabaseService) child, depth + 1, true, rows);
                }
            }
        }

        @Override
        protected void setValueOnComponent(JComponent component, WritableDatabaseService value) {
            int index = entries.indexOf(value);
            settingModel = true;
            try {
                combo.setSelectedIndex(index >= 0 ? index : (allowNoSelection ? 0 : -1));
            } finally {
                settingModel = false;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected JComponent createComponent() {
            List<Object[]> rows = new ArrayList<Object[]>();
            for (WritableDatabaseService root : PluginUtilities.getWritableDatabaseServiceRoots()) {
                if (rootFilter == null || rootFilter.test(root)) {
                    collect(root, 0, rootsSelectable, rows);
                }
            }
            final List<String> labels = new ArrayList<String>();
            final List<Boolean> selectable = new ArrayList<Boolean>();
            if (allowNoSelection) {
                entries.add(null);
                labels.add(noSelectionText == null ? "(None)" : noSelectionText);
                selectable.add(true);
            }
            for (Object[] row : rows) {
                WritableDatabaseService service = (WritableDatabaseService) row[0];
                StringBuilder indent = new StringBuilder();
                for (int i = 0; i < (Integer) row[1]; i++) {
                    indent.append("    ");
                }
                entries.add(service);
                labels.add(indent + service.getName());
                selectable.add((Boolean) row[2]);
            }
            combo = new JComboBox();
            for (int i = 0; i < entries.size(); i++) {
                combo.addItem(i);
            }
            combo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof Integer) {
                        int i = (Integer) value;
                        setText(labels.get(i));
                        if (!selectable.get(i)) {
                            setForeground(Color.GRAY);
                        }
                    }
                    return c;
                }
            });
            combo.addActionListener(e -> {
                if (settingModel) {
                    return;
                }
                int index = combo.getSelectedIndex();
                if (index < 0) {
                    return;
                }
                if (!selectable.get(index)) {
                    refreshComponent();
                    return;
                }
                valueChangedFromComponent(entries.get(index));
            });
            return combo;
        }
    }

    // =============================================================================================
    // Dialog from a worker thread

    /**
     * Shows options in a dialog on behalf of work running off the event dispatch thread, such as an
     * import, and waits for the user's answer. A subclass shows the dialog in {@link #showDialog(JComponent)}.
     */
    public abstract static class OptionsDialog {

        /**
         * Called on the event dispatch thread.
         *
         * @param owner the component that owns the dialog, may be null
         * @return true if the user accepted the options
         */
        protected abstract boolean showDialog(JComponent owner);

        /**
         * @param progress the progress of the work that asks; nothing is shown once it is canceled
         * @return true if the user accepted the options, false if declined or the work was canceled
         */
        public boolean run(ProgressListener progress) {
            if (progress.isCanceled()) {
                return false;
            }
            return ThreadUtilities.invokeNowOrWait(new Callable<Boolean>() {
                public Boolean call() {
                    return showDialog(null);
                }
            });
        }
    }

    // =============================================================================================
    // Multiple options

    /**
     * A list of option sets, each a copy of a master {@link Options}, shown one under the other
     * with buttons for adding and removing sets.
     */
    public static class MultipleOptions {
        private final String name;
        private final Options masterOptions;
        private final boolean allowZeroValues;
        private final List<Options> values = new ArrayList<Options>();
        private final List<SimpleListener> changeListeners = new ArrayList<SimpleListener>();
        private final SimpleListener valueListener = this::fireChangeListeners;
        private Options owner;
        private boolean enabled = true;
        private JPanel component;
        private JPanel rowsPanel;

        MultipleOptions(String name, Options masterOptions, boolean allowZeroValues) {
            this.name = name;
            this.masterOptions = masterOptions;
            this.allowZeroValues = allowZeroValues;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the options which every value is copied from
         */
        public Options getMasterOptions() {
            return masterOptions;
        }

        /**
         * @return a copy of the list of values
         */
        public List<Options> getValues() {
            return new ArrayList<Options>(values);
        }

        /**
         * Adds a copy of the master options at the end.
         *
         * @param restoreDefaults true to give the copy default values, false to keep the master's current values
         * @return the new value
         */
        public Options addValue(boolean restoreDefaults) {
            Options value;
            try {
                value = XMLSerializer.clone(masterOptions);
            } catch (XMLSerializationException e) {
                throw new RuntimeException("Could not copy options " + masterOptions.getClass().getName(), e);
            }
            if (restoreDefaults) {
                value.restoreDefaults();
            }
            addValueInternal(value);
            rebuildComponent();
            fireChangeListeners();
            return value;
        }

        void addValueInternal(Options value) {
            value.parent = owner;
            value.addChangeListener(valueListener);
            if (!enabled) {
                value.setEnabled(false);
            }
            values.add(value);
        }

        public void removeValue(Options value) {
            if (values.remove(value)) {
                value.removeChangeListener(valueListener);
                value.parent = null;
                rebuildComponent();
                fireChangeListeners();
            }
        }

        void setValueCount(int count) {
            while (values.size() > count) {
                removeValue(values.get(values.size() - 1));
            }
            while (values.size() < count) {
                addValue(false);
            }
        }

        void valuesFromXML(List<?> valueElements) {
            setValueCount(valueElements.size());
            for (int i = 0; i < valueElements.size(); i++) {
                values.get(i).valuesFromXML((Element) valueElements.get(i));
            }
        }

        void restoreDefaults() {
            setValueCount(allowZeroValues ? 0 : 1);
            for (Options value : values) {
                value.restoreDefaults();
            }
        }

        boolean canRestoreDefaults() {
            if (values.size() != (allowZeroValues ? 0 : 1)) {
                return true;
            }
            for (Options value : values) {
                if (value.canRestoreDefaults()) {
                    return true;
                }
            }
            return false;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            for (Options value : values) {
                value.setEnabled(enabled);
            }
            rebuildComponent();
        }

        /**
         * The listener is told when a value is added or removed, or a value's options change.
         */
        public void addChangeListener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        public void removeChangeListener(SimpleListener listener) {
            changeListeners.remove(listener);
        }

        private void fireChangeListeners() {
            for (SimpleListener listener : new ArrayList<SimpleListener>(changeListeners)) {
                listener.objectChanged();
            }
        }

        /**
         * @return the panel showing every value with buttons for adding and removing values
         */
        public JPanel getComponent() {
            if (component == null) {
                component = new JPanel(new BorderLayout());
                component.setOpaque(false);
                rowsPanel = new JPanel();
                rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
                rowsPanel.setOpaque(false);
                component.add(rowsPanel, BorderLayout.CENTER);
                rebuildComponent();
            }
            return component;
        }

        private void rebuildComponent() {
            if (rowsPanel == null) {
                return;
            }
            rowsPanel.removeAll();
            for (final Options value : values) {
                JPanel row = new JPanel(new BorderLayout(5, 0));
                row.setOpaque(false);
                row.add(value.getPanel(), BorderLayout.CENTER);
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
                buttons.setOpaque(false);
                JButton add = new JButton("+");
                add.setToolTipText("Add another");
                add.setEnabled(enabled);
                add.addActionListener(e -> addValue(true));
                JButton remove = new JButton("-");
                remove.setToolTipText("Remove this one");
                remove.setEnabled(enabled && (allowZeroValues || values.size() > 1));
                remove.addActionListener(e -> removeValue(value));
                buttons.add(add);
                buttons.add(remove);
                row.add(buttons, BorderLayout.EAST);
                row.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
                rowsPanel.add(row);
            }
            if (values.isEmpty()) {
                JButton add = new JButton("Add");
                add.setEnabled(enabled);
                add.addActionListener(e -> addValue(true));
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                row.setOpaque(false);
                row.add(add);
                rowsPanel.add(row);
            }
            rowsPanel.revalidate();
            rowsPanel.repaint();
        }
    }

    /**
     * Help for these options as a whole, shown from the options panel.
     *
     * @return html help text, or null if there is none (the default)
     */
    public String getOptionsHelp() {
        return null;
    }
}
