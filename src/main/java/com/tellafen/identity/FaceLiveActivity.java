/*
 * Runs a face liveness check on the live camera preview. A background thread started in onResume
 * snapshots each NV21 frame, runs the face tracker on it, draws the detected boxes on a
 * transparent overlay surface and passes the tracker's JSON to aLiveFace. aLiveFace moves a step
 * counter through mouth-open, nod and head-raise prompts, each with on-screen text and a voice
 * clip. The head-raise check only captures after a delayed handler message sets allowFace. A
 * capture either shows a timeout dialog or goes to nextStep, which sends a Base64 JPEG with either
 * the incoming card data or the interface app credentials to the next activity.
 */
package com.tellafen.identity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.util.FaceRect;
import com.tellafen.identity.util.FaceUtil;
import com.tellafen.identity.util.ParseResult;
import com.iflytek.cloud.FaceDetector;
import com.iflytek.cloud.util.Accelerometer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceLiveActivity extends BaseActivity{

	private static final String TAG = FaceLiveActivity.class.getSimpleName();
	private Camera mCamera;
	// front camera by default
	private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

	// camera preview surface
	private SurfaceView mPreviewSurface;
	// surface the face rectangles are drawn on
	private SurfaceView mFaceSurface;

	private Toast mToast;
	// time of the last touch down, used for tap-to-focus
	private long mLastClickTime;
	// fixed preview size
	private int PREVIEW_WIDTH = 640;
	private int PREVIEW_HEIGHT = 480;
	private int type;
	private CorpInfoModel corpInfoModel;
	/**
	 * Card fields are static, so values from an earlier launch stay in place when a later launch
	 * takes the interface_appID branch, which does not assign them.
	 */
	private static String name;
	private static String cardnum;
	private static String address;
	private static String sex;
	private static String nation;
	private static String birth;
	private static String cardhead;
	private static String cardback;
	private static String takeimg;
	private static String takeimgBack;
	// scales preview coordinates to the surface size
	private Matrix mScaleMatrix = new Matrix();
	// latest preview frame and the copy used for detection
	private byte[] nv21;
	private byte[] buffer;
	private FaceDetector mFaceDetector;
	// used to get the device orientation
	private Accelerometer mAcc;
	// stops the tracking thread
	private volatile boolean mStopTrack;
	private int isAlign = 1;
	/**
	 * Liveness progress used by the tracking thread: 1 waits for the open mouth, 2 for the nod, 3
	 * for the head raise; reset to 1 in onResume.
	 */
	private int step = 1;
	private MediaPlayer voicePlayer;
	private TextView dongzuo;
	/**
	 * Set once a photo is captured so later frames cannot capture again; onResume clears it.
	 */
	private boolean sign = false;
	/**
	 * Start of the window measured by timeOutCheck; restarted in onCreate, onResume and
	 * saveStartTime.
	 */
	public long starttime=0;
	/**
	 * True while a capture may proceed; aLiveFace clears it when capturing, and onStop reopens it
	 * once the app is fully in the background.
	 */
	public boolean isLeave=true;
	private boolean isFaceSdk = false;
	private String interface_appID = "";
	private String interface_appMacKey = "";
	/**
	 * Last clip started by bofangVoice: 0 means none yet, and -1 blocks every further clip until
	 * onResume resets it.
	 */
	private int voiceId = 0;
	/**
	 * Stays false until handler message 3 arrives, so the head-raise capture waits at least
	 * faceSecond seconds after step 3 is reached.
	 */
	private boolean allowFace = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.facelive_activity);
		starttime=System.currentTimeMillis();

		Intent intent=getIntent();
		// Type 2 also carries a CorpInfoModel, which nextStep forwards unchanged.
		type = intent.getIntExtra("ITT_TYPE",0);
		if(type==2){
			corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
		}
		Bundle extra = intent.getExtras();
		String appId = extra.getString("interface_appID");
		// A non-empty interface_appID selects SDK mode, where only the app ID and key travel on;
		// otherwise the card fields are read for AllMessageActivity.
		if(appId!=null && !appId.equals("")){
			isFaceSdk = true;
			interface_appID = appId;
			interface_appMacKey = extra.getString("interface_appMacKey");
		}else{
			name=extra.getString("name");
			cardnum=extra.getString("num");
			address=extra.getString("address");
			sex=extra.getString("sex");
			nation=extra.getString("nation");
			birth=extra.getString("birth");
			cardhead=extra.getString("cardhead");
			takeimg=extra.getString("takeimg");
			takeimgBack=extra.getString("takeimgBack");
			cardback=extra.getString("cardback");
		}
		initUI();
		// Each buffer holds 640*480*2 = 614,400 bytes, more than one NV21 frame of 640*480*3/2 =
		// 460,800 bytes, so a full preview frame always fits.
		nv21 = new byte[PREVIEW_WIDTH*PREVIEW_HEIGHT*2];
		buffer = new byte[PREVIEW_WIDTH*PREVIEW_HEIGHT*2];
		mAcc = new Accelerometer(FaceLiveActivity.this);
		// May yield null; openCamera and the tracking loop both check for that before using it.
		mFaceDetector = FaceDetector.createDetector(FaceLiveActivity.this, null);

		dongzuo = findViewById(R.id.tv_fragment_face_notice);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only when the whole app has left the foreground after a capture started is the capture
		// gate reopened and the timer restarted, so a return gets a fresh time window.
		if(!isOnForeground()){
			if(!isLeave){
				isLeave=true;
				saveStartTime();
			}
		}
	}

	public boolean timeOutCheck(){
		long endtime=System.currentTimeMillis();
		long usetime=endtime-starttime;
		Log.i("ABCD",usetime+"");
		// The timeSecond string resource is parsed as whole seconds; with "60", an elapsed 61,000
		// ms returns true. A non-numeric value throws NumberFormatException.
		if(usetime>=Integer.valueOf(getResources().getString(R.string.timeSecond))* 1000){
			return true;
		}else {
			return false;
		}
	}

	public void saveStartTime(){
		starttime=System.currentTimeMillis();
	}

	public boolean isOnForeground() {
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		// Foreground means a process named like this package with IMPORTANCE_FOREGROUND; a null
		// process list counts as background.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager
					.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	private void setSurfaceSize() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// full screen width, height kept at the preview's aspect ratio
		int width = dm.widthPixels;
		// Height follows the rotated 480x640 frame, so a 1080-pixel-wide screen gets surfaces of
		// 1080x1440; both surfaces share these params so boxes line up with the preview.
		int height = (int) (width * (float)PREVIEW_WIDTH / (float)PREVIEW_HEIGHT);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mPreviewSurface.setLayoutParams(params);
		mFaceSurface.setLayoutParams(params);
	}

	@SuppressLint("ShowToast")
	private void initUI() {
		mPreviewSurface = findViewById(R.id.sfv_preview);
		mFaceSurface = findViewById(R.id.sfv_face);

		mPreviewSurface.getHolder().addCallback(mPreviewCallback);
		mPreviewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Keeps the overlay above the preview surface so drawn boxes stay visible.
		mFaceSurface.setZOrderOnTop(true);
		// transparent overlay
		mFaceSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		// long tap triggers auto focus
		mFaceSurface.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mLastClickTime = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_UP:
						// Only a press held longer than 500 ms triggers autoFocus and is consumed;
						// shorter taps fall through as unhandled.
						if(mCamera != null && System.currentTimeMillis() - mLastClickTime > 500) {
							mCamera.autoFocus(null);
							return true;
						}
						break;
				}
				return false;
			}
		});

		setSurfaceSize();

		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}

	private void openCamera(){
		// Returns early when a camera is already open, so repeated surfaceCreated calls keep the
		// existing instance.
		if (null != mCamera){
			return;
		}

		if(!checkCameraPermission()){
			showTip("\u6444\u50cf\u5934\u6743\u9650\u672a\u6253\u5f00\uff0c\u8bf7\u6253\u5f00\u540e\u518d\u8bd5");
			// Stopping the tracking thread here leaves no loop running on frames that will never
			// arrive.
			mStopTrack = true;
			return;
		}

		// With a single camera the back camera is used, which also turns off the direction flip in
		// the tracking loop and turns on the rotation in imageZoom.
		if(Camera.getNumberOfCameras() == 1){
			// only one camera available, use the back camera
			mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		try {
			mCamera = Camera.open(
                    mCameraId);
		} catch (Exception e) {
			e.printStackTrace();
			// mCamera is still null after a failed open, so this does nothing and the method
			// returns without a preview.
			closeCamera();
			return;
		}

		Camera.Parameters parameters = mCamera.getParameters();
		// NV21 at 640x480 matches the buffer sizes and the dimensions passed to trackNV21.
		parameters.setPreviewFormat(ImageFormat.NV21);
		parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
		mCamera.setParameters(parameters);
		// portrait display
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// Each frame overwrites nv21, which the tracking thread then copies into buffer
				// before detection.
				System.arraycopy(data,0,nv21,0, data.length);
			}
		});
		try {
			mCamera.setPreviewDisplay(mPreviewSurface.getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (mFaceDetector == null) {
			showTip("\u521b\u5efa\u5bf9\u8c61\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4 libmsc.so \u653e\u7f6e\u6b63\u786e\uff0c\n \u4e14\u6709\u8c03\u7528 createUtility \u8fdb\u884c\u521d\u59cb\u5316");
		}
	}

	private void closeCamera() {
		if (null != mCamera) {
			// Clearing the callback before stopping and releasing keeps frames from arriving for a
			// camera being torn down.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Opens and closes the camera with the preview surface and keeps the scale matrix in sync with its size.
	 */
	private SurfaceHolder.Callback mPreviewCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			closeCamera();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			openCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The surface is portrait while frames are landscape, so x scales by width/480 and y
			// by height/640; a 1080x1440 surface gives 2.25 on both axes.
			mScaleMatrix.setScale((float) width / (float) PREVIEW_HEIGHT, (float) height / (float) PREVIEW_WIDTH);
		}
	};

	private boolean checkCameraPermission() {
		int status = checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid());
		return status == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets all liveness state so each return to the screen starts again at step 1, and drops
		// queued allowFace or timeout messages from the last visit.
		isLeave=true;
		starttime=System.currentTimeMillis();
		step = 1;
		handler.removeCallbacksAndMessages(null);
		allowFace = false;
		voiceId = 0;
		sign = false;
		if(null != mAcc)
			mAcc.start();
		mStopTrack = false;
		// face tracking thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(!mStopTrack){
					if(null == nv21)
						continue;

					synchronized (nv21) {
						System.arraycopy(nv21,0,buffer,0,nv21.length);
					}

					int direction = Accelerometer.getDirection();
					boolean frontCamera = (Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraId);
					// The front camera mirrors the image, so orientations 1 and 3 swap while 0 and
					// 2 stay the same.
					if(frontCamera)
						direction = (4 - direction) % 4;

					if (mFaceDetector == null) {
						showTip("\u521b\u5efa\u5bf9\u8c61\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4 libmsc.so \u653e\u7f6e\u6b63\u786e\uff0c\n \u4e14\u6709\u8c03\u7528 createUtility \u8fdb\u884c\u521d\u59cb\u5316");
						break;
					}
					// The same JSON feeds two readers: ParseResult gives boxes for drawing and
					// aLiveFace reads positions and landmarks for the steps.
					String result = mFaceDetector.trackNV21(buffer, PREVIEW_WIDTH, PREVIEW_HEIGHT,
							isAlign, direction);
					FaceRect[] faces = ParseResult.parseResult(result);
					try {
						step = aLiveFace(result,step);
						// While step is 3, each pass queues another message 3 delayed by
						// faceSecond seconds; the first to arrive sets allowFace.
						if(step ==3){
							final Message message = new Message();;
							message.what = 3;
							message.obj = 3;
							int faceSecond = Integer.valueOf(getResources().getString(R.string.faceSecond));
							handler.sendMessageDelayed(message,faceSecond* 1000);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// lockCanvas gives null while the overlay surface is not ready; that pass then
					// skips drawing.
					Canvas canvas = mFaceSurface.getHolder().lockCanvas();
					if (null == canvas){
						continue;
					}
					// clear the previous drawing
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					canvas.setMatrix((mScaleMatrix));
					if( null != faces && faces.length > 0  ){
						if( null != faces ){
							if( Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraId == frontCamera ){
								for(FaceRect face : faces){
									// rotate the face box into the portrait surface
									face.bound = FaceUtil.RotateDeg90(face.bound, PREVIEW_WIDTH, PREVIEW_HEIGHT);
									if(face.point != null){
										for(int i = 0; i < face.point.length; i++){
											// Landmark points get the same rotation as the box so
											// they land inside it on the portrait overlay.
											face.point[i] = FaceUtil.RotateDeg90(face.point[i], PREVIEW_WIDTH, PREVIEW_HEIGHT);
										}
									}
									FaceUtil.drawFaceRect(canvas,face,PREVIEW_WIDTH,PREVIEW_HEIGHT,frontCamera,false);
								}
							}else{
								Log.d(TAG,"faces:0");
							}
						}else{
							Log.d(TAG,"faces:0");
						}
					}
					mFaceSurface.getHolder().unlockCanvasAndPost(canvas);
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(null != mAcc)
			mAcc.stop();
		// The tracking loop ends at its next check of mStopTrack; the camera itself is closed when
		// the preview surface is destroyed.
		mStopTrack = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != mFaceDetector){
			mFaceDetector.destroy();
		}
	}

	private void showTip(final String str) {
		mToast.setText(str);
		mToast.show();
	}


	/**
	 * Uses only the first face in the tracker's "face" array; with no face every branch is skipped
	 * and step comes back unchanged. Synchronized with bofangVoice and nextStep on the activity.
	 */
	private synchronized int aLiveFace(String result,int step) throws JSONException{
		JSONObject resultObject = new JSONObject(result);
		JSONArray array = resultObject.getJSONArray("face");
		JSONObject resultObject1 = array.length() > 0 ? new JSONObject(array.get(0).toString()) : null;
		// The size gate runs before any step test: a box out of range returns early, so no step
		// can advance until the face size fits.
		if(step < 4 && array.length() > 0){

			int faceBottom = resultObject1.getJSONObject("position").getInt("bottom");
			int faceLeft = resultObject1.getJSONObject("position").getInt("left");
			int faceRight = resultObject1.getJSONObject("position").getInt("right");
			int faceTop = resultObject1.getJSONObject("position").getInt("top");
			// face too large: ask the user to move away
			if(faceBottom - faceTop > 302 || faceRight-faceLeft>302){
				dongzuo.post(new Runnable() {
					@Override
					public void run() {
						dongzuo.setText("\u8bf7\u8fdc\u79bb\u624b\u673a");
					}
				});
				try {
					bofangVoice(R.raw.yuanli);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return step;
			// face too small: ask the user to come closer
			}else if(faceBottom - faceTop < 200 || faceRight-faceLeft<200){
				dongzuo.post(new Runnable() {
					@Override
					public void run() {
						dongzuo.setText("\u8bf7\u9760\u8fd1\u624b\u673a");
					}
				});
				try {
					bofangVoice(R.raw.kaojin);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return step;
			}else if(step==1){
				dongzuo.post(new Runnable() {
					@Override
					public void run() {
						dongzuo.setText("\u8bf7\u5f20\u5634...");
					}
				});
				try {
					bofangVoice(R.raw.zhuangzui);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else if(step == 2){
				dongzuo.post(new Runnable() {
					@Override
					public void run() {
						dongzuo.setText("\u8bf7\u70b9\u5934...");
					}
				});
				try {
					bofangVoice(R.raw.diantou);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else if(step == 3){
				dongzuo.post(new Runnable() {
					@Override
					public void run() {
						dongzuo.setText("\u8bf7\u62ac\u5934\u53d6\u7167");
					}
				});
				try {
					bofangVoice(R.raw.zhushi);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}


		}
			// step 1: mouth opened
			if(step==1 && array.length()>0
					&&
					Math.abs(resultObject1.getJSONObject("landmark").getJSONObject("mouth_upper_lip_top").getInt("x") -
					resultObject1.getJSONObject("landmark").getJSONObject("mouth_lower_lip_bottom").getInt("x")) > 50
				){

			// Reached when the x coordinates of mouth_upper_lip_top and mouth_lower_lip_bottom
			// differ by more than 50, for example 300 and 360; step then becomes 2.
			dongzuo.post(new Runnable() {
				@Override
				public void run() {
					dongzuo.setText("\u8bf7\u70b9\u5934...");
				}
			});
			try {
				bofangVoice(R.raw.diantou);
			} catch (IOException e) {
				e.printStackTrace();
			}
			step+=1;
		// step 2: nod
		}else if(step==2 && array.length()>0
				&&
				Math.abs(resultObject1.getJSONObject("landmark").getJSONObject("nose_top").getInt("x") -
						resultObject1.getJSONObject("landmark").getJSONObject("nose_bottom").getInt("x")) < 18
				){

			// Reached when the x coordinates of nose_top and nose_bottom differ by less than 18,
			// moving to step 3.
			dongzuo.post(new Runnable() {
				@Override
				public void run() {
					dongzuo.setText("\u8bf7\u62ac\u5934\u53d6\u7167");
				}
			});
			try {
				bofangVoice(R.raw.zhushi);
				// Set after the clip starts, which blocks every later clip, including the size
				// prompts, until onResume.
				voiceId = -1;
			} catch (IOException e) {
				e.printStackTrace();
			}
			step+=1;
		// step 3: head raised, take the photo
		}else if (step==3 && array.length() > 0 && !sign && allowFace) {
			// Needs allowFace from the delayed message, then an x gap between nose_top and
			// nose_bottom of more than 20 before a photo is taken.
			if (Math.abs(resultObject1.getJSONObject("landmark").getJSONObject("nose_top").getInt("x") -
					resultObject1.getJSONObject("landmark").getJSONObject("nose_bottom").getInt("x")) > 20) {

				dongzuo.post(new Runnable() {
					@Override
					public void run() {
						dongzuo.setText("\u7167\u7247\u91c7\u96c6\u6210\u529f");
					}
				});
				if(step==3 && !sign){
					// Set before the capture so frames arriving during it cannot start a second
					// one.
					sign = true;
					this.step=this.step+1;
					if (isLeave) {
						isLeave = false;
						// Past the time limit, message 6 shows the timeout dialog instead of
						// capturing; otherwise the photo comes from nv21, the latest preview
						// array, not from the snapshot in buffer.
						if(timeOutCheck()){
							Message message = new Message();
							message.what = 6;
							message.obj = 6;
							handler.sendMessage(message);
						}else{
							nextStep(nv21);
						}
					}
				}
			}
		}
		return step;
	}

	private synchronized void bofangVoice(int value) throws IOException {
		// Plays when nothing has played yet, or when the clip differs from the last one and -1 has
		// not been set; a clip asked for on every frame therefore starts once.
		if (voiceId ==0 || (voiceId !=value && voiceId!=-1)) {
			if(voiceId!=-1)
				voiceId = value;
			if(voicePlayer!=null)
				voicePlayer.release();
			// MediaPlayer.create returns a prepared player, and stop moves it to the stopped
			// state, so prepare is needed before start.
			voicePlayer = MediaPlayer.create(this, value);
			if(voicePlayer!=null)
				voicePlayer.stop();
			voicePlayer.prepare();
			voicePlayer.start();
		}
	}

	private synchronized void nextStep(byte[] buffer1) {
		// SDK mode sends only the photo and app credentials; otherwise the card data and both
		// images go to AllMessageActivity.
		if(!isFaceSdk){
			Intent intent=new Intent(this,AllMessageActivity.class);

			// The card head arrives as Base64, is decoded to a bitmap and re-encoded through
			// imageZoom with no rotation; an empty string is sent when it is absent.
			intent.putExtra("cardhead", TextUtils.isEmpty(cardhead) ? "" : imageZoom(BitmapManager.base64ToBitmap(cardhead), 0));
			final Bitmap photo = BitmapManager.rawByteArray2RGBABitmap2(buffer1, PREVIEW_WIDTH, PREVIEW_HEIGHT);
			// Ends the tracking loop so no further frames are processed after the capture.
			mStopTrack = true;


			// The 180-degree turn is applied only with the back camera, because imageZoom skips
			// rotation when mCameraId is 1, the front camera.
			intent.putExtra("livehead", imageZoom(photo, 180));
			intent.putExtra("name", name);
			intent.putExtra("cardnum", cardnum);
			intent.putExtra("address", address);
			intent.putExtra("sex", sex);
			intent.putExtra("nation", nation);
			intent.putExtra("birth", birth);
			intent.putExtra("takeimg", takeimg);
			intent.putExtra("takeimgBack", takeimgBack);
			intent.putExtra("cardback",cardback);
			intent.putExtra("ITT_TYPE", type);
			if(type == 2){
				intent.putExtra("ITT_MODEL",corpInfoModel);
			}
			startActivity(intent);
		}else {
			// Started by action string alone, so the system resolves which activity receives the
			// photo and credentials.
			Intent intent = new Intent("com.quasadex.identity.activityFace.out");
			final Bitmap photo = BitmapManager.rawByteArray2RGBABitmap2(buffer1, PREVIEW_WIDTH, PREVIEW_HEIGHT);
			mStopTrack = true;
			intent.putExtra("livehead", imageZoom(photo, 180));
			intent.putExtra("interface_appMacKey", interface_appMacKey);
			intent.putExtra("interface_appID", interface_appID);
			startActivity(intent);
		}
	}


	private String imageZoom(Bitmap bitMap, int state) {
        // size limit in KB
        double maxSize = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compressed at quality 100 only to measure the size; the returned Base64 comes from
        // bitmapToBase64.
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();

        // encoded size in KB
        double mid = b.length / 1024;
        Log.i("daxiao", "imageZoom: " + mid);
        double i = mid / maxSize;
        if (mid > maxSize) {
            // shrink both sides so the area drops by the size ratio
            bitMap = BitmapManager.zoomImage(bitMap, bitMap.getWidth() / Math.sqrt(i), bitMap.getHeight() / Math.sqrt(i));
        }

        String base = mCameraId == 1 ? BitmapManager.bitmapToBase64(bitMap) : BitmapManager.bitmapToBase64(BitmapManager.rotateBitmap(bitMap, state));
        return base;
    }

	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 6 shows a dialog that cannot be cancelled and whose button finishes the activity; 3
			// opens the head-raise capture. The handler belongs to the main thread, so the dialog
			// is built there.
			switch (msg.what){
				case 6:
					AlertDialog.Builder builder = new AlertDialog.Builder(FaceLiveActivity.this);
					builder.setTitle("\u901a\u77e5");
					builder.setMessage("\u8ba4\u8bc1\u8d85\u65f6\uff0c\u8bf7\u91cd\u65b0\u8ba4\u8bc1");
					builder.setCancelable(false);
					builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.show();
					break;
				case 3:
					allowFace = true;
					break;
			}

		}
	};


	private void huatu(){
		Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.kuang);
		Canvas canvas = new Canvas(bitmapBg);

	}


}
