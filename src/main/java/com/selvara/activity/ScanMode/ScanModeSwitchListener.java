package com.selvara.activity.ScanMode;

/**
 * 扫描模式切换监听器
 */
public interface ScanModeSwitchListener {
    /**
     * 扫描模式已切换
     * @param newMode 新的扫描模式
     */
    void onModeSwitched(int newMode);
}
