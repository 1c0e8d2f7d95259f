/*
 * One-method callback; CellOpenHandler implements it to forward results to OnAywCabinetListener.
 */
package com.dalvotec.lynn.sell.listener;

/**
 * 一次开格子(门/灯/加热/消毒)结束：柜号(从0开始)、柜内格子号、是否成功
 */
public interface CellOpenListener {
    void onCellOpenFinish(int cabinetID, int cellID, boolean isSuccess);
}
