/*
 * Builds the editor page for the wrapper plugin's command line, its list of option definitions and
 * its environment variables and search-path folders, all read from and written back to the shared
 * WrapperPluginData. Three change paths keep the data current: the command-line Options listener,
 * the environment Options listener, and definitionsChanged, which the list buttons call after
 * editing the Swing list model. Each path writes to pluginData first and then calls
 * fireChangeEvent. The list model is the working copy of the definitions, and the data always
 * receives a fresh list built from it.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.virion.jam.util.SimpleListener;

/**
 * Third wizard page: the command line, the options the plugin offers (each defined with
 * {@link OptionCreationOptions}) and the environment the program runs in. Every change is written
 * straight into the shared plugin data.
 */
class WrapperPluginEditorPage3 extends PluginEditorPage {
    /**
     * Keys of the two string fields in each environment-variable row, shared by the row template,
     * the loading loop and readVariables.
     */
    private static final String VARIABLE_NAME = "name";
    private static final String VARIABLE_VALUE = "value";

    private final WrapperPluginData pluginData;
    private final Options commandLineOptions;
    private final Options.StringOption commandLineOption;
    private final Options environmentOptions;
    private final Options.MultipleOptions variablesOption;
    private final Options.StringOption pathSubdirectoriesOption;
    /**
     * Working copy of the option definitions in display order; definitionsChanged copies it into
     * pluginData after every add, edit, remove or move.
     */
    private final DefaultListModel definitionsModel = new DefaultListModel();
    private final JList definitionsList = new JList(definitionsModel);
    private final JPanel panel = new JPanel(new BorderLayout(0, 5));

