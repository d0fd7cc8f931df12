/*
 * Drives a fingerprint module through the NETLH_E command object and exposes capture, template
 * creation, matching, search, enrollment, deletion and library queries behind FingerprintDevice.
 * Most device calls are judged on two levels: the returned int must be 1 for the command to have
 * executed, and the status written into snlength[0] must be 0 for the module to have processed it.
 * Those outcomes are mapped to FP_OK, 0/FP_PROCESS_ERROR or FP_INPUT_ERROR. deviceMode 5 selects
 * the plain command set with 256x288 images; any other mode selects the Ext commands with 256x360
 * images. Raw grayscale bytes captured by UpFpimage can be wrapped as an 8-bit BMP and decoded by
 * showimg.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.BRMicro.NETLH_E;
import com.BRMicro.PARA_TABLE;

import java.util.Arrays;

/**
 * Fp 指纹操作类
 */
final class FingerprintSensor implements FingerprintDevice {
    /**
     * Result codes returned by the methods below; the mapping differs per method, so check each
     * one, e.g. CreateTemplate returns FP_INPUT_ERROR for a failed feature extraction while Match
     * returns 0 for every failure.
     */
    private static final int FP_OK = 1;
    private static final int FP_PROCESS_ERROR = 0;
    private static final int FP_INPUT_ERROR = -9;

    private Activity activity = null;
    private Context context;

    /**
     * Created once in the constructor and shared by the device-backed methods; Init_Fp opens it
     * and UnInit_Fp closes it.
     */
    private NETLH_E device = null;// 当前指纹设备操作对象
    /**
     * 5 selects CmdGetChar/CmdPutChar and 256x288 upload; any other value selects
     * CmdGetCharExt/CmdPutCharExt and 256x360 upload.
     */
    private int deviceMode = 0;

    public FingerprintSensor(Activity activity, int deviceMode) {
        device = new NETLH_E();
        this.deviceMode = deviceMode;
    }

    /**
     * 1、初始化
     */
    @Override
    public final boolean Init_Fp() {// 初始化接口，失败时重试一次
        // If the first Init fails, CmdDeviceGetChmod(0) is sent before a single retry, and the
        // result of the second Init is returned as is.
        boolean result = device.Init();
        if (!result) {
            device.CmdDeviceGetChmod(0);
            result = device.Init();
        }
        return result;
    }

    /**
     * 2、关闭指纹设备
     */
    @Override
    public final boolean UnInit_Fp() {
        return (device.Close());
    }

    /**
     * 3、判断是否有指纹按下
     */
    @Override
    public final boolean IsFingerPress() {
        // A finger counts as pressed only when CmdGetRedressImage executed (returns 1) and the
        // status it wrote into snlength[0] is 0.
        int iResult = FP_INPUT_ERROR;
        int[] snlength = new int[1];

        // 输出参数：指纹按下状态
        iResult = device.CmdGetRedressImage(snlength);

        return ((1 == iResult) && (snlength[0] == 0));
    }

    /**
     * Captures an image and uploads it into bmpbuf, reporting the size through width and height.
     * Returns FP_OK on upload, 0 when no finger is on the sensor or the upload fails, and
     * FP_INPUT_ERROR when the capture command did not execute. Sizes are fixed by mode: 256x288 =
     * 73728 bytes in mode 5, 256x360 = 92160 bytes otherwise.
     */
    @Override
    public final int UpFpimage(byte[] bmpbuf, int[] width, int[] height) {

        int iResult = FP_INPUT_ERROR;
        int[] snlength = new int[1];

        /**
         * 输出参数：指纹按下状态
         */
        iResult = device.CmdGetRedressImage(snlength);
        if (1 == iResult) {
            if (snlength[0] != 0) {// 无指纹按下
                return 0;
            } else {
                if (this.deviceMode == 5) {
                    iResult = (device.CmdUpLoadRedressImage(bmpbuf));
                    // Dimensions are written before the upload result is checked, so callers see
                    // them even when 0 is returned.
                    width[0] = 256;
                    height[0] = 288;
                } else {
                    iResult = (device.CmdUpLoadRedressImage256x360(bmpbuf));
                    width[0] = 256;
                    height[0] = 360;
                }
                if (1 == iResult) {//图像上传成功
                    return FP_OK;
                } else {
                    return 0;
                }
            }
        }
        return FP_INPUT_ERROR;
    }

