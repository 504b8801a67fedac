package app.ui;

import java.util.Comparator;

import net.lanvivel.sanapeliratkaisija.SolverService;

/**
 * Comparator to order words by length, longest first, and then alphabetically.
 */
public class WordLengthComparator implements Comparator {
  @Override
  public int compare(Object o1, Object o2) {
    String s1 = (String) o1;
    String s2 = (String) o2;
    // Example: "abc" against "ab" gives 2 - 3 = -1, so "abc" sorts first. Equal lengths fall back
    // to alphabetical order.
    int compareByLength = s2.length() - s1.length();
    if (compareByLength == 0) {
      return s1.compareTo(s2);
    }
    return compareByLength;
  }

  public WordLengthComparator(SolverService service) {}
}
