/*
 * Holds one SNMPv1 message and converts between its fields and the BER bytes in data. encode()
 * encodes the parts innermost first, summing their lengths so the outer headers can be built, then
 * writes them outermost first. The order is the auth wrapper (sequence, version, community), the
 * PDU header, either three integers or the five trap fields, and finally the variable-binding
 * sequence. decode() reverses this from data, filling the same fields and appending parsed
 * bindings to variables. Failures print to stderr and return false.
 */
package Snmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

public class SnmpPDU {
  public InetAddress address;
  public String remoteHost;
  public int remotePort;

  public byte command;
  public int reqid;
  public int errstat;
  public int errindex;
  public SnmpOID enterprise;
  public InetAddress agent_addr;
  public int trap_type;
  public int specific_type;
  public long time;

  /**
   * Holds SnmpVarBind elements in wire order. errindex counts into it from 1.
   */
  public Vector variables;
  public String community;

  public byte[] data;

  public int version = SnmpAPI.SNMP_VERSION_1;

  private SnmpAPI API;

  long time_sent; // time that the packet was sent.
  long time_expires; // time when the packet times out.
  long time_received; // time the packet response was received.
  int retries; // number of retries requested for this PDU.

  public SnmpPDU(SnmpAPI api) {
    API = api;
    variables = new Vector();
    enterprise = new SnmpOID(SnmpAPI.Standard_Prefix);
  }

  public void addNull(SnmpOID oid) {
    SnmpVarBind vb = new SnmpVarBind();

    vb.oid = oid;
    vb.variable = new SnmpNull();
    variables.addElement(vb);
  }

  /**
   * errindex 0 removes nothing. errindex 2 removes the element at index 1. An errindex larger than
   * the number of bindings makes removeElementAt throw.
   */
  public void fix() {
  	/* if an error occurred, delete the variable binding at errindex. */
    if (errindex > 0)
      variables.removeElementAt(errindex - 1);
  }

  /**
   * Returns -1 while time_received is still 0, meaning no response has been recorded.
   */
  public long round_trip_delay() {
    if (time_received > 0)
      return (time_received - time_sent);

    return -1L;
  }

  public String printVarBinds() {
    StringBuffer buf = new StringBuffer();
    Enumeration en = variables.elements();

    while (en.hasMoreElements()) {
      SnmpVarBind vb = (SnmpVarBind) en.nextElement();

      buf.append(vb.toTagString());
      buf.append("\n");
    }
    return buf.toString();
  }

  /**
   * Calls encode() for its effect on data, then reports data's length, or -1 when data is null.
   */
  public int get_encoded_length() {
    encode();

    if (data != null)
      return data.length;
    else
      return -1;
  }

  boolean encode() {
    byte[][] vars;
    byte[] reqid_header, errstat_header, errindex_header, vars_header, time_header, pdu, specific_header, auth;
    int v_index = 0, v_len = 0;

    vars = new byte[variables.size()][];
    specific_header = null;
    time_header = null;

    Enumeration en = variables.elements();

    while (en.hasMoreElements()) {
      SnmpVarBind vb = (SnmpVarBind) en.nextElement();

      // A binding that fails to encode aborts with false and leaves data unchanged.
      if ((vars[v_index] = vb.encode()) == null)
        return error("Encoding variable binding - prob. has undef. (null) element: reqid"
                + reqid);
      v_len += vars[v_index++].length;
    }

    // ASN.1 constructed sequence
    vars_header = ASNTypes.build_header((byte) 0x30, v_len);

    if (vars_header == null)
      return error("Encoding PDU: reqid: " + reqid);

    // v_len now covers the bindings plus their sequence header. For example, bindings of 12 and 14
    // bytes give 26, and a two-byte header makes it 28.
    v_len += vars_header.length;

    // every PDU except the trap PDU (0xA4) carries reqid, errstat and errindex
    if (command != (byte) 0xA4) {
      // Encoded here only to learn their lengths; the bytes are written after the PDU header
      // below.
      reqid_header = new SnmpInt(reqid).encode();
      errstat_header = new SnmpInt(errstat).encode();
      errindex_header = new SnmpInt(errindex).encode();

      if (reqid_header == null || errstat_header == null
              || errindex_header == null)
        return error("Encoding PDU: reqid: " + reqid);

      v_len += reqid_header.length + errstat_header.length
              + errindex_header.length;
    } else {
      // The trap branch reuses reqid_header, errstat_header and errindex_header for enterprise,
      // agent address and generic trap type. The shared write order below then gives the trap
      // layout. A null agent_addr is encoded as 0.0.0.0.
      SnmpIpAddress agent_var;

      if (agent_addr != null)
        agent_var = new SnmpIpAddress(agent_addr.getAddress());
      else
        agent_var = new SnmpIpAddress("0.0.0.0");

      SnmpInt trap = new SnmpInt(trap_type);
      SnmpInt specific = new SnmpInt(specific_type);
      SnmpTimeticks time_val = new SnmpTimeticks(time);

      if ((reqid_header = enterprise.encode()) == null
              || (errstat_header = agent_var.encode()) == null
              || (errindex_header = trap.encode()) == null
              || (specific_header = specific.encode()) == null
              || (time_header = time_val.encode()) == null)
        return error("Cannot encode trap variables.");

      v_len += time_header.length + specific_header.length + errindex_header.length
              + errstat_header.length + reqid_header.length;
    }

    // The command byte is the PDU tag, and v_len is the length of everything after this header.
    pdu = ASNTypes.build_header(command, v_len);

    if (pdu == null)
      return error("Encoding PDU: reqid: " + reqid);

    // Adding the PDU header makes v_len the full PDU size that buildAuth must wrap.
    v_len += pdu.length;

    auth = buildAuth(v_len);

    if (auth == null)
      return error("Encoding PDU: reqid: " + reqid);

    ByteArrayOutputStream p = new ByteArrayOutputStream();

    // The write order is outermost first, the reverse of the order in which the lengths were
    // summed.
    p.write(auth, 0, auth.length);
    p.write(pdu, 0, pdu.length);

    if (command != (byte) 0xA4) {
      p.write(reqid_header, 0, reqid_header.length);
      p.write(errstat_header, 0, errstat_header.length);
      p.write(errindex_header, 0, errindex_header.length);
    } else {
      p.write(reqid_header, 0, reqid_header.length);
      p.write(errstat_header, 0, errstat_header.length);
      p.write(errindex_header, 0, errindex_header.length);
      p.write(specific_header, 0, specific_header.length);
      p.write(time_header, 0, time_header.length);
    }

    p.write(vars_header, 0, vars_header.length);

    for (int i = 0; i < variables.size(); i++)
      p.write(vars[i], 0, vars[i].length);

    // data is replaced only when every part encoded.
    data = p.toByteArray();

    return true;
  }

