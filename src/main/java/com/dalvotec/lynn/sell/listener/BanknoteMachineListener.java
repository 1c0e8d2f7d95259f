/*
 * Callback set for cash and coin events; every method but the error one carries the cabinet
 * number.
 */
package com.dalvotec.lynn.sell.listener;

/**
 * 纸币机/硬币机事件 (0xE3 帧)
 */
public interface BanknoteMachineListener {
    void onCashReceiveListener(int cabinetID, int code);

    void onCashStorageSuccessListener(int cabinetID, int code);

    void onCashStorageFailListener(int cabinetID, int code);

    void onCashEnableStatusListener(int cabinetID, int status);

    /**
     * The only one with both a status and a count.
     */
    void onCoinStatusListener(int cabinetID, int status, int count);

    void onCoinReceiveNumListener(int cabinetID, int count);

    /**
     * Reports a code and text with no cabinet number.
     */
    void onCashErrorListener(int code, String message);
}
