package com.nordedex.plugins.batchRename.parsing;

import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

/**
 * An infix string formula parser/evaluator.
 * <p/>
 * Operator precedence operates as usual in the order of (* /) then (+ -). Operators take characters (string) as
 * arguments and yield a result that is appended as a string.
 * <p/>
 * Grouping can be done using parentheses.
 */
public class InfixParser extends AbstractParser<String> {

    /**
     * Higher precedence binds tighter: * and / at 10 are applied before + and - at 5.
     */
    private enum Operator {
        ADD(ParserUtils.ADD, 5, '+'),
        MINUS(ParserUtils.SUBTRACT, 5, '-'),
        TIMES(ParserUtils.MULTIPLY, 10, '*'),
        DIVIDE(ParserUtils.INTEGER_DIVIDE, 10, '/');

        private ParseFunction<?> operator;
        private int precedence;
        private char character;

        Operator(ParseFunction<?> operator, int precedence, char character) {
            this.operator = operator;
            this.precedence = precedence;
            this.character = character;
        }

        public ParseFunction<?> getFunction() {
            return operator;
        }

        public int getPrecedence() {
            return precedence;
        }

        public char getCharacter() {
            return character;
        }

        @Override
        public String toString() {
            return character + "";
        }
    }

    // Marks the start of a group on the operator stack.
    private static Object groupMarker = new Object();

    /**
     * Tokens for use in the stack.
     *
     */
    private static class Token {

        // Value is an {@link InfixParser.Operator}, a {@link String} or the group marker
        public final Object value;
        public final int position;

        public Token(Object value, int position) {
            this.value = value;
            this.position = position;
        }

        @Override
        public String toString() {
            return "[" + value.toString() + ", " + position + "]";
        }
    }

    private AlternativeParser tokenizer;

    public InfixParser(AlternativeParser tokenizer) {
        this.tokenizer = tokenizer;
    }

    /**
     * Reads tokens until the end of input or the first operand that fails to parse, then evaluates
     * the expression in reverse Polish order.
     */
    public String parse(ParseInput input) throws ParsingFailedException {

        /* This parser is based on the Shunting Yard Algorithm. */
        Queue<Token> outputQueue = new LinkedList<Token>();
        Stack<Token> operatorStack = new java.util.Stack<Token>();

        // Keep track of the current infix expression's starting position, in case we have to throw a parsing exception.
        int initialPos = input.getPosition();

        ParsingFailedException lastFailure = null;
        // Single element arrays so that handleOperator can update the counts.
        int[] operatorCount = {0};
        int[] operandCount = {0};
        int c;

        while (true) {

            ParserUtils.skipWhitespace(input);

            int startPos = input.getPosition();
            c = input.read();

            if (c == -1) {
                break;
            }
            else if (handleOperator((char)c, startPos, outputQueue, operatorStack, operatorCount, operandCount)) {
                continue;
            }
            else if (c == '(') {

                // Put opening bracket on the stack.
                operatorStack.push(new Token(groupMarker, startPos));
                continue;
            }
            else if (c == ')') {
                Token groupMarker = popGroup(outputQueue, operatorStack);

                if (groupMarker != null) {
                    continue;
                }

                throw new SyntaxException("Mismatched parentheses - too many right parentheses", startPos);


            }
            else {
                // none of the above, must be an operand

                input.rewind();

                // This mark is needed to account for the case where we expect and operand but find the end of input.
                input.mark();
                try {

                    // Parse the operand
                    String operand = tokenizer.parse(input);
                    outputQueue.offer(new Token(operand, startPos));
                    operandCount[0]++;

                    // Operand parsed, release mark, and continue.
                    input.popMark();
                    continue;

                }
                catch (ParsingFailedException e) {
                    input.resetToMark();
                    lastFailure = e;
                    // Stopping here rather than throwing lets a trailing token such as ']' or ':'
                    // end the expression.
                    break;
                }
            }
        }

        if (outputQueue.isEmpty()) {
            if (c == -1) { // -1 represents the end of the input.
                throw new SyntaxException("Unable to parse an infix expression - couldn't get anything to parse, " +
                        "because the end of the source was encountered.", initialPos);
            }
            else {
                if (lastFailure != null) {
                    throw lastFailure;
                }
                else {
                    throw new SyntaxException("Unable to parse an infix expression - nothing valid was encountered.", initialPos);
                }
            }
        }

        // If there are an equal or more operators than operands, the last operand must have been an operator. We know
        // that the last operand that was parsed was not followed by an operator since we only exit the loop in that
        // case if the end of the input was found. Incomplete groups will leave an operator on the stack when the
        // end of the input is encountered.
        if (operatorCount[0] >= operandCount[0]) {
            throw new SyntaxException("Did not expect an operator here", operatorStack.peek().position);
        }

        // If there are any groups still on the stack, these are mismatched parentheses.
        Token leftParen = popGroup(outputQueue, operatorStack);
        if (leftParen != null) {
            throw new SyntaxException("Mismatched parentheses - too many left parentheses", leftParen.position);
        }

        // reverse polish is in queue, do evaluation
        return evaluate(outputQueue) + "";
    }

