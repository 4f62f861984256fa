/*
 * An INTEGER (tag 2), held as an int and encoded in the fewest two's complement bytes.
 */
package Snmp;

public class SnmpInt extends SnmpVar {
  int value;

  public SnmpInt(int value) {
    Type = 2;
    this.value = value;
  }

  public Object toValue() {
    return Integer.valueOf(value);
  }

  public byte[] encode() {
    return encodeInteger(value);
  }
}
