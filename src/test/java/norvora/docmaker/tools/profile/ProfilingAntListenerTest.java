/*
 * Checks the CSV timings that the listener writes to ant-profile.csv once a real Ant build
 * finishes. A helper writes a one-target build file into a temporary folder, then configures and
 * runs it with the listener attached. Each test fires the build-finished event itself, then either
 * reads the rows or forces the write to fail.
 */
package norvora.docmaker.tools.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs small builds through real Ant with the listener joined as Ant joins it.
 */
public class ProfilingAntListenerTest {

  private final File profile = new File("ant-profile.csv");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void removeProfile() {
    // The CSV lands in the working directory, not the temporary folder, so it is removed after
    // each test.
    profile.delete();
  }

  private Project build() throws Exception {
    File buildFile = folder.newFile("build.xml");
    Files.write(buildFile.toPath(), ("<project name='demo' default='compile'>"
        + "<property name='who' value='world'/><target name='compile'>"
        + "<sequential><sleep milliseconds='50'/></sequential>"
        + "<echo taskname='greet ${who}' message='hi'/><echo taskname='greet ${who}' message='hi'/>"
        + "</target></project>").getBytes("UTF-8"));
    Project project = new Project();
    project.init();
    project.addBuildListener(new ProfilingAntListener());
    ProjectHelper.configureProject(project, buildFile);
    project.executeTarget("compile");
    return project;
  }

  @Test
  public void writesTimingsByGroupAndTask() throws Exception {
    build().fireBuildFinished(null);
    List<String> lines = Files.readAllLines(profile.toPath());
    assertEquals("group,unit,count,milliseconds", lines.get(0));
    // A 50 ms sleep must report at least 50: the pattern accepts 50 to 99 or three or more digits.
    assertTrue(lines.get(2), lines.get(2).matches("demo/compile,sleep,1,([5-9]\\d|\\d{3,})"));
    // The sequential wrapping the sleep spans it too, and is expected on the row after it.
    assertTrue(lines.get(3), lines.get(3).matches("demo/compile,sequential,1,([5-9]\\d|\\d{3,})"));
    // Both echoes are named greet ${who}, which expands to greet world, so they share one row with
    // count 2.
    assertTrue(lines.get(4), lines.get(4).startsWith("demo/compile,greet world,2,"));
  }

  @Test(expected = BuildException.class)
  public void failsBuildWhenProfileCannotBeWritten() throws Exception {
    Project project = build();
    // A directory at the CSV path makes the write fail, which must surface as a BuildException.
    profile.mkdir();
    project.fireBuildFinished(null);
  }
}
