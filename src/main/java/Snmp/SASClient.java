/*
 * Connects an applet to a relay server on the host it was loaded from and speaks a framed binary
 * protocol with it over one socket. The relay's port is read as a UTF string from a "SASocketPort"
 * file found relative to the page. Each request writes an int opcode, then UTF strings, ints and
 * length-prefixed byte arrays, and flushes. receive() reads incoming frames: a client-call
 * response frame fills callData and sets gotResponse, which clientCall polls. So another thread
 * must keep calling receive() while clientCall waits.
 */
package Snmp;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class SASClient {
  /**
   * A code base with no host, such as a file URL, gives an empty host, which falls back to
   * localhost.
   */
  public SASClient(Applet caller, boolean silent) throws SnmpException {
    String Host = caller.getCodeBase().getHost();
    if (Host.equals(""))
      Host = "localhost";

    // SAS_PORT_DIR is resolved against the document base. For example, "ports" gives
    // "ports/SASocketPort", and a missing parameter gives "./SASocketPort".
    String port_dir = caller.getParameter("SAS_PORT_DIR");

    if (port_dir == null)
      port_dir = "./";
    else
      port_dir += "/";

    int sport = 0;

    try {
      URL u = new URL(caller.getDocumentBase(), port_dir + "SASocketPort");
      DataInputStream i = new DataInputStream(u.openStream());

      try {
        // A value that is not a number throws NumberFormatException, which the catch below turns
        // into an SnmpException.
        sport = Integer.parseInt(i.readUTF());
      } finally {
        i.close();
      }

      // The third argument true asks for a stream (TCP) socket.
      sock = new Socket(InetAddress.getByName(Host), sport, true);

      outp = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
      inp = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
    } catch (Exception e) {
      // sport is still 0 when the failure came before the port was read, so the host:port line is
      // printed only once a port is known.
      if (sport != 0)
        System.err.println("Failed to connect: " + Host + ":" + sport + " - "
                + e);

      throw new SnmpException("Error: Connecting to Applet Host : " + e);
    }

    connected = true;
  }

  public boolean connected = false;

  Socket sock;
  DataInputStream inp;
  DataOutputStream outp;
  boolean DEBUG = false;

  void debugPrint(String s) {
    if (DEBUG)
      System.err.println(s);
  }

  /**
   * Wire opcodes: every frame starts with one of these as a 4-byte int.
   */
  static int SAS_OPEN = 1, SAS_SEND = 2, SAS_RECEIVED = 3, SAS_CLOSE = 4,
          SAS_SAVE = 5, SAS_ERROR = 6, SAS_APPEND = 7, SAS_DELETE_FILE = 8,
          SAS_CREATE_DIR = 9, SAS_DELETE_DIR = 10, SAS_CLIENT_CALL = 11,
          SAS_CLIENT_RESPONSE = 12;

  /**
   * Write failures are only printed, so the caller cannot tell that the request was lost.
   */
  void open(int port) {
    try {
      outp.writeInt(SAS_OPEN);
      outp.writeInt(port);
      outp.flush();
    } catch (IOException e) {
      System.err.println("Error opening socket at applet host.");
    }
  }

  /**
   * Frame layout is SAS_SEND, UTF host, int port, int length, then the raw bytes.
   */
  public void send(String to_host, int to_port, byte[] to_msg)
          throws IOException {

    outp.writeInt(SAS_SEND);
    outp.writeUTF(to_host);
    outp.writeInt(to_port);

    int len = to_msg.length;

    outp.writeInt(len);
    outp.write(to_msg, 0, len);
    outp.flush();
  }

  public void saveFile(String file, byte[] msg) throws IOException {
    outp.writeInt(SAS_SAVE);
    outp.writeUTF(file);

    int len = msg.length;

    outp.writeInt(len);
    outp.write(msg, 0, len);
    outp.flush();
  }

  public void appendFile(String file, byte[] msg) throws IOException {
    outp.writeInt(SAS_APPEND);
    outp.writeUTF(file);

    int len = msg.length;

    outp.writeInt(len);
    outp.write(msg, 0, len);
    outp.flush();
  }

  int port;
  int len;
  byte[] data;
  String remoteHost;

  /**
   * A SAS_CLIENT_RESPONSE frame is stored and then skipped by recursing. The method therefore
   * returns only after a SAS_RECEIVED frame fills remoteHost, port, len and data. Any other opcode
   * throws.
   */
  public void receive() throws SnmpException, IOException {
    int code = inp.readInt();

    if (code == SAS_CLIENT_RESPONSE) {
      int l = inp.readInt();
      callData = readBytes(l);
      // gotResponse is volatile and written after callData, so a thread polling in clientCall that
      // sees true also sees the new callData.
      gotResponse = true;
      receive();
      return;
    } else if (code != SAS_RECEIVED) {
      throw new SnmpException("Receive error");

    }
    remoteHost = inp.readUTF();
    port = inp.readInt();
    len = inp.readInt();
    data = readBytes(len);
  }

  /**
   * Reads exactly l bytes, looping because read may return fewer than asked. For example, l=10000
   * uses an 8192-byte chunk and needs at least two reads. l=0 skips the loop and returns an empty
   * array.
   */
  private byte[] readBytes(int l) throws IOException {
    if (l < 0)
      throw new IOException("Invalid length: " + l);

    int chunkSize = Math.min(l, 8192);
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = l;

    while (remaining > 0) {
      int n = inp.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0)
        throw new EOFException();
      buf.write(chunk, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }

  public void close() {
    try {
      outp.writeInt(SAS_CLOSE);
      outp.flush();
    } catch (IOException e) {
      System.err.println("Error closing socket at applet host.");
    }
    try {
      // Errors from closing the socket are ignored.
      sock.close();
    } catch (IOException e) {
    }
  }

  volatile boolean gotResponse = true;
  byte callData[];

  int CALL_TIMEOUT = 60; // seconds before client call times out.

  /**
   * Synchronized, so only one call waits at a time. It polls every 50 ms and gives up when i
   * passes CALL_TIMEOUT*20 = 1200, about 60 s. It returns null on a write error or timeout.
   * Interrupts are swallowed and polling continues.
   */
  public synchronized byte[] clientCall(byte msg[]) {
    gotResponse = false;
    callData = null;
    int i = 0;

    try {
      outp.writeInt(SAS_CLIENT_CALL);

      int len = msg.length;

      outp.writeInt(len);
      outp.write(msg, 0, len);
      outp.flush();
    } catch (IOException e) {
      System.err.println("IO error: " + e);
      return null;
    }

    while (gotResponse == false) {
      try {
        Thread.sleep(50);
        if (i++ > CALL_TIMEOUT * 20) {
          System.err.println("Client Call Timeout.");
          return null;
        }
      } catch (Exception e) {
      }
    }

    return callData;
  }

  public void createDir(String dir) throws IOException {
    outp.writeInt(SAS_CREATE_DIR);
    outp.writeUTF(dir);
    outp.flush();
  }

  public void deleteFile(String file) throws IOException {
    outp.writeInt(SAS_DELETE_FILE);
    outp.writeUTF(file);
    outp.flush();
  }

  public void deleteDir(String dir) throws IOException {
    outp.writeInt(SAS_DELETE_DIR);
    outp.writeUTF(dir);
    outp.flush();
  }

}
