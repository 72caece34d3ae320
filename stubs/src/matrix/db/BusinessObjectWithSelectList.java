// Stand-in for the PLM server's client API: a list of selected business objects.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

public class BusinessObjectWithSelectList {

  private final List<BusinessObjectWithSelect> elements;

  public BusinessObjectWithSelectList(int capacity) {
    elements = new ArrayList<BusinessObjectWithSelect>(capacity);
  }

  public void addElement(BusinessObjectWithSelect bus) {
    elements.add(bus);
  }

  public int size() {
    return elements.size();
  }

  public BusinessObjectWithSelect getElement(int index) {
    return elements.get(index);
  }
}
