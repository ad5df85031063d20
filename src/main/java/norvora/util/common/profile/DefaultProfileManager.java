package norvora.util.common.profile;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile manager that keeps each thread's nested timings on a stack of its own, so that units
 * run at the same time on other threads do not take each other's start times.
 */
public class DefaultProfileManager implements ProfileManager {

  /**
   * A stack per thread lets begins nest; each end pops the innermost start.
   */
  private final ThreadLocal<Deque<Long>> startTimes = ThreadLocal.withInitial(ArrayDeque::new);

  private final ThreadLocal<Long> lastElapsed = new ThreadLocal<>();

  // count and total nanoseconds for each group and unit, in the order first recorded
  private final Map<List<String>, long[]> totals = new LinkedHashMap<>();

  public void beginProfile() {
    startTimes.get().push(System.nanoTime());
  }

  public void endProfile() {
    // Popping an empty stack throws, so every end needs a begin on the same thread.
    lastElapsed.set(System.nanoTime() - startTimes.get().pop());
  }

  public synchronized void recordProfile(String groupName, String unitName) {
    long[] total = totals.computeIfAbsent(Arrays.asList(groupName, unitName), k -> new long[2]);
    total[0]++;
    // Unboxing throws NullPointerException if this thread has never ended a timing.
    total[1] += lastElapsed.get();
  }

  public synchronized void writeCSV(PrintWriter out) {
    out.println("group,unit,count,milliseconds");
    for (Map.Entry<List<String>, long[]> entry : totals.entrySet()) {
      long[] total = entry.getValue();
      // Integer division truncates, so 1,999,999 ns prints as 1 millisecond.
      out.println(entry.getKey().get(0) + "," + entry.getKey().get(1) + "," + total[0] + ","
          + total[1] / 1000000);
    }
  }
}
