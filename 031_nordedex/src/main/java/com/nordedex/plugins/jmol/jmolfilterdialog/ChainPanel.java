/*
 * Offers the viewer's chains as letters in a combo box and turns the chosen chain into a Jmol
 * WITHIN(CHAIN) selection. The constructor reads the chain and model counts once. isAvailable uses
 * both counts, while matches checks a stored expression against the chain count before setValue
 * reselects its entry.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import com.nordedex.geneious.publicapi.components.GComboBox;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComboBox;

import org.jmol.api.JmolViewer;

/**
 * Allows the selection of one chain.
 */
public class ChainPanel extends JmolFilterPanel {
    private JComboBox chains;
    private final int chainCount;
    private final int modelCount;

    public ChainPanel(JmolViewer viewer) {
        setLayout(new FlowLayout());
        chainCount = viewer.getChainCount();
        modelCount = viewer.getModelCount();

        chains = new GComboBox();
        // Item i is labelled 'A' + i, so three chains give "Chain A", "Chain B" and "Chain C";
        // getExpression and setValue rely on this index-to-letter mapping.
        for (int i = 0; i < chainCount; i++) {
            chains.addItem("Chain " + (char)('A' + i));
        }

        Dimension preferredSize = chains.getPreferredSize();
        if (preferredSize.width < 150) {
            preferredSize.width = 150;
        }
        chains.setPreferredSize(preferredSize);

        add(chains);
    }

    public String getExpression() {
        int chainNum = chains.getSelectedIndex();
        char chainId = 'A';
        // Index 1 gives 'B' and the expression "(WITHIN(CHAIN,:B))".
        chainId += chainNum;
        return "(WITHIN(CHAIN,:" + chainId + "))";
    }

    public boolean isAvailable() {
        if (chainCount <= 1) {
            return false;
        }

        // Chains are only offered when exactly one model is loaded
        if (modelCount != 1) {
            return false;
        }

        return true;
    }

    public String getRuleName() {
        return "Chain";
    }

    public boolean matches(String expression) {
        if (!expression.startsWith("(WITHIN(CHAIN,:") || !expression.endsWith("))")) {
            return false;
        }
        // Keeps the text between the prefix and the closing "))"; with two chains,
        // "(WITHIN(CHAIN,:C))" leaves "C", index 2, which is rejected.
        String remainder = expression.substring("(WITHIN(CHAIN,:".length(), expression.length() - "))".length());
        if (remainder.length() != 1) {
            return false;
        }
        char chainId = remainder.charAt(0);
        int index = chainId - 'A';
        return index >= 0 && index < chainCount;
    }

    public void setValue(String expression) {
        // Expects matches to have accepted the expression, so the character after the prefix maps
        // to a valid combo index.
        char chainId = expression.charAt("(WITHIN(CHAIN,:".length());
        int index = chainId - 'A';
        chains.setSelectedIndex(index);
    }
}
