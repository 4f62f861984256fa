package Snmp;

/* an OCTET STRING: each char of value holds one byte. */
public class SnmpString extends SnmpVar {
  String value;

  public SnmpString(String value) {
    Type = 4;
    this.value = value;
  }

  public Object toValue() {
    return value;
  }

  public byte[] encode() {
    if (value == null)
      return null;

    byte[] b = new byte[value.length()];

    // Keeps each char's low byte, so chars above 255 lose their high byte.
    value.getBytes(0, b.length, b, 0);
    return encodeContents(Type, b);
  }
}
