/*
 * Declares the fingerprint calls that ZAZ_api forwards to whichever backend its constructor picks:
 * version queries, set-up and shutdown, image capture, quality, display, template creation,
 * matching, and a stored-template set with search, save, delete and empty.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

public abstract interface FingerprintDevice
{
  public abstract String ZAZ_Version();

  public abstract String getLibVersion();

  public abstract boolean Init_Fp();

  public abstract boolean UnInit_Fp();

  public abstract boolean IsFingerPress();

  /**
   * width and height are one-element output arrays filled with the image size.
   */
  public abstract int UpFpimage(byte[] image, int[] width, int[] height);

  public abstract int ImageQuality(byte[] image,
		
		  int[] width, int[] height);

  public abstract void showimg(byte[] image,
		  int[] width, int[] height,
			Bitmap[] bitmap);

  /**
   * Takes the image size as plain ints, whereas UpFpimage and ImageQuality take one-element
   * arrays.
   */
  public abstract int CreateTemplate(byte[] pFingerImg,
			int imgWidth, int imgHeight, byte[] template);

  public abstract int Match(byte[] template1,
			byte[] template2, int[] score);

  public abstract int ImgMatch(byte[] image,
			byte[] fpdata, int[] score);

  /**
   * ZAZ_api.Search reaches this and drops its two Object arguments.
   */
  public abstract int searchFinger(byte[] dataBuffer,
			int[] id, int[] score);

  public abstract int GetFBdata(byte[] indexBuffer,
			int[] capacity, int[] templateCount, int[] freeId);

  
  /**
   * ZAZ_api.SaveFP reaches this and drops its third argument.
   */
  public abstract int saveTemplate(byte[] template1,
			 byte[] template2,
			int[] templateCount, int[] id);

  public abstract int DelFp(int id);

  public abstract int EmptyFp();

  public abstract String ReadParameters();
}
