/*
 * Callback interface with four void methods through which an upgrade routine can report progress,
 * file size, a result code and a package number.
 */
package com.alrilor.NDKMethod;

public interface FirmwareUpgradeResultInterface {

    /**
     * @param iProcess 单前固件升级进度
     * @param iTotal   固件升级总进度
     */
    public void updataProcess(int iProcess, int iTotal);

    public void fileSize(long lSize);

    public void updataResult(int iResult);

    public void errorPackageNum(int iPackNum);

}
