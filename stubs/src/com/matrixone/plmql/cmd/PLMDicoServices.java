// Stand-in for the PLM server's client API: the type dictionary, read from dictionary.properties.
package com.matrixone.plmql.cmd;

import java.io.IOException;
import java.io.UncheckedIOException;

import matrix.db.Context;

public class PLMDicoServices {

  /**
   * The PLM type the dictionary gives the type; a type not listed is its own PLM type.
   */
  public static String M1Type2PLMType(Context ctx, String type) {
    try {
      return ctx.load("dictionary.properties").getProperty(type, type);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
