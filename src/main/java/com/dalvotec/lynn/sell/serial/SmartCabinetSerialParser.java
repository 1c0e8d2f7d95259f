/*
 * Reads a serial byte stream on a background thread, joins the reads into 25-byte frames that
 * start with 0xAA 0x55 and end with 0xC3 0x3C, and routes each frame by its command byte to cash
 * and coin handling, card-number decoding or cabinet cell-status decoding. Status frames update
 * per-cabinet maps of SmartCabinetCellBean objects and a map of open-lock cells, and changes go
 * out to the hardware, cell-event and cabinet listeners. State kept across frames covers the
 * partial-frame buffer, the pending cash receive, the last coin count and cash status, the MCU
 * version and the current error code. Listeners should be set before data arrives, because the
 * reader starts in the constructor.
 */
package com.dalvotec.lynn.sell.serial;

import com.ralnovo.can.hardware.HardwareControlService;
import com.ralnovo.can.hardware.model.BaseErrorModel;
import com.ralnovo.can.hardware.model.ErrorRecoverModel;
import com.ralnovo.can.hardware.model.HardwareErrorCode;
import com.ralnovo.can.hardware.model.SerialPortCommand;
import com.dalvotec.lynn.sell.bean.SmartCabinetCellBean;
import com.dalvotec.lynn.sell.config.RuntimeState;
import com.dalvotec.lynn.sell.control.VendingControl;
import com.dalvotec.lynn.sell.listener.OnAywCabinetListener;
import com.dalvotec.lynn.sell.util.FileLogger;
import com.dalvotec.lynn.sell.util.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * parseBuffer is called from SerialReadThread, so frame handling, and the cell maps it updates,
 * run on the reader thread.
 */
public class SmartCabinetSerialParser {

    private final String logTag = SmartCabinetSerialParser.class.getName();
    /**
     * Number of valid bytes at the start of receiveBuffer. It carries a partial frame between
     * reads and is reset to 0 when a resync finds no header.
     */
    private int bufferLength = 0;
    /**
     * Accumulates reads until at least one 25-byte frame is available; each read is appended at
     * offset bufferLength.
     */
    private byte receiveBuffer[] = new byte[1024];

    /**
     * A frame must carry these two bytes at offsets 0 and 1.
     */
    private final byte frameHeader[] = {(byte) 0xaa, (byte) 0x55};
    /**
     * A frame must carry these two bytes at offsets 23 and 24.
     */
    private final byte frameTail[] = {(byte) 0xc3, (byte) 0x3c};

    /**
     * Last nonzero coin count from byte 5 of a 0xE3 frame. A count is reported only when it
     * differs from this value, and resetState clears it so the same count can be reported again.
     */
    private int lastCoinCount = 0;
    /**
     * Receive code (0x40 to 0x45) held between onCashReceive and the matching storage success or
     * failure report.
     */
    private int cashCode = 0;
    /**
     * Last cash-enable status (0x5E, 0x3E or 0x71) that was reported, used to suppress repeats.
     */
    private int lastCashStatus = 0;

    /**
     * True when no cash receive is waiting for its storage result. A receive code clears it and a
     * 0x10 or 0x11 status sets it again.
     */
    private boolean noPendingEvent = true;
    /**
     * Loop flag for SerialReadThread. The thread's constructor sets it to false and stopReader
     * sets it to true.
     */
    private boolean readerStopped = true;
    /**
     * Receives the whole cell map and locked map after the last polled group of a status frame.
     */
    private OnAywCabinetListener cabinetListener;

    /**
     * Maps a cabinet number to a map of cell index to SmartCabinetCellBean. The inner maps are
     * created in the constructor and filled lazily by parseCabinetStatus.
     */
    private Map cabinetCells;

    /**
     * Filled by collectAllCells and keyed by the cell number from HardwareControlService.getCell.
     * Entries are added or replaced but never removed.
     */
    private Map allCellsByCode;
    /**
     * Maps a cabinet number to the cells whose lock bit was set in the latest status. It holds the
     * same bean objects as cabinetCells.
     */
    private Map lockedCells;

    /**
     * Consulted through isDoorReady, isLightReady, isHeatingReady and isDisinfectReady before cell
     * events are sent.
     */
    private VendingControl vendingControl;
    /**
     * Receives error, recovery, status-change and door-closed callbacks.
     */
    private HardwareControlService.OnHardwareEventListener hardwareListener;

    /**
     * Cabinets 0 to max(cabinetNum, 4) - 1 get empty cell and lock maps. Status frames for a
     * cabinet number outside that range are dropped by parseCabinetStatus because its maps are
     * missing. For example, a cabinetNum of 2 still creates maps for cabinets 0 to 3.
     */
    public SmartCabinetSerialParser(InputStream inputStream) {
        // With a null stream no reader thread starts, so no frames are parsed and readerStopped
        // stays true.
        if (inputStream != null) {
            new Thread(new SerialReadThread(inputStream)).start();
        }

        cabinetCells = new HashMap();
        lockedCells = new HashMap();
        allCellsByCode = new HashMap();

        HardwareControlService service = HardwareControlService.getInstance();

        int cabinetNum = service.getCabinetNum();
        if (cabinetNum < 4) {
            cabinetNum = 4;
        }
        for (int i = 0; i < cabinetNum; i++) {
            Map cellMap = new HashMap();
            Map lockedMap = new HashMap();
            cabinetCells.put(i, cellMap);
            lockedCells.put(i, lockedMap);
        }
        // The VendingControl instance is fetched once here and used for every readiness check in
        // parseCabinetStatus.
        vendingControl = VendingControl.getInstance();
    }

