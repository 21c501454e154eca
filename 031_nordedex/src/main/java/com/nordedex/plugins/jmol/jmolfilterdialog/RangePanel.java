/*
 * Base for rules that select a numbered range from two text fields, initially 1 and count. The
 * result has the form "(" + keyword + " >= a and atomno <= b)". getExpression validates the fields
 * and throws IllegalStateException with a readable message. matches and setValue use the same
 * prefix, middle and suffix to read the numbers back.
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import com.nordedex.components.GLabel;
import com.nordedex.components.RestrictedTextFieldDocuments;
import com.nordedex.geneious.publicapi.components.GTextField;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JTextField;

/**
 * Allows a range of numbers to be specified. 
 *
 */
public abstract class RangePanel extends JmolFilterPanel {
    public JTextField first;
    public JTextField last;
    public final int count;
    public final String rangeType;
    public final String keyword;

    public RangePanel(String rangeType, int count, String keyword) {
        this.count = count;
        this.keyword = keyword;

        setLayout(new FlowLayout());
        this.rangeType = rangeType;
        add(new GLabel("From ", false));

        first = new GTextField() {
            {
                setDocument(RestrictedTextFieldDocuments.a());
                Dimension preferredSize = getPreferredSize();
                // Sizes the field from the digits in count: count 250 has 3 digits, so with height
                // 20 the width is (3+1) * 20 / 2 = 40.
                preferredSize.width = ((Integer.toString(RangePanel.this.count)).length()+1) * preferredSize.height / 2;
                setPreferredSize(preferredSize);
            } };

        first.setText("1");
        add(first);

        add(new GLabel(" to ", false));

        last = new GTextField() {
            { setDocument(RestrictedTextFieldDocuments.a());
            Dimension preferredSize = getPreferredSize();
            preferredSize.width = ((Integer.toString(RangePanel.this.count)).length()+1) * preferredSize.height / 2;
            setPreferredSize(preferredSize);
        }
        };

        last.setText(""+count);
        add(last);
    }

    public String getExpression() throws IllegalStateException {
        if(first.getText().length() == 0 || last.getText().length() == 0) {
            throw new IllegalStateException("Range fields cannot be empty");
        }

        int a, b;
        try { a = Integer.parseInt(first.getText()); } catch(NumberFormatException e) {
            throw new IllegalStateException("The start index is too high.");
        }
        try { b = Integer.parseInt(last.getText()); } catch(NumberFormatException e) {
            throw new IllegalStateException("The end index is too high");
        }


        // Checks run in order: empty, unparsable, negative, zero, above count. With rangeType
        // "atom" the negative message begins "Atom indices".
        if(a < 0 || b < 0) {
            throw new IllegalStateException(Character.toUpperCase(rangeType.charAt(0)) + rangeType.substring(1)
                    + " indices must be positive.");
        }
        if(a == 0 || b == 0) {
            throw new IllegalStateException("The first " + rangeType + " has index 1, not 0");
        }
        if(a > count || b > count) {
            throw new IllegalStateException("There are only " + count + " " + rangeType + "s in this molecule");
        }
        // Reversed input is swapped: "7" to "3" gives start 3 and end 7, so keyword k yields "(k
        // >= 3 and atomno <= 7)".
        boolean flip = (a > b);

        // switch if required
        int start = flip ? b : a;
        int end = flip ? a : b;

        return prefix() + start +
                middle() + end + suffix();
    }

    public void setValue(String expression) {
        // Reads by position only: the start number follows prefix().length() characters, and the
        // end number lies between middle() and the first ")".
        first.setText(expression.substring(prefix().length(), expression.indexOf(middle())));
        last.setText(expression.substring(expression.indexOf(middle()) +
                middle().length(), expression.indexOf(suffix())));
    }

    public boolean matches(String expression) {
        int a, b;
        try {
            a = Integer.parseInt(expression.substring(prefix().length(), expression.indexOf(middle())));
            if(a <= 0 || a > count) return false;
            b = Integer.parseInt(expression.substring(expression.indexOf(middle()) + middle().length(), expression.indexOf(suffix())));
            if(b <= 0 || b > count) return false;
        } catch(Exception e) {
            return false;
        }
        // generated expressions always have start <= end
        if(b < a) return false;


        return true;
    }

    private String prefix() {
        return "(" + keyword + " >= ";
    }

    private String middle() {
        return " and atomno <= ";
    }

    private String suffix() {
        return ")";
    }

    public boolean isAvailable() {
        // A count of 0 or 1 hides the rule.
        return count > 1;
    }

    public String getRuleName() {
        return rangeType + " number";
    }
}
