/*
 * Reads a second-generation ID card through the native BasicOper layer and turns the raw text
 * block into an IDCardRaw object. dc_SamAReadCardInfoYH fills fixed buffers from the reader,
 * including the class-wide photo buffers. It then passes the 256-byte text to
 * dc_IdCardReadCardInfoStringYH, which picks one of three native parsers and joins the decoded
 * fields into a "|"-separated string. getIDCardRaw and the read method split that string back by
 * index into setters. dc_ParsePhotoInfoYH works on whatever photo data the last read left behind,
 * so a read must come before it.
 */
package com.alrilor.custom;

import android.util.Log;

import com.alrilor.NDKMethod.BasicOper;
import com.alrilor.driver.utils.HexDump;

public class BasicOperYH {

    /**
     * Photo length in bytes; starts at 1024 and is overwritten from photo_len each time photo data
     * is parsed.
     */
    private static int photoLen = 1024;
    /**
     * Four-byte little-endian length passed to the native read next to photo, and read back later
     * with byteArrayToInt; 1024 encodes as {0x00, 0x04, 0x00, 0x00}.
     */
    private static byte[] photo_len = intToByteArray(photoLen);        // 图片长度
    /**
     * Class-wide photo buffer, written by every dc_SamAReadCardInfoYH call and read by both photo
     * parsing paths, so a new read replaces the data a later dc_ParsePhotoInfoYH would use.
     */
    private static byte[] photo = new byte[photoLen];

    /**
     * Inverse of intToByteArray: builds an int from the first four bytes, least significant first,
     * masking each with 0xFF so sign bits don't spread; {0x00, 0x04, 0x00, 0x00} gives 1024, and
     * the array needs at least four elements.
     */
    private static int byteArrayToInt(byte[] b) {
        return b[0] & 0xFF |
                (b[1] & 0xFF) << 8 |
                (b[2] & 0xFF) << 16 |
                (b[3] & 0xFF) << 24;
    }

