/*
 * A GeneiousService whose subclasses must supply a JPanel through getPanel.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import javax.swing.JPanel;

public abstract class GeneiousServiceWithPanel extends GeneiousService {

    public abstract JPanel getPanel();
}
