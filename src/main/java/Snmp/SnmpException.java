/*
 * An exception with a message, thrown when SNMP data can't be encoded, decoded or sent.
 */
package Snmp;

public class SnmpException extends Exception {
  public SnmpException(String s) {
    super(s);
  }
}
