package com.talvedor.eyecare.ui.viewComponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Draws progress out of a total as an arc on a grey ring. */
public class CircleProgressBar extends View {

	private int totalProgress = 100, progress;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setTotalProgress(int totalProgress) {
		this.totalProgress = totalProgress;
		postInvalidate();
	}

	/** Safe from any thread: the redraw is posted to the view's own thread. */
	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		paint.setStrokeWidth(stroke);
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(0xFFE0E0E0);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(0xFF1E88E5);
		canvas.drawArc(oval, -90, 360f * Math.min(progress, totalProgress) / totalProgress, false, paint);
	}
}
