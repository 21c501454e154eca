/*
 * Turns the structure tree's selection into a Jmol select command. Top-level selected nodes come
 * from TopLevelSelectionIterator, and runs of adjacent siblings below chain level are merged into
 * one range. ScriptClauseWriter writes each range as a parenthesised clause, and the clauses are
 * joined with " or ". An empty selection yields "select none".
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

class SelectionScriptBuilder {

    static String toSelectionScript(StructureTree tree) {
        StringBuilder script = new StringBuilder();
        TopLevelSelectionIterator selectionIterator = new TopLevelSelectionIterator(tree);
        // First node of the range being built; null between ranges.
        StructureTreeNode lastRangeStart = null;
        while(selectionIterator.hasNext()) {
            StructureTreeNode currentNode = selectionIterator.next();

            if(lastRangeStart == null) {
                lastRangeStart = currentNode;
            }
            // Peeking lets the loop decide whether to close the range without consuming the next
            // node.
            StructureTreeNode nextNode = selectionIterator.peekNode();

            // keep extending the range while consecutive siblings below chain level are selected
            if(areChainSiblings(lastRangeStart, nextNode) && isNextSibling(currentNode, nextNode)) {
                continue;
            }

            if(script.length() != 0) {
                script.append(" or ");
            }
            script.append("(");
            // Closes the range. For example, sibling residues 10, 11 and 12 selected together give
            // one clause from 10 to 12.
            new ScriptClauseWriter(script, lastRangeStart, currentNode).write();
            lastRangeStart = null;
            script.append(")");
        }
        if(script.length() == 0) {
            script.append("none");
        }
        return "select " + script.toString();
    }

    private static boolean isNextSibling(StructureTreeNode node1, StructureTreeNode node2) {
        return node1.getNextSibling() == node2;
    }

    private static boolean areChainSiblings(StructureTreeNode node1, StructureTreeNode node2) {
        // Only nodes below chain level merge, so each chain or higher node gets its own clause.
        return node1 != null &&
                node2 != null &&
                Level.Chain.isHigherThan(node2.level) &&
                node1.getParent() == node2.getParent();
    }

    private static class ScriptClauseWriter {

        private final StringBuilder out;
        private final StructureTreeNode start;
        private final StructureTreeNode end;


        ScriptClauseWriter(StringBuilder scriptBuilder, StructureTreeNode start, StructureTreeNode end) {
            this.out = scriptBuilder;
            // For such nodes the clause uses the first child of start and the last child of end,
            // one level down.
            if(start.parentIsHetatm) {
                this.start = (StructureTreeNode)start.getChildAt(0);
                this.end = (StructureTreeNode)end.getChildAt(end.getChildCount()-1);
            }
            else {
                this.start = start;
                this.end = end;
            }
        }

        void write() {

            // Atom and Residue cases fall through, so a lower level also writes the terms of the
            // levels above it. Example: atoms 5 to 9 in residue 12 of chain A give "atomno>=5 and
            // atomno<=9 and resno=12 and within(chain,:A)".
            switch (start.level) {
                case Atom:
                    writeAtom().appendAnd();
                case Residue:
                    writeResidue();
                    // Without a chain ancestor no chain term follows, so no " and " is written.
                    if(findChainAncestor() != null) {
                        appendAnd();
                    }
                case Chain:
                    writeWithinChain();
                    break;
                case All:
                    appendAll();
                    break;
            }
        }

        private ScriptClauseWriter appendAnd() {
            out.append(" and ");
            return this;
        }

        private ScriptClauseWriter appendAll() {
            out.append("all");
            return this;
        }

        private ScriptClauseWriter writeAtom() {
            writeRange(Level.Atom);
            return this;
        }

        private ScriptClauseWriter writeResidue() {
            writeRange(Level.Residue);
            return this;
        }

        private ScriptClauseWriter writeWithinChain() {
            StructureTreeNode chainAncestor = findChainAncestor();
            if(chainAncestor != null) {
                out.append("within(chain,:").append(chainAncestor.index).append(")");
            }
            return this;
        }

        StructureTreeNode findChainAncestor() {
            return findAncestorAt(start, Level.Chain);
        }

        private void writeRange(Level level) {
            // A start above the requested level has no range at that level, so nothing is written.
            if(start.level.isHigherThan(level)) {
                return;
            }

            // Both ancestors are dereferenced below, so start and end must each have an ancestor
            // at this level.
            StructureTreeNode startAncestor = findAncestorAt(start, level);
            StructureTreeNode endAncestor = findAncestorAt(end, level);
            String keyword = keywordFor(level);

            // Equal indices give one equality test; otherwise an inclusive range from start to end
            // is written.
            if(startAncestor.index.equals(endAncestor.index)) {
                out.append(keyword).append("=").append(startAncestor.index);
            }
            else {
                out.append(keyword).append(">=").append(startAncestor.index);
                out.append(" and ").append(keyword).append("<=").append(endAncestor.index);
            }
        }

        private StructureTreeNode findAncestorAt(StructureTreeNode start, Level level) {
            if(start.level.isHigherThan(level)) {
                return null;
            }
            StructureTreeNode currentNode = start;
            // Climbs while the current node is below the target level. The result counts only if
            // it lands exactly on that level.
            while(level.isHigherThan(currentNode.level)) {
                currentNode = (StructureTreeNode)currentNode.getParent();
                if(currentNode == null) {
                    return null;
                }
            }
            return currentNode.level == level ? currentNode : null;
        }

        private static String keywordFor(Level level) {
            switch (level) {
                case Atom: return "atomno";
                case Residue: return "resno";
            }
            // Only Atom and Residue have keywords; any other level throws.
            throw new IllegalArgumentException("Not used with ranges");
        }
    }
}
