/*
 * Keeps the latest GSM signal strength on manager.rssi4g.
 */
package com.dalvotec.lynn.sell.device;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/** 记录 4G 信号强度（dBm，未知时 99）。 */
final class SignalStrengthListener extends PhoneStateListener {
    private final DeviceManager manager;

    SignalStrengthListener(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        int asu = signalStrength.getGsmSignalStrength();
        // ASU to dBm: asu 0 gives -113 and asu 31 gives -51; 99 is Android's unknown value and is
        // kept as-is.
        manager.rssi4g = asu == 99 ? 99 : -113 + 2 * asu;
    }
}