    /**
     * Parses a raw card text block into "0000|type|field|...|field" or "0001|解析失败". Type is "0",
     * "1" or "2" depending on the parser used, and the last field has no trailing "|". Each parser
     * is called with 2 as its first argument and the caller's mode, and fills the fixed-size byte
     * buffers below. text must hold at least 250 bytes because bytes 248 and 249 are read before
     * any parsing.
     */
    private static String dc_IdCardReadCardInfoStringYH(int mode, byte[] text) {
        String result;        // 存储读取信息

        //解析二代证信息
        byte[] temp_name = new byte[30];          // 姓名解析结果
        byte[] temp_sex = new byte[8];            // 性别解析结果
        byte[] temp_nation = new byte[64];        // 民族
        byte[] temp_birth_day = new byte[16];     // 出生日期解析结果
        byte[] temp_address = new byte[144];      // 地址解析结果
        byte[] temp_id_code = new byte[36];       // 身份证号码解析结果
        byte[] temp_office = new byte[30];        // 发证机关解析结果
        byte[] temp_expire_start_day = new byte[16]; // 有效起始日期
        byte[] temp_expire_end_day = new byte[16];   // 有效截止日期
        byte[] temp_reserved = new byte[70];      // 保留(预留)域
        byte[] foreign_name = new byte[4 * 61];
        byte[] foreign_sex = new byte[8];
        byte[] foreign_id = new byte[64];
        byte[] foreign_citizenship = new byte[16];
        byte[] foreign_chinese_name = new byte[64];
        byte[] foreign_expire_start_day = new byte[36];
        byte[] foreign_expire_end_day = new byte[36];
        byte[] foreign_birth_day = new byte[36];
        byte[] foreign_version_number = new byte[12];
        byte[] foreign_department_code = new byte[20];
        byte[] foreign_type_sign = new byte[8];
        byte[] foreign_reserved = new byte[16];
        byte[] hongkong_macao_taiwan_name = new byte[64];               //港澳台居住证上的姓名
        byte[] hongkong_macao_taiwan_sex = new byte[8];                 //港澳台居住证上的性别
        byte[] hongkong_macao_taiwan_birth_day = new byte[12];          //港澳台居住证生日
        byte[] hongkong_macao_taiwan_address = new byte[36];            //居住地址
        byte[] hongkong_macao_taiwan_id_code = new byte[144];           //中国大陆身份证号
        byte[] hongkong_macao_taiwan_office = new byte[76];       //发证机关
        byte[] hongkong_macao_taiwan_expire_start_day = new byte[64];   //有效期开始日期
        byte[] hongkong_macao_taiwan_expire_end_day = new byte[36];     //有效期截至日期
        byte[] hongkong_macao_taiwan_traffic_permit_num = new byte[36]; //港澳台通过证件号码
        byte[] hongkong_macao_taiwan_sign_issue_time = new byte[40];    //签发次数
        byte[] hongkong_macao_taiwan_reserved_c =new byte[12];          //卡版本号
        byte[] hongkong_macao_taiwan_reserved_64 = new byte[16];        //备用 8区
        byte[] hongkong_macao_taiwan_reserved_10 = new byte[8];         //备用 9
        byte[] hongkong_macao_taiwan_reserved = new byte[16];           //备用 10区

        short re;    //用于解析信息返回结果

        // Bytes 248 and 249 choose the parser: 0x49 then 0x00 selects the foreigner parser, 0x4A
        // then 0x00 the Hong Kong/Macao/Taiwan parser, and any other pair falls through to the
        // resident card parser.
        if ((text[248] == 0x49) && (text[249] == 0x00)) {
            // 外国人永久居留证
            re = BasicOper.dc_ParseTextInfoForForeigner(2, mode, text, foreign_name, foreign_sex, foreign_id, foreign_citizenship, foreign_chinese_name, foreign_expire_start_day, foreign_expire_end_day, foreign_birth_day, foreign_version_number, foreign_department_code, foreign_type_sign, foreign_reserved);
            Log.d("BasicOperYH", "Read info dc_ParseTextInfoForForeigner: " + re);
            if (re == 0) {
                // new String uses the platform charset, and trim() drops any character up to
                // U+0020, so the zero padding left in an unfilled buffer is stripped; a 244-byte
                // name buffer holding 20 bytes of text yields just that text.
                String nameStr = new String(foreign_name).trim() + "|";

                //性别
                String sexStr = dc_ParseOtherInfoYH(32, foreign_sex).split("\\|")[1] + "|";

                //身份证号码
                String idCodeStr = new String(foreign_id).trim() + "|";

                //国籍代码
                String temp_citizenship = dc_ParseOtherInfoYH(34, foreign_citizenship).split("\\|")[1] + "|";

                //中文姓名
                String temp_chinese_name = new String(foreign_chinese_name).trim() + "|";

                //有效期开始日期
                String expireStartDayStr = new String(foreign_expire_start_day).trim() + "|";

                //有效期截止日期
                String expireEndDayStr = new String(foreign_expire_end_day).trim() + "|";

                //出生日期
                String birthDayStr = new String(foreign_birth_day).trim() + "|";

                //证件版本号
                String temp_version_number = new String(foreign_version_number).trim() + "|";

                //申请受理机关代码
                String temp_department_code = new String(foreign_department_code).trim() + "|";

                //证件类型标识
                String temp_type_sign = new String(foreign_type_sign).trim() + "|";

                //预留区
                String temp_foreign_reserved = new String(foreign_reserved).trim();

                // Type "1" tells the consumers to read indices 2 to 13 as foreigner fields.
                String type = "1";

                // Twelve fields follow the status and type, so after split(..., -1) the foreigner
                // result has 14 elements; name is at index 2 and the reserved area is at 13.
                result = "0000" + "|" + type + "|" + nameStr + sexStr + idCodeStr + temp_citizenship + temp_chinese_name + expireStartDayStr + expireEndDayStr + birthDayStr + temp_version_number + temp_department_code + temp_type_sign + temp_foreign_reserved;

                Log.d("BasicOperYH", "Read info dc_ParseTextInfoForForeigner Result: " + result);

            } else {
                // Same failure string in all three branches; consumers only check element 0, so
                // the message text is never mapped to a field.
                result = "0001" + "|" + "解析失败";
            }

        } else if ((text[248] == 0x4A) && (text[249] == 0x00)) {
            // 港澳台居住证
            re = BasicOper.dc_ParseTextInfoForHkMoTw(2, mode, text, hongkong_macao_taiwan_name, hongkong_macao_taiwan_sex, hongkong_macao_taiwan_birth_day, hongkong_macao_taiwan_address, hongkong_macao_taiwan_id_code, hongkong_macao_taiwan_office, hongkong_macao_taiwan_expire_start_day, hongkong_macao_taiwan_expire_end_day, hongkong_macao_taiwan_traffic_permit_num, hongkong_macao_taiwan_sign_issue_time, hongkong_macao_taiwan_reserved_c, hongkong_macao_taiwan_reserved_64, hongkong_macao_taiwan_reserved_10, hongkong_macao_taiwan_reserved);
            Log.d("BasicOperYH", "Read info dc_ParseTextInfoForHkMoTw: " + re);
            if (re == 0) {
                //名字
                String nameStr = new String(hongkong_macao_taiwan_name).trim() + "|";

                //性别
                String sexStr = dc_ParseOtherInfoYH(32, hongkong_macao_taiwan_sex).split("\\|")[1].trim() + "|";

                //出生日期
                String temp_hongkong_macao_taiwan_birth_day = new String(hongkong_macao_taiwan_birth_day).trim() + "|";

                //居住地址
                String temp_hongkong_macao_taiwan_address = new String(hongkong_macao_taiwan_address).trim() + "|";

                //中国大陆身份证号
                String temp_hongkong_macao_taiwan_id_code = new String(hongkong_macao_taiwan_id_code).trim() + "|";

                //发证机关名称
                String temp_hongkong_macao_taiwan_office = new String(hongkong_macao_taiwan_office).trim() + "|";

                //港澳台通行证号码有效期起始日期
                String temp_hongkong_macao_taiwan_expire_start_day = new String(hongkong_macao_taiwan_expire_start_day).trim() + "|";

                //港澳台通行证号码有效期截止日期
                String temp_hongkong_macao_taiwan_expire_end_day = new String(hongkong_macao_taiwan_expire_end_day).trim() + "|";

                //港澳台通行证号码
                String temp_hongkong_macao_taiwan_traffic_permit_num = new String(hongkong_macao_taiwan_traffic_permit_num).trim() + "|";

                //签发次数
                String temp_hongkong_macao_taiwan_sign_issue_time = new String(hongkong_macao_taiwan_sign_issue_time).trim() + "|";

                //卡版本号
                String temp_hongkong_macao_taiwan_reserved_c = new String(hongkong_macao_taiwan_reserved_c).trim() + "|";

                //备用 8区
                String temp_hongkong_macao_taiwan_reserved_64 = new String(hongkong_macao_taiwan_reserved_64).trim() + "|";

                //备用 9
                String temp_hongkong_macao_taiwan_reserved_10 = new String(hongkong_macao_taiwan_reserved_10).trim() + "|";

                //扩展区
                String temp_hongkong_macao_taiwan_reserved = new String(hongkong_macao_taiwan_reserved).trim();

                // Type "2" selects the Hong Kong/Macao/Taiwan branch in both consumers.
                String type = "2";

                // Fourteen fields follow the status and type, in the order built above, giving 16
                // elements after splitting: name at 2, sex at 3, birth date at 4 and the extension
                // area at 15.
                result = "0000" + "|" + type + "|" + nameStr + sexStr + temp_hongkong_macao_taiwan_birth_day + temp_hongkong_macao_taiwan_address +temp_hongkong_macao_taiwan_id_code + temp_hongkong_macao_taiwan_office+ temp_hongkong_macao_taiwan_expire_start_day+ temp_hongkong_macao_taiwan_expire_end_day+temp_hongkong_macao_taiwan_traffic_permit_num+temp_hongkong_macao_taiwan_sign_issue_time+temp_hongkong_macao_taiwan_reserved_c+temp_hongkong_macao_taiwan_reserved_64+temp_hongkong_macao_taiwan_reserved_10+temp_hongkong_macao_taiwan_reserved;

                Log.d("BasicOperYH", "Read info dc_ParseTextInfoForHkMoTw Result: " + result);

            } else {
                result = "0001" + "|" + "解析失败";
            }
        } else {
            // CPU二代证
            re = BasicOper.dc_ParseTextInfo(2, mode, text, temp_name, temp_sex, temp_nation, temp_birth_day, temp_address, temp_id_code, temp_office, temp_expire_start_day, temp_expire_end_day, temp_reserved);

            Log.d("BasicOperYH", "Read info dc_ParseTextInfo: " + re);
            if (re == 0) {
                //名字
                String nameStr = new String(temp_name).trim() + "|";

                //性别
                String sexStr = dc_ParseOtherInfoYH(32, temp_sex).split("\\|")[1] + "|";
                Log.d("####", "#####" + sexStr);

                //民族
                String nationStr = dc_ParseOtherInfoYH(33, temp_nation).split("\\|")[1] + "|";
                Log.d("####", "#####" + nationStr);


                //出生日期
                String birthDayStr = new String(temp_birth_day).trim() + "|";

                //居住地址
                String addressStr = new String(temp_address).trim() + "|";

                //身份证号码
                String idCodeStr = new String(temp_id_code).trim() + "|";

                //发证机关
                String officeStr = new String(temp_office).trim() + "|";

                //有效起始日期
                String expireStartDayStr = new String(temp_expire_start_day).trim() + "|";

                //有效截止日期
                String expireEndDayStr = new String(temp_expire_end_day).trim() + "|";

                //保留域
                String reservedStr = new String(temp_reserved).trim();

                String type = "0";

                // Ten fields give 12 elements after splitting: name 2, sex 3, nation 4, birth date
                // 5, address 6, ID number 7, issuing office 8, validity start 9 and end 10,
                // reserved 11. A decoded field containing "|" would shift every later index.
                result = "0000" + "|" + type + "|" + nameStr + sexStr + nationStr + birthDayStr + addressStr + idCodeStr + officeStr + expireStartDayStr + expireEndDayStr + reservedStr;

                Log.d("BasicOperYH", "Read info dc_ParseTextInfo Result: " + result);

            } else {
                result = "0001" + "|" + "解析失败";
            }

        }
        return result;
    }

