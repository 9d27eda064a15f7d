/*
 * Rewrites configuration and script files in place as an Ant task, replacing the value of each
 * key=value line whose key appears in a supplied property file. execute validates the attributes,
 * loads the property file into the shared properties field and detects Windows once. It then
 * passes the single file, and every file the directory scanner includes, to processFile.
 * processFile streams each file into a sibling ".temp" file and swaps it in for the original,
 * optionally keeping a ".bak" copy whose timestamp setFileLastModified carries over. The file
 * type, chosen from the extension or the first line, decides how keys and values are rewritten.
 */
package com.bradetec.tools.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.util.FileUtils;

public class TailorScripts extends MatchingTask {
    private File src = null;
    private File dir = null;
    /**
     * When true, the original is kept as <name>.bak instead of being deleted after a rewrite.
     */
    private boolean keepBackup = false;
    private File propertyFile = null;
    private Properties properties = null;

    /**
     * Only applied when keepBackup is set; the rewritten file then takes over the original's
     * modification time.
     */
    private boolean preserveLastModified = true;
    /**
     * Resolved by reflection on first use in setFileLastModified and reused afterwards.
     */
    private Method setLastModified = null;
    /**
     * Static, so the one-time method lookup is serialized across all task instances.
     */
    private static Object lockReflection = new Object();
    /**
     * File kinds for processFile; a file that stays UNKNOWN after its first line is left
     * untouched.
     */
    private static final int UNKNOWN = 0;
    private static final int WINDOWS_BAT = 1;
    private static final int UNIX_SHELL = 2;
    private static final int INI = 3;
    /**
     * Set once per execute from os.name; it decides "set " stripping for .bat files, slash
     * conversion in shell values, and whether antRun gets chmod.
     */
    private boolean isWindows = false;

    public void execute() throws BuildException {
        // At least one of file and dir is needed; when both are given, the single file is
        // processed first, then the scanned directory.
        if (src == null && dir == null) {
            throw new BuildException("Either the file or the dir attribute must be specified",
                                     getLocation());
        }
        if (propertyFile == null) {
            throw new BuildException("The propertyFile attribute is required.");
        }

        if (propertyFile != null && !propertyFile.exists()) {
            String message = "Property file " + propertyFile.getPath() + " does not exist.";
            throw new BuildException(message, getLocation());
        }

        if (propertyFile != null) {
            // Loaded before any file is touched, since processFile looks up every key in it.
            properties = getProperties(propertyFile);
        }

        isWindows = System.getProperty("os.name").startsWith("Windows");

        if (src != null) {
            processFile(src);
        }

        if (dir != null) {
            // The include and exclude patterns inherited from MatchingTask filter the files, and
            // the returned paths are relative to dir.
            DirectoryScanner ds = super.getDirectoryScanner(dir);
            String[] files = ds.getIncludedFiles();
            for (int i = 0; i < files.length; i++) {
                processFile(new File(dir, files[i]));
            }
        }
    }

