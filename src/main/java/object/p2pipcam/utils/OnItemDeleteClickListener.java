package object.p2pipcam.utils;

/**
 * Told which row's delete button was pressed.
 */
public interface OnItemDeleteClickListener {
    void onClick(int position);
}
