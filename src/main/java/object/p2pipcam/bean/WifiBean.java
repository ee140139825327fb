/*
 * Holds one camera Wi-Fi configuration as mutable fields behind getters and setters that store and
 * return values as given, with no checks, so null or empty strings pass through unchanged.
 */
package object.p2pipcam.bean;

/**
 * The Wi-Fi network a camera is set to, as the Wi-Fi settings screen shows and edits it.
 */
public class WifiBean {
    private String ssid;
    private String passwd;
    /**
     * Written by both SetEncrypt and setAuthtype, so whichever of the two is called last decides
     * the value getAuthtype returns.
     */
    private String authtype;
    /**
     * Stored independently of ip, netmask and gateway; turning DHCP on does not clear those
     * fields.
     */
    private boolean dhcp;
    private String ip;
    private String netmask;
    private String gateway;
    private String dns1;
    private String dns2;
    private int channel;
    private int dbm0;

    public int Flag;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void SetPasswd(String passwd) {
        this.passwd = passwd;
    }

    // The camera reports one security type (EncType); it is shown as the auth type.
    public void SetEncrypt(String encrypt) {
        this.authtype = encrypt;
    }

    public String getAuthtype() {
        return authtype;
    }

    /**
     * Overwrites any value set through SetEncrypt; for example, SetEncrypt followed by setAuthtype
     * leaves only the second string.
     */
    public void setAuthtype(String authtype) {
        this.authtype = authtype;
    }

    public boolean isDHCPEnable() {
        return dhcp;
    }

    public void enableDHCP(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public String getIP() {
        return ip;
    }

    public void SetIP(String ip) {
        this.ip = ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public void SetNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void SetGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDNS1() {
        return dns1;
    }

    public String getDNS2() {
        return dns2;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setDbm0(int dbm0) {
        this.dbm0 = dbm0;
    }
}