    private void processFile(File source) throws BuildException {
        if (!source.exists()) {
            throw new BuildException("TailorScripts: source file " + source.getPath()
                                     + " doesn't exist", getLocation());
        }
        log("Processing file " + source.getPath(), Project.MSG_VERBOSE);

        // Output goes to a sibling file so the source stays intact until the whole copy succeeds;
        // a leftover .temp file stops the task rather than being overwritten.
        File temp = new File(source.getPath() + ".temp");
        File backup = new File(source.getPath() + ".bak");

        if (temp.exists()) {
            throw new BuildException("TailorScripts: temporary file " + temp.getPath()
                                     + " already exists", getLocation());
        }

        int type = UNKNOWN;

        // The extension decides the type: "run.bat" is WINDOWS_BAT, "app.ini" is INI, and "env.sh"
        // or any path ending in antRun is UNIX_SHELL; anything else waits for the first line.
        if (source.getPath().endsWith(".bat")) {
            type = WINDOWS_BAT;
        } else if (source.getPath().endsWith(".ini")) {
            type = INI;
        } else if (source.getPath().endsWith(".sh") || source.getPath().endsWith("antRun")) {
            type = UNIX_SHELL;
        }

        BufferedReader in = null;
        BufferedWriter out = null;
        try {
            in = new BufferedReader(new FileReader(source));
            out = new BufferedWriter(new FileWriter(temp));

            String line = null;
            int lineNumber = 0;
            boolean foundValueToReplace = false;
            while ((line = in.readLine()) != null) {
                lineNumber++;
                if (lineNumber == 1) {
                    // Files without a known extension, other than antRun, count as shell scripts
                    // only if line 1 is a "#!/bin/sh" shebang.
                    if (type == UNKNOWN && line.startsWith("#!/bin/sh")) {
                        type = UNIX_SHELL;
                    }
                    if (type == UNKNOWN) {
                        // Leaving the loop with nothing replaced makes the code below delete the
                        // temp file, so unknown files are never changed.
                        break;
                    }
                }
                // Only the text before the first '=' is used as the key, and the rest of the line
                // is dropped when a replacement is written. Lines with no token, such as empty
                // lines, are copied as they are.
                StringTokenizer st = new StringTokenizer(line, "=");
                String key = "";
                if (st.hasMoreTokens()) {
                    key = st.nextToken();
                    String lookupKey = key;
                    // On Windows, "set JAVA_HOME=C:\old" gives key "set JAVA_HOME" and lookup key
                    // "JAVA_HOME"; the written line keeps "set JAVA_HOME" in front of the new
                    // value.
                    if (isWindows && (type == WINDOWS_BAT)) {
                        lookupKey = removePrefix(lookupKey, "set ");
                    }
                    // A leading ';' marks a commented-out entry and is stripped for the lookup;
                    // removePrefix also trims, so ";path " looks up "path".
                    lookupKey = removePrefix(lookupKey, ";");
                    log("Attempting a match on: " + lookupKey, Project.MSG_DEBUG);
                    String value = properties.getProperty(lookupKey);
                    if (value != null) {
                        // On Windows a shell value C:\java\jdk becomes "C:/java/jdk", quotes
                        // included, so the shell sees forward slashes and a path with spaces stays
                        // one word.
                        if (isWindows && (type == UNIX_SHELL)) {
                            value = value.replace('\\', '/');
                        }
                        if (type == UNIX_SHELL) {
                            value = "\"" + value + "\"";
                        }
                        // a commented-out key is uncommented unless
                        // the new value itself starts with ';'
                        if (key.startsWith(";") && !value.startsWith(";")) {
                            // In an .ini file, ";path=old" with the value c:\new becomes
                            // "path=c:\new"; a value starting with ';' keeps the line commented
                            // out.
                            key = removePrefix(lookupKey, ";");
                        }

                        log("Replacing " + key + " --> " + value, Project.MSG_VERBOSE);

                        out.write(key + "=" + value);
                        foundValueToReplace = true;
                    } else {
                        out.write(line);
                    }
                } else {
                    out.write(line);
                }
                // Every line, replaced or not, ends with the platform line separator, so the
                // file's line endings may change.
                out.newLine();
            }
            // Both streams are closed before any rename or delete, because open handles can block
            // those operations on Windows.
            out.close();
            in.close();

            // A file with no replaced key, including an empty one, is left as it was; antRun is
            // always swapped in so it can get execute permission below.
            if (!foundValueToReplace && !source.getPath().endsWith("antRun")) {
                temp.delete();
                return;
            }

            if (keepBackup) {
                if (preserveLastModified) {
                    // The new content takes over the original's timestamp before the original
                    // becomes the .bak file.
                    setFileLastModified(temp, source.lastModified());
                }
                // An old backup is removed first, because renaming onto an existing file fails on
                // some platforms.
                if (backup.exists()) {
                    backup.delete();
                }
                source.renameTo(backup);
            } else {
                source.delete();
            }

            // The source path is free by now, since the original was either renamed to .bak or
            // deleted.
            temp.renameTo(source);

            //give it execute permission on Unix platforms
            if (!isWindows && (source.getPath().endsWith("antRun"))) {
                try {
                    // The argument array avoids shell parsing of the path, and waitFor makes sure
                    // the permission is set before the next file is processed.
                    String[] cmd = { "chmod", "ugo+x", source.getPath() };
                    Process p = Runtime.getRuntime().exec(cmd);
                    p.waitFor();
                } catch (Exception e) {
                    // failure to set the permission is ignored
                }
            }
        } catch (IOException e) {
            // the source is still untouched: close both files and remove the partial ".temp"
            FileUtils.close(in);
            FileUtils.close(out);
            temp.delete();
            e.printStackTrace();
            // The IOException is wrapped with the task location so that Ant reports where the
            // build failed.
            throw new BuildException(e, getLocation());
        }
    }

