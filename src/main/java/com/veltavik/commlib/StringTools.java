/*
 * String helpers: turning null into an empty string, taking the text before or after the first
 * occurrence of a separator character, and MIME Base64 encoding and decoding of byte arrays, with
 * decode failures logged and reported as null.
 */
package com.veltavik.commlib;

import com.veltavik.commlib.log.MyLog;

import java.util.Base64;

public class StringTools {
    public static String NullToEmtryString(String s)
    {
        if (s == null) return "";
        else
            return s;

    }

    /**
     * 取得第一个分隔符左边的字符串
     *
     * @param s
     * @param SplitChr 分隔符
     * @return String
     */
    public static String GetSubStringBySplitStr(String s, char SplitChr) {
        // Returns the text before the first separator, or "" when s is null or has none; "ab|cd"
        // with '|' gives "ab", while "abcd" gives "".
        if (s == null) {
            return "";
        }

        char[] ls;
        int n;
        n = -1;

        ls = s.toCharArray();
        for (int i = 0; i < ls.length; i++) {
            if (ls[i] == SplitChr) {
                n = i;
                break;
            }
        }

        if (n < 0) {
            return "";
        }

        return new String(ls, 0, n);
    }

    /**
     * 去除从左边数分隔符及其左边的所有字符串
     *
     * @param s
     * @param SplitChr 分隔符
     * @return String
     */
    public static String DelLeftSideStringBySplitStr(String s,
            char SplitChr) {
        if (s == null) {
            return "";
        }

        char[] ls;
        ls = s.toCharArray();
        int n;
        n = -1;

        for (int i = 0; i < s.length(); i++) {
            if (ls[i] == SplitChr) {
                n = i;
                break;
            }
        }

        // Unlike GetSubStringBySplitStr, a missing separator returns s whole; "ab|cd" gives "cd"
        // and "ab|" gives "".
        if (n < 0) {
            return s;
        }

        return new String(ls, n + 1, ls.length - n - 1);
    }
    /**
     * BASE64编码
     * @param buf byte[]
     * @return String
     */
    public static String BASE64Encode(byte[] buf) {
        if (buf == null)
            return null;
        // The MIME encoder breaks the output into lines of at most 76 characters separated by
        // CRLF.
        Base64.Encoder encoder = Base64.getMimeEncoder();

        return encoder.encodeToString(buf);
    }

    /**
     * BASE64解码
     * @param s String
     * @return byte[]
     */
    public static byte[] BASE64Decode(String s) {
        if (s == null)
            return null;
        byte[] b = null;
        // The MIME decoder skips characters outside the Base64 alphabet, such as the line breaks
        // BASE64Encode adds; malformed input is logged and yields null.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        try {
            b = decoder.decode(s);
        }
        catch (Exception e) {
            MyLog.LogErrInfo("StringTools", "BASE64Decode", "解码出错！",e);
            return null;
        }
        return b;
    }



    public static void main(String[] args) throws Exception {

        // Runs both split helpers with \005 as the separator, printing the left part and then the
        // remainder.
        String s = "aaaa啊\005啊ccccdeeee";
        char c = '\005';
        System.out.println(GetSubStringBySplitStr(s, c));
        s = DelLeftSideStringBySplitStr(s, c);
        System.out.println(s);
    }





}
