package com.dalvotec.lynn.sell.serial;

/**
 * The machine counters of CommandSender under the names DeviceManager reports them with (same
 * prefs keys: machine_status_reset_4g, _broken_net, _work_time (minutes), _tims,
 * machine_conn_2g_times).
 */
public final class SerialStats {

    private SerialStats() {
    }

    public static int getReboot4gTimes() {
        return CommandSender.reset4GTimes;
    }

    public static int getDisconnectNum() {
        return CommandSender.brokenNetTimes;
    }

    public static void setDisconnectNum(int value) {
        CommandSender.brokenNetTimes = value;
    }

    public static int getTurnOnTime() {
        return CommandSender.workTime;
    }

    public static int getTurnOnNum() {
        return CommandSender.startTimes;
    }

    public static int getConnect2gTimes() {
        return CommandSender.conn2GTimes;
    }
}
