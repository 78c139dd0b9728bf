/*
 * Shows an undecorated window that slides into the bottom-right corner of the screen while a file
 * downloads and slides back out when the download ends. The owner calls start with a name and
 * size, update with the running byte total, and complete when done. start and complete drive two
 * Swing timers that move the frame, while update rewrites the size, rate and time-remaining text
 * and the bar. On Linux the frame is placed at once, and the timers only make it always-on-top
 * after a second or hide it a second after completion. Screen size and insets are read once, when
 * the frame is built.
 */
package com.obmelor.io;

import com.obmelor.util.OSEnvironment;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

class FileCacheProgressFrame extends javax.swing.JFrame {
	public FileCacheProgressFrame() {
		// On Linux each timer acts once: reveal makes the frame always-on-top after 1 second, and
		// obscure clears that flag and hides the frame 1 second after complete; both stop
		// themselves on their first tick.
		if(OSEnvironment.isLinux()) {
	   	revealFrameTimer = new javax.swing.Timer(1000,new ActionListener() {
	   		public void actionPerformed(ActionEvent evt) {
		   		FileCacheProgressFrame.this.revealFrameTimer.stop();
		         FileCacheProgressFrame.this.setAlwaysOnTop(true);
	   		}
	   	});
   		revealFrameTimer.setDelay(1000);
   		revealFrameTimer.setCoalesce(true);
   		revealFrameTimer.setRepeats(true);
   		revealFrameTimer.stop();
   	
	    	obscureFrameTimer = new javax.swing.Timer(1000,new ActionListener() {
	    		public void actionPerformed(ActionEvent evt) {
	    			FileCacheProgressFrame.this.setAlwaysOnTop(false);
	      		FileCacheProgressFrame.this.obscureFrameTimer.stop();
	         	FileCacheProgressFrame.this.setVisible(false);
	    		}	         
	    	});
	    	obscureFrameTimer.setDelay(1000);
	    	obscureFrameTimer.setCoalesce(true);
	    	obscureFrameTimer.setRepeats(true);
	    	obscureFrameTimer.stop();
		} else {
		   	// Each reveal tick, every 10 ms, raises the frame by growInterval (7 px) until its top
		   	// reaches targetHeight. Example: screen height 1080, bottom inset 40 and frame height
		   	// 100 give a target of 940, so starting at 1080 the frame takes 20 ticks, about 200
		   	// ms.
		   	revealFrameTimer = new javax.swing.Timer(1000,new ActionListener() {
		   		public void actionPerformed(ActionEvent evt) {
			         FileCacheProgressFrame.this.setLocation(
			         		FileCacheProgressFrame.this.getX(),
			         		FileCacheProgressFrame.this.getY() - FileCacheProgressFrame.this.growInterval);
			         if(FileCacheProgressFrame.this.getY() <= FileCacheProgressFrame.this.targetHeight) {
			         	FileCacheProgressFrame.this.revealFrameTimer.stop();
			            FileCacheProgressFrame.this.setAlwaysOnTop(true);
			         }
		   		}
		   	});
   		revealFrameTimer.setDelay(10);
   		revealFrameTimer.setCoalesce(true);
   		revealFrameTimer.setRepeats(true);
   		revealFrameTimer.stop();
   	
	    	// The 500 passed here sets the first tick's delay, and later ticks come every 10 ms,
	    	// each lowering the frame by shrinkInterval (2 px) until its top reaches the screen
	    	// height and it is hidden; from 940 on a 1080 screen that is 70 ticks, about 700 ms
	    	// after the half-second pause.
	    	obscureFrameTimer = new javax.swing.Timer(500,new ActionListener() {
	    		public void actionPerformed(ActionEvent evt) {
	    			FileCacheProgressFrame.this.setAlwaysOnTop(false);
	      		FileCacheProgressFrame.this.setLocation(FileCacheProgressFrame.this.getX(),FileCacheProgressFrame.this.getY() + FileCacheProgressFrame.this.shrinkInterval);    		
	      		if(FileCacheProgressFrame.this.getY() >= FileCacheProgressFrame.this.dim.height) {
	        			FileCacheProgressFrame.this.obscureFrameTimer.stop();
	           		FileCacheProgressFrame.this.setVisible(false);
	        		}
	    		}
	    	});
	    	obscureFrameTimer.setDelay(10);
	    	obscureFrameTimer.setCoalesce(true);
	    	obscureFrameTimer.setRepeats(true);
	    	obscureFrameTimer.stop();
		}
		multiplier = 1;
      lastDimension = this.getSize();
      // initComponents calls setUndecorated, which is allowed only before the frame becomes
      // displayable, so it has to run before this pack.
      initComponents();
      pack();
   }
   /**
    * Field initializers run before the constructor body, when the frame has no size yet; showFrame
    * recomputes targetHeight from the packed height before any reveal tick reads it.
    */
   int targetHeight = this.getHeight();
   Dimension dim = this.getToolkit().getScreenSize();
   /**
    * Insets of the screen that holds the frame, used to keep the frame clear of a taskbar on the
    * bottom or right edge.
    */
   Insets insets = this.getToolkit().getScreenInsets(this.getGraphicsConfiguration());
   javax.swing.Timer revealFrameTimer;
   javax.swing.Timer obscureFrameTimer;

