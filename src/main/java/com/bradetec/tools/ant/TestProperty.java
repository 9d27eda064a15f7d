/*
 * Sets an Ant property when another property's value passes a string test, for example setting a
 * flag when a property starts with a given prefix. execute checks the four required attributes,
 * reads the named property and calls makeComparison, which applies equals, notequals, startswith
 * or endswith. Only a true result sets property to value, which defaults to "true".
 */
package com.bradetec.tools.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class TestProperty extends Task {
    private String name;
    private String nameValue;
    private String test;
    private String compare;
    private String property;
    private String value;
    private boolean ignorecase;

    public TestProperty() {
        this.value = "true";
        // Comparisons ignore case unless ignorecase is set to false.
        this.ignorecase = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTest(String test) {
        this.test = test;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setIgnoreCase(boolean ignorecase) {
        this.ignorecase = ignorecase;
    }

    public void execute() throws BuildException {
        //test required properties
        if (name == null || test == null || compare == null || property == null) {
            throw new BuildException("attributes name, test, compare and property are all required",
                                     getLocation());
        }

        //retrieve value for property name
        nameValue = getProject().getProperty(name);
        // An undefined property fails the build instead of counting as a failed test.
        if (nameValue == null) {
            throw new BuildException("value of property in name attribute is null", getLocation());
        }

        if (!makeComparison()) {
            return;
        }

        getProject().setProperty(property, value);
    }

    private boolean makeComparison() {
        // Both sides are lowercased in place, so the fields keep the lowercased text afterwards.
        if (ignorecase) {
            nameValue = nameValue.toLowerCase();
            compare = compare.toLowerCase();
        }
        // The test name is always case-insensitive, so "StartsWith" works like "startswith".
        test = test.toLowerCase();

        //equals, notequals, startswith, endswith
        log("name=\"" + nameValue + "\" test=\"" + test + "\" compare=\"" + compare + "\"",
            Project.MSG_DEBUG);

        // A name value of "Linux" with test startswith and compare "LIN" becomes "linux" and "lin"
        // under ignorecase, so the result is true.
        if (test.equals("equals")) {
            return nameValue.equals(compare);
        }

        if (test.equals("notequals")) {
            return !nameValue.equals(compare);
        }

        if (test.equals("startswith")) {
            return nameValue.startsWith(compare);
        }

        if (test.equals("endswith")) {
            return nameValue.endsWith(compare);
        }

        // An unrecognised test name gives false, so the property is not set.
        return false;
    }
}
