package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.virion.jam.util.SimpleListener;

/**
 * An action of the lineage viewer, shown as a button in the viewer's options; performing it tells
 * each listener added with {@link #addListener}.
 */
public class LineageAction extends GeneiousAction {
    private final String buttonName;
    private final List<SimpleListener> listeners = new CopyOnWriteArrayList<SimpleListener>();

    /**
     * @param buttonName name of the button option that shows this action
     */
    public LineageAction(String name, String description, Icons icons, String buttonName) {
        super(name, description, icons);
        this.buttonName = buttonName;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }
}
