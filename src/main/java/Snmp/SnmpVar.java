package Snmp;

/* the base of all SNMP values: Type is the value's BER tag. */
public abstract class SnmpVar {
  /**
   * Each subclass sets Type in its constructor, and encode writes it as the tag.
   */
  public byte Type;

  public abstract Object toValue();

  /* the value's BER encoding, or null if it can't be encoded. */
  public abstract byte[] encode();

  public String toString() {
    return String.valueOf(toValue());
  }

  /* tag, length and the given contents. */
  static byte[] encodeContents(byte tag, byte[] contents) {
    byte[] header = ASNTypes.build_header(tag, contents.length);
    byte[] total = new byte[header.length + contents.length];

    System.arraycopy(header, 0, total, 0, header.length);
    System.arraycopy(contents, 0, total, header.length, contents.length);
    return total;
  }

  /* an integer's contents: the fewest two's complement bytes that hold it. */
  byte[] encodeInteger(long value) {
    int n = 1;

    // n grows until the top bit of n bytes matches the sign. For example, 127 needs 1 byte, 200
    // needs 2 (00 C8), and -200 needs 2 (FF 38).
    while (n < 8 && (value >> (8 * n - 1)) != 0 && (value >> (8 * n - 1)) != -1)
      n++;

    byte[] b = new byte[n];

    for (int i = 0; i < n; i++)
      b[n - 1 - i] = (byte) (value >> (8 * i));
    return encodeContents(Type, b);
  }
}