    /**
     * Appends one read to receiveBuffer and handles every whole 25-byte frame the buffer now
     * holds. Each frame is checked for header and tail, dispatched on byte 2 and passed to
     * onFrame. A bad frame raises error 18 and a good frame clears it. Bytes past the last whole
     * frame are kept for the next call only if they begin with 0xAA.
     */
    private void parseBuffer(int bytesRead, byte[] values) {
        // When no partial frame is pending, a read whose first byte is not 0xAA is dropped whole,
        // even if a header appears later in it.
        if (bufferLength == 0 && values[0] != frameHeader[0]) {
            return;
        }

        // Appending after the pending bytes rejoins a frame that was split across two reads.
        System.arraycopy(values, 0, receiveBuffer, bufferLength, bytesRead);
        bufferLength = bufferLength + bytesRead;

        // Uses integer division: 60 buffered bytes give 2 frames. 24 bytes give none, so the loop
        // is skipped and all 24 stay buffered.
        int totalFrameCount = bufferLength / 25;
        int currentFrame = 0;
        while (currentFrame < totalFrameCount && totalFrameCount > 0) {
            byte[] frameBytes = new byte[25];
            // Frames are taken at fixed 25-byte offsets from the start of the buffer, in order.
            System.arraycopy(receiveBuffer, currentFrame * 25, frameBytes, 0, 25);
            FileLogger.logIfEnabled(logTag, "parseBuffer = " + HexUtil.toHexString(frameBytes));
            // On a bad header the 25 bytes are scanned for a new start. Positions 0 to 22 need
            // both 0xAA and 0x55, while positions 23 and 24 need only 0xAA, since the 0x55 may
            // arrive in the next read. The bytes from the match are moved to the buffer start and
            // bufferLength becomes 25 - k; for example, a header at k = 10 keeps 15 bytes. With no
            // match, the buffer is emptied.
            if (bufferLength < 25 || !isValidFrameHead(frameBytes)) {
                int k = 0;
                while (true) {
                    if (k < 25) {
                        if (k < 23) {
                            if (frameBytes[k] == frameHeader[0] && frameBytes[k + 1] == frameHeader[1]) {
                                bufferLength = 25 - k;
                                System.arraycopy(frameBytes, k, receiveBuffer, 0, bufferLength);
                                break;
                            }
                        } else if (frameBytes[k] == frameHeader[0]) {
                            bufferLength = 25 - k;
                            System.arraycopy(frameBytes, k, receiveBuffer, 0, bufferLength);
                            break;
                        }

                        if (k == 24) {
                            bufferLength = 0;
                        }
                    } else {
                        break;
                    }
                    k++;
                }
            }

            // A bad header never matches at offset 0, so the resync leaves at most 24 bytes and
            // that frame is not dispatched.
            if (bufferLength >= 25) {
                boolean frameValid = false;

                if (isValidFrameHead(frameBytes)) {
                    boolean tailValid = false;
                    if (frameBytes.length == 1 && frameBytes[0] == frameTail[0]) {
                        tailValid = true;
                    }
                    // The tail must be 0xC3 0x3C at offsets 23 and 24. A good header with a bad
                    // tail still counts as a failed frame.
                    if (frameBytes[frameBytes.length - 2] == frameTail[0] && frameBytes[frameBytes.length - 1] == frameTail[1]) {
                        tailValid = true;
                    }
                    frameValid = tailValid;
                }

                // A failed frame reaches the else branch and is reported as error 18 for cabinet
                // 0, cell 0. Because updateErrorState acts only on a change, a run of bad frames
                // gives one report.
                if (frameValid) {
                    // Byte 2 is the command, compared as a signed byte: -95 and -94 are 0xA1 and
                    // 0xA2 and get no handling beyond onFrame; -80 is 0xB0; -79 and -48 are 0xB1
                    // and 0xD0; -29 is 0xE3; and -28 is 0xE4.
                    byte command = frameBytes[2];
                    if (command != -95 && command != -94) {
                        if (command != -80) {
                            if (command != -79 && command != -48) {

                                if (command != -29) {

                                    if (command == -28) {
                                        parseCardId(frameBytes);
                                    }

                                } else {
                                    // Byte 3 is the cabinet number for cash and coin events. The
                                    // whole 0xE3 block is skipped when no command listener is set,
                                    // so cash and coin state does not advance.
                                    int cabinetNo = frameBytes[3] & 0xFF;
                                    if (commandListener != null) {

                                        int param1 = frameBytes[4] & 0xff; //数据1
                                        // Every 0xE3 frame turns the cash-machine flag back on unless
                                        // byte 4 is 0x78, which turns it off again within the same
                                        // frame.
                                        if (!RuntimeState.hasCashMachine()) {
                                            RuntimeState.setHasCashMachine(true);
                                        }
                                        switch (param1) {
                                            case 0x5E:
                                            case 0x3E:
                                            case 0x71:
                                                // Enable status is reported only on change. Two 0x5E
                                                // frames in a row give one callback, while 0x5E,
                                                // 0x3E, 0x5E gives three.
                                                if (lastCashStatus != param1) {
                                                    lastCashStatus = param1;
                                                    commandListener.onCashEnableStatus(cabinetNo, param1);
                                                }
                                                break;
                                            case 0x78:
                                                RuntimeState.setHasCashMachine(false);
                                                break;
                                            case 0x10:
                                                // Storage success and failure are reported only after
                                                // a 0x40-0x45 receive code has armed noPendingEvent.
                                                // The receive code is passed along as cashCode and
                                                // then cleared, so each receive produces at most one
                                                // success or failure report.
                                                if (!noPendingEvent) {
                                                    noPendingEvent = true;
                                                    commandListener.onCashStorageSuccess(cabinetNo, cashCode);
                                                    cashCode = 0;
                                                }
                                                break;

                                            case 0x11:
                                                if (!noPendingEvent) {
                                                    noPendingEvent = true;
                                                    commandListener.onCashStorageFail(cabinetNo, cashCode);
                                                    cashCode = 0;
                                                }
                                                break;

                                            case 0x20:
                                            case 0x21:
                                            case 0x22:
                                            case 0x23:
                                            case 0x24:
                                            case 0x25:
                                            case 0x26:
                                            case 0x27:
                                            case 0x28:
                                            case 0x29:
                                            case 0x2a:
                                            case 0x2b:
                                            case 0x2c:
                                            case 0x2d:
                                            case 0x2e:
                                            case 0x2f:
                                                // Codes 0x20 to 0x2F are reported as lowercase hex
                                                // text on every frame they appear in; for example,
                                                // 0x2a becomes "2a".
                                                commandListener.onCashError(cabinetNo, Integer.toHexString(param1));
                                                break;

                                            default:
                                                break;
                                        }
                                        // Byte 4 is read again for a second switch. No value
                                        // handled by the first switch lies in 0x40 to 0x45, so the
                                        // two switches act on separate codes.
                                        param1 = frameBytes[4] & 0xff;
                                        switch (param1) {
                                            case 0x40:
                                            case 0x41:
                                            case 0x42:
                                            case 0x43:
                                            case 0x44:
                                            case 0x45:
                                                // The receive code is taken only while no event is
                                                // pending. A second receive code before the success or
                                                // failure is ignored and does not overwrite
                                                // cashCode.
                                                if (noPendingEvent) {
                                                    // Example: a byte 4 of 0x41 sets cashCode to 0x41
                                                    // and calls onCashReceive. A later 0x10 frame then
                                                    // calls onCashStorageSuccess with 0x41.
                                                    noPendingEvent = false;
                                                    cashCode = param1;
                                                    commandListener.onCashReceive(cabinetNo, param1);
                                                }
                                            default:
                                                break;
                                        }

                                        // Byte 5 is a coin count, reported only when nonzero and
                                        // different from the last one. A 0 leaves lastCoinCount
                                        // unchanged, so the sequence 3, 0, 3 reports 3 once.
                                        param1 = frameBytes[5] & 0xFF; //数据2
                                        if (param1 != 0 && lastCoinCount != param1) {
                                            lastCoinCount = param1;
                                            if (param1 > 0) {
                                                commandListener.onCoinReceiveNum(cabinetNo, param1);
                                            }
                                        }
                                        // Bytes 6 and 7 go to onCoinStatus on every frame where
                                        // byte 6 is 2 or more, with no repeat suppression.
                                        param1 = frameBytes[6] & 0xff;
                                        int param2 = frameBytes[7] & 0xff;
                                        if (param1 > 1) {
                                            commandListener.onCoinStatus(cabinetNo, param1, param2);
                                        }
                                    }
                                }
                            } else {
                                //解析锁以及温度、格道状态指令
                                parseCabinetStatus(frameBytes);
                            }
                        } else {
                            //解析温度、格道状态等指令
                            int param1 = frameBytes[21] & 0xff;
                            // For 0xB0 frames, byte 21 is logged only when it changes, but it is
                            // stored as the MCU version on every frame.
                            if (mcuVersion != param1) {
                                mcuVersion = param1;
                                FileLogger.logInfo(logTag, " mcuVersion = " + param1);
                            }
                            RuntimeState.setMcuVersion(param1);
                            // After the version step, 0xB0 frames go through the same cell
                            // decoding as 0xB1 and 0xD0.
                            parseCabinetStatus(frameBytes);
                        }
                    }
                    // Every valid frame reaches onFrame after its command handling, including
                    // commands that have no handler.
                    if (commandListener != null) {
                        commandListener.onFrame(frameBytes);
                    }
                    // Only a framing error (18) is cleared by a good frame. Codes set from status
                    // frames stay until another updateErrorState call changes them.
                    if (currentError == 18) {
                        updateErrorState(0, 0, 0);
                    }
                } else {
                    //帧校验失败
                    updateErrorState(0, 0, 18);
                }
            }

            currentFrame++;
            if (currentFrame >= totalFrameCount) {
                // Keep only the bytes past the last whole frame. For example, 60 buffered bytes
                // leave 60 % 25 = 10, copied from offset 50 when they start with 0xAA.
                bufferLength = bufferLength % 25;

                // The leftover bytes are kept only when their first byte is 0xAA; otherwise they
                // are dropped, and the next read must itself start with 0xAA to be buffered.
                if (bufferLength <= 0 || receiveBuffer[currentFrame * 25] != frameHeader[0]) {
                    bufferLength = 0;
                } else {
                    System.arraycopy(receiveBuffer, currentFrame * 25, receiveBuffer, 0, bufferLength);
                }
            }
        }
    }

