/*
 * Converts IpAddress values between dotted text and four bytes, and encodes them as an OCTET
 * STRING under tag 0x40.
 */
package Snmp;

import java.util.StringTokenizer;

/* an IpAddress: its value is the 4 address bytes, one a char. */
public class SnmpIpAddress extends SnmpString {
  public SnmpIpAddress(byte[] addr) {
    // The deprecated hibyte constructor, with hibyte 0, makes one char from each of the four
    // bytes.
    super(new String(addr, 0, 0, 4));
    Type = 0x40;
  }

  public SnmpIpAddress(String dotted) {
    this(stringToNetb(dotted));
  }

  static byte[] stringToNetb(String dotted) {
    byte[] addr = new byte[4];
    StringTokenizer st = new StringTokenizer(dotted, ".");

    // Missing parts stay 0: "10.1" gives 10.1.0.0.
    for (int i = 0; i < 4 && st.hasMoreTokens(); i++)
      addr[i] = (byte) Integer.parseInt(st.nextToken());
    return addr;
  }

  public static String netbToString(byte[] addr) {
    // Masking prints bytes above 127 as unsigned: (byte) 0xc0 prints as 192.
    return (addr[0] & 0xff) + "." + (addr[1] & 0xff) + "." + (addr[2] & 0xff)
            + "." + (addr[3] & 0xff);
  }

  public String toString() {
    byte[] addr = new byte[4];

    value.getBytes(0, 4, addr, 0);
    return netbToString(addr);
  }
}
