// Stand-in for the PLM server's client API: string helpers.
package com.matrixone.jsystem.util;

import java.util.regex.Pattern;

public class StringUtils {

  /**
   * The pieces of text between the delimiters.
   */
  public static String[] split(String text, String delimiter) {
    return text.split(Pattern.quote(delimiter), -1);
  }
}
