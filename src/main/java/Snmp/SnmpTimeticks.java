package Snmp;

/* TimeTicks (0x43); ASNTypes decodes a Counter (0x41) or a Gauge (0x42),
   unsigned 32-bit values too, as one of these with its own Type. */
public class SnmpTimeticks extends SnmpVar {
  long value;

  public SnmpTimeticks(long value) {
    Type = 0x43;
    this.value = value;
  }

  public Object toValue() {
    return Long.valueOf(value);
  }

  public byte[] encode() {
    // Values with bit 31 set take five bytes: 4294967295 gives 00 FF FF FF FF, which stays
    // positive.
    return encodeInteger(value);
  }
}
