/* A stand-in for the applet host's SNMP applet server (SAS), which can't be had.
   It speaks the SAS_ codes of Snmp.SASClient over a loopback TCP port, which it writes
   into the file SASocketPort of its folder, and does the work for real: real UDP
   datagrams, real files in its folder. A client call would go to a program of the
   applet host's, which can't be had either: the stand-in answers with the bytes sent.
   Start: java stubs/sas/SASServer.java FOLDER */
package sas;

import java.io.*;
import java.net.*;
import java.util.*;

public class SASServer extends Thread {
  File folder;
  DataInputStream in;
  DataOutputStream out;
  Vector sockets = new Vector();

  SASServer(File folder, Socket s) throws IOException {
    this.folder = folder;
    sockets.addElement(s);
    in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
    out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
  }

  public static void main(String[] args) throws IOException {
    final File folder = new File(args[0]);
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(folder, "SASocketPort")));

    f.writeUTF("" + server.getLocalPort());
    f.close();
    new Thread() {
      public void run() {
        try {
          while (true)
            new SASServer(folder, server.accept()).start();
        } catch (IOException e) {
        }
      }
    }.start();
  }

  byte[] readBytes() throws IOException {
    byte[] b = new byte[in.readInt()];

    in.readFully(b);
    return b;
  }

  /* relays each datagram that arrives on d as SAS_RECEIVED. */
  DatagramSocket relay(final DatagramSocket d) {
    sockets.addElement(d);
    new Thread() {
      public void run() {
        byte[] buf = new byte[65535];
        DatagramPacket p = new DatagramPacket(buf, buf.length);

        try {
          while (true) {
            p.setLength(buf.length);
            d.receive(p);
            synchronized (out) {
              out.writeInt(3);
              out.writeUTF(p.getAddress().getHostAddress());
              out.writeInt(p.getPort());
              out.writeInt(p.getLength());
              out.write(buf, 0, p.getLength());
              out.flush();
            }
          }
        } catch (IOException e) {
        }
      }
    }.start();
    return d;
  }

  public void run() {
    try {
      DatagramSocket udp = relay(new DatagramSocket());

      for (int code = in.readInt(); code != 4; code = in.readInt()) { // 4: SAS_CLOSE
        if (code == 1) // SAS_OPEN
          relay(new DatagramSocket(in.readInt()));
        else if (code == 2) { // SAS_SEND
          InetAddress host = InetAddress.getByName(in.readUTF());
          int port = in.readInt();
          byte[] b = readBytes();

          udp.send(new DatagramPacket(b, b.length, host, port));
        } else if (code == 5 || code == 7) { // SAS_SAVE, SAS_APPEND
          OutputStream f = new FileOutputStream(new File(folder, in.readUTF()), code == 7);

          f.write(readBytes());
          f.close();
        } else if (code == 8 || code == 10) // SAS_DELETE_FILE, SAS_DELETE_DIR
          new File(folder, in.readUTF()).delete();
        else if (code == 9) // SAS_CREATE_DIR
          new File(folder, in.readUTF()).mkdir();
        else if (code == 11) { // SAS_CLIENT_CALL: answered with the bytes sent
          byte[] b = readBytes();

          synchronized (out) {
            out.writeInt(12); // SAS_CLIENT_RESPONSE
            out.writeInt(b.length);
            out.write(b);
            out.flush();
          }
        }
      }
    } catch (IOException e) {
    }
    for (Enumeration en = sockets.elements(); en.hasMoreElements();)
      try {
        ((Closeable) en.nextElement()).close();
      } catch (IOException e) {
      }
  }
}
