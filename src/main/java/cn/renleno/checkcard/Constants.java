/*
 * Default 4442 read offset, read length and number type, used wherever no saved setting exists
 * yet.
 */
package cn.renleno.checkcard;

public class Constants {

    /**
     * 默认偏移地址
     */
    public static final int DEFAULT_NUM_OFFSET = 40;

    /**
     * 默认读取长度
     */
    public static final int DEFAULT_NUM_LENGTH = 8;

    /**
     * 默认卡号，可为社保号或卡号
     */
    public static final int DEFAULT_NUM_TYPE = 1;
}
