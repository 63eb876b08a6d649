/*
 * Keeps 16-bit samples in a ring buffer of capacity entries. Whenever the write position comes
 * round to readStart, or a flush is requested, it writes the whole buffer to a timestamped text
 * file in a folder under the public Downloads directory. Samples go oldest first, one decimal
 * value per line. record() stores only while recording is true, allocates its arrays on first use
 * and does the file write on the caller's thread.
 */
package com.quadedor.copni.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Environment;

import com.quadedor.copni.log.CopniLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RawRecorder
{
	public volatile static boolean ready = false;
	public static Activity activity = null;

	// ring buffer of recorded samples
	private static short[] samples;

	// next write position in the ring buffer
	private static int writeIndex;

	// ring buffer position at which the samples are written to a file
	public volatile static int readStart = 0;

	private static volatile boolean flushRequested = false;

	// accumulate text
	private static StringBuilder buffer;

	private static volatile boolean recording = false;

	/**
	 * 176,400 samples; this sizes the ring buffer and the text builder, which reserves ten
	 * characters per sample.
	 */
	private static int capacity = 44100 * 4;
	
      static boolean allZero = true; 
		public volatile static String filePrefix = "";
      public volatile static String lastFileName = "";
      
		@SuppressLint("SimpleDateFormat")
      private static void flushData()
		{
			boolean verbose = BitReader.verbose;

			 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			 String dateStr = df.format(new Date(System.currentTimeMillis()));
			 String fname = filePrefix + dateStr + ".txt";
			
			int idx;	
						
			// The one builder is reused for every dump, so clearing it keeps earlier dumps out of
			// this file.
			buffer.setLength(0);
			
			idx = 0;
			
			int actualIndex;
			
			// write the samples oldest first, starting at the write position
			if(verbose || (idx < capacity)) do
			{	actualIndex = (writeIndex + idx) % capacity;
				buffer.append(samples[actualIndex]);
				buffer.append("\n");
				idx ++;
			} while(idx < capacity);

			try
			{	String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(); 
			   File dir = new File(root,folderName);
			   dir.mkdirs();
			   
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new File(root + "/"+folderName,fname)));
				try
				{	out.write(buffer.toString());
				}
				finally
				{	out.close();
				}
			}
			catch (IOException e) 
	      {

	         //write to the internal log
	         CopniLogger.error("RecordRaw", "raw samples File write failed: " + e.toString());

	      }
			// This is set whether or not the write succeeded.
			lastFileName = fname;
 	 	}
		public static String folderName = "CopniData";
		
		
		
		/**
		 * offset is the count of leading entries of data to store, not a start index.
		 */
		public static void record(short[] data, int offset)
		{		
			int idx;
			boolean verbose = BitReader.verbose;
			if(recording)
			{
				if(samples == null)
				{	samples = new short[capacity];
				}
										
				if(buffer == null)
				{	buffer = new StringBuilder(capacity * 10);
				}
							
				idx = 0;
				if(verbose || (idx < offset)) do
				{
					if(data[idx] != 0)
					{	allZero = false;
					}
					samples[writeIndex] = data[idx];
					writeIndex ++;
					
					writeIndex = writeIndex % capacity;
					
					// While readStart stays put, this fires once every capacity samples, each time
					// writeIndex wraps back onto it.
					if(flushRequested || writeIndex == readStart)
					{
						flushData();
						
						if(flushRequested)
						{
							flushRequested = false;
							
							//start new segment at this point
							readStart = writeIndex;
						}	
						if(activity != null)
						{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
							}
						});
						}
					}
					idx ++;
				} while(idx < offset);
			}
		}					
}
