// Stand-in for the display's surface behind a SurfaceView (the window compositor, which Robolectric does not have;
// its own SurfaceView shadow never creates the surface and gives no canvas). Not part of the app: the surface is
// created after the view's first layout, as on a device, lockCanvas draws into a bitmap of the view's size, and the
// surface is destroyed when the view leaves its window.
package chalkshadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private Holder holder;

    @Implementation
    protected SurfaceHolder getHolder() {
        if (holder == null) {
            holder = new Holder();
            view.addOnAttachStateChangeListener(holder);
        }
        return holder;
    }

    private class Holder extends FakeSurfaceHolder implements View.OnAttachStateChangeListener {
        private Bitmap frame;

        @Override
        public void onViewAttachedToWindow(View v) {
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    for (Callback callback : getCallbacks()) callback.surfaceCreated(Holder.this);
                    return true;
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            for (Callback callback : getCallbacks()) callback.surfaceDestroyed(this);
        }

        @Override
        public Canvas lockCanvas() {
            int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(frame);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
