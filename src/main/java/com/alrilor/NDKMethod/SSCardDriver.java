package com.alrilor.NDKMethod;

import android.os.Build;

/**
 * Native card operations. Each call returns a long status, and most fill a caller-supplied byOut
 * buffer. The HSM variants split one operation into numbered calls made in name order: Step1,
 * Step1To2, Step2, and for reload and unblock also Step2To3 and Step3.
 */
public class SSCardDriver {
	static{
		// Only on API level 17 and below are dcrf32 and wlt2bmp loaded, and always before
		// dc_mobile_mate. Older Android linkers do not find an app's own dependent libraries by
		// themselves, so this order matters if dc_mobile_mate links against them.
		if (Build.VERSION.SDK_INT <= 17) {
			System.loadLibrary("dcrf32");
			System.loadLibrary("wlt2bmp");
		}
		// Loaded on every API level. If it is missing, the first use of this class throws
		// UnsatisfiedLinkError and later uses throw NoClassDefFoundError.
		System.loadLibrary("dc_mobile_mate");
	}

	/**
	 * 查询余额
	 * @param szPort
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReadCardBas(int szPort, byte[] byOut);

	/**
	 * 消费写卡
	 * @param szPort
	 * @param sDebAmnt
	 * @param sDate
	 * @param byOut	输出
	 * @return
	 */
	public native static long iDoDebit(int szPort, String sDebAmnt, String sDate, byte[] byOut);

	/**
	 * 个人化
	 * @param szPort
	 * @param sNewKey
	 * @param sDate
	 * @param sCpa 不够8位补‘f’
	 * @param byOut	输出
	 * @return
	 */
	public native static long iWriteCard(int szPort, String sNewKey, String sDate, String sCpa, byte[] byOut);

	/**
	 * 读记录文件
	 * @param szPort
	 * @param sKey
	 * @param sDate
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReadCard(int szPort, int ReadMode, String sKey, String sDate, byte[] byOut);

	/**
	 * 充值、卡片个人化充值
	 * @param szPort
	 * @param sRePIN
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReloadPIN(int szPort, String sRePIN, byte[] byOut);

	/**
	 * 卡主管密码校验
	 * @param szPort
	 * @param byOut	输出
	 * @return
	 */
	public native static long iVerifyPIN(int szPort, byte[] byOut);

	/**
	 * 修改卡主管密码
	 * @param szPort
	 * @param byOut	输出
	 * @return
	 */
	public native static long iChangePIN(int szPort, byte[] byOut);

	/**
	 * 针对冲正成功但密钥更新失败卡进行PIN解锁和密钥更新
	 * @param szPort
	 * @param sNewKey
	 * @param byOut	输出
	 * @return
	 */
	public native static long iUnblockPIN(int szPort, String sNewKey, byte[] byOut);

	//消费写卡 HSM Step
	/**
	 * 消费写卡 HSM Step 1
	 * @param szPort
	 * @param sDebAmnt
	 * @param sDate
	 * @param byOut	输出
	 * @return
	 */
	public native static long iDoDebit_HSM_Step1(int szPort, String sDebAmnt, String sDate, byte[] byOut);

	/**
	 * 消费写卡 HSM Step 1 to Step 2
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iDoDebit_HSM_Step1To2(String sInput, byte[] byOut);

	/**
	 * 消费写卡 HSM Step 2
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iDoDebit_HSM_Step2(String sInput, byte[] byOut);

	//个人化
	/**
	 * 个人化 HSM Step 1
	 * @param szPort
	 * @param sNewKey
	 * @param sDate
	 * @param byOut	输出
	 * @return
	 */
	public native static long iWriteCard_HSM_Step1(int szPort, String sNewKey, String sDate, byte[] byOut);
	
