// Stand-in for the PLM server's client API: reads the values selected for an object.
package com.matrixone.plmql.cmd;

import matrix.db.BusinessObjectWithSelect;
import matrix.util.StringList;

public class MatrixPLMQL {

  public static String getSelectData(String key, BusinessObjectWithSelect bus) {
    return bus.getSelectData(key);
  }

  /**
   * The comma-separated items of the value; null when the object has none.
   */
  public static StringList getSelectDataList(String key, BusinessObjectWithSelect bus) {
    String value = bus.getSelectData(key);
    if (value == null) {
      return null;
    }
    return new StringList(value.split(",", -1));
  }
}
