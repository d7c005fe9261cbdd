package ro.dorneza.nelucampean.minutebeeper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ProgressCircle that the user drags round to set a value from 1 to MAX. Every change, from the
 * user or from setProgress, is reported to the listener.
 */
public class SeekCircle extends ProgressCircle {

	public interface OnSeekCircleChangeListener {
		void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekCircle seekCircle);

		void onStopTrackingTouch(SeekCircle seekCircle);
	}

	private OnSeekCircleChangeListener listener;

	public SeekCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekCircleChangeListener(OnSeekCircleChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	private void setProgress(int progress, boolean fromUser) {
		super.setProgress(progress);
		if (listener != null) {
			listener.onProgressChanged(this, progress, fromUser);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && listener != null) {
			listener.onStartTrackingTouch(this);
		}
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Clockwise angle from the top, 0 to 2 pi, turned into 1..MAX.
			double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
			if (angle < 0) {
				angle += 2 * Math.PI;
			}
			int value = Math.max(1, (int) Math.ceil(angle / (2 * Math.PI) * MAX));
			if (value != getProgress()) {
				setProgress(value, true);
			}
		}
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
			listener.onStopTrackingTouch(this);
		}
		return true;
	}
}
