// Stand-in for the PLM server's client API: the store rules of stores.properties.
package com.matrixone.vplm.fcs;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import matrix.db.Context;
import matrix.util.MatrixException;

public class StoreChooser {

  /**
   * The store under "plmtype.organization.project", else under "plmtype".
   */
  public static String getStore(Context ctx, String plmType, Map<?, ?> attributes) throws MatrixException {
    Properties stores;
    try {
      stores = ctx.load("stores.properties");
    } catch (IOException e) {
      throw new MatrixException(e.toString());
    }
    String store = stores.getProperty(plmType + "." + attributes.get("organization") + "."
        + attributes.get("project"), stores.getProperty(plmType));
    if (store == null) {
      throw new MatrixException("No store rule for type " + plmType);
    }
    return store;
  }
}
