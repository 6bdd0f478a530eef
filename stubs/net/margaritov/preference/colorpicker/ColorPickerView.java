// Replacement for the margaritov colour picker view: a saturation/value square, a hue bar and an
// optional alpha bar, each picked by touch.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

	private static final int SQUARE = 0, HUE = 1, ALPHA = 2;

	private float m_hue = 0, m_sat = 0, m_val = 1;
	private int m_alpha = 0xff;
	private boolean m_alphaVisible = false;
	private int m_panel = -1;

	private final float m_bar, m_gap;
	private final RectF m_square = new RectF(), m_hueBar = new RectF(), m_alphaBar = new RectF();
	private final Paint m_paint = new Paint();
	private final Paint m_marker = new Paint();

	/**
	 * Only the code constructor: the library also takes an AttributeSet, so this view cannot be
	 * inflated from layout XML.
	 */
	public ColorPickerView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		m_bar = 30 * density;
		m_gap = 10 * density;
		m_marker.setStyle(Paint.Style.STROKE);
		m_marker.setStrokeWidth(2 * density);
	}

	public void setAlphaSliderVisible(boolean visible) {
		m_alphaVisible = visible;
		requestLayout();
		invalidate();
	}

	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		m_hue = hsv[0];
		m_sat = hsv[1];
		m_val = hsv[2];
		m_alpha = Color.alpha(color);
		invalidate();
	}

	/**
	 * Touch changes are not reported to any listener, where the library calls its
	 * OnColorChangedListener; the colour is read only through getColor.
	 */
	public int getColor() {
		return Color.HSVToColor(m_alpha, new float[] { m_hue, m_sat, m_val });
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The square takes what the hue bar leaves of the width
		float side = width - m_gap * 3 - m_bar;
		int height = (int) (side + m_gap * 2 + (m_alphaVisible ? m_bar + m_gap : 0));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float side = w - m_gap * 3 - m_bar;
		m_square.set(m_gap, m_gap, m_gap + side, m_gap + side);
		m_hueBar.set(m_square.right + m_gap, m_gap, m_square.right + m_gap + m_bar, m_square.bottom);
		m_alphaBar.set(m_gap, m_square.bottom + m_gap, m_hueBar.right, m_square.bottom + m_gap + m_bar);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int pure = Color.HSVToColor(new float[] { m_hue, 1, 1 });
		m_paint.setShader(new LinearGradient(m_square.left, 0, m_square.right, 0, Color.WHITE, pure,
				Shader.TileMode.CLAMP));
		canvas.drawRect(m_square, m_paint);
		m_paint.setShader(new LinearGradient(0, m_square.top, 0, m_square.bottom, 0, Color.BLACK,
				Shader.TileMode.CLAMP));
		canvas.drawRect(m_square, m_paint);
		canvas.drawCircle(m_square.left + m_sat * m_square.width(),
				m_square.top + (1 - m_val) * m_square.height(), m_gap / 2, m_marker);

		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++)
			hues[i] = Color.HSVToColor(new float[] { 360 - i * 60, 1, 1 });
		m_paint.setShader(new LinearGradient(0, m_hueBar.top, 0, m_hueBar.bottom, hues, null,
				Shader.TileMode.CLAMP));
		canvas.drawRect(m_hueBar, m_paint);
		float y = m_hueBar.top + (1 - m_hue / 360) * m_hueBar.height();
		canvas.drawRect(m_hueBar.left, y - 2, m_hueBar.right, y + 2, m_marker);

		if (m_alphaVisible) {
			int color = getColor();
			m_paint.setShader(new LinearGradient(m_alphaBar.left, 0, m_alphaBar.right, 0,
					color | 0xff000000, color & 0x00ffffff, Shader.TileMode.CLAMP));
			canvas.drawRect(m_alphaBar, m_paint);
			float x = m_alphaBar.left + (1 - m_alpha / 255f) * m_alphaBar.width();
			canvas.drawRect(x - 2, m_alphaBar.top, x + 2, m_alphaBar.bottom, m_marker);
		}
	}

	/**
	 * Only touch moves the pickers; the library also moves them by trackball.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The panel touched first takes the whole gesture
			if (m_square.contains(x, y))
				m_panel = SQUARE;
			else if (m_hueBar.contains(x, y))
				m_panel = HUE;
			else if (m_alphaVisible && m_alphaBar.contains(x, y))
				m_panel = ALPHA;
			else
				m_panel = -1;
		}
		switch (m_panel) {
		case SQUARE:
			m_sat = clamp((x - m_square.left) / m_square.width());
			m_val = 1 - clamp((y - m_square.top) / m_square.height());
			break;
		case HUE:
			m_hue = 360 * (1 - clamp((y - m_hueBar.top) / m_hueBar.height()));
			break;
		case ALPHA:
			m_alpha = Math.round(255 * (1 - clamp((x - m_alphaBar.left) / m_alphaBar.width())));
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	private static float clamp(float f) {
		return Math.max(0, Math.min(1, f));
	}
}
