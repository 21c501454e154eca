package com.nordedex.geneious.plugins.filedatabase.filesetup;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The superclass of the panels a {@link FileSetupPanel} shows for the set-up state of the files of a file
 * database at one location.
 */
public abstract class FileSetupInternalPanel extends JPanel {
    /**
     * The panel this one is shown in.
     */
    protected final FileSetupPanel parent;
    private final String path;
    private final List<JComponent> componentsToWhiten = new ArrayList<JComponent>();

    /**
     * @param parent the panel this one is shown in
     * @param path   where the files are kept
     */
    protected FileSetupInternalPanel(FileSetupPanel parent, String path) {
        this.parent = parent;
        this.path = path;
        componentsToWhiten.add(this);
    }

    /**
     * @return where the files are kept
     */
    public String getPath() {
        return path;
    }

    /**
     * Registers a component to be given a white background by {@link #whiten()}.
     */
    protected void addComponentToWhiten(JComponent component) {
        componentsToWhiten.add(component);
    }

    /**
     * Gives this panel and the components registered with {@link #addComponentToWhiten(JComponent)} a white background.
     */
    public void whiten() {
        for (JComponent component : componentsToWhiten) {
            component.setBackground(Color.WHITE);
        }
    }

    /**
     * Called when the panel is taken away, so it can stop work it started. Does nothing by default.
     */
    void shutdown() {
    }
}
