/*
 * Wraps each request payload in a Frame, sends it through FrameSender and waits for the reply
 * frame. BitReader delivers replies on its own thread via onBitFrame into a lock-guarded queue.
 * sendFrame makes up to three attempts, parses replies with Frame.parse and maps ACK, NAK, wrong
 * block byte and I-frame into a FrameStatus. sendRequest turns any status other than TRANSMIT_OK
 * into a CopniCommunicationException. Waits end early once isConnected reports false, so
 * startTransmit has to run first.
 */
package com.quadedor.copni.link;

import android.os.SystemClock;

import com.quadedor.copni.audio.BitReader;
import com.quadedor.copni.audio.FrameSender;
import com.quadedor.copni.exception.CopniCommunicationException;
import com.quadedor.copni.log.CopniLogger;
import com.quadedor.log.HexUtil;
import com.quadedor.log.PerfLogger;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class DataLinkConnection implements BitReader.BitFrameListener
{
	public static boolean verbose = false;
	
	/**
	 * This lock guards responseQueue, which onBitFrame fills on the reader's thread and
	 * waitForResponse drains on the sending thread.
	 */
	private ReentrantLock queueLock;
	private ArrayList<BitReader.BitFrame> responseQueue;
	private FrameSender sender;
	private BitReader reader;
	/**
	 * Its parity chooses the block byte of the next request; see sendRequest.
	 */
	int frameCounter = 0;
	private int attemptCount = 0;

	/** Whether the device is regarded as plugged in. */
	public boolean deviceWasPlugIn;

	/**
	 * construct link layer state machine.
	 *
	 * @param maxframesize max original frame size
	 */
	public DataLinkConnection(int maxframesize)
	{
		this.reader = new BitReader(maxframesize);

      this.reader.setListener(this);

      this.frameCounter = 0;

      this.sender = new FrameSender(maxframesize);

      this.responseQueue = new ArrayList<BitReader.BitFrame>(5);

      this.queueLock = new ReentrantLock();

      // dlConnector.deviceWasPlugIn initializes the first time with 'true'
      deviceWasPlugIn = true;

      CopniLogger.debug("DataLinkConnection", "dlConnector.deviceWasPlugIn == true in method DataLinkConnection constructor");
   }

	/**
	 * Returns TRANSMIT_OK if any attempt ends with receivedResponse true, otherwise the status of
	 * the last failed check; response holds the last parsed reply.
	 */
	private FrameStatus sendFrame(Frame frame, Frame response, int responseTimeOut, boolean expectAck)
	{
		boolean verbose = DataLinkConnection.verbose;
		CopniLogger.debug("DataLinkConnection", String.format(">> sendFrame() starts - %s", HexUtil.bytesToHex(frame.data)));
      CopniLogger.debug("DataLinkConnection", String.format("deviceWasPlugIn = %b", deviceWasPlugIn));

      if (expectAck)
	   {
	   	// short pause before sending
	   	try
         {
            Thread.sleep(50);
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }

      }
		// Dropping queued frames first keeps a late reply to an earlier request from being taken
		// as this one's answer.
		this.queueLock.lock();
		this.responseQueue.clear();
		this.queueLock.unlock();
		log(">>> sendFrame() after lock-clear-unlock");

	   // This is the wait for the first reply, growing with payload size. For 10 data bytes: 250 +
	   // 4.6 truncates to 254, plus 476 gives 730 ms.
	   short iFrameSendLimit = (short) ((short) (250 + frame.data.length * 0.46) + 100 + 376);

      FrameStatus ret = FrameStatus.TRANSMIT_OK;
		
		int n = 0;
		boolean receivedResponse = false;
		// up to three attempts
		do
		{
			n ++;
			sendRawFrame(frame);
			log(">> sendFrame(): after iFrameSend() on aatempt no. " + n);
			receivedResponse = iFrameResponse(response, iFrameSendLimit);
			log(">> iFrameResponse(): returned " + receivedResponse);
			// break checks only skips the remaining tests and may retry; a plain break leaves the
			// retry loop.
			checks:
			{
				if (!receivedResponse)
				{
					// With no ACK expected, silence just leads to another attempt.
					if (!expectAck) break checks;
					ret = FrameStatus.NO_ACK;
					// With an ACK expected, silence ends all attempts with NO_ACK.
					if(! verbose) break;
				}
				if (response.isAck())
				{
					log("<< DL Received an ACK");
					// An ACK only confirms receipt, so a second wait, with the caller's timeout
					// plus 1118 ms, collects the real reply into response.
					receivedResponse = iFrameResponse(response, responseTimeOut + 1118);
				}
	
				if (response.isNak())
				{
					log("<< DL Received a NAK");
					CopniLogger.verbose("DataLink", "received NACK: " + response.toString());
					CopniLogger.verbose("DataLink", String.format("NAK data = %s", (response.data != null ? HexUtil.bytesToHex(response.data) : "No data")));
					if (response.data != null && response.data.length > 3)
					{
	            // The NAK's fourth data byte becomes the status; 0xA3, for example, maps to
	            // INCORRECT_LRC. Shorter NAKs give NO_ACK, and either way the attempt is repeated.
	            ret = FrameStatus.getValue(response.data[3]);
	            if(! verbose) { receivedResponse = false; break checks; }
	         }
	         ret = FrameStatus.NO_ACK;
	         receivedResponse = false;
	         if(! verbose) break checks;
				}
	         
				// A reply must echo the request's block byte, 0x40 or 0x41; otherwise
				// WRONG_BLOCK_NUMBER and another attempt.
				if (response.tpb != frame.tpb)
				{
	            log(String.format("iFrameResponse() Receive Response: TPB miss match: %s != %s", Frame.describeCode(frame.tpb), Frame.describeCode(response.tpb)));
					ret = FrameStatus.WRONG_BLOCK_NUMBER;
					receivedResponse = false;
					if(! verbose) break checks;
	         }
	         
				if (response.isIFrame())
				{
		         log("<< DL Received a Response");
		         CopniLogger.info("DataLink", "received I-frame: " + response.toString());
		         if(! verbose) break;
	         }
	
	         // A frame that passes the checks without being an I-frame is only logged; the loop
	         // still ends below if receivedResponse is true.
	         log("received Unexpected: " + response.toString());
			}
			if (receivedResponse) break;
		} while (n < 3);
		
		log(">> sendFrame returns " + receivedResponse);
		
		this.attemptCount = n;

      // A successful later attempt overrides any error status set by an earlier one.
      ret = receivedResponse ? FrameStatus.TRANSMIT_OK : ret;

		return ret;
	}


	/**
	* find a human readable string for status
	*
	* @param status the link layer status code
	* @return a readable string for the status code
	*/
	public static String statusToString(FrameStatus status)
	{	return status.toString();
	}



	private void sendRawFrame(Frame frame)
	{	short[] bytes = frame.toShortArray();

      this.sender.send(bytes);
   }

   private void log(String log)
   {
      PerfLogger.getInstance().logEntry("DL", log);
   }

	/**
	 * Takes queued frames until one parses, all within one overall deadline. Frames that fail to
	 * parse are logged and dropped. Returns false on timeout or after a disconnect.
	 */
	private boolean iFrameResponse(Frame response, long timeout)
	{	long endTime = System.currentTimeMillis() + timeout;
		long timeLeft;
		boolean ret = false;

		do
		{
			timeLeft = endTime - System.currentTimeMillis();
			byte[] data = waitForResponse(timeLeft);
			if (data == null) break;  //time out
	  	   int  parseRet = Frame.parse(data, response);
     	   if(parseRet == Frame.FRAME_PARSE_SUCCESS) { ret = true; break;}

        	log(String.format("<< !!! iFrameResponse() Receive Response: parse ressults: %s, data = %s",
		                     Frame.describeCode(parseRet), HexUtil.bytesToHex(data)));
        } while (isConnected());
			
		return ret;
	}


	/**
	 * Polls the queue until a frame arrives, the timeout passes or the link drops. Returns the
	 * frame's samples as bytes, or null.
	 */
	private byte[] waitForResponse(long timeout)
	{
		boolean verbose = DataLinkConnection.verbose;
		byte[] result = null;
		int idx = 0;
 		BitReader.BitFrame bf;

		long endTime = SystemClock.uptimeMillis() + timeout;

		log(String.format("<< waitForResponse(timeout = %d ms): starts", timeout));
		do
      {
			if (responseQueue.size() == 0)
			{	Thread.yield();
				// continue in a do-while jumps to the deadline test, so an empty queue still times
				// out.
				if(! verbose) continue;
			}

			// don't block on the lock
			log("<< waitForResponse(): before tryLock()");
			// tryLock keeps this polling loop from blocking while onBitFrame holds the lock.
			if (this.queueLock.tryLock())
			{
				if (responseQueue.size() != 0)
				{
               bf = responseQueue.get(0);
					responseQueue.remove(0);
					this.queueLock.unlock();

					log("<< waitForResponse(): after unlock() - received: ");

					result = new byte[bf.samples.size()];

					if(verbose || idx < bf.samples.size()) do
					{
		            // byteValue keeps only the low eight bits of each sample.
		            result[idx] = bf.samples.get(idx).byteValue();
		            idx++;
					} while (idx < bf.samples.size());

					log("<< waitForResponse() received: " + HexUtil.bytesToHex(result));
					
					return result;
				}
				else
				{
					this.queueLock.unlock();
            }
			}
			if(! isConnected())
			{	log("<< waitForResponse() breaks after a disconnect");
				return result;
			}
		}while(SystemClock.uptimeMillis() < endTime);

		log("<< waitForResponse() stopped waiting. time out was: " + timeout);
		
		return result;
	}



   public void markDeviceUnplugged() {
      // dlConnector.deviceWasPlugIn initializes the first time with 'true'
      // change it to 'false' if a device unplugged
      CopniLogger.debug("DataLinkConnection", "dlConnector.deviceWasPlugIn == false in method cleardeviceWasPlugIn");
      deviceWasPlugIn = false;
   }

   /**
    * Runs on the reader's thread; the lock orders it against the poller in waitForResponse.
    */
   @Override
	public void onBitFrame(BitReader.BitFrame bf)
	{	log("<<< handleResponse() starts");
		// The same lock that waitForResponse uses, so an add never overlaps a removal.
		this.queueLock.lock();
		boolean inQueue = this.responseQueue.add(bf);

		this.queueLock.unlock();
		log(String.format("<<<< handleResponse(): queueing status = %b, DL.inQueue.size() = %d", inQueue, responseQueue.size()));
   }


	/**
	 * Sends without expecting a separate ACK before the reply.
	 */
	public byte[] sendRequest(byte[] data, int timeout) throws CopniCommunicationException
	{
		return sendRequest(data, timeout, false);
	}
	
	public byte[] sendRequest(byte[] data, int timeout, boolean isAckExpected) throws CopniCommunicationException
  	{
      FrameStatus frameStatus;
		boolean verbose = DataLinkConnection.verbose;

      Frame frame = new Frame();
      // Requests alternate 0x41, 0x40, 0x41, ... The counter advances even when the send fails.
      frame.tpb = (frameCounter++ % 2 == 0) ? (byte) 0x41 : (byte) 0x40;
      frame.data = data;

      Frame response = new Frame();

      long t1 = System.currentTimeMillis();
      frameStatus = sendFrame(frame, response, timeout, isAckExpected);
      long t2 = System.currentTimeMillis();
      PerfLogger.getInstance().log(String.format("dlConnector.sendFrame() took %d ms", t2 - t1));

      long t3 = System.currentTimeMillis();

      try
      {
	      PerfLogger.getInstance().log(String.format("time mesurement took %d ms", t3 - t1));

	      // On success the reply's data is returned; it stays null when the reply carried no data
	      // bytes.
	      if (frameStatus != FrameStatus.TRANSMIT_OK)
	      {
		      CopniLogger.error("DataLinkConnection", "request failure " + statusToString(frameStatus));
		      throw new CopniCommunicationException(frameStatus.toString());
	      }
      }
      catch(CopniCommunicationException e)
      {	throw e;
   	}

      PerfLogger.getInstance().log(String.format("retrun data %s", HexUtil.bytesToHex(response.data)));
		byte[] ret = response.data;
		
		if (verbose) CopniLogger.callCount ++;
		
		return ret;
	}	
	

	/**
	 * Stops the sender, then the reader.
	 */
	public void stopTransmit()
	{
		boolean verbose = DataLinkConnection.verbose;
		if (sender == null)
		{	log("sender == null");
			if(verbose) sender.stop();
		}
		else
		{
	      sender.stop();
      }
      if (reader == null)
      {	log("reader == null");
	      if(verbose) reader.stop();
      }
      else
      {	reader.stop();
      }
			      
      log("<stop transmit>");
   }

   public void startTransmit()
	{
      log("<start transmit>");
		CopniLogger.debug("DataLinkConnection", "<start transmit>");
		
	  	// Both ends are started only when they are not already both connected.
	  	if (! this.isConnected())
		{
         sender.start();
			reader.start();
		}
	}

	/**
	 * True only if sender and reader both exist and both report connected.
	 */
	public boolean isConnected()
	{
		boolean ret = true;
		log("<isConnected 1>");
		if (this.reader == null || this.sender == null)
		{	ret = false;
		}
		else
		{
			log("<isConnected 2>");
			boolean reader = this.reader.isConnected();
			boolean sender = this.sender.isConnected();
			log(String.format("reader.isConnected() = %b, sender.isConnected() = %b", reader, sender));
			ret = (reader && sender);
		}	
		
		return ret;
	}

	/**
	 * Attempts used by the most recent sendFrame, from 1 to 3.
	 */
	public int getAttemptCount()
	{
		return this.attemptCount;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
}
