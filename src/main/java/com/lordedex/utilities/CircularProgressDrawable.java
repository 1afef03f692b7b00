/*
 * draw paints in layers: the outline and ring circles, the progress arc or wedge, the gradient
 * centre disc, the optional Wi-Fi bars, then the two texts. onBoundsChange must run before draw,
 * since it computes every radius, both ovals and the shader; until then innerRadius is 0 and draw
 * does nothing. Each setter stores its value and calls invalidateSelf so the host redraws. The
 * Builder fixes sizes and colours once, at creation.
 */
package com.lordedex.utilities;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The scan ring: an outlined ring, the arc of the progress, a centre radial gradient, a Wi-Fi bar
 * and two centred texts. ObjectAnimator drives the properties "progress" (float, 0 to 1) and
 * "wifiBar" (int, a count that climbs; its bars light one by one and then start again).
 */
public class CircularProgressDrawable extends Drawable {

	/**
	 * drawArc angles start at three o'clock and sweep clockwise for positive values, so -90 is
	 * twelve o'clock.
	 */
	private static final float	START_ANGLE = -90f;
	private static final float	INDETERMINATE_SWEEP = 90f;
	private static final int	OUTLINE_WIDTH = 2;
	private static final int	WIFI_BAR_COUNT = 4;
	private static final float	SUPP_TEXT_SCALE = 0.75f;

	private final int		ringWidth;
	private final float		innerCircleScale;
	private final int[]		centerGradient;
	private final int		messageSize;

	private final Paint		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint		wifiBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Gathered so setAlpha and setColorFilter reach every paint in one loop.
	 */
	private final Paint[]	paints = {outlinePaint, ringPaint, arcPaint, centerPaint, wifiBarPaint, textPaint};

	private final RectF		ringOval = new RectF();
	private final RectF		wedgeOval = new RectF();
	private float			centerX;
	private float			centerY;
	private float			ringRadius;
	private float			innerRadius;
	/**
	 * Kept separately because draw sets the arc and bar alpha from it on each frame, overriding
	 * the paint's own value.
	 */
	private int				alpha = 255;

	private float			progress = 0f;
	private int				wifiBar = 0;
	private boolean			indeterminate = false;
	private boolean			useRotation = false;
	private boolean			useArc = true;
	private boolean			useAlpha = false;
	private boolean			useWifiBar = false;
	private String			messageText = "";
	private String			suppText = "";

