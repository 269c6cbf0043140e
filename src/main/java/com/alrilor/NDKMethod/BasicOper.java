/*
 * Bridges Java callers to native card-reader libraries that a static initializer loads, and adds a
 * thin Java layer for opening links, parsing replies and counting usage. A link is opened first:
 * natively with a device string, by a paired Bluetooth name that is resolved to an address, or
 * over AOA through SmartCardReader, with USB permission requested separately beforehand. Most
 * operations are native methods returning pipe-separated text, and the Java wrappers split that
 * text on the pipe and map fixed field positions onto IDCard or HealthCard objects, or chain
 * several native calls into one contact or contactless read. The *_system wrappers share one
 * static AlrilorApi, so dc_open_system has to run before them and dc_exit_system ends their use,
 * while smartCardReader decides which close path dc_exit_device takes.
 */
package com.alrilor.NDKMethod;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.alrilor.cardreader.SmartCardReader;
import com.alrilor.dc_licensesdk.RsLicense.DcRsLicense;
import com.alrilor.dc_licensesdk.RsLicense.LicenseVerifyConfig;
import com.alrilor.dc_licensesdk.viewmodel.IRsLicenseCallback;
import com.alrilor.driver.utils.HexDump;
import com.alrilor.driver.utils.SerialPortFinder;
import com.alrilor.entitys.HealthCard;
import com.alrilor.entitys.IDCard;
import com.alrilor.references.DCCallBack;
import com.decardapi.AlrilorApi;

import java.math.BigInteger;
import java.util.Set;

/**
 * Static facade over the native reader library. Most methods return "status|data" strings, where
 * status "0000" means success, and the *_system variants add usage counts through AlrilorApi.
 */
public class BasicOper {
    /**
     * Set by dc_SetBarcodeCallback and read by dc_BardCodeReceive; while it is null, received
     * barcode bytes are dropped without being decoded.
     */
    private static DCCallBack.BarcodeCallBack mBarcodeCallBack;
    /**
     * Shared counter store for every *_system wrapper and both monitor getters; dc_open_system
     * creates it and dc_exit_system sets it back to null.
     */
    private static AlrilorApi mAlrilorApi;
    /**
     * Non-null only between an "AOA" dc_open_device and the next dc_exit_device, which uses this
     * null check to pick SmartCardReader.Close over the native dc_exit.
     */
    private static SmartCardReader smartCardReader;
    /**
     * Starts at -1 and is overwritten only by the license callback registered in dc_init, so -1
     * means no callback has delivered a value yet.
     */
    public static long mHandle = -1;
    static {
        // On API level 17 and below two extra libraries are loaded before the main one. Because
        // loading happens in the static initializer, a missing library fails class initialization
        // and no method of this class can be used afterwards.
        if(Build.VERSION.SDK_INT<=17){
            System.loadLibrary("dcrf32");
            System.loadLibrary("wlt2bmp");
        }
        System.loadLibrary("dc_mobile_mate");
    }

    /*
        * 描述：LicenceServer,授权服务登录
        * 参数：Context套壳权限
        * 返回：无
        */
    public static void dc_init(Context context, String appId){
        // The config carries the caller's app id and a fixed init type of 2; nothing else is set
        // on the builder.
        LicenseVerifyConfig verifyConfig = new LicenseVerifyConfig.Builder()
                .setAppId(appId)
                .setInitType(2)
                .build();
        // The application context is passed rather than the caller's context, so the license
        // object gets a context tied to the application lifetime. mHandle changes only when
        // onLicenseCallBack runs, so a read right after dc_init may still see -1.
        DcRsLicense.getInstance(context.getApplicationContext(), verifyConfig).init(new IRsLicenseCallback() {
            @Override
            public void onLicenseCallBack(long data) {
                mHandle = data;
            }
        });
    }

    public static native void ReleaseAndroidContext();

    /*
   * 描述：打开通讯接口 同dc_open
   * 返回：<0：失败
   */
    public static int DcOpen(String md, Context context, String device, int baud)  {
       // Pure pass-through: returns exactly what the native dc_open returns, with the same
       // arguments, including the caller's Context.
       return dc_open(md, context, device, baud);

    }

    public static native int dc_open(String md, Context context, String device, int baud);

    /*
     * 描述：打开通讯接口，md为"AOA"时使用SmartCardReader
     */
    public static int dc_open_device(String md, Context context, String device, int baud) {
        // Routes on md alone: "AOA" goes to a fresh SmartCardReader, any other value to the native
        // dc_open. Setting smartCardReader here is what makes the later dc_exit_device close the
        // AOA reader instead of calling dc_exit.
        int result;
        // The comparison is exact and case-sensitive, so "aoa" takes the native branch; a null md
        // throws NullPointerException here.
        if (md.equals("AOA")) {
            smartCardReader = new SmartCardReader();
            result = smartCardReader.Open(context);
        } else {
            result = dc_open(md, context, device, baud);
        }
        return result;
    }

    /*
     * 描述：打开通讯接口并初始化次数统计
     */
    public static int dc_open_system(String md, Context context, String device, int baud) {
        // Only the first call creates AlrilorApi; later calls keep the first instance and ignore
        // the new context. Every *_system counter method and both monitor getters dereference
        // mAlrilorApi, so this must run after any dc_exit_system.
        if (mAlrilorApi == null) {
            mAlrilorApi = new AlrilorApi(context);
        }
        // The native open gets a null Context here, not the one passed in. The context is used
        // only to build AlrilorApi.
        return dc_open(md, null, device, baud);
    }

