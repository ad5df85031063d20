/*
 * Times each Ant task and saves all collected timings as CSV when the build ends. taskStarted
 * opens a timing on the shared profile manager, and taskFinished closes it and records it under a
 * "project/target" group and a task unit name, so each start must come before its matching finish.
 * buildFinished writes everything recorded to a file.
 */
package norvora.docmaker.tools.profile;

import norvora.util.common.profile.DefaultProfileManager;
import norvora.util.common.profile.ProfileManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.SubBuildListener;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;

public class ProfilingAntListener implements SubBuildListener {

  /**
   * Holds all timing state; every begin, end, record and the final CSV write go through it.
   */
  private ProfileManager profileManager;

  public ProfilingAntListener() {
    setProfileManager(new DefaultProfileManager());
  }

  public void subBuildStarted(BuildEvent event) {
    // nop
  }

  public void subBuildFinished(BuildEvent event) {
    // nop
  }

  public void buildStarted(BuildEvent event) {
    // nop
  }

  public void buildFinished(BuildEvent event) {
    PrintWriter profileOutput = null;

    try {
      // The relative name resolves against the JVM's working directory, and FileWriter replaces
      // any existing file there.
      profileOutput = new PrintWriter(new BufferedWriter(new FileWriter(
          "ant-profile.csv")));
      getProfileManager().writeCSV(profileOutput);
    } catch (IOException e) {
      event.getProject().log(
          "Failed to save execution profile. " + e, Project.MSG_ERR);
      // Any IOException is logged and then rethrown as a BuildException; the finally block still
      // closes the writer if it was opened.
      throw new BuildException("ERROR: Failed to save execution profile.", e);
    } finally {
      if (profileOutput != null) {
        profileOutput.close();

      }
    }
  }

  public void targetStarted(BuildEvent event) {
    // nop
  }

  public void targetFinished(BuildEvent event) {
    // nop
  }

  public void taskStarted(BuildEvent event) {
    getProfileManager().beginProfile();
  }

  public void taskFinished(BuildEvent event) {
    String unitName = null;

    getProfileManager().endProfile();
    // For example, project "docs" and target "compile" give the group "docs/compile".
    String groupName = event.getProject().getName() + "/"
        + event.getTarget().getName();
    Task task = event.getTask();

    // prefer the "taskname" attribute of an unresolved element, if given
    if (task instanceof UnknownElement) {
      unitName = (String) ((UnknownElement) task).getWrapper()
          .getAttributeMap().get("taskname");

      if (unitName != null) {
        // Expands ${...} property references in the raw attribute text before it is used as the
        // unit name.
        unitName = task.getProject().replaceProperties(unitName);
      }
    }

    if (unitName == null) {
      // Used when the task is not an UnknownElement or has no "taskname" attribute.
      unitName = task.getTaskName();

    }

    getProfileManager().recordProfile(groupName, unitName);
  }

  public void messageLogged(BuildEvent event) {
    // nop
  }

  protected ProfileManager getProfileManager() {
    return this.profileManager;
  }

  /**
   * Lets a subclass replace the DefaultProfileManager set by the constructor.
   */
  protected void setProfileManager(ProfileManager profileManager) {
    this.profileManager = profileManager;
  }
}