    /**
     * 9、图片展示，放于Bitmap上
     */
    @Override
    public final void showimg(byte[] FpImage, int[] bmpW, int[] bmpH, Bitmap[] imgSrc) {
        // Fixed 1024000-byte output, so the padded rows plus the 1078-byte header must fit;
        // 256x360 needs 92160 + 1078 = 93238 bytes.
        byte[] BMPData = new byte[1024000];
        int BMPLen = 0;
        int width = bmpW[0];
        int height = bmpH[0];

        byte[] destImg;
        destImg = FpImage;

        // The header is 54 bytes of file and DIB header followed by a 256-entry palette of 4 bytes
        // each: 54 + 1024 = 1078.
        byte buffer[] = new byte[1078];
        byte temp[] = new byte[54];
        temp[0] = 66;
        temp[1] = 77;// 文件头
        // The pixel-data offset is stored little-endian across bytes 10 and 11: 54 + 4 * 256 =
        // 1078, which is right after the palette.
        temp[10] = 54;// 偏移位置
        temp[11] = 4;// 偏移位置
        temp[14] = 40;// DIB头大小
        temp[26] = 1;// 位面数
        temp[28] = 8;// 位数

        // BMP rows are padded to a multiple of 4 bytes; width 257 gives gap 1 and lineWidth 260,
        // while 256 needs no padding.
        int gap = width % 4;
        byte b[] = new byte[4];
        Arrays.fill(b, (byte) 0);
        System.arraycopy(temp, 0, buffer, 0, temp.length);
        int lineWidth = width;
        if (gap != 0) {
            lineWidth = width + (4 - gap);
        }
        // Total length handed to the decoder; for 256x288 it is 73728 + 1078 = 74806.
        int size = lineWidth * height + 1078;
        // Width and height go little-endian at offsets 18 and 22; a positive height means rows are
        // stored bottom-up, which the copy loops below follow.
        buffer[18] = (byte) (width & 0xff);
        buffer[19] = (byte) ((width >> 8) & 0xff);
        buffer[20] = (byte) ((width >> 16) & 0xff);
        buffer[21] = (byte) ((width >> 24) & 0xff);
        buffer[22] = (byte) (height & 0xff);
        buffer[23] = (byte) ((height >> 8) & 0xff);
        buffer[24] = (byte) ((height >> 16) & 0xff);
        buffer[25] = (byte) ((height >> 24) & 0xff);

        byte b2 = 0;
        // Grayscale palette: entry k has blue, green and red all equal to k. b2 turns negative
        // after 127, but the stored bytes still read 128 to 255 as unsigned, so each pixel byte
        // maps to its own gray level.
        for (int i = 54; i < 1078; i += 4) {
            buffer[i + 2] = (byte) b2;
            buffer[i + 1] = (byte) b2;
            buffer[i] = (byte) b2;
            buffer[i + 3] = (byte) 0;
            b2 += 1;
        }
        System.arraycopy(buffer, 0, BMPData, 0, buffer.length);
        BMPLen += buffer.length;

        // Source rows are unpadded with stride width and are copied last to first, because the BMP
        // stores the bottom row first.
        if (lineWidth == width) {
            for (int i = 0; i < height; i++) {
                byte[] bt = new byte[width];
                System.arraycopy(destImg, (height - i - 1) * width, bt, 0, width);
                System.arraycopy(bt, 0, BMPData, BMPLen, bt.length);
                BMPLen += bt.length;
            }
        } else {
            // Each row is followed by gap zero bytes taken from b; gap is at most 3, which b's 4
            // bytes cover.
            gap = lineWidth - width;
            for (int i = 0; i < height; i++) {
                byte[] bt = new byte[width];
                System.arraycopy(destImg, (height - i - 1) * width, bt, 0, width);
                System.arraycopy(bt, 0, BMPData, BMPLen, bt.length);
                BMPLen += bt.length;
                System.arraycopy(b, 0, BMPData, BMPLen, gap);
                BMPLen += gap;
            }
        }
        // Only the first size bytes are decoded; decodeByteArray returns null if the data cannot
        // be decoded, so imgSrc[0] may be null.
        imgSrc[0] = BitmapFactory.decodeByteArray(BMPData, 0, size);
    }

