/*
 * Pairs an OID with its value and encodes or decodes the pair as a SEQUENCE. decode reads both
 * values from the stream directly after the sequence header.
 */
package Snmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class SnmpVarBind {
  public SnmpOID oid;
  public SnmpVar variable;

  /* SEQUENCE {oid, variable}, or null if either is missing. */
  public byte[] encode() {
    byte[] o, v;

    if (oid == null || variable == null || (o = oid.encode()) == null
            || (v = variable.encode()) == null)
      return null;

    ByteArrayOutputStream b = new ByteArrayOutputStream();

    b.write(o, 0, o.length);
    b.write(v, 0, v.length);
    return SnmpVar.encodeContents((byte) 0x30, b.toByteArray());
  }

  public void decode(ByteArrayInputStream in) throws SnmpException {
    // The SEQUENCE header is read and dropped; the two values inside follow it directly.
    if (ASNTypes.parse_header(in) == null)
      throw new SnmpException("Parse Error: Decoding variable binding.");
    // If the first value isn't an OID, this cast throws ClassCastException.
    oid = (SnmpOID) ASNTypes.decodeVar(in);
    variable = ASNTypes.decodeVar(in);
  }

  public String toTagString() {
    String type;

    switch (variable.Type) {
    case 2: type = "INTEGER"; break;
    case 4: type = "STRING"; break;
    case 5: type = "NULL"; break;
    case 6: type = "OID"; break;
    case 0x40: type = "IpAddress"; break;
    case 0x41: type = "Counter"; break;
    case 0x42: type = "Gauge"; break;
    // Any other Type, 0x43 among them, prints as Timeticks.
    default: type = "Timeticks";
    }
    return oid + " = " + type + ": " + variable;
  }
}
