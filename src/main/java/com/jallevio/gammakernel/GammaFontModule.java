/*
 * Draws one character at a time in white, anti-aliased, onto a shared 48x48 black bitmap, then
 * copies its ARGB pixels into this instance's buffer. Call SetTextSize first, because it sets the
 * baseline that LoadChar draws at; before that the baseline is y 0 and most of a glyph falls above
 * the bitmap. The bitmap and canvas are static, so every instance draws on the same surface and
 * each LoadChar replaces whatever was drawn there before.
 */
package com.jallevio.gammakernel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/*
	Renders single glyphs into a shared bitmap and exposes their pixels.
*/

public class GammaFontModule
{
	public static int MAX_FONT_SIZE = 48;
	/**
	 * Glyphs larger than this square are clipped, since both drawing and readback use this size.
	 */
	public static Bitmap g_bitmap = Bitmap.createBitmap( MAX_FONT_SIZE,MAX_FONT_SIZE, Bitmap.Config.ARGB_8888);
	public static Canvas g_canvas = new Canvas(g_bitmap);
	
	//Pixels of the last glyph rendered by LoadChar.
	private int[] m_buffer;   
 	private Typeface m_typeface;
	private Paint    m_paint;   
	private int      m_yOffset; 
	private float    m_yDrawPos;
	private char[]   m_textBuffer;  //Single-character text passed to drawText/measureText
	public static GammaFontModule CreateFont()
	{
		return new GammaFontModule();
	}
	
	public int[] GetBuffer()
	{
		return m_buffer;
	}

	public GammaFontModule()
	{
		  m_typeface = Typeface.DEFAULT;
		  m_buffer   = new int[MAX_FONT_SIZE*MAX_FONT_SIZE];
		  
		  //init drawing.
          m_paint = new Paint();
          m_paint.setColor(0xFFFFFFFF);
          m_paint.setTypeface(m_typeface);
          m_paint.setAntiAlias(true);
          m_paint.setFilterBitmap(true);
          
          m_textBuffer = new char[1];
          m_yOffset = 0;
          m_yDrawPos = 0;
	}
	
	public int SetTextSize(int FontSize)
	{	
		m_paint.setTextSize(FontSize);
		Paint.FontMetrics fm = m_paint.getFontMetrics();
		// Ascent is negative, so -ascent is the height above the baseline; for size 20 with ascent
		// -22 and descent 6 this gives 3+22-20 = 5, and any negative result is clamped to 0.
		m_yOffset    = (int) java.lang.Math.max((fm.descent)/2.0F - fm.ascent - FontSize, 0.0);
		// The baseline sits at -ascent, so the tallest glyph parts touch row 0.
		m_yDrawPos = -fm.ascent;
		return m_yOffset;
	}
	
	public int LoadChar(int ScalarValue)                                                     
	{
		// Clearing to opaque black keeps the previous glyph from showing through.
		g_canvas.drawColor(0xFF000000);
		m_textBuffer[0] = (char)ScalarValue;
		g_canvas.drawText(m_textBuffer, 0, 1, 0, m_yDrawPos, m_paint);
		g_bitmap.getPixels(m_buffer, 0, GammaFontModule.MAX_FONT_SIZE, 0, 0, GammaFontModule.MAX_FONT_SIZE, GammaFontModule.MAX_FONT_SIZE);	
		// The returned advance width is truncated to whole pixels.
		return (int)m_paint.measureText(m_textBuffer, 0, 1);	
	}
}
