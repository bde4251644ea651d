/*
 * Draws the scanner overlay on top of the camera preview. It dims everything around a fixed square
 * set below the top edge, marks the square's corners, and draws a scan-line bitmap that steps down
 * inside the square on every redraw. All sizes scale with CommonUtil.density, and nothing is drawn
 * until CameraManager reports a framing rect. drawResultBitmap() switches the view to a decoded
 * image shown at that rect, and drawViewfinder() switches back. setIsConnecting(true) hides the
 * scan line while the rest keeps redrawing.
 */
package com.Lenovo.bluetoothforpc.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.scan.camera.CameraManager;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

public final class ViewfinderView extends View {
    /**
     * Eight alpha steps that rise and then fall; onDraw advances one index per frame and wraps
     * back to 0.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    /**
     * Delay in milliseconds for the redraw of the framing rect that is requested at the end of
     * each animated frame.
     */
    private static final long ANIMATION_DELAY = 100L;
    private static final int OPAQUE = 0xFF;

    private final Paint paint;
    private Paint cornerPaint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int resultColor;
    private final int frameColor;
    private final int laserColor;

    private Bitmap qrScanBipmap;
    private int scannerAlpha;
    /**
     * Points added through addPossibleResultPoint(); onDraw moves them to lastPossibleResultPoints
     * and starts a fresh set on each frame.
     */
    private Collection<ResultPoint> possibleResultPoints;
    private Collection<ResultPoint> lastPossibleResultPoints;
    private Context mContext;

    /**
     * Pixel offset of the scan line below the square's top edge; it grows by 10 per frame and
     * resets to 0 near the bottom.
     */
    private int scanLineHeightFilter = 0;// スキャンラインオフセット

