/* Stand-in for MapR's test harness class com.galvitor.fs.utils.ssh.RunCommand: the outcome of one command run by
 * TestCluster.runCommand (exit code, standard output, standard error). */
package com.galvitor.fs.utils.ssh;

public class RunCommand {
  private final String command;
  private final int exitCode;
  private final String stdOut;
  private final String stdErr;

  public RunCommand(String command, int exitCode, String stdOut, String stdErr) {
    this.command = command;
    this.exitCode = exitCode;
    this.stdOut = stdOut;
    this.stdErr = stdErr;
  }

  public String getCommand() { return command; }
  public int getExitCode() { return exitCode; }
  public String getStdOut() { return stdOut; }
  public String getStdErr() { return stdErr; }

  @Override
  public String toString() {
    return "'" + command + "' exit " + exitCode + (stdOut.isEmpty() ? "" : "\n" + stdOut)
        + (stdErr.isEmpty() ? "" : "\n" + stdErr);
  }
}
