// Stand-in for jp.ogwork's GestureTransformableImageView (the library is not served by any registry): an
// ImageView that a pinch zooms about its centre, between its scale limits (default 1 to 5). Whatever gesture
// flags are given, only the pinch is handled.
package jp.ogwork.gesturetransformableview.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureTransformableImageView extends ImageView {
    public static final int GESTURE_DRAGGABLE = 0x0001;
    public static final int GESTURE_SCALABLE = 0x0004;

    private final ScaleGestureDetector detector;
    private float limitScaleMin = 1f;
    private final float limitScaleMax = 5f;

    public GestureTransformableImageView(Context context, int gestureFlags) {
        super(context);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float scale = Math.max(limitScaleMin, Math.min(limitScaleMax, getScaleX() * d.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    public void setLimitScaleMin(float min) {
        limitScaleMin = min;
    }

    /** Takes every touch, so the second finger of a pinch reaches the detector. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }
}
