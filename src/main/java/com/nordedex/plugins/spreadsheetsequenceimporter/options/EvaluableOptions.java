/*
 * Base for option panels that produce one typed value, which callers can read only after
 * validation passes. Subclasses supply computeValue and a title, and getEvaluatedValue guards
 * computeValue with verifyOptionsAreValid.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter.options;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.jdom.Element;

public abstract class EvaluableOptions<E> extends Options {
    
    EvaluableOptions(Element e) throws XMLSerializationException {
        super(e);
    }

    public EvaluableOptions() {
        super();
    }

    protected abstract E computeValue();

    public abstract String getTitle();

    /**
     * A non-null reason aborts with an unchecked exception carrying that reason, so computeValue
     * never runs on an invalid state.
     */
    public E getEvaluatedValue() {
        String invalidReason = verifyOptionsAreValid();
        if(invalidReason != null) {
            throw new CannotEvaluateNowException("Options not valid! Make sure you're checking verifyOptionsValid is null before calling this. Reason: " + invalidReason);
        }
        return computeValue();
    }

    /**
     * The private constructor means only this class can throw it.
     */
    public static final class CannotEvaluateNowException extends RuntimeException {
        private CannotEvaluateNowException(String message) {
            super(message);
        }
    }
}
