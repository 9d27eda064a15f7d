/*
 * Runs testproperty targets from the tests' build file against p and checks which properties each
 * target sets or leaves unset.
 */
package com.bradetec.tools.ant;

import static com.bradetec.tools.ant.TestBuild.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The testproperty task, run by target from the tests' build file, where p is "Hello World". */
public class TestPropertyTest {
    @Rule public TemporaryFolder work = new TemporaryFolder();

    private Project project;

    @Before
    public void setUp() {
        project = TestBuild.load(work.getRoot());
    }

    @Test
    public void setsPropertyWhenValuePassesTest() {
        project.executeTarget("equals");
        assertEquals("true", project.getProperty("eq"));
    }

    @Test
    public void eachTestAndIgnoreCase() {
        project.executeTarget("tests");
        assertEquals("yes", project.getProperty("ne"));
        assertEquals("true", project.getProperty("sw"));
        assertEquals("true", project.getProperty("ew"));
        // The case-sensitive comparison fails, so cs is never set.
        assertNull(project.getProperty("cs"));
        // The unknown test leaves the earlier value "before" in place.
        assertEquals("before", project.getProperty("unknown"));
    }

    @Test
    public void missingAttributeOrUndefinedPropertyFailsTheBuild() {
        assertFails(project, "no-compare", "are all required");
        assertFails(project, "undefined", "is null");
        // A failed run sets no property.
        assertNull(project.getProperty("x"));
    }
}
