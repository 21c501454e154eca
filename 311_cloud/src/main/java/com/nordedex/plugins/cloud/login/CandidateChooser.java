/*
 * Callback for picking one ping candidate from a list; usable as a lambda.
 */
package com.nordedex.plugins.cloud.login;

import java.util.List;

@FunctionalInterface
public interface CandidateChooser {
    AuthenticationManager.PingCandidate chooseCandidate(List<AuthenticationManager.PingCandidate> candidates);
}
