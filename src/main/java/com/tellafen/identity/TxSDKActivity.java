/*
 * Hosts the ID card capture screen. It starts a native card-recognition engine, lets the user pick
 * a card type in a spinner, and launches either that engine's camera activities or the Baidu OCR
 * camera, then turns the recognised fields into extras for OCRMessageActivity. Launch extras
 * decide the path: "bd" or the identity_ocr_type resource selects Baidu, and hideConfirm "1" skips
 * the button by polling the engine every 100 ms until it accepts the chosen type. CaptureActivity
 * and TRCardScan are configured through their static fields just before each start, and their
 * results come back through onActivityResult. An agreement checkbox, shown only when an agreement
 * URL is supplied, gates the manual capture button, and onDestroy stops the polling, closes the
 * dialog and shuts the engine down.
 */
package com.tellafen.identity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.Word;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.ocr.OCRFORBITMAP;
import com.tellafen.identity.ocr.OCRFORPATH;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.v1.context.IdentityActiWeb;
import com.idcard.CardInfo;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.turui.bank.ocr.CaptureActivity;
import com.ui.card.TRCardScan;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The spinner, the button and the result callbacks all change this activity's state: the engine
 * handle, the selected engine type, the scan flag and the capture path. Each of these is read
 * again when a result arrives.
 */
public class TxSDKActivity extends BaseActivity {
    /**
     * These four fields are static, so they outlive the activity instance. onCreate overwrites
     * rzleixing and telno on every launch, but it fills the app ID and MAC key only while they are
     * still empty, so later launches keep the first non-empty values.
     */
    public static String rzleixing = "";
    public static String telno = "";
    public static String interface_appID = "";
    public static String interface_appMacKey = "";
    String TimeKey = "";
    /**
     * This engine type is handed to TR_SetSupportEngine, TRCardScan and CaptureActivity. It stays
     * TUNCERTAIN until the spinner's selection callback assigns it.
     */
    private TengineID tengineID = TengineID.TUNCERTAIN;
    /**
     * These are the spinner labels. In onItemSelected, positions 0 to 2 map to TIDCARD2 for
     * photos, TIDCARD2 with scan mode, and TIDSSCCARD.
     */
    private static final String[] m_Countries = {"身份证拍照","身份证扫描","社保卡"};
    Spinner spinnerCardNumber;
    ArrayAdapter adapter;
    /**
     * Only the second spinner entry sets this to true. Together with TIDCARD2 it routes the button
     * to CaptureActivity instead of TRCardScan.
     */
    private Boolean isScanMode = false;
    OCRFORBITMAP ocrforbitmap=new OCRFORBITMAP();
    OCRFORPATH ocrforpath=new OCRFORPATH();
    /**
     * The native recognition engine is created and started with TR_StartUP in onCreate. It is
     * passed to the capture activities as the "engine" extra and released with TR_ClearUP in
     * onDestroy.
     */
    private TRECAPIImpl engineDemo;
    /**
     * 添加扫描参数
     */
    private String idcardPic;
    /**
     * When hideConfirm is "1", onCreate starts the engine and launches capture without a tap. Any
     * other value, or no value at all, just enables the button.
     */
    private String hideConfirm;
    /**
     * The ITT_TYPE launch extra defaults to 0. Only when it is 2 is a CorpInfoModel read, and then
     * both values are forwarded to OCRMessageActivity.
     */
    private int type;
    private CorpInfoModel corpInfoModel;

