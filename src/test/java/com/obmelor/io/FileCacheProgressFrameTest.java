/*
 * Drives a FileCacheProgressFrame directly and checks its label texts, its bar value and, on Linux
 * only, its place on screen and its hiding. Components are fetched by index from the content pane,
 * so these tests depend on the frame's component order.
 */
package com.obmelor.io;

import static org.junit.Assert.*;

import com.obmelor.util.OSEnvironment;

import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.Assume;
import org.junit.Test;

/**
 * The frame driven as FileCache drives it: start, update, complete. Its labels are, in order, the
 * title, the file name and the rate line, then the bar.
 */
public class FileCacheProgressFrameTest {

   /**
    * Casts to JLabel, so only indexes 0 to 2 work; index 3 is the bar.
    */
   static String text(FileCacheProgressFrame frame,int index) {
      return ((JLabel) frame.getContentPane().getComponent(index)).getText();
   }

   @Test
   public void displayAmountTruncatesAndKeepsLimitsStrict() {
      FileCacheProgressFrame frame = new FileCacheProgressFrame();
      // 1572864 is exactly 1.5 MB; 2047 bytes is just under 2 KB and shows as 1 KB, not rounded
      // up; 1024 stays in bytes, so a larger unit starts only above its size.
      assertEquals("1.5 MB",frame.getDisplayAmount(1572864));
      assertEquals("1 KB",frame.getDisplayAmount(2047));
      assertEquals("1,024 bytes",frame.getDisplayAmount(1024));
      frame.dispose();
   }

   @Test
   public void startUpdateCompleteShowTheDownload() throws InterruptedException {
      FileCacheProgressFrame frame = new FileCacheProgressFrame();
      JProgressBar bar = (JProgressBar) frame.getContentPane().getComponent(3);
      frame.start("data.bin",4096);
      assertEquals("Downloading",text(frame,0));
      assertEquals("data.bin",text(frame,1));
      assertEquals("0 of 4,096 (0/sec) 0 seconds remaining",text(frame,2));
      // Lets time pass before the update, giving the rate line an elapsed time to work from.
      Thread.sleep(20);
      frame.update(2048);
      // The rate and the time left depend on timing, so only their shape is matched.
      assertTrue(text(frame,2),text(frame,2).matches("2 KB of 4 KB \\(.+/sec\\) (\\d+|<1) seconds remaining"));
      assertEquals(2048,bar.getValue());
      frame.complete();
      assertEquals(4096,bar.getValue());
      frame.dispose();
   }

   @Test
   public void onLinuxTheFrameRestsOnScreenAndHidesAfterComplete() throws InterruptedException {
      Assume.assumeTrue(OSEnvironment.isLinux());
      FileCacheProgressFrame frame = new FileCacheProgressFrame();
      frame.start("data.bin",100);
      assertTrue(frame.isVisible());
      // The X peer may report an earlier position for a moment after the frame is shown.
      int resting = frame.dim.height - frame.insets.bottom;
      for(int i=0;i<20 && frame.getY() + frame.getHeight() != resting;i++) Thread.sleep(100);
      Rectangle screen = new Rectangle(frame.dim);
      assertTrue(frame.getBounds() + " off " + screen,screen.contains(frame.getBounds()));
      assertEquals(resting,frame.getY() + frame.getHeight());
      frame.complete();
      // Hiding may come after complete returns, so it is polled for up to five seconds.
      for(int i=0;i<50 && frame.isVisible();i++) Thread.sleep(100);
      assertFalse(frame.isVisible());
      frame.dispose();
   }
}
