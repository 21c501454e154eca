/*
 * Finds specific entries among the cloud service's always-enabled menu actions by their names, so
 * callers can trigger login or logout. getMatchingMenuButton filters those actions with a
 * predicate and returns the first match, and the two helpers supply the exact login label or the
 * "Log Out " prefix. An empty action list raises IllegalStateException, and a nonempty list with
 * no match raises UnexpectedButtonMessageException.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ServiceUtils {

    /**
     * Returns the first button that matches the provided predicate, or throws if there are no buttons or none match.
     */
    public static GeneiousAction getMatchingMenuButton(GeneiousCloudService service, Predicate<GeneiousAction> buttonMatcher, String predicateDescription) {
        List<GeneiousAction> buttons = service.getActionsAlwaysEnabled();
        // We expect at least one button to be present.
        if(buttons.isEmpty()) {
            throw new IllegalStateException("There were no action buttons.");
        }
        // Filtering keeps list order, so when several actions match, the earliest one is returned.
        List<GeneiousAction> matchingButtons = service.getActionsAlwaysEnabled().stream().filter(buttonMatcher).collect(Collectors.toList());
        if(matchingButtons.isEmpty()) {
            // The message names only the first action, e.g. expecting the login label while the
            // menu currently shows a "Log Out ..." entry.
            throw new UnexpectedButtonMessageException("Expected button text to be " + predicateDescription + " but was " + buttons.get(0).getName());
        }
        return matchingButtons.get(0);
    }

    public static GeneiousAction getLogoutButton(GeneiousCloudService service) {
        // A prefix match is used because the logout label carries further text after "Log Out ".
        return getMatchingMenuButton(service, geneiousAction -> geneiousAction.getName().startsWith("Log Out "), "something starting with Log Out ");
    }

    public static GeneiousAction getLoginButton(GeneiousCloudService service) {
        return getMatchingMenuButton(service, geneiousAction -> geneiousAction.getName().equals("Log in to Geneious Biologics..."), "Log in to Geneious Biologics...");
    }

    public static class UnexpectedButtonMessageException extends RuntimeException {
        public UnexpectedButtonMessageException(String message) {
            super(message);
        }
    }

}
