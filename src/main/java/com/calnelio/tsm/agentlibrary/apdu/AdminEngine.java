/*
 * Runs remote administration sessions over HTTP against the secure element. `run()` takes pending
 * sessions from the shared `SessionState`. For each one it repeatedly builds a request, calls
 * `fetchResponse` to turn the reply's status, headers and body into `state.receiveQueue` and
 * `contentMode`, and calls `executeApduScript` to exchange the received commands with the secure
 * element. The encoded replies go out in the body of the next request. `sessionResult` carries
 * progress between these steps: 7 means in progress, 0 a normal end, 1 a retriable connection
 * error handled by `handleRetry`, and 1000 or more a final error that stops the request loop. The
 * public secure element methods refuse to work while `running` is true, so direct access and a
 * running session do not overlap.
 */
package com.calnelio.tsm.agentlibrary.apdu;

import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.agentlibrary.notification.EndListener;
import com.calnelio.tsm.agentlibrary.notification.ProgressListener;
import com.calnelio.tsm.agentlibrary.notification.UserInfo;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.util.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Engine class to run an over the air session.
 *
 */
class AdminEngine implements SecureElementAccess, AgentComponent, Runnable {

	/**
	 * Volatile because other threads read it through `isRunning` and the direct-access methods. It
	 * is true only between the start and end of `run`.
	 */
	private volatile boolean running;
	private Runtime runtime;
	/**
	 * Baselines taken at the start of `run`, used only to log memory deltas.
	 */
	private long initialFreeMemory, initialTotalMemory, maxMemory;
	/**
	 * Shared by the direct-access methods and the session. Null means closed; every opener assigns
	 * it only after `open()` succeeds, so a failed open leaves it null.
	 */
	private SEConnection seConnection = null;
	/**
	 * When `urlDone` is true, the next request reuses `currentSession.url` as is. When false, the
	 * URL is first rebuilt from the last `X-Admin-Next-URI` header.
	 */
	private boolean urlDone, suspended;
	/**
	 * Set by `handleRetry`; the next request carries `X-Admin-Resume: true` once and then clears
	 * it.
	 */
	private boolean resumeRequested;
	/**
	 * `forcedResult`, when above 0, replaces the reported result at the end of `run`.
	 * `contentMode` is 0 for an APDU script body, 1 for a user notification and 2 for a 204 reply.
	 */
	private int sessionResult, forcedResult, contentMode;
	private SessionState state;
	private HttpConnection connection;
	private InputStream responseStream;
	private OutputStream requestStream;
	private UserInfo userInfo;
	/**
	 * `responseBody` holds the raw bytes of the last HTTP body. `responseScript` holds the encoded
	 * APDU responses to post in the next request; null means no script is sent.
	 */
	private byte[] responseBody, responseScript;
	private Vector apduCommands, apduResponses;
	private EndListener endListener;
	private ProgressListener progressListener;
	/**
	 * Volatile so that `cancel` or `abort` from another thread is seen between APDU exchanges and
	 * after each request.
	 */
	private volatile boolean abortRequested = false;
	private AgentConfig clientInfo = null;
	/**
	 * Time the last HTTP response arrived, so `fetchResponse` can log how long local processing
	 * took before the next request.
	 */
	private long lastTimestamp;
	private final Logger logger = LogManager.getLogger(AdminEngine.class);

	/**
	 * Creates a new AdminEngine.
	 *
	 * @param config
	 *            Agent configuration information provided by the client.
	 * @param endHandler
	 *            User Listener to be notified at the end of the service.
	 * @param progressHandler
	 *            User Listener to be notified about service progress.
	 */
	public AdminEngine(AgentConfig config, EndListener endHandler, ProgressListener progressHandler) {
		endListener = endHandler;
		progressListener = progressHandler;
		clientInfo = config;
		// The session state is a process-wide singleton; the config is stored in it as well as in
		// `clientInfo`.
		state = SessionState.getInstance();
		state.config = config;
		// Nothing is opened here; the secure element is opened lazily by `openSecureElement`,
		// `readUniqueId` or `executeApduScript`.
		seConnection = null;
	}

	/**
	 * Extracts the Application Identifier (AID) from the given buffer.
	 *
	 * @param s
	 *            The String buffer to parse.
	 * @return The extracted AID as a String in hexadecimal format. An empty String if any error occurred.
	 */
	private static String extractAid(String s) {
		// Joins characters 6 to 15 with everything from index 17 on, skipping index 16. For
		// example, "abcdefXXXXXXXXXX:YYY" gives "XXXXXXXXXXYYY". A slash in either part, a string
		// shorter than 16 characters or a null input all give "".
		String tmp = "", aid = "";
		try {
			tmp = s.substring(6, 16);// extract segment aid area
			// A string of exactly 16 or 17 characters yields only the first ten-character part.
			if (s.length() > 17) {
				aid = s.substring(17, s.length()); // extract part2 of the aid
			}
			if ((tmp.indexOf('/') == -1) && (aid.indexOf('/') == -1)) {
				tmp += aid;
			} else {
				tmp = "";
			}
		} catch (IndexOutOfBoundsException e) {
			tmp = "";
		} catch (Exception e) {
			tmp = "";
		}
		
		return tmp;
	}

	/**
	 * Handles the session retry.
	 *
	 * @param s
	 *            The session parameters.
	 */
	private void handleRetry(SessionParams s) {
		// With retries left, it sleeps `retryDelay` milliseconds, then sets result 7 and `urlDone`
		// true so the request loop in `run` repeats the same URL with the resume header. Without
		// retries, `sessionResult` stays 1. The decrement at the end makes `retryNumber` negative,
		// which ends the loop. For example, with `retryNumber` 2 the third consecutive failure
		// ends the session.
		if (s.retryNumber > 0) {
			logger.info("RETRY MODE\nShould wait " + s.retryDelay / 1000 + " seconds before trying again...");
			if (s.retryNumber == 1) {
				logger.info("Last attempt.");
			} else {
				logger.info("Remaining retry number = " + (s.retryNumber - 1));
			}
			sessionResult = 7;
			urlDone = true;
			resumeRequested = true;

			// An interrupted sleep is swallowed, so the retry simply starts early.
			try {
				if (s.retryDelay > 0) {
					Thread.sleep(s.retryDelay);
				}
			} catch (InterruptedException ie) {
				// Do nothing
			} catch (Exception e) {
				// Do nothing
			}
		} else {
			state.retryCount = 0;
			logger.info("END OF SESSION\nThe administration session FAILED because of a connection issue.");
		}
		s.retryNumber--;
	}

