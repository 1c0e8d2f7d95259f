/*
 * Maps both power callbacks onto one lock flag, kept on SerialOperation and in prefs.
 */
package com.dalvotec.lynn.sell.serial;

import com.dalvotec.lynn.sell.device.DeviceManager;
import com.dalvotec.lynn.sell.util.PrefsUtil;

/**
 * 平台的 enable 命令：锁定/解锁机器并保存（machine_lock_status）。DeviceManager 的 enabled 即锁定状态
 * （initDeviceManager 里 setEnabled(machineLocked)），onPowerOn（enable 0）使其为 true，所以 onPowerOn 锁定、
 * onPowerOff（enable 1）解锁。
 */
final class PowerStateHandler implements DeviceManager.PowerListener {
    private final SerialOperation operation;

    PowerStateHandler(SerialOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onPowerOn() {
        setLocked(true);
    }

    @Override
    public void onPowerOff() {
        setLocked(false);
    }

    private void setLocked(boolean locked) {
        // CellOpenHandler reads this and drops open results while it is true.
        operation.machineLocked = locked;
        // Persisted so the lock state can be read back from prefs.
        PrefsUtil.putBoolean("machine_lock_status", locked);
    }
}
