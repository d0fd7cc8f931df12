package com.garvarel.interfacelib;

import android.graphics.Bitmap;

/**
 * Device-neutral fingerprint operations; ZAZ_api chooses one implementation by type code and
 * passes its array arguments on as output holders.
 */
public abstract interface FingerprintDevice
{
  public abstract String ZAZ_Version();

  public abstract String getLibVersion();

  public abstract boolean Init_Fp();

  public abstract boolean UnInit_Fp();

  public abstract boolean IsFingerPress();

  /**
   * height and width are one-element output arrays filled with the image size.
   */
  public abstract int UpFpimage(byte[] image_buffer, int[] height, int[] width);

  public abstract int ImageQuality(byte[] paramArrayOfByte1,
		
		  int[] paramArrayOfInt1, int[] paramArrayOfInt2);

  public abstract void showimg(byte[] paramArrayOfByte,
		  int[] paramArrayOfInt1, int[] paramArrayOfInt2,
			Bitmap[] paramArrayOfBitmap);

  public abstract int CreateTemplate(byte[] pFingerImg,
			int imgWidth, int imgHeight, byte[] template);

  public abstract int Match(byte[] paramArrayOfByte1,
			byte[] paramArrayOfByte2, int[] paramArrayOfInt);

  public abstract int ImgMatch(byte[] paramArrayOfByte1,
			byte[] paramArrayOfByte2, int[] paramArrayOfInt);

  /**
   * id and score are one-element outputs holding the matched entry and its score.
   */
  public abstract int searchFinger(byte[] dataBuffer,
			int[] id, int[] score);

  public abstract int GetFBdata(byte[] image_buffer,
			int[] height, int[] width, int[] dataSize);

  
  public abstract int saveTemplate(byte[] paramArrayOfByte,
			 byte[] template,
			int[] paramArrayOfInt2, int[] paramArrayOfInt3);

  public abstract int DelFp(int id);

  public abstract int EmptyFp();

  public abstract String ReadParameters();
}
