package com.oracle.oer.sync.framework.ant;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Base class for Repository related Ant tasks.
 */
public abstract class RepositoryTaskBase extends Task {

    /**
     * These project properties are the fallback for each setting when the task attribute is not
     * given.
     */
    public static final String PROJECT_PROPERTY_URL = "repository.url";
    public static final String PROJECT_PROPERTY_USERNAME = "repository.username";
    public static final String PROJECT_PROPERTY_PASSWORD = "repository.password";
    public static final String PROJECT_PROPERTY_FAILONERROR = "repository.failonerror";
    public static final String PROJECT_PROPERTY_DEBUG = "repository.debug";
    public static final String PROJECT_PROPERTY_TIMEOUT = "repository.timeout";

    private String repositoryURL = null;
    private String repositoryUsername = null;
    private String repositoryPassword = null;
    private int timeoutSeconds = 300; // 5 minutes
    private boolean timeoutSecondsOverridden = false;
    private boolean failOnError = true;
    private boolean failOnErrorOverridden = false;
    private String errorProperty = null;
    private boolean debug = false;
    private boolean debugOverridden = false;

    /**
     * Constructor.
     */
    public RepositoryTaskBase() {
        super();
    }

    /**
     * Set the repositoryURL.
     * @param pURL The repositoryURL.
     */
    public void setRepositoryURL(String pURL) {
        this.repositoryURL = pURL;
    }

    /**
     * Get the repositoryURL.
     * @return The repositoryURL.
     */
    protected String getRepositoryURL() {

        String lRet = null;

        // An attribute set on the task wins, even an empty one. The project property is used only
        // when it is non-blank. With neither, the result is null.
        if (this.repositoryURL != null) {
            lRet = this.repositoryURL;
        } else if (!this.isEmpty(this.getProject().getProperty(PROJECT_PROPERTY_URL))) {
            lRet = this.getProject().getProperty(PROJECT_PROPERTY_URL);
        }

        return lRet;
    }

    /**
     * Set the repositoryUsername.
     * @param pUsername The repositoryUsername.
     */
    public void setRepositoryUsername(String pUsername) {
        this.repositoryUsername = pUsername;
    }

    /**
     * Get the repositoryUsername.
     * @return The repositoryUsername.
     */
    protected String getRepositoryUsername() {

        String lRet = null;

        if (this.repositoryUsername != null) {
            lRet = this.repositoryUsername;
        } else if (!this.isEmpty(this.getProject().getProperty(PROJECT_PROPERTY_USERNAME))) {
            lRet = this.getProject().getProperty(PROJECT_PROPERTY_USERNAME);
        }

        return lRet;
    }

    /**
     * Set the repositoryPassword.
     * @param pPassword The repositoryPassword.
     */
    public void setRepositoryPassword(String pPassword) {
        this.repositoryPassword = pPassword;
    }

    /**
     * Get the repositoryPassword.
     * @return The repositoryPassword.
     */
    protected String getRepositoryPassword() {

        String lRet = null;

        if (this.repositoryPassword != null) {
            lRet = this.repositoryPassword;
        } else if (!this.isEmpty(this.getProject().getProperty(PROJECT_PROPERTY_PASSWORD))) {
            lRet = this.getProject().getProperty(PROJECT_PROPERTY_PASSWORD);
        }

        return lRet;
    }

    /**
     * Set the timeout in seconds.
     * @param pSeconds The timeout in seconds.
     */
    public void setTimeout(int pSeconds) {
        this.timeoutSeconds = pSeconds;
        this.timeoutSecondsOverridden = true;
    }

    /**
     * Get the timeout seconds.
     * @return The timeout seconds.
     */
    protected int getTimeoutSeconds() {

        int lRet = this.timeoutSeconds;

        // The flag is needed because the field always holds a value (300 by default), so the value
        // alone cannot show whether it was set. A non-numeric property makes Integer.parseInt
        // throw NumberFormatException.
        if (this.timeoutSecondsOverridden) {
            lRet = this.timeoutSeconds;
        } else if (!this.isEmpty(this.getProject().getProperty(PROJECT_PROPERTY_TIMEOUT))) {
            String lValue = this.getProject().getProperty(PROJECT_PROPERTY_TIMEOUT);
            lRet = Integer.parseInt(lValue);
        }

        return lRet;
    }

