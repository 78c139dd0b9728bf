/*
 * Checks whether the os.name property starts with linux, ignoring case.
 */
package com.obmelor.util;

public class OSEnvironment {

   public static boolean isLinux() {
      return System.getProperty("os.name").toLowerCase().startsWith("linux");
   }
}
