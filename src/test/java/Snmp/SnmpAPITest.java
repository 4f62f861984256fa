/*
 * Runs SnmpAPI end to end against a real snmpd and SASServer, which share one temporary folder.
 * start launches both once for the class, and each test opens its own session and closes it
 * afterwards. The tests cover GET answers and their errors, a trap relayed through an opened port,
 * file work on the applet host, and client calls, both alone and in flight alongside a datagram.
 */
package Snmp;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import org.junit.*;
import examples.SnmpGet;
import sas.SASServer;

public class SnmpAPITest {
  static File folder;
  static Process snmpd;
  static int agentPort;
  SnmpAPI api;

  /**
   * Binding port 0 and then closing the socket gets a UDP port that was free a moment ago, for
   * snmpd or open to take.
   */
  static int freePort() throws IOException {
    DatagramSocket d = new DatagramSocket(0);
    int port = d.getLocalPort();

    d.close();
    return port;
  }

  @BeforeClass
  public static void start() throws Exception {
    folder = Files.createTempDirectory("sas").toFile();
    // main writes its port into SASocketPort in the folder and accepts connections on its own
    // thread, so it returns at once.
    SASServer.main(new String[] { folder.getPath() });
    agentPort = freePort();
    // -f keeps snmpd in the foreground and -Lo logs to stdout, which the loop below reads.
    snmpd = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", "snmpd.conf", "-Lo",
            "udp:127.0.0.1:" + agentPort).redirectErrorStream(true).start();

    BufferedReader out = new BufferedReader(new InputStreamReader(snmpd.getInputStream()));

    while (!out.readLine().startsWith("NET-SNMP version")) // snmpd is ready
      ;
  }

  @AfterClass
  public static void stop() {
    snmpd.destroy();
  }

  @Before
  public void connect() throws Exception {
    api = new SnmpAPI(SnmpGet.applet(folder));
  }

  @After
  public void close() {
    api.client.close();
  }

  SnmpPDU get(String oid1, String oid2) throws Exception {
    // Both OIDs go in one GET under reqid 77; the result is null if no answer comes within 5000
    // ms.
    SnmpPDU pdu = new SnmpPDU(api);

    pdu.command = (byte) 0xA0;
    pdu.community = "public";
    pdu.reqid = 77;
    pdu.remoteHost = "127.0.0.1";
    pdu.remotePort = agentPort;
    pdu.addNull(new SnmpOID(oid1));
    pdu.addNull(new SnmpOID(oid2));
    api.send(pdu);
    return api.receive(5000);
  }

  static SnmpVar value(SnmpPDU pdu, int i) {
    return ((SnmpVarBind) pdu.variables.elementAt(i)).variable;
  }

  @Test
  public void getAnswered() throws Exception {
    SnmpPDU pdu = get(".1.3.6.1.2.1.1.5.0", ".1.3.6.1.2.1.1.3.0");

    assertEquals(77, pdu.reqid);
    assertEquals(0, pdu.errstat);
    assertEquals("test-agent", value(pdu, 0).toValue());
    assertEquals(0x43, value(pdu, 1).Type);
    assertTrue(pdu.round_trip_delay() >= 0);
  }

  @Test
  public void getOfMissingOIDFixed() throws Exception {
    // The second OID is absent from the agent, so it answers noSuchName (2) at errindex 2,
    // counting from 1.
    SnmpPDU pdu = get(".1.3.6.1.2.1.1.5.0", ".1.3.6.1.2.1.1.99.0");

    assertEquals(2, pdu.errstat);
    assertEquals(2, pdu.errindex);
    // After fix, only the first binding is left, still holding the NULL that the request carried.
    pdu.fix();
    assertEquals(".1.3.6.1.2.1.1.5.0 = NULL: null\n", pdu.printVarBinds());
  }

  @Test
  public void trapArrivesOnOpenedPort() throws Exception {
    SnmpPDU pdu = new SnmpPDU(api);
    int port = freePort();

    api.open(port);
    // The trap is built by decoding the stored bytes and then sent to the port just opened, so it
    // comes back through the applet host.
    pdu.data = SnmpPDUTest.hex(SnmpPDUTest.TRAP);
    pdu.decode();
    pdu.remoteHost = "127.0.0.1";
    pdu.remotePort = port;
    api.send(pdu);

    pdu = api.receive(5000);
    assertEquals(".1.3.6.1.4.1.8072.2.3", pdu.enterprise.toValue());
    assertEquals("127.0.0.2", pdu.agent_addr.getHostAddress());
    assertEquals(6, pdu.trap_type);
    assertEquals(17, pdu.specific_type);
    assertEquals(".1.3.6.1.2.1.1.5.0 = STRING: hello\n", pdu.printVarBinds());
  }

  @Test
  public void filesOnAppletHost() throws Exception {
    SASClient client = api.client;
    File file = new File(folder, "logs/a.txt");

    client.createDir("logs");
    client.saveFile("logs/a.txt", "old\n".getBytes());
    client.saveFile("logs/a.txt", "one\n".getBytes());
    client.appendFile("logs/a.txt", "two\n".getBytes());
    client.clientCall(new byte[0]); // answered once all asked before it is done
    assertEquals("one\ntwo\n", new String(Files.readAllBytes(file.toPath())));
    client.deleteFile("logs/a.txt");
    client.deleteDir("logs");
    client.clientCall(new byte[0]);
    assertFalse(file.getParentFile().exists());
  }

  @Test(timeout = 10000)
  public void clientCallsAnswered() {
    assertEquals("one", new String(api.client.clientCall("one".getBytes())));
    assertEquals("two", new String(api.client.clientCall("two".getBytes())));
  }

  @Test(timeout = 10000)
  public void datagramAndClientCallInFlight() throws Exception {
    // The GET reply and the call's answer come back on the same connection, and each must reach
    // its own waiter.
    SnmpPDU pdu = SnmpPDUTest.decoded(SnmpPDUTest.GET);

    pdu.remoteHost = "127.0.0.1";
    pdu.remotePort = agentPort;
    api.send(pdu);
    assertEquals("call", new String(api.client.clientCall("call".getBytes())));
    assertEquals(pdu.reqid, api.receive(5000).reqid);
  }

  @Test
  public void errors() throws Exception {
    // Nothing was sent, so receive times out and returns null.
    assertNull(api.receive(100));
    try {
      // A folder with no SASocketPort file must make the constructor fail.
      new SnmpAPI(SnmpGet.applet(Files.createTempDirectory("none").toFile()));
      fail();
    } catch (SnmpException e) {
      assertTrue(e.getMessage().startsWith("Error: Connecting to Applet Host"));
    }
  }
}