  /**
   * Parsed bindings are appended without clearing variables, so any bindings already present stay
   * ahead of them.
   */
  public boolean decode() throws SnmpException {
    int[] header;
    SnmpVar var;
    int max_bytes, bytes_left;

    if (data == null)
      return error("Parse Error: No data to decode.");

    ByteArrayInputStream p = new ByteArrayInputStream(data);

    if (parseAuth(p) == null)
      return error("Parse Error: Decoding auth");

    // Only the tag of the PDU header is used; its length is ignored.
    command = (byte) ASNTypes.parse_header(p)[0];

    // 0xA4 is the trap PDU; 2 = INTEGER, 6 = OBJECT ID, 64 = IpAddress, 67 = TimeTicks
    if (command != (byte) 0xA4) {
      var = decodeType(p, (byte) 2);
      if (var == null)
        return error("Parse Error: Decoding reqid.");
      // Each decodeType result is checked for null before toValue is cast to the expected wrapper
      // type.
      reqid = ((Integer) (var.toValue())).intValue();

      var = decodeType(p, (byte) 2);
      if (var == null)
        return error("Parse Error: Decoding errstat.");
      errstat = ((Integer) (var.toValue())).intValue();

      var = decodeType(p, (byte) 2);
      if (var == null)
        return error("Parse Error: Decoding errindex.");
      errindex = ((Integer) (var.toValue())).intValue();
    } else {
      var = decodeType(p, (byte) 6);

      if (var == null)
        return error("Parse Error: Decoding enterprise.");
      enterprise = (SnmpOID) var;

      var = decodeType(p, (byte) 64);
      if (var == null)
        return error("Parse Error: Decoding agent_address.");

      // The IpAddress value arrives as a String. getBytes(int,int,byte[],int) keeps the low 8 bits
      // of its first four chars as the address bytes. If resolving fails, it is only logged and
      // agent_addr keeps its previous value.
      try {
        String tmp = (String) var.toValue();
        byte[] addr = new byte[4];

        tmp.getBytes(0, 4, addr, 0);
        agent_addr = InetAddress.getByName(SnmpIpAddress.netbToString(addr));
      } catch (UnknownHostException e) {
        API.client.debugPrint("Unknown Host: " + var);
      } catch (SecurityException e) {
        System.err.println("Security error decoding agent address.");
      }

      var = decodeType(p, (byte) 2);
      if (var == null)
        return error("Parse Error: Decoding trap_type.");
      trap_type = ((Integer) (var.toValue())).intValue();

      var = decodeType(p, (byte) 2);
      if (var == null)
        return error("Parse Error: Decoding specific_type.");
      specific_type = ((Integer) (var.toValue())).intValue();

      var = decodeType(p, (byte) 67);
      if (var == null)
        return error("Parse Error: Decoding uptime.");
      time = ((Long) (var.toValue())).longValue();
    }

    // The header of the binding sequence; element 1 is its content length.
    header = ASNTypes.parse_header(p);

    max_bytes = header[1];
    bytes_left = p.available();

    // bytes_left - p.available() is the number of bytes consumed since the sequence header. For
    // example, with max_bytes 28, bindings are read until 28 bytes are consumed or the stream runs
    // out.
    while ((bytes_left - p.available()) < max_bytes && p.available() > 0) {
      SnmpVarBind vb = new SnmpVarBind();
      vb.decode(p);
      variables.addElement(vb);
    }

    return true;
  }

