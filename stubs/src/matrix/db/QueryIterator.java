// Stand-in for the PLM server's client API: the objects a query found.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator {

  private final Iterator<BusinessObjectWithSelect> objects;

  public QueryIterator(List<BusinessObjectWithSelect> objects) {
    this.objects = objects.iterator();
  }

  public boolean hasNext() {
    return objects.hasNext();
  }

  public BusinessObjectWithSelect next() {
    return objects.next();
  }

  public void close() {
    // the objects were read whole: nothing stays open
  }
}
