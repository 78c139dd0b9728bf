/*
 * Runs FileCache against an in-process HTTP server whose responses come from two shared maps, so a
 * test changes a remote file just by replacing its body or its time. Each test uses its own named
 * cache under the home directory, and the files written there persist between runs.
 */
package com.obmelor.io;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cache's jobs against a real HTTP server on 127.0.0.1 that serves bodies from a map, each
 * with the Last-Modified time given for it.
 */
public class FileCacheTest {

   static HttpServer server;
   /**
    * Keyed by request path; bodies and times are looked up again on every request.
    */
   static final HashMap<String,byte[]> bodies = new HashMap<String,byte[]>();
   static final HashMap<String,Long> times = new HashMap<String,Long>();

   @BeforeClass
   public static void startServer() throws IOException {
      // Port 0 lets the system pick a free port, which url() reads back from the server's address.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
      server.createContext("/",new HttpHandler() {
         public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            // A missing path gets 404 with length -1, meaning no body.
            if(body == null) {
               ex.sendResponseHeaders(404,-1);
            } else {
               // HTTP dates carry whole seconds, so the times the tests use are multiples of 1000
               // and compare exactly with the copy's modification time.
               ex.getResponseHeaders().set("Last-Modified",DateTimeFormatter.RFC_1123_DATE_TIME.format(
                     Instant.ofEpochMilli(times.get(path)).atZone(ZoneOffset.UTC)));
               if(path.startsWith("/cut")) {
                  // Half the body goes out in chunks, then the connection drops.
                  ex.sendResponseHeaders(200,0);
                  ex.getResponseBody().write(body,0,body.length / 2);
                  ex.getResponseBody().flush();
                  // Throwing skips ex.close(), so the response never ends normally.
                  throw new IOException("connection dropped");
               }
               ex.sendResponseHeaders(200,body.length);
               ex.getResponseBody().write(body);
            }
            ex.close();
         }
      });
      server.start();
   }

   @AfterClass
   public static void stopServer() {
      server.stop(0);
   }

   static URL serve(String path,byte[] body,long time) throws IOException {
      bodies.put(path,body);
      times.put(path,time);
      return url(path);
   }

   static URL url(String path) throws IOException {
      return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
   }

   static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      in.close();
      return out.toByteArray();
   }

   /**
    * Expected layout: home/jtls_cache/store/local host name.
    */
   static File hostDirectory(String store) throws IOException {
      return new File(new File(new File(System.getProperty("user.home"),"jtls_cache"),store),
            InetAddress.getLocalHost().getHostName());
   }

   @Test
   public void namedCachesLiveUnderStoreAndHost() throws IOException {
      FileCache first = FileCache.get("named");
      assertSame(first,FileCache.get("named"));
      // A store name applies only to caches created after it is set; "named", made earlier, stays
      // under whip_cache.
      FileCache.setStoreName("other_store");
      try {
         FileCache later = FileCache.get("named_later");
         assertTrue(later.localFilename(url("/f")).getPath().startsWith(
               new File(hostDirectory("other_store"),"named_later").getPath() + File.separator));
         assertTrue(FileCache.get("named").localFilename(url("/f")).getPath().startsWith(
               new File(hostDirectory("whip_cache"),"named").getPath() + File.separator));
      } finally {
         // Restored so later tests find their caches under the default store.
         FileCache.setStoreName("whip_cache");
      }
   }

   @Test
   public void localFilenameKeepsUrlPathBeneathHostDirectory() throws IOException {
      FileCache cache = FileCache.get("paths");
      URL remote = new URL("http://example.test:8080/dir/file.txt");
      // Scheme, host and port become one directory and the URL path follows beneath it; the parent
      // directory must exist afterwards.
      File expected = new File(hostDirectory("whip_cache"),"paths/http-example.test-8080/dir/file.txt");
      assertEquals(expected.getPath(),cache.localFilename(remote).getPath());
      assertTrue(expected.getParentFile().isDirectory());
      try {
         // Enough .. segments to climb above the cache must be refused with
         // IllegalArgumentException.
         cache.localFilename(new URL("http://example.test:8080/dir/../../../escaped"));
         fail("a path climbing out of the cache was accepted");
      } catch (IllegalArgumentException e) {
         // expected
      }
   }

   @Test
   public void retrieveRemoteFileFetchesOnlyWhenLastModifiedChangesOrForced() throws Exception {
      FileCache cache = FileCache.get("retrieve");
      URL remote = serve("/data.txt","first".getBytes(),1700000000000L);
      cache.localFilename(remote).delete(); // left by an earlier run
      File local = cache.retrieveRemoteFile(remote);
      assertEquals("first",new String(Files.readAllBytes(local.toPath())));
      assertEquals(1700000000000L,local.lastModified());

      // The body changes but Last-Modified doesn't, so only the forced call fetches the new body.
      bodies.put("/data.txt","second".getBytes());
      cache.retrieveRemoteFile(remote);
      assertEquals("first",new String(Files.readAllBytes(local.toPath())));
      cache.retrieveRemoteFile(remote,true);
      assertEquals("second",new String(Files.readAllBytes(local.toPath())));

      bodies.put("/data.txt","third".getBytes());
      // A Last-Modified one minute later makes the plain call fetch again.
      times.put("/data.txt",1700000060000L);
      cache.retrieveRemoteFile(remote);
      assertEquals("third",new String(Files.readAllBytes(local.toPath())));

      try {
         cache.retrieveRemoteFile(url("/missing.txt"));
         fail("a 404 gave no FileNotFoundException");
      } catch (FileNotFoundException e) {
         // expected
      }

      // The /cut prefix makes the handler send 100000 of the 200000 bytes and drop; the failure
      // must delete the partial copy, and the progress window must close within five seconds.
      URL cut = serve("/cut.txt",new byte[200000],1700000000000L);
      try {
         cache.retrieveRemoteFile(cut,true);
         fail("a download cut short was returned as a cached copy");
      } catch (FileNotFoundException e) {
         // expected
      }
      assertFalse(cache.localFilename(cut).exists());
      for(int i=0;i<50 && progressFrameShown();i++) Thread.sleep(100);
      assertFalse("the progress window stayed up",progressFrameShown());
   }

   static boolean progressFrameShown() {
      for(Frame frame : Frame.getFrames()) {
         // Looks at every frame in the JVM, not only those this test made.
         if(frame instanceof FileCacheProgressFrame && frame.isVisible()) return true;
      }
      return false;
   }

   @Test
   public void getInputStreamReadsPlainAndGzippedFiles() throws IOException {
      FileCache cache = FileCache.get("streams");
      byte[] text = "some text to be cached".getBytes();
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      GZIPOutputStream gz = new GZIPOutputStream(zipped);
      gz.write(text);
      gz.close();
      // The .gz suffix makes the stream decompress, so both reads give the plain text back.
      assertArrayEquals(text,readAll(cache.getInputStream(serve("/plain.txt",text,1700000000000L))));
      assertArrayEquals(text,readAll(cache.getInputStream(serve("/packed.txt.gz",zipped.toByteArray(),1700000000000L))));
      try {
         // Plain bytes under a .gz name must fail with FileNotFoundException.
         cache.getInputStream(serve("/unpacked.txt.gz",text,1700000000000L));
         fail("a .gz copy that is not gzip data gave no error");
      } catch (FileNotFoundException e) {
         // expected
      }
   }

   @Test
   public void clearCacheEmptiesThisHostsCaches() throws IOException {
      FileCache cache = FileCache.get("cleared");
      File local = cache.retrieveRemoteFile(serve("/clear.txt","x".getBytes(),1700000000000L));
      assertTrue(local.exists());
      // Clearing removes the caches of every test in this class, leaving the host directory empty
      // but present.
      FileCache.clearCache();
      assertFalse(local.exists());
      assertTrue(hostDirectory("whip_cache").isDirectory());
      assertEquals(0,hostDirectory("whip_cache").list().length);
   }
}
