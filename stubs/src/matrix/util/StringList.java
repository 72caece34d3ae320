// Stand-in for the PLM server's client API: a list of strings.
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList extends ArrayList<String> {

  public StringList(String[] items) {
    super(Arrays.asList(items));
  }

  public StringList(String item) {
    add(item);
  }

  public StringList(int capacity) {
    super(capacity);
  }
}