    /**
     * Handles one 25-byte frame already in hand, with the same resync, validation and dispatch as
     * the loop body of parseBuffer. It reads and changes the bufferLength field and goes on only
     * when that field is at least 25, so its result depends on the buffer state left by earlier
     * calls. Unlike parseBuffer, it neither trims nor carries over leftover bytes.
     */
    private void parseFrame(byte[] bytes) {
        FileLogger.logIfEnabled(logTag, "parseBuffer = " + HexUtil.toHexString(bytes));
        if (bufferLength < 25 || !isValidFrameHead(bytes)) {
            int k = 0;
            while (true) {
                if (k < 25) {
                    if (k < 23) {
                        if (bytes[k] == frameHeader[0] && bytes[k + 1] == frameHeader[1]) {
                            bufferLength = 25 - k;
                            System.arraycopy(bytes, k, receiveBuffer, 0, bufferLength);
                            break;
                        }
                    } else if (bytes[k] == frameHeader[0]) {
                        bufferLength = 25 - k;
                        System.arraycopy(bytes, k, receiveBuffer, 0, bufferLength);
                        break;
                    }

                    if (k == 24) {
                        bufferLength = 0;
                    }
                } else {
                    break;
                }
                k++;
            }
        }

        // Returns without dispatch after a resync, and also when earlier calls left fewer than 25
        // buffered bytes.
        if (bufferLength < 25) {
            return;
        }

        boolean frameValid = false;
        if (isValidFrameHead(bytes)) {
            boolean tailValid = false;
            if (bytes != null && bytes.length == 1 && bytes[0] == frameTail[0]) {
                tailValid = true;
            }
            if (bytes[bytes.length - 2] == frameTail[0] && bytes[bytes.length - 1] == frameTail[1]) {
                tailValid = true;
            }
            frameValid = tailValid;
        }

        // A bad header or tail reports error 18 and skips onFrame.
        if (!frameValid) {
            //帧校验失败
            updateErrorState(0, 0, 18);
            return;
        }

        byte command = bytes[2];
        // Uses the same command codes as parseBuffer; 0xA1 and 0xA2 only reach onFrame.
        if (command != -95 && command != -94) {
            if (command != -80) {
                if (command != -79 && command != -48) {

                    if (command != -29) {

                        if (command == -28) {
                            parseCardId(bytes);
                        }

                    } else {
                        int cabinetNo = bytes[3] & 0xFF;
                        if (commandListener != null) {

                            int param = bytes[4] & 0xff; //数据1
                            if (!RuntimeState.hasCashMachine()) {
                                RuntimeState.setHasCashMachine(true);
                            }
                            switch (param) {
                                case 0x5E:
                                case 0x3E:
                                case 0x71:
                                    if (lastCashStatus != param) {
                                        lastCashStatus = param;
                                        commandListener.onCashEnableStatus(cabinetNo, param);
                                    }
                                    break;
                                case 0x78:
                                    RuntimeState.setHasCashMachine(false);
                                    break;
                                case 0x10:
                                    if (!noPendingEvent) {
                                        noPendingEvent = true;
                                        commandListener.onCashStorageSuccess(cabinetNo, cashCode);
                                        cashCode = 0;
                                    }
                                    break;

                                case 0x11:
                                    if (!noPendingEvent) {
                                        noPendingEvent = true;
                                        commandListener.onCashStorageFail(cabinetNo, cashCode);
                                        cashCode = 0;
                                    }
                                    break;

                                case 0x20:
                                case 0x21:
                                case 0x22:
                                case 0x23:
                                case 0x24:
                                case 0x25:
                                case 0x26:
                                case 0x27:
                                case 0x28:
                                case 0x29:
                                case 0x2a:
                                case 0x2b:
                                case 0x2c:
                                case 0x2d:
                                case 0x2e:
                                case 0x2f:
                                    commandListener.onCashError(cabinetNo, Integer.toHexString(param));
                                    break;

                                default:
                                    break;
                            }
                            param = bytes[4] & 0xff;
                            switch (param) {
                                case 0x40:
                                case 0x41:
                                case 0x42:
                                case 0x43:
                                case 0x44:
                                case 0x45:
                                    if (noPendingEvent) {
                                        noPendingEvent = false;
                                        cashCode = param;
                                        commandListener.onCashReceive(cabinetNo, param);
                                    }
                                default:
                                    break;
                            }

                            param = bytes[5] & 0xFF; //数据2
                            if (param != 0 && lastCoinCount != param) {
                                lastCoinCount = param;
                                if (param > 0) {
                                    commandListener.onCoinReceiveNum(cabinetNo, param);
                                }
                            }
                            param = bytes[6] & 0xff;
                            int param2 = bytes[7] & 0xff;
                            if (param > 1) {
                                commandListener.onCoinStatus(cabinetNo, param, param2);
                            }
                        }
                    }
                } else {
                    //解析锁以及温度、格道状态指令
                    parseCabinetStatus(bytes);
                }
            } else {
                //解析温度、格道状态等指令
                int param = bytes[21] & 0xff;
                if (mcuVersion != param) {
                    mcuVersion = param;
                    FileLogger.logInfo(logTag, " mcuVersion = " + param);
                }
                RuntimeState.setMcuVersion(param);
                parseCabinetStatus(bytes);
            }
        }
        if (commandListener != null) {
            commandListener.onFrame(bytes);
        }
        // A good frame after a framing failure reports the recovery of error 18.
        if (currentError == 18) {
            updateErrorState(0, 0, 0);
        }
    }

