/*
 * Collects bytes in memory through one ByteArrayOutputStream: each append writes to it, strings
 * pass through Cp437 encoding, and getBytes, getString and length read back what was gathered
 * until clear empties it.
 */
package braverex.jpos;

import java.io.ByteArrayOutputStream;

//
// Growable byte buffer used to build printer data
//

class ByteArray {
     ByteArrayOutputStream ba = new ByteArrayOutputStream();

     void append(byte b) { ba.write(b); } 
     /**
      * write(int) keeps only the low eight bits, so 0x141 is written as 0x41; char and int[]
      * values are cut the same way.
      */
     void append(int d) { ba.write(d); } 
     void append(char c) { ba.write(c); }

     void append(String s) {
        if (s == null || s.length() < 1) return;
        byte[] ss;
        try {
           // If Cp437 is unavailable, the platform default charset is used instead.
           ss = s.getBytes("Cp437");
		} catch(Exception e) {
           ss = s.getBytes();
		}
        // Every encoded byte is written; Cp437 gives one byte per character.
        int l = ss.length;
		for (int i=0; i<l; i++)
		    ba.write(ss[i]);
     }
     void append(int[] d) {
        if (d == null || d.length < 1) return;
        int l = d.length;
		for (int i=0; i<l; i++)
		    ba.write(d[i]);
     }
     void append(byte[] b) {
        if (b == null || b.length < 1) return;
        int l = b.length;
		for (int i=0; i<l; i++)
		    ba.write(b[i]);
     }
     void append(char[] c) {
        if (c == null || c.length < 1) return;
        int l = c.length;
		for (int i=0; i<l; i++)
		    ba.write(c[i]);
     }

     void clear() { ba.reset(); }
     
     String getString() {
        // Decodes with the platform default charset rather than Cp437.
        return ba.toString();
     }

     byte[] getBytes() {
        return ba.toByteArray();
     }

     int length() {
        return ba.size();
     }
}