    WrapperPluginEditorPage3(final WrapperPluginData pluginData) {
        this.pluginData = pluginData;

        commandLineOptions = new Options(getClass());
        commandLineOption = commandLineOptions.addStringOption("commandLine", "Command line:", pluginData.getCommandLine());
        commandLineOption.setFillHorizontalSpace(true);
        commandLineOption.setDescription("<html>The arguments passed to the program. Put " + CommandLineTemplate.OTHER_OPTIONS_TOKEN
                + " where the options below go and " + CommandLineTemplate.INPUT_FILES_TOKEN + " where the input file names go.<br>"
                + "[pluginPath] is the folder of the bundled files. A command line starting with '" + CommandLineTemplate.JAVA_PREFIX.trim()
                + "' runs Java instead of the bundled program.</html>");
        // Every edit of the command line is written into the data at once, so validate and later
        // pages always see the current text.
        commandLineOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                pluginData.setCommandLine(commandLineOption.getValue());
                fireChangeEvent();
            }
        });

        // The list starts with the definitions already stored, in their stored order.
        for (OptionFlags definition : pluginData.getOptionDefinitions()) {
            definitionsModel.addElement(definition);
        }
        definitionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        definitionsList.setVisibleRowCount(8);
        // Label definitions show only "Label: " and their label; any other shows its label, switch
        // and type name, e.g. "Gap penalty  (-g, Integer)".
        definitionsList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                OptionFlags definition = (OptionFlags) value;
                String text = definition instanceof OptionFlags.LabelOptionDefinition ? "Label: " + definition.getLabel()
                        : definition.getLabel() + "  (" + definition.getCommandLineSwitch() + ", " + definition.getTypeName() + ")";
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });

        environmentOptions = new Options(getClass());
        Options variableTemplate = new Options(getClass());
        variableTemplate.beginAlignHorizontally();
        variableTemplate.addStringOption(VARIABLE_NAME, "Variable:", "");
        variableTemplate.addStringOption(VARIABLE_VALUE, "Value:", "");
        // Each row also carries a platform choice stored under the key "platforms", which
        // readVariables and the loading loop use.
        PlatformOptionValue.createOption(variableTemplate, PlatformOptionValue.ALL_PLATFORMS);
        variableTemplate.endAlignHorizontally();
        variablesOption = environmentOptions.addMultipleOptions("environmentVariables", variableTemplate, true);
        List<WrapperPluginData.EnvironmentVariable> variables = pluginData.getEnvironmentVariables();
        // The multiple-options value may start with fewer rows than there are stored variables, so
        // a row is added whenever index i has none yet; with three variables and one initial row,
        // rows are added for i = 1 and 2.
        for (int i = 0; i < variables.size(); i++) {
            if (variablesOption.getValues().size() < i + 1) {
                variablesOption.addValue(false);
            }
            Options row = variablesOption.getValues().get(i);
            WrapperPluginData.EnvironmentVariable variable = variables.get(i);
            row.setStringValue(VARIABLE_NAME, variable.name);
            row.setStringValue(VARIABLE_VALUE, variable.value);
            // A variable set for Windows, MacOS and Linux is shown as null, the all-platforms
            // choice; any other set is shown as its own platforms.
            row.setValue("platforms", PlatformOptionValue.fromPlatforms(
                    variable.platforms.containsAll(Arrays.asList(Utils.Platform.Windows, Utils.Platform.MacOS, Utils.Platform.Linux)) ? null : variable.platforms));
        }
        // The folders are shown as one ';'-joined string and split again by the environment
        // listener below.
        pathSubdirectoriesOption = environmentOptions.addStringOption("pathSubdirectories", "Bundled folders added to the search path:",
                String.join(";", pluginData.getPathSubdirectories()));
        pathSubdirectoriesOption.setDescription("Folders inside the plugin folder, separated by ';'");
        // Rebuilds the variables and folders from the whole form on any change. For "bin; lib;;"
        // the split gives "bin", " lib", and the trims give the folders "bin" and "lib"; blank
        // pieces are dropped.
        environmentOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                pluginData.setEnvironmentVariables(readVariables());
                List<String> subdirectories = new ArrayList<String>();
                for (String subdirectory : pathSubdirectoriesOption.getValue().split(";")) {
                    if (!subdirectory.trim().isEmpty()) {
                        subdirectories.add(subdirectory.trim());
                    }
                }
                pluginData.setPathSubdirectories(subdirectories);
                fireChangeEvent();
            }
        });

        // Command line at the top, option definitions filling the middle, environment at the
        // bottom.
        panel.add(commandLineOptions.getPanel(), BorderLayout.NORTH);
        panel.add(createDefinitionsPanel(), BorderLayout.CENTER);
        JPanel environmentPanel = new JPanel(new BorderLayout());
        environmentPanel.setBorder(BorderFactory.createTitledBorder("Environment"));
        environmentPanel.add(environmentOptions.getPanel(), BorderLayout.CENTER);
        panel.add(environmentPanel, BorderLayout.SOUTH);
    }

    /**
     * Rows whose trimmed name is empty are skipped, so a blank row added in the form never reaches
     * the data.
     */
    private List<WrapperPluginData.EnvironmentVariable> readVariables() {
        List<WrapperPluginData.EnvironmentVariable> variables = new ArrayList<WrapperPluginData.EnvironmentVariable>();
        for (Options row : variablesOption.getValues()) {
            String name = row.getValueAsString(VARIABLE_NAME).trim();
            if (name.isEmpty()) {
                continue;
            }
            // A null platform list means all platforms and is stored as every Utils.Platform
            // value, the reverse of the mapping made while loading.
            List<Utils.Platform> platforms = ((PlatformOptionValue) row.getValue("platforms")).getPlatforms();
            variables.add(new WrapperPluginData.EnvironmentVariable(name, row.getValueAsString(VARIABLE_VALUE),
                    platforms == null ? Arrays.asList(Utils.Platform.values()) : platforms));
        }
        return variables;
    }

    private JComponent createDefinitionsPanel() {
        JPanel definitionsPanel = new JPanel(new BorderLayout());
        definitionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
        definitionsPanel.add(new JScrollPane(definitionsList), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton add = new JButton("Add...");
        JButton edit = new JButton("Edit...");
        JButton remove = new JButton("Remove");
        JButton up = new JButton("Move Up");
        JButton down = new JButton("Move Down");
        for (JButton button : Arrays.asList(add, edit, remove, up, down)) {
            buttons.add(button);
        }
        definitionsPanel.add(buttons, BorderLayout.SOUTH);

        add.addActionListener(e -> {
            // The dialog gets whether the plugin takes both alphabets and the switches of all
            // current definitions, because none is excluded.
            OptionCreationOptions creationOptions = new OptionCreationOptions(isAvailableForBothAlphabets(), getSwitchesExcept(null));
            if (Dialogs.showOptionsDialog(creationOptions, "Add Option", false, panel)) {
                definitionsModel.addElement(creationOptions.toSingleOption());
                // The new definition is appended and selected, so Edit or Move act on it next.
                definitionsList.setSelectedIndex(definitionsModel.size() - 1);
                definitionsChanged();
            }
        });
        edit.addActionListener(e -> editSelected());
        // A double click edits the selected row, the same as the Edit button.
        definitionsList.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editSelected();
                }
            }
        });
        // Does nothing when no row is selected.
        remove.addActionListener(e -> {
            int index = definitionsList.getSelectedIndex();
            if (index >= 0) {
                definitionsModel.remove(index);
                definitionsChanged();
            }
        });
        up.addActionListener(e -> move(-1));
        down.addActionListener(e -> move(1));
        return definitionsPanel;
    }

    /**
     * Replaces the selected definition in place when the dialog is confirmed; cancelling leaves
     * the list and data unchanged.
     */
    private void editSelected() {
        int index = definitionsList.getSelectedIndex();
        if (index < 0) {
            return;
        }
        OptionFlags definition = (OptionFlags) definitionsModel.get(index);
        // The definition's own switch is left out of the set, so keeping its switch unchanged is
        // not counted as a clash with itself.
        OptionCreationOptions creationOptions = new OptionCreationOptions(definition, isAvailableForBothAlphabets(), getSwitchesExcept(definition));
        if (Dialogs.showOptionsDialog(creationOptions, "Edit Option", false, panel)) {
            definitionsModel.set(index, creationOptions.toSingleOption());
            definitionsChanged();
        }
    }

    /**
     * Moves the selected definition by offset, -1 up or 1 down; moves past either end are ignored.
     * From index 2 with offset -1 the item is removed and reinserted at 1, then reselected.
     */
    private void move(int offset) {
        int index = definitionsList.getSelectedIndex();
        int newIndex = index + offset;
        if (index < 0 || newIndex < 0 || newIndex >= definitionsModel.size()) {
            return;
        }
        Object definition = definitionsModel.remove(index);
        definitionsModel.add(newIndex, definition);
        definitionsList.setSelectedIndex(newIndex);
        definitionsChanged();
    }

    /**
     * Options can be limited to one alphabet only when the plugin takes both.
     */
    private boolean isAvailableForBothAlphabets() {
        return pluginData.acceptsNucleotides() && pluginData.acceptsProteins();
    }

    /**
     * Collects the switches of every definition except excluded, compared by identity; a null
     * argument returns all of them. The LinkedHashSet keeps list order and merges duplicate
     * switches.
     */
    private Set<String> getSwitchesExcept(OptionFlags excluded) {
        Set<String> switches = new LinkedHashSet<String>();
        for (int i = 0; i < definitionsModel.size(); i++) {
            OptionFlags definition = (OptionFlags) definitionsModel.get(i);
            if (definition != excluded) {
                switches.add(definition.getCommandLineSwitch());
            }
        }
        return switches;
    }

    /**
     * Pushes the list model, in order, into the data as a new list and notifies listeners.
     */
    private void definitionsChanged() {
        List<OptionFlags> definitions = new ArrayList<OptionFlags>();
        for (int i = 0; i < definitionsModel.size(); i++) {
            definitions.add((OptionFlags) definitionsModel.get(i));
        }
        pluginData.setOptionDefinitions(definitions);
        fireChangeEvent();
    }

    @Override
    public JComponent getComponent2() {
        return panel;
    }

    @Override
    public String validate() {
        // Only the command line is checked: one that is empty after trimming blocks the page with
        // a message, and null means the page is valid.
        if (pluginData.getCommandLine().trim().isEmpty()) {
            return "The command line can't be empty";
        }
        return null;
    }
}
