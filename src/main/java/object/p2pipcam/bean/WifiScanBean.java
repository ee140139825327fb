package object.p2pipcam.bean;

/**
 * One Wi-Fi network a camera found in a scan, with the addressing it keeps for it if saved.
 */
public class WifiScanBean {
    private String did;
    private String ssid;
    private String security;
    private int dbm0;
    private int channel;

    public boolean connected;
    public boolean dhcp;
    // 0 or less: not saved on the camera; above 0: saved (2: with a static address).
    public int Flag;
    public String IP = "";
    public String Getway = "";
    public String Netmask = "";
    public String DNS1 = "";
    public String DNS2 = "";

    public void setDid(String did) {
        this.did = did;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public int getDbm0() {
        return dbm0;
    }

    public void setDbm0(int dbm0) {
        this.dbm0 = dbm0;
    }

    public int getChannel() {
        return channel;
    }
}
