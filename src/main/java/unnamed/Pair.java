/*
 * Holds two untyped values as a mutable pair, with helpers that map a list of pairs to a new list
 * of their first or second elements, keeping the same order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Pair {
  public Object first;
  public Object second;

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  public static List firsts(List pairs) {
    List firsts = new ArrayList();
    for (Object o : pairs) {
      Pair p = (Pair) o;
      firsts.add(p.first);
    }
    return firsts;
  }

  public static List seconds(List pairs) {
    List seconds = new ArrayList();
    for (Object o : pairs) {
      Pair p = (Pair) o;
      seconds.add(p.second);
    }
    return seconds;
  }
}