    /**
     * 将灰度图像数据转换为 8 位 BMP 数据，返回 BMP 数据长度
     */
    private static int buildBmp(byte[] datain, byte[] dataout, int width, int height) {
        // Builds the same BMP as showimg, but into the caller's dataout, which must hold at least
        // the returned size. The returned size equals retlen after the loops: 1078 + lineWidth *
        // height.
        int retlen = 0;
        byte[] destImg;
        destImg = datain;
        byte buffer[] = new byte[1078];
        byte temp[] = new byte[54];
        temp[0] = 66;
        temp[1] = 77;// 文件头
        temp[10] = 54;// 偏移位置
        temp[11] = 4;// 偏移位置
        temp[14] = 40;// DIB头大小
        temp[26] = 1;// 位面数
        temp[28] = 8;// 位数

        int gap = width % 4;
        byte b[] = new byte[4];
        Arrays.fill(b, (byte) 0);
        System.arraycopy(temp, 0, buffer, 0, temp.length);
        int lineWidth = width;
        if (gap != 0) {
            lineWidth = width + (4 - gap);
        }
        int size = lineWidth * height + 1078;
        buffer[18] = (byte) (width & 0xff);
        buffer[19] = (byte) ((width >> 8) & 0xff);
        buffer[20] = (byte) ((width >> 16) & 0xff);
        buffer[21] = (byte) ((width >> 24) & 0xff);
        buffer[22] = (byte) (height & 0xff);
        buffer[23] = (byte) ((height >> 8) & 0xff);
        buffer[24] = (byte) ((height >> 16) & 0xff);
        buffer[25] = (byte) ((height >> 24) & 0xff);

        byte b2 = 0;
        for (int i = 54; i < 1078; i += 4) {
            buffer[i + 2] = (byte) b2;
            buffer[i + 1] = (byte) b2;
            buffer[i] = (byte) b2;
            buffer[i + 3] = (byte) 0;
            b2 += 1;
        }
        System.arraycopy(buffer, 0, dataout, 0, buffer.length);
        retlen += buffer.length;

        if (lineWidth == width) {
            for (int i = 0; i < height; i++) {
                byte[] bt = new byte[width];
                System.arraycopy(destImg, (height - i - 1) * width, bt, 0, width);
                System.arraycopy(bt, 0, dataout, retlen, bt.length);
                retlen += bt.length;
            }
        } else {
            gap = lineWidth - width;
            for (int i = 0; i < height; i++) {
                byte[] bt = new byte[width];
                System.arraycopy(destImg, (height - i - 1) * width, bt, 0, width);
                System.arraycopy(bt, 0, dataout, retlen, bt.length);
                retlen += bt.length;
                System.arraycopy(b, 0, dataout, retlen, gap);
                retlen += gap;
            }
        }
        return size;
    }

    /*
     * 7、将图片保存为模板
     */
    @Override
    public final
    int CreateTemplate(byte[] imgbuf, int ImageWidth, int ImageHeight, byte[] model) {
        // Downloads ImageWidth * ImageHeight raw bytes into the module, extracts features into
        // buffer 1 with CmdGenChar, then reads that template into model. A failure at download,
        // GenChar execution or GenChar status returns FP_INPUT_ERROR; a failure while reading the
        // template returns FP_PROCESS_ERROR.
        int[] snlength = new int[2];
        int iResult;
        if (device.CmdDownLoadImagebyte(imgbuf, (ImageWidth * ImageHeight))==1) {
            iResult = device.CmdGenChar(1, snlength);

            if (1 == iResult) {
                if (snlength[0] == 0) {
                    if (this.deviceMode == 5) {
                        iResult = device.CmdGetChar(1, model, snlength);
                    } else {
                        iResult = device.CmdGetCharExt(1, model, snlength);
                    }
                    if (iResult == 1) {
                        // 0：处理成功
                        if (snlength[0] == 0)
                            return FP_OK;
                        return FP_PROCESS_ERROR;
                    } else {
                        return FP_PROCESS_ERROR;
                    }
                } else
                    return FP_INPUT_ERROR;
            } else {
                return FP_INPUT_ERROR;
            }
        }

        return FP_INPUT_ERROR;
    }

