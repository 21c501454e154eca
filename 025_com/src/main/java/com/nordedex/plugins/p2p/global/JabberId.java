/*
 * Jabber address split into user, host and resource, with ordering, equality, formatting and
 * static validity checks. isValid splits a raw string at the first '@' and the first '/' and runs
 * the private validators. The validators signal failure by throwing RuntimeException, which the
 * public checks turn into false. isProgramResource tests whether an address's resource begins with
 * the program name.
 */
package com.nordedex.plugins.p2p.global;

import com.nordedex.geneious.common.Program;

import java.util.regex.Pattern;

/**  JabberId
     Represents a user@host/resource string + means of testing validity.
 */
public class JabberId implements Comparable {

    public static final String PROGRAM_NAME = Program.name();

    /**
     * Takes the text after the first '/'. With no slash, indexOf gives -1 and the whole string is
     * tested.
     */
    public static boolean isProgramResource(String from) {
        if( from == null )
            return false;
        return from.substring(from.indexOf('/')+1).startsWith(PROGRAM_NAME);
    }

    private String host;
    private String resource;
    private String user;

    /**
     * When user is null, the host comparison stands, or -1 if the other user is set; otherwise the
     * user comparison alone decides. Resources are compared only when the result so far is 0, and
     * a null resource sorts before a set one.
     */
    public int compareTo( Object o ) {
        JabberId other = (JabberId)o;
        int ret = host.compareTo(other.host);
        if( user == null ) {
            if( other.user != null )
                ret = -1;
        } else
            ret = user.compareTo(other.user);
            
        if( ret == 0 ) {
            if( resource == null ) {
                if( other.resource != null )
                    ret = -1;
            } else
                ret = resource.compareTo(other.resource);
        }
        return ret;
    }

    /**  equals
        Equality ignores the resource.
     */
    public boolean equals(Object o) {
        // True when the hosts match and both users are null, or when both users are non-null and
        // equal; the resource never takes part.
        if( o instanceof JabberId ) {
            JabberId other = (JabberId) o;
            return ( host.equals(other.host) && (user == null && other.user == null ) ) ||
                    ( user != null && user.equals(other.user) );
        }
        return false;
    }

    /**
     * The "user@" part is left out when user is null or empty, and the "/resource" part likewise;
     * user "a", host "h" and no resource give "a@h".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if( user != null && !"".equals(user) ) {
            builder.append(user);
            builder.append('@');
        }

        builder.append(host);

        if( resource != null && !"".equals(resource)) {
            builder.append('/');
            builder.append(resource);
        }
        return builder.toString();
    }

    public static boolean isValid(final String address) {
        if( address == null )
            return false;
        String u, h, r;
        u = h = r = null;

        int at, slash;
        at = address.indexOf('@');
        slash = address.indexOf('/');
        int nextStart=0;
        // For "a@h/r", at is 1 and slash is 3, giving user "a", host "h" and resource "r". An '@'
        // at index 0 is not taken as a separator, so it stays in the host.
        if( at > 0 ) {
            u = address.substring(0, at);
            nextStart = at + 1;
        }
        // A slash before the '@', as in "h/r@x", makes substring throw. That exception is caught
        // below, so the address counts as invalid.
        if( slash > 0 ) {
            h = address.substring(nextStart, slash);
            nextStart = slash + 1;
            r = address.substring(nextStart, address.length());
        } else {
            h = address.substring(nextStart);
        }
        try {
            validateUser(u);
            validateHost(h);
            validateResource(r);
            return true;
        } catch( RuntimeException e ) {
            return false;
        }
    }

    public static boolean isValidHost(final String host) {
        try {
            validateHost(host);
            return true;
        } catch( RuntimeException e ) {
            return false;
        }
    }

    /**
     * A null host throws NullPointerException, which the callers' catch turns into false. The
     * length is counted in default-charset bytes, and ^.+$ requires at least one character with no
     * line terminator.
     */
    private static void validateHost(final String host1) throws RuntimeException {
        // One definition of a host says it has to be less than 1024 bytes.
        if( host1.getBytes().length > 1023)
            throw new RuntimeException("host has more than 1023 bytes");
        if( !Pattern.matches("^.+$", host1) )
            throw new RuntimeException("host has invalid characters");
    }

    private static void validateResource(String resource1) throws RuntimeException {
        // An address without a resource part is allowed.
        if( resource1 == null )
            return;
        // One definition of a resource has to be less then 1024 bytes
        if( resource1.getBytes().length > 1023 )
            throw new RuntimeException("resource has more than 1023 bytes");
        
        // Word characters with a single '.', '_' or '-' between runs: "Work-1" passes, but "a..b",
        // "-a" and any text with a space fail.
        if( !Pattern.matches("^\\w+([\\._-]?\\w+)*$", resource1) )
            throw new RuntimeException("resource has invalid characters");
    }

    public static boolean isValidUser(final String user1) {
        try {
            validateUser(user1);
            return true;
        } catch ( RuntimeException e ) {
            return false;
        }
    }

    private static void validateUser(String user1) throws RuntimeException {
        // A null user is allowed, as for an address without an '@'.
        if( user1 == null )
            return;
        if( user1.getBytes().length > 1023 )
            throw new RuntimeException("user has more than 1023 bytes");
        // Word characters, optionally joined by single '.', '_' or '-' separators.
        if( !Pattern.matches("^\\w+([\\._-]?\\w+)*$", user1) )
            throw new RuntimeException("user has invalid characters");
    }

}
