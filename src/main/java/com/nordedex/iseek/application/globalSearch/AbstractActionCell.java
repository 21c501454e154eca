package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.UIManager;

import org.jdom.Element;

/**
 * A cell in the global search popup that does something when it is executed (clicked, or Enter
 * pressed while it has the keyboard focus of the popup).
 */
abstract class AbstractActionCell extends GPanel {
    private static final Color FOCUSED_BACKGROUND = new Color(220, 232, 250);

    private final String id;
    private int positionInSection = -1;
    private boolean focused;

    /**
     * @param id identifies the cell, so focus can be kept when the popup is rebuilt
     */
    AbstractActionCell(String id) {
        super(new BorderLayout());
        this.id = id;
        setOpaque(true);
        setBackground(UIManager.getColor("List.background"));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                execute();
            }
        });
    }

    public String getId() {
        return id;
    }

    void setPositionInSection(int positionInSection) {
        this.positionInSection = positionInSection;
    }

    int getPositionInSection() {
        return positionInSection;
    }

    /**
     * @return whether the cell can be executed now
     */
    public boolean isExecutable() {
        return true;
    }

    /**
     * Does what the cell stands for.
     */
    protected abstract void _onExecute();

    /**
     * Executes the cell if it is executable.
     */
    final void execute() {
        if (isExecutable()) {
            _onExecute();
        }
    }

    /**
     * @return the kind of cell, for usage tracking
     */
    public String getCellTypeForUsageTracking() {
        return getClass().getSimpleName();
    }

    /**
     * Adds what subclasses know about the cell to the usage tracking record.
     */
    protected void _appendCellSelectionUsageParameters(Element cellElement) {
    }

    /**
     * Records the cell in a usage tracking element: its kind, its position and what the subclass adds.
     */
    public void appendCellSelectionUsageParameters(Element cellElement) {
        cellElement.setAttribute("cellType", getCellTypeForUsageTracking());
        cellElement.setAttribute("positionInSection", String.valueOf(positionInSection));
        _appendCellSelectionUsageParameters(cellElement);
    }

    boolean isFocused() {
        return focused;
    }

    /**
     * Shows or hides the focus highlight.
     */
    void setFocused(boolean focused) {
        if (this.focused == focused) {
            return;
        }
        this.focused = focused;
        setBackground(focused ? FOCUSED_BACKGROUND : UIManager.getColor("List.background"));
        repaint();
        if (focused) {
            onFocusGained();
        } else {
            onFocusLost();
        }
    }

    void onFocusGained() {
    }

    void onFocusLost() {
    }
}
