package object.p2pipcam.bean;

/**
 * Date, time, NTP and time zone settings sent to a camera (Cmds.setDevTimeInfo).
 */
public class DateBean {
    public int year;
    public int mon;
    public int day;
    public int hour;
    public int min;
    public int sec;
    public boolean ntpEnable;
    public String ntpSer;
    public int timeZone;
}
