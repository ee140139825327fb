package object.p2pipcam.utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Pan and pinch-zoom for an ImageView; attaching it to any other view throws ClassCastException.
 */
public class MulitPointTouchListener implements View.OnTouchListener {

    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    float x1,x2,y1,y2;
    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        ImageView view = (ImageView) v;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;

        // ACTION_MASK drops the pointer index, so a second finger going down or up matches the
        // POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:   // first finger down only
                matrix.set(view.getImageMatrix());
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());

                mode = DRAG;
                break;

            // Falls through: lifting any finger ends the gesture, and the remaining finger does
            // not drag until a new ACTION_DOWN.
            case MotionEvent.ACTION_UP: // first finger lifted

            case MotionEvent.ACTION_POINTER_UP: // second finger lifted

                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN: // first and second finger down

                oldDist = spacing(event);
                // Fingers closer than 10 px are ignored, which keeps the later division by oldDist
                // away from tiny values.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }

                break;

            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) { //movement of first finger
                    // Each move restarts from savedMatrix, so the offset is the total from start,
                    // not a sum of steps.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) { //pinch zooming
                    float newDist = spacing(event);
                    if (newDist > 10f) {

                        matrix.set(savedMatrix);
                        // Fingers moving from 100 px to 150 px apart give scale 1.5 about the
                        // midpoint.
                        scale = newDist / oldDist; //setting the scaling of the
                        // matrix...if scale > 1 means
                        // zoom in...if scale < 1 means
                        // zoom out
                        matrix.postScale(scale, scale,mid.x, mid.y);
                    }
                }
                break;
        }

        view.setImageMatrix(matrix); // display the transformation on screen

        // Returning true keeps the later events of this gesture coming here.
        return true; // indicate event was handled
    }

    private float spacing(MotionEvent event) { //calculates the distance between the two fingers press
        float x = event.getX(0)- event.getX(1);
        float y = event.getY(0)- event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) { //calculates the midpoint between the two fingers
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
