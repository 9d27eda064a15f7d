package com.bradetec.tools.ant;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Test helper: loads the tests' build file into an Ant project, as Ant does for a user's build,
 * runs targets that must fail, and writes and reads the files that the tasks work on.
 */
final class TestBuild {
    static Project load(File work) {
        Project project = new Project();
        project.init();
        project.setUserProperty("work", work.getPath());
        ProjectHelper.configureProject(project,
                                       new File(TestBuild.class.getResource("build.xml").getFile()));
        return project;
    }

    static void assertFails(Project project, String target, String message) {
        try {
            project.executeTarget(target);
            fail(target);
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
