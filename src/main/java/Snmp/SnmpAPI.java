package Snmp;

import java.applet.Applet;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/* an applet's SNMP session: it sends PDUs through the applet host and
   receives what comes back on its own thread. */
public class SnmpAPI implements Runnable {
  public static final int SNMP_VERSION_1 = 0;
  public static final String Standard_Prefix = ".1.3.6.1.2.1"; // mib-2

  public SASClient client;

  /**
   * The send thread and the receiving thread both use this table.
   */
  Hashtable sent = new Hashtable(); // time_sent of each sent PDU, by reqid
  Vector received = new Vector();

  public SnmpAPI(Applet applet) throws SnmpException {
    client = new SASClient(applet, true);

    Thread t = new Thread(this);

    // A daemon, so it never keeps the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  public void run() {
    while (true) {
      try {
        // Any failure here ends the thread for good. After that, receive only ever times out.
        client.receive();
      } catch (Exception e) {
        client.connected = false;
        return;
      }

      SnmpPDU pdu = new SnmpPDU(this);

      pdu.time_received = System.currentTimeMillis();
      pdu.remoteHost = client.remoteHost;
      pdu.remotePort = client.port;
      pdu.data = client.data;

      try {
        // A datagram that does not decode is dropped and the loop goes on.
        if (!pdu.decode())
          throw new SnmpException("Parse Error");
      } catch (Exception e) {
        client.debugPrint("Dropped a datagram from " + pdu.remoteHost + ": " + e);
        continue;
      }

      // Removed so that each send is matched once. A PDU with an unknown reqid, such as a trap,
      // keeps time_sent unset.
      Long time_sent = (Long) sent.remove(Integer.valueOf(pdu.reqid));

      if (time_sent != null)
        pdu.time_sent = time_sent.longValue();

      // Locks on this to pair with wait in receive.
      synchronized (this) {
        received.addElement(pdu);
        notifyAll();
      }
    }
  }

  public void send(SnmpPDU pdu) throws SnmpException, IOException {
    // get_encoded_length also fills pdu.data, and it is negative when any part fails to encode.
    if (pdu.get_encoded_length() < 0)
      throw new SnmpException("Error: Encoding PDU: reqid " + pdu.reqid);

    // Recorded before sending, so a fast answer still finds its time.
    pdu.time_sent = System.currentTimeMillis();
    sent.put(Integer.valueOf(pdu.reqid), Long.valueOf(pdu.time_sent));
    client.send(pdu.remoteHost, pdu.remotePort, pdu.data);
  }

  /* the next PDU received, or null after timeout milliseconds. */
  public synchronized SnmpPDU receive(long timeout) {
    // The deadline is absolute, so each wakeup waits only for the time left. A timeout of zero or
    // less returns at once unless a PDU is queued.
    long end = System.currentTimeMillis() + timeout;

    while (received.isEmpty()) {
      long left = end - System.currentTimeMillis();

      if (left <= 0)
        return null;
      try {
        wait(left);
      } catch (InterruptedException e) {
        // An interrupt gives null, the same as a timeout.
        return null;
      }
    }

    // PDUs come out in the order they arrived.
    SnmpPDU pdu = (SnmpPDU) received.elementAt(0);

    received.removeElementAt(0);
    return pdu;
  }

  /* the applet host relays what arrives on this UDP port (traps). */
  public void open(int port) {
    client.open(port);
  }
}