	/**
	 * Checks if the given proxy result code is a final.
	 *
	 * @param result
	 *            The code to test.
	 * @return true if the code is final, false otherwise
	 */
	private static boolean isFinalCode(int result) {
		// Codes of 1000 and above end the request loop in `run`. For example, 1020 is final while
		// 7 and 1 are not.
		return (result >= 1000) ? true : false;
	}

	/**
	 * Resets the main result codes.
	 */
	private void resetResultCodes() {
		// These two fields receive the C-APDU and R-APDU counts of a script in
		// `executeApduScript`. The value -1 marks that no script has run for the current request.
		state.status = -1;
		state.timeout = -1;
	}
	/**
	 * Fetches the HTTP response.
	 *
	 * @exception ScriptParseException
	 *                Thrown if a problem occurs while the request is sent or the response is parsed.
	 */
	private void fetchResponse() throws ScriptParseException {
		long timeBeforeGetResponse = 0;

		logger.debug("Sending request and waiting for response...\n");

		try {
			logger.debug(">>> getHTTPResponse begin ");
			// The receive queue is reset before this response's fields are written into it, so
			// each request starts from a reset queue.
			state.receiveQueue.reset();

			timeBeforeGetResponse = System.currentTimeMillis();
			// Measures the time since the previous response arrived, which is the local work done
			// between two server round trips.
			logger.info("[PERFORMANCE] - PAL - Time total of data processing = " + (System.currentTimeMillis() - lastTimestamp)
					+ " ms");

			// Sends the prepared request; the returned value is kept as the HTTP status code. Any
			// failure here becomes result 1, which `run` retries through `handleRetry`.
			state.receiveQueue.responseCode = connection.execute();
			lastTimestamp = System.currentTimeMillis();

			logger.info("[PERFORMANCE] - Server - Time to get the response from the server = "
					+ (System.currentTimeMillis() - timeBeforeGetResponse) + " ms");
			logger.info("HTTP Response : Response Code = " + state.receiveQueue.responseCode);

			state.receiveQueue.contentLength = (int) connection.getContentLength();
			logger.info("HTTP Response : Content-Length = " + state.receiveQueue.contentLength);

		} catch (IOException ioe) {
			logger.info("[PERFORMANCE - Server - Time to get the response from the server = "
					+ (System.currentTimeMillis() - timeBeforeGetResponse) + " ms");
			sessionResult = 1;
			throw new ScriptParseException("Connection error while sending the next request.\n" + ioe);
		} catch (Exception e) {
			logger.info("[PERFORMANCE - Server - Time to get the response from the server = "
					+ (System.currentTimeMillis() - timeBeforeGetResponse) + " ms");
			sessionResult = 1;
			throw new ScriptParseException("Connection error while sending the next request.\n" + e);
		}

		logger.debug("Response received.\nChecking HTTP header fields...\n");

		// read relevant http fields
		try {
			
			// Header parsing. Any exception in this block also becomes result 1 and a retry,
			// including a null header value reaching one of the string comparisons below.
			state.receiveQueue.nextUri = connection.getHeader("X-Admin-Next-URI");
			logger.info("HTTP Response X-Admin-Next-URI = " + state.receiveQueue.nextUri);

			state.receiveQueue.protocol = connection.getHeader("X-Admin-Protocol");
			logger.info("HTTP Response X-Admin-Protocol = " + state.receiveQueue.protocol);

			state.receiveQueue.contentType = connection.getHeader("Content-Type");
			logger.info("HTTP Response Content-Type = " + state.receiveQueue.contentType);

			// A non-empty AID extracted from the targeted-application header is also kept in
			// `state.lastError`.
			state.receiveQueue.aid = extractAid(connection.getHeader("X-Admin-Targeted-Application"));
			logger.info("HTTP Response AID received X-Admin-Targeted-Application = " + connection.getHeader("X-Admin-Targeted-Application"));
			logger.info("HTTP Response AID translated X-Admin-Targeted-Application = " + state.receiveQueue.aid);

			if (!state.receiveQueue.aid.equals("")) {
				state.lastError = state.receiveQueue.aid;
			}

			state.receiveQueue.displayTitle = connection.getHeader("X-GTO-DisplayTitle");
			logger.info("HTTP Response Text Title: X-GTO-DisplayTitle = " + state.receiveQueue.displayTitle);

			state.receiveQueue.displayText = connection.getHeader("X-GTO-DisplayText");
			logger.info("HTTP Response Text : X-GTO-DisplayText = " + state.receiveQueue.displayText);

			try {
				// A missing or non-numeric header makes `parseInt` throw, so `totalApdu` falls
				// back to 0.
				state.receiveQueue.totalApdu = Integer.parseInt(connection.getHeader("X-GTO-TotalApdu"));
				logger.info("HTTP Response total APDU : X-GTO-TotalApdu = " + state.receiveQueue.totalApdu);
			} catch (NumberFormatException nfe) {
				state.receiveQueue.totalApdu = 0;
				logger.error("HTTP Response total APDU INVALID: X-GTO-TotalApdu = " + connection.getHeader("X-GTO-TotalApdu"));
			} catch (Exception e) {
				state.receiveQueue.totalApdu = 0;
				logger.error("HTTP Response total APDU INVALID: X-GTO-TotalApdu = " + connection.getHeader("X-GTO-TotalApdu"));
			}

			state.receiveQueue.logo = connection.getHeader("X-GTO-Logo");
			logger.info("HTTP Response service Icon URL: X-GTO-Logo = " + state.receiveQueue.logo);

			try {
				// On a parse failure `resultCode` is left as it was, and the value copied into
				// `state.resultCode` below is whatever the receive queue held.
				state.receiveQueue.resultCode = Integer.parseInt(connection.getHeader("X-GTO-ResultCode"));
				logger.info("HTTP Response Result Code : X-GTO-ResultCode = " + state.receiveQueue.resultCode);
			} catch (NumberFormatException nfe) {
				logger.error("HTTP Response total APDU INVALID: X-GTO-ResultCode = " + connection.getHeader("X-GTO-ResultCode"));
			} catch (Exception e) {
				logger.error("HTTP Response total APDU INVALID: X-GTO-ResultCode = " + connection.getHeader("X-GTO-ResultCode"));
			}

			state.receiveQueue.instanceAid = connection.getHeader("X-GTO-InstanceAID");
			logger.info("HTTP Response Instance AID: X-GTO-InstanceAID = " + state.receiveQueue.instanceAid);

			state.receiveQueue.soId = connection.getHeader("X-GTO-SOID");
			logger.info("HTTP Response X-GTO-SOID = " + state.receiveQueue.soId);

			// `run` reads `state.resultCode` at the end to choose the reported result when the
			// session did not end in error.
			state.resultCode = state.receiveQueue.resultCode;
			state.lastUrl = state.receiveQueue.instanceAid;
			state.lastHost = state.receiveQueue.soId;
			state.lastMessage = state.receiveQueue.displayTitle;
			state.lastDetail = state.receiveQueue.displayText;

			// Each empty header value is passed to `userInfo` as null rather than as an empty
			// string.
			if (!state.lastMessage.equalsIgnoreCase("")) {
				userInfo.setTitle(state.lastMessage);
			} else {
				userInfo.setTitle(null);
			}
			if (!state.lastDetail.equalsIgnoreCase("")) {
				userInfo.setText(state.lastDetail);
			} else {
				userInfo.setText(null);
			}
			if (!state.lastUrl.equalsIgnoreCase("")) {
				userInfo.setInstanceAID(state.lastUrl);
			} else {
				userInfo.setInstanceAID(null);
			}
			if (!state.lastHost.equalsIgnoreCase("")) {
				userInfo.setSoID(state.lastHost);
			} else {
				userInfo.setSoID(null);
			}
			// A new logo URL replaces `state.defaultHost`. The logo is downloaded synchronously on
			// this thread for every response that carries the header, and a failed download sets a
			// null logo.
			if (!state.receiveQueue.logo.equals("")) {
				if (!state.receiveQueue.logo.equals(state.defaultHost)) {
					state.defaultHost = state.receiveQueue.logo;
				}

				Bitmap b = null;
				if (!state.defaultHost.equals("")) {
					LogoLoader l = new LogoLoader(state.defaultHost);
					l.downloadLogo();
					b = l.getLogo();
					if (b != null) {
						logger.info("> logo loaded");
					} else {
						logger.info("> logo not available");
					}
				}
				userInfo.setLogo(b);
			} else {
				userInfo.setLogo(null);
			}

			// User info goes to the progress listener only when it is not empty. A null listener
			// disables these notifications.
			if (progressListener != null) {
				if (!userInfo.isEmpty()) {
					logger.debug("Sending User Notification");
					progressListener.notifyUserInfo(userInfo);
				} else {
					logger.info("No User Notification");
				}
			} else {
				logger.info("No User Notification Listener");
			}

			// Copies the announced APDU total into `pollCount`; both branches reduce to that
			// value.
			if (state.receiveQueue.totalApdu != 0) {
				state.pollCount = state.receiveQueue.totalApdu;
			} else {
				state.pollCount = 0;
			}

		} catch (IOException ioe) {
			sessionResult = 1;
			throw new ScriptParseException("Connection error while reading the HTTP header fields.\n" + ioe);
		} catch (Exception e) {
			sessionResult = 1;
			throw new ScriptParseException("Connection error while reading the HTTP header fields.\n" + e);
		}

		// Dispatch on status. A 204 with no next URI is the normal end: result 0, with the
		// exception used only to unwind to `run`. A 3xx or 4xx status, such as 404, gives final
		// 1020 with `forcedResult` 1. Any other status except 200 and 204, such as 503, gives 1
		// and is retried. A 204 with a next URI continues as `contentMode` 2.
		if ((state.receiveQueue.responseCode == 204) && (state.receiveQueue.nextUri.equals(""))) {
			
			sessionResult = 0;
			throw new ScriptParseException("");
			
		}
		
		else if ((state.receiveQueue.responseCode >= 300) && (state.receiveQueue.responseCode < 500)) {
			sessionResult = 1020;
			forcedResult = 1;
			throw new ScriptParseException("Bad HTTP response status code (= " + state.receiveQueue.responseCode
					+ ")\n. The OTA session will be stopped.");
		} else if ((state.receiveQueue.responseCode != 200) && (state.receiveQueue.responseCode != 204)) {
			sessionResult = 1;
			throw new ScriptParseException("Bad HTTP response status code (= " + state.receiveQueue.responseCode
					+ ")\n");
		}

		if (state.receiveQueue.responseCode == 200) {
			logger.info("HTTP status _ OK");
			// This check sits outside the try blocks. A null protocol passes the log but makes the
			// comparison below throw, and `run` then maps the still-in-progress result 7 to 1042.
			if (state.receiveQueue.protocol == null) {
				logger.info("HTTPResponse.userAgent: null");
			} else {
				logger.info("HTTPResponse.userAgent: " + state.receiveQueue.protocol);
			}
			// The protocol header must match exactly; a mismatch is final 1021.
			if (!(state.receiveQueue.protocol.equals("globalplatform-remote-admin/1.0"))) {

				sessionResult = 1021;
				throw new ScriptParseException("The field Admin-Protocol in the HTTP response is not consistent.\n = "
						+ state.receiveQueue.protocol);
			}

			logger.info("HTTPResponse.contentType: " + state.receiveQueue.contentType);
			// Only these two exact content types are accepted on a 200; any other value is final
			// 1022.
			if (state.receiveQueue.contentType.equals("application/vnd.globalplatform.card-content-mgt;version=1.0")) {
				contentMode = 0;
			} else if (state.receiveQueue.contentType.equals("application/vnd.gemalto.user-notification/1.0")) {
				contentMode = 1;
			} else {

				sessionResult = 1022;
				throw new ScriptParseException("The field Content-Type in the HTTP response is not consistent.\n = "
						+ state.receiveQueue.contentType);
			}

		} else {
			// Only a 204 reaches this point, so no body is read and `run` executes no script.
			contentMode = 2;
		}

		if (contentMode == 0) {

			// verify if a body is expected
			if ((state.receiveQueue.contentLength > 0) || (state.receiveQueue.contentLength == -1)) {
				responseBody = null;
				apduCommands = null;
				apduResponses = null;

				// A fresh response list is created for each body, so `executeApduScript` only
				// collects replies for this script.
				apduResponses = new Vector();
				// Read the bytes
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					responseStream = connection.getContent();
					// Reads one byte at a time until `read` returns -1.
					int b = responseStream.read();
					while (b != -1) {
						baos.write(b);
						b = responseStream.read();
					}

					responseBody = baos.toByteArray();
					// When a length was announced, the body must match it exactly. The exception
					// thrown on mismatch is caught just below and rethrown, still with result 1.
					if (state.receiveQueue.contentLength > 0) {
						if (responseBody.length != state.receiveQueue.contentLength) {
							sessionResult = 1;
							throw new ScriptParseException("Error while getting the body from the HTTP response.\n");
						}
					}
					// The real size replaces the header value, so `executeApduScript` works from
					// the bytes actually read. An unknown length with an empty stream becomes 0
					// and runs no script.
					state.receiveQueue.contentLength = responseBody.length;

					baos.close();

					if (state.receiveQueue.contentLength > 0) {
						logger.info("HTTP Response BODY = ");
						// Bodies over 2024 bytes are not hex-logged.
						if (state.receiveQueue.contentLength > 2024) {
							logger.info("- too big to display. Max is: 2024 -");
						} else {
							logger.info(HexUtils.bytesToHexSeparated(responseBody, " "));
						}
					}

				} catch (IOException ioe) {
					sessionResult = 1;
					throw new ScriptParseException("Error while getting the body from the HTTP response.\n" + ioe);
				} catch (Exception e) {
					sessionResult = 1;
					throw new ScriptParseException("Error while getting the body from the HTTP response.\n" + e);
				}
			} else {
				// No body and no next URI leaves nowhere to go, so the result is final 1023.
				if (state.receiveQueue.nextUri.equals("")) {
					sessionResult = 1023;
					throw new ScriptParseException("The HTTP response is not consistent. The body is empty and there is no NEXT-URI\n");
				}
			}
		}

