/*
 * Turns the nodes selected in a StructureTree into a Jmol select command. buildSelectionScript
 * walks the selection with SelectedNodeIterator and merges runs of adjacent sibling nodes below
 * chain level into one range. ScriptWriter2 writes each range as a parenthesised clause, and the
 * clauses are joined by "or". ScriptWriter2 picks its terms from the level of the range's first
 * node, adding atom, residue, chain and model conditions from that level upward.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

public class SelectionScriptBuilder {
    public static String selectionScript(final StructureTree tree) {
        return buildSelectionScript(tree, true);
    }

    /**
     * includeModel controls whether a clause gets a model term; selectionScript always passes
     * true. An empty selection gives "select none".
     */
    public static String buildSelectionScript(StructureTree tree, boolean includeModel) {
        StringBuilder scriptBuilder = new StringBuilder();

        SelectedNodeIterator iterator = new SelectedNodeIterator(tree);

        StructureTreeNode rangeStart = null;
        while(iterator.hasNext()) {
            StructureTreeNode selectedNode = iterator.nextNode();
            if(rangeStart == null) {
                rangeStart = selectedNode;
            }
                
            // Taken from the iterator after nextNode. The range is closed and written when this
            // node does not share rangeStart's parent below chain level, or is not the next
            // sibling of the node just taken. Otherwise the run continues and rangeStart is kept.
            StructureTreeNode rangeEnd = iterator.currentNode();

            boolean beginContiguousRange = !isSameParentGroup(rangeStart, rangeEnd) || !isNextSibling(selectedNode, rangeEnd);
            if(beginContiguousRange) {
                if(scriptBuilder.length() != 0) {
                    scriptBuilder.append(" or ");
                }

                scriptBuilder.append("(");

                // Written from rangeStart to the node just taken; rangeStart is then cleared so
                // the next selected node opens a new range.
                new ScriptWriter2(scriptBuilder, rangeStart, selectedNode, includeModel).write();

                rangeStart = null;

                scriptBuilder.append(")");
            }
        }

        if(scriptBuilder.length() == 0) {
            scriptBuilder.append("none");
        }

        return "select " + scriptBuilder.toString();

    }

    private static boolean isNextSibling(StructureTreeNode node1, StructureTreeNode node2) {
        return node1.getNextSibling() == node2;
    }

    private static boolean isSameParentGroup(StructureTreeNode rangeStart, StructureTreeNode rangeEnd) {
        // Nodes at Chain level or above never group, so each selected chain or model is written as
        // its own clause.
        return rangeStart != null && rangeEnd != null &&
                Level.Chain.isHigherThan(rangeEnd.level) &&
                (rangeStart.getParent() == rangeEnd.getParent());
    }



    private static class ScriptWriter2 {
        private final StringBuilder out;
        private final StructureTreeNode start, end;
        private final boolean includeModel;

        private static final String EQUALS = "=";
        private static final String GREATER_EQUAL = ">=";
        private static final String LESS_EQUAL = "<=";

        ScriptWriter2(StringBuilder out, StructureTreeNode start, StructureTreeNode end, boolean includeModel) {
            this.out = out;
            this.includeModel = includeModel;

            // When parentIsHetatm is set, the range moves down one level, to the first child of
            // start and the last child of end, so the clause covers those children rather than the
            // nodes themselves.
            if(start.parentIsHetatm) {
                //if we are a hetatm-parented node we append selection of the residue
                this.start = (StructureTreeNode) start.getChildAt(0);
                this.end = (StructureTreeNode) end.getChildAt(end.getChildCount() - 1);
            } else {
                this.start = start;
                this.end = end;
            }
        }

        private void writeAtomRange() {
            appendAtomLevel();
            appendAnd();
            writeResidueRange();
        }

        private void writeResidueRange() {
            appendResidueLevel();
            StructureTreeNode chainNode = findChainNode();

            if(chainNode != null) {
                appendAnd();
                writeChainRange();
            }
        }
        private void writeChainRange() {
            appendChainWithin();
            writeModelRange();
        }

        private void writeModelRange() {
            if(includeModel) {
                appendAnd();
                appendModel();
            }
        }

        void write() {
            switch(start.level) {
                case Atom:
                    writeAtomRange();
                    break;
                case Residue:
                    writeResidueRange();
                    break;
                case Chain:
                    writeChainRange();
                    break;
                case Model:
                    writeModelRange();
                    break;
                case All:
                    writeAll();
                    break;
            }
        }

        private ScriptWriter2 appendAnd() {
            out.append(AND_TOKEN);
            return this;
        }


        private static final String AND_TOKEN = " and ";

        private ScriptWriter2 writeAll() {
            out.append("all");
            return this;
        }

        private ScriptWriter2 appendAtomLevel() {
            appendLevelRange(Level.Atom);

            return this;
        }

        private ScriptWriter2 appendResidueLevel() {
            appendLevelRange(Level.Residue);
            
            return this;
        }

        private ScriptWriter2 appendChainWithin() {
            StructureTreeNode chain = findChainNode();
            if(chain != null) {
                out.append("within(chain,:").append(chain.index).append(")");
            }
            return this;
        }

        private ScriptWriter2 appendModel() {
            // The model number comes from the start node alone.
            out.append("*/").append(start.getModel());
            return this;
        }

        StructureTreeNode findChainNode() {
            return findAncestorAt(start, Level.Chain);
        }

        /**
         * Nothing is written when start sits above the requested level; for example, a residue
         * range gets no atomno term. Equal start and end indices give a single = term, otherwise a
         * >= and <= pair.
         */
        private void appendLevelRange(Level levelToAppend) {
            //we don't want to add empty selections to the output, so if we don't need to add this level we don't
            if(start.level.isHigherThan(levelToAppend)) {
                return;
            }

            StructureTreeNode rangeStartNode = findAncestorAt(start, levelToAppend);
            StructureTreeNode rangeEndNode = findAncestorAt(end, levelToAppend);

            String levelToken = levelKeyword(levelToAppend);

            if(rangeStartNode.index.equals(rangeEndNode.index)) {
                out.append(levelToken).append(EQUALS).append(rangeStartNode.index);
            } else {
                out.append(levelToken).append(GREATER_EQUAL).append(rangeStartNode.index).append(AND_TOKEN).append(levelToken).append(LESS_EQUAL).append(rangeEndNode.index);
            }
        }

        /**
         * Climbs parents while the target level is higher than the current node's level. Returns
         * null if the node is already above the target, if the climb passes the root, or if it
         * stops on a node of a different level.
         */
        private StructureTreeNode findAncestorAt(StructureTreeNode node, Level levelToFind) {
            if(node.level.isHigherThan(levelToFind)) return null;

            StructureTreeNode current = node;

            while(levelToFind.isHigherThan(current.level)) {
                current = (StructureTreeNode) current.getParent();
                if(current == null) return null;
            }

            return current.level == levelToFind ? current : null;

        }

        /**
         * Only Atom and Residue are ranged by number; any other level throws, and appendLevelRange
         * is only called with these two.
         */
        private static String levelKeyword(Level level) {
            switch(level) {
                case Atom:
                    return "atomno";
                case Residue:
                    return "resno";
                default:
                    throw new IllegalArgumentException("Not used with ranges");    
            }
        }
    }
}
