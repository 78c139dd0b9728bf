/*
 * Reads each command-line URL to its end through the shared cache's stream, then prints the cached
 * copy's local path and the byte count; a failure on one URL is printed and the loop goes on to
 * the next.
 */
import com.obmelor.io.FileCache;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches each URL given through the default cache, reads it through and prints the local path
 * and the number of bytes read (a .gz file is counted decompressed).
 */
public class Fetch {
   public static void main(String[] args) {
      FileCache cache = FileCache.get();
      // One buffer serves every URL, since each stream is read fully before the next is opened.
      byte[] buffer = new byte[8192];
      for(int i=0;i<args.length;i++) {
         try {
            URL url = new URL(args[i]);
            InputStream in = cache.getInputStream(url);
            long total = 0;
            int n;
            while((n = in.read(buffer)) != -1) total += n;
            in.close();
            System.out.println(cache.localFilename(url) + " " + total + " bytes");
         } catch (Exception e) {
            System.out.println(args[i] + ": error: " + e);
         }
      }
      // The hidden progress frame keeps AWT's thread alive.
      System.exit(0);
   }
}
