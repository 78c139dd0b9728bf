/*
 * Downloads remote files over HTTP into a per-user, per-host directory tree and serves them from
 * there, with one shared instance per cache name. get creates and configures an instance on first
 * use and keeps it in a static map. localFilename maps a URL to a file under that instance's
 * directory. retrieveRemoteFile downloads that file again only when the server's Last-Modified
 * time differs from the local file's timestamp, and getInputStream opens the result, unzipping
 * names that end in .gz. One static progress window is shared by every instance and shown during
 * each download.
 */
package com.obmelor.io;

import com.obmelor.util.JFile;
import com.obmelor.util.StatisticsInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class FileCache {

   /**
    * Instances are kept by cache name, so repeated get calls with the same name share one
    * directory and one download buffer.
    */
   private static HashMap<String,FileCache> cacheHash = new HashMap<String,FileCache>();
   private static String defaultCacheName = "default";
   private static String storeName = "whip_cache";

   private static FileCacheProgressFrame progressFrame = new FileCacheProgressFrame();
   
   public static FileCache get() {
     return get(defaultCacheName);
   }
   
   public static FileCache get(String cache_name) {
      FileCache cache = cacheHash.get(cache_name);
      if(cache == null) {
        cache = new FileCache(); 
        cache.configure(cache_name);
        cacheHash.put(cache_name,cache);
      }
      return cache;
   }
   
   private FileCache() {
     
   }
   
   private File localDirectory;
   
   private void configure(String cachename) {
     JFile file = new JFile(new String[]{System.getProperty("user.home"),"jtls_cache",storeName});
     file.mkdirs();
     String localHost = null;
     try {
			localHost = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// A failed host lookup falls back to "localhost", so the cache still gets a directory;
		// clearCache uses the same fallback and so finds the same tree.
		if(localHost == null) {
			localHost = "localhost";
		}
		
     // Each host name gets its own subtree, and each cache name gets a directory inside it.
     localDirectory = new JFile(new String[]{System.getProperty("user.home"),"jtls_cache",storeName,localHost,cachename});
     localDirectory.mkdirs();
   }
   
   /**
    * Depth-first: a directory's children are removed before the directory itself, because
    * File.delete does not remove a non-empty directory.
    */
   private static void deleteLocalFile(File file) {
   		if(file.isDirectory()) {
   			File[] files = file.listFiles();
   			for(int i=0;i<files.length;i++) {
   				FileCache.deleteLocalFile(files[i]);
   			}
   		}

   		file.delete();
   }
   
   /**
    * Removes this host's whole subtree, every cache name included, then recreates only the host
    * directory; existing instances keep working because localFilename recreates parent directories
    * on demand.
    */
   public static void clearCache() {
   	String localHost = null;
   	
		try { localHost = InetAddress.getLocalHost().getHostName(); }
		catch (UnknownHostException e) { e.printStackTrace(); }
		
		if(localHost == null) { localHost = "localhost"; }
	
	   JFile localDirectory = new JFile(new String[]{
	   		System.getProperty("user.home"),
	   		"jtls_cache",storeName,localHost});
	   
	   FileCache.deleteLocalFile(localDirectory);
	   localDirectory.mkdirs();
   }
   
   /**
    * Example: protocol http, host h, no explicit port (getPort gives -1) and path /d/f.gz map to
    * <localDirectory>/http-h--1/d/f.gz, while port 8080 gives the folder http-h-8080; the query is
    * not part of getPath, so URLs that differ only in their query share one file.
    */
   public File localFilename(URL remotefile) {
      String protocol = remotefile.getProtocol();
      String remotehost = remotefile.getHost();
      int remoteport = remotefile.getPort();
      String remotepath = remotefile.getPath();
      JFile hostDirectory = new JFile(new String[] {
    	  localDirectory.toString(),
    	  protocol + "-" + remotehost + "-" + remoteport});
      JFile localFile = new JFile(new String[] {
    	  localDirectory.toString(),
    	  protocol + "-" + remotehost + "-" + remoteport,
    	  remotepath});
      // A path such as /../../x resolves above the host folder once made canonical, so it is
      // refused rather than mapped outside the cache.
      if(!isWithin(hostDirectory, localFile)) {
         throw new IllegalArgumentException("Path outside cache directory: " + remotepath);
      }
      File parent = new File(localFile.getParent());
      if(!parent.exists()) parent.mkdirs();
      return localFile;
   }
   
   /**
    * Compares canonical paths, so "..", "." and symbolic links are resolved first; the separator
    * suffix keeps a sibling such as /a/bc from passing as inside /a/b, and a failure to make a
    * path canonical counts as outside.
    */
   private static boolean isWithin(File base, File file) {
      try {
         String basePath = base.getCanonicalPath();
         String filePath = file.getCanonicalPath();
         return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
      } catch (IOException e) {
         return false;
      }
   }
   
   public InputStream getInputStream(URL remotefile) throws FileNotFoundException {
    InputStream inputstream = null;
    try {
       File localFilename = retrieveRemoteFile(remotefile);
       // The buffer is the file length with a floor of 32384 bytes: a 1000-byte file gets 32384,
       // and a 100000-byte file gets a 100000-byte buffer so it is read in one fill.
       int buf_size = (int) Math.max(localFilename.length(), 32384);
       // The file stream is held first so that it can be closed when the gzip header is bad.
       inputstream = new BufferedInputStream(new FileInputStream(localFilename),buf_size);
       if(localFilename.toString().endsWith(".gz")) {
         inputstream = new GZIPInputStream(inputstream);
       }
    } catch (FileNotFoundException e) {
       throw e;
    } catch (IOException e) {
       try { if(inputstream != null) inputstream.close(); } catch (IOException x) { }
       throw (FileNotFoundException) new FileNotFoundException(remotefile + " (" + e.getMessage() + ")").initCause(e);
    }
    return inputstream;
  }

	/**
	 * Shared by every download of this instance; the synchronized retrieve methods keep two
	 * downloads from filling it at once.
	 */
	private final byte[] buffer = new byte[65535];
   public synchronized File retrieveRemoteFile(URL remotefile) throws FileNotFoundException {
     return retrieveRemoteFile(remotefile,false);
   }
   
   public synchronized File retrieveRemoteFile(URL remotefile,boolean force_download) throws FileNotFoundException {
      File localfile = localFilename(remotefile);
      long remoteFileLastModified = 0;
		int contentLength = 0;
		
      if(!localfile.getParentFile().exists()) {
        localfile.getParentFile().mkdirs();
      }
      
      HttpURLConnection con = null;
      StatisticsInputStream in = null;
      FileOutputStream out = null;
      boolean downloaded = false;
	  try {
        con = (HttpURLConnection) remotefile.openConnection();
        con.setRequestProperty("User-Agent", (System.getProperty("http.agent") == null ? "JTLS/generic" : System.getProperty("http.agent")));
        // getLastModified gives 0 when the server sends no Last-Modified header; the downloaded
        // file is then stamped with 0 too, so the check below matches on later calls and the copy
        // is reused.
        remoteFileLastModified = con.getLastModified();
        // the cached copy is reused when its timestamp matches the remote one
        if((!force_download) && localfile.exists() && (remoteFileLastModified == localfile.lastModified())) {
          con.disconnect();
          return localfile;
        }
        // getContentLength is -1 when the server sends no length, and that value goes to the
        // progress window as the file size.
        contentLength = con.getContentLength();
       
        in = new StatisticsInputStream(con.getInputStream(),8192,"FileCache(http)");
        
        if(progressFrame == null) progressFrame = new FileCacheProgressFrame();
        progressFrame.start(localfile.getName(),contentLength);
        
        out = new FileOutputStream(localfile);
		  int bytesRead = 0;
		  int totalBytesRead = 0;
        while ((bytesRead = in.read(buffer)) > 0) { 
        	totalBytesRead += bytesRead;
        	out.write(buffer,0,bytesRead);
        	progressFrame.update(totalBytesRead);
        }
        progressFrame.complete();
        in.close();
        out.close();
        con.disconnect();
        // Stamping the file with the server's time is what lets the timestamp check match on the
        // next call.
        localfile.setLastModified(remoteFileLastModified);
        // Marks success, so the finally block leaves the finished file in place.
        downloaded = true;
      } catch (FileNotFoundException e) {
         throw e;
      } catch (IOException e) {
         // Other I/O errors are printed. One before the download starts leaves an earlier cached
         // copy in place; with none, or after a download cut short, the check below throws.
         e.printStackTrace();
      } finally {
         // A download cut short releases what it opened, hides the window and drops its partial file.
         if(in != null && !downloaded) {
            progressFrame.complete();
            try { in.close(); } catch (IOException e) { }
            if(out != null) {
               try { out.close(); } catch (IOException e) { }
               localfile.delete();
            }
            con.disconnect();
         }
      }
      // Reached after a printed I/O error as well: an older cached copy is returned, and without
      // one the caller gets FileNotFoundException.
      if(!localfile.exists()) throw new FileNotFoundException(remotefile.toString());
      return localfile;
   }

   /**
    * configure reads storeName only when an instance is created, so a change affects caches
    * created afterwards and later clearCache calls, not caches already returned by get.
    */
   public static void setStoreName(String name) {
      storeName = name;
   } 
   
}
