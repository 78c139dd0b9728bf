/*
 * Bytes are counted only in the read(byte[]) override, and the report is printed from close, so
 * each call to close prints one line.
 */
package com.obmelor.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream that counts the bytes read through it and, on close, reports them and the
 * milliseconds since it was opened in one line on System.err under its name.
 */
public class StatisticsInputStream extends BufferedInputStream {

   private final String name;
   /**
    * Set at construction, so the reported time covers the stream's whole life, not just its
    * reading.
    */
   private final long starttime = System.currentTimeMillis();
   private long bytesRead = 0;

   public StatisticsInputStream(InputStream in,int size,String name) {
      super(in,size);
      this.name = name;
   }

   public int read(byte[] b) throws IOException {
      int n = super.read(b);
      if(n > 0) bytesRead += n;
      return n;
   }

   public void close() throws IOException {
      super.close();
      // Printed after super.close(), so if closing throws, no line is printed.
      System.err.println(name + ": " + bytesRead + " bytes in " + (System.currentTimeMillis() - starttime) + " ms");
   }
}
