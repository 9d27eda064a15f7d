package com.bradetec.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.tools.ant.BuildException;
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
        assertNull(project.getProperty("cs"));
        assertEquals("before", project.getProperty("unknown"));
    }

    @Test
    public void missingAttributeOrUndefinedPropertyFailsTheBuild() {
        String[][] cases = { { "no-compare", "are all required" }, { "undefined", "is null" } };
        for (int i = 0; i < cases.length; i++) {
            try {
                project.executeTarget(cases[i][0]);
                fail(cases[i][0]);
            } catch (BuildException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(cases[i][1]));
            }
        }
        assertNull(project.getProperty("x"));
    }
}
