/*
 * Parses a function call's argument list and then applies the function. Each argument is read as
 * formula text over the variables. That text is checked by parsing it, in a separate input, with
 * the parser declared for that argument, and is kept as a string for apply. After each argument
 * the next character must be ',' or, after the last, ')'.
 */
package com.nordedex.plugins.batchRename.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the arguments of a function, "(a, b)" with each argument a formula over the given
 * variables, checks them against the function's argument types and applies the function. A
 * function without arguments reads nothing.
 */
public class FunctionParser<T> extends AbstractParser<T> {
    private final Map<String, Parser<?>> variables;
    private final ParseFunction<T> function;

    public FunctionParser(Map<String, Parser<?>> variables, ParseFunction<T> function) {
        this.variables = variables;
        this.function = function;
    }

    public T parse(ParseInput input) throws ParsingFailedException {
        Parser<?>[] types = function.getArgumentTypes();
        // A function without declared arguments consumes nothing here, so any "()" that follows is
        // left unread for the caller.
        if (types.length == 0) {
            return function.apply();
        }
        ParserUtils.skipWhitespace(input);
        if (input.read() != '(') {
            // read has already moved past the offending character, even at the end of the text, so
            // one is subtracted to point at it.
            throw new SyntaxException("Expected a '(' before the function arguments", input.getPosition() - 1);
        }
        List<String> arguments = new ArrayList<String>();
        for (int i = 0; i < types.length; i++) {
            ParserUtils.skipWhitespace(input);
            // Remembered before the formula is read so that a type error points at the start of
            // the argument rather than past it.
            int start = input.getPosition();
            String argument = new FormulaParser(variables).parse(input);
            try {
                // A fresh input keeps the check from moving the main input; only whether it throws
                // matters and the parsed value is discarded.
                types[i].parse(new ParseInput(argument));
            } catch (ParsingFailedException e) {
                throw new SemanticsException("Argument " + (i + 1) + " has the wrong type. Expected " + types[i], start);
            }
            arguments.add(argument);
            ParserUtils.skipWhitespace(input);
            int c = input.read();
            // With two argument types, "(3, 4)" passes, while "(3)" fails at ')' with "Expected a
            // ','".
            char expected = i == types.length - 1 ? ')' : ',';
            if (c != expected) {
                throw new SyntaxException("Expected a '" + expected + "' in the function arguments", input.getPosition() - 1);
            }
        }
        return function.apply(arguments.toArray(new String[0]));
    }
}