    /**
     * Decodes one coded item (callers use 32 for sex, 33 for nation, 34 for citizenship) through
     * dc_ParseOtherInfo. Returns "0000|value" on success, "0001|解析值为空" when the decoded text trims
     * to empty, and "0001|解析失败" when the native call returns non-zero.
     */
    private static String dc_ParseOtherInfoYH(int flag, byte[] infoIn) {
        String result;
        // Output is capped at 16 bytes; bytes left unwritten stay zero and are removed by trim()
        // below.
        byte[] infoOut = new byte[16];
        short re = BasicOper.dc_ParseOtherInfo(flag, infoIn, infoOut);

        if (re == 0) {
            String value = new String(infoOut).trim();
            Log.d("dc_ParseOtherInfoYH", "dc_ParseOtherInfo: " + re + "result: " + value);
            // A zero return with nothing but padding in the output is still reported as a failure
            // code, so callers that take segment 1 get the "empty" message instead of a blank.
            if (!value.isEmpty()) {
                result = "0000" + "|" + value;
            } else {
                result = "0001" + "|" + "解析值为空";
            }
        } else {
            result = "0001" + "|" + "解析失败";
        }
        return result;
    }

    /**
     * 图片信息解析
     * photoPath     图片存储路径
     * 返回值  0：成功  -1：解析失败  -2：无头像数据
     */
    public static int dc_ParsePhotoInfoYH(String photoPath) {
        // Returns 0 on success, -2 when the photo buffer looks empty, and -1 when the native call
        // fails.
        int result = 0;
        // Only the first four bytes are tested: before any read the buffer is all zero, which
        // gives -2; a buffer whose first four bytes are zero also gives -2 even if later bytes
        // hold data.
        if (byteArrayToInt(photo) == 0) {
            result = -2;

        } else {
            // Length comes from photo_len, the array handed to the native read together with
            // photo, not from the 1024-byte buffer size.
            photoLen = byteArrayToInt(photo_len);
            byte[] len = new byte[1];
            // Mode 0 passes the path as platform-charset bytes and a one-byte len array; any
            // non-zero native status becomes -1.
            short re = BasicOper.dc_ParsePhotoInfo(0, photoLen, photo, len, photoPath.getBytes());
            Log.d("BasicOperYH","storage dc_ParsePhotoInfo: "+re);
            if (re != 0) {
                result = -1;
            }
        }
        return result;
    }


