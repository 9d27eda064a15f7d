/*
 * Exercises the tailorscripts task through targets in the tests' build file. Setup loads the
 * project on the work folder and writes v.properties, whose keys the task substitutes into
 * scripts. Tests write scripts, run "file" (one file named by property f) or "dir", then compare
 * contents, backups, modification times and the executable bit.
 */
package com.bradetec.tools.ant;

import static com.bradetec.tools.ant.TestBuild.assertFails;
import static com.bradetec.tools.ant.TestBuild.read;
import static com.bradetec.tools.ant.TestBuild.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tailorscripts task, run by target from the tests' build file on files in a work folder. */
public class TailorScriptsTest {
    /**
     * A fixed timestamp, set on files so a test can tell whether tailoring kept or changed their
     * modification time.
     */
    private static final long TIME = 946684800000L;

    @Rule public TemporaryFolder work = new TemporaryFolder();

    private File dir;
    private Project project;

    @Before
    public void setUp() throws IOException {
        dir = work.getRoot();
        project = TestBuild.load(dir);
        // The file holds a commented key, an empty value, a value with a leading space and a
        // doubled '=', a value starting with ';', and a backslash path. In x.sh below, OPTS=
        // -Da=b==c comes out as " -Da=b=c", and the empty EMPTY leaves EMPTY=keep as it was.
        write(dir, "v.properties", "# JAVA_HOME=/commented\nJAVA_HOME=/opt/jdk\nEMPTY=\n"
                                   + "OPTS= -Da=b==c\nLOG=;off\nJDK=C:\\jdk\n");
    }

    private void tailorFile(String name) {
        // The file target takes its file name from f, so each call picks the script to tailor.
        project.setUserProperty("f", name);
        project.executeTarget("file");
    }

    @Test
    public void tailorsShellScriptFromPropertyFile() throws IOException {
        // Expected result: only active assignments change, shell values are quoted, indentation is
        // kept, and the commented JAVA_HOME line is left alone.
        File script = write(dir, "x.sh", "#!/bin/sh\n# JAVA_HOME=old\nJAVA_HOME=/usr/old\n"
                                         + "  OPTS=-old\nEMPTY=keep\n\necho done\n");
        tailorFile("x.sh");
        assertEquals("#!/bin/sh\n# JAVA_HOME=old\nJAVA_HOME=\"/opt/jdk\"\n"
                     + "  OPTS=\" -Da=b=c\"\nEMPTY=keep\n\necho done\n", read(script));
        // By default a run leaves neither its temp file nor a backup behind.
        assertFalse(new File(dir, "x.sh.temp").exists());
        assertFalse(new File(dir, "x.sh.bak").exists());
    }

    @Test
    public void eachKindOfFileUnderDir() throws IOException {
        // In the ini file ;JAVA_HOME is uncommented with the plain value, while ;LOG keeps its ';'
        // and takes ";off".
        File ini = write(dir, "app.ini", "[s]\n;JAVA_HOME=c:\\old\n;LOG=on\nJDK=x\n");
        File bat = write(dir, "start.bat", "set JAVA_HOME=x\nJAVA_HOME=x\n");
        // Having no extension, this file is treated as a shell script only because of its shebang,
        // so its value is quoted.
        File shebang = write(dir, "launch", "#!/bin/sh\nJAVA_HOME=x\n");
        File unknown = write(dir, "readme", "JAVA_HOME=x\n");
        File excluded = write(dir, "skip.sh", "JAVA_HOME=x\n");
        File unmatched = write(dir, "same.sh", "A=1\n");
        unmatched.setLastModified(TIME);

        project.executeTarget("dir");
        assertEquals("[s]\nJAVA_HOME=/opt/jdk\n;LOG=;off\nJDK=C:\\jdk\n", read(ini));
        assertEquals("set JAVA_HOME=x\nJAVA_HOME=/opt/jdk\n", read(bat));
        assertEquals("#!/bin/sh\nJAVA_HOME=\"/opt/jdk\"\n", read(shebang));
        assertEquals("JAVA_HOME=x\n", read(unknown));
        assertEquals("JAVA_HOME=x\n", read(excluded));
        assertEquals(TIME, unmatched.lastModified());
    }

    @Test
    public void antRunIsTailoredAsShellScriptAndMadeExecutable() throws IOException {
        // The space after "#!" still marks a shell script, and the asserts also expect the file to
        // be made executable.
        File antRun = write(dir, "antRun", "#! /bin/sh\nJAVA_HOME=x\nexec \"$@\"\n");
        project.executeTarget("dir");
        assertEquals("#! /bin/sh\nJAVA_HOME=\"/opt/jdk\"\nexec \"$@\"\n", read(antRun));
        assertTrue(antRun.canExecute());
    }

    @Test
    public void onWindowsDropsSetAndTurnsBackslashes() throws IOException {
        File bat = write(dir, "start.bat", "set JAVA_HOME=x\n");
        File script = write(dir, "x.sh", "JDK=x\n");
        String system = System.getProperty("os.name");
        // os.name is changed only for this run and restored in finally, so later tests see the
        // real value even if the target throws.
        System.setProperty("os.name", "Windows_10");
        try {
            project.executeTarget("dir");
        } finally {
            System.setProperty("os.name", system);
        }
        // The bat's "set" line now takes the value, and C:\jdk in the shell script becomes C:/jdk.
        assertEquals("set JAVA_HOME=/opt/jdk\n", read(bat));
        assertEquals("JDK=\"C:/jdk\"\n", read(script));
    }

    @Test
    public void keepBackupReplacesOlderBackupAndKeepsTime() throws IOException {
        // Tailoring with backup=true should replace this older backup with the script's
        // pre-tailoring text.
        write(dir, "x.sh.bak", "older\n");
        File script = write(dir, "x.sh", "JAVA_HOME=x\n");
        script.setLastModified(TIME);
        project.setUserProperty("backup", "true");
        tailorFile("x.sh");
        assertEquals("JAVA_HOME=x\n", read(new File(dir, "x.sh.bak")));
        assertEquals("JAVA_HOME=\"/opt/jdk\"\n", read(script));
        assertEquals(TIME, script.lastModified());

        // Resets content and time so the second run, with preserve=false, can be seen to change
        // the time.
        write(dir, "x.sh", "JAVA_HOME=y\n").setLastModified(TIME);
        project.setUserProperty("preserve", "false");
        tailorFile("x.sh");
        assertEquals("JAVA_HOME=y\n", read(new File(dir, "x.sh.bak")));
        assertNotEquals(TIME, script.lastModified());
    }

    @Test
    public void missingInputOrLeftoverTempFailsTheBuild() throws IOException {
        write(dir, "x.sh", "JAVA_HOME=x\n");
        // A leftover temp file should stop tailoring of x.sh with an "already exists" failure.
        write(dir, "x.sh.temp", "");
        assertFails(project, "no-source", "Either the file or the dir");
        assertFails(project, "no-propertyfile", "propertyFile attribute is required");
        project.setUserProperty("f", "absent.sh");
        assertFails(project, "file", "doesn't exist");
        project.setUserProperty("f", "x.sh");
        assertFails(project, "file", "already exists");
        new File(dir, "v.properties").delete();
        // The temp file still exists here, yet the expected failure is the missing property
        // file's, so that check comes first.
        assertFails(project, "file", "does not exist");
        // None of the failed runs altered the script.
        assertEquals("JAVA_HOME=x\n", read(new File(dir, "x.sh")));
    }
}
