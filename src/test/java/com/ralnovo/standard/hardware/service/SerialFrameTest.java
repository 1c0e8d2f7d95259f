/*
 * Checks the frames built by the SiEn service and the V6 service, and how each parses replies.
 * SiEn frames are five bytes and end in the XOR of the bytes before. V6 frames are eight bytes:
 * board, function, register, value and two CRC bytes. Each test builds a service on "/dev/null",
 * reads the outgoing bytes from the request record a command returns, writes a reply into that
 * record, and hands it to parseReceivedData. It then reads success and door states back from the
 * record. The shared field is stopped after every test, and services held in locals are stopped by
 * their own test.
 */
package com.ralnovo.standard.hardware.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.ralnovo.hardware.SiEnHardware.SiEnSerialPortService;
import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.DoorStatus;
import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Frame building and reply parsing of the SiEn lock board (5-byte XOR frames) and the standard
 * board protocol V6 (8-byte Modbus-style frames). No port is open ("/dev/null" is not a tty), so
 * the frames are taken from the request records and the replies are handed to parseReceivedData
 * in a 2048-byte buffer, as the serial utils deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialFrameTest {

    /**
     * Listener that ignores every callback, for tests that only inspect request records.
     */
    private static final OnSerialPortReceiveDataListener LISTENER = new OnSerialPortReceiveDataListener() {
        @Override
        public void onBoardChecked(List<Integer> boardNumberList) {
        }

        @Override
        public void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode) {
        }

        @Override
        public void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData) {
        }
    };

    /**
     * Set by each test that builds its service here, so tearDown can stop it; services kept in
     * locals are not covered by tearDown.
     */
    private SerialPortService service;

    @After
    public void tearDown() {
        if (service != null) {
            service.stop();
        }
    }

    /**
     * Wraps one board and its cell count in an immutable single-element list, the form the service
     * constructors take; callers needing several boards copy it into an ArrayList first.
     */
    private static List<BoardInfo> board(int boardNo, int cellCount) {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.setBoardNo(boardNo);
        boardInfo.setCellCount(cellCount);
        return Collections.singletonList(boardInfo);
    }

    /**
     * Narrows each int to a byte, so 0x9F is stored as -97 and the array compares equal to the
     * signed bytes returned by getSendData.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Puts the reply at the start of a zeroed 2048-byte buffer and records its true length, so the
     * parser has to go by receiveDataLength and not the array size; a 7-byte reply leaves 2041
     * zero bytes after it.
     */
    private static void reply(SerialPortRequestData request, int... values) {
        byte[] buffer = new byte[2048];
        System.arraycopy(bytes(values), 0, buffer, 0, values.length);
        request.setReceiveData(buffer);
        request.setReceiveDataLength(values.length);
    }

    @Test
    public void siEnFramesCarryBoardCellOpAndXor() {
        service = new SiEnSerialPortService(LISTENER, "/dev/null", 9600, board(1, 24), false);
        // Each frame is command, board, cell, action, XOR: 0x8A^0x01^0x05^0x11 = 0x9F, the light
        // frame 0x9A^0x02^0x01^0x11 = 0x88, and the status read 0x80^0x01^0x00^0x33 = 0xB2.
        assertArrayEquals(bytes(0x8A, 0x01, 0x05, 0x11, 0x9F), service.controlFrontDoor(1, 5, true, "m").getSendData());
        assertArrayEquals(bytes(0x9A, 0x02, 0x01, 0x11, 0x88), service.controlLight(2, 1, true).getSendData());
        assertArrayEquals(bytes(0x80, 0x01, 0x00, 0x33, 0xB2), service.readAllDoorStatus(1, 0, 24).getSendData());
    }

    @Test
    public void siEnStatusBitsMapToCellsAndBadXorFails() {
        service = new SiEnSerialPortService(LISTENER, "/dev/null", 9600, board(1, 24), false);
        SerialPortRequestData read = service.readAllDoorStatus(1, 0, 24);
        // The cell count is set on the record by hand; the parse then yields exactly 24 door
        // states.
        read.setCellNoLength(24);
        // cell 1 = bit 0 of the last payload byte, cell 9 = bit 0 of the byte before it
        reply(read, 0x80, 0x01, 0x00, 0x01, 0x01, 0x33, 0xB2);
        // The XOR of the first six bytes is 0x80^0x01^0x00^0x01^0x01^0x33 = 0xB2, matching the
        // last byte; the status bytes 0x00 0x01 0x01 leave only cells 1 and 9 open.
        service.parseReceivedData(read);
        assertTrue(read.isSuccess());
        assertEquals(24, read.getDoorStatusCount());
        assertEquals(DoorStatus.DOOR_STATUS_OPENED, read.getDoorStatusList()[0]);
        assertEquals(DoorStatus.DOOR_STATUS_CLOSED, read.getDoorStatusList()[1]);
        assertEquals(DoorStatus.DOOR_STATUS_OPENED, read.getDoorStatusList()[8]);
        assertEquals(DoorStatus.DOOR_STATUS_CLOSED, read.getDoorStatusList()[23]);

        SerialPortRequestData bad = service.readAllDoorStatus(1, 0, 24);
        bad.setCellNoLength(24);
        // The same reply with the checksum changed in its lowest bit, so the record fails and
        // holds no door states.
        reply(bad, 0x80, 0x01, 0x00, 0x01, 0x01, 0x33, 0xB3);
        service.parseReceivedData(bad);
        assertFalse(bad.isSuccess());
        assertEquals(0, bad.getDoorStatusCount());
    }

    @Test
    public void siEnDoorReplyOpenedSucceedsClosedFails() {
        service = new SiEnSerialPortService(LISTENER, "/dev/null", 9600, board(1, 24), false);
        SerialPortRequestData open = service.controlFrontDoor(1, 1, true, "m");
        // Both replies carry a valid XOR (0x8A^0x01^0x01^0x11 = 0x9B, 0x8A^0x01^0x01^0x00 = 0x8A);
        // only the action byte differs, and 0x00 marks the door as not opened.
        reply(open, 0x8A, 0x01, 0x01, 0x11, 0x9B);
        service.parseReceivedData(open);
        assertTrue(open.isSuccess());

        SerialPortRequestData closed = service.controlFrontDoor(1, 1, true, "m");
        reply(closed, 0x8A, 0x01, 0x01, 0x00, 0x8A);
        service.parseReceivedData(closed);
        assertFalse(closed.isSuccess());
    }

    /** Replies handed over in an array of their own length, the checksum being the last byte. */
    @Test
    public void siEnRepliesOfTheirOwnLengthPassTheirXor() {
        service = new SiEnSerialPortService(LISTENER, "/dev/null", 9600, board(1, 24), false);
        SerialPortRequestData read = service.readAllDoorStatus(1, 0, 24);
        read.setCellNoLength(24);
        // No padding here: the array length equals receiveDataLength, and this hand-over must pass
        // the same XOR check as the padded one.
        read.setReceiveData(bytes(0x80, 0x01, 0x00, 0x01, 0x01, 0x33, 0xB2));
        read.setReceiveDataLength(7);
        service.parseReceivedData(read);
        assertTrue(read.isSuccess());

        SerialPortRequestData open = service.controlFrontDoor(1, 1, true, "m");
        open.setReceiveData(bytes(0x8A, 0x01, 0x01, 0x11, 0x9B));
        open.setReceiveDataLength(5);
        service.parseReceivedData(open);
        assertTrue(open.isSuccess());
    }

    /** A board that does not answer: the command is reported as timed out to the listener. */
    @Test
    public void siEnUnansweredCommandIsReportedAsTimeout() {
        List<SerialPortRequestData> failed = new ArrayList<>();
        // Collects each request the service reports through onSerialPortError.
        service = new SiEnSerialPortService(new OnSerialPortReceiveDataListener() {
            @Override
            public void onBoardChecked(List<Integer> boardNumberList) {
            }

            @Override
            public void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode) {
                failed.add(serialPortRequestData);
            }

            @Override
            public void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData) {
            }
        }, "/dev/null", 9600, board(1, 24), false);
        SerialPortRequestData open = service.controlFrontDoor(1, 5, true, "m");
        // Advances the main looper by 1100 ms with no reply written; the door command's timeout
        // falls within that span and is reported exactly once.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList(open), failed);
    }

    /** Every configured board is checked at start, not only the first. */
    @Test
    public void siEnHardwareCheckProbesEveryBoard() {
        List<BoardInfo> boards = new ArrayList<>(board(1, 8));
        boards.addAll(board(2, 8));
        List<Integer> probed = new ArrayList<>();
        // Overrides checkBoard so the start-up check (last constructor argument true) records
        // board numbers instead of writing to the port; the calls come from the constructor, in
        // list order.
        service = new SiEnSerialPortService(LISTENER, "/dev/null", 9600, boards, true) {
            @Override
            protected void checkBoard(int boardNo) {
                probed.add(boardNo);
            }
        };
        assertEquals(Arrays.asList(1, 2), probed);
    }

    /** Reply fields count each byte unsigned. */
    @Test
    public void fieldBytesCountUnsigned() throws Exception {
        service = new SerialPortServiceV6(LISTENER, "/dev/null", 115200, board(1, 4), false);
        // Bytes 0x01 and 0xFF read as 0x01*256 + 0xFF = 511; taking 0xFF as signed -1 would give
        // 255.
        assertEquals(0x1FF, ((SerialPortBaseService) service).calculateIntValue(bytes(0x01, 0xFF), 0, 2, false));
        SerialPortService siEn = new SiEnSerialPortService(LISTENER, "/dev/null", 9600, board(1, 24), false);
        // The SiEn service's superclass declares its own calculateIntValue, reached by reflection
        // and made accessible, so both implementations face the same input.
        Method calculate = siEn.getClass().getSuperclass().getDeclaredMethod("calculateIntValue", byte[].class, int.class, int.class, boolean.class);
        calculate.setAccessible(true);
        assertEquals(0x1FF, calculate.invoke(siEn, bytes(0x01, 0xFF), 0, 2, false));
        // Held in a local, so it is stopped here and not in tearDown.
        siEn.stop();
    }

    /** Requests equal by request id hash alike, so a set finds one by the other. */
    @Test
    public void requestsEqualByIdHashAlike() {
        SerialPortRequestData first = new SerialPortRequestData();
        first.setRequestId("r1");
        SerialPortRequestData second = new SerialPortRequestData();
        second.setRequestId("r1");
        // The set looks the second record up by hash first, so this passes only if hashCode
        // follows the request id as equals does.
        assertTrue(new HashSet<>(Collections.singletonList(first)).contains(second));
    }

    /** Each service sends its own queued door-status reads on its own port. */
    @Test
    public void readsStayWithTheServiceThatQueuedThem() {
        // A second service on the same path, stopped at the end of the test because tearDown only
        // stops the field.
        SerialPortBaseService other = new SerialPortServiceV6(LISTENER, "/dev/null", 115200, board(1, 4), false);
        service = new SerialPortServiceV6(LISTENER, "/dev/null", 115200, board(1, 4), false);
        other.controlFrontDoor(1, 1, true, "m");
        service.controlFrontDoor(1, 2, true, "m");
        // Queued behind this service's own unanswered door command.
        SerialPortRequestData read = service.readAllDoorStatus(1, 1, 3);
        // both doors go unanswered; the other service times out first
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Once its door command times out, this service moves on to its own queued read, not to a
        // request of the other service.
        assertSame(read, ((SerialPortServiceV6) service).currentRequestData);
        other.stop();
    }

    /** V5 through the interface: 2 opens, 1 closes (0 would stop the door). */
    @Test
    public void v5DoorFramesWriteTwoToOpenAndOneToClose() {
        service = new SerialPortServiceV5(LISTENER, "/dev/null", 115200, board(1, 1));
        // Byte 5 of the V5 door frame holds the door value.
        assertEquals(2, service.controlFrontDoor(1, 1, true, "m").getSendData()[5]);
        assertEquals(1, service.controlFrontDoor(1, 1, false, "m").getSendData()[5]);
    }

    @Test
    public void v6FramesCarryBoardCommandCellValueAndCrc() {
        // With the start-up check enabled, the constructor already sends the board check, which is
        // still the current request.
        service = new SerialPortServiceV6(LISTENER, "/dev/null", 115200, board(1, 4), true);
        // the board check sets the board's cell count
        assertArrayEquals(bytes(0x01, 0x06, 0x0A, 0x00, 0x00, 0x04, 0x8B, 0xD1),
                ((SerialPortServiceV6) service).currentRequestData.getSendData());
        // The layout is board, function, register high, register low, value high, value low, then
        // two CRC bytes: the door write sets register 0x0502 (block 0x05, cell 2) to 1, and the
        // board check writes 4, the cell count, to register 0x0A00.
        assertArrayEquals(bytes(0x01, 0x06, 0x05, 0x02, 0x00, 0x01, 0xE9, 0x06), service.controlFrontDoor(1, 2, true, "m").getSendData());
        // Function 0x03 reads 3 registers starting at cell 1.
        assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x01, 0x00, 0x03, 0x54, 0x0B), service.readAllDoorStatus(1, 1, 3).getSendData());
        // Heating writes use register block 0x09, held in the register's high byte.
        assertEquals(0x09, service.controlHeating(1, 3, false).getSendData()[2]);
    }

    @Test
    public void v6StatusBytesMapToCellsAndBadCrcFails() {
        service = new SerialPortServiceV6(LISTENER, "/dev/null", 115200, board(1, 4), false);
        SerialPortRequestData read = service.readAllDoorStatus(1, 1, 3);
        // The reply is board, function, byte count 3, one status byte per cell for cells 1 to 3
        // (0x00 closed, 0x01 open), then the CRC.
        reply(read, 0x01, 0x03, 0x03, 0x00, 0x01, 0x00, 0x44, 0x1E);
        service.parseReceivedData(read);
        assertTrue(read.isSuccess());
        assertEquals(3, read.getDoorStatusCount());
        assertEquals(DoorStatus.DOOR_STATUS_CLOSED, read.getDoorStatusList()[0]);
        assertEquals(DoorStatus.DOOR_STATUS_OPENED, read.getDoorStatusList()[1]);
        assertEquals(DoorStatus.DOOR_STATUS_CLOSED, read.getDoorStatusList()[2]);

        SerialPortRequestData bad = service.readAllDoorStatus(1, 1, 3);
        // One status byte is changed while the CRC is kept, so the check fails and no door states
        // are stored.
        reply(bad, 0x01, 0x03, 0x03, 0x01, 0x01, 0x00, 0x44, 0x1E);
        service.parseReceivedData(bad);
        assertFalse(bad.isSuccess());
        assertEquals(0, bad.getDoorStatusCount());
    }

    @Test
    public void v6WriteEchoSucceedsCorruptOrShortFails() {
        service = new SerialPortServiceV6(LISTENER, "/dev/null", 115200, board(1, 4), false);
        SerialPortRequestData open = service.controlFrontDoor(1, 2, true, "m");
        // A write succeeds when the reply echoes the sent frame, CRC included.
        reply(open, 0x01, 0x06, 0x05, 0x02, 0x00, 0x01, 0xE9, 0x06);
        service.parseReceivedData(open);
        assertTrue(open.isSuccess());

        SerialPortRequestData corrupt = service.controlFrontDoor(1, 2, true, "m");
        // The cell byte is changed from 0x02 to 0x03 under the same CRC.
        reply(corrupt, 0x01, 0x06, 0x05, 0x03, 0x00, 0x01, 0xE9, 0x06);
        service.parseReceivedData(corrupt);
        assertFalse(corrupt.isSuccess());

        SerialPortRequestData shortReply = service.controlFrontDoor(1, 2, true, "m");
        // The last CRC byte is missing, leaving 7 bytes instead of 8.
        reply(shortReply, 0x01, 0x06, 0x05, 0x02, 0x00, 0x01, 0xE9);
        service.parseReceivedData(shortReply);
        assertFalse(shortReply.isSuccess());
    }
}