    /*
     * 8、用图片模板生成特征：指纹比对
     */
    @Override
    public final int Match(byte[] imgbuf1, byte[] imgbuf2, int[] level) {
        // Loads the two templates into module buffers 1 and 2 and has the module compare them.
        // Returns 100 on a match and 0 for any failure; level[0] is set to 0 and is not changed
        // afterwards.
        int snMatch = 0;
        int[] matchResult = new int[1];
        int[] snlength = new int[2];
        // snlength[1] is reused to hold each command's execution result, while the commands write
        // their status into snlength[0].
        snlength[1] = 0;
        level[0] = 0;

        if (this.deviceMode == 5) {
            snlength[1] = device.CmdPutChar(1, imgbuf1, snlength);
        } else {
            snlength[1] = device.CmdPutCharExt(1, imgbuf1, snlength);
        }
        if (1 == snlength[1]) {
            if (snlength[0] == 0) {
                if (this.deviceMode == 5) {
                    snlength[1] = device.CmdPutChar(2, imgbuf2, snlength);
                } else {
                    snlength[1] = device.CmdPutCharExt(2, imgbuf2, snlength);
                }
                if (1 == snlength[1]) {
                    if (snlength[0] == 0) {
                        snlength[1] = device.CmdMatchChar(matchResult, snlength);
                        if (1 == snlength[1]) {
                            if (snlength[0] == 0)
                                snMatch = 100;
                            else
                                return 0;
                        } else
                            return 0;
                    } else
                        return 0;
                } else {
                    return 0;
                }
            } else
                return 0;
        } else {
            return 0;
        }

        return snMatch;
    }

    /*
     * 10、在指纹库里指纹搜索：确定身份
     */
    @Override
    public final
    int searchFinger(byte[] modelbuf, int[] IDBuffer, int[] TempData) {
        // Puts modelbuf into buffer 1 and searches the library with CmdSearchChar, which writes
        // into TempData and IDBuffer. A null modelbuf returns 0 without calling the device, a put
        // that did not execute returns FP_INPUT_ERROR, and other failures return 0.
        int[] snlength = new int[2];
        Log.e("Search", "----------------");

        if (modelbuf == null) {
            return 0;
        } else {
            if (this.deviceMode == 5) {
                snlength[1] = device.CmdPutChar(1, modelbuf, snlength);
            } else {
                snlength[1] = device.CmdPutCharExt(1, modelbuf, snlength);
            }
            if (1 == snlength[1]) {
                if (snlength[0] == 0) {
                    snlength[1] = device.CmdSearchChar(1, TempData, IDBuffer, snlength);
                    if (1 == snlength[1]) {
                        if (snlength[0] == 0)
                            return FP_OK;
                        else
                            return 0;
                    } else
                        return 0;
                } else
                    return 0;
            } else {
                return FP_INPUT_ERROR;
            }
        }
    }

    @Override
    /**
     * 12、获取指纹库中特征个数
     */
    public final
    int GetFBdata(byte[] zazstat, int[] maxNum, int[] total, int[] fprint_sn_temp) {
        // Reads the library capacity into maxNum[0], then scans the index in pages of 250 slots.
        // Occupied slots are counted into total[0], and the first empty slot number goes into
        // fprint_sn_temp[0], or 65535 if none is empty. zazstat must hold at least 250 bytes.
        // bl_snfind stays 1 until the first empty slot is recorded.
        int bl_snfind = 1;
        int count = 0;
        int[] snlength = new int[2];
        int i;
        PARA_TABLE dev_info = new PARA_TABLE();

        if (device.CmdReadParaTable(dev_info, snlength)==1) {
            if (snlength[0] == 0) {
                maxNum[0] = dev_info.dwFingerNum;
            } else{
                return 0;
            }
        } else {
            return 0;
        }

        // 查找空ID并统计特征数数量
        for (i = 0; i < maxNum[0]; i += 250) {
            if (1 == device.CmdGetMBIndex(zazstat, i, 250, snlength)) {
                if (snlength[0] == 0) {
                    for (int j = 0; j < 250; j++) {
                        if (zazstat[j] != 0) {
                            count += 1;// 已有指纹数
                        } else {
                            if (bl_snfind != 0) {
                                fprint_sn_temp[0] = i + j;
                                bl_snfind = 0;
                            }
                        }
                    }
                } else {
                    return 0;
                }
            } else {//异常
                return FP_INPUT_ERROR;
            }
        }
        if (bl_snfind != 0) {
            fprint_sn_temp[0] = 65535;
        }
        total[0] = count;
        return FP_OK;
    }