   private void showFrame() {
      // If the frame is already visible, a slide is under way or finished, and start handles that
      // case itself.
      if(this.isVisible()) {
      	return;
      }
      
      // The top edge where the frame's bottom sits on the bottom screen inset. On Linux the frame
      // is put there at once; elsewhere it starts just below the screen and the reveal timer raises it.
      targetHeight = dim.height - insets.bottom - this.getHeight();
      // The frame's right edge sits against the right screen inset.
      this.setLocation(dim.width - insets.right - this.getWidth(),OSEnvironment.isLinux() ? targetHeight : dim.height);
      this.setVisible(true);
      this.toFront();

      revealFrameTimer.start();
   }

   private JProgressBar progressBar;
   private JLabel amountRemainingLabel;
   private JLabel downloadingFileLabel;
   private JLabel titleLabel;
   int growInterval = 7;
   int shrinkInterval = 2;
   float multiplier;
   long starttime;
   int filesize;
   Dimension lastDimension;
   double averagerate;

   /**
    * The comparisons are strictly greater-than: 1024 bytes shows as bytes, 2048 as 2 KB and
    * 1,572,864 as 1.5 MB. Megabytes are cut to one decimal by the int cast on ten times the value,
    * not rounded, and kilobytes are cut to whole numbers.
    */
   String getDisplayAmount(double rate) {
      double scaled = rate;
      double shown = rate;
      String format;
      if(scaled > (1024 * 1024)) {
         scaled = scaled / (1024 * 1024);
         shown = (float) ((int) (scaled * 10)) / 10; format = Messages.getString("FileCacheProgressFrame.MB_format"); //$NON-NLS-1$
         return MessageFormat.format(format,new Object[]{new Double(shown)});
      }
      if(scaled > 1024) {
         scaled = scaled / 1024;
         shown = (int) scaled; format = Messages.getString("FileCacheProgressFrame.KB_Format"); //$NON-NLS-1$
         return MessageFormat.format(format,new Object[]{new Integer((int) shown)});
      }
      format = Messages.getString("FileCacheProgressFrame.Bytes_Format"); //$NON-NLS-1$
      return MessageFormat.format(format,new Object[]{new Integer((int) shown)});
   }

   public void start(String filename,int filesize) {
      this.filesize = filesize;
      progressBar.setMaximum(filesize);
      downloadingFileLabel.setText(filename);
      if(!this.isVisible()) {
        this.showFrame();
      } else {
        // A new download during the slide-out cancels it and slides the frame back up from
        // wherever it is.
        if(obscureFrameTimer.isRunning()) obscureFrameTimer.stop();
        if(!revealFrameTimer.isRunning()) revealFrameTimer.start();
      }
      // Start time for the rates in update; the averaged rate starts again from 0 for each file.
      starttime = System.currentTimeMillis();
      averagerate = 0;

      String message = MessageFormat.format(Messages.getString("FileCacheProgressFrame.RateMessage"),
           new Object[] {
        new Integer(0),
        new Integer(filesize),
        new Integer(0),
        new Integer(0)});
      amountRemainingLabel.setText(message);
      titleLabel.setText(Messages.getString("FileCacheProgressFrame.ProgressMessage"));
   }

