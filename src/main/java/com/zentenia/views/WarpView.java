/*
 * Keeps a 33 by 33 grid of vertices over the photo and draws the photo stretched through them.
 * Touches are mapped back into photo pixels and passed to warp, which moves nearby vertices
 * according to the tool mode. Each stroke first saves a copy of the grid on the undo stack, and
 * changed reports whether undo and redo are available. rest holds the untouched grid, which
 * restore and the eraser return to, and recalcAndDraw applies the current grid to another bitmap.
 */
package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

/** The photo, fitted in the view, drawn through a mesh (in the photo's pixels) that the tools move. */
public class WarpView extends View {
    /**
     * Cells per side; the grid has MESH + 1 = 33 vertices per row and column, which is 33 × 33 × 2
     * = 2178 floats.
     */
    private static final int MESH = 32;

    public interface OnUndoRedoActiveChangesListener {
        void onActiveChange(boolean hasUndo, boolean hasRedo);
    }

    private Bitmap bitmap;
    /**
     * Starts as the same bitmap as bitmap and becomes a separate render only after recalcAndDraw.
     */
    private Bitmap warpBitmap;
    /**
     * The undeformed grid, x then y per vertex, row by row. It is never edited after
     * setWarpBitmap, so the eraser and restore can rely on it.
     */
    private float[] rest = new float[0];
    /**
     * The current grid, edited in place by warp; it shares the empty array until a bitmap is set.
     */
    private float[] verts = rest;
    /**
     * Each entry is a whole grid, and entries are never edited after they are pushed.
     */
    private final Deque<float[]> undoStack = new ArrayDeque<>();
    private final Deque<float[]> redoStack = new ArrayDeque<>();
    private OnUndoRedoActiveChangesListener listener;
    private final Paint gridPaint = new Paint();
    private boolean showGrid;
    /**
     * As warp reads it: 0 is pull, 2 is move, 3 is eraser, and any other value is push.
     */
    private int mode;
    /**
     * The last touch point in photo pixels, used for the move tool's drag delta.
     */
    private float lastX, lastY;

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.WHITE);
    }

    public void setWarpBitmap(Bitmap bitmap) {
        this.bitmap = warpBitmap = bitmap;
        // A null bitmap gives an empty grid, so the loop below never touches it.
        rest = new float[bitmap == null ? 0 : (MESH + 1) * (MESH + 1) * 2];
        for (int i = 0; i < rest.length; i += 2) {
            // Vertex k = i / 2 sits in column k % 33 and row k / 33. On a 200-pixel-wide photo,
            // vertex 34 (column 1, row 1) gets x = 200 × 1 / 32 = 6.25.
            rest[i] = bitmap.getWidth() * (i / 2 % (MESH + 1)) / (float) MESH;
            rest[i + 1] = bitmap.getHeight() * (i / 2 / (MESH + 1)) / (float) MESH;
        }
        // Starts from a copy of the new grid with both histories emptied.
        restore();
    }

    public Bitmap getWarpBitmap() {
        return warpBitmap;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void toggleGrid() {
        showGrid = !showGrid;
        invalidate();
    }

    public void setOnUndoRedoActiveChangesListener(OnUndoRedoActiveChangesListener listener) {
        this.listener = listener;
    }

    public void undo() {
        step(undoStack, redoStack);
    }

    public void redo() {
        step(redoStack, undoStack);
    }

    /**
     * Moves the current array itself onto the other stack and takes the popped one as current,
     * with no copy; warp later edits only the array that is current. An empty source stack does
     * nothing.
     */
    private void step(Deque<float[]> from, Deque<float[]> to) {
        if (!from.isEmpty()) {
            to.push(verts);
            verts = from.pop();
            changed();
        }
    }

    public void restore() {
        // A copy, so warp's in-place edits never reach rest.
        verts = rest.clone();
        undoStack.clear();
        redoStack.clear();
        changed();
    }

    private void changed() {
        if (listener != null) {
            // Reports whether each stack has entries, after every history change, clears included.
            listener.onActiveChange(!undoStack.isEmpty(), !redoStack.isEmpty());
        }
        invalidate();
    }

    /** Renders the warp of target at its own size; getWarpBitmap then returns that render. */
    public void recalcAndDraw(Bitmap target) {
        Bitmap render = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(render);
        // verts are in bitmap's pixels, so the canvas is scaled to the target's size. A
        // 300-pixel-wide bitmap and a 1200-pixel-wide target give a factor of 4.
        canvas.scale(target.getWidth() / (float) bitmap.getWidth(), target.getHeight() / (float) bitmap.getHeight());
        canvas.drawBitmapMesh(target, MESH, MESH, verts, 0, null, 0, null);
        warpBitmap = render;
    }

    public void disposeBitmaps() {
        // Both fields may hold the same bitmap. After this the view draws nothing until a new
        // bitmap is set.
        for (Bitmap b : new Bitmap[]{bitmap, warpBitmap}) {
            if (b != null) {
                b.recycle();
            }
        }
        bitmap = warpBitmap = null;
    }

    private Matrix fitMatrix() {
        Matrix matrix = new Matrix();
        // Scales uniformly to fit inside the view and centres the photo, leaving bands where the
        // aspect ratios differ. It is rebuilt from the current view size on each use.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.concat(fitMatrix());
        canvas.drawBitmapMesh(bitmap, MESH, MESH, verts, 0, null, 0, null);
        // Each vertex draws a line to its right neighbour unless it is in the last column (k % 33
        // == 32), and a line to the vertex one row below while one exists, so every grid edge is
        // drawn once.
        for (int i = 0; showGrid && i < verts.length; i += 2) {
            if (i / 2 % (MESH + 1) < MESH) {
                canvas.drawLine(verts[i], verts[i + 1], verts[i + 2], verts[i + 3], gridPaint);
            }
            int below = i + (MESH + 1) * 2;
            if (below < verts.length) {
                canvas.drawLine(verts[i], verts[i + 1], verts[below], verts[below + 1], gridPaint);
            }
        }
        canvas.restore();
    }

    /** One undo step a stroke; pull, push and eraser act from the first touch. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Mapped through the inverse of the fit, so the touch, the radius and the deltas are all
        // in photo pixels.
        float[] p = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        fitMatrix().invert(inverse);
        inverse.mapPoints(p);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The snapshot is taken before the first edit, so undo returns to the grid before the
            // stroke; a new stroke also drops the redo history.
            undoStack.push(verts.clone());
            redoStack.clear();
            // With a zero delta the move tool's branch adds nothing here.
            warp(p[0], p[1], 0, 0);
            changed();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Pull, push and eraser act again on every move event, even without motion, so their
            // effect grows with the number of events.
            warp(p[0], p[1], p[0] - lastX, p[1] - lastY);
            // Only a redraw here, because the history doesn't change mid-stroke.
            invalidate();
        }
        // Updated for every action, up included.
        lastX = p[0];
        lastY = p[1];
        return true;
    }

    private void warp(float x, float y, float dx, float dy) {
        // A fifth of the shorter side: 40 pixels on a 200 by 200 photo.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 5f;
        for (int i = 0; i < verts.length; i += 2) {
            float vx = verts[i] - x;
            float vy = verts[i + 1] - y;
            // The squared distance as a fraction of the squared radius; vertices at or past the
            // radius are left alone.
            float d2 = (vx * vx + vy * vy) / (radius * radius);
            if (d2 >= 1) {
                continue;
            }
            // The falloff runs from 1 at the touch to 0 at the radius. At 20 of 40 pixels, d2 =
            // 0.25 and w = 0.5625, so pull moves that vertex 20 × 0.25 × 0.5625 ≈ 2.8 pixels.
            float w = (1 - d2) * (1 - d2);
            if (mode == 2) {
                // Move shifts vertices by the drag delta, scaled by the falloff.
                verts[i] += dx * w;
                verts[i + 1] += dy * w;
            } else if (mode == 3) {
                // The eraser moves each vertex part of the way back to rest, and all the way at
                // the touch point, where d2 = 0.
                verts[i] += (rest[i] - verts[i]) * (1 - d2);
                verts[i + 1] += (rest[i + 1] - verts[i + 1]) * (1 - d2);
            } else {
                // Pull moves the vertices away from the finger (the photo enlarges), push toward it.
                float s = (mode == 0 ? 0.25f : -0.25f) * w;
                verts[i] += vx * s;
                verts[i + 1] += vy * s;
            }
        }
    }
}
