/*
 * Reads bank-card data through the native reader calls in BasicOper: magnetic-stripe tracks, or
 * contact and contactless chip data obtained by sending an amount, date and time command string to
 * dc_GetArqc. Each chip read polls for the card every 100 ms until the card answers, the timeout
 * passes or CancelOperation clears the shared volatile isStop flag. ReadPbocInfo(int,int,int)
 * returns a "|"-separated string that starts with a four-digit status, and ReadPbocInfo(CardType)
 * splits that string into a PbocInfo. ReadPbocInfoAsyn runs the same wait in an AsyncTask and
 * hands a status code to the listener when it finishes. Both this path and CancelOperation call
 * the listener directly, so setOnPbocReadInfoListener must be called first.
 */
package com.alrilor.BusinessLogic;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.alrilor.NDKMethod.BasicOper;
import com.alrilor.driver.utils.HexDump;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PbocPro {
    /**
     * The running async read, if any. While it is non-null ReadPbocInfoAsyn starts nothing, and
     * onPostExecute sets it back to null.
     */
    private PbocArqcAsyncTask pbocArqcAsyncTask;
    /**
     * True while a read may keep waiting. Each read sets it to true and CancelOperation sets it to
     * false; volatile so a loop on the background thread sees the change.
     */
    private volatile boolean isStop;
    private OnPbocReadInfoListener onPbocReadInfoListener;

    /**
     * Clears isStop so any waiting loop breaks at its next check, then reports code 3 at once on
     * the calling thread. A running async read can then report code 3 a second time from
     * onPostExecute.
     */
    public void CancelOperation() {
        isStop = false;
        onPbocReadInfoListener.onPbocReadInfoListener(3, "", "操作取消");
    }

    /**
     * 读取磁条卡信息，ic卡信息，射频卡信息
     */
    public PbocInfo ReadPbocInfo(CardType cardType) {
        PbocInfo pbocInfo = new PbocInfo();
        switch (cardType) {
            case MAG_CARD:
                String magRet = BasicOper.dc_readmagcardall(15);
                // The limit -1 keeps trailing empty fields, so magFields[3] exists even when track
                // 3 is empty.
                String[] magFields = magRet.split("\\|", -1);
                if (magFields[0].equals("0000")) {
                    // The card number is track 2 from its second character up to the "=", so
                    // "A1234=5678" gives "1234". A non-empty track 2 must contain "=", or
                    // substring gets an end index of -1.
                    pbocInfo.cardNo = magFields[2].equals("") ? "" : magFields[2].substring(1, magFields[2].indexOf("="));
                    // A stripe read gives no expiry date, sequence number or 55 data, so these
                    // stay empty.
                    pbocInfo.expiredDate = "";
                    pbocInfo.icCardSeqNumber = "";
                    pbocInfo.ic55Data = null;
                    pbocInfo.track1Data = magFields[1];
                    pbocInfo.track2Data = magFields[2];
                    pbocInfo.track3Data = magFields[3];
                } else {
                    // Any status other than "0000" gives empty strings and null 55 data instead of
                    // an exception.
                    pbocInfo.cardNo = "";
                    pbocInfo.expiredDate = "";
                    pbocInfo.icCardSeqNumber = "";
                    pbocInfo.ic55Data = null;
                    pbocInfo.track1Data = "";
                    pbocInfo.track2Data = "";
                    pbocInfo.track3Data = "";
                }
                break;
            case IC_CARD:
                // Contact chip, 5-second wait, amount 0.
                String icRet = ReadPbocInfo(1, 5);
                // Without a limit, split drops trailing empty fields.
                String[] icFields = icRet.split("\\|");
                // Indices are shifted by two against the card reply because of the "0000|读数据成功|"
                // prefix. Reply field 0 (card number) is icFields[2], field 1 is icFields[3], field
                // 4 is icFields[6], field 5 (track 2) is icFields[7] and field 6 is icFields[8].
                if (icFields[0].equals("0000")) {
                    pbocInfo.cardNo = icFields[2];
                    pbocInfo.expiredDate = icFields[6];
                    pbocInfo.icCardSeqNumber = icFields[3];
                    // icFields[8] is hex 55 data only when the reply had exactly seven fields,
                    // because the last field is treated as 55 data.
                    pbocInfo.ic55Data = HexDump.hexStringToByteArray(icFields[8]);
                    pbocInfo.track1Data = "";
                    pbocInfo.track2Data = icFields[7];
                    pbocInfo.track3Data = "";
                } else {
                    // Error replies such as "0002|操作超时" or "0001|读数据错误" end up here.
                    pbocInfo.cardNo = "";
                    pbocInfo.expiredDate = "";
                    pbocInfo.icCardSeqNumber = "";
                    pbocInfo.ic55Data = null;
                    pbocInfo.track1Data = "";
                    pbocInfo.track2Data = "";
                    pbocInfo.track3Data = "";
                }
                break;
            case RF_CARD:
                // Contactless read with the same 5-second wait; the reply is laid out like the
                // contact reply, so the same indices apply.
                String rfRet = ReadPbocInfo(2, 5);
                String[] rfFields = rfRet.split("\\|");
                if (rfFields[0].equals("0000")) {
                    pbocInfo.cardNo = rfFields[2];
                    pbocInfo.expiredDate = rfFields[6];
                    pbocInfo.icCardSeqNumber = rfFields[3];
                    pbocInfo.ic55Data = HexDump.hexStringToByteArray(rfFields[8]);
                    pbocInfo.track1Data = "";
                    pbocInfo.track2Data = rfFields[7];
                    pbocInfo.track3Data = "";
                } else {
                    pbocInfo.cardNo = "";
                    pbocInfo.expiredDate = "";
                    pbocInfo.icCardSeqNumber = "";
                    pbocInfo.ic55Data = null;
                    pbocInfo.track1Data = "";
                    pbocInfo.track2Data = "";
                    pbocInfo.track3Data = "";
                }
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + cardType);
        }
        return pbocInfo;
    }


    /**
     * @param cardType 读卡类型：1 接触式IC卡 ，2 射频卡
     * @param timeOut  等待卡片的超时时间，以秒为单位
     * @return 读卡内容
     */
    public String ReadPbocInfo(int cardType, int timeOut) {
        // Amount 0 becomes "000000000000" in the command.
        return ReadPbocInfo(cardType, 0, timeOut);
    }

    /**
     * 获得读取卡片基本信息
     *
     * @param TimeOut  等待卡片的超时时间，以秒为单位
     * @param CardType 1 接触式 ， 2 射频卡
     * @param Amount   金额，补足为12位数字
     * @return 参数不正确返回错误信息。 成功返回"|"隔开的多个参数
     */
    public String ReadPbocInfo(int CardType, int Amount, int TimeOut) {
        String ret = "";
        // Lets the card wait below run until the card is there, the timeout passes or
        // CancelOperation clears it.
        isStop = true;
        switch (CardType) {
            case 1://接触式

                // Only the first four characters of the status reply are compared; "0000" ends the
                // wait.
                long tmStart = SystemClock.elapsedRealtime();
                String sRet = BasicOper.dc_card_status();
                sRet = sRet.substring(0, 4);
                // The wait runs while isStop is true, so CancelOperation ends it early. TimeOut 5
                // gives 5000 ms, about 50 polls at 100 ms.
                while ((SystemClock.elapsedRealtime() - tmStart <= TimeOut * 1000) && (!sRet.equals("0000"))) {
                    if (!isStop) {
                        break;
                    }
                    SystemClock.sleep(100);
                    sRet = BasicOper.dc_card_status().substring(0, 4);
                }
                // A cancel also leaves sRet other than "0000", so the synchronous path reports a
                // cancel as this timeout string.
                if (!sRet.equals("0000")) {
                    ret = "0002|操作超时";
                    return ret;
                }

                // Left-pads the amount to 12 digits: 150 becomes "000000000150". A non-negative
                // int has at most 10 digits, so it never needs more than 12.
                String strTmp = String.valueOf(Amount);
                int len1 = strTmp.length();
                if (len1 < 12) {
                    for (int i = 0; i < (12 - len1); i++)
                        strTmp = "0" + strTmp;
                }
                // Splitting on the space gives the 8-character date and 6-character time that the
                // S008 and U006 fields expect.
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd HHmmss");
                String time = s.format(new Date());
                String date[] = time.split(" ");
                // Each tag letter is followed by a three-digit length and that many characters:
                // P012 and the 12-digit amount, S008 and the date, U006 and the time.
                String cmd = "P012" + strTmp + "Q012000000000000R003156S008" + date[0] + "T00201U006" + date[1] + "V0250000000000000000000000000";
                // Reader type 1 is the contact slot; an empty reply means the read failed.
                ret = BasicOper.dc_GetArqc(1, cmd, "");
                if (ret.equals("")) {
                    ret = "0001|读数据错误";
                } else { // 00 cardNo 01 csn
                    String[] fields = ret.split("\\|");
                    // At least seven fields are needed, because indices 0, 2, 3 and 5 are read
                    // below and the last field is treated as 55 data.
                    if (fields.length < 7) {
                        ret = "0001|读数据错误";
                        return ret;
                    }

                    //cardNo
                    String cardNo = fields[0].trim();
                    if (!(cardNo.equals(""))) {
                        // Cuts the number at the first 'F': "6222001234FF" becomes "6222001234".
                        int index = cardNo.indexOf('F');
                        if (index >= 0) {
                            cardNo = cardNo.substring(0, index);
                        }
                    }

                    //userName
                    String userName = fields[2].trim();
                    if (!(userName.equals(""))) {

                        // The name arrives as hex text and is decoded as GBK bytes. If GBK is
                        // missing the name becomes empty.
                        byte[] rawBuffer = HexDump.hexStringToByteArray(userName);

                        try {
                            userName = new String(rawBuffer, "GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            userName = "";
                        }
                    }

                    //sex
                    String sex = fields[3].trim();
                    if (!(sex.equals(""))) {
                        byte[] rawBuffer = HexDump.hexStringToByteArray(sex);
                        // Decoded with the platform default charset, unlike the name.
                        sex = new String(rawBuffer);
                    }

                    //track2
                    String track2 = fields[5].trim();
                    if (!(track2.equals(""))) {
                        // Turns the 'D' separator into '=' to match the stripe format: "1234D5678"
                        // becomes "1234=5678".
                        track2 = track2.replace('D', '=');
                    }

                    String data = "";
                    // Rebuilds the reply with the decoded fields in place and copies the others
                    // unchanged. Since there are at least seven fields, the last index is 6 or
                    // more, so the last-field branch never hits one of the rewritten fields. The
                    // last field gets no trailing "|".
                    for (int i = 0; i < fields.length; i++) {
                        if (i == 0) // 卡号
                        {
                            data = data + cardNo + "|";
                        } else if (i == 2) // 用户名
                        {
                            data = data + userName + "|";
                        } else if (i == 3) // 用户性别
                        {
                            data = data + sex + "|";
                        } else if (i == 5) // 二磁道数据
                        {
                            data = data + track2 + "|";
                        } else if (i == fields.length - 1) // ic55data
                        {
                            data = data + fields[i];
                        } else {
                            data = data + fields[i] + "|";
                        }
                    }
                    // This prefix is why ReadPbocInfo(CardType) reads each field two places
                    // further on.
                    ret = "0000|读数据成功|" + data;
                }
                break;
            case 2: //射频卡
                // Unlike the contact wait, the whole dc_card_exist reply must equal "0000|1010".
                tmStart = SystemClock.elapsedRealtime();
                sRet = BasicOper.dc_card_exist();
                Log.i("retNct", sRet);
                while ((SystemClock.elapsedRealtime() - tmStart <= TimeOut * 1000) && (!sRet.equals("0000|1010"))) {
                    if (!isStop) {
                        break;
                    }
                    SystemClock.sleep(100);
                    sRet = BasicOper.dc_card_exist();
                }
                if (!sRet.equals("0000|1010")) {
                    ret = "0002|操作超时";
                    return ret;
                }
                String strTmp1 = String.valueOf(Amount);
                int len2 = strTmp1.length();
                if (len2 < 12) {
                    for (int i = 0; i < (12 - len2); i++)
                        strTmp1 = "0" + strTmp1;
                }
                SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd HHmmss");
                String time1 = s1.format(new Date());
                String date1[] = time1.split(" ");
                String cmd1 = "P012" + strTmp1 + "Q012000000000000R003156S008" + date1[0] + "T00201U006" + date1[1] + "V0250000000000000000000000000";
                ret = BasicOper.dc_GetArqc(2, cmd1, "");
                if (ret.equals("")) {
                    ret = "0001|读数据错误";
                } else { // 00 cardNo 01 csn
                    String[] fields = ret.split("\\|");
                    // Leaves through break rather than return; the caller gets the same error
                    // string either way.
                    if (fields.length < 7) {
                        ret = "0001|读数据错误";
                        break;
                    }

                    //cardNo
                    String cardNo = fields[0].trim();
                    if (!(cardNo.equals(""))) {
                        int index = cardNo.indexOf('F');
                        if (index >= 0) {
                            cardNo = cardNo.substring(0, index);
                        }
                    }

                    //userName
                    String userName = fields[2].trim();
                    if (!(userName.equals(""))) {

                        byte[] rawBuffer = HexDump.hexStringToByteArray(userName);

                        try {
                            userName = new String(rawBuffer, "GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            userName = "";
                        }
                    }

                    //sex
                    String sex = fields[3].trim();
                    if (!(sex.equals(""))) {
                        byte[] rawBuffer = HexDump.hexStringToByteArray(sex);
                        sex = new String(rawBuffer);
                    }

                    //track2
                    String track2 = fields[5].trim();
                    if (!(track2.equals(""))) {
                        track2 = track2.replace('D', '=');
                    }

                    String data = "";
                    for (int i = 0; i < fields.length; i++) {
                        if (i == 0) // 卡号
                        {
                            data = data + cardNo + "|";
                        } else if (i == 2) // 用户名
                        {
                            data = data + userName + "|";
                        } else if (i == 3) // 用户性别
                        {
                            data = data + sex + "|";
                        } else if (i == 5) // 二磁道数据
                        {
                            data = data + track2 + "|";
                        } else if (i == fields.length - 1) // ic55data
                        {
                            data = data + fields[i];
                        } else {
                            data = data + fields[i] + "|";
                        }
                    }
                    ret = "0000|读数据成功|" + data;
                }
                break;
            default:
                // An unknown type returns at once without touching the reader.
                ret = "0004|类型参数错误";
                break;
        }
        return ret;
    }

    /**
     * 异步读取PBOC卡片基本信息
     * @param cardType  读卡类型 1 接触式 2 射频卡
     * @param timeOut   等待卡片的超时时间，以秒为单位
     */
    public void ReadPbocInfoAsyn(int cardType, int timeOut) {
        // A call made while a read is running is ignored and gets no listener report.
        if (pbocArqcAsyncTask == null) {
            pbocArqcAsyncTask = new PbocArqcAsyncTask();
            // Set before execute so that an earlier cancel does not stop the new background loop
            // at once.
            isStop = true;
            // The parameters arrive as integers[0] type, integers[1] amount and integers[2]
            // timeout. The amount here is always 1, so the command carries "000000000001".
            pbocArqcAsyncTask.execute(cardType, 1, timeOut);
        }
    }


    public void setOnPbocReadInfoListener(OnPbocReadInfoListener onPbocReadInfoListener) {
        this.onPbocReadInfoListener = onPbocReadInfoListener;
    }

    private class PbocArqcAsyncTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... integers) {
            String ret = "";
            String strTmp;
            String time;
            String cmd;
            // There is no default branch. Any other type leaves ret empty, and onPostExecute
            // reports that as code 0 with an empty string.
            switch (integers[0]) {
                case 1:
                    long tmStart = SystemClock.elapsedRealtime();
                    String sRet = BasicOper.dc_card_status();
                    sRet = sRet.substring(0, 4);
                    while ((SystemClock.elapsedRealtime() - tmStart <= integers[2] * 1000) && (!sRet.equals("0000"))) {
                        if (!isStop) {
                            break;
                        }
                        SystemClock.sleep(100);
                        sRet = BasicOper.dc_card_status().substring(0, 4);
                    }
                    // Checked before the timeout test so that a cancel reports "0003" rather than
                    // "0002".
                    if (!isStop) {
                        ret = "0003";
                        break;
                    }
                    if (!sRet.equals("0000")) {
                        ret = "0002";
                        break;
                    }
                    strTmp = String.valueOf(integers[1]);
                    int len1 = strTmp.length();
                    if (len1 < 12) {
                        for (int i = 0; i < (12 - len1); i++)
                            strTmp = "0" + strTmp;
                    }
                    // The date is eight digits, as its S field declares. Unlike the synchronous
                    // read, the time part of the command is fixed.
                    SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
                    time = s.format(new Date());
                    cmd = "P012" + strTmp + "Q012000000000000R003156S008" + time + "T00296U006115139V0250000000000000000000000000";
                    // The type value goes to the reader unchanged, so the slot matches the branch.
                    ret = BasicOper.dc_GetArqc(integers[0], cmd, "");
                    // A cancel that lands while dc_GetArqc runs throws its reply away.
                    if (!isStop) {
                        ret = "0003";
                        break;
                    }
                    // The raw reply is passed on as it is. The card number keeps its 'F' padding
                    // and the name stays hex, unlike the synchronous path.
                    if (ret.equals("")) {
                        ret = "0001";
                    }
                    break;
                case 2:
                    // Same steps as the contact branch, waiting on dc_card_exist for "0000|1010".
                    tmStart = SystemClock.elapsedRealtime();
                    sRet = BasicOper.dc_card_exist();
                    Log.i("retNct", sRet);
                    while ((SystemClock.elapsedRealtime() - tmStart <= integers[2] * 1000) && (!sRet.equals("0000|1010"))) {
                        if (!isStop) {
                            break;
                        }
                        SystemClock.sleep(100);
                        sRet = BasicOper.dc_card_exist();
                    }
                    if (!isStop) {
                        ret = "0003";
                        break;
                    }
                    if (!sRet.equals("0000|1010")) {
                        ret = "0002";
                        break;
                    }
                    strTmp = String.valueOf(integers[1]);
                    int len2 = strTmp.length();
                    if (len2 < 12) {
                        for (int i = 0; i < (12 - len2); i++)
                            strTmp = "0" + strTmp;
                    }
                    SimpleDateFormat s2 = new SimpleDateFormat("yyyyMMdd");
                    time = s2.format(new Date());
                    cmd = "P012" + strTmp + "Q012000000000000R003156S008" + time + "T00296U006115139V0250000000000000000000000000";
                    ret = BasicOper.dc_GetArqc(integers[0], cmd, "");
                    if (!isStop) {
                        ret = "0003";
                        break;
                    }
                    if (ret.equals("")) {
                        ret = "0001";
                    }
                    break;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("0001")) {
                onPbocReadInfoListener.onPbocReadInfoListener(1, "", "读数据错误");
            } else if (result.equals("0002")) {
                onPbocReadInfoListener.onPbocReadInfoListener(2, "", "操作超时");
            } else if (result.equals("0003")) {
                onPbocReadInfoListener.onPbocReadInfoListener(3, "", "操作取消");
            } else {
                onPbocReadInfoListener.onPbocReadInfoListener(0, result, "读数据成功");
            }
            // Cleared after the listener returns, so a listener that starts a new async read from
            // inside its callback is ignored.
            pbocArqcAsyncTask = null;
        }
    }


}
