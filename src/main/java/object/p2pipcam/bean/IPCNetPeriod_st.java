package object.p2pipcam.bean;

/**
 * One time span of a day in a camera schedule, Start and End as HHMMSS (0 to 235959).
 */
public class IPCNetPeriod_st {
    public int Start;
    public int End;
}
