/*
 * Renders a string into a tightly sized, transparent ARGB_8888 bitmap. drawText draws one
 * left-aligned run in a bitmap that matches its ink bounds at fontSize. It also fills the caller's
 * array with the bounds the text would have one SIZE_STEP smaller and one larger. drawText2 splits
 * the text on newlines and centres each line horizontally in a bitmap as wide as the widest line.
 * Both return a 1x1 transparent bitmap when there is nothing to draw.
 */
package com.caltefen.photoeditor.notes;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

class Text2Bitmap
{
	/**
	 * Indexes into the surroundBounds array filled by drawText, so that array must hold at least
	 * two slots.
	 */
	public static final int PREV_SIZE = 0;
	public static final int NEXT_SIZE = 1;
	/**
	 * Point difference between the drawn size and each of the two neighbouring measured sizes.
	 */
	public static final int SIZE_STEP = 5;

	public static Bitmap drawText(String inputStr, int color, Typeface font, float fontSize, Rect[] surroundBounds)
	{
		Bitmap curBitmap;

		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG |Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setTextAlign(Align.LEFT);
		paint.setTypeface(font);
		
		
		paint.setStrokeWidth(0.0f);
		paint.setTextScaleX(1.0f);

		// Sizes above 20 measure at fontSize minus SIZE_STEP, so 40 measures at 35; sizes of 20 or
		// less measure at 20.
		if(fontSize > 20)
			paint.setTextSize(fontSize - SIZE_STEP);
		else
			paint.setTextSize(20);
		
		// Both slots get fresh rectangles even for an empty string, so in that case callers
		// receive empty, non-null bounds.
		surroundBounds[PREV_SIZE] = new Rect(); 
		surroundBounds[NEXT_SIZE] = new Rect();
		
		if(inputStr.length() != 0)
		{
			paint.getTextBounds(inputStr, 0, inputStr.length(), surroundBounds[PREV_SIZE]);
			paint.setTextSize(fontSize + SIZE_STEP);
			paint.getTextBounds(inputStr, 0, inputStr.length(), surroundBounds[NEXT_SIZE]);

			// Restores the requested size, because the measuring step above left the paint at
			// fontSize plus SIZE_STEP.
			paint.setTextSize(fontSize);

			Rect out = new Rect();
			paint.getTextBounds(inputStr, 0, inputStr.length(), out);
			// Spaces alone measure empty, and createBitmap rejects a zero width or height.
			curBitmap = Bitmap.createBitmap(Math.max(out.width(), 1), Math.max(out.height(), 1), Config.ARGB_8888);
			Canvas canvas = new Canvas(curBitmap);
			curBitmap.eraseColor(Color.TRANSPARENT);
			// x = -left puts the leftmost ink on the first column. Baseline y = height - bottom puts
			// the lowest ink on the last row. For example, bounds top -30 and bottom 8 give height
			// 38 and baseline 30.
			canvas.drawText(inputStr, -out.left, out.height()- out.bottom, paint);
		}
		else
		{
			curBitmap = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
			curBitmap.eraseColor(Color.TRANSPARENT);
		}
		
		return curBitmap;		
	}
	
	public static Bitmap drawText2(String inputStr, int color, Typeface font, float fontSize)
	{
		Bitmap curBitmap;
		if(inputStr.length() == 0)
		{
			curBitmap = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
			curBitmap.eraseColor(Color.TRANSPARENT);
			return curBitmap;
		}

		// leading and trailing spaces are padded so that they count when measuring
		char spaceChar[] = new char[1];
		StringBuilder inputStrBuilder = new StringBuilder(inputStr);
		
		// Reading the first character needs a non-empty string, which the early return above
		// guarantees.
		inputStrBuilder.getChars(0, 1, spaceChar, 0);
		if(spaceChar[0] == ' ')
			inputStrBuilder.insert(0, '!');
		
		inputStrBuilder.getChars(inputStrBuilder.length() - 1, inputStrBuilder.length(), spaceChar, 0);
		if(spaceChar[0] == ' ')
			inputStrBuilder.append('!');
			
		// metricStr is used only for measuring; drawing below uses the unpadded inputStr, so the
		// '!' characters are never drawn.
		String metricStr = inputStrBuilder.toString();
		
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG |Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		paint.setAntiAlias(true);
		// With CENTER alignment the x passed to drawText is the middle of each line, so
		// maxTextWidth/2 centres every line in the bitmap.
		paint.setTextAlign(Align.CENTER);
		paint.setTypeface(font);
		
		
		paint.setStrokeWidth(0.0f);
		paint.setTextScaleX(1.0f);
		paint.setTextSize(fontSize);
		
		Rect out = new Rect();
		
		int maxTextWidth = 0;
		int maxTextHeight = 0;
		
		String[] strings = metricStr.split("\n");
		if(strings.length > 1)
		{
			for(int i=0; i<strings.length;i++){
				paint.getTextBounds(strings[i], 0, strings[i].length(), out);
				if(out.width() > maxTextWidth)
					maxTextWidth = out.width();
			}
			
			// A sample with tall capitals and descenders gives every line the same height,
			// whatever letters it holds. Three lines with a sample height of 30 give a bitmap 90
			// high.
			String testStr = "QjqTty";
			paint.getTextBounds(testStr, 0, testStr.length(), out);
			maxTextHeight = strings.length * out.height();
		}
		else
		{
			paint.getTextBounds(metricStr, 0, metricStr.length(), out);
			maxTextWidth = out.width();
			maxTextHeight = out.height();
		}

		if(maxTextWidth == 0 || maxTextHeight == 0)
		{
			curBitmap = Bitmap.createBitmap(1, 1, Config.ARGB_8888);
			curBitmap.eraseColor(Color.TRANSPARENT);
			return curBitmap;
		}
			
		
			
		curBitmap = Bitmap.createBitmap(maxTextWidth, maxTextHeight, Config.ARGB_8888);
		curBitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(curBitmap);
		
		// At this point out still holds the last measured bounds: the sample string when there are
		// several lines, the whole text when there is one.
		strings = inputStr.split("\n");
		float dy = 0;
		for(int i=0; i<strings.length;i++){
			// Each baseline is placed as in drawText, then moved down by dy. With two lines,
			// out.height() 40 and maxTextHeight 80, dy steps by 40, so the baselines sit at 40 -
			// bottom and 80 - bottom.
			canvas.drawText(strings[i], (float)maxTextWidth/2, out.height()- out.bottom + dy, paint);
			dy += maxTextHeight/strings.length;
		}
		
		return curBitmap;
	}
}
