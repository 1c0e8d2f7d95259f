/*
 * Robolectric tests of the CAN cabinet serial protocol with a piped stream playing the board.
 * Outgoing commands are captured whole from the write side and checked byte for byte, and status
 * frames built by status() are fed in to check the cell, error and recovery events they raise.
 * SerialOperation is a shared singleton, so each test installs fresh streams and listeners in
 * setUp and stops its reader and sender threads in tearDown. Events are queued as strings and
 * asserted strictly in order, waiting up to two seconds for each.
 */
package com.dalvotec.lynn.sell.serial;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvotec.lynn.sell.bean.SmartCabinetCellBean;
import com.dalvotec.lynn.sell.config.RuntimeState;
import com.dalvotec.lynn.sell.control.VendingControl;
import com.dalvotec.lynn.sell.listener.OnAywCabinetListener;
import com.ralnovo.can.hardware.HardwareControlService;
import com.ralnovo.can.hardware.model.ErrorRecoverModel;
import com.ralnovo.can.hardware.model.HardwareErrorCode;
import com.ralnovo.can.hardware.model.SerialPortCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * CAN cabinet board frames through SerialOperation as SerialPortCallback joins it: its 16-byte
 * commands as CommandSender writes them, and 25-byte status frames read by SmartCabinetSerialParser.
 */
@RunWith(RobolectricTestRunner.class)
public class CanFrameTest {

    /**
     * The same instance serves every test, so each test that changes RuntimeState restores the old
     * value before it ends.
     */
    private final SerialOperation op = SerialOperation.getInstanceof();
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PipedOutputStream board;

