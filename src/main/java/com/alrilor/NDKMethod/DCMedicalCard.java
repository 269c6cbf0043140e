/*
 * Declares static native calls with no Java logic; each returns an int status, and many take byte
 * arrays as buffers, so the caller allocates and sizes every buffer.
 */
package com.alrilor.NDKMethod;

public class DCMedicalCard {

    public native static int iCheckCard();

    /**
     * After iCard and ip come thirteen byte arrays in a fixed order, from cardNumber through
     * fingerData3, so callers must pass them in exactly this order.
     */
    public native static int  iGetIDCardInfo(int iCard, String ip, byte[] cardNumber, byte[] name,byte[] sex,byte[] populationId,byte[] birthday,byte[] residence,byte[] signerInfo,byte[] vaildityDate,byte[] samId,byte[] fingerData0,byte[] fingerData1,byte[] fingerData2,byte[] fingerData3);

    public native static int  iReadBankCardNO(byte[] bankNo, byte[] vaildityDate);

    public native static int  ReadCertCardInfos(String ip,byte[] vaildityDate,byte[] fpImage);

    public native static int  open_device(byte[] ip);

    // iCard为1表示为身份证阅读器，如果不是，则为0。
    public native static int  close_device(int iCard);

    /**
     * Takes the same iCard flag described for close_device, with 1 for an identity card reader and
     * 0 otherwise.
     */
    public native static int  read_issue_cardno(int iCard, byte[] idCardPassword,byte[] extra);

    public native static int iReadCardInfo(int iCard, int iPort, byte[] cardInfo);

    public native static int iWriteCardInfo(int iCard, int isync, byte[] syncData);


    /**
     * 读取身份证数据函数
     * @param cardInfo  输入不低于736字节内存:
     *                  姓名 性别 民族 出生日期 住址 身份证号 签发机关
     *                  有效期起日期 有效期止日期 身份证号二代卡)
     * @param ip        SAM卡对应的串口或USB端口号
     * @param extend    输入不低于1024字节内存:身份证照片数据
     * @return          函数调用状态  0：为成功
     */
    public native static int iReadIDCardInfo(int iCard, byte[] cardInfo, String ip, byte[] extend);


}
