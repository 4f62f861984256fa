/* An applet's GET through the applet host: a plain Applet, whose AppletStub does the
   browser's part, asks an SNMP agent for the OIDs given and prints its answer.
   java -Djava.awt.headless=false -cp target/classes examples/SnmpGet.java SAS_FOLDER HOST PORT COMMUNITY OID... */
package examples;

import Snmp.*;
import java.applet.*;
import java.io.File;
import java.net.URL;

public class SnmpGet {
  /* an applet whose document base is the applet host's folder. */
  public static Applet applet(File folder) throws Exception {
    final URL base = folder.toURI().toURL();
    Applet applet = new Applet();

    // The document and code base are both the folder, which must be the one the applet host wrote
    // its SASocketPort into. The applet is never shown, so it always reports active and ignores
    // resizing.
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) { return null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    return applet;
  }

  public static void main(String[] args) throws Exception {
    SnmpAPI api = new SnmpAPI(applet(new File(args[0])));
    SnmpPDU pdu = new SnmpPDU(api);

    // 0xA0 is the SNMPv1 GetRequest tag.
    pdu.command = (byte) 0xA0;
    pdu.remoteHost = args[1];
    pdu.remotePort = Integer.parseInt(args[2]);
    pdu.community = args[3];
    pdu.reqid = 1;
    // Each OID asked for goes in with a NULL value, as a GET carries no values.
    for (int i = 4; i < args.length; i++)
      pdu.addNull(new SnmpOID(args[i]));
    api.send(pdu);

    // Null after 5 seconds. Otherwise round_trip_delay uses the time_sent that SnmpAPI matched by
    // reqid.
    pdu = api.receive(5000);
    if (pdu == null)
      System.out.println("No answer.");
    else
      System.out.println(pdu.printVarBinds() + "errstat " + pdu.errstat + ", errindex "
              + pdu.errindex + ", round trip " + pdu.round_trip_delay() + " ms");
    // The receiving thread is a daemon, so closing the host connection is all the cleanup needed.
    api.client.close();
  }
}
