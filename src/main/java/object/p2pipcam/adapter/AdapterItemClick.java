package object.p2pipcam.adapter;

/**
 * Told which row of a drop-down list was picked and the text it shows.
 */
public interface AdapterItemClick {
    void itemClick(int position, String value);
}