    /**
     * 13、保存特征于指定库中
     */
    @Override
    public final
    int saveTemplate(byte[] modelbuf1, byte[] modelbuf2, int[] snChar, int[] ManBankNo) {
        // Loads the two templates into buffers 1 and 2 and runs CmdMatchChar, which fills MBankNo.
        // It then stores into bank ManBankNo[0] with CmdStoreChar, passing snChar and MBankNo. A
        // non-zero status from either put or from the store returns 0; any other failure,
        // including a failed match, returns FP_INPUT_ERROR.
        int[] snlength = new int[2];
        int[] MBankNo = new int[1];
        if (this.deviceMode == 5) {
            snlength[1] = device.CmdPutChar(1, modelbuf1, snlength);
        } else {
            snlength[1] = device.CmdPutCharExt(1, modelbuf1, snlength);
        }
        if (1 == snlength[1])    // 1：成功执行
        {
            if (snlength[0] == 0)    //处理结果 0：成功
            {
                if (this.deviceMode == 5) {
                    snlength[1] = device.CmdPutChar(2, modelbuf2, snlength);
                } else {
                    snlength[1] = device.CmdPutCharExt(2, modelbuf2, snlength);
                }
                if (1 == snlength[1]) {
                    if (snlength[0] == 0) {
                        snlength[1] = device.CmdMatchChar(MBankNo, snlength);
                        if (1 == snlength[1]) {
                            if (snlength[0] == 0)    //合成成功
                            {
                                snlength[1] = device.CmdStoreChar(ManBankNo[0], snChar, MBankNo, snlength);
                                if (1 == snlength[1]) {
                                    if (snlength[0] == 0) {
                                        return FP_OK;
                                    } else {
                                        return 0;
                                    }
                                } else {
                                    return FP_INPUT_ERROR;
                                }
                            } else
                                return FP_INPUT_ERROR;
                        } else
                            return FP_INPUT_ERROR;
                    } else
                        return 0;
                } else
                    return FP_INPUT_ERROR;
            } else
                return 0;
        } else
            return FP_INPUT_ERROR;
    }

    @Override
    /**
     * 14、删除指纹库中指定ID指纹
     */
    public final
    int DelFp(int PageID) {
        // Deletes the template at PageID; returns 0 on a module status failure and FP_INPUT_ERROR
        // when the command does not execute.
        int[] snlength = new int[2];

        snlength[1] = device.CmdDelChar(PageID, snlength);
        if (1 == snlength[1])    // 1：成功执行
        {
            if (snlength[0] == 0)    //处理结果 0：成功
            {
                return FP_OK;
            } else
                return 0;
        } else

            return FP_INPUT_ERROR;
    }

    /**
     * 15、清空整个指纹库
     */
    @Override
    public final
    int EmptyFp() {
        int[] snlength = new int[2];

        // Clears the whole library with CmdResumeFactory, with the same three-way result as DelFp.
        snlength[1] = device.CmdResumeFactory(snlength);
        if (1 == snlength[1])    // 1：成功执行
        {
            if (snlength[0] == 0) {
                return FP_OK;
            } else {
                return 0;
            }
        } else
            return FP_INPUT_ERROR;
    }

    /**
     * These version strings are fixed text, not read from the module; ReadParameters is the method
     * that queries the module.
     */
    @Override
    /**
     * 6、ZAZ_Version
     */
    public final String ZAZ_Version() {
        return "v1.3";
    }

    @Override
    public final String getLibVersion() {
        return "MB-1000";
    }

    /**
     * 16、读取模块信息
     */
    @Override
    public final String ReadParameters() {
        // Builds text from the parameter table: capacity, model, software version and
        // manufacturer, separated by CRLF. Any command or status failure yields an empty string.
        String infomation = "";
        PARA_TABLE dev_info = new PARA_TABLE();
        int[] snlength = new int[2];

        snlength[1] = device.CmdReadParaTable(dev_info, snlength);

        if (snlength[1]==1) {
            if (snlength[0] == 0) {
                infomation = "指纹库大小:";
                infomation += ("" + (dev_info.dwFingerNum)) + "\r\n";

                infomation += ("产品型号:" + (dev_info.cproductModel)) + "\r\n";
                infomation += ("软件版本:" + dev_info.cSWVersion) + "\r\n";
                infomation += ("生产厂商:" + dev_info.cManuFacture);

            } else {
                return "";
            }
        } else {
            return "";
        }
        return infomation;
    }

    /**
     * 17、指纹图像质量检测（设备暂不支持，默认返回100）
     */
    @Override
    public final
    int ImageQuality(byte[] imgBuf, int[] Length, int[] nAddress) {
        return 100;
    }

    /**
     * 18、原始图像比对（设备暂不支持，默认返回0）
     */
    @Override
    public final
    int ImgMatch(byte[] imgbuf1, byte[] imgbuf2, int[] level) {
        return 0;
    }
}