    /**
     * 文本信息解析
     * text   二代证文本内容
     * 返回值   IDCardRaw {@link IDCardRaw}
     */
    public static IDCardRaw dc_ParseTextInfoYH(byte[] text) {
        // Parses text already in memory without touching the reader or the photo buffers; returns
        // null when parsing fails, and for resident cards the birth date must have at least 8
        // characters.
        return getIDCardRaw(text);
    }

    /**
     * A SAM卡读取
     * flag 读取标志，为 2 时不解析返回 null，为 3 时附加区域信息写入 extraData
     * 返回值  二代证信息对象 {@link IDCardRaw}
     */
    public static IDCardRaw dc_SamAReadCardInfoYH(int flag) {
        // Each output buffer is paired with its capacity as a four-byte little-endian int: 256
        // becomes {0x00, 0x01, 0x00, 0x00} and 70 becomes {0x46, 0x00, 0x00, 0x00}.
        byte[] textlen = intToByteArray(256);
        byte[] text = new byte[256];// 读取连接后的返回数据  256

        byte[] fingerprintlen = intToByteArray(1024);
        byte[] fingerprint = new byte[1024];// 读取连接后的返回数据

        byte[] extralen = intToByteArray(70);
        byte[] extra = new byte[70];// 读取连接后的返回数据

        // Text, fingerprint and extra data go into local buffers, while photo data goes into the
        // class-wide photo and photo_len arrays that dc_ParsePhotoInfoYH reads later.
        short re = BasicOper.dc_SamAReadCardInfo(flag, textlen, text, photo_len, photo, fingerprintlen, fingerprint, extralen, extra);

        Log.d("BasicOperYH", "dc_SamAReadCardInfo: " + re);
        // With flag 2 the read still runs and refreshes the shared photo buffers, but nothing is
        // parsed and null is returned.
        if (re == 0 && flag != 2) {

            String readResult = dc_IdCardReadCardInfoStringYH(256, text);
            Log.d("#####", "dc_IdCardReadCardInfoString:" + readResult);
            // The -1 limit keeps trailing empty strings, so an empty last field still yields an
            // element and the fixed indices used below stay in range.
            String[] readResultNew = readResult.split("\\|", -1);
            if (readResultNew[0].equals("0000")) {
                IDCardRaw ic = new IDCardRaw();
                // Resident fields are copied as parsed; unlike getIDCardRaw, the birth date is
                // stored without being split into year, month and day.
                if (readResultNew[1].equals("0")) {
                    ic.setType(0);
                    ic.setName(readResultNew[2]);
                    ic.setSex(readResultNew[3]);
                    ic.setNation(readResultNew[4]);
                    ic.setBirthday(readResultNew[5]);
                    ic.setAddress(readResultNew[6]);
                    ic.setId(readResultNew[7]);
                    ic.setOffice(readResultNew[8]);
                    ic.setStartTime(readResultNew[9]);
                    ic.setEndTime(readResultNew[10]);
                    ic.setExtraData(readResultNew[11]);
                } else if (readResultNew[1].equals("1")) {
                    ic.setType(1);
                    ic.setForeign_name(readResultNew[2]);//foreign_name = 61 * 4;
                    ic.setForeign_sex(readResultNew[3]);//foreign_sex = 8;
                    ic.setForeign_id(readResultNew[4]);//foreign_id = 32 * 2;
                    ic.setForeign_citizenship(readResultNew[5]);//foreign_citizenship = 8 * 2;
                    ic.setForeign_chinese_name(readResultNew[6]);//foreign_chinese_name = 32 * 2;
                    ic.setForeign_expire_start_day(readResultNew[7]);//foreign_expire_start_day = 18 * 2;
                    ic.setForeign_expire_end_day(readResultNew[8]);//foreign_expire_end_day = 18 * 2;
                    ic.setForeign_birth_day(readResultNew[9]);//foreign_birth_day = 18 * 2;
                    ic.setForeign_version_number(readResultNew[10]);//foreign_version_number = 6 * 2;
                    ic.setForeign_department_code(readResultNew[11]);//foreign_department_code = 10 * 2;
                    ic.setForeign_type_sign(readResultNew[12]);//foreign_type_sign = 8;
                    ic.setForeign_reserved(readResultNew[13]);//foreign_reserved = 8 * 2;
                } else if (readResultNew[1].equals("2")) {
                    ic.setType(2);
                    // Indices are copied as listed, including 4 into reserved1, 13 into reserved2
                    // and 15 into reserved3; index 14 is not read.
                    ic.setHongkong_macao_taiwan_nameStr(readResultNew[2]);
                    ic.setHongkong_macao_taiwan_sexStr(readResultNew[3]);
                    ic.setHongkong_macao_taiwan_birth_dayStr(readResultNew[5]);
                    ic.setHongkong_macao_taiwan_addressStr(readResultNew[6]);
                    ic.setHongkong_macao_taiwan_idStr(readResultNew[7]);
                    ic.setHongkong_macao_taiwan_officeStr(readResultNew[8]);
                    ic.setHongkong_macao_taiwan_expire_start_dayStr(readResultNew[9]);
                    ic.setHongkong_macao_taiwan_expire_end_dayStr(readResultNew[10]);
                    ic.setHongkong_macao_taiwan_traffic_permit_numStr(readResultNew[11]);
                    ic.setHongkong_macao_taiwan_sign_issue_timeStr(readResultNew[12]);
                    ic.setHongkong_macao_taiwan_reserved1(readResultNew[4]);
                    ic.setHongkong_macao_taiwan_reserved2(readResultNew[13]);
                    ic.setHongkong_macao_taiwan_reserved3(readResultNew[15]);
                }

                // Raw buffers are attached whole, at their full allocated sizes, whatever amount
                // the reader filled.
                ic.setTextRawData(text);
                ic.setPhotoRawData(photo);
                ic.setFingerRawData(fingerprint);
                ic.setExtraRawData(extra);

                // The length is re-read after the native read so that photo parsing uses the value
                // written into photo_len.
                photoLen = byteArrayToInt(photo_len);
                // Mode 1 decodes into a 64 KiB buffer whose capacity, 65536, is passed
                // little-endian as {0x00, 0x00, 0x01, 0x00}.
                byte[] len = intToByteArray(1024 * 64);
                byte[] id_photo = new byte[1024 * 64];// 读取连接后的返回数据
                Log.d("#####", "###");
                // The status is only logged; id_photo is stored in the result whatever it holds
                // afterwards.
                short state = BasicOper.dc_ParsePhotoInfo(1, photoLen, photo, len, id_photo);
                Log.d("BasicOperYH", "dc_ParsePhotoInfo: " + state);

                ic.setPhotoDataHexStr(HexDump.toHexString(id_photo));
                ic.setPhotoData(id_photo);
                // The fingerprint is logged as hex, and the bytes decoded back from that same hex
                // string are what get stored.
                String FingerDataHex = HexDump.toHexString(fingerprint);
                Log.d("FingerDataHex", FingerDataHex);
                byte[] fingerData = HexDump.hexStringToByteArray(FingerDataHex);
                ic.setFingerprintData(fingerData);
                Log.d("IdCardRaw", ic.toString());

                // With flag 3 the extra data for every card type becomes the hex of the whole
                // 70-byte extra buffer, replacing the index-11 value set for resident cards.
                if (flag == 3) {
                    String ExtraDataHex = HexDump.toHexString(extra);
                    Log.d("ExtraDataHex", ExtraDataHex);
                    ic.setExtraData(ExtraDataHex);
                }
                return ic;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Shared path for text-only parsing with mode 256: returns null unless the status element is
     * "0000", and leaves the object with no type-specific fields if the type code is not 0, 1 or
     * 2.
     */
    private static IDCardRaw getIDCardRaw(byte[] text) {
        String readResult = dc_IdCardReadCardInfoStringYH(256, text);
        Log.d("#####", "dc_IdCardReadCardInfoString:" + readResult);
        String[] readResultNew = readResult.split("\\|", -1);
        if (readResultNew[0].equals("0000")) {

            IDCardRaw ic = new IDCardRaw();
            if (readResultNew[1].equals("0")) {
                ic.setType(0);
                ic.setName(readResultNew[2]);
                ic.setSex(readResultNew[3]);
                ic.setNation(readResultNew[4]);
                // The birth date is split by position, so it must have at least 8 characters or
                // substring throws; "19900102" gives year "1990", month "01", day "02" and
                // "1990年01月02日".
                String birthday = readResultNew[5];
                String y = birthday.substring(0, 4);
                String m = birthday.substring(4, 6);
                String d = birthday.substring(6, 8);
                ic.setBirthday(y + "年" + m + "月" + d + "日");
                ic.setBirthday_year(y);
                ic.setBirthday_month(m);
                ic.setBirthday_day(d);
                ic.setAddress(readResultNew[6]);
                ic.setId(readResultNew[7]);
                ic.setOffice(readResultNew[8]);
                ic.setStartTime(readResultNew[9]);
                ic.setEndTime(readResultNew[10]);
                ic.setExtraData(readResultNew[11]);
            } else if (readResultNew[1].equals("1")) {
                ic.setType(1);
                ic.setForeign_name(readResultNew[2]);//foreign_name = 61 * 4;
                ic.setForeign_sex(readResultNew[3]);//foreign_sex = 8;
                ic.setForeign_id(readResultNew[4]);//foreign_id = 32 * 2;
                ic.setForeign_citizenship(readResultNew[5]);//foreign_citizenship = 8 * 2;
                ic.setForeign_chinese_name(readResultNew[6]);//foreign_chinese_name = 32 * 2;
                ic.setForeign_expire_start_day(readResultNew[7]);//foreign_expire_start_day = 18 * 2;
                ic.setForeign_expire_end_day(readResultNew[8]);//foreign_expire_end_day = 18 * 2;
                ic.setForeign_birth_day(readResultNew[9]);//foreign_birth_day = 18 * 2;
                ic.setForeign_version_number(readResultNew[10]);//foreign_version_number = 6 * 2;
                ic.setForeign_department_code(readResultNew[11]);//foreign_department_code = 10 * 2;
                ic.setForeign_type_sign(readResultNew[12]);//foreign_type_sign = 8;
                ic.setForeign_reserved(readResultNew[13]);//foreign_reserved = 8 * 2;
            } else if (readResultNew[1].equals("2")) {
                ic.setType(2);
                ic.setHongkong_macao_taiwan_nameStr(readResultNew[2]);
                ic.setHongkong_macao_taiwan_sexStr(readResultNew[3]);
                ic.setHongkong_macao_taiwan_birth_dayStr(readResultNew[5]);
                ic.setHongkong_macao_taiwan_addressStr(readResultNew[6]);
                ic.setHongkong_macao_taiwan_idStr(readResultNew[7]);
                ic.setHongkong_macao_taiwan_officeStr(readResultNew[8]);
                ic.setHongkong_macao_taiwan_expire_start_dayStr(readResultNew[9]);
                ic.setHongkong_macao_taiwan_expire_end_dayStr(readResultNew[10]);
                ic.setHongkong_macao_taiwan_traffic_permit_numStr(readResultNew[11]);
                ic.setHongkong_macao_taiwan_sign_issue_timeStr(readResultNew[12]);
                ic.setHongkong_macao_taiwan_reserved1(readResultNew[4]);
                ic.setHongkong_macao_taiwan_reserved2(readResultNew[13]);
                ic.setHongkong_macao_taiwan_reserved3(readResultNew[15]);
            }
            return ic;
        } else {
            return null;
        }

    }

    /**
     * Encodes an int as four bytes, least significant first, to match byteArrayToInt and the
     * length arrays the native calls take; masking after the shift also keeps negative values
     * exact, so -1 gives four 0xFF bytes.
     */
    private static byte[] intToByteArray(int iSource) {
        byte[] bLocalArr = new byte[4];
        bLocalArr[0] = (byte) (iSource & 0xFF);
        bLocalArr[1] = (byte) (iSource >> 8 & 0xFF);
        bLocalArr[2] = (byte) (iSource >> 16 & 0xFF);
        bLocalArr[3] = (byte) (iSource >> 24 & 0xFF);
        return bLocalArr;
    }


}