    /**
     * Set the failOnError flag.
     * @param pFailOnError The failOnError flag.
     */
    public void setFailOnError(boolean pFailOnError) {
        this.failOnError = pFailOnError;
        this.failOnErrorOverridden = true;
    }

    /**
     * Set the errorProperty.
     * @param pProperty The errorProperty.
     */
    public void setErrorProperty(String pProperty) {
        this.errorProperty = pProperty;
    }

    /**
     * Determine if we should fail on error.
     * @return true if we should fail on error, false if we shouldn't.
     */
    protected boolean isFailOnError() {

        // With neither attribute nor property this returns true. Boolean.valueOf gives true only
        // for "true" in any case; any other text gives false.
        boolean lRet = true;

        if (this.failOnErrorOverridden) {
            lRet = this.failOnError;
        } else if (!this.isEmpty(this.getProject().getProperty(PROJECT_PROPERTY_FAILONERROR))) {
            String lValue = this.getProject().getProperty(PROJECT_PROPERTY_FAILONERROR);
            lRet = Boolean.valueOf(lValue);
        }

        return lRet;
    }

    /**
     * Set the debug flag.
     * @param pDebug The debug flag.
     */
    public void setDebug(boolean pDebug) {
        this.debug = pDebug;
        this.debugOverridden = true;
    }

    /**
     * Determine if we should show debug logging or not.
     * @return true if we should show debug logging, false if we shouldn't.
     */
    protected boolean isDebug() {

        // With neither attribute nor property this returns false, so debug() logs at Ant's debug
        // level.
        boolean lRet = false;

        if (this.debugOverridden) {
            lRet = this.debug;
        } else if (!this.isEmpty(this.getProject().getProperty(PROJECT_PROPERTY_DEBUG))) {
            String lValue = this.getProject().getProperty(PROJECT_PROPERTY_DEBUG);
            lRet = Boolean.valueOf(lValue);
        }

        return lRet;
    }

    /**
     * Perform the repository work.
     * @throws BuildException If an error occurs.
     */
    protected abstract void performRepositoryWork() throws BuildException;

    /**
     * Perform the ant task.
     * @throws BuildException If an error occurs.
     */
    public void execute() throws BuildException {

        debug("RepositoryTask.execute: start task");

        try {

            // Any other exception is wrapped in a BuildException so fail() handles a single type
            // and the cause is kept.
            this.performRepositoryWork();

        } catch (BuildException be) {
            this.fail(be);
        } catch (Exception e) {
            this.fail(new BuildException(e));
        }

        // These are not reached when fail() rethrows.
        debug("RepositoryTask.execute: end task");
        debug("  ");
    }

    /**
     * Handle the fail case.
     * @param pExc The exception that occurred.
     */
    private void fail(BuildException pExc) {

        // The order matters. The error is logged and the error property is set before a possible
        // rethrow, so the property is set even when the build stops.
        this.logException(pExc);

        if (this.errorProperty != null) {
            this.getProject().setProperty(this.errorProperty, "true");
        }

        // When this is false the exception is swallowed and execute() returns normally.
        if (this.isFailOnError()) {
            throw pExc;
        }

    }

    /**
     * Log the exception that occurred.
     * @param pException The exception that occurred.
     */
    private void logException(Exception pException) {

        this.log("An error occurred performing the Repository operation:", Project.MSG_ERR);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Only the message is logged, not the stack trace. A null message prints as "null".
        pw.print(pException.getMessage());
        this.log(sw.getBuffer().toString(), Project.MSG_ERR);

    }

    /**
     * Determine if a String is empty or not.
     * A String is considered empty if it's null or contains no non-whitespace characters.
     * @param pString The String to test.
     * @return true if the specified String is empty, false if it is not.
     */
    boolean isEmpty(String pString) {
        // A string of only whitespace counts as empty.
        return ((pString == null) || pString.trim().equals(""));
    }

    /**
     * If debugging, write messages to the log at the info level.  Otherwise, write them at the debug level.
     * @param pString The message to log.
     */
    void debug(String pString) {

        // The same message goes either to the normal log or only to Ant's debug level, which is
        // shown with -debug.
        if (this.isDebug()) {
            this.log(pString);
        } else {
            this.log(pString, Project.MSG_DEBUG);
        }

    }

}
