package com.dalvotec.lynn.sell.control;

import com.ralnovo.can.hardware.model.SerialPortCommand;

/**
 * 记录当前控制操作的模式与目标
 */
public final class VendingControl {

    /**
     * All state is static, so the singleton from getInstance and any other instance share one
     * current action.
     */
    private static int MODE_DOOR = 1;

    private static int MODE_LIGHT = 2;

    private static int MODE_HEATING = 3;

    private static int MODE_DISINFECT = 4;

    private static int NO_MODE_DOOR = -1;

    private static int NO_MODE_LIGHT = -1;

    private static int targetFirst = 0;

    private static int targetSecond = 0;

    private static VendingControl instance = new VendingControl();

    private static boolean active = false;

    private static int currentMode = 0;

    private static int lastResult= 0;

    public static VendingControl getInstance() {
        return instance;
    }

    private static void startAction(int first,int second,boolean state){
        active = state;
        targetFirst = first;
        targetSecond = second;
    }

    public static boolean isActive(){
        return active;
    }

    public static int getTargetFirst(){
        return VendingControl.targetFirst;
    }

    public static int getTargetSecond(){
        return VendingControl.targetSecond;
    }

    /**
     * Targets go to -1, so a check for (0, 0) no longer matches them; active being false already
     * makes every ready check fail.
     */
    public static void reset(){
        VendingControl.targetFirst = -1;
        VendingControl.targetSecond = -1;
        active = false;
        currentMode = 0;
    }

    private boolean isDoorMode() {
        return active && currentMode == MODE_DOOR;
    }

    private boolean isLightMode() {
        return active && currentMode == MODE_LIGHT;
    }

    private boolean isHeatingMode() {
        return active && currentMode == MODE_HEATING;
    }

    private boolean isDisinfectMode() {
        return active && currentMode == MODE_DISINFECT;
    }

    private static boolean matchesTarget(int first, int second){
        return targetFirst == first && targetSecond == second;
    }

    /**
     * Leaves currentMode as it was, so the ready checks use whatever mode was set last.
     */
    private void beginAction(int first, int second){
        startAction(first,second,true);
    }

    /**
     * The mode is set before the action is marked active, so a ready check on the same thread
     * never sees an active action with the old mode.
     */
    public final void startDoor(int first,int second){
        VendingControl.currentMode = VendingControl.MODE_DOOR;
        startAction(first,second,true);
    }

    public final void startLight(int first,int second){
        VendingControl.currentMode = VendingControl.MODE_LIGHT;
        startAction(first,second,true);
    }

    public final void startHeating(int first,int second){
        VendingControl.currentMode = VendingControl.MODE_HEATING;
        startAction(first,second,true);
    }

    public final void startDisinfect(int first,int second){
        VendingControl.currentMode = VendingControl.MODE_DISINFECT;
        startAction(first,second,true);
    }

    public final boolean isDoorReady(int first,int second){
        return matchesTarget(first,second) && isDoorMode();
    }

    public final boolean isLightReady(int first,int second){
        return matchesTarget(first,second) && isLightMode();
    }

    public final boolean isHeatingReady(int first,int second){
        return matchesTarget(first,second) && isHeatingMode();
    }

    public final boolean isDisinfectReady(int first,int second){
        return matchesTarget(first,second) && isDisinfectMode();
    }


    /**
     * At most one branch can match because currentMode holds a single value. Returns null when
     * nothing is active or the pair differs from the stored targets.
     */
    public final SerialPortCommand getCommand(int first,int second){
        if(isDoorReady(first,second)){
            return SerialPortCommand.COMMAND_CONTROL_DOOR;
        }else if(isLightReady(first,second)){
            return SerialPortCommand.COMMAND_CONTROL_LIGHT;
        }else if(isHeatingReady(first,second)){
            return SerialPortCommand.COMMAND_CONTROL_HEATING;
        }else if(isDisinfectReady(first,second)){
            return SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT;
        }

        return null;
    }




}
