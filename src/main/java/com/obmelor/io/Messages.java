/*
 * Loads one resource bundle when the class initializes and looks keys up in it; if the bundle
 * itself can't be found, class initialization fails, while a missing key only yields a marked
 * string.
 */
package com.obmelor.io;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalized strings, read from the bundle com.obmelor.io.messages.
 */
class Messages {
   private static final String BUNDLE_NAME = "com.obmelor.io.messages"; //$NON-NLS-1$

   private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

   /**
    * A key missing from the bundle shows as !key! instead of failing the window.
    */
   static String getString(String key) {
      try {
         return RESOURCE_BUNDLE.getString(key);
      } catch (MissingResourceException e) {
         return '!' + key + '!';
      }
   }
}
