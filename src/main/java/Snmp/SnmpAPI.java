package Snmp;

public class SnmpAPI {
  public static final int SNMP_VERSION_1 = 0;
  public static final String Standard_Prefix = ".1.3.6.1.2.1"; // mib-2

  public SASClient client;
}