    /**
     * Evaluates tokens in reverse Polish order; every value is kept as a string and each operator
     * checks its argument types before it is applied.
     */
    private static Object evaluate(Queue<Token> queue) throws ParsingFailedException {

        Stack<Token> stack = new Stack<Token>();
        while (!queue.isEmpty()) {
            Token token = queue.remove();
            if (token.value instanceof String) {
                stack.push(token);
            }
            else if (token.value instanceof Operator) {

                // The order of args is reversed due to the reverse polish.
                Token rightArg;
                try {
                    rightArg = stack.pop();
                }
                catch (EmptyStackException e) {
                    throw new SyntaxException("Missing right argument near operator '" + token.value + "'", token.position);
                }
                Token leftArg;
                try {
                    leftArg = stack.pop();
                }
                catch (EmptyStackException e){
                    throw new SyntaxException("Missing left argument near operator '" + token.value + "'", token.position);
                }

                for (Token arg : new Token[]{leftArg, rightArg}) {
                    if (arg.value instanceof Operator) {
                        throw new ParsingFailedException("Did not expect operator here", arg.position);
                    }
                }

                if (token.value instanceof Operator) {

                    ParseFunction<?> operator = ((Operator)token.value).getFunction();

                    try {
                        // The argument's type is checked by parsing the text with the type's
                        // parser; for integers, "12" is accepted and "ab" is rejected.
                        operator.getArgumentTypes()[0].parse(new ParseInput((String)leftArg.value));
                    }
                    catch (ParsingFailedException e) {
                        throw new SemanticsException("Left type incorrect for this operator. Expected " +
                                operator.getArgumentTypes()[0], token.position);
                    }
                    try {
                        operator.getArgumentTypes()[1].parse(new ParseInput(((String)rightArg.value)));
                    }
                    catch (ParsingFailedException e) {
                        throw new SemanticsException("Right type incorrect for this operator. Expected " +
                                operator.getArgumentTypes()[1], token.position);
                    }

                    // Note that the result token has the position of the operator.
                    stack.push(new Token(operator.apply((String)leftArg.value, ((String)rightArg.value)) + "", token.position));
                }
                else {
                    throw new SyntaxException("Expected operator here", token.position);
                }
            }
        }
        Token result = stack.pop();
        return result.value;
    }

    /**
     * Pushes an operator after popping any operators of strictly higher precedence, so operators
     * of equal precedence are popped later.
     */
    public static boolean handleOperator(char c, int pos, Queue<Token> outputQueue, Stack<Token> operatorStack, int[] operatorCount, int[] operandCount) throws ParsingFailedException {
        boolean handled = false;
        for (Operator operator : InfixParser.Operator.values()) {
            if (c == operator.getCharacter()) {
                // An operator must follow an operand: "1*-2" fails here because the '-' arrives
                // when the operator count already equals the operand count.
                if (operandCount[0] <= operatorCount[0]) {
                    throw new SyntaxException("Expected value not operator here", pos);
                }

                // Keep track of number of operators, so that we can detect errors (ie. too many operators without
                // enough operands to match them).
                operatorCount[0]++;

                while (!operatorStack.isEmpty() &&
                        operatorStack.peek().value instanceof Operator &&
                        (((Operator)operatorStack.peek().value).getPrecedence() > operator.getPrecedence())) {
                    outputQueue.offer(operatorStack.pop());
                }
                operatorStack.push(new Token(operator, pos));
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Moves operators to the output until the nearest group marker is found, and returns that
     * marker; returns null if the stack empties first.
     */
    private static Token popGroup(Queue<Token> outputQueue, Stack<Token> operatorStack) {
        while (true) {
            if (operatorStack.isEmpty()) {
                return null;
            }
            else {
                Token poppedToken = operatorStack.pop();
                if (poppedToken.value == groupMarker) {
                    return poppedToken;
                }
                outputQueue.offer(poppedToken);
            }
        }
    }
}