    /**
     * Returns true for a single 0xC3 byte or for any array ending in 0xC3 0x3C. An empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    private boolean isValidFrameTail(byte[] bufferBytes) {
        if (bufferBytes == null) return false;
        if (bufferBytes.length == 1 && bufferBytes[0] == frameTail[0]) {
            return true;
        }
        return bufferBytes[bufferBytes.length - 2] == frameTail[0] && bufferBytes[bufferBytes.length - 1] == frameTail[1];
    }

    /**
     * Returns true for a one-byte array holding 0xAA, or for an array starting with 0xAA 0x55. An
     * empty array throws ArrayIndexOutOfBoundsException.
     */
    private boolean isValidFrameHead(byte[] bufferBytes) {
        if (bufferBytes == null) return false;
        if (bufferBytes.length == 1 && bufferBytes[0] == frameHeader[0]) {
            return true;
        }
        return bufferBytes[0] == frameHeader[0] && bufferBytes[1] == frameHeader[1];
    }

    /**
     * Builds the card number from bytes 4 to 7, with byte 7 as the most significant. Each byte
     * becomes two hex digits, the 8-digit hex string is parsed as a long, and the decimal result
     * is left-padded with zeros to 10 digits. Example: bytes 4 to 7 = 0x10, 0x27, 0x00, 0x00 give
     * hex "00002710", decimal 10000 and card "0000010000". Four bytes give at most 4294967295,
     * which already has 10 digits, so the padding count is never negative.
     */
    private void parseCardId(byte[] bufferBytes) {
        int cabinetId = bufferBytes[3] & 0xFF;
        StringBuffer buffer = new StringBuffer(8);
        int value;
        for (int i = 7; i > 3; i--) {
            value = bufferBytes[i] & 0xFF;
            // Values up to 0xF get a leading 0, so each byte always adds exactly two digits.
            buffer.append(value > 0xF ? Integer.toHexString(value) : "0" + Integer.toHexString(value));
        }
        String str = String.valueOf(Long.valueOf(buffer.toString(), 16));
        int length = str.length();
        StringBuffer cardIDBuff = new StringBuffer(10);
        for (int i = 0; i < 10 - length; i++) {
            cardIDBuff.append("0");
        }
        String number = cardIDBuff.append(str).toString();
        FileLogger.logIfEnabled(logTag, "cardID = " + number);

        if (commandListener != null) {
            commandListener.onCardId(cabinetId, number);
        }
    }

    /**
     * Logs the error, then sends a HardwareErrorCode built from the raw code. Nothing is sent when
     * no hardware listener is set.
     */
    private void reportHardwareError(int cabinetId, int cellId, int currentError) {
        FileLogger.logInfo(logTag, "setHardwareError cabinetID = " + cabinetId + " cellID = " + cellId + " errCode = " + currentError);
        HardwareErrorCode hardwareErrorCode = (HardwareErrorCode) buildErrorModel(new HardwareErrorCode(), cabinetId, cellId, currentError);
        if (null != hardwareListener) {
            hardwareListener.onException(hardwareErrorCode);
        }
    }

    /**
     * The model carries the code that has just cleared, which updateErrorState passes in as the
     * old error, not 0.
     */
    private void reportRecoverError(int cabinetId, int cellId, int currentError) {
        FileLogger.logInfo(logTag, "setRecoverModel cabinetID = " + cabinetId + " cellID = " + cellId + " errCode = " + currentError);
        ErrorRecoverModel errorRecoverModel = (ErrorRecoverModel) buildErrorModel(new ErrorRecoverModel(), cabinetId, cellId, currentError);
        if (null != hardwareListener) hardwareListener.onExceptionRecover(errorRecoverModel);
    }

