/*
 * Resolves a typed user name against a list of server users. The constructor keeps only users
 * whose name equals the typed one after trimming and ignoring case. findMatchingUser then prefers
 * an exact match, then a trimmed match, then a case-insensitive one. hasAmbiguousMatch reports
 * when the best tier holding any match holds more than one user.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.plugins.serverDatabase.admin.ServerUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class UserNameMatcher {
    private final String userName;
    private final List<ServerUser> matches;

    private final Predicate<ServerUser> exactMatch;
    private final Predicate<ServerUser> trimmedMatch;
    private final Predicate<ServerUser> ignoreCaseMatch;

    /**
     * A null userName throws NullPointerException; a null user list gives no matches.
     */
    UserNameMatcher(String userName, List<ServerUser> users) {
        if (userName == null) {
            throw new NullPointerException("userName cannot be null");
        }
        this.userName = userName;
        this.exactMatch = serverUser -> userName.equals(serverUser.userName);
        this.trimmedMatch = serverUser -> userName.trim().equals(serverUser.userName.trim());
        this.ignoreCaseMatch = serverUser -> userName.trim().equalsIgnoreCase(serverUser.userName.trim());
        if (users == null){
            matches = new ArrayList<>();
        } else {
            matches = users.stream().filter(ignoreCaseMatch).collect(Collectors.toList());
        }
    }

    /**
     * @param dbVendor database type
     * @return false for PostgreSQL, MariaDB and MySQL, true for other vendors
     */
    public static boolean isCaseSensitive(DatabaseVendor dbVendor) {
        switch (dbVendor) {
            case POSTGRESQL:
            case MARIADB:
            case MYSQL:
                return false;
            default:
                return true;
        }
    }

    List<String> getSimilarUserNames() {
        // Every stored match already passes ignoreCaseMatch, so this lists the names of all
        // matches.
        return matches.stream().filter(ignoreCaseMatch).map(u -> u.userName).collect(Collectors.toList());
    }

    /**
     * With users Bob and bob, the input bob has one exact match and is not ambiguous, while BOB
     * has no exact or trimmed match and two case-insensitive ones, so it is ambiguous.
     */
    boolean hasAmbiguousMatch() {
        if (matches.size() <= 1) {
            return false;
        }
        // if there is exactly one exact match, then it is not ambiguous.
        // if there are no exact matches, and there is one trimmed match, then it is not ambiguous
        // if there are no trimmed matches, and one ignore case match... then it is not ambiguous
        long numExact = matches.stream().filter(exactMatch).count();
        long numTrimmed = matches.stream().filter(trimmedMatch).count();
        long numIgnoreCase = matches.stream().filter(ignoreCaseMatch).count();
        if (numExact == 1) {
            return false;
        }
        if (numExact != 0) {
            return true;
        }
        if (numTrimmed == 1) {
            return false;
        }
        if (numTrimmed != 0) {
            return true;
        }

        if (numIgnoreCase == 1) {
            return false;
        }
        return true;

    }

    boolean isEmpty(){
        return matches.size() == 0;
    }

    /**
     * Within a tier the first user in list order wins; with no matches it throws
     * IllegalArgumentException, so callers check isEmpty first.
     */
    ServerUser findMatchingUser(){
        Optional<ServerUser> exactMatch = matches.stream().filter(this.exactMatch).findFirst();
        if(exactMatch.isPresent())
            return exactMatch.get();

        Optional<ServerUser> trimmedMatch = matches.stream().filter(this.trimmedMatch).findFirst();
        if(trimmedMatch.isPresent())
            return trimmedMatch.get();

        Optional<ServerUser> ignoreCaseMatch = matches.stream().filter(this.ignoreCaseMatch).findFirst();
        if(ignoreCaseMatch.isPresent())
            return ignoreCaseMatch.get();
        throw new IllegalArgumentException(String.format("Cannot find a user with username: '%s' ", userName));
    }

    public String getAmbiguousMessage() {
        // Each similar name is wrapped in single quotes with spaces turned into &nbsp; so the HTML
        // keeps them visible; the names bob and Bob with a trailing space are listed as
        // 'bob'<br/>'Bob&nbsp;'.
        return "<html>" +
                "<p>" +
                "<b> Can't log in because the user name has multiple possible matches.</b>" +
                "<br/><br/>Enter the exact user name to connect, matching the case and any white space characters. " +
                "If you require help, or would like to change the user name for your account, please contact " +
                "your system administrator." +
                "</p>" +
                "<br/>Similar user accounts:<br/>" + getSimilarUserNames().stream().map(n -> n.replace(" ", "&nbsp;")).collect(Collectors.joining("'<br/>'", "'", "'"));
    }
}