    private boolean mIsConnecting = false;// 接続

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint();
        cornerPaint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);// 外枠色
        resultColor = resources.getColor(R.color.result_view);// 外枠
        frameColor = resources.getColor(R.color.viewfinder_frame);// 四角いコーナーの色
        laserColor = resources.getColor(R.color.viewfinder_laser);// 四角い線の色
        scannerAlpha = 0;
        possibleResultPoints = new HashSet<ResultPoint>(5);

        qrScanBipmap = BitmapFactory.decodeResource(getResources(), R.drawable.qrscan_scanray);

        paintScan = new Paint();
        paintScan.setColor(Color.parseColor("#fff57d00"));
    }

    private Paint paintScan;

    @Override
    public void onDraw(Canvas canvas) {
        // Without a framing rect from the camera nothing is drawn, not even the mask.
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Publishes the canvas height through a shared static field for use by other code.
        CommonUtil.findViewHeight = height;
        // 画面上外枠
        // px
        float sacnRectTopSpace = 104 * CommonUtil.density;
        // Example: at density 2 the square starts 208 px from the top and is 360 px wide, and its
        // corner marks are 26 px long and 6 px thick.
        float sacnRectWidth = 180 * CommonUtil.density;
        float sacnRectLineLeng = 13 * CommonUtil.density;
        float sacnRectLineWidth = 3 * CommonUtil.density;
        // The mask uses resultColor while a decoded image is shown and maskColor otherwise.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);// 外枠

        cornerPaint.setColor(Color.parseColor("#f57d00"));

        // 外枠背景色
        canvas.drawRect(0, 0, width, sacnRectTopSpace, paint);
        // Four bands cover everything outside the square. On a 1080 px wide canvas at density 2
        // they are the top 208 px, x 0..360 and x 720..1080 beside the square, and everything
        // below y 568.
        canvas.drawRect(0, sacnRectTopSpace, (width - sacnRectWidth) / 2, sacnRectTopSpace + sacnRectWidth, paint);
        canvas.drawRect((width - sacnRectWidth) / 2 + sacnRectWidth, sacnRectTopSpace, width, sacnRectTopSpace
                + sacnRectWidth, paint);
        canvas.drawRect(0, sacnRectTopSpace + sacnRectWidth, width, height, paint);

        if (resultBitmap != null) {

            // バーコード描画
            paint.setAlpha(OPAQUE);
            // The paint's alpha was forced opaque just before this, so the mask color's alpha does
            // not fade the image.
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {

            paint.setColor(frameColor);

            // 四角いコーナーの線
            // 左の上の角
            canvas.drawRect((width - sacnRectWidth) / 2 - sacnRectLineWidth, sacnRectTopSpace, (width - sacnRectWidth)
                    / 2, sacnRectTopSpace + sacnRectLineLeng, cornerPaint);
            // Each corner mark is two bars just outside the square; at the top left in the example
            // they span x 354..360, y 208..234 and x 354..386, y 202..208.
            canvas.drawRect((width - sacnRectWidth) / 2 - sacnRectLineWidth, sacnRectTopSpace - sacnRectLineWidth,
                    (width - sacnRectWidth) / 2 + sacnRectLineLeng, sacnRectTopSpace, cornerPaint);

            // 右の上の角
            canvas.drawRect((width - sacnRectWidth) / 2 + sacnRectWidth, sacnRectTopSpace, (width - sacnRectWidth) / 2
                    + sacnRectWidth + sacnRectLineWidth, sacnRectTopSpace + sacnRectLineLeng, cornerPaint);
            canvas.drawRect((width - sacnRectWidth) / 2 + sacnRectWidth - sacnRectLineLeng, sacnRectTopSpace
                    - sacnRectLineWidth, (width - sacnRectWidth) / 2 + sacnRectWidth + sacnRectLineWidth,
                    sacnRectTopSpace, cornerPaint);

            // 左の下の角
            canvas.drawRect((width - sacnRectWidth) / 2 - sacnRectLineWidth, sacnRectTopSpace + sacnRectWidth
                    - sacnRectLineLeng, (width - sacnRectWidth) / 2, sacnRectTopSpace + sacnRectWidth, cornerPaint);
            canvas.drawRect((width - sacnRectWidth) / 2 - sacnRectLineWidth, sacnRectTopSpace + sacnRectWidth,
                    (width - sacnRectWidth) / 2 + sacnRectLineLeng, sacnRectTopSpace + sacnRectWidth + sacnRectLineWidth,
                    cornerPaint);

            // 右の下の角
            canvas.drawRect((width - sacnRectWidth) / 2 + sacnRectWidth, sacnRectTopSpace + sacnRectWidth
                    - sacnRectLineLeng, (width - sacnRectWidth) / 2 + sacnRectWidth + sacnRectLineWidth, sacnRectTopSpace
                    + sacnRectWidth, cornerPaint);
            canvas.drawRect((width - sacnRectWidth) / 2 + sacnRectWidth - sacnRectLineLeng, sacnRectTopSpace
                    + sacnRectWidth,
                    (width - sacnRectWidth) / 2 + sacnRectWidth + sacnRectLineWidth, sacnRectTopSpace + sacnRectWidth
                            + sacnRectLineWidth, cornerPaint);

            // Each frame's candidate points replace the last frame's, so they do not pile up.
            lastPossibleResultPoints = possibleResultPoints;
            possibleResultPoints = new HashSet<ResultPoint>(5);

            // レーザー
            paint.setColor(laserColor);
            paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);

            // The index runs 0 to 7 and wraps back to 0.
            scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;

            if (!mIsConnecting) {
                // 画像描画
                // 矩形の設定
                Rect src = new Rect();
                // The scan bitmap is stretched into a band as wide as the square and 70 px plus
                // the line thickness tall, shifted down by scanLineHeightFilter; in the example it
                // spans x 360..720, y 208..284 at offset 0.
                src.set((int) (width - sacnRectWidth) / 2, (int) sacnRectTopSpace + scanLineHeightFilter,
                        (int) (width + sacnRectWidth) / 2, (int) (sacnRectTopSpace + sacnRectLineWidth + 70)
                                + scanLineHeightFilter);
                // 描画
                canvas.drawBitmap(qrScanBipmap, null, src, paintScan);
            }

            // Schedules a redraw of only the framing rect after ANIMATION_DELAY, so the animation
            // keeps going without outside calls.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);

            // scanLine移動の位置制御
            if (scanLineHeightFilter < sacnRectWidth - sacnRectLineWidth - 70) {
                // In the example the limit is 360 - 6 - 70 = 284, so the offset runs 0, 10, … 280,
                // 290 and then returns to 0.
                scanLineHeightFilter += 10;

            } else {
                scanLineHeightFilter = 0;
            }

            // Blocks the drawing thread for 50 ms and then asks for a full redraw, so the next
            // animation step follows shortly after.
            SystemClock.sleep(50);
            invalidate();

        }
    }

    /**
     * Clears any result image so the next draw shows the animated viewfinder again.
     */
    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    /**
     * Shows the given image at the framing rect's top-left corner; while it is set, onDraw
     * schedules no further animation frames.
     */
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    /**
     * Adds a point to the set that onDraw replaces on each viewfinder frame.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }

    /**
     * While true, onDraw skips the scan-line bitmap but keeps drawing the mask and corners.
     */
    public void setIsConnecting(boolean isConnection) {
        mIsConnecting = isConnection;
    }

}