    /**
     * Maps a raw status code to a model: 4 to 1000, 16 to 1002, 17 to 1005, 18 to 1001 and 19 to
     * 1004. A 0 or any other code gives error code 0 and an empty message. The cell number comes
     * from HardwareControlService.getCell for the cabinet and doorId; for example,
     * updateErrorState(0, 0, 18) builds cabinet 0 with getCell(0, 0).
     */
    private BaseErrorModel buildErrorModel(BaseErrorModel baseErrorModel, int cabinetId, int doorId, int currentError) {
        int cellId = getCellId(cabinetId, doorId);
        int errorCode = 0;
        String errorMessage = "";
        switch (currentError) {
            case 0:
                break;
            case 4:
                errorCode = 1000;//锁线松动或锁故障
                errorMessage = "锁线松动或锁故障";
                break;
            case 16://单格控制板通信状态
                errorCode = 1002;
                errorMessage = "单格控制板通讯异常";
                break;
            case 17://单格控制板离线状态
                errorCode = 1005;
                errorMessage = "单格控制板离线";
                break;
            case 18://数据转接板通信状态
                errorCode = 1001;
                errorMessage = "数据转接板通讯异常";
                break;
            case 19://数据转接板离线
                errorCode = 1004;
                errorMessage = "数据转接板离线";
                break;
        }
        baseErrorModel.setBoardNo(cabinetId);
        baseErrorModel.setCellNo(cellId);
        baseErrorModel.setErrorCode(errorCode);
        baseErrorModel.setErrorMessage(errorMessage);
        return baseErrorModel;
    }