    //协议
    private CheckBox agreement_cb;
    private LinearLayout agreement_ll;
    private TextView agreement_tv, agreement_tv0;
    /**
     * The agreement row is shown only for a non-empty URL. The link text opens IdentityActiWeb
     * with that URL, and the neighbouring text toggles the checkbox, so that label also acts as a
     * tap target.
     */
    private void initAgreement(final String agreementUrl) {
        agreement_ll = findViewById(R.id.identity_agreement_ll);
        agreement_cb = findViewById(R.id.identity_agreement_cb);
        agreement_tv = findViewById(R.id.identity_agreement_tv);
        agreement_tv0 = findViewById(R.id.identity_agreement_tv0);

        if (!TextUtils.isEmpty(agreementUrl)) {
            agreement_ll.setVisibility(View.VISIBLE);
            agreement_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PalUtils.isDClick()) {
                        return;
                    }
                    TxSDKActivity.this.startActivity(new Intent(TxSDKActivity.this, IdentityActiWeb.class)
                            .putExtra("title", "协议确认")
                            .putExtra("url", agreementUrl));
                }
            });
            agreement_tv0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agreement_cb.setChecked(!agreement_cb.isChecked());
                }
            });
        } else {
            agreement_ll.setVisibility(View.GONE);
        }
    }

    /**
     * The checkbox state counts only while the row is visible. With no agreement URL the row is
     * gone, so this returns true and capture is allowed.
     */
    private boolean judgeAgreement() {
        if (agreement_ll.getVisibility() == View.VISIBLE) {
            return agreement_cb.isChecked();
        } else {
            return true;
        }
    }

    /**
     * Joins the external storage root and the given relative path with a slash, for example
     * "a/b.jpg" becomes the root path plus "/a/b.jpg". Nothing is checked or created.
     */
    public String getImageFromSDcard(String SDPath)
    {
        String path = Environment.getExternalStorageDirectory().getPath()+"/"+SDPath;
        return path ;
    }
    /**
     * Holds the output path of the latest Baidu camera capture. startBaiduOCR sets it, and
     * recIDCard reads it back to build the thumbnail and the takeimg extra.
     */
    private String takeimgurl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identity_start_activity);


        engineDemo = new TRECAPIImpl();

        layout_2=findViewById(R.id.buju);

        Intent rintent = getIntent();
        type = rintent.getIntExtra("ITT_TYPE", 0);
        if (type == 2) {
            corpInfoModel = (CorpInfoModel) rintent.getSerializableExtra("ITT_MODEL");
        }

        /**
         * 获取启动参数
         */
        bd = rintent.getBooleanExtra("bd", false);
        // When the identity_ocr_type resource equals "1", Baidu OCR is used regardless of the bd
        // extra.
        if ("1".equals(getString(R.string.identity_ocr_type))) {
            bd = true;
        }

        rzleixing=rintent.getStringExtra("type");
        telno =rintent.getStringExtra("telno");
        // The app ID and MAC key are taken in this order of precedence: a value kept from an
        // earlier launch, then the launch extra, then the string resource. A missing extra comes
        // back as null, which TextUtils.isEmpty treats as empty.
        if (TextUtils.isEmpty(interface_appMacKey)) {
            interface_appMacKey=rintent.getStringExtra("interface_appMacKey");
        }
        if (TextUtils.isEmpty(interface_appID)) {
            interface_appID=rintent.getStringExtra("interface_appID");
        }
        //如果传过来的那么为空，就用配置文件中的
        if (TextUtils.isEmpty(interface_appMacKey)) {
            interface_appMacKey=getString(R.string.interface_appMacKey);
        }
        if (TextUtils.isEmpty(interface_appID)) {
            interface_appID=getString(R.string.interface_appID);
        }

        realName = rintent.getStringExtra("realName");
        realIdcard = rintent.getStringExtra("realIdcard");

        layout_2.setVisibility(View.VISIBLE);

        // On API 23 and above the runtime permission prompt is shown but not awaited, so engine
        // start-up below runs while the prompt may still be open.
        if(android.os.Build.VERSION.SDK_INT>=23){//判断是否>=API 23 andorid 6.0以上使用的API也行
            requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        engineDemo.TR_GetEngineTimeKey();
        //启动XYSD 在用引擎之前需要调用该接口
        TStatus status= engineDemo.TR_StartUP(this, engineDemo.TR_GetEngineTimeKey());
        // A timeout or failure is only reported with a toast. Setup continues and the button is
        // still wired.
        if (status == TStatus.TR_TIME_OUT) {
            Toast.makeText(getBaseContext(), "引擎过期",
                    Toast.LENGTH_SHORT).show();
        } else if (status == TStatus.TR_FAIL) {
            Toast.makeText(getBaseContext(), "引擎初始化失败",
                    Toast.LENGTH_SHORT).show();
        }
        TextView title = findViewById(R.id.textViewResult);
        // The result TextView first shows the engine version and the usage-time text. Later
        // capture results overwrite it.
        String titleString = engineDemo.TR_GetVersion() + "\n"
                + engineDemo.TR_GetUseTimeString();
        title.setText(titleString);

        //点击按钮，进入ocr页面
        Button btIdcard = findViewById(R.id.BtIDCARD);
        // The button is enabled at the end of onCreate, unless hideConfirm is "1". In that case
        // startOCRNow enables it once the engine accepts the type.
        btIdcard.setEnabled(false);//刚进入ocr页面时，按钮禁用。
        btIdcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement check runs before the Baidu branch, so neither engine starts from
                // a tap while the agreement row is visible and unchecked.
                if (!judgeAgreement()) {
                    com.tellafen.identity.v1.common.PalUtils.showShortToast(getApplicationContext(), "请先阅读并同意协议");
                    return;
                }
                if (bd) {//百度OCR
                    startBaiduOCR();
                    return ;
                }

                // Bank cards and ID scan mode use the live-scanning CaptureActivity, and every
                // other type uses the TRCardScan photo screen. Both activities get their settings
                // through static fields and are started with request code 0, so their results are
                // told apart by resultCode.
                if (tengineID == TengineID.TIDBANK ||(tengineID == TengineID.TIDCARD2 && isScanMode)) {
                    CaptureActivity.tengineID=tengineID;
                    String strShowCopyRightTxt = "";
                    CaptureActivity.ShowCopyRightTxt=strShowCopyRightTxt;
                    Intent intent = new Intent(TxSDKActivity.this,
                            CaptureActivity.class);
                    intent.putExtra("engine", engineDemo);
                    TxSDKActivity.this.startActivityForResult(intent, 0);
                } else
                {
                    TRCardScan.SetEngineType(tengineID);
                    TRCardScan.isOpenProgress=true;
                    String strShowCopyRightTxt = "";
                    TRCardScan.ShowCopyRightTxt=strShowCopyRightTxt;
                    Intent intent = new Intent(TxSDKActivity.this,
                            TRCardScan.class);
                    intent.putExtra("engine", engineDemo);
                    TxSDKActivity.this.startActivityForResult(intent, 0);
                }

            }
        });



        /**
         * 选择识别的证件类型
         */
        spinnerCardNumber = findViewById(R.id.SpinnerEngineType);
        adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, m_Countries);
        spinnerCardNumber.setAdapter(adapter);
        spinnerCardNumber
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapter,
                                               View view, int position, long id) {

                        String bitemStr = m_Countries[position];
                        // This adapter is the spinner view parameter, not the ArrayAdapter field.
                        // isScanMode is reset on every selection, so position 1 gives TIDCARD2
                        // with isScanMode true, while position 2 gives TIDSSCCARD with it false.
                        adapter.setVisibility(View.VISIBLE);
                        isScanMode = false;
                        if (bitemStr.equals("身份证拍照")) {
                            tengineID = TengineID.TIDCARD2;
                        }else if (bitemStr.equals("身份证扫描")) {
                            tengineID = TengineID.TIDCARD2;
                            isScanMode = true;
                        } else if (bitemStr.equals("银行卡")) {
                            tengineID = TengineID.TIDBANK;
                        } else if (bitemStr.equals("车牌")) {
                            tengineID = TengineID.TIDLPR;
                        } else if (bitemStr.equals("驾驶证")) {
                            tengineID = TengineID.TIDJSZCARD;
                        } else if (bitemStr.equals("行驶证")) {
                            tengineID = TengineID.TIDXSZCARD;
                        } else if (bitemStr.equals("营业执照")) {
                            tengineID = TengineID.TIDBIZLIC;
                        } else if (bitemStr.equals("火车票")) {
                            tengineID = TengineID.TIDTICKET;
                        }else if (bitemStr.equals("社保卡")) {
                            tengineID = TengineID.TIDSSCCARD;
                        }else if (bitemStr.equals("护照")) {
                            tengineID = TengineID.TIDPASSPORT;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                });

        //添加扫描参数
        idcardPic = rintent.getStringExtra("idcardPic");
        hideConfirm = rintent.getStringExtra("hideConfirm");

        // In auto mode a progress dialog appears and the engine is asked to accept tengineID
        // straight away. If it refuses, startOCRDelay keeps retrying every 100 ms.
        if (!TextUtils.isEmpty(hideConfirm)) {
            if ("1".equals(hideConfirm)) {
                showProgress("", "OCR引擎启动中...", -1);
                if (engineDemo.TR_SetSupportEngine(tengineID) != TStatus.TR_OK) {
                    startOCRDelay();
                } else {
                    startOCRNow();
                }
            } else {
                btIdcard.setEnabled(true);
            }
        } else {
            btIdcard.setEnabled(true);
        }
        //用于获取协议地址
        String agreementUrl = getIntent().getStringExtra("agreementUrl");
        // The auto-start path above never calls judgeAgreement, so the agreement only gates manual
        // taps on the button.
        initAgreement(agreementUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private ProgressDialog mProgressDialog;

    private LinearLayout layout_2=null;

    // 添加扫描参数 开始
    private String realName = "";
    private String realIdcard = "";
    /**
     * Set in onCreate and forwarded to OCRMessageActivity as the "bd" extra.
     */
    private boolean bd = false;//是否启用百度OCR
    /**
     * 启动百度
     */
    private void startBaiduOCR() {
        // The capture is written under the app's private files directory with a millisecond
        // timestamp prefix, so repeated shots get different file names.
        String path = getFilesDir().getAbsolutePath() + "/quasadex/identity";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        takeimgurl = path + "/" + System.currentTimeMillis() + "idcardHead.jpg";
        Intent intent = new Intent(TxSDKActivity.this, CameraActivity.class);
        intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH,
                takeimgurl);
        intent.putExtra(CameraActivity.KEY_NATIVE_ENABLE,
                true);

        // KEY_NATIVE_MANUAL设置了之后CameraActivity中不再自动初始化和释放模型
        intent.putExtra(CameraActivity.KEY_NATIVE_MANUAL, false);
        // When identity_ocr_auto is "1", the flag becomes true. A later putExtra with the same key
        // replaces the false value put just above.
        if ("1".equals(getString(R.string.identity_ocr_auto))) {
            intent.putExtra(CameraActivity.KEY_NATIVE_MANUAL, true);
        }
        intent.putExtra(CameraActivity.KEY_CONTENT_TYPE,
                CameraActivity.CONTENT_TYPE_ID_CARD_FRONT);
        // REQUEST_CODE_CAMERA lets onActivityResult separate this result from the native engine's
        // request code 0.
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private static final int REQUEST_CODE_CAMERA = 1999;

    /**
     * All retry posts go through one handler, so onDestroy can cancel every pending one with
     * removeCallbacksAndMessages(null).
     */
    private final Handler ocrDelayHandler = new Handler();

    /**
     * Retries every 100 ms on the main thread and re-reads tengineID on each attempt, so a
     * selection made in the meantime is picked up. When TR_SetSupportEngine returns TR_OK it calls
     * startOCRNow. There is no attempt limit, so the loop ends only on success or when onDestroy
     * clears the handler.
     */
    private void startOCRDelay() {
        Log.e("12122","!!!!!!!!!");
        Handler handler = ocrDelayHandler;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (engineDemo.TR_SetSupportEngine(tengineID) != TStatus.TR_OK) {
                    startOCRDelay();
                } else {
                    startOCRNow();
                }
            }

        }, 100);
    }

    /**
     * Ends the auto-start wait by closing the dialog. It then opens the Baidu camera, or enables
     * the button and launches TRCardScan directly; it never opens CaptureActivity, whatever
     * isScanMode holds.
     */
    private void startOCRNow() {
        hideProgress();
        if (bd) {
            startBaiduOCR();
        } else {
            Button btIdcard = findViewById(R.id.BtIDCARD);
            btIdcard.setEnabled(true);
            TRCardScan.SetEngineType(tengineID);
            TRCardScan.isOpenProgress=true;
            String strShowCopyRightTxt = "";
            TRCardScan.ShowCopyRightTxt=strShowCopyRightTxt;
            Intent intent = new Intent(TxSDKActivity.this,
                    TRCardScan.class);
            intent.putExtra("engine", engineDemo);
            TxSDKActivity.this.startActivityForResult(intent, 0);
        }
    }

    /**
     * 识别身份证
     *
     * @param idCardSide 身份证正反面
     * @param filePath 图片路径
     */
    private void recIDCard(String idCardSide, String filePath) {
        // Sends the saved photo to Baidu's ID card recognizer. The listener hides the dialog, then
        // either forwards the fields or writes a hint into tishi.
        final ImageView bmp_head = findViewById(R.id.imageViewHead);
        final TextView tv = findViewById(R.id.textViewResult);

        final TextView tishi = findViewById(R.id.tishi);

        IDCardParams param = new IDCardParams();
        param.setImageFile(new File(filePath));
        // 设置身份证正反面
        param.setIdCardSide(idCardSide);
        // 设置方向检测
        param.setDetectDirection(true);
        // 设置图像参数压缩质量0-100, 越大图像质量越好但是请求时间越长
        param.setImageQuality(20);

        showProgress("", "OCR识别中...", -1);
        OCR.getInstance(this).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                hideProgress();
                if (result != null) {
                    //OCRMessageActivity

                    Intent intent1 = new Intent(TxSDKActivity.this, OCRMessageActivity.class);
                    String name = getWord(result.getName());
                    String num = getWord(result.getIdNumber());
                    String address = getWord(result.getAddress());
                    String sex = getWord(result.getGender());
                    String nation = getWord(result.getEthnic());
                    String birth = getWord(result.getBirthday());

                    // Continues only when both name and ID number are non-blank once spaces are
                    // removed. For example, a name of " " fails and the user is asked to retake
                    // the front side.
                    if (!name.replace(" ", "").equals("") && !num.replace(" ", "").equals("")) {
                        // takeimgurl still holds the path that recIDCard was called with, so the
                        // thumbnail comes from the photo that was just recognised.
                        Bitmap cardBitmap = BitmapManager.createImageThumbnail(takeimgurl);
                        intent1.putExtra("name", name);
                        intent1.putExtra("num", num);
                        intent1.putExtra("cardhead", BitmapManager.bitmapToBase64(cardBitmap));
                        intent1.putExtra("address", address);
                        intent1.putExtra("sex", sex);
                        intent1.putExtra("nation", nation);
                        intent1.putExtra("birth", birth);
                        intent1.putExtra("takeimg", takeimgurl);
                        intent1.putExtra("idcardPic", idcardPic);
                        intent1.putExtra("bd", bd);
                        intent1.putExtra("realName", realName);
                        intent1.putExtra("realIdcard", realIdcard);
                        intent1.putExtra("ITT_TYPE", type);
                        if (type == 2) {
                            intent1.putExtra("ITT_MODEL", corpInfoModel);
                        }
                        startActivity(intent1);
                    } else {

                        tishi.setText("请重新拍摄身份证正面");
                    }
                } else {

                    tishi.setText("请拍摄身份证正面");
                }

            }

            @Override
            public void onError(OCRError error) {
                hideProgress();
                // The error code and message are appended to the hint, so network or service
                // failures show up on screen.
                tishi.setText("请保持网络畅通时拍摄身份证正面\n" + error.getErrorCode() + "\n" + error.getMessage());
            }
        });
    }

    /**
     * A missing field arrives as a null Word and becomes an empty string. The blank check in
     * onResult then rejects it when it is the name or the number.
     */
    private String getWord(Word word) {
        if (word == null) {
            return "";
        }
        return word.getWords();
    }

    /**
     * The dialog is created once and reused, so the style and the no-title, non-cancelable
     * settings apply only on the first call. A style of -1 selects the default constructor, and a
     * later empty title leaves any earlier title in place.
     */
    private void showProgress(String title, String Message, int style) {
        if (mProgressDialog == null) {
            if (style > 0) {
                mProgressDialog = new ProgressDialog(TxSDKActivity.this, style);
            } else {
                mProgressDialog = new ProgressDialog(TxSDKActivity.this);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
        }
        if (!TextUtils.isEmpty(title)) {
            mProgressDialog.setTitle(title);
        }
        mProgressDialog.setMessage(Message);
        mProgressDialog.show();
    }

    /**
     * Does nothing before the first showProgress. onDestroy also calls it, so the dialog does not
     * outlive the window.
     */
    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
    // 添加扫描参数 结束

    //回调:
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 添加百度OCR 开始
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            if (null != intent) {
                String Type = intent.getStringExtra(CameraActivity.KEY_CONTENT_TYPE);
                if (!TextUtils.isEmpty(Type)) {
                    if (CameraActivity.CONTENT_TYPE_ID_CARD_FRONT.equals(Type)) {
                        recIDCard(IDCardParams.ID_CARD_SIDE_FRONT, takeimgurl);

                        return;
                    }
                }
            }
        }
        // 添加百度OCR 结束

        final ImageView bmp_head = findViewById(R.id.imageViewHead);
         final TextView tv = findViewById(R.id.textViewResult);
         final TextView tishi = findViewById(R.id.tishi);
        // A null intent ends handling here, before cardinfo is read.
        if (intent == null) {
            return;
        }

        CardInfo engineResult = (CardInfo) intent
                .getSerializableExtra("cardinfo");
        String logString = "";
         Log.i("resultCode",resultCode+"");
        // Native results are dispatched on resultCode alone, because both capture activities were
        // started with request code 0.
        if (resultCode == CaptureActivity.RESULT_SCAN_BANK_OK) {
            // CaptureActivity hands back its bitmaps through static fields, and here only bank
            // cards show the small image.
            if(CaptureActivity.tengineID == TengineID.TIDBANK){
                 Bitmap bmpStd = CaptureActivity.SmallBitmap;
                 Bitmap cardBitmap = CaptureActivity.TakeBitmap;
                 bmp_head.setImageBitmap(bmpStd);
             }

            logString = engineResult.getAllinfo();
            if (engineResult.GetError() != null) {
                 logString += "error=" + engineResult.GetError();
             }

            tv.setText("银行卡扫描结果\n" + logString);
        } else  if (resultCode == CaptureActivity.RESULT_SCAN_IDCAD_OK) {
            Bitmap bmpStd = CaptureActivity.SmallBitmap;
            Bitmap cardBitmap = CaptureActivity.TakeBitmap;
            bmp_head.setImageBitmap(bmpStd);

            logString = engineResult.getAllinfo();
            if (engineResult.GetError() != null) {
                logString += "error=" + engineResult.GetError();
            }

            tv.setText("身份证扫描结果\n" + logString);

        }else if (resultCode == CaptureActivity.RESULT_SCAN_CANCLE) {
            tv.setText("扫描点击返回或者引擎过期\n");
            bmp_head.setImageBitmap(null);
        }else if (resultCode == TRCardScan.RESULT_GET_CARD_OK) {
            Bitmap bmpHead = TRCardScan.HeadImgBitmap;
            Bitmap bmpStd = TRCardScan.TakeBitmap;
            bmp_head.setImageBitmap(bmpHead);
            String takeimgPath = "";
            // Saving needs mounted external storage. If it is not mounted, the method returns
            // after a toast, and nothing is saved, parsed or shown.
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Toast.makeText(getBaseContext(), "请开启读写SD卡权限",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The full photo is saved as a quality-100 JPEG, using the same private directory and
            // millisecond-stamped name as the Baidu path. A write failure is only logged.
            String path = getFilesDir().getAbsolutePath() + "/quasadex/identity";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                takeimgPath = path + "/" + System.currentTimeMillis() + "idcardHead.jpg";
                Log.i("dizhi",takeimgPath);
                file = new File(takeimgPath);
                FileOutputStream fos = new FileOutputStream(file);

                bmpStd.compress(Bitmap.CompressFormat.JPEG, 100,
                        fos);
                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // logString keeps the raw engine text, and it is shown on tv at the end whether or not
            // the parsing below succeeds.
            logString = "拍照识别结果\n" + engineResult.getAllinfo();

            Log.i("resultCode",logString);
            if (engineResult.GetError() != null) {
                logString += "error=" + engineResult.GetError();
            }
            try {
                String s = logString;

                Intent intent1 = new Intent(this, OCRMessageActivity.class);
                // Each field is the text between its label and the next label, in the order 姓名,
                // 性别, 民族, 出生, 地址, 号码, 签发. The +2 skips the two-character label, spaces are
                // dropped, the text after the first colon is kept and CRLF pairs are removed. For
                // example, "姓名: AB\r\n性别" gives ":AB\r\n" and then "AB". A missing end label makes
                // indexOf return -1, substring then throws, and the catch below only logs it.
                String name = s.substring(s.indexOf("姓名") + 2, s.indexOf("性别")).replace(" ","");
                name = name.substring(name.indexOf(":") + 1).replaceAll("\\r\\n", "");
                String num = s.substring(s.indexOf("号码") + 2, s.indexOf("签发")).replace(" ","");
                num = num.substring(num.indexOf(":") + 1).replaceAll("\\r\\n", "");

                // The address runs from 地址 to 号码 and the number from 号码 to 签发, so the engine text
                // must put the address before the number.
                String address = s.substring(s.indexOf("地址") + 2, s.indexOf("号码")).replace(" ","");
                address = address.substring(address.indexOf(":") + 1).replaceAll("\\r\\n", "");

                String sex = s.substring(s.indexOf("性别") + 2, s.indexOf("民族")).replace(" ","");
                sex = sex.substring(sex.indexOf(":") + 1).replaceAll("\\r\\n", "");
                String nation = s.substring(s.indexOf("民族") + 2, s.indexOf("出生")).replace(" ","");
                nation = nation.substring(nation.indexOf(":") + 1).replaceAll("\\r\\n", "");
                String birth = s.substring(s.indexOf("出生") + 2, s.indexOf("地址")).replace(" ","");
                birth = birth.substring(birth.indexOf(":") + 1).replaceAll("\\r\\n", "");

                if (!name.replace(" ", "").equals("") && !num.replace(" ", "").equals("")) {
                    intent1.putExtra("name", name);
                    intent1.putExtra("num", num);
                    // Unlike the Baidu path, cardhead here is TRCardScan's head crop rather than a
                    // thumbnail of the saved photo.
                    intent1.putExtra("cardhead", BitmapManager.bitmapToBase64(bmpHead));
                    intent1.putExtra("address", address);
                    intent1.putExtra("sex", sex);
                    intent1.putExtra("nation", nation);
                    intent1.putExtra("birth", birth);
                    intent1.putExtra("takeimg", takeimgPath);
                    intent1.putExtra("idcardPic", idcardPic);
                    intent1.putExtra("bd", bd);
                    intent1.putExtra("realName", realName);
                    intent1.putExtra("realIdcard", realIdcard);
                    intent1.putExtra("ITT_TYPE", type);
                    if (type == 2) {
                        intent1.putExtra("ITT_MODEL", corpInfoModel);
                    }
                    startActivity(intent1);
                } else {
                    tishi.setText("请重新拍摄身份证正面");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after a parse failure as well as after navigation, so the raw result is still
            // shown.
            tv.setText(logString);
        } else  if (resultCode == TRCardScan.RESULT_GET_CARD_CANCLE) {
            tv.setText("拍照点击返回或者引擎过期\n");
            bmp_head.setImageBitmap(null);
        }else {

            Log.i("resultCode1","请拍摄身份证正面");
            // For any unmatched resultCode the result text is left alone and only the hint is set.
            tishi.setText("请拍摄身份证正面");
        }

    }//OnActivityResult()

    protected void onDestroy() {
        // Pending retries are cancelled first, so none can call the engine or show the dialog
        // after TR_ClearUP. The dialog is dismissed before the window goes away.
        ocrDelayHandler.removeCallbacksAndMessages(null);
        hideProgress();
        engineDemo.TR_ClearUP();
        super.onDestroy();
    }
}
