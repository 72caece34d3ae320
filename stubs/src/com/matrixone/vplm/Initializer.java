// Stand-in for the PLM server's client API: start-up of the dictionary services.
package com.matrixone.vplm;

public class Initializer {

  public static void init() {
    // nothing to load: PLMDicoServices reads dictionary.properties at each call
  }
}