	private CircularProgressDrawable(Builder builder) {
		ringWidth = builder.ringWidth;
		innerCircleScale = builder.innerCircleScale;
		centerGradient = builder.centerGradient;
		messageSize = builder.messageSize;

		outlinePaint.setStyle(Paint.Style.STROKE);
		// Wider than the ring by OUTLINE_WIDTH on each side, so drawn underneath the ring it shows
		// as a thin border.
		outlinePaint.setStrokeWidth(ringWidth + 2 * OUTLINE_WIDTH);
		outlinePaint.setColor(builder.outlineColor);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(ringWidth);
		ringPaint.setColor(builder.ringColor);
		// The arc's style is set on each draw from useArc, not here.
		arcPaint.setStrokeWidth(ringWidth);
		arcPaint.setColor(builder.arcColor);
		wifiBarPaint.setColor(builder.wifiBarColor);
		textPaint.setColor(builder.messageColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		centerX = bounds.exactCenterX();
		centerY = bounds.exactCenterY();
		// Example: 200x300 bounds with ringWidth 20 give 100 - 10 - 2 = 88. The outline's
		// half-width of 12 then reaches exactly to the edge of the bounds.
		ringRadius = Math.min(bounds.width(), bounds.height()) / 2f - ringWidth / 2f - OUTLINE_WIDTH;
		// Continuing the example with scale 0.9: (88 - 10) * 0.9 = 70.2.
		innerRadius = (ringRadius - ringWidth / 2f) * innerCircleScale;
		ringOval.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
		// Reaches the ring's outer edge, so the filled wedge covers the ring: 88 + 10 = 98.
		float wedgeRadius = ringRadius + ringWidth / 2f;
		wedgeOval.set(centerX - wedgeRadius, centerY - wedgeRadius, centerX + wedgeRadius, centerY + wedgeRadius);
		// RadialGradient refuses a radius of 0 or less, which an empty bounds gives.
		if (innerRadius > 0)
			centerPaint.setShader(new RadialGradient(centerX, centerY, innerRadius,
					centerGradient, null, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		// Also skips drawing when the scale is 0 or less, or the bounds are too small for the
		// ring.
		if (innerRadius <= 0)
			return;
		canvas.drawCircle(centerX, centerY, ringRadius, outlinePaint);
		canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);

		// The arc runs clockwise from the top. Indeterminate, it is a fixed quarter turn; with
		// rotation its start turns with the progress; with alpha it fades in with the progress.
		// Without useArc it is a filled wedge of the whole disc, under the centre circle.
		float sweep = indeterminate ? INDETERMINATE_SWEEP : 360f * progress;
		float start = useRotation ? START_ANGLE + 360f * progress : START_ANGLE;
		// Example: alpha 255 and progress 0.4 give (int) 102.
		arcPaint.setAlpha(useAlpha ? (int) (alpha * progress) : alpha);
		arcPaint.setStyle(useArc ? Paint.Style.STROKE : Paint.Style.FILL);
		// With useCenter the wedge closes through the centre; the stroked arc stays open.
		canvas.drawArc(useArc ? ringOval : wedgeOval, start, sweep, !useArc, arcPaint);

		canvas.drawCircle(centerX, centerY, innerRadius, centerPaint);

		if (useWifiBar)
			drawWifiBar(canvas);

		textPaint.setTextSize(messageSize);
		// The baseline sits half a text size below centre, which roughly centres the message. The
		// supplementary text goes two sizes below.
		canvas.drawText(messageText, centerX, centerY + messageSize / 2f, textPaint);
		textPaint.setTextSize(messageSize * SUPP_TEXT_SCALE);
		canvas.drawText(suppText, centerX, centerY + 2 * messageSize, textPaint);
	}

	/**
	 * Bars of rising height above the message; wifiBar counts the lit ones, starting again after
	 * all are lit. Unlit bars are drawn faint.
	 */
	private void drawWifiBar(Canvas canvas) {
		// Example: wifiBar 7 gives 7 % 5 = 2 lit bars. Values 0, 5, 10 and so on light none.
		int lit = wifiBar % (WIFI_BAR_COUNT + 1);
		float barWidth = innerRadius / 10f;
		// Bars and gaps are each one barWidth wide, 2N - 1 widths in all, centred on centerX.
		// Example: innerRadius 70 gives barWidth 7, 49 in all, so left = centerX - 24.5.
		float left = centerX - (2 * WIFI_BAR_COUNT - 1) * barWidth / 2f;
		float bottom = centerY - messageSize;
		for (int i = 0; i < WIFI_BAR_COUNT; i++) {
			// Heights rise from 1.5 to 6 bar widths in equal steps.
			float height = (i + 1) * barWidth * 1.5f;
			wifiBarPaint.setAlpha(i < lit ? alpha : alpha / 4);
			float barLeft = left + 2 * i * barWidth;
			canvas.drawRect(barLeft, bottom - height, barLeft + barWidth, bottom, wifiBarPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		for (Paint paint : paints)
			paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		for (Paint paint : paints)
			paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent whatever the colours are.
		return PixelFormat.TRANSLUCENT;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// Not clamped; draw uses the value as given.
		this.progress = progress;
		invalidateSelf();
	}

	public int getWifiBar() {
		return wifiBar;
	}

	public void setWifiBar(int wifiBar) {
		this.wifiBar = wifiBar;
		invalidateSelf();
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		invalidateSelf();
	}

	public void setUseRotation(boolean useRotation) {
		this.useRotation = useRotation;
		invalidateSelf();
	}

	public void setUseArc(boolean useArc) {
		this.useArc = useArc;
		invalidateSelf();
	}

	public void setUseAlpha(boolean useAlpha) {
		this.useAlpha = useAlpha;
		invalidateSelf();
	}

	public void setUseWifiBar(boolean useWifiBar) {
		this.useWifiBar = useWifiBar;
		invalidateSelf();
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
		invalidateSelf();
	}

	public void setSuppText(String suppText) {
		this.suppText = suppText;
		invalidateSelf();
	}

	public static class Builder {
		private int		ringWidth;
		private float	innerCircleScale;
		private int		outlineColor;
		private int		ringColor;
		private int		arcColor;
		private int[]	centerGradient;
		private int		wifiBarColor;
		private int		messageSize;
		private int		messageColor;

		public Builder setRingWidth(int ringWidth) {
			this.ringWidth = ringWidth;
			return this;
		}

		/** Scale of the centre circle against the ring's inner edge; 1 fills it. */
		public Builder setInnerCircleScale(float innerCircleScale) {
			this.innerCircleScale = innerCircleScale;
			return this;
		}

		public Builder setOutlineColor(int outlineColor) {
			this.outlineColor = outlineColor;
			return this;
		}

		public Builder setRingColor(int ringColor) {
			this.ringColor = ringColor;
			return this;
		}

		public Builder setArcColor(int arcColor) {
			this.arcColor = arcColor;
			return this;
		}

		/** Colours of the centre radial gradient, from the centre out; at least two. */
		public Builder setCenterGradient(int[] centerGradient) {
			this.centerGradient = centerGradient;
			return this;
		}

		public Builder setWifiBarColor(int wifiBarColor) {
			this.wifiBarColor = wifiBarColor;
			return this;
		}

		/** Text size of the message in pixels; the supplementary text is drawn smaller. */
		public Builder setMessageSize(int messageSize) {
			this.messageSize = messageSize;
			return this;
		}

		public Builder setMessageColor(int messageColor) {
			this.messageColor = messageColor;
			return this;
		}

		/**
		 * Set every field first. Unset ones stay 0 or null, and onBoundsChange passes
		 * centerGradient straight to RadialGradient.
		 */
		public CircularProgressDrawable create() {
			return new CircularProgressDrawable(this);
		}
	}
}
