/*
 * Checks PropertiesFile parsing from UTF-8 bytes: keys and values are trimmed, comment and blank
 * lines are skipped, and empty values are kept. A line without "=", an empty key or a repeated key
 * makes the whole file throw IOException.
 */
package com.a.a.a.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class PropertiesFileTest {

    private static PropertiesFile parse(String text) throws IOException {
        return new PropertiesFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsesKeysValuesCommentsAndBlankValues() throws IOException {
        // The url value keeps its inner "=" and "#", so only the first "=" splits a line and a
        // later "#" starts no comment; the surrounding spaces and the "\r" are trimmed away.
        PropertiesFile p = parse("# comment\n\n  url = http://h/a=b#x \r\nempty=\nname=\u00e9t\u00e9\n");
        assertEquals("http://h/a=b#x", p.getProperty("url"));
        assertEquals("", p.getProperty("empty"));
        assertEquals("\u00e9t\u00e9", p.getProperty("name"));
        assertNull(p.getProperty("# comment"));
        // Three keys: the comment and the blank line add none.
        assertEquals(3, p.keys().length);
    }

    @Test
    public void refusesMalformedLines() {
        for (String bad : new String[] {"noequals\n", "=value\n", "a=1\na=2\n"}) {
            try {
                parse(bad);
                fail("accepted: " + bad);
            } catch (IOException expected) {
                // each rule refuses the whole file
            }
        }
    }
}
