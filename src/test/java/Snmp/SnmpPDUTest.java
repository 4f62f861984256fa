/*
 * Checks SnmpPDU encoding and decoding without a session, against captured bytes. A GET and a trap
 * built field by field must match those bytes exactly, and decoded answers must print and fix as
 * expected. A copy must not share its bindings, and broken PDUs must fail. hex and decoded also
 * serve SnmpAPITest.
 */
package Snmp;

import static org.junit.Assert.*;

import java.net.InetAddress;
import org.junit.Test;

public class SnmpPDUTest {
  // bytes that `snmpget -d -v1 -c public` and `snmptrap -d -v 1` sent to snmpd, and its answers
  static final String GET = "303702010004067075626c6963a02a02043985be14020100020100301c300c06082b060102010105000500300c06082b060102010103000500";
  static final String RESPONSE = "306d02010004067075626c6963a26002044cf23a2a0201000201003052301606082b06010201010500040a7465"
          + "73742d6167656e74300e06082b06010201010300430200c83010060a2b060102010202010a0141020ca5301606082b"
          + "06010201010200060a2b06010401bf0803020a";
  static final String NO_SUCH_NAME = "303702010004067075626c6963a22a0204511ef569020102020102301c300c06082b060102010105000500300c06082b060102010163000500";
  static final String TRAP = "303d02010004067075626c6963a43006092b06010401bf08020340047f000002"
          + "020106020111430204d23013301106082b06010201010500040568656c6c6f";

  static byte[] hex(String s) {
    // Each byte is made from two hex digits: "a0" gives (byte) 160, which is -96.
    byte[] b = new byte[s.length() / 2];

    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  /**
   * decode must succeed on the given bytes, or the calling test fails at once.
   */
  static SnmpPDU decoded(String s) throws SnmpException {
    SnmpPDU pdu = new SnmpPDU(null);

    pdu.data = hex(s);
    assertTrue(pdu.decode());
    return pdu;
  }

  @Test
  public void getEncodesAsSnmpget() {
    SnmpPDU pdu = new SnmpPDU(null);

    // 0xA0 is a GetRequest, 0xA2 a Response and 0xA4 a v1 Trap.
    pdu.command = (byte) 0xA0;
    pdu.community = "public";
    pdu.reqid = 0x3985be14;
    pdu.addNull(new SnmpOID(".1.3.6.1.2.1.1.5.0"));
    pdu.addNull(new SnmpOID(".1.3.6.1.2.1.1.3.0"));
    // 57 is GET's byte count; the call also fills pdu.data, which is compared next.
    assertEquals(57, pdu.get_encoded_length());
    assertArrayEquals(hex(GET), pdu.data);
  }

  @Test
  public void responseDecodesPrintsAndFixes() throws SnmpException {
    SnmpPDU pdu = decoded(RESPONSE);

    assertEquals((byte) 0xA2, pdu.command);
    assertEquals(0x4cf23a2a, pdu.reqid);
    assertEquals(0, pdu.errstat);
    assertEquals(0, pdu.errindex);
    assertEquals(".1.3.6.1.2.1.1.5.0 = STRING: test-agent\n"
            + ".1.3.6.1.2.1.1.3.0 = Timeticks: 200\n"
            + ".1.3.6.1.2.1.2.2.1.10.1 = Counter: 3237\n"
            + ".1.3.6.1.2.1.1.2.0 = OID: .1.3.6.1.4.1.8072.3.2.10\n", pdu.printVarBinds());

    pdu = decoded(NO_SUCH_NAME);
    assertEquals(2, pdu.errstat);
    assertEquals(2, pdu.errindex);
    pdu.fix();
    // The failing second binding is gone, so one binding is left.
    assertEquals(1, pdu.variables.size());
    assertEquals(".1.3.6.1.2.1.1.5.0 = NULL: null\n", pdu.printVarBinds());
  }

  @Test
  public void trapEncodesAsSnmptrapAndDecodesBack() throws Exception {
    SnmpPDU pdu = new SnmpPDU(null);
    SnmpVarBind vb = new SnmpVarBind();

    pdu.command = (byte) 0xA4;
    pdu.community = "public";
    pdu.enterprise = new SnmpOID(".1.3.6.1.4.1.8072.2.3");
    pdu.agent_addr = InetAddress.getByName("127.0.0.2");
    pdu.trap_type = 6;
    pdu.specific_type = 17;
    pdu.time = 1234;
    vb.oid = new SnmpOID(".1.3.6.1.2.1.1.5.0");
    vb.variable = new SnmpString("hello");
    pdu.variables.addElement(vb);
    // Called only for its side effect: encoding fills pdu.data.
    pdu.get_encoded_length();
    assertArrayEquals(hex(TRAP), pdu.data);

    pdu = decoded(TRAP);
    assertEquals((byte) 0xA4, pdu.command);
    assertEquals(".1.3.6.1.4.1.8072.2.3", pdu.enterprise.toValue());
    assertEquals("127.0.0.2", pdu.agent_addr.getHostAddress());
    assertEquals(6, pdu.trap_type);
    assertEquals(17, pdu.specific_type);
    // time is the trap's TimeTicks, decoded back as 1234.
    assertEquals(1234, pdu.time);
    assertEquals(".1.3.6.1.2.1.1.5.0 = STRING: hello\n", pdu.printVarBinds());
  }

  @Test
  public void copyIsEqualAndIndependent() throws SnmpException {
    SnmpPDU pdu = decoded(RESPONSE);
    SnmpPDU copy = pdu.copy();

    assertEquals(pdu.reqid, copy.reqid);
    assertEquals(pdu.printVarBinds(), copy.printVarBinds());
    // Changing the copy's bindings must leave the original's four bindings and its encoding
    // untouched.
    copy.fix();
    copy.variables.removeElementAt(0);
    assertEquals(4, pdu.variables.size());
    // The original still encodes to exactly as many bytes as it was decoded from.
    assertEquals(pdu.get_encoded_length(), hex(RESPONSE).length);
  }

  @Test
  public void badPDUsFailToEncodeOrDecode() {
    SnmpPDU pdu = new SnmpPDU(null);

    pdu.addNull(new SnmpOID(".1.3.6.1.2.1.1.5.0"));
    assertEquals(-1, pdu.get_encoded_length()); // no community
    pdu.community = "public";
    ((SnmpVarBind) pdu.variables.elementAt(0)).variable = null;
    // A binding whose variable is null can't be encoded, so the PDU gives -1 here as well.
    assertEquals(-1, pdu.get_encoded_length());

    byte[] full = hex(RESPONSE);

    // Every proper prefix of RESPONSE, the empty one included, must fail, either by returning
    // false or by throwing SnmpException.
    for (int n = 0; n < full.length; n++) {
      pdu = new SnmpPDU(null);
      pdu.data = new byte[n];
      System.arraycopy(full, 0, pdu.data, 0, n);
      try {
        assertFalse(pdu.decode());
      } catch (SnmpException e) {
      }
    }
  }
}
