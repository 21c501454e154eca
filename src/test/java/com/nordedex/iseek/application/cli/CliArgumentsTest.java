/*
 * Checks the two static helpers that decide whether start arguments mean a command-line run and
 * that trim those arguments for it. "cli" after a leading option counts as an invocation, and so
 * does an operation flag. A lone file path or an empty array does not. With the flag set to true,
 * stripping drops the leading "-distributionVersion cli" pair and the Windows named-pipe argument,
 * and keeps the rest in order. With false, the array comes back unchanged.
 */
package com.nordedex.iseek.application.cli;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CliArgumentsTest {

    @Test
    public void startArgumentsThatNameAnOperationReachTheCommandLine() {
        assertTrue(CliArguments.isCliInvocation(new String[]{"-distributionVersion", "cli"}));
        assertTrue(CliArguments.isCliInvocation(new String[]{"--operation", "com.example.Op", "in.fasta"}));
    }

    @Test
    public void aFileToOpenIsNoCommandLineInvocation() {
        assertFalse(CliArguments.isCliInvocation(new String[]{"/home/user/sequences.fasta"}));
        assertFalse(CliArguments.isCliInvocation(new String[0]));
    }

    @Test
    public void leadingArgumentsAndNamedPipesAreStripped() {
        String[] stripped = CliArguments.stripLeadingArgs(
                new String[]{"-distributionVersion", "cli", "-i", "op", "\\\\.\\pipe\\NamedPipe1", "in.fasta"}, true);
        assertArrayEquals(new String[]{"-i", "op", "in.fasta"}, stripped);
        assertArrayEquals(new String[]{"cli", "x"}, CliArguments.stripLeadingArgs(new String[]{"cli", "x"}, false));
    }
}
