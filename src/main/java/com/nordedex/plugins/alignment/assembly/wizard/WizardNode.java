/*
 * Represents a node in a question tree. Each node holds the answer that leads to it from its
 * parent, an optional question, and its children keyed by their own answers in the order they were
 * passed.
 */
package com.nordedex.plugins.alignment.assembly.wizard;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node in the assembler choice tree
 *
 */
public class WizardNode
{
    private final Answer answer;  //key of this node in the parent's children map
    String question;
    /**
     * Insertion order is kept, so children come back in constructor order. Answer does not
     * override equals or hashCode, so keys compare by identity, and passing the same Answer
     * instance twice keeps only the later child.
     */
    private final Map<Answer, WizardNode> children = new LinkedHashMap<Answer, WizardNode>();


    /**
     * Leaves the question null and adds no children, so matchesAnswer is always false for such a
     * node.
     */
    public WizardNode(Answer answer)
    {
        this.answer = answer;
    }

    public WizardNode(String answer, String question, WizardNode... children) {
        this(new Answer(answer), question, children);
    }

    public WizardNode(Answer answer, String question, WizardNode... children) {
        this.question = question;
        this.answer = answer;
        for(WizardNode child : children)
        {
            addChild(child.answer, child);
        }
    }

    public Map<Answer, WizardNode> getChildren() {
        // Callers get a read-only view and cannot change the tree after it is built.
        return Collections.unmodifiableMap(children);
    }

    private void addChild(Answer answer, WizardNode node)
    {
        children.put(answer, node);
    }

    public boolean matchesAnswer(Options.OptionValue value)
    {
        // The node's question text is compared with the option's label; a node without a question
        // never matches.
        return question != null && question.equals(value.getLabel());
    }

    public static class Answer {

        public String value;
        public String label;
        public String description;

        /**
         * With one argument, the label equals the value and the description is null.
         */
        public Answer(String value) {
            this(value, null);
        }

        public Answer(String value, String description) {
            this(value, value, description);
        }

        public Answer(String value, String label, String description) {
            this.value = value;
            this.label = label;
            this.description = description;
        }
    }

    @Override
    public String toString() {
        // The answer prints through Object's default toString, because Answer does not override
        // it.
        return "WizardNode{" +
                "previousAnswer='" + answer + '\'' +
                ", question='" + question + '\'' +
                '}';
    }
}
