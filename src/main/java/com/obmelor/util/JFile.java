/*
 * Joins path parts by nesting File constructors, so each part resolves beneath the path built so
 * far.
 */
package com.obmelor.util;

import java.io.File;

/**
 * A File built from path parts, each beneath the one before it. A part that starts with "/" (such
 * as a URL path) still lands beneath the parts before it.
 */
public class JFile extends File {

   public JFile(String[] parts) {
      super(join(parts));
   }

   private static String join(String[] parts) {
      // parts must hold at least one element.
      File file = new File(parts[0]);
      for(int i=1;i<parts.length;i++) {
         file = new File(file,parts[i]);
      }
      return file.getPath();
   }
}
