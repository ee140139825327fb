package object.p2pipcam.utils;

/**
 * Told by TimeAxisView which date and time of day the axis points at after the user moves it.
 */
public interface OnTimeAxisViewListener {
    void OnTimeAxisChanged(int year, int month, int day, int hour, int minute, int second);
}