    /*
     * 描述：按名称在已配对蓝牙设备中查找并打开
     * 返回：-1：无蓝牙适配器，-2：未找到设备，-3：无已配对设备
     */
    public static int dc_openBluetooth(String md, Context context, String btName, int baud) {
        // getDefaultAdapter returns null on devices without Bluetooth, which maps to -1 before any
        // pairing lookup.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -1;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        // Three outcomes: -3 when nothing is paired, -2 when paired devices exist but none has
        // exactly btName, otherwise the native open result. The first device whose name equals
        // btName wins, and its hardware address is passed as the device string.
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                // Calling equals on btName means a paired device with a null name is simply
                // skipped; the match is case-sensitive.
                if (btName.equals(device.getName())) {
                    return dc_open(md, context, device.getAddress(), baud);
                }
            }
            return -2;
        }
        return -3;
    }

    public static native int dc_exit();

    /**
     * Closes whichever link dc_open_device opened. Clearing smartCardReader after Close means a
     * second call falls through to the native dc_exit instead of closing the same reader twice.
     */
    public static int dc_exit_device() {
        int result;
        if (smartCardReader != null) {
            result = smartCardReader.Close();
            smartCardReader = null;
        } else {
            result = dc_exit();
        }
        return result;
    }

    public static int dc_exit_system() {
        // Clearing mAlrilorApi before the native exit means any later *_system call throws
        // NullPointerException until dc_open_system runs again.
        mAlrilorApi = null;
        return dc_exit();
    }

    public static String[] dc_getSerialPortPaths() {
        // Builds a new SerialPortFinder on each call and returns its list of device paths, which
        // callers can pass as the device argument of the open methods.
        return new SerialPortFinder().getAllDevicesPath();
    }

    /*
     * 描述：请求已知读卡器的USB权限
     * 返回：0：成功，-1：获取服务失败，-2：未找到设备
     */
    public static int dc_AUSB_ReqPermission(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // setPackage keeps the permission broadcast inside this app, and FLAG_MUTABLE lets
        // UsbManager add the device and grant extras to the intent when it fires. Request code 0
        // with the same action means repeated calls reuse one PendingIntent.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.alrilor.usb").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        if (usbManager == null || permissionIntent == null) {
            // -1 covers a missing USB service; the device search below never runs in that case.
            return -1;
        }
        UsbDevice usbDevice = null;
        // getDeviceList is a map, so when several listed readers are attached the one picked first
        // is whichever the value iteration yields first.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            int vid = device.getVendorId();
            int pid = device.getProductId();
            // Both ids are compared as plain ints: a device matches only when its vendor id is one
            // of the two listed and its product id is in that vendor's own list.
            if ((vid == 9595 && (pid == 12305 || pid == 12306 || pid == 12304 || pid == 40961 || pid == 40963 || pid == 12337))
                    || (vid == 1137 && (pid == 28674 || pid == 41234 || pid == 41299))) {
                usbDevice = device;
                break;
            }
        }
        if (usbDevice == null) {
            return -2;
        }
        // The request is asynchronous. This returns 0 before the user answers, and the result
        // arrives as a broadcast with the "com.alrilor.usb" action.
        if (!usbManager.hasPermission(usbDevice)) {
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
        return 0;
    }

    /*
     * 描述：请求已知读卡器的USB权限，使用自定义广播action
     * 返回：0：成功，-1：获取服务失败，-2：未找到设备
     */
    public static int dc_AUSB_ReqPermission(Context context, String action) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Same flow as the single-argument overload, but the broadcast uses the caller's action,
        // so the caller must register a receiver for that action to learn the user's answer.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        if (usbManager == null || permissionIntent == null) {
            return -1;
        }
        UsbDevice usbDevice = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            int vid = device.getVendorId();
            int pid = device.getProductId();
            // The second vendor's product list here has two more entries than the single-argument
            // overload, so some readers are found by this overload and reported as -2 by the
            // other.
            if ((vid == 9595 && (pid == 12305 || pid == 12306 || pid == 12304 || pid == 40961 || pid == 40963 || pid == 12337))
                    || (vid == 1137 && (pid == 28674 || pid == 28675 || pid == 41234 || pid == 41299 || pid == 41267))) {
                usbDevice = device;
                break;
            }
        }
        if (usbDevice == null) {
            return -2;
        }
        if (!usbManager.hasPermission(usbDevice)) {
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
        return 0;
    }

    public static native int InitComm(Context context);

    public static native int InitCommExt();

    public static native int CloseComm();

    public static native String iSetCardSlot(int iSlot);

    public static native int setInitParameter(int iType, String sValue, int iLen);




    public static int setInitParameterAuthor(int iType, String sValue, int iLen) {
        // Forwards all three arguments unchanged to the native setInitParameter and returns its
        // result.
        return setInitParameter(iType, sValue, iLen);
    }

    public static native void setKeyboardType(int iType);

    public static native int Authenticate();
    public static native String iReadSIEF05();
    public static native String iReadSIEF06();

    public static native String GetSAMID();
    public static native String GetDeviceID();

    public static native String MfrInfo();

    public static native int InstallKey(String fileName, int keyNo, String key);


    /**
     * Reply source for Read_Content_Info, which passes its type argument straight through as this
     * parameter.
     */
    public static native String Read_Content(int timeout);

    /**
     * Returns null only when the reply is empty. For type 2 the fields start at index 1 and only
     * nine text fields are read; for any other type they start at index 0 with photo hex at 9,
     * fingerprint hex at 10 and, for type 3 only, extra data at 11.
     */
    public static IDCard Read_Content_Info(int type) {
        String result = Read_Content(type);
        Log.i("Read_Content", result);
        if (!result.equals("")) {
            // Limit -1 keeps trailing empty fields, so "a|b|" yields three elements instead of two
            // and fixed indices stay aligned when the last fields are empty; a reply with too few
            // fields still throws ArrayIndexOutOfBoundsException.
            String[] arr = result.split("\\|", -1);
            IDCard idCard = new IDCard();
            if (type != 2) {
                idCard.setName(arr[0]);
                idCard.setSex(arr[1]);
                idCard.setNation(arr[2]);
                idCard.setBirthday(arr[3]);
                idCard.setAddress(arr[4]);
                idCard.setId(arr[5]);
                idCard.setOffice(arr[6]);
                idCard.setStartTime(arr[7]);
                idCard.setEndTime(arr[8]);
                idCard.setPhotoDataHexStr(arr[9]);
                // The photo is kept twice, as the original hex text and as bytes from HexDump, so
                // callers can use either form.
                idCard.setPhotoData(HexDump.hexStringToByteArray(arr[9]));
                idCard.setFingerprintData(HexDump.hexStringToByteArray(arr[10]));
                if (type == 3) {
                    idCard.setExtraData(arr[11]);
                }
                return idCard;
            }
            // The type 2 layout carries no photo or fingerprint, so those IDCard fields stay unset
            // on this path.
            idCard.setName(arr[1]);
            idCard.setSex(arr[2]);
            idCard.setNation(arr[3]);
            idCard.setBirthday(arr[4]);
            idCard.setAddress(arr[5]);
            idCard.setId(arr[6]);
            idCard.setOffice(arr[7]);
            idCard.setStartTime(arr[8]);
            idCard.setEndTime(arr[9]);
            return idCard;
        }
        return null;
    }

    /**
     * Reply source for ReadHealthCard, which expects "0000" first and at least ten pipe-separated
     * fields.
     */
    public static native String ReadHealthCardInfo();

    public static void dc_SetBarcodeCallback(DCCallBack.BarcodeCallBack dcBarcodeCallBack){
        // Replaces any earlier callback; passing null turns barcode delivery off because
        // dc_BardCodeReceive checks for null first.
        mBarcodeCallBack = dcBarcodeCallBack;
    }

    /*
      * 描述：条码回调
      * 参数：无
      * 返回：无
      */
    public static void dc_BardCodeReceive(byte[] decode){
        if(mBarcodeCallBack!= null){
            String codeStr = new String(decode);
            mBarcodeCallBack.Receive(codeStr);
        }
    }


    public static native String dc_procommandInt_hex(String strCom,int timeout);

    /**
     * dc_cpuapduresponInt_hex is the contact-card APDU call that dc_SSCard_Serial_Number and
     * dc_readIc chain after a successful dc_cpureset_hex.
     */
    public static native String dc_cpuapdu_hex(String strCom);

    public static native String dc_cpuapduInt_hex(String strCom);

    public static native String dc_cpuapduresponInt_hex(String strCom);

    public static native String dc_cpuapdusourceEXT_hex(String strCom);

    public static native String dc_pro_commandsource_int(String strCom,int timeout);

    /**
     * Contactless APDU call; dc_SSCard_Serial_Number and dc_readIc always pass a timeout of 7
     * after dc_pro_resethex succeeds.
     */
    public static native String dc_pro_commandhex(String strCom,int timeout);

    public static native String dc_pro_halt();

    /**
     * Contactless card reset used by both contactless read paths and counted by
     * dc_pro_resethex_system.
     */
    public static native String dc_pro_resethex();

    /**
     * Contact card reset shared by dc_SAMReset_system, dc_cpureset_hex_system and both contact
     * read paths, each of which checks its first field for "0000".
     */
    public static native String dc_cpureset_hex();

    /**
     * Closes the contact path; both contact read paths call it whenever dc_setcpu succeeded, even
     * if later steps failed.
     */
    public static native String dc_cpudown();

    /**
     * Opens the contactless path; the read helpers call dc_reset_close afterwards whenever this
     * returned "0000", and dc_reset_system records its success.
     */
    public static native String dc_reset();


    /*
    * 描述：扫码设备开始扫码
    */
    public static native String dc_Scan2DBarcodeStart(int iWaitS);

    /*
     * 描述：扫码设备读取扫码数据
     */
    public static native  String dc_Scan2DBarcodeGetData();


    /*
    * 描述：扫码设备退出扫码
    */
    public static native String dc_Scan2DBarcodeExit();

    /*
 * 描述：扫码设备参数设置
 */
    public static native String dc_Config2DBarcode(int iWaitS,int iADDR);

    public static native String dc_Scan2DBarcode(int iWaitS);

    public  native static String dc_CitizenCard();



    /**
     * Asks the native reader with a fixed first argument of 2 and the caller's type as style, and
     * returns null unless the reply starts with "0000". For type 2 only the second field is kept
     * as extra data; otherwise the second field selects one of three field layouts.
     */
    public static IDCard dc_IdCardReadCardInfo(int type){
        String result = dc_IdCardReadCardInfo(2, type);
        Log.i("dc_IdCardReadCardInfo",result);
        if(result.startsWith("0000")){
            // Field 1 is the card kind after the status at field 0; a kind other than "0", "1" or
            // "2" still returns an IDCard, but with no fields set.
            String[] arr = result.split("\\|",-1);
            IDCard idCard = new IDCard();
            if(type == 2) {
                idCard.setExtraData(arr[1]);

            }else{
                String citizenIdCardType = arr[1];
                if(citizenIdCardType.equals("0")){
                    // Kind "0": photo hex at index 11 and fingerprint hex at 12, and with type 3
                    // extra data at 13, so a type 3 reply needs at least 14 fields.
                    idCard.setType(0);
                    idCard.setName(arr[2]);
                    idCard.setSex(arr[3]);
                    idCard.setNation(arr[4]);
                    idCard.setBirthday(arr[5]);
                    idCard.setAddress(arr[6]);
                    idCard.setId(arr[7]);
                    idCard.setOffice(arr[8]);
                    idCard.setStartTime(arr[9]);
                    idCard.setEndTime(arr[10]);
                    idCard.setPhotoDataHexStr(arr[11]);
                    idCard.setPhotoData(HexDump.hexStringToByteArray(arr[11]));
                    idCard.setFingerprintData(HexDump.hexStringToByteArray(arr[12]));

                    if(type == 3){
                        idCard.setExtraData(arr[13]);
                    }
                }else{
                    if(citizenIdCardType.equals("1")){
                        // Kind "1" has twelve text fields from index 2, pushing photo to 14,
                        // fingerprint to 15 and type 3 extra data to 16.
                        idCard.setType(1);
                        idCard.setForeign_name(arr[2]);
                        idCard.setForeign_sex(arr[3]);
                        idCard.setForeign_id(arr[4]);
                        idCard.setForeign_citizenship(arr[5]);
                        idCard.setForeign_chinese_name(arr[6]);
                        idCard.setForeign_expire_start_day(arr[7]);
                        idCard.setForeign_expire_end_day(arr[8]);
                        idCard.setForeign_birth_day(arr[9]);
                        idCard.setForeign_version_number(arr[10]);
                        idCard.setForeign_department_code(arr[11]);
                        idCard.setForeign_type_sign(arr[12]);
                        idCard.setForeign_reserved(arr[13]);
                        idCard.setPhotoDataHexStr(arr[14]);
                        idCard.setPhotoData(HexDump.hexStringToByteArray(arr[14]));
                        idCard.setFingerprintData(HexDump.hexStringToByteArray(arr[15]));

                        if(type == 3){
                            idCard.setExtraData(arr[16]);
                        }
                    }else{
                        if(citizenIdCardType.equals("2")){
                            // Kind "2" has ten text fields from index 2, so photo sits at 12,
                            // fingerprint at 13 and type 3 extra data at 14.
                            idCard.setType(2);
                            idCard.setHongkong_macao_taiwan_nameStr(arr[2]);
                            idCard.setHongkong_macao_taiwan_sexStr(arr[3]);
                            idCard.setHongkong_macao_taiwan_birth_dayStr(arr[4]);
                            idCard.setHongkong_macao_taiwan_addressStr(arr[5]);
                            idCard.setHongkong_macao_taiwan_idStr(arr[6]);
                            idCard.setHongkong_macao_taiwan_officeStr(arr[7]);
                            idCard.setHongkong_macao_taiwan_expire_start_dayStr(arr[8]);
                            idCard.setHongkong_macao_taiwan_expire_end_dayStr(arr[9]);
                            idCard.setHongkong_macao_taiwan_traffic_permit_numStr(arr[10]);
                            idCard.setHongkong_macao_taiwan_sign_issue_timeStr(arr[11]);
                            idCard.setPhotoDataHexStr(arr[12]);
                            idCard.setPhotoData(HexDump.hexStringToByteArray(arr[12]));
                            idCard.setFingerprintData(HexDump.hexStringToByteArray(arr[13]));

                            if(type == 3){
                                idCard.setExtraData(arr[14]);
                            }
                        }
                    }
                }
            }


            return idCard;
        }
        return null;
    }



    /**
     * Native reply source for the IDCard wrapper above, which always passes 2 as iLanguage.
     */
    public static native String dc_IdCardReadCardInfo(int iLanguage,int iStyle);

    /**
     * Parses exactly like dc_IdCardReadCardInfo(int), but the reply comes from the private native
     * dc_SamAReadCardInfoString and iCount plays the role of type: 2 keeps only field 1, 3 adds
     * the trailing extra-data field.
     */
    public static IDCard dc_SamAReadCardInfo(int iCount){
        String result = dc_SamAReadCardInfoString(iCount);
        Log.i("dc_SamAReadCardInfo",result);
        if(result.startsWith("0000")){
            String[] arr = result.split("\\|",-1);
            IDCard idCard = new IDCard();
            if(iCount == 2){
                idCard.setExtraData(arr[1]);
            }else{
                String citizenIdCardType = arr[1];
                if(citizenIdCardType.equals("0")){
                    idCard.setType(0);
                    idCard.setName(arr[2]);
                    idCard.setSex(arr[3]);
                    idCard.setNation(arr[4]);
                    idCard.setBirthday(arr[5]);
                    idCard.setAddress(arr[6]);
                    idCard.setId(arr[7]);
                    idCard.setOffice(arr[8]);
                    idCard.setStartTime(arr[9]);
                    idCard.setEndTime(arr[10]);

                    idCard.setPhotoDataHexStr(arr[11]);
                    idCard.setPhotoData(HexDump.hexStringToByteArray(arr[11]));
                    idCard.setFingerprintData(HexDump.hexStringToByteArray(arr[12]));
                    if(iCount == 3){
                        idCard.setExtraData(arr[13]);
                    }
                }else{
                    if(citizenIdCardType.equals("1")){
                        idCard.setType(1);

                        idCard.setForeign_name(arr[2]);
                        idCard.setForeign_sex(arr[3]);
                        idCard.setForeign_id(arr[4]);
                        idCard.setForeign_citizenship(arr[5]);
                        idCard.setForeign_chinese_name(arr[6]);
                        idCard.setForeign_expire_start_day(arr[7]);
                        idCard.setForeign_expire_end_day(arr[8]);
                        idCard.setForeign_birth_day(arr[9]);
                        idCard.setForeign_version_number(arr[10]);
                        idCard.setForeign_department_code(arr[11]);
                        idCard.setForeign_type_sign(arr[12]);
                        idCard.setForeign_reserved(arr[13]);

                        idCard.setPhotoDataHexStr(arr[14]);
                        idCard.setPhotoData(HexDump.hexStringToByteArray(arr[14]));
                        idCard.setFingerprintData(HexDump.hexStringToByteArray(arr[15]));

                        if(iCount == 3){
                            idCard.setExtraData(arr[16]);
                        }
                    }else{
                        if(citizenIdCardType.equals("2")){
                            idCard.setType(2);
                            idCard.setHongkong_macao_taiwan_nameStr(arr[2]);
                            idCard.setHongkong_macao_taiwan_sexStr(arr[3]);
                            idCard.setHongkong_macao_taiwan_birth_dayStr(arr[4]);
                            idCard.setHongkong_macao_taiwan_addressStr(arr[5]);
                            idCard.setHongkong_macao_taiwan_idStr(arr[6]);
                            idCard.setHongkong_macao_taiwan_officeStr(arr[7]);
                            idCard.setHongkong_macao_taiwan_expire_start_dayStr(arr[8]);
                            idCard.setHongkong_macao_taiwan_expire_end_dayStr(arr[9]);
                            idCard.setHongkong_macao_taiwan_traffic_permit_numStr(arr[10]);
                            idCard.setHongkong_macao_taiwan_sign_issue_timeStr(arr[11]);
                            idCard.setPhotoDataHexStr(arr[12]);
                            idCard.setPhotoData(HexDump.hexStringToByteArray(arr[12]));
                            idCard.setFingerprintData(HexDump.hexStringToByteArray(arr[13]));

                            if(iCount == 3){
                                idCard.setExtraData(arr[14]);
                            }
                        }
                    }
                }
            }
            return idCard;
        }
        return null;
    }
    /**
     * Returns null unless the reply starts with "0000"; fields 1 to 8 are text and field 9 is
     * photo hex.
     */
    public static HealthCard ReadHealthCard() {
        HealthCard healthCard = null;
        String result = ReadHealthCardInfo();

        if (result.startsWith("0000")) {
            String[] arr = result.split("\\|", -1);
            healthCard = new HealthCard();
            healthCard.setName(arr[1]);
            healthCard.setSex(arr[2]);
            healthCard.setNation(arr[3]);
            healthCard.setBirthday(arr[4]);
            healthCard.setPlaceOfBirth(arr[5]);
            healthCard.setId(arr[6]);
            healthCard.setHealthCardNum(arr[7]);
            healthCard.setRecordNum(arr[8]);
            // A single space in field 9 leaves the photo unset; any other value, even an empty
            // one, goes to HexDump. Unlike IDCard, the photo hex text itself is not stored.
            if (!arr[9].equals(" ")) {
                healthCard.setPhotoData(HexDump.hexStringToByteArray(arr[9]));
            }
        }
        return healthCard;
    }

    /**
     * Same status check as ReadHealthCard; fields 1 to 9 fill the text fields and field 10
     * supplies the photo, with no fingerprint or extra data on this path.
     */
    public static IDCard dc_get_i_d_raw_info() {
        IDCard idCard = null;
        String result = dc_get_i_d_raw_string();
        if (result.startsWith("0000")) {
            String[] arr = result.split("\\|", -1);
            idCard = new IDCard();
            idCard.setName(arr[1]);
            idCard.setSex(arr[2]);
            idCard.setNation(arr[3]);
            idCard.setBirthday(arr[4]);
            idCard.setAddress(arr[5]);
            idCard.setId(arr[6]);
            idCard.setOffice(arr[7]);
            idCard.setStartTime(arr[8]);
            idCard.setEndTime(arr[9]);
            idCard.setPhotoData(HexDump.hexStringToByteArray(arr[10]));
            idCard.setPhotoDataHexStr(arr[10]);
        }
        return idCard;
    }

    public static native String dc_get_i_d_raw_string();

    /**
     * The ID card count is increased before the read, so it grows on every call, including reads
     * that fail or return null.
     */
    public static IDCard dc_SamAReadCardInfo_system(int mb){
        mAlrilorApi.calculationCounts(Constants.IDCARDCOUNT);
        return BasicOper.dc_SamAReadCardInfo(mb);
    }

    /**
     * Private, so callers reach this reply only through dc_SamAReadCardInfo(int); the public
     * native with byte-array parameters further down is a separate overload.
     */
    private native static String dc_SamAReadCardInfoString(int iCount);

    public static native String dc_SamAReadSerialNumber();

    public static native String dc_SamAControl(int iLanguage,String strCom);


    public static native String SD_IFD_Init();

    public static native String SD_IFD_PlayVoice(int iVolume);


    public static native String SD_IFD_LEDDisplay(int iType,int iTime1,String strLight,int iTime2);

    public static native String SD_IFD_GetPIN();


    public static native String SD_IFD_GetPINPro(int iSecond,int iLenght);


    public static native String SD_IFD_GetEnPIN();

    public static native String SD_IFD_GetEnPINPro(int iSecond,int iLenght,int iType);

    public static native String SD_IFD_GetEnPINBlock(int iType,int iIndex,String strLevTime,int iTime);


    public static native String SD_IFD_SetKeyLength(int iKeyLength);


    public static native String SD_IFD_SetMainKey(int iMKIndex,String strMK,String strKeyHead);


    public static native String SD_IFD_SetWorkKey(int iMKIndex,int iWKIndex,String strWK);

    public static native String SD_IFD_ActWorkKey(int iMKIndex,int iWKIndex);


    public static native String SD_IFD_DES(int iType,String strInput);

    public static native String SD_IFD_DesCaculate(String strInput,int iType);

    public static native String SD_IFD_CreateMac(String strInput);


    public static native String SD_IFD_SelecetDes(int iIndex);

    public static native String SD_IFD_DrawScreen(String strInput);

    public static native String SD_IFD_GetScreenAttribute(int iType);

    public static native String SD_IFD_GetVersion();

    public static native String SD_IFD_ReadSerialNumber();

    public static native String SD_IFD_Scan2DBarcodeStart(int iWaitS);

    public static native String SD_IFD_Scan2DBarcodeGetData();

    public static native String SD_IFD_Scan2DBarcodeExit();


    public static native String SD_InstallKey(int iMKIndex,String strMK);

    public static native String dc_getfingerdata();





    public static native String dc_GetInputPass(int iLength);


    public static native String dc_GetEnPass(int iLength,String strCardNum);


    public static native String dc_GetEnPassAddr(int iLength,String strCardNum,String strIP);

    public static native String dc_PassGet();


    public static native String dc_PassIn(int iValue);

    public static native String dc_PassCancel();

    public static native String dc_pass_key_value(int lenght);

    public static native String dc_pass_key_value2(int lenght);

    public static native String dc_play_voice(int index);

    public static native String dc_playvoice(int index);

    public static native String dc_request_b_hex(byte bMode,byte bNumber);

    public static native String dc_card_fm11rf005(int mode);

    public static native String dc_read_fm11rf005(int block);

    public static native String dc_halt();

    public static native String dc_decrement(int block, int value);

    public static native String dc_decrement_ml(int value);

    public static native String dc_increment(int block, int value);

    public static native String dc_transfer(int block);

    public static native String dc_restore(int block);

    public static native String dc_initval(int block, int value);

    public static native String dc_initval_ml(int value);

    public static native String dc_readval(int block);

    public static native String dc_readval_ml();
    /**
     * Contact-slot selector: both contact read paths pass 0, while dc_SAMReset_system passes its
     * mode, which must be above 1.
     */
    public static native String dc_setcpu(int iType);
    public static native String dc_setcpupara(int iReset,int iPK,int iEnPK );
    public static native String dc_read_4442_hex(int iCount, int iLength);
    public static native String dc_write_4442_hex(int iCount, int iLength, String strCom);
    public static native String dc_swr_eeprom_hex(int iPro,  String strCom);
    public static native String dc_changepin_4442_hex(String strCom);
    public static native String dc_verifypin_4442_hex(String strCom);
    public static native String dc_readpin_4442_hex();
    public static native String dc_readpincount_4442();
    public static native String dc_down_4442();
    public static native String dc_read_4428_hex(int iCount, int iLength);
    public static native String dc_writeprotect_4442_hex(int iCount, int iLength, String strCom);
    public static native String dc_readprotect_4442_hex(int iCount, int iLength);
    public static native String dc_write_4428_hex(int iCount, int iLength, String strCom);
    public static native String dc_writeprotect_4428_hex(int iCount, int iLength, String strCom);
    public static native String dc_readprotect_4428_hex(int iCount, int iLength);
    public static native String dc_changepin_4428_hex(String strCom);
    public static native String dc_verifypin_4428_hex(String strCom);
    public static native String dc_readpin_4428_hex();
    public static native String dc_readpincount_4428();
    public static native String dc_down_4428();
    public static native String dc_Check_4428();
    public static native String dc_card_exist();
    public static native String dc_read_hex(int block);
    public static native String dc_write_hex(int block,String strData);
    public static native String dc_changeb3_hex(int block,String strKeyA,byte bAccess0,byte bAccess1,byte bAccess2,byte bAccess3,byte bBk,String strKeyB);
    public static native String dc_startreadmag();
    public static native String dc_stopreadmag();
    public static native String dc_readmag();
    public static native String dc_readmagcardall(int nRet);
    public static native String dc_read_102(int iOffset,int iLength);
    public static native String dc_write_102(int iOffset,int iLength,String strData);
    public static native String dc_changepass_102(short iness,String strOB);
    public static native String dc_readcount_102(short iness);
    public static native String dc_checkpass_102(short iness,String strPass);
    public static native String dc_check_102();
    public static native String dc_fuse_102();
    public static native String dc_down_102();
    public static native String dc_Check_4442();
    public static native String dc_changekey_ulc_hex(String strKey);
    public static native String dc_auth_ulc_hex(String strKey);
    public static native String dc_fingerprint_io_control_hex(int iCom,String strPT);
    public static native String dc_ModuleHeartbeatPacketControl(int slot, int control);
    public static native String dc_SetCpuVoltage(int voltage);
    public static native String dc_ModulePowerControl(int slot, int control);
    public static native String dc_TtsVoiceConfig(int iMode, int iPitch);
    public static native String dc_TtsVoicePlay(int iMode,byte[] msg);
    public static native String dc_PinpadCommunication(String strADPU,int iWaitS);

    public static native void CreateAndroidContext(Context context);
    public static native String dc_DfuAccess();
    public static native String dc_DfuBegin(int mode,long lenght);
    public static native String dc_DfuPocess(int index,byte[] ver);
    public static native String dc_WordStockBegin(int mode,long lenght);
    public static native String dc_WordStockPocess(int mode,int index,long offset,byte[] data);
    public static native String dc_KeypadOpen(int slot);
    public static native String dc_KeypadClose(int slot);
    public static native String dc_KeypadLoadKey(int slot,int keyType,int keyIndex,int rootKeyType,int rootKeyIndex,String key,int Lenght,String checkKey);
    public static native String dc_KeypadGetKeyType(int slot,int KeyType,int KeyIndex);
    public static native String dc_KeypadClearKey(int slot,int KeyType,int KeyIndex);
    public static native String dc_KeypadAlgorithm(int slot,int keyType,int keyIndex,int algorithm,int mode,String data);
    public static native String dc_SetUsbMode(int mode);
    public static native String dc_ICCardInfo(String strCom,String strGOP);
    public static native int dc_setLanguageEnv(int language);
    public static native String dc_LcdDisplayText(Context context,int xScript, int yScript, int xWidth, int yHeight,String strInput);
    public static native String dc_printstatus();
    public static native String dc_checkprint();
    public static native String dc_printcharacter(byte[] sText);
    public static native String dc_setprint(int iFlag,int iContrast,int iBlackMark,int iForward,int iBackOff,int iSpeed); //打印参数设置
    public static native String dc_printOnedimensional(int iAlignFlag,int iHorizontalTime,int iCheckFlag,byte[] strBardCode);
    public static native String dc_printenter(int iLine);
    public static native String dc_printPicture(int iOpt,int iWidth,int iX,int iYstartFlag,int iFlag,byte[] bmpBUFF); //黑白图片打印
    public static native String dc_tripledes_hex(String strValue,int iFlag, String strKey);
    public static native String dc_srd_eeprom_hex(int ipro,int ibyte);
    public static native String dc_lcdclrscrn(int iFlag);//清屏
    public static native String dc_getver();
    public static native String dc_readdevsnr();
    public static native String dc_writedevsnr(String strSnr);
    public static native String dc_gettime();
    public static native String dc_gettimehex();
    public static native String dc_settime_hex(String strTime);
    public static native String dc_getinputkey(int iMode,int iLength,int iTimeout);
    public static native String dc_LedControl(int iMode);
    public static native String dc_LedDisplay(int iMode,int iColor,int iTime);
    public static native String dc_PulseSignalControl(int iPort,int iMode,int iWidth,int iCount);
    public static native String dc_2dot4_command(String strCom,int iTimeout);
    public static native String dc_dcrf32_json_parse(String strJson);
    public static native int dc_wlt2bmp(byte[] wltdata, byte[] bmpdata);//wlt转bmp函数
    public static native String dc_dispinfo(int iX,int iY,String strInfor);//字符串显示
    public static native String dc_dispinfoSrc(int iX,int iY,byte[] data);//byte类型显示
    public static native String dc_pro_resetInt_hex();//非接接口复位命令
    public static native String dc_load_key_hex(int iMode,int ibyte,String strCom );// 装载密钥
    public static native String dc_authentication(int iMode, int block);
    public static native String dc_authentication_pass(int iMode, int blok, String strKey);//验证密码
    public static native String dc_ActivateCard(String strKey);//激活非接CPU卡
    public static native String dc_beep(int iCom);//输出蜂鸣
    public static native String dc_ctlled(int iMode, int iXz);//输出灯光
    /**
     * Used as the card-present check in both contact read paths and, counted on success, by
     * dc_card_status_system.
     */
    public static native String dc_card_status();//检查卡片状态
    /**
     * Reply source for dc_otherCpu_count_system, which reads a card code from its second field.
     */
    public static native String dc_CheckCard();
    public static native String dc_MulticardStatus();
    public static native String dc_RequestMultiCard();
    public static native String dc_request(int iMode);
    public static native String dc_anticoll2(int ibcnt);//多卡选择工作卡
    public static native String dc_typeab_card_status();//检查非接 Type AB 卡状态
    public static native String dc_select(String strUID);//选定指定 UID 的卡
    public static native String dc_select2(String strUID);//选定指定 UID 的卡
    public static native String dc_attrib(String strUID, int iMode);
    public static native String dc_resetdevice();
    public static native String dc_RestDevice();
    public static native String dc_WakeDevice();
    public static native String dc_pro_commandlinkEXT_hex(String sintCommand, int leng, int maxLen);//发送APDU指令 并指定响应数据最大长度
    public static native String dc_reset_close();//关闭非接触式接口
    /**
     * The contactless read paths call it with 0 before requesting a card with dc_card_n_hex(1).
     */
    public static native String dc_config_card(int iType);
    public static native String dc_CreatMacDataECB(int mode, int keyIndex, String str);//计算MAC


    public static native String dc_InstallKbKey(int mode,int keyIndex, String str);

    public static native String dc_cardAB();

    public static native String dc_card_b_hex();

    public static native String dc_card_hex(int ibcnt);

    public static native String dc_card_n_hex(int ibcnt);

    public static native String dc_card_double_hex(int ibcnt);

    public static native String dc_CreatDesData(int mode,int keyIndex,String str);

    public static native String dc_CreatDesDataECB(int mode,int keyIndex,String str);

    public static native String dc_CreatSm4Data(int mode,int keyIndex,String str);

    public static native String dc_CreatSm4DataECB(int mode,int keyIndex,String str);

    public static native String dc_QpbocDebit(String amount,String data);

    public static native String dc_des_hex(String str,int mode,String str1);

    public static native String dc_anticoll(int ibcnt);//非接读卡id

    public static native String dc_disp_str(String str);

    public static native String dc_NotifyMainAppState(int state);

    public static native String dc_get_idsnr();

    public static native String dc_getuid_i_d();
    public static native short dc_ParseTextInfo(int type,int length,byte[] name,
                                                byte[] Sex,byte[] Ethnic,byte[] Birthday,byte[] Address,
                                                byte[] ID,byte[] Authority,byte[] EffectiveDateStart,
                                                byte[] EffectiveDateEnd,byte[] Reserved,byte[] GAT0191Ver);

    public static native short dc_ParsePhotoInfo(int type,int length,byte[] WltBuf,byte[] RGBBuf,byte[] BmpBuf);

    public static native short dc_ParseOtherInfo(int flag,byte[] rawdata,byte[] finger);//指纹

    /**
     * Overload of the Java dc_SamAReadCardInfo(int) with a different parameter list; it returns a
     * native short rather than an IDCard.
     */
    public static native short dc_SamAReadCardInfo(int iLanguage,byte[] type,byte[] name,byte[] sex,
                                                   byte[] nation,byte[] birthday,byte[] addr,
                                                   byte[] code,byte[] validT);

    public static native short dc_ParseTextInfoForForeigner(int type,int length,byte[] sName,byte[] sSex,byte[] sID,byte[] sNationalityCode,
                                               byte[] sPictureType,
                                               byte[] sValidBegin,byte[] sValidEnd,
                                               byte[] sBirthdate,byte[] sVersionNum,byte[] sDepartCode,
                                               byte[] sPersonalTypeSign,byte[] sReserve,byte[] sFingerNum);



    public static native short dc_ParseTextInfoForHkMoTw(int type,int length,byte[] sName,byte[] sEnglishName,byte[] sSex,byte[] ssBirthdate,
                                                byte[] sAddrchar,byte[] sID,
                                                byte[] sHomeAddr,byte[] sValidBegin,byte[] sValidEnd,
                                                byte[] sVersionNum,byte[] sApplyPlace,
                                                byte[] sCardType,byte[] sCardTypeSign,byte[] sReserve,byte[] sFingerNum);


    public static native String dc_ParseTextInfoForForeignerString(String str);

    public static native String dc_ParseTextInfoForHkMoTwString(String str);

    public static native String dc_ParseTextInfoString(String str);

    public static native String dc_getSdkver();

    /*
* 描述：获取设备硬件唯一ID
*/
    public static native String dc_GetDeviceUid();

    /*
* 描述：设置设备硬件唯一ID
*/
    public static native String dc_SetDeviceUid(String id);

    /*
* 描述：电池电量查询
*/
    public static native String dc_GetBatteryValue();

    /*
     * 描述：防拆检测设置
     */
    public static native String dc_SetTamperSense(int senseMode, int senseInterval,  String expandData);

    /*
     * 描述：开启或关闭设备背光
     * 参数：Boolean 类型，open代表开启 true  close代表关闭 false
     */
    public static native String dc_ctlbacklight(boolean open);

    /*
     * 描述：设置键盘密钥ID
     */
    public static native String dc_SetKbKeyID(int keyId);


    /*
     * 描述：获取芯片ID号
     */
    public static native String dc_GetChipIdNumber();

     /*
     * 描述：获取ARQC
     */
     public static native String dc_GetArqc(int alg, String str, String key);

    public static native String dc_SelfServiceDeviceCardEject(int iMode, int iTimeout);

    public static native String dc_SelfServiceDeviceCardInject(int iMode, int iTimeout);

    public static native String dc_SelfServiceDeviceCardMove(int iMode, int iTimeout);

    public static native String dc_SelfServiceDeviceCardStatus();

    public static native String dc_SelfServiceDeviceCheckCardType();

    public static native String dc_SelfServiceDeviceConfig(int iMode);

    public static native String dc_SelfServiceDeviceConfigBack(int iMode);

    public static native String dc_SelfServiceDeviceConfigFront(int iMode);

    public static native String dc_SelfServiceDeviceConfigPlace(int iMode);

    public static native String dc_SelfServiceDeviceReset();

    public static native String dc_SelfServiceDeviceSensorStatus();


    /*
          * 描述：SAM卡复位，mode需大于1
          */
    public static String dc_SAMReset_system(int mode, int flag, int baudrate){
        // mode is passed both to dc_setcpu and as the first argument of dc_setcpupara. Any mode of
        // 1 or less returns the fixed "0001" reply without touching the reader.
        if(mode>1) {
            String string1 = BasicOper.dc_setcpu(mode);
            // dc_setcpupara runs even when dc_setcpu has already failed, because both results are
            // only checked afterwards.
            String string2 = BasicOper.dc_setcpupara(mode, flag, baudrate);
            String[] array1 = string1.split("\\|", -1);
            String[] array2 = string2.split("\\|", -1);
            // On failure this returns the reply of the call that failed, dc_setcpu's first. The SAM
            // reset count is added only after dc_cpureset_hex also succeeds.
            if (!array1[0].equals(Constants.SUCCESS_CODE) || !array2[0].equals(Constants.SUCCESS_CODE)){
                return array1[0].equals(Constants.SUCCESS_CODE) ? string2 : string1;
            }
            string2 = BasicOper.dc_cpureset_hex();
            array2 = string2.split("\\|", -1);
            if (!array2[0].equals(Constants.SUCCESS_CODE)){
                return string2;
            }
            //此处为增加的次数统计
            mAlrilorApi.calculationCounts(Constants.SAMCARDCOUNT);
            return string2;
        }
        return "0001|SAM卡卡座选择错误";
    }

    /*
          * 描述：cpu卡复位次数统计
          */
    public static String dc_cpureset_hex_system(){
        // The CPU card count grows only when the reset reply's first field is the success code;
        // the reply is returned unchanged either way.
        String string1 = BasicOper.dc_cpureset_hex();
        String[] array1 = string1.split("\\|", -1);
        if (array1[0].equals(Constants.SUCCESS_CODE)) {
            //次数统计
            mAlrilorApi.calculationCounts(Constants.CARDCPUCOUNT);
        }
        return string1;
    }

    /**
     * Needs mAlrilorApi to be set by dc_open_system, or this throws NullPointerException.
     */
    public static long getOperaCountMonitorLong(String key) {
        return mAlrilorApi.getDataMonitorLong(key);
    }

    /**
     * Returns the string value AlrilorApi holds for key; like the long getter it needs
     * dc_open_system to have run first.
     */
    public static String getDataMonitorString(String key) {
        return mAlrilorApi.getDataMonitorString(key);
    }

    /*
          * 描述：插卡次数统计
          */
    public static String dc_card_status_system(){
        // Every successful status reply adds one insert, so polling this while the same card stays
        // in counts each poll.
        String string1 = BasicOper.dc_card_status();
        String[] array1 = string1.split("\\|", -1);
        if(array1[0].equals(Constants.SUCCESS_CODE)){
            mAlrilorApi.calculationCounts(Constants.INSERTCARDTIMES);
        }
        return string1;
    }

    /*
          * 描述：扫码次数统计
          */
    public static String dc_Scan2DBarcodeGetData_system(){
        String string1 = BasicOper.dc_Scan2DBarcodeGetData();
        // The success test reads the first four characters rather than a split field, so "0000"
        // followed by anything counts; a reply shorter than four characters throws
        // StringIndexOutOfBoundsException before any count.
        String s = string1.substring(0,4);
        if (s.equals(Constants.SUCCESS_CODE)){
            mAlrilorApi.calculationCounts(Constants.SCANSUCCESSCOUNT);
        }
        // The scan attempt count grows on every call, success or not, so the success count can
        // never exceed it through this method.
        mAlrilorApi.calculationCounts(Constants.SCANCOUNT);
        return string1;
    }

    /*
          * 描述：读卡器开机时间统计
          */
    public static String dc_reset_system(){
        String string1 = BasicOper.dc_reset();
        String[] array1 = string1.split("\\|", -1);
        if(array1[0].equals(Constants.SUCCESS_CODE)){
            // Writes the value 1 under RFOPENTIME after a successful open; dc_reset_close_system
            // writes 2 under the same key, so it holds whichever of the two succeeded last.
            mAlrilorApi.putLongData(Constants.RFOPENTIME, 1);
        }
        return string1;
    }

    /*
          * 描述：读卡器关机时间统计
          */
    public static String dc_reset_close_system(){
        String string1 = BasicOper.dc_reset_close();
        String[] array1 = string1.split("\\|", -1);
        if(array1[0].equals(Constants.SUCCESS_CODE)){
            // Counterpart of dc_reset_system: after a successful close the same key is set to 2.
            mAlrilorApi.putLongData(Constants.RFOPENTIME, 2);
        }
        return string1;
    }

    /*
          * 描述：cpu复位
          */
    public static String dc_pro_resethex_system(){
        String string1 = BasicOper.dc_pro_resethex();
        String[] array1 = string1.split("\\|", -1);
        if(array1[0].equals(Constants.SUCCESS_CODE)){
            //此处为增加的次数统计
            mAlrilorApi.calculationCounts(Constants.RFCARDCPUCOUNT);
        }
        return string1;
    }

    /*
          * 描述：m1读卡
          */
    public static String dc_read_hex_system(int i){
        String string1 = BasicOper.dc_read_hex(i);
        // No -1 limit here, but only field 0 is read, so dropped trailing fields do not matter; an
        // empty reply gives a single empty field and is not counted.
        String[] array1 = string1.split("\\|");
        if(array1[0].equals(Constants.SUCCESS_CODE)){
            //次数统计
            mAlrilorApi.calculationCounts(Constants.M1CARDCOUNT);
        }
        return string1;
    }

    /*
          * 描述：蜂鸣统计
          */
    public static String dc_beep_system(int i){
        String string1 = BasicOper.dc_beep(i);
        String[] array1 = string1.split("\\|", -1);
        if(array1[0].equals(Constants.SUCCESS_CODE)){
            //次数统计
            long tempTime = mAlrilorApi.getDataMonitorLong(Constants.BEEPTIME);//蜂鸣时间次数统计
            mAlrilorApi.putLongData(Constants.BEEPTIME,tempTime + i * 10);
            mAlrilorApi.calculationCounts(Constants.BEEPCOUNT);
        }
        return string1;
    }

    /*
          * 描述：其他卡片次数统计（不含001E、001F）
          */
    public static String dc_otherCpu_count_system(){
        String dcCardInfo = dc_CheckCard();
        String[] dcCpuInfo = dcCardInfo.split("\\|",-1);
        // Needs a second field whenever the status is the success code; a bare "0000" reply throws
        // ArrayIndexOutOfBoundsException. Codes "001E" and "001F" are excluded from this count.
        if(dcCpuInfo[0].equals(Constants.SUCCESS_CODE)){
            if(!dcCpuInfo[1].equals("001E") && !dcCpuInfo[1].equals("001F")){
                mAlrilorApi.calculationCounts(Constants.CARDOTHERCOUNT);
            }
        }
        return dcCardInfo;
    }

    /*
          * 描述：读取社保卡序列号 type：0：接触式，1：非接触式
          */
    public static String dc_SSCard_Serial_Number(int type){
        String sCard = "";
        String sRecord = "";
        switch (type){
            case 0:
                // Contact path: each step runs only if the previous first field is "0000", and
                // only the reply of the last of the three APDUs is kept in sRecord.
                String setcpu = dc_setcpu(0);

                String[] arrSetcpu = setcpu.split("\\|");
                if(arrSetcpu[0].equals("0000")){
                    setcpu = dc_card_status();
                    arrSetcpu = setcpu.split("\\|");
                    if(arrSetcpu[0].equals("0000")){
                        setcpu = dc_cpureset_hex();
                        arrSetcpu = setcpu.split("\\|");
                        if(arrSetcpu[0].equals("0000")){
                            dc_cpuapduresponInt_hex("00A404000F7378312E73682EC9E7BBE1B1A3D5CF");
                            dc_cpuapduresponInt_hex("00A4000002EF05");
                            sRecord = dc_cpuapduresponInt_hex("00B2010412");
                        }
                    }
                    // Runs whenever dc_setcpu succeeded, so the contact slot is powered down even
                    // when the card check or reset failed.
                    dc_cpudown();
                }
                break;

            case 1:
                // Contactless path: the card request and reset must both succeed before the three
                // commands run; dc_reset_close follows any successful dc_reset.
                if(dc_reset().split("\\|")[0].equals("0000")){
                    dc_config_card(0);
                    if(dc_card_n_hex(1).split("\\|")[0].equals("0000")
                            && dc_pro_resethex().split("\\|")[0].equals("0000")){
                        dc_pro_commandhex("00A404000F7378312E73682EC9E7BBE1B1A3D5CF",7);
                        dc_pro_commandhex("00A4020002EF05",7);
                        sRecord = dc_pro_commandhex("00B2010412",7);
                    }
                    dc_reset_close();
                }
                break;
        }

        // A type other than 0 or 1 leaves sRecord empty, which ends in "0001|操作失败".
        String[] str = sRecord.split("\\|");
        if(str[0].equals("0000")){
            // Field 1 is hex text: characters 2 and 3 hold the length byte and the data starts at
            // character 4. For "0103414243" the length "03" is 3, so substring(4, 10) gives
            // "414243"; a shorter field throws StringIndexOutOfBoundsException.
            String sCardSn = sRecord.split("\\|", -1)[1];
            String sCardSnLength = sCardSn.substring(2,4);
            //长度字节按16进制解析，乘2得到数据的字符数
            sCardSn = sCardSn.substring(4,new BigInteger(sCardSnLength,16).intValue()*2 + 4);
            sCard = "0000|" + sCardSn;

        }
        else {
            sCard = "0001|操作失败";
            return sCard;
        }

        return sCard;

    }


    /*
          * 描述：读取IC卡信息 type：0：接触式，1：非接触式
          * 返回：sn结果|卡数据
          */
    public static String dc_readIc(final int type) {
        // sCard and sn come from the last two APDUs of whichever path ran; both stay empty for a
        // type other than 0 or 1, which ends in "0001||".
        String sCard = "",sn ="";
        String[] str;
        switch (type) {
            case 0:
                String setcpu = dc_setcpu(0);
                String[] arrSetcpu = setcpu.split("\\|");
                if (arrSetcpu[0].equals("0000")) {
                    setcpu = dc_card_status();
                    arrSetcpu = setcpu.split("\\|");
                    if (arrSetcpu[0].equals("0000")) {
                        setcpu = dc_cpureset_hex();
                        arrSetcpu = setcpu.split("\\|");
                        if (arrSetcpu[0].equals("0000")) {
                            dc_cpuapduresponInt_hex(Constants.SELECTPSEAPDU);
                            dc_cpuapduresponInt_hex(Constants.SELECTAPPAPDU);
                            dc_cpuapduresponInt_hex(Constants.SELECTGOP);
                            sCard = dc_cpuapduresponInt_hex(Constants.SELECTAPPDATAAPDU);
                            sn = dc_cpuapduresponInt_hex(Constants.SELECTSECONDFILES);
                        }
                    }

                    dc_cpudown();
                }
                break;

            case 1:
                String sSelect = dc_reset();
                String[] arrSelect = sSelect.split("\\|");
                if (arrSelect[0].equals("0000")) {

                    // The card type is only logged: the code that follows runs dc_config_card and
                    // dc_card_n_hex whatever type, or error, was reported.
                    sSelect = dc_RfGetCardType();
                    arrSelect = sSelect.split("\\|");
                    if (arrSelect[0].equals("0000")) {
                        Log.d("dc_RfGetCardType", "success card type = " + arrSelect[1]);
                        if (arrSelect[1].equals("00")) {
                            Log.d("dc_RfGetCardType", "无卡");

                        } else if (arrSelect[1].equals("11")) {
                            Log.d("dc_RfGetCardType", "Type A CPU Card");

                        } else if (arrSelect[1].equals("13")) {
                            Log.d("dc_RfGetCardType", "Type A Mifare S50");

                        } else if (arrSelect[1].equals("14")) {
                            Log.d("dc_RfGetCardType", "Type A Mifare S70");

                        } else if (arrSelect[1].equals("15")) {
                            Log.d("dc_RfGetCardType", "Type A Mifare Ultralight");

                        } else if (arrSelect[1].equals("21")) {
                            Log.d("dc_RfGetCardType", "Type B CPU Card");

                        } else if (arrSelect[1].equals("22")) {
                            Log.d("dc_RfGetCardType", "Type B 存储卡");

                        }
                    }else {
                        Log.d("dc_RfGetCardType", "error code = " + arrSelect[0] + " error msg = " + arrSelect[1]) ;
                    }
                    dc_config_card(0);

                    sSelect = dc_card_n_hex(1);
                    arrSelect = sSelect.split("\\|");
                    if (arrSelect[0].equals("0000")) {
                        sSelect = dc_pro_resethex();
                        arrSelect = sSelect.split("\\|");
                        if (arrSelect[0].equals("0000")) {
                            dc_pro_commandhex(Constants.SELECTPSEAPDU, 7);
                            dc_pro_commandhex(Constants.SELECTAPPAPDU, 7);
                            dc_pro_commandhex(Constants.SELECTGOP, 7);
                            sCard = dc_pro_commandhex(Constants.SELECTAPPDATAAPDU, 7);
                            sn = dc_pro_commandhex(Constants.SELECTSECONDFILES, 7);
                        }
                    }
                    dc_reset_close();
                }
                break;
        }

        //处理卡数据，取标签57后的数据
        str = sCard.split("\\|");
        if (str[0].equals("0000")) {
            // The reply is cut at the first "57" anywhere in the whole string, then the next two
            // hex characters give the byte length. For "...570411223344" the length "04" is 4, so
            // substring(2, 10) gives "11223344".
            String sCardSn = sCard.split("57", -1)[1];
            String sCardSnLength = sCardSn.substring(0,2);
            sCard = sCardSn.substring(2,new BigInteger(sCardSnLength,16).intValue()*2 + 2 );


        }else {
            sCard = "";
        }

        //处理sn，取标签5A后的数据
        str = sn.split("\\|");
        if (str[0].equals("0000")){
            // Same cut-and-length parse as the card data, but at the first "5A"; the result gains
            // a "0000|" prefix, while a failed reply becomes "0001|" with nothing after it.
            String sArr = sn.split("5A", -1)[1];
            String sCardSnLength = sArr.substring(0,2);
            sn = sArr.substring(2,new BigInteger(sCardSnLength,16).intValue()*2 + 2);

            sn = "0000|" + sn;

        }else {
            sn = "0001|";


        }


        // Result is "status|sn|card", for example "0000|1234|11223344"; the card data can be empty
        // even when the sn succeeded, and the other way round.
        return sn + "|" +sCard;

    }

    public static native String dc_RfGetCardType();//返回卡类型

    public static String dc_RfGetCardType_system(){
        String cardType = dc_RfGetCardType();
        // Every call counts as one identify attempt before the reply is checked; only replies
        // whose first field is the success code also count as a success.
        mAlrilorApi.calculationCounts(Constants.RFCARDIDENTIFYCOUNT);
        String[] arrType = cardType.split("\\|");

        if(arrType[0].equals(Constants.SUCCESS_CODE)){
            mAlrilorApi.calculationCounts(Constants.RFCARDIDENTIFYSUCCESSCOUNT);
        }
        return cardType;
    }





}
