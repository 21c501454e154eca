package com.nordedex.fileimportexport.builder;

/**
 * Base for builders that collect imported or generated sequences and store them either as one
 * sequence list or as separate sequences. When the user is asked and chooses an answer for the rest
 * of the session (for example the rest of a folder import), that answer is remembered until
 * {@link #reset()}.
 */
public class SequenceListBuilder {

    /**
     * How sequences are stored.
     */
    public enum CreateSequenceListAction {
        /** Ask the user. */
        AskUser,
        /** Ask the user once; the answer is then used for the rest of the session. */
        AskUserOnce,
        /** Store the sequences together in one sequence list. */
        CreateSequenceList,
        /** Store each sequence as its own document. */
        CreateStandAloneSequences
    }

    private static CreateSequenceListAction rememberedAction = null;

    private final CreateSequenceListAction action;

    public SequenceListBuilder(CreateSequenceListAction action) {
        this.action = action;
    }

    /**
     * @return the action given to this builder, or the remembered answer if the user is to be asked
     *         and has already answered for the session
     */
    public CreateSequenceListAction getAction() {
        if ((action == CreateSequenceListAction.AskUser || action == CreateSequenceListAction.AskUserOnce) && rememberedAction != null) {
            return rememberedAction;
        }
        return action;
    }

    /**
     * Remembers the user's answer for the rest of the session.
     */
    protected static synchronized void rememberAction(CreateSequenceListAction answer) {
        rememberedAction = answer;
    }

    /**
     * Forgets any remembered answer, so the user is asked again.
     */
    public static synchronized void reset() {
        rememberedAction = null;
    }
}
