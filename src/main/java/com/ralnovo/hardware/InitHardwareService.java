/*
 * Chooses and caches one HardwareService by board type on the first getInstance call; later calls
 * return the cached service whatever platform they pass. For lock control boards it first saves
 * whether the board has lights. A null platform makes the switch throw NullPointerException.
 * stop() only drops the cached reference and does not call the service's own stop().
 */
package com.ralnovo.hardware;

import android.content.Context;

import com.ralnovo.annotation.PlatformEnum;
import com.ralnovo.hardware.SiEnHardware.SiEnHardwareControlService;
import com.ralnovo.utils.MMKVUtils;

/**
 * 按控制板型号创建硬件服务（单例），stop() 销毁单例
 */
public class InitHardwareService {

    private static HardwareService hardwareService;

    public static HardwareService getInstance(PlatformEnum platform, Context context) {
        if (hardwareService == null) {
            switch (platform) {
                case STANDARD_BOARD:
                    hardwareService = StandardHardwareService.getInstance(context);
                    break;
                case LOCK_CONTROL_BOARD_HASLIGHT:
                case LOCK_CONTROL_BOARD_NOLIGHT:
                    // 锁控板启动时读取是否带灯
                    MMKVUtils.getInstance().saveBoolean(SiEnHardwareControlService.KEY_LOCK_HAVE_LIGHT, platform == PlatformEnum.LOCK_CONTROL_BOARD_HASLIGHT);
                    hardwareService = SiEnHardwareService.getInstance(context);
                    break;
                case CAN_BOARD:
                    hardwareService = CanHardwareService.getInstance(context);
                    break;
            }
        }
        return hardwareService;
    }

    public static void stop() {
        hardwareService = null;
    }
}
