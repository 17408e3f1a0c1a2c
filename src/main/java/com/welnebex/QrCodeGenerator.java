/*
 * Turns a string into a square bitmap. The constructor keeps the data, the size and the
 * BarcodeFormat named by format, and generateBitmap encodes the data and paints the result.
 */
package com.welnebex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes data as a barcode image through zxing's writer. Data of type "TEXT_TYPE" is encoded as
 * it is.
 */
class QrCodeGenerator
{
	private String data;
	private BarcodeFormat format;
	private int dimension;

	QrCodeGenerator( String data, Bundle bundle, String type, String format, int dimension )
	{
		this.data = data;
		// valueOf needs an exact constant name such as "QR_CODE"; any other name throws
		// IllegalArgumentException here, before any encoding.
		this.format = BarcodeFormat.valueOf( format );
		this.dimension = dimension;
	}

	/**
	 * Dark modules on light, dimension x dimension pixels.
	 */
	Bitmap generateBitmap() throws WriterException
	{
		BitMatrix matrix = new MultiFormatWriter().encode( data, format, dimension, dimension );
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// One int per module, row by row: module (x, y) goes to index y * width + x, so with width
		// 200 the module (3, 1) lands at 203.
		int[] pixels = new int[ width * height ];
		for ( int y = 0; y < height; y++ )
			for ( int x = 0; x < width; x++ )
				pixels[ y * width + x ] = matrix.get( x, y ) ? Color.BLACK : Color.WHITE;

		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		bitmap.setPixels( pixels, 0, width, 0, 0, width, height );
		return bitmap;
	}
}