		logger.info("<<< END getHTTPResponse, session_result:" + sessionResult);

	}

	/**
	 * Reads the Unique ID of the secure element.
	 *
	 * @return The extracted String is an hexadecimal notation. An empty string if an error occurred.
	 */
	private String readUniqueId() {
		// Opens the secure element if needed, reads its ID, then closes it through
		// `disconnectSecureElement`. This also closes a connection opened earlier with
		// `openSecureElement`. Any failure returns "".
		String uid = "";
		logger.debug("GETUID BEGIN");
		try {
			if (seConnection == null) {
				// Open the connection to the secure element
				SEConnection opened = SEConnectionFactory.getInstance(null);
				opened.open();
				seConnection = opened;
			}

			if (seConnection != null) {
				uid = seConnection.getUniqueID();
				disconnectSecureElement();
			}
		} catch (SEException se) {
			return "";
		} catch (Exception e) {
			return "";
		}
		logger.debug("GETUID END");

		return uid;
	}

	/**
	 * Parses and executes the APDU commands received in the body of the HTTP notification. It exchanges the commands with the SE, builds the
	 * list of APDU responses and creates the APDU response script.
	 *
	 * @throws ScriptParseException
	 */
	private void executeApduScript() throws ScriptParseException {

		// Cleared first so that, when the body is empty, the next request in `run` carries no
		// script and falls into the octet-stream branch.
		responseScript = null;
		if (state.receiveQueue.contentLength > 0) {
			logger.info("Parsing the APDU commands script...\n");

			long time = System.currentTimeMillis();

			try {
				// building APDU & APDU responses objects
				apduCommands = ScriptParser.parseExpandedScript(responseBody);
				// The raw body is dropped once parsed to free its memory.
				responseBody = null;
			} catch (ScriptParseException spe) {
				sessionResult = 1010;
				throw new ScriptParseException("Error while parsing the APDU script.\n" + spe);
			}

			logger.info("[PERFORMANCE] - PAL - Time for parsing APDU commands from the body = "
					+ (System.currentTimeMillis() - time) + " ms");

			if (apduCommands != null) {
				state.status = apduCommands.size();
				logger.info("Number of C-APDU in the script = " + apduCommands.size());
			}

			long time2 = System.currentTimeMillis();

			// The connection opened here stays open across requests of the same session; `run`
			// closes it only after the request loop ends. Failure is final 1011.
			try {
				// Open the connection to the secure element
				if (seConnection == null) {
					seConnection = SEConnectionFactory.getInstance(null);
					seConnection.open();
				}

			} catch (SEException se) {
				sessionResult = 1011;
				logger.error("Exception while opening");
				throw new ScriptParseException("Error while opening a connection with the secure element.\n" + se);
			} catch (Exception e) {
				sessionResult = 1011;
				logger.error("Exception while opening");
				throw new ScriptParseException("Error while opening a connection with the secure element.\n" + e);
			}

			logger.info("Sending APDU commands to the SE...\n");

			// Send APDUs to the secure element and save the responses
			if (progressListener != null) {
				// Progress starts at 0 before the first command.
				progressListener.notifyProgress(0);
			}

			boolean aborted = false;
			int i = 0;

			while (true) {
				byte[] apduResponse;
				Apdu apdu;
				ApduResponse response;

				try {
					// Stops when all commands have been sent or a stop was flagged by the previous
					// iteration.
					if (aborted || (i >= apduCommands.size())) {
						break;
					}
					// `pendingCount` is the 1-based number of the current command. `run` sets it
					// to 0 before each request.
					state.pendingCount++;
					apdu = (Apdu) apduCommands.elementAt(i);
					logger.info("APDU Command number " + state.pendingCount + "/" + state.status);

					if (seConnection != null) {
						// Without a connection the response bytes are null and are still wrapped
						// in an `ApduResponse`.
						apduResponse = seConnection.exchangeData(apdu.getData());
					} else {
						apduResponse = null;
					}

					// The third argument is true only for the last command of the script.
					response = new ApduResponse(apduResponse, apdu.getLe(), i == (apduCommands.size() - 1));
					apduResponses.addElement(response);
					// The loop stops after any command whose response makes `hasValidStatus`
					// return true. The remaining commands are not sent, so fewer responses than
					// commands may be returned.
					aborted = response.hasValidStatus();

					logger.info("APDU Response = " + HexUtils.bytesToHexSeparated(response.getData(), " "));
					if (aborted || i == (apduCommands.size() - 1)) {
						logger.info("Last executed APDU Command number " + state.pendingCount + "/" + state.status);
						logger.info(HexUtils.bytesToHexSeparated(apdu.getData(), " "));

						logger.info("APDU Response = " + HexUtils.bytesToHexSeparated(response.getData(), " "));
					}

					i++;

					if (progressListener != null) {
						// Progress is the truncated percentage of commands sent. For example, 3 of
						// 8 gives 37.5, reported as 37. The -1 branch applies only to an empty
						// list.
						int value = (apduCommands.size() > 0) ? ((int) (((float) state.pendingCount / apduCommands.size()) * 100)) : -1;
						progressListener.notifyProgress(value);
					}
					
					// A cancel takes effect only between commands; the exchange in progress always
					// completes first.
					if (abortRequested) {
						logger.error(" >Iteration aborted by the client...");
						aborted = true;
					}

				} catch (SEException e) {
					sessionResult = 1015;
					logger.error("Error while executing the APDU command. " + e);
					throw new ScriptParseException("Error while executing the APDU command. " + state.pendingCount + "/"
							+ state.status + "\n" + e);
				} catch (Exception e) {
					sessionResult = 1015;
					logger.error("Error while executing the APDU command. " + e);
					throw new ScriptParseException("Error while executing the APDU command. " + state.pendingCount + "/"
							+ state.status + "\n" + e);
				}

			}
			logger.info("[PERFORMANCE] - PAL - Time for executing APDU commands = "
					+ (System.currentTimeMillis() - time2) + " ms");

			logger.info("Constructing APDU responses script...\n");

			long time3 = System.currentTimeMillis();

			// building response from the list of APDU responses
			try {
				// Encodes the collected responses into the body of the next request; failure is
				// final 1016.
				responseScript = ScriptParser.buildExpandedScript(apduResponses);
			} catch (ScriptParseException spe) {
				sessionResult = 1016;
				throw new ScriptParseException("Error while creating the APDU response script.\n" + spe);
			} catch (Exception e) {
				sessionResult = 1016;
				throw new ScriptParseException("Error while creating the APDU response script.\n" + e);
			}
			logger.info("[PERFORMANCE] - PAL - Time for creating a response script with APDU = "
					+ (System.currentTimeMillis() - time3) + " ms");

			if (apduResponses != null) {
				// The response count can be below the command count when the loop stopped early.
				state.timeout = apduResponses.size();
				logger.info("Number of R-APDU in the response script = " + apduResponses.size());
			}

		}

		logger.info(">>>end of apdu execution");
	}

	/**
	 * Releases the resources.
	 */
	private void releaseResources() {
		// Called in `run`'s finally block after every request. Close errors are ignored so cleanup
		// cannot replace the request's result.
		if (responseStream != null) {
			try {
				responseStream.close();
			} catch (IOException ioe) {
				// Do nothing
			} catch (Exception e) {
				// Do nothing
			}
			responseStream = null;
		}

		if (connection != null) {
			try {
				// Calls the static `HttpConnection.reset` and drops the reference, so the next
				// request builds a new `HttpConnection`.
				HttpConnection.reset();
			} catch (IOException ioe) {
				// Do nothing
			} catch (Exception e) {
				// Do nothing
			}
			connection = null;
		}

		responseBody = null;
	}

	/**
	 * Closes the connection with the secure element.
	 */
	private void disconnectSecureElement() {
		// Close errors are ignored, and the reference is always cleared so the next user reopens
		// the connection.
		if (seConnection != null) {
			try {
				seConnection.close();
			} catch (SEException se) {
				// Do nothing
			} catch (Exception e) {
				// Do nothing
			}
			seConnection = null;
		}
	}

	/**
	 * Returns the currently used memory.
	 *
	 * @return The used memory expressed in bytes.
	 */
	private long usedMemory() {
		// Heap bytes in use, computed from the runtime fetched in `run`; used only in memory log
		// lines.
		return (runtime.totalMemory() - runtime.freeMemory());
	}

	/**
	 * Aborts the session by forcing the abort result codes.
	 */
	public final void abort() {
		// 1100 is final, so the request loop stops; the APDU loop stops before its next command.
		// forcedResult 3 overrides every other result at the end of run().
		sessionResult = 1100;
		forcedResult = 3;
		abortRequested = true;
	}

	/**
	 * Sets the listener to be notified about service progress.
	 * <p>
	 *
	 * @param listener
	 *            The listener to add
	 */
	public final void setProgressListener(ProgressListener listener) {
		// Can be replaced at any time. Every use checks for null, so passing null turns off
		// progress and user-info notifications.
		progressListener = listener;
	}

	/**
	 * Sets the listener to be notified at the end of the service.
	 * <p>
	 *
	 * @param listener
	 *            The listener to add
	 */
	public final void setEndListener(EndListener listener) {
		// A null listener means `run` reports the end result to no one.
		endListener = listener;
	}

	/**
	 * Sends the given command APDU to the secure element and returns the response.
	 *
	 * @param command
	 *            The command APDU to send to the secure element.
	 * @return The received response APDU.
	 * @throws SEException
	 * @throws ScriptParseException
	 */
	public final byte[] exchangeApdu(byte[] command) throws ScriptParseException, Exception {

		byte[] response;

		// Works only between sessions and after `openSecureElement`. Errors from the exchange
		// reach the caller unchanged.
		if (running) {
			throw new ScriptParseException("Impossible to access the secure element while the agent is running.");
		} else if (seConnection == null) {
			throw new ScriptParseException("Secure element not opened.");
		}

		response = seConnection.exchangeData(command);

		return response;

	}

	/**
	 * Requests the cancellation of the running service.
	 */
	public final void cancel() {
		// Only raises the flag. `run` sees it after the current APDU or request and calls `abort`,
		// so the reported result is still the forced 3. Because `run` clears the flag at start, a
		// cancel issued before a session starts has no effect.
		abortRequested = true;
	}

	/**
	 * States whether the engine is running or not.
	 *
	 * @return true if running, false otherwise.
	 */
	public final boolean isRunning() {
		return running;
	}

	/**
	 * Opens a connection to the secure element.
	 *
	 * @throws ScriptParseException
	 */
	public final void openSecureElement() throws ScriptParseException {
		// Does nothing if a connection is already open. Every open failure is reported with the
		// same message.
		if (running) {
			throw new ScriptParseException("Impossible to access the secure element while the agent is running.");
		} else if (seConnection == null) {
			try {
				// Open the connection to the secure element
				SEConnection opened = SEConnectionFactory.getInstance(null);
				opened.open();
				seConnection = opened;
			} catch (SEException se) {
				throw new ScriptParseException("Impossible to access the secure element while the agent is running.");
			} catch (Exception e) {
				throw new ScriptParseException("Impossible to access the secure element while the agent is running.");
			}
		}
	}

	/**
	 * Closes the connection to the secure element.
	 *
	 * @throws ScriptParseException
	 */
	public final void closeSecureElement() throws ScriptParseException {
		// If `close` throws, the reference is kept, so the connection still counts as open.
		if (running) {
			throw new ScriptParseException("Impossible to access the secure element while the agent is running.");
		} else if (seConnection != null) {
			try {
				seConnection.close();
				seConnection = null;
			} catch (SEException se) {
				throw new ScriptParseException("Impossible to access the secure element while the agent is running.");
			} catch (Exception e) {
				throw new ScriptParseException("Impossible to access the secure element while the agent is running.");
			}
		}
	}

	/**
	 * Returns the UID of the secure element.
	 *
	 * @return The UID as a String in hexadecimal format.
	 * @throws SEException
	 * @throws ScriptParseException
	 */
	public final String getUniqueId() throws ScriptParseException, Exception {

		String uid = "";

		// Needs an open connection from `openSecureElement`; `seConnection` errors are passed to
		// the caller.
		if (running) {
			throw new ScriptParseException("Impossible to access the secure element while the agent is running.");
		} else if (seConnection == null) {
			throw new ScriptParseException("Secure element not opened.");
		} else {
			uid = seConnection.getUniqueID();
		}

		return uid;

	}

	/**
	 * Returns the secure element versions information as a String buffer.
	 *
	 * @return The versions String.
	 * @throws SEException
	 * @throws ScriptParseException
	 */
	public final String getSeVersions() throws ScriptParseException, Exception {

		String versions = "";

		// Same preconditions as `getUniqueId`: no running session and an open connection.
		if (running) {
			throw new ScriptParseException("Impossible to access the secure element while the agent is running.");
		} else if (seConnection == null) {
			throw new ScriptParseException("Secure element not opened.");
		} else {
			versions = seConnection.getVersions();
		}

		return versions;

	}

	@Override
	public void run() {
		Object session;

		// Android allows one `Looper` per thread, so `run` can be executed only once on a given
		// thread. `Looper.loop` at the end keeps the thread processing messages after the session
		// instead of returning.
		Looper.prepare();

		// Per-run flags are reset here; clearing `abortRequested` means only cancels issued during
		// this run count.
		running = true;
		sessionResult = 0;
		urlDone = true;
		suspended = false;
		resumeRequested = false;
		abortRequested = false;

		responseBody = null;
		responseScript = null;
		connection = null;
		responseStream = null;
		requestStream = null;

		state.maxSize = 1;
		contentMode = 0;

		// Memory
		runtime = Runtime.getRuntime();
		initialFreeMemory = runtime.freeMemory();
		maxMemory = runtime.maxMemory();
		initialTotalMemory = runtime.totalMemory();

		logger.info("[MEMORY] - PAL - Max memory @init = " + maxMemory);
		logger.info("[MEMORY] - PAL - Total memory @init = " + initialTotalMemory);
		logger.info("[MEMORY] - PAL - Free memory @init = " + initialFreeMemory);
		long iniMemoryUsedInBytes = initialTotalMemory - initialFreeMemory;

		// A new `UserInfo` for each run; it is set to null again after the end notification.
		userInfo = new UserInfo();
		resetResultCodes();

		logger.info(">Engine is running: " + this.getClass().toString());
		session = state.getPendingSession();

		// No pending session gives result 5 and skips both loops.
		if (session == null) {
			sessionResult = 5;
			logger.debug(">Engine END: no session found");
		}

		lastTimestamp = System.currentTimeMillis();

		// Outer loop over pending sessions; it moves on to the next session only after a session
		// that ended with 0.
		while (session != null) {
			logger.debug(".1. get not null session");
			// 7 is the in-progress value, non-zero and not final, so the request loop below
			// starts.
			sessionResult = 7;
			forcedResult = 0;
			urlDone = true;

			if (session instanceof SessionParams) {
				logger.debug(".2. session detected");
				logger.info("Connection library version: 6.1.10");

				// get the domain
				if (state.currentSession.domain.equals("")) {
					state.currentSession.domain = readUniqueId();
				}
				if (state.currentSession.domain == null || state.currentSession.domain.length() == 0) {
					logger.error("Could not get UID");
				}
				
				logger.info("[MEMORY] - PAL - Session to start");
				logger.info("[MEMORY] - PAL - DELTA Max memory = " + (runtime.maxMemory() - maxMemory));
				logger.info("[MEMORY] - PAL - DELTA Total memory = " + (runtime.totalMemory() - initialTotalMemory));
				logger.info("[MEMORY] - PAL - DELTA Free memory = " + (runtime.freeMemory() - initialFreeMemory));
				logger.info("[MEMORY] - PAL - memory used @session >>> " + (usedMemory() - iniMemoryUsedInBytes));

				SessionParams s = (SessionParams) session;
				// The user agent from the config, when present, is stored in `state.defaultUrl`.
				if ((clientInfo != null) && (clientInfo.getUserAgent() != null)) {
					state.defaultUrl = clientInfo.getUserAgent();
				}
				state.startSession(s);

				logger.info("\t<host>: " + s.host + "\n");
				logger.info("\t<ID>: " + s.domain + "\n");
				logger.info("\t<rDealy>: " + s.retryDelay + "\n");
				logger.info("\t<rNumber>: " + s.retryNumber + "\n");
				logger.info("\t<state>: " + 0 + "\n");
				logger.info("\t<URI>: " + s.url + "\n");

				// `errorCode` is used as a request counter for this session and is incremented
				// before each request.
				state.errorCode = 0;
				state.pollCount = 0;
				urlDone = true;
				suspended = false;
				
			    SessionState cs = state;
				
				
				logger.debug(".2b. clean the last apdu responses");
				state.buffer = null;

				logger.info("retry: " + state.currentSession.retryNumber);
				logger.info("session: " + sessionResult);

				// Loop until the end of the current session or a final result
				while ((state.currentSession.retryNumber >= 0) && (sessionResult != 0)
						&& isFinalCode(sessionResult) == false) {

					state.pendingCount = 0;
					state.errorCode++;
					sessionResult = 7;
					logger.debug("REQUEST number " + state.errorCode);

					logger.debug(".3. start the session...");
					try {
						// URI to use: NEXT-URI + base or proxy URL from the
						// request parameters
						logger.debug(".4. get the url");
						try {
							if (!urlDone) {
								String s1 = state.currentSession.url;
								String nextUri = state.receiveQueue.nextUri;
								if (nextUri.equals("")) {
									nextUri = "";
								} else if ((nextUri.length() < 4)
										|| (nextUri.substring(0, 4).toLowerCase().indexOf("http") == -1)) {

									String nextDigit = (nextUri.length() > 0) ? nextUri.substring(0, 1) : "";

									if ((nextUri.length() > 0) && (nextDigit.equals("/"))) {
										int index = s1.indexOf("://");

										if (index != -1) {
											int i2;
											index += 3;
											i2 = s1.indexOf("/", index);

											if (i2 != -1) {
												String subString = s1.substring(0, i2);
												nextUri = subString + nextUri;
											} else {
												nextUri = s1 + nextUri;
											}
										} else if ((s1.length() > 0)
												&& (s1.substring(s1.length() - 1, s1.length()).equals("/"))) {
											nextUri = s1.substring(0, s1.length() - 1) + nextUri;
										} else {
											nextUri = s1 + nextUri;
										}
									} else if ((s1.length() > 0)
											&& (s1.substring(s1.length() - 1, s1.length()).equals("/"))) {
										nextUri = s1 + nextUri;
									} else {
										nextUri = s1 + "/" + nextUri;
									}
								}
								// The resolved URL becomes the base for the next resolution.
								state.currentSession.url = nextUri;
							}
						} catch (Exception e) {
							// Any failure while resolving is final 1040.
							sessionResult = 1040;
							throw new ScriptParseException("Error while constructing next URL" + e);
						}

						logger.debug(".5. build next request");
						logger.debug(">>>Constructing next request...\n");

						state.sendQueue.reset();
						try {
							// Both exceptions are caught by the handler below and become result 1,
							// which is retried.
							if (state.currentSession.url.equals("")) {
								throw new ScriptParseException("The URL for the request is empty.\n");
							} else if (state.currentSession.url.length() < 4) {
								throw new ScriptParseException("The URL for the request is not consistent.\n");
							}

							connection = new HttpConnection();

							// set the url for the next request
							logger.info("HTTP Request URL = " + state.currentSession.url);
							connection.setUrl(state.currentSession.url);

							// set the http header fields
							logger.info("HTTP Request: user-agent = proxyMidlet");
							connection.addHeader("user-agent", "proxyMidlet");

							NameValuePair server = clientInfo.getServerInfo();
							if (server != null) {
								String name = server.getName();
								// The name and value are each sent only when non-empty.
								if (!TextUtils.isEmpty(name)) {
									logger.info("HTTP Request: X-GTO-MMI-ID = " + name);
									connection.addHeader("X-GTO-MMI-ID", name);
								}
								String value = server.getValue();
								if (!TextUtils.isEmpty(value)) {
									logger.info("HTTP Request: X-GTO-MMI-VERSION = " + value);
									connection.addHeader("X-GTO-MMI-VERSION", value);
								}
							}

							logger.info("HTTP Request X-Admin-From = " + state.currentSession.domain);
							// An empty domain is sent as a single space.
							if (TextUtils.isEmpty(state.currentSession.domain)) {
								connection.addHeader("X-Admin-From", " ");
								state.sendQueue.adminFrom = " ";
							} else {
								connection.addHeader("X-Admin-From", state.currentSession.domain);
								state.sendQueue.adminFrom = state.currentSession.domain;
							}

							String str = "globalplatform-remote-admin/1.0";
							logger.info("HTTP Request X-Admin-Protocol = " + str);
							connection.addHeader("X-Admin-Protocol", str);
							state.sendQueue.protocol = str;

							logger.info("HTTP Request Host = " + state.currentSession.host);
							connection.addHeader("Host", state.currentSession.host);
							state.sendQueue.host = state.currentSession.host;

							// The resume header appears only on the first request after a retry.
							if (resumeRequested) {
								str = "true";
								logger.info("HTTP Request X-Admin-Resume = " + str);
								connection.addHeader("X-Admin-Resume", str);
								state.sendQueue.resume = str;
								resumeRequested = false;
							}

						} catch (IOException ioe) {
							sessionResult = 1;
							throw new ScriptParseException("Error while constructing the next request.\n" + ioe);
						} catch (Exception e) {
							sessionResult = 1;
							throw new ScriptParseException("Error while constructing the next request.\n" + e);
						}

						// test if the apdu script must be send or not
						boolean b = urlDone;
						// Three cases. A pending script is posted with status "ok" and the
						// response content type. A user notification gets only the status header.
						// Anything else, including the first request of a session, declares an
						// octet-stream content type and sets no body.
						if (responseScript != null) { // a response script is to be sent
							try {
								// http header if a response script is to be
								// sent
								logger.info("HTTP Request: user-agent = proxyMidlet");
								connection.addHeader("user-agent", "proxyMidlet");
								String status = "ok";
								logger.info("HTTP Request X-Admin-Script-Status = " + status);
								connection.addHeader("X-Admin-Script-Status", status);
								String ct = "application/vnd.globalplatform.card-content-mgt-response;version=1.0";
								logger.info("HTTP Request Content-Type = " + ct);
								connection.addHeader("Content-Type", ct);
								state.sendQueue.contentType = ct;
								state.sendQueue.contentLength = responseScript.length;

								// body
								connection.setBody(responseScript);
								if (state.sendQueue.contentLength > 0) {
									logger.info("HTTP Request BODY = ");
									logger.info(HexUtils.bytesToHexSeparated(responseScript, " "));

								}
							} catch (IOException ioe) {
								sessionResult = 1;
								logger.error("Error while adding the response script in the next request.\n", ioe);
								throw new ScriptParseException(
										"Error while adding the response script in the next request.\n" + ioe);
							} catch (Exception e) {
								sessionResult = 1;
								logger.error("Error while adding the response script in the next request.\n", e);
								throw new ScriptParseException(
										"Error while adding the response script in the next request.\n" + e);
							}
						} else if (contentMode == 1) {
							try {
								// user notification: only the script status is sent
								String status = "ok";
								logger.info("HTTP Request X-Admin-Script-Status = " + status);
								connection.addHeader("X-Admin-Script-Status", status);
							} catch (IOException ioe) {
								sessionResult = 1;
								throw new ScriptParseException(
										"Error while adding the response script in the next request.\n" + ioe);
							} catch (Exception e) {
								sessionResult = 1;
								throw new ScriptParseException(
										"Error while adding the response script in the next request.\n" + e);
							}
						} else { // no script, no notification
							String ct = "application/octet-stream";
							logger.info("HTTP Request Content-Type = " + ct);
							try {
								connection.addHeader("Content-Type", ct);
							} catch (IOException ioe) {
								throw new ScriptParseException(
										"Error while adding the response script in the next request.\n" + ioe);
							}
						}
						logger.debug("<<<Constructing next request...\n");

						logger.info("[MEMORY] - PAL - Request to the server");
						logger.info("[MEMORY] - PAL - DELTA Max memory = " + (runtime.maxMemory() - maxMemory));
						logger.info("[MEMORY] - PAL - DELTA Total memory = " + (runtime.totalMemory() - initialTotalMemory));
						logger.info("[MEMORY] - PAL - DELTA Free memory = " + (runtime.freeMemory() - initialFreeMemory));
						logger.info("[MEMORY] - PAL - memory used @Request >>> " + (usedMemory() - iniMemoryUsedInBytes));

						// An empty URL at this point is final 1041.
						if (state.currentSession.url.equals("")) {
							sessionResult = 1041;
							throw new ScriptParseException("Empty URL\n");
						} else {
							// Clears the command and response counts so values from the previous
							// script do not carry over into this request.
							resetResultCodes();

							logger.debug(".6. get http response");
							fetchResponse();

							logger.info("[MEMORY] - PAL - Response from the server");
							logger.info("[MEMORY] - PAL - DELTA Max memory = " + (runtime.maxMemory() - maxMemory));
							logger.info("[MEMORY] - PAL - DELTA Total memory = " + (runtime.totalMemory() - initialTotalMemory));
							logger.info("[MEMORY] - PAL - DELTA Free memory = " + (runtime.freeMemory() - initialFreeMemory));
							logger.info("[MEMORY] - PAL - memory used @Response >>> " + (usedMemory() - iniMemoryUsedInBytes));

							// Only a card-content script body is executed; notification and 204
							// replies produce no response script.
							if (contentMode == 0) {
								// Exchange with the secure element and build the response script
								long time = System.currentTimeMillis();
								logger.debug(".9. script execution");
								logger.info("[MEMORY] - PAL - Before script excution");
								logger.info("[MEMORY] - PAL - DELTA Max memory = " + (runtime.maxMemory() - maxMemory));
								logger.info("[MEMORY] - PAL - DELTA Total memory = " + (runtime.totalMemory() - initialTotalMemory));
								logger.info("[MEMORY] - PAL - DELTA Free memory = " + (runtime.freeMemory() - initialFreeMemory));
								logger.info("[MEMORY] - PAL - memory used @B.script >>> " + (usedMemory() - iniMemoryUsedInBytes));

								// build & execute apdu script
								executeApduScript();

								logger.info("[MEMORY] - PAL - After script excution");
								logger.info("[MEMORY] - PAL - DELTA Max memory = " + (runtime.maxMemory() - maxMemory));
								logger.info("[MEMORY] - PAL - DELTA Total memory = " + (runtime.totalMemory() - initialTotalMemory));
								logger.info("[MEMORY] - PAL - DELTA Free memory = " + (runtime.freeMemory() - initialFreeMemory));
								logger.info("[MEMORY] - PAL - memory used @A.script >>> " + (usedMemory() - iniMemoryUsedInBytes));

								time = System.currentTimeMillis() - time;
								logger.info("[PERFORMANCE] - PAL - Time to parse the APDU commands, execute it and create the response script = "
										+ time + " ms");
							} else {
								logger.debug(".10. content type not detected");
								responseScript = null;
							}

							// test if it is the last item
							if (state.receiveQueue.nextUri.equals("")) {
								sessionResult = 0;
								throw new ScriptParseException("Next URI empty");
							} else {
								urlDone = false;
							}
						}
					} catch (Exception e) {
						urlDone = false;

						if (sessionResult != 0) {
							logger.error(":error:> ", e);
							if (sessionResult == 7) {
								sessionResult = 1042;
							}
						} else {
							logger.info(":ok:> " + e.toString());
						}
					} finally {
						// Only result 1 is retried. `handleRetry` sleeps before the resources are
						// released, and it sets `urlDone` back to true so the same URL is reused.
						if (sessionResult == 1) {
							handleRetry(state.currentSession);
						}
						releaseResources();
					}
					// Turns a pending cancel into the final 1100, which ends this loop, with 3
					// reported at the end.
					if (abortRequested) {
						logger.error(" >Session aborted by the client...");
						abort();
					}
				}

				// The secure element is closed at the end of each session, so the next session or
				// direct access reopens it.
				disconnectSecureElement();

				// try to finish the session and remove it from the vector
				state.clearCurrentSession();
				state.removeSession(state.currentSession);
				logger.info("Remaining Sessions: " + state.sessions.size());

				// After a normal end, the next pending session, if any, is processed in this same
				// run. Any other result stops the outer loop.
				if (sessionResult == 0) {
					session = state.getPendingSession();
					if (session != null) {
						logger.error("session not removed!!");
					}
					logger.debug("END OF SESSION\n");
				} else {
					logger.error("END OF SESSION\n -> error occured");
					session = null;
				}
			} else {
				// A pending entry that is not `SessionParams` gives result 4 and stops the run.
				sessionResult = 4;
				logger.error("Unkown session...");
				session = null;
			}
		}

		logger.debug("<Engine END: " + this.getClass().toString());

		logger.info("[MEMORY] - PAL - End of session, before exit");
		logger.info("[MEMORY] - PAL - Max memory = " + (maxMemory - runtime.maxMemory()));
		logger.info("[MEMORY] - PAL - Total memory = " + (initialTotalMemory - runtime.totalMemory()));
		logger.info("[MEMORY] - PAL - Free memory = " + (initialFreeMemory - runtime.freeMemory()));
		logger.info("[MEMORY] - PAL - memory used @END >>> " + (usedMemory() - iniMemoryUsedInBytes));

		state.maxSize = 0;

		// Unless the run ended with 1 or a final code, a server result code other than -1 is
		// reported instead. For example, a normal end 0 with `X-GTO-ResultCode` 2 reports 2.
		if ((state.resultCode != -1) && (sessionResult != 1)
				&& (isFinalCode(sessionResult) == false)) {
			sessionResult = state.resultCode;
		}
		// The forced value wins over everything: 1 after a 3xx or 4xx status, 3 after an abort.
		if (forcedResult > 0) {
			sessionResult = forcedResult;
		}

		// The listener runs while `running` is still true, so calls to the direct secure element
		// methods from inside `notifyEnd` are refused.
		if (endListener != null) {
			endListener.notifyEnd(sessionResult);
		}

		running = false;
		userInfo = null;
		logger.info("Session result:  " + sessionResult);
		Looper.loop();
	}
}
