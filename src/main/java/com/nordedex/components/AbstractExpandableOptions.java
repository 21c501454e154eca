package com.nordedex.components;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * A panel made of named sections, each holding one component, that can be expanded (shown) or
 * collapsed. Subclasses decide how the sections and their controls are laid out. Which sections
 * are expanded can be saved to and restored from the user preferences.
 */
public abstract class AbstractExpandableOptions extends JPanel {

    /**
     * One section: its name, the title and icon shown for it, and (once added) its component.
     */
    public static class Section extends JPanel {
        private final String sectionName;
        private final String title;
        private final Icon icon;
        private JComponent component;
        private boolean expanded;

        public Section(String name, String title, Icon icon) {
            super(new BorderLayout());
            this.sectionName = name;
            this.title = title;
            this.icon = icon;
            setOpaque(false);
        }

        public String getSectionName() {
            return sectionName;
        }

        public String getTitle() {
            return title;
        }

        public Icon getIcon() {
            return icon;
        }

        public JComponent getComponent() {
            return component;
        }

        public boolean isExpanded() {
            return expanded;
        }

        void setContent(JComponent component, boolean showHeading) {
            this.component = component;
            removeAll();
            if (showHeading) {
                add(new JLabel(title, icon, JLabel.LEADING), BorderLayout.NORTH);
            }
            add(component, BorderLayout.CENTER);
        }
    }

    private final String preferenceName;
    protected final List<Section> sections = new ArrayList<Section>();
    private final List<SimpleListener> tabChangeListeners = new ArrayList<SimpleListener>();
    private boolean oneTabAtATime = false;
    private boolean collapsingEnabled = true;
    private boolean showSectionHeadings = true;

    /**
     * @param preferenceName the key under which the expanded sections are remembered
     */
    protected AbstractExpandableOptions(String preferenceName) {
        this.preferenceName = preferenceName;
    }

    /**
     * Rebuilds the display after sections are added, removed, expanded or collapsed.
     */
    protected abstract void sectionsChanged();

    public void setOneTabAtATime(boolean oneTabAtATime) {
        this.oneTabAtATime = oneTabAtATime;
    }

    public void setCollapsingEnabled(boolean collapsingEnabled) {
        this.collapsingEnabled = collapsingEnabled;
    }

    public boolean isCollapsingEnabled() {
        return collapsingEnabled;
    }

    public void setShowSectionHeadings(boolean showSectionHeadings) {
        this.showSectionHeadings = showSectionHeadings;
    }

    public void addTabChangeListener(SimpleListener listener) {
        tabChangeListeners.add(listener);
    }

    public void removeTabChangeListener(SimpleListener listener) {
        tabChangeListeners.remove(listener);
    }

    /**
     * Adds a section holding the component.
     *
     * @param index the position of the new section, or -1 to add it at the end
     */
    public void addSection(Section section, JComponent component, boolean expanded, int index) {
        section.setContent(component, showSectionHeadings);
        if (index < 0 || index > sections.size()) {
            sections.add(section);
        } else {
            sections.add(index, section);
        }
        section.expanded = false;
        if (expanded) {
            setExpanded(section.getSectionName(), true, false);
        }
        sectionsChanged();
    }

    public void removeAllSections() {
        sections.clear();
        sectionsChanged();
    }

    public int getNumberOfSections() {
        return sections.size();
    }

    /**
     * @return the component of the section at the given position
     */
    public JComponent getSection(int index) {
        return sections.get(index).getComponent();
    }

    /**
     * @return the component of the named section, or null if there is no such section
     */
    public JComponent getSectionComponent(String name) {
        Section section = findSection(name);
        return section == null ? null : section.getComponent();
    }

    /**
     * @return the names of the expanded sections, in section order
     */
    public List<String> getSelectedTabs() {
        List<String> names = new ArrayList<String>();
        for (Section section : sections) {
            if (section.expanded) {
                names.add(section.getSectionName());
            }
        }
        return names;
    }

    private Section findSection(String name) {
        for (Section section : sections) {
            if (section.getSectionName().equals(name)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Expands or collapses the named section. When only one section may be expanded at a time,
     * expanding one collapses the others; when collapsing is disabled, a request to collapse is
     * ignored.
     *
     * @param savePreferences whether the new state is remembered in the user preferences
     */
    public void setExpanded(String name, boolean expanded, boolean savePreferences) {
        Section section = findSection(name);
        if (section == null || section.expanded == expanded) {
            return;
        }
        if (!expanded && !collapsingEnabled) {
            return;
        }
        if (expanded && oneTabAtATime) {
            for (Section other : sections) {
                other.expanded = false;
            }
        }
        section.expanded = expanded;
        if (savePreferences) {
            savePreferences();
        }
        sectionsChanged();
        for (SimpleListener listener : new ArrayList<SimpleListener>(tabChangeListeners)) {
            listener.objectChanged();
        }
    }

    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(AbstractExpandableOptions.class).node(preferenceName);
    }

    private void savePreferences() {
        getPreferences().put("expanded", String.join("\n", getSelectedTabs()));
    }

    /**
     * Expands the sections remembered in the user preferences, if any of them exist.
     */
    public void loadPreferences() {
        String saved = getPreferences().get("expanded", null);
        if (saved == null || saved.isEmpty()) {
            return;
        }
        Set<String> names = new LinkedHashSet<String>();
        for (String name : saved.split("\n")) {
            if (findSection(name) != null) {
                names.add(name);
            }
        }
        if (names.isEmpty()) {
            return;
        }
        for (Section section : sections) {
            section.expanded = false;
        }
        for (String name : names) {
            findSection(name).expanded = true;
            if (oneTabAtATime) {
                break;
            }
        }
        sectionsChanged();
        for (SimpleListener listener : new ArrayList<SimpleListener>(tabChangeListeners)) {
            listener.objectChanged();
        }
    }
}
