/*
 * Records a hand-drawn signature. Touch events extend mPath with the current stroke, which onDraw
 * paints over the bitmap. When the finger lifts, the stroke is drawn into the bitmap through
 * mCanvas and the path is reset. Each nonzero size change replaces the bitmap with a blank white
 * one, so clear() and a finished stroke need onSizeChanged to have run first. mEmpty tells a
 * caller whether anything was drawn since the last clear.
 */
package eu.lanmetix.dta.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Takes a signature: each touch stroke is drawn in black into a white bitmap of the view's size,
 * which CaptureSignatureActivity saves.
 */
public class SignatureView extends View {

    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The stroke being drawn; it is copied into the bitmap when the finger is lifted.
     */
    private final Path mPath = new Path();
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private boolean mEmpty = true;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The width is given in dp and scaled to pixels: at a density of 2 the stroke is 6 px
        // wide.
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * A new size starts a new, blank signature.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws for a zero width or height, so a zero size keeps the previous
        // bitmap.
        if (w > 0 && h > 0) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last event are added first, so a fast stroke follows
                // the finger instead of cutting straight across.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mPath.lineTo(x, y);
                mEmpty = false;
                break;
            case MotionEvent.ACTION_UP:
                // A tap without moving leaves a dot
                mPath.lineTo(x, y);
                // Once the stroke is in the bitmap, resetting the path keeps onDraw from painting
                // it a second time.
                mCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                mEmpty = false;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public void clear() {
        mPath.reset();
        mBitmap.eraseColor(Color.WHITE);
        mEmpty = true;
        invalidate();
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
