package com.nordedex.geneious.common.operations;

/**
 * Messages shown for document operations.
 */
public final class OperationMessages {
    private OperationMessages() {
    }

    /**
     * @return the message shown when an operation is chosen that cannot run on the selected documents,
     * e.g. "Align cannot be performed on the selected documents." followed by the operation's help
     */
    public static String getSemiDisabledMessage(String actionName, String help) {
        if (help == null) {
            help = "No help available for this operation";
        }
        if (actionName.endsWith("...")) {
            actionName = actionName.substring(0, actionName.length() - 3);
        }
        return "<html>" + actionName + " cannot be performed on the selected documents.<br><br>" +
                "<b>Help:</b><br><br>" + help + "</html>";
    }

    public static String semiDisabledMessage(String actionName, String help) {
        return getSemiDisabledMessage(actionName, help);
    }
}
