/*
 * Encodes a dotted OBJECT IDENTIFIER as BER contents that carry seven bits in each byte.
 */
package Snmp;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

/* an OBJECT IDENTIFIER, held dotted: ".1.3.6.1.2.1.1.5.0". */
public class SnmpOID extends SnmpVar {
  String value;

  public SnmpOID(String value) {
    Type = 6;
    this.value = value;
  }

  public Object toValue() {
    return value;
  }

  public byte[] encode() {
    ByteArrayOutputStream b = new ByteArrayOutputStream();

    try {
      StringTokenizer st = new StringTokenizer(value, ".");
      // the first two sub-identifiers share one: 40 * first + second
      long sub = 40 * Long.parseLong(st.nextToken()) + Long.parseLong(st.nextToken());

      while (true) {
        int n = 1;

        // n is the count of 7-bit groups, and every group but the last gets the high bit: 8072
        // gives 0xbf 0x08.
        while (n < 10 && (sub >>> (7 * n)) != 0)
          n++;
        for (int i = n - 1; i >= 0; i--)
          b.write((int) ((sub >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));

        if (!st.hasMoreTokens())
          break;
        sub = Long.parseLong(st.nextToken());
      }
    } catch (RuntimeException e) {
      // Fewer than two sub-identifiers, or a part that isn't a number, makes the encoding null.
      return null;
    }
    return encodeContents(Type, b.toByteArray());
  }
}
