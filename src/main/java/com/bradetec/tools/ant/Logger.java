package com.bradetec.tools.ant;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.NoBannerLogger;
import org.apache.tools.ant.Project;

/**
 * This class will override the default Ant logger class to only
 * show the minimal necessary logging information during a build.
 * Messages below MSG_WARN are not shown.
 * 
 **/
public class Logger extends NoBannerLogger {
    
    /**
     * Constructor is where we set the default logging level 
     * which will be the generically useful messages
     * (MSG_WARN, MSG_ERR)
     * 
     **/
    public Logger() {
        // Threshold of MSG_WARN means only warnings and errors reach the output.
        this.msgOutputLevel = Project.MSG_WARN;
    }
    
    /**
     * Override of the default NoBannerLogger.buildFinished method.
     * When the build finishes, we check to see if there was an exception
     * and if so, output the message to the error stream.
     * 
     * @param event the build event, carrying the exception if the build failed.
     * 
     **/
    public void buildFinished(BuildEvent event) {
        // A successful build prints nothing here. Only a failure writes a header and the exception
        // message.
        Throwable throwable = event.getException();
        if (throwable != null) {
            err.println(lSep + "EXECUTION FAILED" + lSep);
            err.println(throwable.getMessage());
        }
    }
}
