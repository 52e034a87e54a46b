/*
 * Checks StringTools helpers that split text at the first separator and that encode and decode
 * BASE64.
 */
package com.veltavik.commlib;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringToolsTest {
    @Test
    public void textBeforeAndAfterTheSeparator() {
        assertEquals("", StringTools.NullToEmtryString(null));
        assertEquals("key", StringTools.GetSubStringBySplitStr("key=value=x", '='));
        // Without a separator, the left part is empty while the remainder is the whole text.
        assertEquals("", StringTools.GetSubStringBySplitStr("novalue", '='));
        assertEquals("value=x", StringTools.DelLeftSideStringBySplitStr("key=value=x", '='));
        assertEquals("novalue", StringTools.DelLeftSideStringBySplitStr("novalue", '='));
    }

    @Test
    public void base64RoundTripAndBadInput() throws Exception {
        byte[] buf = "数据同步 sync data, a text longer than one line of seventy-six BASE64 characters".getBytes("UTF-8");
        String s = StringTools.BASE64Encode(buf);
        // The encoder breaks its output into lines, so input longer than one line of 76 characters
        // must produce a newline.
        assertTrue(s.contains("\n"));
        assertArrayEquals(buf, StringTools.BASE64Decode(s));
        // Malformed input decodes to null rather than throwing.
        assertNull(StringTools.BASE64Decode("QQ=x"));
    }
}
