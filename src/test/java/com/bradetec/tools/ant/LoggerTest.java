/*
 * Checks the Logger build listener attached the way an embedding program would attach it. Setup
 * points its output and error streams at in-memory buffers, registers it on a project loaded from
 * the tests' build file, and fires build start. Each test then runs targets, fires build finish
 * and inspects each buffer.
 */
package com.bradetec.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Logger as a program that embeds Ant adds it: created, given its streams, listening. */
public class LoggerTest {
    @Rule public TemporaryFolder work = new TemporaryFolder();

    /**
     * Everything the logger prints lands in these buffers, read only after the build is finished.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private Project project;

    @Before
    public void setUp() {
        project = TestBuild.load(work.getRoot());
        Logger logger = new Logger();
        logger.setOutputPrintStream(new PrintStream(out, true));
        logger.setErrorPrintStream(new PrintStream(err, true));
        project.addBuildListener(logger);
        // Ant's listener order is start, targets, finish, so the start is fired before any test
        // runs a target.
        project.fireBuildStarted();
    }

    @Test
    public void showsOnlyWarningsAndTheirTargetsWithNoFooter() {
        project.executeTarget("silent");
        project.executeTarget("loud");
        // A null throwable reports success, yet the asserts below expect neither the success
        // banner nor the total time.
        project.fireBuildFinished(null);

        String shown = out.toString();
        assertTrue(shown, shown.contains("shown"));
        assertTrue(shown, shown.contains("loud:"));
        assertFalse(shown, shown.contains("hidden"));
        assertFalse(shown, shown.contains("silent:"));
        assertFalse(shown, shown.contains("BUILD SUCCESSFUL"));
        assertFalse(shown, shown.contains("Total time"));
        // A successful build leaves the error stream empty.
        assertEquals("", err.toString());
    }

    @Test
    public void failedBuildWritesItsMessageToTheErrorStream() {
        try {
            project.executeTarget("fail");
        } catch (BuildException e) {
            // Handing the exception to fireBuildFinished is how listeners learn of a failure. The
            // logger should write the failure banner and the exception's message to err, and not
            // Ant's usual failure line to out.
            project.fireBuildFinished(e);
        }
        String failed = err.toString();
        assertTrue(failed, failed.contains("EXECUTION FAILED"));
        assertTrue(failed, failed.contains("boom"));
        assertFalse(out.toString(), out.toString().contains("BUILD FAILED"));
    }
}
