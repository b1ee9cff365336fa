/*
 * Writes and reads strings as a two-byte big-endian length followed by the string's bytes in the
 * platform default charset. It also builds and splits name=value pairs in the same format. For
 * example, "abc" is written as 00 03 61 62 63, and unmarshallString reads it back.
 */
package com.melletra.vpn.android.gui.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StringFormatter {

    private static String NVSEP="=";

    /**
     * Returns null if the stream ends before or inside a record, and an empty string for length
     * zero. A null written by marshallString therefore reads back as an empty string.
     */
    public static String unmarshallString(InputStream in) throws IOException{
        String res = null;
        int val;
        int sLen = 0;

        // read the string length.
        val=in.read();
        if( val==-1 ) {
            // end of stream reached.
            return res;
        } else {
            sLen = sLen + (val<<8);
            val=in.read();
            if( val==-1 ) {
                // end of stream reached.
                return res;
            } else {
                sLen = sLen + val;
                if( sLen != 0 ) {
                    byte[] buf = new byte[sLen];
                    int left = sLen;
                    int offset = 0;

                    // read the string data
                    while( left > 0 ) {
                        // read may return fewer bytes than requested, so the loop continues until
                        // all sLen bytes have arrived.
                        int got = in.read(buf, offset,left);
                        if( got == -1 ){
                            // end of stream reached.
                            return res;
                        }
                        left = left -got;
                        offset = offset+got;
                    }
                    res = new String(buf, 0, sLen);
                    return res;
                } else {
                    res="";
                }
            }
        }
        return res;
    }

    public static void marshallString(OutputStream out, String txt) throws IOException{
        if( txt == null ) {
            out.write(0);
            out.write(0);
        } else {
            int sLen = txt.getBytes().length;
            // Lengths above 65535 bytes are cut to the first 65535 bytes, the most that two length
            // bytes can express.
            if( sLen > 0xffff )
                sLen = 0xffff;
            out.write((sLen&0xffff)>>8);
            out.write(sLen&0xff);
            if( sLen > 0 ) {
                out.write(txt.getBytes(),0,sLen);
            }
        }
    }
    public static void marshallNVPair(OutputStream out,String name, String value) throws IOException{
        if( name == null ) {
            out.write(0);
            out.write(0);
        } else {
            String fullStr = name;
            if( value == null ) {
                // A null value still writes the separator, giving "name=", which getValuePart
                // reads as an empty value.
                fullStr = fullStr + NVSEP;
            } else {
                fullStr = fullStr+NVSEP+value;
            }
            int sLen = fullStr.getBytes().length;
            if( sLen > 0xffff )
                sLen = 0xffff;
            out.write((sLen&0xffff)>>8);
            out.write(sLen&0xff);
            if( sLen > 0 ) {
                out.write(fullStr.getBytes(),0, sLen);
            }
        }
    }

    public static String getNamePart(String nvpair) {
        // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c"; without any '=',
        // both parts are null.
        int idx = nvpair.indexOf(NVSEP);
        if( idx < 0 ) {
            return null;
        } else {
            return nvpair.substring(0,idx);
        }
    }
    public static String getValuePart(String nvpair) {
        int idx = nvpair.indexOf(NVSEP);
        if( idx < 0 ) {
            return null;
        } else {
            return nvpair.substring(idx+1);
        }
    }
}