   public void update(long totalBytesRead) {
      // If the first update already carries the whole file, the labels keep the text start set,
      // and complete fills the bar.
      if(averagerate == 0 && totalBytesRead == filesize) return;
      long currenttime = System.currentTimeMillis();
      // delta is 0 within the same millisecond, giving an infinite rate. That sample is left out of
      // the average; the rate text then stays "0" and the time remaining shows "<1".
      double delta = (currenttime - starttime) / 1000.0;
      // Example: 2,097,152 of 4,194,304 bytes after 2 s gives a rate of 1,048,576 B/s and 2
      // seconds remaining; the first sample is averaged with 0, so the shown rate is 524,288, and
      // each later sample carries half the weight.
      double rate = totalBytesRead / delta;
		if(delta > 0) averagerate = (averagerate + rate) / 2;
      // Time remaining uses this sample's rate, not the average, and the int conversion below
      // drops the fraction.
      double timeremaining = (filesize - totalBytesRead) / rate;

      String trtext = String.valueOf((int)timeremaining);
      if(timeremaining < 1) {
        trtext = "<1"; //$NON-NLS-1$
      }

      String ratetext ="0"; //$NON-NLS-1$
		if(currenttime != starttime) {
			ratetext = getDisplayAmount(averagerate);
		}
      
      String message = MessageFormat.format(Messages.getString("FileCacheProgressFrame.RateMessage"),
           new Object[]{
              getDisplayAmount(totalBytesRead),
				  getDisplayAmount(filesize),
				  ratetext,
				  trtext });
      amountRemainingLabel.setText(message);
      progressBar.setValue((int) totalBytesRead);
   }

   public void complete() {
      // Filling the bar covers a last chunk that update skipped; the slide-out then starts even if
      // the slide-in has not finished.
      progressBar.setValue(progressBar.getMaximum());
      revealFrameTimer.stop();
      obscureFrameTimer.start();
   }

   private void initComponents() {
      GridBagLayout thisLayout = new GridBagLayout();
      // Four rows hold the title, file name, amounts and bar; only the last row takes extra
      // vertical space, and the bar stretches across the width.
      thisLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.1};
      thisLayout.rowHeights = new int[] {7, 7, 7, 7};
      thisLayout.columnWeights = new double[] {0.1};
      thisLayout.columnWidths = new int[] {7};
      getContentPane().setLayout(thisLayout);
      setUndecorated(true);
      titleLabel = new JLabel();
      getContentPane().add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      titleLabel.setText(Messages.getString("FileCacheProgressFrame.ProgressMessage")); //$NON-NLS-1$
      titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
      titleLabel.setHorizontalTextPosition(SwingConstants.CENTER);
      titleLabel.setFont(new Font("Dialog",Font.BOLD,18)); //$NON-NLS-1$
      titleLabel.setPreferredSize(new java.awt.Dimension(253, 22));
      downloadingFileLabel = new JLabel();
      getContentPane().add(downloadingFileLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      // The placeholder texts give the labels their preferred sizes when pack runs, so the window
      // is sized for text of this length before real values appear.
      downloadingFileLabel.setText("some filename"); //$NON-NLS-1$
      amountRemainingLabel = new JLabel();
      getContentPane().add(amountRemainingLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      amountRemainingLabel.setText("100MB or 100MB (100MB/sec) 100 seconds remaining"); //$NON-NLS-1$
      progressBar = new JProgressBar();
      getContentPane().add(progressBar, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      progressBar.setStringPainted(true);
      progressBar.setOpaque(false);
      pack();
   }

}
