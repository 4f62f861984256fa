/*
 * A NULL (tag 5), encoded as its header alone with zero length.
 */
package Snmp;

public class SnmpNull extends SnmpVar {
  public SnmpNull() {
    Type = 5;
  }

  public Object toValue() {
    return null;
  }

  public byte[] encode() {
    return encodeContents(Type, new byte[0]);
  }
}
