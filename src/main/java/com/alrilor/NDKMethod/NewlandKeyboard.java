package com.alrilor.NDKMethod;

/**
 * Native bindings for the secure PIN keyboard. Every method is native and reports its outcome only
 * through the returned String. The PIN-block calls apply the PAN rule from their own docs. For
 * example, "12345678" becomes "000012345678", and "1234567890123456" keeps its rightmost twelve
 * digits as "567890123456".
 */
public class NewlandKeyboard {


	/**
	 * 安全键盘设置最大密码位数
	 *
	 * @param iBit
	 * @return
	 */
	public native static String dc_nl_keyboard_setPasswordMaxBitCount(int iBit);

	/**
	 * 安全键盘设置最小密码位数
	 *
	 * @param iBit
	 * @return
	 */
	public native static String dc_nl_keyboard_setPasswordMinBitCount(int iBit);

	/**
	 * 安全键盘设置PIN键盘显示屏第2行的字符串
	 *
	 * @param strString
	 * @return
	 */
	public native static String dc_nl_keyboard_showSecondCharacterString(String strString);

	/**
	 * 安全键盘重置PIN键盘显示屏密码显示位数并清除设置的字符串
	 *
	 * @return
	 */
	public native static String dc_nl_keyboard_resetShowPasswordBitCount();

	/**
	 * PIN类型: 密码密文
	 * 安全键盘密码输入
	 *
	 * @param second 输入密码等待时间 单位:秒
	 * @return 加密的PIN密码位串
	 */
	public native static String dc_nl_keyboard_inputPasswordCiphertext(int second);

	/**
	 * PIN类型: 密码密文
	 * 安全键盘快速密码输入
	 *
	 * @param second 输入密码等待时间 单位: 秒
	 * @return 加密的PIN密码位串
	 */
	public native static String dc_nl_keyboard_inputPasswordCiphertextQuick(int second);

	/**
	 * PIN类型: 密码密文
	 * 安全键盘密码输入(显示条文内容) (更新第二行内容)
	 *
	 * @param second
	 * @return
	 */
	public native static String dc_nl_keyboard_inputPasswordCiphertextShowLcd(int second);

	/**
	 * PIN类型: 密码密文
	 * 安全键盘快速密码输入(无按键音)
	 *
	 * @param second
	 * @return
	 */
	public native static String dc_nl_keyboard_inputPasswordCiphertextQuickNoVoice(int second);

	/**
	 * PIN类型: 密码密文
	 * 安全键盘快速密码输入(显示条文内容) (更新第二行内容)
	 *
	 * @param second
	 * @return
	 */
	public native static String dc_nl_keyboard_inputPasswordCiphertextShowLcdQuick(int second);

	/**
	 * 安全键盘密码输入（返回明文密码字符串）
	 *
	 * @param second
	 * @return
	 */
	public native static String dc_nl_keyboard_inputPasswordPlaintext(int second);

	/**
	 * Takes a wait time named second, like the other input calls.
	 */
	public native static String dc_nl_keyboard_inputPasswordPlaintextLetter(int second);

	/**
	 * PIN类型:IsoPinBlock
	 * 采用ISO9564 FORMAT0格式返回加密的PINBLOCK密文
	 * 若卡号<12位则高位补0, 若卡号>=12位则取最右12位
	 *
	 * @param second
	 * @param sZeroPAN
	 * @return
	 */
	public native static String dc_nl_keyboard_inputPasswordPinBlock(int second, String sZeroPAN);

	/**
	 * PIN类型:IsoPinBlock
	 * 快速输入PIN类型 PINBLOCK形式
	 * 输入密码键盘返回PINBLOCK输入
	 * 若卡号<12位则高位补0, 若卡号>=12位则取最右12位
	 *
	 * @param sZeroPAN
	 * @return
	 */
	public native static String dc_nl_keyboard_inputPasswordPinBlockNoVoice(String sZeroPAN);

	/**
	 * 安全键盘密码输入（显示条文内容）
	 * 更新第二行内容为指定条文
	 *
	 * @param second
	 * @param sZeroPAN
	 * @param sPrompt
	 * @return
	 */
	public native static String dc_nl_keyboard_inputPasswordPinBlockShowLcdString(int second, String sZeroPAN, String sPrompt);

