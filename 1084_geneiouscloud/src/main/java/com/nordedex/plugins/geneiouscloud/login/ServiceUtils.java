/*
 * Finds the login or logout button among a cloud service's always-enabled actions by testing each
 * action name against a predicate and returning the first match. With no actions at all it throws
 * IllegalStateException; with actions but no match it throws UnexpectedButtonMessageException.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ServiceUtils {
    public static GeneiousAction getMatchingMenuButton(GeneiousCloudService service,
                                                       Predicate<GeneiousAction> buttonMatcher,
                                                       String predicateDescription) {
        List<GeneiousAction> buttons = service.getActionsAlwaysEnabled();
        if (buttons.isEmpty()) {
            throw new IllegalStateException("There were no action buttons.");
        }
        List<GeneiousAction> matchingButtons = service.getActionsAlwaysEnabled().stream()
                .filter(buttonMatcher).collect(Collectors.toList());
        if (matchingButtons.isEmpty()) {
            // Only the first action's name appears in the message as the actual text, even when
            // several actions exist.
            throw new UnexpectedButtonMessageException("Expected button text to be " + predicateDescription + " but was " + buttons.get(0).getName());
        }
        return matchingButtons.get(0);
    }

    public static GeneiousAction getLogoutButton(GeneiousCloudService service) {
        // The prefix includes a trailing space, so a name of exactly "Log Out" does not match.
        return getMatchingMenuButton(service, geneiousAction -> geneiousAction.getName().startsWith("Log Out "), "something starting with Log Out ");
    }

    public static GeneiousAction getLoginButton(GeneiousCloudService service) {
        // Case-sensitive exact match, with no trimming of the action name.
        return getMatchingMenuButton(service, geneiousAction -> geneiousAction.getName().equals("Log In to Geneious Account..."),
                "Log In to Geneious Account...");
    }

    /**
     * A separate type, so callers can tell a no-match failure apart from the IllegalStateException
     * thrown when there are no buttons.
     */
    public static class UnexpectedButtonMessageException extends RuntimeException {
        public UnexpectedButtonMessageException(String s) {
            super(s);
        }
    }
}