	/**
	 * 个人化 HSM Step 1 to Step 2
	 * @param szPort
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iWriteCard_HSM_Step1To2(int szPort, String sInput, byte[] byOut);
	
	/**
	 * 个人化 HSM Step 2
	 * @param sInput
	 * @param szKeyList
	 * @param byOut	输出
	 * @return
	 */
	public native static long iWriteCard_HSM_Step2(String sInput, String szKeyList, byte[] byOut);

	//读记录文件
	/**
	 * 读记录文件 HSM Step 1
	 * @param szPort
	 * @param sKey
	 * @param sDate
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReadCard_HSM_Step1(int szPort, String sKey, String sDate, byte[] byOut);

	/**
	 * 读记录文件 HSM Step 1 to Step 2
	 * @param szPort
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReadCard_HSM_Step1To2(int szPort, String sInput, byte[] byOut);

	/**
	 * 读记录文件 HSM Step 2
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReadCard_HSM_Step2(String sInput, byte[] byOut);

	//充值、卡片个人化充值
	/**
	 * 充值、卡片个人化充值 HSM Step 1
	 * @param szPort
	 * @param sRePIN
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReloadPIN_HSM_Step1(int szPort, String sRePIN, byte[] byOut);
	/**
	 * 充值、卡片个人化充值 HSM Step 1 to Step 2
	 * @param szPort
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReloadPIN_HSM_Step1To2(int szPort, String sInput, byte[] byOut);

	/**
	 * 充值、卡片个人化充值 HSM Step 2
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReloadPIN_HSM_Step2(String sInput, byte[] byOut);

	/**
	 * 充值、卡片个人化充值 HSM Step 2 to Step 3
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReloadPIN_HSM_Step2To3(String sInput, byte[] byOut);

	/**
	 * 充值、卡片个人化充值 HSM Step 3
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iReloadPIN_HSM_Step3(String sInput, byte[] byOut);

	//针对冲正成功但密钥更新失败卡进行PIN解锁和密钥更新
	/**
	 * 针对冲正成功但密钥更新失败卡进行PIN解锁和密钥更新 HSM Step 1
	 * @param szPort
	 * @param sNewKey
	 * @param byOut	输出
	 * @return
	 */
	public native static long iUnblockPIN_HSM_Step1(int szPort, String sNewKey, byte[] byOut);
	
	/**
	 * 针对冲正成功但密钥更新失败卡进行PIN解锁和密钥更新 HSM Step 1 to Step 2
	 * @param szPort
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iUnblockPIN_HSM_Step1To2(int szPort, String sInput, byte[] byOut);
	
	/**
	 * 针对冲正成功但密钥更新失败卡进行PIN解锁和密钥更新 HSM Step 2
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iUnblockPIN_HSM_Step2(String sInput, byte[] byOut);
	
	/**
	 * 针对冲正成功但密钥更新失败卡进行PIN解锁和密钥更新 HSM Step 2 to Step 3
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iUnblockPIN_HSM_Step2To3(String sInput, byte[] byOut);
	
	/**
	 * 针对冲正成功但密钥更新失败卡进行PIN解锁和密钥更新 HSM Step 3
	 * @param sInput
	 * @param byOut	输出
	 * @return
	 */
	public native static long iUnblockPIN_HSM_Step3(String sInput, byte[] byOut);

	/**
	 * 读个人化基本信息 HSM Step 1
	 * @param szPort
	 * @param byOut
	 * @return
	 */
	public native static long iReadCardBas_HSM_Step1(int szPort, byte[] byOut);

	/**
	 * 读个人化基本信息 HSM Step 1 to Step 2
	 * @param szPort
	 * @param sInput
	 * @param byOut
	 * @return
	 */
	public native static long iReadCardBas_HSM_Step1To2(int szPort, String sInput, byte[] byOut);

	/**
	 * 读个人化基本信息 HSM Step 2
	 * @param sInput
	 * @param byOut
	 * @return
	 */
	public native static long iReadCardBas_HSM_Step2(String sInput, byte[] byOut);



}
