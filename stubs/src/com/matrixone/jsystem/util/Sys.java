// Stand-in for the PLM server's client API: system helpers.
package com.matrixone.jsystem.util;

public class Sys {

  public static String getEnv(String name) {
    return System.getenv(name);
  }
}
