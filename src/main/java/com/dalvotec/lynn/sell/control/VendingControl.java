/*
 * Tracks at most one pending control action: its mode (door, light, heating or disinfect), its
 * target cabinet and cell, and an active flag, all held in static fields shared by every caller of
 * getInstance. A start method sets the mode, then sets the target and activates it, replacing any
 * earlier action. The is*Ready checks and getCommand then match a cabinet and cell against that
 * action, and reset clears it.
 */
package com.dalvotec.lynn.sell.control;

import com.ralnovo.can.hardware.model.SerialPortCommand;

/**
 * 记录当前控制操作的模式与目标
 */
public final class VendingControl {

    private static int MODE_DOOR = 1;

    private static int MODE_LIGHT = 2;

    private static int MODE_HEATING = 3;

    private static int MODE_DISINFECT = 4;

    private static int NO_MODE_DOOR = -1;

    private static int NO_MODE_LIGHT = -1;

    private static int targetCabinet = 0;

    private static int targetCell = 0;

    /**
     * Created eagerly when the class loads; because every field is static, any instance sees the
     * same state.
     */
    private static VendingControl instance = new VendingControl();

    private static boolean active = false;

    /**
     * 0 matches none of the MODE constants, so every ready check is false while it holds.
     */
    private static int currentMode = 0;

    private static int lastResult= 0;

    public static VendingControl getInstance() {
        return instance;
    }

    private static void startAction(int cabinet,int cell,boolean state){
        active = state;
        targetCabinet = cabinet;
        targetCell = cell;
    }

    public static boolean isActive(){
        return active;
    }

    public static int getTargetCabinet(){
        return VendingControl.targetCabinet;
    }

    public static int getTargetCell(){
        return VendingControl.targetCell;
    }

    /**
     * Targets become -1 rather than the initial 0, but with active false every ready check fails
     * for any cabinet and cell.
     */
    public static void reset(){
        VendingControl.targetCabinet = -1;
        VendingControl.targetCell = -1;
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

    private static boolean matchesTarget(int cabinet, int cell){
        return targetCabinet == cabinet && targetCell == cell;
    }

    /**
     * Activates a target without touching currentMode, so the ready result depends on the mode
     * left over from before.
     */
    private void beginAction(int cabinet, int cell){
        startAction(cabinet,cell,true);
    }

    public final void startDoor(int cabinet,int cell){
        VendingControl.currentMode = VendingControl.MODE_DOOR;
        startAction(cabinet,cell,true);
    }

    public final void startLight(int cabinet,int cell){
        VendingControl.currentMode = VendingControl.MODE_LIGHT;
        startAction(cabinet,cell,true);
    }

    public final void startHeating(int cabinet,int cell){
        VendingControl.currentMode = VendingControl.MODE_HEATING;
        startAction(cabinet,cell,true);
    }

    public final void startDisinfect(int cabinet,int cell){
        VendingControl.currentMode = VendingControl.MODE_DISINFECT;
        startAction(cabinet,cell,true);
    }

    /**
     * Example: after startDoor(2, 5), isDoorReady(2, 5) is true, isDoorReady(2, 6) is false and
     * isLightReady(2, 5) is false.
     */
    public final boolean isDoorReady(int cabinet,int cell){
        return matchesTarget(cabinet,cell) && isDoorMode();
    }

    public final boolean isLightReady(int cabinet,int cell){
        return matchesTarget(cabinet,cell) && isLightMode();
    }

    public final boolean isHeatingReady(int cabinet,int cell){
        return matchesTarget(cabinet,cell) && isHeatingMode();
    }

    public final boolean isDisinfectReady(int cabinet,int cell){
        return matchesTarget(cabinet,cell) && isDisinfectMode();
    }


    public final SerialPortCommand getCommand(int cabinet,int cell){
        // Only one mode is current at a time, so at most one branch can match; null means there is
        // no active action for this cabinet and cell.
        if(isDoorReady(cabinet,cell)){
            return SerialPortCommand.COMMAND_CONTROL_DOOR;
        }else if(isLightReady(cabinet,cell)){
            return SerialPortCommand.COMMAND_CONTROL_LIGHT;
        }else if(isHeatingReady(cabinet,cell)){
            return SerialPortCommand.COMMAND_CONTROL_HEATING;
        }else if(isDisinfectReady(cabinet,cell)){
            return SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT;
        }

        return null;
    }




}
