package unnamed;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.ParserInput;

/**
 * Reads one token from the current position of a {@link ParserInput}.
 *
 * @param <T> the type of value read
 */
public interface TokenParser<T> {

    /**
     * @param in the text, read from its current position; the position is left after the token
     * @return the value read
     * @throws ParsingFailedException if the text at the current position is not a valid token
     */
    T parse(ParserInput in) throws ParsingFailedException;
}
