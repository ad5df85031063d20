package norvora.util.common.profile;

import java.io.PrintWriter;

/**
 * Collects the run times of units of work, grouped by name, and writes them as CSV.
 */
public interface ProfileManager {

  /** Starts timing a unit of work on the current thread. */
  void beginProfile();

  /** Stops the timing that the current thread began last. */
  void endProfile();

  /** Files the time just stopped on the current thread under the given group and unit. */
  void recordProfile(String groupName, String unitName);

  /** Writes a header line, then one line for each group and unit, in the order first recorded. */
  void writeCSV(PrintWriter out);
}