    /**
     * Strips the prefix once if s starts with it and always trims the result; a null or empty
     * prefix only trims, and ("set X ", "set ") gives "X".
     */
    private String removePrefix(String s, String prefix) {
        if (prefix != null && !"".equals(prefix)) {
            if (s.startsWith(prefix)) {
                return s.substring(prefix.length()).trim();
            }
        }
        return s.trim();
    }

    /**
     * Changes the modification time of the source file to the desired modification
     * time. On JDK 1.1 only a warning is logged, since the setLastModified method
     * is available only on JDK 1.2+. A negative time sets the current time.
     * 
     * @param source the File whose modification time is to be set
     * @param time the time to which the last modification time is to be set
     *
     * @exception BuildException if the setting of the last modification time fails
     */
    void setFileLastModified(File source, long time) throws BuildException {
        // A version string starting with "1.1." means File.setLastModified is unavailable, so the
        // timestamp is left alone instead of failing the build.
        if (System.getProperty("java.version").startsWith("1.1.")) {
            log("Cannot change the modification time of " + source + " in JDK 1.1",
                Project.MSG_WARN);
            return;
        } else {
            // The setLastModified method is looked up by reflection.
            if (setLastModified == null) {
                // The field is tested again under the lock, so only the first caller performs the
                // lookup.
                synchronized (lockReflection) {
                    if (setLastModified == null) {
                        try {
                            Class[] classArg = { Long.TYPE };
                            setLastModified = File.class.getMethod("setLastModified", classArg);
                        } catch (NoSuchMethodException e) {
                            throw new BuildException("File.setlastModified not in JDK > 1.1?", e);
                        }
                    }
                }
            }

            Object[] setLastModifiedArgs = new Object[1];
            // A negative time, such as -1, is replaced by the current clock time; any other value
            // is set as given.
            if (time < 0) {
                setLastModifiedArgs[0] = new Long(System.currentTimeMillis());
            } else {
                setLastModifiedArgs[0] = new Long(time);
            }
            try {
                log("Setting modification time for " + source, Project.MSG_VERBOSE);
                setLastModified.invoke(source, setLastModifiedArgs);
            } catch (InvocationTargetException ite) {
                // The exception thrown inside setLastModified is unwrapped so the build error
                // shows the real cause.
                Throwable target = ite.getTargetException();
                throw new BuildException("Exception setting the modification time of " + source,
                                         target);
            } catch (Throwable other) {
                throw new BuildException("Exception setting the modification time of " + source,
                                         other);
            }
        }
    }

    public void setFile(File source) {
        this.src = source;
    }

    public void setDir(File dir) {
        this.dir = dir;
    }

    public void setPropertyFile(String file) {
        // A relative name is resolved against the project base directory.
        this.propertyFile = getProject().resolveFile(file);
    }

    public void setPrefix(String prefix) {
        // the prefix attribute is accepted but ignored
    }

    public void setKeepBackup(boolean keepBackup) {
        this.keepBackup = keepBackup;
    }

    public void setPreserveLastModified(String preserve) {
        // Project.toBoolean treats "true", "yes" and "on" as true and anything else as false.
        preserveLastModified = Project.toBoolean(preserve);
    }

    /**
     * Parses key=value lines by hand; unlike Properties.load, this keeps backslashes in values
     * such as Windows paths literally.
     */
    public Properties getProperties(File propertyFile) throws BuildException {
        Properties prop = new Properties();
        String line = null;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(propertyFile));

            while ((line = bufferedReader.readLine()) != null) {
                // Lines starting with '#' are comments; lines without '=' or without a value are
                // skipped as well.
                if (line.startsWith("#")) {
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line, "=");
                String key = "";
                String val = "";
                if (st.hasMoreTokens()) {
                    key = st.nextToken();
                    if (st.hasMoreTokens()) {
                        val = st.nextToken();
                        // Tokens after the value are joined again, so "url=a=b" maps url to "a=b".
                        // Consecutive '=' signs collapse because the tokenizer skips empty tokens,
                        // and neither the key nor the value is trimmed.
                        while (st.hasMoreTokens()) {
                            val = val + "=" + st.nextToken();
                        }
                        prop.put(key, val);
                    }
                }
            }
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            String message = "Property file (" + propertyFile.getPath() + ") not found.";
            throw new BuildException(message);
        } catch (IOException e) {
            // The reader is closed here too, because the read loop can fail after the file was
            // opened.
            FileUtils.close(bufferedReader);
            String message = "Property file (" + propertyFile.getPath() + ") cannot be loaded.";
            throw new BuildException(message);
        }

        return prop;
    }
}
