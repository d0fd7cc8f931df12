/*
 * Runs one ID-card OCR pass on an image file path, following the same engine sequence as the
 * bitmap variant. The steps are startup with the licence, head-image output, the TIDCARD2 engine
 * only, loading, recognition, reading the name and head image, then TR_ClearUP. The result is only
 * printed, never returned.
 */
package com.tellafen.identity.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;

// 该Demo实现识别图片

public class OCRFORPATH {

	/**
	 * Declared with a void return, so this is an ordinary method sharing the class name, not a
	 * constructor; it must be called on an instance.
	 */
	public void OCRFORPATH(String imgPath,String licence) {

		TRECAPIImpl mTrAPI = new TRECAPIImpl();
		
		// 初始化SDK
		TStatus status = TStatus.TR_FAIL;

		status = mTrAPI.TR_StartUP(null, licence);
		// Only a timeout stops the call at startup; other statuses continue.
		if (status == TStatus.TR_TIME_OUT) {
			System.out.print("");
			return ;
		}
		
		/**
		 * 设置识别模块 取头像功能
		 */
		mTrAPI.TR_SetParam(TParam.T_SET_HEADIMG, 1);
		/**
		 * 调用 TR_SetSupportEngine(),设置只支持身份证识别引擎
		 */
		status = mTrAPI.TR_SetSupportEngine(TengineID.TIDCARD2);
		if (status != TStatus.TR_OK) {
			System.out.print("");
			return ;
		}
		/**
		 * 使用图片路径装载图片
		 */
		status = mTrAPI.TR_LoadImage(imgPath);
		// A path the engine cannot load clears the started engine before returning.
		if (status != TStatus.TR_OK) {
			System.out.print("");
			mTrAPI.TR_ClearUP();
			return ;
		}
		/**
		 * 调用TR_RECOCR 进行识别
		 */
		status = mTrAPI.TR_RECOCR();
		/**
		 * 释放图片资源
		 */
		mTrAPI.TR_FreeImage();
		status = TStatus.TR_FAIL;
		/**
		 * 获得 OCR识别字符串信息
		 */
		String mOcrValue = mTrAPI.TR_GetOCRStringBuf();

		/**
		 * 姓名
		 */
		mOcrValue = mTrAPI.TR_GetOCRFieldStringBuf(TFieldID.NAME);
		// The whole OCR string fetched just above is replaced by the NAME field, so only the name
		// is printed.
		System.out.print("name ----\n"+mOcrValue+"\n");


		byte[] mHeadImg = mTrAPI.TR_GetHeadImgBuf();
		int nHeadImgSz = mTrAPI.TR_GetHeadImgBufSize();
		// A positive size and a non-empty buffer are both required, and the decode reads only the
		// reported size.
		if (nHeadImgSz > 0 && mHeadImg != null && mHeadImg.length > 0) {
			Bitmap mHeadBmp = BitmapFactory.decodeByteArray(mHeadImg, 0,
					nHeadImgSz);
		}
		/**
		 * 释放引擎占用的内存资源
		 */
		mTrAPI.TR_ClearUP();
	}

}
