/*
 * Frames SNMP data in BER tag-length headers and turns one encoded value read from a stream into
 * its SnmpVar subclass. parse_header checks that the stated length is still available, so
 * decodeVar can read all of the contents at once. A truncated value or a tag it doesn't handle
 * throws SnmpException.
 */
package Snmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/* BER headers and the decoding of SNMP values. */
public class ASNTypes {
  /* the tag and the length, in long form past 127. */
  public static byte[] build_header(byte tag, int length) {
    ByteArrayOutputStream h = new ByteArrayOutputStream();

    h.write(tag);
    if (length > 127) {
      // n is the count of length bytes: 300 gives n = 2 and the header bytes 0x82 0x01 0x2c.
      int n = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;

      h.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--)
        h.write(length >> (8 * i));
    } else
      h.write(length);
    return h.toByteArray();
  }

  /* {tag, length}, or null when the input ends before the header or its contents. */
  public static int[] parse_header(ByteArrayInputStream in) {
    int tag = in.read();
    int length = in.read();

    if (length > 127) {
      int n = length & 0x7f;

      length = 0;
      // A read past the end sets length to -1, which ends the loop and fails the check below.
      for (int i = 0; i < n && length >= 0; i++) {
        int b = in.read();
        length = b < 0 ? -1 : (length << 8) | b;
      }
    }

    if (tag < 0 || length < 0 || length > in.available())
      return null;
    return new int[] { tag, length };
  }

  public static SnmpVar decodeVar(ByteArrayInputStream in) throws SnmpException {
    int[] header = parse_header(in);

    if (header == null)
      throw new SnmpException("Parse Error: Truncated variable.");

    byte[] b = new byte[header[1]];

    in.read(b, 0, b.length);

    // The first byte is sign-extended, so the contents 0xff 0x38 yield -200 for an INTEGER.
    long n = b.length > 0 ? b[0] : 0;

    for (int i = 1; i < b.length; i++)
      n = (n << 8) | (b[i] & 0xff);

    switch (header[0]) {
    case 2:
      return new SnmpInt((int) n);
    case 4:
      return new SnmpString(new String(b, 0));
    case 5:
      return new SnmpNull();
    case 6:
      String oid = "";
      long sub = 0;

      for (int i = 0; i < b.length; i++) {
        sub = (sub << 7) | (b[i] & 0x7f);
        if ((b[i] & 0x80) == 0) {
          // The first sub-identifier packs two: 43 becomes .1.3.
          oid += oid.length() == 0 ? "." + sub / 40 + "." + sub % 40 : "." + sub;
          sub = 0;
        }
      }
      return new SnmpOID(oid);
    case 0x40:
      if (b.length == 4)
        return new SnmpIpAddress(b);
      break;
    case 0x41: // Counter
    case 0x42: // Gauge
    case 0x43: // TimeTicks
      // Masking reads these as unsigned 32-bit values: four 0xff bytes give 4294967295, not -1.
      SnmpVar ticks = new SnmpTimeticks(n & 0xffffffffL);

      ticks.Type = (byte) header[0];
      return ticks;
    }
    throw new SnmpException("Parse Error: Decoding type " + header[0]);
  }
}
