/*
 * Adapts the MetadataLogger interface to an Ant task's log so that harvester messages show up in
 * the build output at matching Ant levels. Each call turns its message into text, adds the stack
 * trace when one is given, and hands the result to Task.log together with an Ant priority
 * constant.
 */
package com.oracle.oer.sync.framework.ant;

import com.flashline.util.FileUtils;
import com.oracle.oer.sync.framework.MetadataLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Every method writes through the one Task given to the constructor, so a Task must be supplied
 * before any logging happens.
 */
public class AntMetadataLogger implements MetadataLogger {
    private Task task;

    public AntMetadataLogger(Task task) {
        this.task = task;
    }
    public void debug(Object message, Throwable t) {
        task.log(toString(message, t), Project.MSG_DEBUG);
    }

    public void debug(Object message) {
        task.log(toString(message), Project.MSG_DEBUG);
    }

    public void error(Object message, Throwable t) {
        task.log(toString(message, t), Project.MSG_ERR);
    }

    public void error(Object message) {
        task.log(toString(message), Project.MSG_ERR);    }

    /**
     * Ant has no fatal priority, so fatal messages are logged at MSG_ERR, the same as error
     * messages.
     */
    public void fatal(Object message, Throwable t) {
        task.log(toString(message, t), Project.MSG_ERR);    }

    public void fatal(Object message) {
        task.log(toString(message), Project.MSG_ERR);    }

    public void info(Object message, Throwable t) {
        task.log(toString(message, t), Project.MSG_INFO);    }

    public void info(Object message) {
        task.log(toString(message), Project.MSG_INFO);    }

    /**
     * Always reports debug as enabled. Callers therefore always build their messages, and Ant's
     * own message level decides what is actually printed.
     */
    public boolean isDebugEnabled() {
        return true;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public void warn(Object message, Throwable t) {
        task.log(toString(message, t), Project.MSG_WARN);    }

    public void warn(Object message) {
        task.log(toString(message), Project.MSG_WARN);    }

    /**
     * A null message becomes the text "null". Any other message is converted with toString() and
     * then passed through FileUtils.stripUserInfo before it is logged.
     */
    private String toString(Object message) {
        if (message == null) {
            return "null";
        }
        return FileUtils.stripUserInfo(message.toString());
    }
    /**
     * Builds the message text, then a newline, then the full printStackTrace output of t.
     * StringWriter.close is declared to throw IOException, which is why the catch is there. On
     * that path the method returns null.
     */
    private String toString(Object message, Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.write(toString(message));
            pw.write("\n");
            t.printStackTrace(pw);
            pw.close();
            sw.close();
            return sw.toString();
        }
        catch (IOException e) {
            return null;
        }
    }
}
