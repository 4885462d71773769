/*
 * Gives each SurfaceView its own holder, made on the first getHolder call and driven by that
 * view's attach and layout events.
 */
package rocks.aston.hongguotv;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display behind each SurfaceView: as a window does, it gives the view a
 * valid Surface the size of the view once it is attached and laid out, reports created and changed
 * to the holder's callbacks, and destroyed when the view is detached. Nothing is drawn.
 */
@Implements(SurfaceView.class)
public class ShadowDisplay extends ShadowSurfaceView {
    @RealObject private SurfaceView surfaceView;
    private DisplayHolder holder;

    @Implementation
    protected SurfaceHolder getHolder() {
        if (holder == null) holder = new DisplayHolder(surfaceView);
        return holder;
    }

    static final class DisplayHolder implements SurfaceHolder {
        private final SurfaceView view;
        private final List<Callback> callbacks = new ArrayList<>();
        private final Rect frame = new Rect();
        private Surface surface;
        private boolean attached;

        DisplayHolder(SurfaceView view) {
            this.view = view;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {
                    attached = true;
                    update();
                }

                @Override public void onViewDetachedFromWindow(View v) {
                    attached = false;
                    if (surface == null) return;
                    for (Callback callback : new ArrayList<>(callbacks)) callback.surfaceDestroyed(DisplayHolder.this);
                    surface.release();
                    surface = null;
                }
            });
            view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> update());
        }

        private void update() {
            int width = view.getWidth();
            int height = view.getHeight();
            if (!attached || width <= 0 || height <= 0) return;
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
                frame.set(0, 0, width, height);
                for (Callback callback : new ArrayList<>(callbacks)) callback.surfaceCreated(this);
            } else if (frame.width() == width && frame.height() == height) {
                return;
            }
            frame.set(0, 0, width, height);
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override public void addCallback(Callback callback) { if (!callbacks.contains(callback)) callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        /**
         * setFixedSize and setFormat are ignored here, so the surface always takes the view's size
         * and reports RGBA_8888, where Android's holder honours both.
         */
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        /**
         * Always null here, even while a surface exists, where Android's holder gives a Canvas for
         * a valid surface.
         */
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
        @Override public Rect getSurfaceFrame() { return new Rect(frame); }

        /** Before the display gives one, a surface that is not valid, as a window's holder has. */
        @Override public Surface getSurface() { return surface == null ? new Surface() : surface; }
    }
}
