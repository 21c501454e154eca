/*
 * Turns the nodes selected in a structure tree into one select script command. Selected nodes are
 * walked in order and grouped into runs of adjacent siblings under one parent below chain level.
 * Each run is written as one parenthesised clause by a nested builder, which falls through from
 * the run's level upward, adding atom and residue ranges, a chain filter and a model term joined
 * by "and". Clauses are joined with "or", and an empty selection gives "select none".
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

class SelectScriptBuilder {

    static String buildSelectScript(StructureTree tree) {
        StringBuilder selectBuilder = new StringBuilder();
        SelectedNodeIterator selectedPaths = new SelectedNodeIterator(tree);
        StructureTreeNode start = null;
        while (selectedPaths.hasNext()) {
            StructureTreeNode current = selectedPaths.nextNode();
            if (start == null) {
                start = current;
            }
            StructureTreeNode next = selectedPaths.peekNode();
            // A run grows only while the next node is the direct next sibling of the current one,
            // shares the run start's parent and lies below chain level; otherwise, including a
            // null next, the run closes.
            if (!inSameChain(start, next) || !isNextSibling(current, next)) {
                if (selectBuilder.length() != 0)
                    selectBuilder.append(" or ");
                selectBuilder.append("(");
                // The clause spans start to current inclusive, e.g. selected residues 3, 4 and 5
                // of one chain give resno>=3 and resno<=5.
                new SelectClauseBuilder(selectBuilder, start, current).build();
                start = null;
                selectBuilder.append(")");
            }
        }
        if (selectBuilder.length() == 0) {
            selectBuilder.append("none");
        }

        return "select " + selectBuilder.toString();
    }

    private static boolean isNextSibling(StructureTreeNode n1, StructureTreeNode n2) {
        return n1.getNextSibling() == n2;
    }

    private static boolean inSameChain(StructureTreeNode n1, StructureTreeNode n2) {
        return n1 != null && n2 != null && Level.Chain.isHigherThan(n2.level) && n1.getParent() == n2.getParent();
    }

    /**
     * Writes straight into the shared builder, so each call to build appends another clause.
     */
    private static class SelectClauseBuilder {

        private static final String EQUALS = "=";
        private static final String GREATER_OR_EQUAL = ">=";
        private static final String LESS_OR_EQUAL = "<=";
        private static final String AND = " and ";
        private final StringBuilder builder;
        private final StructureTreeNode firstNode;
        private final StructureTreeNode lastNode;


        SelectClauseBuilder(StringBuilder builder, StructureTreeNode firstNode, StructureTreeNode lastNode) {
            this.builder = builder;
            // For a hetatm-flagged parent the range runs from the first child of firstNode to the
            // last child of lastNode, so both nodes need children here.
            if (firstNode.parentIsHetatm) {
                this.firstNode = (StructureTreeNode)firstNode.getChildAt(0);
                this.lastNode = (StructureTreeNode)lastNode.getChildAt(lastNode.getChildCount()-1);
            } else {
                this.firstNode = firstNode;
                this.lastNode = lastNode;
            }
        }

        void build() {
            switch (firstNode.level) {
                case Atom:
                    appendAtoms().appendAnd();
                case Residue:
                    appendResidues();
                    if (findChain() != null) {
                        appendAnd();
                    }
                case Chain:
                    appendChainWithin().appendAnd();
                    break;
                case Model:
                    break;
                // All writes only "all" and returns before the model term, as any level without a
                // case does.
                case All:
                    appendAll();
                default:
                    return;
            }
            appendModel();
        }

        private SelectClauseBuilder appendAnd() {
            builder.append(AND);
            return this;
        }

        private SelectClauseBuilder appendAll() {
            builder.append("all");
            return this;
        }

        private SelectClauseBuilder appendAtoms() {
            appendRange(Level.Atom);
            return this;
        }

        private SelectClauseBuilder appendResidues() {
            appendRange(Level.Residue);
            return this;
        }

        private SelectClauseBuilder appendChainWithin() {
            StructureTreeNode chain = findChain();
            if (chain != null) {
                builder.append("within(chain,:").append(chain.index).append(")");
            }
            return this;
        }

        private SelectClauseBuilder appendModel() {
            builder.append("*/").append(firstNode.getModel());
            return this;
        }


        StructureTreeNode findChain() {
            return findAncestor(firstNode, Level.Chain);
        }

        StructureTreeNode findModel() {
            return findAncestor(firstNode, Level.Model);
        }

        private void appendRange(Level level) {
            // Residue-level runs skip the atom range here.
            if (firstNode.level.isHigherThan(level)) {
                return;
            }
            StructureTreeNode firstAtLevel = findAncestor(firstNode, level);
            StructureTreeNode lastAtLevel = findAncestor(lastNode, level);

            String keyword = keywordFor(level);

            // Equal ancestor indices give a single keyword=index term; differing ones give an
            // inclusive pair of bounds.
            if (firstAtLevel.index.equals(lastAtLevel.index)) {
                builder.append(keyword).append(EQUALS).append(firstAtLevel.index);
            } else {
                builder.append(keyword).append(GREATER_OR_EQUAL).append(firstAtLevel.index);
                builder.append(AND).append(keyword).append(LESS_OR_EQUAL).append(lastAtLevel.index);
            }
        }

        private StructureTreeNode findAncestor(StructureTreeNode node, Level level) {
            // Returns null when node already sits above the level, when the root is passed, or
            // when the walk stops on a node of another level.
            if (node.level.isHigherThan(level)) {
                return null;
            }
            StructureTreeNode currentNode = node;
            while (level.isHigherThan(currentNode.level)) {
                currentNode = (StructureTreeNode)currentNode.getParent();
                if (currentNode == null) {
                    return null;
                }
            }
            return currentNode != null && currentNode.level == level ? currentNode : null;
        }

        private static String keywordFor(Level level) {
            switch (level) {
                case Atom: return "atomno";
                case Residue: return "resno";
                default: throw new IllegalArgumentException("Not used with ranges");
            }
        }
    }
}
