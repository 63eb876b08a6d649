/*
 * Steps through a simulation script of "TAG: value" lines, one line per advance, and reports
 * whether the expected OPEN, EXCHANGE or CLOSE step succeeded or what data it returns. The cursor
 * starts at -1, so advance must be called before any check or read, or script[-1] throws
 * ArrayIndexOutOfBoundsException. Each check throws a plain Exception when the current line lacks
 * the expected tag.
 */
package com.calnelio.tsm.secureElementLayer.protocol;

/** Used to play a simulation scipt */
public class ScriptPlayer {

    private int position = -1;
    private String[] script;

    /**
     * Constructor
     * 
     * @param script to be played
     */
    public ScriptPlayer(String[] script) {
        this.script = script;
        position = -1;
    }

    /**
     * Returns the trimmed text after the first colon, or an empty string when the line has no
     * colon or ends with it; e.g. "EXCHANGE: 9000 " gives "9000".
     */
    private static String parseValue(String line) throws IndexOutOfBoundsException, NullPointerException, Exception {
        String data = "";
        String TAG_SEPARATOR = ":";
        int pos = line.indexOf(TAG_SEPARATOR);
        if ((pos != -1) && (pos != line.length() - 1)) data = line.substring(pos + 1).trim();
        return data;
    }

    public final void advance() {
        position++;
    }

    public final boolean checkOpenResponse() throws IndexOutOfBoundsException, NullPointerException, Exception {
        boolean result = false;
        String line = script[position];
        // The tag is found by a substring search anywhere in the line, not only before the colon.
        if (line.indexOf("OPEN") == -1) throw new Exception("[Script issue] Unexpected response script at index " + position + " (OPEN expected)");
        if (parseValue(line).equalsIgnoreCase("OK")) result = true;
        return result;
    }

    public final boolean checkCloseResponse() throws IndexOutOfBoundsException, NullPointerException, Exception {
        boolean result = false;
        String line = script[position];
        if (line.indexOf("CLOSE") == -1) throw new Exception("[Script issue] Unexpected response script at index " + position + " (CLOSE expected)");
        if (parseValue(line).equalsIgnoreCase("OK")) result = true;
        return result;
    }

    public final String readExchangeResponse() throws IndexOutOfBoundsException, NullPointerException, Exception {
        String line = script[position];
        if (line.indexOf("EXCHANGE") == -1) throw new Exception("[Script issue] Unexpected response script at index " + position + " (EXCHANGE expected)");
        return parseValue(line);
    }

    public final boolean checkExchangeResponse() throws IndexOutOfBoundsException, NullPointerException, Exception {
        boolean result = true;
        String line = script[position];
        if (line.indexOf("EXCHANGE") == -1) throw new Exception("[Script issue] Unexpected response script at index " + position + " (EXCHANGE expected)");
        // Only a value of EXCEPTION, in any case, makes this false; an empty or any other value
        // counts as success.
        if (parseValue(line).equalsIgnoreCase("EXCEPTION")) result = false;
        return result;
    }
}
