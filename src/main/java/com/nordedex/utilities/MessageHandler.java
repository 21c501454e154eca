package com.nordedex.utilities;

/**
 * Receives messages of one type.
 *
 * @param <T> the message type
 */
public interface MessageHandler<T> {

    /**
     * @return true if the message was handled
     */
    boolean handle(T message);
}