    @Before
    public void setUp() throws Exception {
        board = new PipedOutputStream();
        // Bytes written to board become the serial input for the reader thread; the pipe buffers
        // up to 1024 bytes.
        PipedInputStream in = new PipedInputStream(board, 1024);
        new SerialPortCallback(op).onStreams(in, new OutputStream() {
            @Override
            public void write(int b) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Each multi-byte write is kept as one captured frame; single-byte writes throw,
                // so a frame written byte by byte never counts as sent.
                sent.add(Arrays.copyOfRange(b, off, off + len));
            }
        });
        op.setOnCellOpenListener(new CellOpenHandler(op));
        op.setOnHardwareEventListener(new HardwareControlService.OnHardwareEventListener() {
            @Override
            public void onCommandResult(int cell, boolean isSuccess, String messageId) {
                events.add("result " + cell + " " + isSuccess);
            }

            @Override
            public void onException(HardwareErrorCode e) {
                events.add("error " + e.getErrorCode() + " " + e.getErrorMessage());
            }

            @Override
            public void onExceptionRecover(ErrorRecoverModel m) {
                events.add("recover " + m.getErrorCode());
            }

            @Override
            public void cellStatusChangedListener(int cell, SerialPortCommand command, boolean isOpen) {
                events.add(cell + " " + command + " " + isOpen);
            }

            @Override
            public void feedbackDoorClosed(int cell) {
                events.add("closed " + cell);
            }
        });
    }

    /**
     * The reader and sender threads are stopped before the pipe is closed.
     */
    @After
    public void tearDown() throws Exception {
        op.setOnAywCabinetListener(null);
        op.statusReporter.stopReader();
        op.commandSender.stopSending();
        board.close();
        VendingControl.reset();
    }

    @Test
    public void commandFramesCarryCellActionAndChecksum() throws Exception {
        // 0 means accepted. Byte 4 is the cell and byte 6 is 01 for open door. The check byte is
        // the low byte of the sum of bytes 2 to 12: B1 + 03 + 01 + FF = 1B4, giving B4, and the
        // tail is C3 3C.
        assertEquals(0, op.openSnackCell(0, 3));
        assertFrame("AA 55 B1 00 03 00 01 FF 00 00 00 00 00 B4 C3 3C");
        // Refused with 2 while cell 3 is still opening, and no frame goes out, since the next
        // captured frame is the light one.
        assertEquals("a second open waits for the first", 2, op.openSnackCell(0, 4));
        op.openCellLight(0, 3);
        // Light on sets byte 9 to 02: B1 + 03 + FF + 02 = 1B5, so the check byte is B5.
        assertFrame("AA 55 B1 00 03 00 00 FF 00 02 00 00 00 B5 C3 3C");
        op.closeCellHeat(1, 12);
        // Byte 3 is 01 here; heat off sets byte 10 to 01: B1 + 01 + 0C + FF + 01 = 1BE, so the
        // check byte is BE.
        assertFrame("AA 55 B1 01 0C 00 00 FF 00 00 01 00 00 BE C3 3C");
        op.openCellCleanse(0, 3);
        // Cleanse on sets byte 8 to 02, which gives the same sum as the light frame, B5.
        assertFrame("AA 55 B1 00 03 00 00 FF 02 00 00 00 00 B5 C3 3C");

        int cabinets = RuntimeState.getCabinetNum();
        RuntimeState.setCabinetNum(2);
        // With two cabinets the query goes out once per cabinet, B0 with byte 3 as 00 and then 01,
        // and each check byte equals B0 plus that byte.
        op.inquireCabinetStatus(0);
        assertFrame("AA 55 B0 00 00 00 00 00 00 00 00 00 00 B0 C3 3C");
        assertFrame("AA 55 B0 01 00 00 00 00 00 00 00 00 00 B1 C3 3C");
        RuntimeState.setCabinetNum(cabinets);
    }

    @Test
    public void statusFrameBitsReachTheCells() throws Exception {
        int groups = RuntimeState.getMaxPollingNum();
        // Polling is held to one group while this test runs and restored at the end.
        RuntimeState.setMaxPollingNum(1);
        op.setOnAywCabinetListener(new OnAywCabinetListener() {
            @Override
            public void onCellOpenSuccessCallback(int cabinet, int cell, int code) {
            }

            @Override
            public void onCellOpenFailCallback(int cabinet, int cell, int code) {
            }

            @Override
            public void onCabinetStatusCallback(int cabinet, Map cells, Map lockedCells, int mcuVersion, int error) {
                events.add("cabinet " + cabinet + " locked " + lockedCells.keySet());
            }

            @Override
            public void onDeviceIdListener(String deviceId) {
            }
        });
        // cell 3: lock open, light on, heating on (0x0B), -5 degrees (0x45)
        send(status(0xB0, 3, 0x0B, 0x45, 1));
        // Changes arrive per function in the order door, light, heating, followed by the cabinet
        // callback listing cell 3.
        assertEvent("3 COMMAND_CONTROL_DOOR true");
        assertEvent("3 COMMAND_CONTROL_LIGHT true");
        assertEvent("3 COMMAND_CONTROL_HEATING true");
        assertEvent("cabinet 0 locked [3]");
        SmartCabinetCellBean bean = (SmartCabinetCellBean) op.getCellStatus(0).get(3);
        assertTrue(bean.isCellLockOpen() && bean.isCellLightOpen() && bean.isCellHeatingOpen());
        assertFalse(bean.isCellCleanseOpen());
        assertEquals(-5, bean.getCellTemp());

        // Bits 0x04 at 20 degrees turn door, light and heating false and disinfect true; the door
        // going from open to closed also raises feedbackDoorClosed.
        send(status(0xB0, 3, 0x04, 0x14, 1));
        assertEvent("3 COMMAND_CONTROL_DOOR false");
        assertEvent("3 COMMAND_CONTROL_LIGHT false");
        assertEvent("3 COMMAND_CONTROL_HEATING false");
        assertEvent("3 COMMAND_CONTROL_DISINFECT_LIGHT true");
        assertEvent("closed 3");
        RuntimeState.setMaxPollingNum(groups);
    }

    @Test
    public void openEndsOnLockBitOnLockFaultOrOnTimeout() throws Exception {
        op.openSnackCell(0, 3);
        // A B1 frame with cell 3's bits at 0x01 and state byte 0 ends the open with success and
        // frees VendingControl for the next open.
        send(status(0xB1, 3, 0x01, 0x14, 0));
        assertEvent("3 COMMAND_CONTROL_DOOR true");
        assertEvent("result 3 true");
        assertFalse(VendingControl.isActive());

        op.openSnackCell(0, 5);
        // State byte 4 reports error 1000 and fails the open of cell 5; the same frame shows cell
        // 3 with no bits, so its door is now reported closed.
        send(status(0xB1, 5, 0x00, 0x14, 4));
        assertEvent("error 1000 锁线松动或锁故障");
        assertEvent("3 COMMAND_CONTROL_DOOR false");
        assertEvent("closed 3");
        assertEvent("result 5 false");

        op.openSnackCell(0, 6);
        // Each run is one tick; OPEN_TIMEOUT_TICKS of them with no answer end the open of cell 6
        // with failure.
        PollingTask polling = new PollingTask(op);
        // no status queries while the ticks run: twenty unanswered ones would report the board offline first
        RuntimeState.setAutoRefresh(false);
        for (int i = 0; i < PollingTask.OPEN_TIMEOUT_TICKS; i++) {
            polling.run();
        }
        RuntimeState.setAutoRefresh(true);
        assertEvent("result 6 false");
        assertFalse(VendingControl.isActive());
    }

    @Test
    public void boardStateByteGivesErrorCodes() throws Exception {
        // State byte 16 maps to 1002, 17 to 1005, 19 to 1004 and 4 to 1000; ending on 4 makes 1000
        // the code that state 0 is expected to recover below.
        int[] states = {16, 17, 19, 4};
        String[] errors = {"1002 单格控制板通讯异常", "1005 单格控制板离线", "1004 数据转接板离线", "1000 锁线松动或锁故障"};
        for (int i = 0; i < states.length; i++) {
            send(status(0xB1, 1, 0, 0x14, states[i]));
            assertEvent("error " + errors[i]);
        }
        send(status(0xB1, 1, 0, 0x14, 0));
        assertEvent("recover 1000");

        byte[] badTail = status(0xB0, 1, 0, 0x14, 1);
        // Zeroing the last tail byte makes the frame invalid, which is reported as 1001; the next
        // good frame recovers it.
        badTail[24] = 0;
        send(badTail);
        assertEvent("error 1001 数据转接板通讯异常");
        send(status(0xB0, 1, 0, 0x14, 1));
        assertEvent("recover 1001");
    }

    /** A read of two whole frames and the head of a third keeps that head for the next read. */
    @Test
    public void frameSplitAcrossReadsIsDecoded() throws Exception {
        byte[] third = status(0xB1, 1, 0, 0x14, 0);
        // 60 bytes hold two whole frames (states 16 and 17) and the first 10 bytes of a third. Its
        // other 15 bytes are sent later, and only then does its state 0 recover 1005, the most
        // recent error.
        byte[] chunk = new byte[60];
        System.arraycopy(status(0xB1, 1, 0, 0x14, 16), 0, chunk, 0, 25);
        System.arraycopy(status(0xB1, 1, 0, 0x14, 17), 0, chunk, 25, 25);
        System.arraycopy(third, 0, chunk, 50, 10);
        send(chunk);
        assertEvent("error 1002 单格控制板通讯异常");
        assertEvent("error 1005 单格控制板离线");
        send(Arrays.copyOfRange(third, 10, 25));
        assertEvent("recover 1005");
    }

    /** Status frame of cabinet 0, group 0; every cell closed at 20 degrees except the given one. */
    private static byte[] status(int command, int cell, int bits, int temperature, int byte21) {
        byte[] f = new byte[25];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) command;
        for (int i = 0; i < 8; i++) {
            f[5 + 2 * i] = 0x14;
        }
        f[3 + 2 * cell] = (byte) temperature;
        f[4 + 2 * cell] = (byte) bits;
        f[21] = (byte) byte21;
        int sum = 0;
        for (int i = 2; i <= 21; i++) {
            sum += f[i] & 0xFF;
        }
        f[22] = (byte) sum;
        f[23] = (byte) 0xC3;
        f[24] = 0x3C;
        return f;
    }

    /** One frame from the board; flush wakes the reader at once. */
    private void send(byte[] frame) throws IOException {
        board.write(frame);
        board.flush();
    }

    private void assertFrame(String hex) throws InterruptedException {
        // Null after two seconds with no write, which then fails the comparison with the expected
        // hex as the message.
        byte[] frame = sent.poll(2, TimeUnit.SECONDS);
        String[] parts = hex.split(" ");
        byte[] expected = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            expected[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        assertArrayEquals(hex, expected, frame);
    }

    private void assertEvent(String expected) throws InterruptedException {
        // A missing event polls as null and fails; an unexpected extra event stays queued and
        // breaks the next assertion, so the order matters.
        String event = events.poll(2, TimeUnit.SECONDS);
        assertEquals(expected, event);
    }
}