  /**
   * Returns null only when the outer header cannot be parsed; wrong tags throw instead. Tag 2 is
   * INTEGER and tag 4 is OCTET STRING. A version other than 1 only triggers a warning.
   */
  private String parseAuth(ByteArrayInputStream var) throws SnmpException {
    SnmpVar temp;
    int[] hdr;

    hdr = ASNTypes.parse_header(var);
    if (hdr == null) {
      return null;
    }

    // ASN.1 constructed sequence
    if (hdr[0] != 0x30)
      throw new SnmpException("Parse Auth: Incorrect ASN header");

    temp = ASNTypes.decodeVar(var);
    if (temp.Type != 2)
      throw new SnmpException("Parse Version: Incorrect ASN header");

    version = ((Integer) (temp.toValue())).intValue();

    if (version != SnmpAPI.SNMP_VERSION_1) {
      System.err.println("Parse Error: Wrong SNMP Version: " + version);
      System.err.println("Continuing Anyway");
    }

    temp = ASNTypes.decodeVar(var);
    if (temp.Type != 4)
      throw new SnmpException("Parse Community: Incorrect ASN header");
    community = (String) temp.toValue();

    return community;
  }

  /**
   * Returns the outer sequence header, version and community, but not the content. The header's
   * length counts content_len plus both encoded fields. Null means a part failed to encode.
   */
  byte[] buildAuth(int content_len) {
    byte[] header, version_enc, community_enc;

    if ((version_enc = new SnmpInt(version).encode()) == null
            || (community_enc = new SnmpString(community).encode()) == null)
      return null;

    if ((header = ASNTypes.build_header((byte) 0x30,
            content_len + version_enc.length + community_enc.length)) == null)
      return null;

    byte[] total = new byte[header.length + version_enc.length
            + community_enc.length];

    System.arraycopy(header, 0, total, 0, header.length);
    System.arraycopy(version_enc, 0, total, header.length, version_enc.length);
    System.arraycopy(community_enc, 0, total,
            header.length + version_enc.length, community_enc.length);
    return total;
  }

  /**
   * Timing, host and port fields are copied for both paths, and address is rebuilt from its raw
   * bytes. When data exists and decodes, the decoded copy is returned.
   */
  public SnmpPDU copy() {
    SnmpPDU temp = new SnmpPDU(API);

    temp.remoteHost = remoteHost;
    temp.remotePort = remotePort;

    temp.time_sent = time_sent;
    temp.time_expires = time_expires;
    temp.time_received = time_received;
    temp.retries = retries;

    if (address != null) {
      try {
        temp.address = InetAddress.getByName(SnmpIpAddress.netbToString(address.getAddress()));
      } catch (UnknownHostException e) {
      }
    }

    if (data != null) {
      temp.data = new byte[data.length];
      System.arraycopy(data, 0, temp.data, 0, data.length);

      try {
        if (temp.decode())
          return temp;
      } catch (SnmpException e) {
      }
      error("Unable to clone PDU properly.");
    }

    // data is null, decode failed or didn't exist.
    temp.command = command;
    temp.reqid = reqid;
    temp.errstat = errstat;
    temp.errindex = errindex;
    temp.enterprise = enterprise;

    if (agent_addr != null) {
      try {
        // agent_addr is re-resolved by host name, which may involve a name lookup.
        temp.agent_addr = InetAddress.getByName(agent_addr.getHostName());
      } catch (UnknownHostException e) {
      }
    }

    temp.trap_type = trap_type;
    temp.specific_type = specific_type;
    temp.time = time;

    if (variables != null) {
      temp.variables = (Vector) variables.clone();
    }

    temp.community = community;

    return temp;
  }

  /**
   * Returns false so callers can write "return error(...)".
   */
  private boolean error(String x) {
    System.err.println(x);
    return false;
  }

  /**
   * Returns null both when decoding fails and when the tag differs from type. The caller then
   * reports which field failed.
   */
  private SnmpVar decodeType(ByteArrayInputStream p, byte type)
          throws SnmpException {
    SnmpVar var;

    if ((var = ASNTypes.decodeVar(p)) == null) {
      error("Parse Error: Decoding SNMP Variable returned null.");
      return null;
    }

    if (var.Type != type) {
      error("Parse Error: Decoding SNMP Variable returned wrong type.");
      return null;
    }

    return var;
  }

}
