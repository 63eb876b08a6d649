package com.a.a.a.c;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities to manage I/O Streams.
 *
 * @see java.io.InputStream
 * @see java.io.OutputStream
 */
public final class StreamUtils {

   /**
    * Static initializers run in textual order, so this is still null when the logger below is
    * built and classForName always runs once.
    */
   static Class ownerClass;

   /** Logger. */
   private static final Logger log = LogManager.getLogger(ownerClass == null ?
         (ownerClass = classForName("com.a.a.a.c.StreamUtils")) : ownerClass);

   /**
    * Hidden. Don't instantiate me.
    */
   private StreamUtils() {
      throw new UnsupportedOperationException("Must not be instantiated through reflection");
   }

    /**
     * Read all input from in and write to out.
     *
     * @param in  The InputStream to obtain data from.
     * @param out The OutputStream to send data to.
     * @return the total number of bytes read and written. This might exceed the range of an int.
     * @throws IOException If reading from in or writing to out fails.
     */
    public static long copy(final InputStream in, final OutputStream out) throws IOException {
        // Neither stream is flushed or closed here; the caller owns both.
        long count = 0;
        int chunkSize = 4096;
        byte[] b = new byte[chunkSize];

        int n;
        // Only -1 ends the loop; a read of zero bytes writes nothing and reading continues,
        // blocking until end of stream.
        while (-1 != (n = in.read(b))) {
            out.write(b, 0, n);
            // A long total does not wrap once more than Integer.MAX_VALUE bytes pass through.
            count = count + n;
        }

        return count;
    }

   /**
    * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
    * @param className The name of the class to transform to a Class instance.
    * @return Class instance for given className.
    * @see Class#forName(String)
    */
   static Class classForName(final String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         // Turning the checked exception into an Error lets this be called from a static field
         // initializer.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

    /**
     * Closes an open stream, logging any exception that might occur.
     * @param out OutputStream to close
     */
    public static void closeQuietly(OutputStream out) {
        if(out != null) {
            try {
                // Close failures are logged instead of rethrown, so this can run in a finally
                // block without hiding an earlier exception.
                out.close();
            } catch(IOException e) {
                log.warn("Could not close outputstream", e);
            }
        }
    }

    /**
     * Gets the contents of an InputStream as a byte[].
     * 
     * @param in InputStream to read from
     * @return the bytes read
     * @throws IOException if reading from the stream fails
     */
    public static byte[] toByteArray(InputStream in) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;

        try
        {
            while ((count = in.read(buffer, 0, buffer.length)) != -1)
            {
                os.write(buffer, 0, count);
                os.flush();
            }
            return os.toByteArray();
        }
        finally
        {
            // Only the byte buffer is closed; the input stream stays open and must be closed by
            // the caller.
            os.close();
        }
    }

    /**
     * Closes an open stream, logging any exception that might occur.
     * @param in InputStream to close
     */
    public static void closeQuietly(InputStream in) {
        if(in != null) {
            try {
                in.close();
            } catch(IOException e) {
                log.warn("Could not close outputstream", e);
            }
        }
    }
}
