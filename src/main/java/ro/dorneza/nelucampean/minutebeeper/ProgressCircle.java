/*
 * Draws a light gray ring with a blue arc over it whose sweep is progress out of MAX, starting at
 * twelve o'clock. setProgress stores the value and asks for a redraw. onDraw rebuilds the oval
 * from the current size each time.
 */
package ro.dorneza.nelucampean.minutebeeper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that draws its progress, out of MAX, as an arc clockwise from the top.
 */
public class ProgressCircle extends View {
	public static final int MAX = 60;

	private int progress;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public ProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		float width = 12 * getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(width);
		ringPaint.setColor(Color.LTGRAY);
		// Copies style, stroke width and anti-aliasing from ringPaint, so it must come after the
		// lines above; only the colour then differs.
		arcPaint.set(ringPaint);
		arcPaint.setColor(Color.rgb(25, 118, 210));
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = ringPaint.getStrokeWidth() / 2;
		oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawOval(oval, ringPaint);
		// -90 degrees is the top; at progress 15 the sweep is 360*15/60 = 90, ending at three
		// o'clock.
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, arcPaint);
	}
}