	/**
	 * 安全键盘快速密码输入(无按键音)（显示条文内容）
	 * 更新第二行内容为指定条文
	 *
	 * @param sZeroPAN
	 * @param sPrompt
	 * @return
	 */
	public native static String dc_nl_keyboard_inputPasswordPinBlockShowLcdStringNoVoice(String sZeroPAN, String sPrompt);

	/**
	 * 安全键盘播放语音
	 *
	 * @param iType
	 * @return
	 */
	public native static String dc_nl_keyboard_playVoice(int iType);

	/**
	 * 安全键盘密文字符串加密
	 *
	 * @param strString
	 * @return
	 */
	public native static String dc_nl_keyboard_characterStringEncryption(String strString);

	/**
	 * 安全键盘密文字符串加密(无按键音)
	 *
	 * @param strString
	 * @return
	 */
	public native static String dc_nl_keyboard_characterStringEncryptionQuick(String strString);

	/**
	 * 安全键盘密文字符串解密
	 *
	 * @param KeyID
	 * @param encryptData
	 * @return
	 */
	public native static String dc_nl_keyboard_characterStringDecode(int KeyID, String encryptData);

	/**
	 * 安全键盘PIN辅加密（操作密钥）
	 *
	 * @param KeyID
	 * @param strString
	 * @return
	 */
	public native static String dc_nl_keyboard_macCalculate(int KeyID, String strString);

	/**
	 * 安全键盘在指定行(1or2)显示指定字符串
	 *
	 * @param iDisplayLine
	 * @param strDisplayString
	 * @return
	 */
	public native static String dc_nl_keyboard_lcdDisplay(int iDisplayLine, String strDisplayString);

	/**
	 * 安全键盘激活密钥
	 *
	 * @param KeyID
	 * @param iKeyLen
	 * @param iMode
	 * @return
	 */
	public native static String dc_nl_keyboard_activationKey(int KeyID, int iKeyLen, int iMode);

	/**
	 * 安全键盘清空屏幕
	 *
	 * @return
	 */
	public native static String dc_nl_keyboard_clearScreen();

	/**
	 * 安全键盘修改主密钥
	 *
	 * @param iKeyID
	 * @param strOldKey  旧密钥  3DES 16字节或24字节
	 * @param strNewKey  新密钥  3DES 16字节或24字节
	 * @return
	 */
	public native static String dc_nl_keyboard_alterMasterKey(int iKeyID, String strOldKey, String strNewKey);

	/**
	 * 安全键盘修改工作密钥 (根据主密钥修改)
	 *
	 * @param iKeyID
	 * @param iOldKeyLenFlag 旧密钥长度标志
	 *                       	(0-5:单倍长度密钥模式和DUKPT密钥模式；16:双倍长度。)
	 * @param strOldKey        旧密钥	3DES 16字节或24字节
	 * @param strNewKey        新密钥   3DES 16字节或24字节
	 * @return
	 */
	public native static String dc_nl_keyboard_alterDirectUserSecretKey(int iKeyID, int iOldKeyLenFlag, String strOldKey, String strNewKey);

	/**
	 * 安全键盘修改工作密钥
	 *
	 * @param iKeyID
	 * @param iKeyLen  工作密钥长度
	 *                   (0-5:单倍长度密钥模式和DUKPT密钥模式;16:双倍长度。)
	 * @param sKey       新密钥  3DES 16字节或24字节
	 * @return
	 */
	public native static String dc_nl_keyboard_alterUserSecretKey(int iKeyID, int iKeyLen, String sKey);

	/**
	 * 安全键盘重置密钥模式 (如DUKPT密钥需调用此接口切换回单倍长度密钥模式)
	 *
	 * @param iKeyID
	 * @return
	 */
	public native static String dc_nl_keyboard_resetSecretKey(int iKeyID);

	/**
	 * 安全键盘读键盘版本信息
	 *
	 * @return
	 */
	public native static String dc_nl_keyboard_versionInformation();

	/**
	 * 检测是否支持外接PIN键盘算法(100-A)
	 *
	 * @return
	 */
	public native static String dc_CheckPinpadWithReaderBaudrate();

	/**
	 * 设置读写器波特率,获得信用卡复位信息。
	 *
	 * @param wOut
	 *          (0:9600  1:19200  2:57600  3:115200)
	 * @return
	 */
	public native static String dc_SetPinpadWithReaderBaudrate(int wOut);

}