    /**
     * Decodes one group of 8 cells from a status frame. Group n (byte 4) covers cell indices n*8+1
     * to n*8+8. Groups at or above RuntimeState.getMaxPollingNum() are ignored, and the cabinet
     * callback fires only on the last group.
     */
    private void parseCabinetStatus(byte[] bufferBytes) {
        // Byte 3 is the cabinet number and byte 4 the group of eight cells.
        int cabinetId = bufferBytes[3] & 0xFF;
        int cabinetGroup = bufferBytes[4] & 0xFF;

        if (cabinetGroup >= RuntimeState.getMaxPollingNum()) {
            return;
        }
        Map cellMap = getCabinetCells(cabinetId);
        Map lockedMap = null;
        if (lockedCells != null) {
            lockedMap = (Map) lockedCells.get(cabinetId);
        }
        // Cabinets without maps from the constructor are skipped entirely, with no callbacks.
        if (cellMap == null || lockedMap == null) {
            return;
        }
        // Only 0xB1 frames carry a board status in byte 21. For 0xB0 and 0xD0 the local
        // currentError stays 0, so the closed-door check and the cabinet callback below both see
        // 0.
        int bitValue = bufferBytes[2] & 0xFF;
        int currentError = 0;
        if (bitValue == 0xb1) {
            currentError = bufferBytes[21] & 0xFF;//数据板通信状态
            // The error is reported against the first cell of the group; for example, group 2 uses
            // cell index 17.
            updateErrorState(cabinetId, cabinetGroup * 8 + 1, currentError);
        }
        // bitValue is reused as the byte offset, walking bytes 5 through 20.
        bitValue = 5;
        int cellTemp = 0;
        boolean coldOpen = false;
        // odd bytes carry the temperature of the following cell, even bytes its status bits
        while (bitValue < 21) {
            // Bytes 5 to 20 alternate. An odd byte holds the temperature of the cell whose status
            // byte follows it, so cellTemp and coldOpen must be read before the even byte
            // is handled.
            if (bitValue % 2 == 0) {
                // Bit 0 is the lock, bit 1 light, bit 2 cleanse, bit 3 heating and bit 4 goods
                // present. For example, 0x11 means the lock is open and goods are present, with
                // the rest off.
                boolean lockOpen = false;
                if ((bufferBytes[bitValue] & 0x01) == 1) {
                    lockOpen = true;
                }

                boolean lightOpen = false;
                if ((bufferBytes[bitValue] >> 1 & 0x01) == 1) {
                    lightOpen = true;
                }

                boolean cleanseOpen = false;
                if ((bufferBytes[bitValue] >> 2 & 0x01) == 1) {
                    cleanseOpen = true;
                }

                boolean heatingOpen = false;
                if ((bufferBytes[bitValue] >> 3 & 0x01) == 1) {
                    heatingOpen = true;
                }

                boolean goodsExist = false;
                if ((bufferBytes[bitValue] >> 4 & 0x01) == 1) {
                    goodsExist = true;
                }

                // Byte 6 maps to index 1 and byte 20 to index 8 within the group. For example,
                // byte 12 in group 1 gives (12 - 3) / 2 + 8 = 12.
                int arrayIndex = ((bitValue - 3) / 2) + (cabinetGroup * 8);

                // A bean is created the first time its index is seen, so the comparison below then
                // checks the new status against that bean's initial values.
                if (!cellMap.containsKey(arrayIndex)) {
                    SmartCabinetCellBean cabinetCell = new SmartCabinetCellBean();
                    cellMap.put(arrayIndex, cabinetCell);
                }
                // getCabinetCells returns the same map as cellMap, so this reads the values stored
                // by the previous frame. The comparison must run before the setters below
                // overwrite them, or no change would ever be seen.
                Map latestCellMap = getCabinetCells(cabinetId);
                if (latestCellMap != null && latestCellMap.containsKey(arrayIndex)) {
                    SmartCabinetCellBean latestCellBean = (SmartCabinetCellBean) latestCellMap.get(arrayIndex);
                    if (latestCellBean != null) {
                        boolean latestLockOpen = latestCellBean.isCellLockOpen();
                        boolean latestLightOpen = latestCellBean.isCellLightOpen();
                        boolean latestHeatingOpen = latestCellBean.isCellHeatingOpen();
                        boolean latestCleanseOpen = latestCellBean.isCellCleanseOpen();
                        boolean latestGoodsExist = latestCellBean.isCellGoodsExist();
                        boolean latestColdOpen = latestCellBean.isCellColdOpen();
                        int cellId = getCellId(cabinetId, arrayIndex);

                        // Each of the six flags is reported on its own and only when it differs
                        // from the stored value, so an unchanged frame sends nothing.
                        if (hardwareListener != null) {
                            if (lockOpen != latestLockOpen) {
                                notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_DOOR, lockOpen);
                            }
                            if (lightOpen != latestLightOpen) {
                                notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_LIGHT, lightOpen);
                            }
                            if (heatingOpen != latestHeatingOpen) {
                                notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_HEATING, heatingOpen);
                            }
                            if (cleanseOpen != latestCleanseOpen) {
                                notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT, cleanseOpen);
                            }
                            if (goodsExist != latestGoodsExist) {
                                notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_GOODS_EXITS, goodsExist);
                            }
                            if (coldOpen != latestColdOpen) {
                                notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_COLD, coldOpen);
                            }
                        }
                    }
                }

                // Stores the decoded values into the shared bean, which getCabinetCellMap callers
                // and the cabinet listener also see.
                if (cellMap.containsKey(arrayIndex)) {
                    SmartCabinetCellBean cabinetCell = (SmartCabinetCellBean) cellMap.get(arrayIndex);
                    cabinetCell.setCellTemp(cellTemp);
                    cabinetCell.setCellColdOpen(coldOpen);
                    cabinetCell.setCellLockOpen(lockOpen);
                    cabinetCell.setCellLightOpen(lightOpen);
                    cabinetCell.setCellCleanseOpen(cleanseOpen);
                    cabinetCell.setCellHeatingOpen(heatingOpen);
                    cabinetCell.setCellGoodsExist(goodsExist);

                    cellMap.put(arrayIndex, cabinetCell);

                    // Open-lock cells are tracked in lockedMap. A cell leaving it reports
                    // feedbackDoorClosed once, since the next closed frame no longer finds it
                    // there.
                    if (lockOpen) {
                        lockedMap.put(arrayIndex, cabinetCell);
                    } else if (lockedMap.containsKey(arrayIndex)) {
                        lockedMap.remove((arrayIndex));
                        if (null != hardwareListener) {
                            int cellId = getCellId(cabinetId, arrayIndex);
                            hardwareListener.feedbackDoorClosed(cellId);
                        }
                    }
                }

                // The open event repeats on every status frame while the lock bit is set and the
                // door is ready.
                if (lockOpen && vendingControl.isDoorReady(cabinetId, arrayIndex)) {
                    //如果锁板状态打开，则广播格道开门事件
                    notifyCellEvent(cabinetId, arrayIndex, true, currentError);
                }
                // The closed event depends on the board error code rather than the lock bit. It is
                // sent only for 0xB1 frames with code 0x04 or 0x11, and it may follow an open
                // event for the same cell in the same pass.
                if (vendingControl.isDoorReady(cabinetId, arrayIndex)) {
                    //如果锁板状态关闭开门事件，则广播格道关闭
                    if (currentError == 0x04 || currentError == 0x11) {//只有当锁线松动或者单格控制板离线时才发广播
                        notifyCellEvent(cabinetId, arrayIndex, false, currentError);
                    }
                }

                // Light, heating and cleanse events are sent only for the on state, and only when
                // VendingControl reports the feature ready; no off event is sent here.
                if (lightOpen && vendingControl.isLightReady(cabinetId, arrayIndex)) {
                    if (null != cellEventListener) {
                        cellEventListener.onCellLightChanged(cabinetId, arrayIndex, true);
                    }
                }

                if (heatingOpen && vendingControl.isHeatingReady(cabinetId, arrayIndex)) {
                    if (null != cellEventListener)
                        cellEventListener.onCellHeatingChanged(cabinetId, arrayIndex, true);
                }

                if (cleanseOpen && vendingControl.isDisinfectReady(cabinetId, arrayIndex)) {
                    if (null != cellEventListener)
                        cellEventListener.onCellCleanseChanged(cabinetId, arrayIndex, true);
                }
            } else {
                // Bit 7 is the cold flag, bit 6 set means negative, and bits 0 to 5 are the
                // magnitude. So 0x92 gives cold on and +18, and 0x45 gives cold off and -5.
                coldOpen = (bufferBytes[bitValue] & 0x80) == 0x80;
                boolean positive = (bufferBytes[bitValue] & 0x40) != 0x40;
                cellTemp = bufferBytes[bitValue] & 0x3F;
                if (!positive) {
                    cellTemp = -cellTemp;
                }
            }
            bitValue++;
        }
        // Only the last group, index maxPollingNum - 1, triggers the callback. The maps passed
        // hold every group decoded so far, while the currentError passed comes from this frame
        // only.
        if (cabinetGroup >= RuntimeState.getMaxPollingNum() - 1) {
            if (cabinetListener != null) {
                cabinetListener.onCabinetStatusCallback(cabinetId, cellMap, lockedMap, mcuVersion, currentError);
            }
        }
    }

    /**
     * Translates a cabinet number and cell index into the cell number used by
     * HardwareControlService.
     */
    private static int getCellId(int cabinetId, int arrayIndex) {
        return HardwareControlService.getInstance().getCell(cabinetId, arrayIndex);
    }

    /**
     * Door events are the only cell events that carry the error code. The listener gets the
     * cabinet number and per-cabinet index, not the translated cell number.
     */
    private void notifyCellEvent(int cabinetId, int arrayIndex, boolean isOpen, int currentError) {
        if (null != cellEventListener) {
            cellEventListener.onCellDoorChanged(cabinetId, arrayIndex, isOpen, currentError);
        }
    }

    /**
     * Always reports the light as on; isOpen and currentError do not affect the call.
     */
    private void notifyCellOpenEvent(int cabinetId, int arrayIndex, boolean isOpen, int currentError) {
        if (null != cellEventListener) {
            cellEventListener.onCellLightChanged(cabinetId, arrayIndex, true);
        }
    }

    private void notifyCellHeatingEvent(int cabinetId, int arrayIndex, boolean isOpen, int currentError) {
        if (null != cellEventListener) {
            cellEventListener.onCellHeatingChanged(cabinetId, arrayIndex, true);
        }
    }

    private void notifyCellCleanseEvent(int cabinetId, int arrayIndex, boolean isOpen, int currentError) {
        if (null != cellEventListener) {
            cellEventListener.onCellCleanseChanged(cabinetId, arrayIndex, true);
        }
    }

    /**
     * Performs the same change check as the inline block in parseCabinetStatus. It must run before
     * the cell bean is updated, since it reads the stored values as the previous state.
     */
    private void compareCellStatus(int cabinetId, int arrayIndex, boolean lockOpen, boolean lightOpen, boolean heatingOpen,
                                   boolean cleanseOpen, boolean goodsExist, boolean coldOpen) {
        Map latestCellMap = getCabinetCells(cabinetId);
        if (latestCellMap != null && latestCellMap.containsKey(arrayIndex)) {
            SmartCabinetCellBean latestCellBean = (SmartCabinetCellBean) latestCellMap.get(arrayIndex);
            if (latestCellBean != null) {
                boolean latestLockOpen = latestCellBean.isCellLockOpen();
                boolean latestLightOpen = latestCellBean.isCellLightOpen();
                boolean latestHeatingOpen = latestCellBean.isCellHeatingOpen();
                boolean latestCleanseOpen = latestCellBean.isCellCleanseOpen();
                boolean latestGoodsExist = latestCellBean.isCellGoodsExist();
                boolean latestColdOpen = latestCellBean.isCellColdOpen();
                int cellId = getCellId(cabinetId, arrayIndex);

                if (hardwareListener != null) {
                    if (lockOpen != latestLockOpen) {
                        notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_DOOR, lockOpen);
                    }
                    if (lightOpen != latestLightOpen) {
                        notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_LIGHT, lightOpen);
                    }
                    if (heatingOpen != latestHeatingOpen) {
                        notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_HEATING, heatingOpen);
                    }
                    if (cleanseOpen != latestCleanseOpen) {
                        notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT, cleanseOpen);
                    }
                    if (goodsExist != latestGoodsExist) {
                        notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_GOODS_EXITS, goodsExist);
                    }
                    if (coldOpen != latestColdOpen) {
                        notifyCellStatusChanged(cellId, SerialPortCommand.COMMAND_CONTROL_COLD, coldOpen);
                    }
                }
            }
        }
    }

    /**
     * Forwards one flag change with the cell number and the matching SerialPortCommand constant.
     */
    private void notifyCellStatusChanged(int cellId, SerialPortCommand serialPortCommand, boolean isOpen) {
        if (null != hardwareListener) {
            hardwareListener.cellStatusChangedListener(cellId, serialPortCommand, isOpen);
        }
    }

    /**
     * Calls commandListener without a null check, so that listener must already be set;
     * dispatchFrame checks it before calling.
     */
    private void notifyCoinStatus(int cabinetId, int value1, int value2) {
        if (value1 > 1) {
            commandListener.onCoinStatus(cabinetId, value1, value2);
        }
    }

    /**
     * Returns null for cabinet numbers that have no map, which parseCabinetStatus treats as a
     * cabinet to skip.
     */
    private Map getCabinetCells(int cabinetNo) {
        if (cabinetCells != null) {
            return (Map) cabinetCells.get(cabinetNo);
        }
        return null;
    }

    /**
     * Returns the live inner map, which the reader thread keeps updating, rather than a snapshot.
     */
    public final Map getCabinetCellMap(int cabinetNo) {
        if (cabinetCells == null) {
            return null;
        }
        return (Map) cabinetCells.get(cabinetNo);
    }

    /**
     * Looks up the open-lock cells for one cabinet, the same way getCabinetCells looks up all its
     * cells.
     */
    private Map getLockedCells(int cabinetNo) {
        if (lockedCells != null) {
            return (Map) lockedCells.get(cabinetNo);
        }
        return null;
    }

    /**
     * Last error code passed to updateErrorState, kept so that only transitions are reported; 18
     * marks a framing failure.
     */
    private int currentError;
    /**
     * Last MCU version from byte 21 of a 0xB0 frame, passed with each cabinet status callback. It
     * is 0 until such a frame arrives.
     */
    private int mcuVersion = 0;

    /**
     * Reads the stream in a loop and feeds each chunk to parseBuffer on this thread.
     */
    public final class SerialReadThread implements Runnable {

        private InputStream inputStream;
        private SmartCabinetSerialParser owner = SmartCabinetSerialParser.this;
        /**
         * Each read takes up to 512 bytes.
         */
        private byte[] readBuffer = new byte[512];

        /**
         * Clears the stop flag on construction, so the loop runs until stopReader is called, the
         * stream ends or the stream is null.
         */
        public SerialReadThread(InputStream stream) {
            inputStream = stream;
            readerStopped = false;
        }

        @Override
        public final void run() {
            while (!owner.readerStopped) {
                if (inputStream == null) break;
                try {
                    // read may block until data arrives, so stopReader takes effect only after the
                    // current read returns.
                    int bytesRead = inputStream.read(readBuffer);
                    if (bytesRead > 0) {
                        // Copies only the bytes read, because parseBuffer reads values[0] as the
                        // start of the chunk and uses the count to append.
                        byte[] newBuffer = new byte[bytesRead];
                        System.arraycopy(readBuffer, 0, newBuffer, 0, bytesRead);
                        parseBuffer(bytesRead, newBuffer);
                    } else if (bytesRead < 0) {
                        // A return of -1 marks the end of the stream and ends the thread; a return
                        // of 0 just loops.
                        break;
                    }
                } catch (IOException e) {
                    // An IOException is printed and the loop continues with the next read.
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Receives cash, coin, card and raw-frame callbacks. While it is null, 0xE3 frames change no
     * cash or coin state.
     */
    private SmartCabinetSerialParser.CabinetCommandListener commandListener;
    /**
     * Receives per-cell door, light, heating and cleanse events from parseCabinetStatus.
     */
    private SmartCabinetSerialParser.CellEventListener cellEventListener;

    /**
     * Listeners are plain fields read by the reader thread, so frames parsed before a listener is
     * set go without its callbacks.
     */
    public final void setHardwareListener(HardwareControlService.OnHardwareEventListener onHardwareEventListener) {
        hardwareListener = onHardwareEventListener;
    }

    public final void setCabinetListener(OnAywCabinetListener cabinetListener) {
        this.cabinetListener = cabinetListener;
    }

    public final void setCellEventListener(SmartCabinetSerialParser.CellEventListener listener) {
        cellEventListener = listener;
    }

    public final void setCommandListener(SmartCabinetSerialParser.CabinetCommandListener listener) {
        commandListener = listener;
    }

    /**
     * This parser calls onFrame for every valid frame, onCardId for 0xE4 frames, and the cash and
     * coin methods for 0xE3 frames.
     */
    public interface CabinetCommandListener {
        void onFrame(byte[] bytes);

        void onCashStorageSuccess(int cabinetID, int code);

        void onCashStorageFail(int cabinetID, int code);

        void onCashReceive(int cabinetID, int code);

        /**
         * status is byte 6 and count is byte 7 of a 0xE3 frame, sent only when status is 2 or
         * more.
         */
        void onCoinStatus(int cabinetID, int status, int count);

        /**
         * cardID is the 10-digit, zero-padded decimal string from parseCardId.
         */
        void onCardId(int cabinetID, String cardID);

        void onCabinetStatus(int cabinetID, Map cellMap, int cabineState);

        void onOpeningCell(int cabinetID, int cellID);

        void onOpenCellFail(int cabinetID, int cellID, int code);

        /**
         * message is the error code in lowercase hex, from 20 to 2f.
         */
        void onCashError(int cabinetID, String message);

        void onMessage(String msg);

        void onCashEnableStatus(int cabinetID, int status);

        void onCoinReceiveNum(int cabinetID, int count);

        void onOpenCellSuccess(int cabinetID, int cellID, int code);
    }

    /**
     * Callers in this class pass the cabinet number and the cell index within that cabinet as the
     * first two arguments.
     */
    public interface CellEventListener {
        void onCellDoorChanged(int i, int j, boolean newEvent, int errorCode);

        void onCellLightChanged(int i, int j, boolean newEvent);

        void onCellHeatingChanged(int i, int j, boolean newEvent);

        void onCellCleanseChanged(int i, int j, boolean newEvent);
    }

    /**
     * Sets the flag the reader loop checks before each read; a read that is already waiting must
     * return first.
     */
    public final void stopReader() {
        readerStopped = true;
    }

    /**
     * Applies the same status handling as the two byte-4 switches in the 0xE3 branch of
     * parseBuffer, including the receive-to-result pairing through noPendingEvent and cashCode.
     * commandListener must be set, which dispatchFrame checks before calling.
     */
    private void dispatchStatusCode(int cabinetNo, int param1) {
        if (!RuntimeState.hasCashMachine()) {
            RuntimeState.setHasCashMachine(true);
        }
        switch (param1) {
            case 0x5E:
            case 0x3E:
            case 0x71:
                if (lastCashStatus != param1) {
                    lastCashStatus = param1;
                    commandListener.onCashEnableStatus(cabinetNo, param1);
                }
                break;
            case 0x78:
                RuntimeState.setHasCashMachine(false);
                break;
            case 0x10:
                if (!noPendingEvent) {
                    noPendingEvent = true;
                    commandListener.onCashStorageSuccess(cabinetNo, cashCode);
                    cashCode = 0;
                }
                break;

            case 0x11:
                if (!noPendingEvent) {
                    noPendingEvent = true;
                    commandListener.onCashStorageFail(cabinetNo, cashCode);
                    cashCode = 0;
                }
                break;

            case 0x20:
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x27:
            case 0x28:
            case 0x29:
            case 0x2a:
            case 0x2b:
            case 0x2c:
            case 0x2d:
            case 0x2e:
            case 0x2f:
                commandListener.onCashError(cabinetNo, Integer.toHexString(param1));
                break;

            default:
                break;
        }
        switch (param1) {
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x44:
            case 0x45:
                if (noPendingEvent) {
                    noPendingEvent = false;
                    cashCode = param1;
                    commandListener.onCashReceive(cabinetNo, param1);
                }
            default:
                break;
        }

    }

    /**
     * Handles a 0xE3 frame the way the inline branch in parseBuffer does, moving the byte-4 status
     * work into dispatchStatusCode and the coin status into notifyCoinStatus.
     */
    private void dispatchFrame(byte[] bufferBytes) {
        int cabinetId = bufferBytes[3] & 0xFF;
        if (commandListener != null) {

            int param1 = bufferBytes[4] & 0xff; //数据1

            this.dispatchStatusCode(cabinetId, param1);

            param1 = bufferBytes[5] & 0xFF; //数据2
            if (param1 != 0 && lastCoinCount != param1) {
                lastCoinCount = param1;
                if (param1 > 0) {
                    commandListener.onCoinReceiveNum(cabinetId, param1);
                }
            }
            param1 = bufferBytes[6] & 0xff;
            int param2 = bufferBytes[7] & 0xff;
            this.notifyCoinStatus(cabinetId, param1, param2);
        }
    }

    /**
     * Clears the held receive code and the coin count but not noPendingEvent. A receive still
     * waiting for its result then reports code 0 on success or failure, and a repeated coin count
     * is reported again.
     */
    public final void resetState() {
        cashCode = 0;
        lastCoinCount = 0;
    }

    /**
     * Reports only transitions: 0 to 18 sends a hardware error for 18, a second 18 sends nothing,
     * and 18 to 0 sends a recovery carrying 18. Going straight from 4 to 18 sends the error for 18
     * and no recovery for 4.
     */
    public final void updateErrorState(int cabinetId, int cellId, int currentError) {
        int oldError = this.currentError;
        if (currentError != oldError) {
            if (currentError == 0) {
                reportRecoverError(cabinetId, cellId, oldError);
            } else {
                reportHardwareError(cabinetId, cellId, currentError);
            }
            this.currentError = currentError;
        }
    }

    /**
     * Flattens every cabinet's cells into allCellsByCode, keyed by HardwareControlService.getCell,
     * and returns that shared field rather than a new map. Entries from earlier calls are never
     * removed.
     */
    public final Map collectAllCells() {
        if (cabinetCells != null) {
            Iterator cabinetIterator = cabinetCells.keySet().iterator();
            while (cabinetIterator.hasNext()) {
                int cabinetId = (Integer) cabinetIterator.next();
                Map cellMap = (Map) cabinetCells.get(cabinetId);
                Iterator cellIterator = cellMap.keySet().iterator();
                while (cellIterator.hasNext()) {
                    int cellId = (Integer) cellIterator.next();
                    SmartCabinetCellBean cellBean = (SmartCabinetCellBean) cellMap.get(cellId);
                    int cellCode = getCellId(cabinetId, cellId);
                    allCellsByCode.put(cellCode, cellBean);
                }
            }
            return allCellsByCode;
        }
        return null;
    }

}
