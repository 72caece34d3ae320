// Stand-in for the PLM server's client API: the server's date format.
package com.matrixone.plmql.cmd;

import matrix.db.Context;

public class DateFormatUtil {

  /**
   * The format of the vault's "originated" dates.
   */
  public static String initDateFormatStr(Context ctx) {
    return "MM/dd/yyyy HH:mm:ss";
  }
}
