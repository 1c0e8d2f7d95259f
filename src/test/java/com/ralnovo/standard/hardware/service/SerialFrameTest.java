package com.ralnovo.standard.hardware.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.Collections;
import java.util.List;

/**
 * Frame building and reply parsing of the SiEn lock board (5-byte XOR frames) and the standard
 * board protocol V6 (8-byte Modbus-style frames). No port is open ("/dev/null" is not a tty), so
 * the frames are taken from the request records and the replies are handed to parseReceivedData
 * in a 2048-byte buffer, as the serial utils deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialFrameTest {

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

    private SerialPortService service;

    @After
    public void tearDown() {
        service.stop();
        SerialPortBaseService.readQueue.clear();
    }

    private static List<BoardInfo> board(int boardNo, int cellCount) {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.setBoardNo(boardNo);
        boardInfo.setCellCount(cellCount);
        return Collections.singletonList(boardInfo);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static void reply(SerialPortRequestData request, int... values) {
        byte[] buffer = new byte[2048];
        System.arraycopy(bytes(values), 0, buffer, 0, values.length);
        request.setReceiveData(buffer);
        request.setReceiveDataLength(values.length);
    }

    @Test
    public void siEnFramesCarryBoardCellOpAndXor() {
        service = new SiEnSerialPortService(LISTENER, "/dev/null", 9600, board(1, 24), false);
        assertArrayEquals(bytes(0x8A, 0x01, 0x05, 0x11, 0x9F), service.controlFrontDoor(1, 5, true, "m").getSendData());
        assertArrayEquals(bytes(0x9A, 0x02, 0x01, 0x11, 0x88), service.controlLight(2, 1, true).getSendData());
        assertArrayEquals(bytes(0x80, 0x01, 0x00, 0x33, 0xB2), service.readAllDoorStatus(1, 0, 24).getSendData());
    }

    @Test
    public void siEnStatusBitsMapToCellsAndBadXorFails() {
        service = new SiEnSerialPortService(LISTENER, "/dev/null", 9600, board(1, 24), false);
        SerialPortRequestData read = service.readAllDoorStatus(1, 0, 24);
        read.setCellNoLength(24);
        // cell 1 = bit 0 of the last payload byte, cell 9 = bit 0 of the byte before it
        reply(read, 0x80, 0x01, 0x00, 0x01, 0x01, 0x33, 0xB2);
        service.parseReceivedData(read);
        assertTrue(read.isSuccess());
        assertEquals(24, read.getDoorStatusCount());
        assertEquals(DoorStatus.DOOR_STATUS_OPENED, read.getDoorStatusList()[0]);
        assertEquals(DoorStatus.DOOR_STATUS_CLOSED, read.getDoorStatusList()[1]);
        assertEquals(DoorStatus.DOOR_STATUS_OPENED, read.getDoorStatusList()[8]);
        assertEquals(DoorStatus.DOOR_STATUS_CLOSED, read.getDoorStatusList()[23]);

        SerialPortRequestData bad = service.readAllDoorStatus(1, 0, 24);
        bad.setCellNoLength(24);
        reply(bad, 0x80, 0x01, 0x00, 0x01, 0x01, 0x33, 0xB3);
        service.parseReceivedData(bad);
        assertFalse(bad.isSuccess());
        assertEquals(0, bad.getDoorStatusCount());
    }

    @Test
    public void siEnDoorReplyOpenedSucceedsClosedFails() {
        service = new SiEnSerialPortService(LISTENER, "/dev/null", 9600, board(1, 24), false);
        SerialPortRequestData open = service.controlFrontDoor(1, 1, true, "m");
        reply(open, 0x8A, 0x01, 0x01, 0x11, 0x9B);
        service.parseReceivedData(open);
        assertTrue(open.isSuccess());

        SerialPortRequestData closed = service.controlFrontDoor(1, 1, true, "m");
        reply(closed, 0x8A, 0x01, 0x01, 0x00, 0x8A);
        service.parseReceivedData(closed);
        assertFalse(closed.isSuccess());
    }

    @Test
    public void v6FramesCarryBoardCommandCellValueAndCrc() {
        service = new SerialPortServiceV6(LISTENER, "/dev/null", 115200, board(1, 4), true);
        // the board check sets the board's cell count
        assertArrayEquals(bytes(0x01, 0x06, 0x0A, 0x00, 0x00, 0x04, 0x8B, 0xD1),
                ((SerialPortServiceV6) service).currentRequestData.getSendData());
        assertArrayEquals(bytes(0x01, 0x06, 0x05, 0x02, 0x00, 0x01, 0xE9, 0x06), service.controlFrontDoor(1, 2, true, "m").getSendData());
        assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x01, 0x00, 0x03, 0x54, 0x0B), service.readAllDoorStatus(1, 1, 3).getSendData());
        assertEquals(0x09, service.controlHeating(1, 3, false).getSendData()[2]);
    }

    @Test
    public void v6StatusBytesMapToCellsAndBadCrcFails() {
        service = new SerialPortServiceV6(LISTENER, "/dev/null", 115200, board(1, 4), false);
        SerialPortRequestData read = service.readAllDoorStatus(1, 1, 3);
        reply(read, 0x01, 0x03, 0x03, 0x00, 0x01, 0x00, 0x44, 0x1E);
        service.parseReceivedData(read);
        assertTrue(read.isSuccess());
        assertEquals(3, read.getDoorStatusCount());
        assertEquals(DoorStatus.DOOR_STATUS_CLOSED, read.getDoorStatusList()[0]);
        assertEquals(DoorStatus.DOOR_STATUS_OPENED, read.getDoorStatusList()[1]);
        assertEquals(DoorStatus.DOOR_STATUS_CLOSED, read.getDoorStatusList()[2]);

        SerialPortRequestData bad = service.readAllDoorStatus(1, 1, 3);
        reply(bad, 0x01, 0x03, 0x03, 0x01, 0x01, 0x00, 0x44, 0x1E);
        service.parseReceivedData(bad);
        assertFalse(bad.isSuccess());
        assertEquals(0, bad.getDoorStatusCount());
    }

    @Test
    public void v6WriteEchoSucceedsCorruptOrShortFails() {
        service = new SerialPortServiceV6(LISTENER, "/dev/null", 115200, board(1, 4), false);
        SerialPortRequestData open = service.controlFrontDoor(1, 2, true, "m");
        reply(open, 0x01, 0x06, 0x05, 0x02, 0x00, 0x01, 0xE9, 0x06);
        service.parseReceivedData(open);
        assertTrue(open.isSuccess());

        SerialPortRequestData corrupt = service.controlFrontDoor(1, 2, true, "m");
        reply(corrupt, 0x01, 0x06, 0x05, 0x03, 0x00, 0x01, 0xE9, 0x06);
        service.parseReceivedData(corrupt);
        assertFalse(corrupt.isSuccess());

        SerialPortRequestData shortReply = service.controlFrontDoor(1, 2, true, "m");
        reply(shortReply, 0x01, 0x06, 0x05, 0x02, 0x00, 0x01, 0xE9);
        service.parseReceivedData(shortReply);
        assertFalse(shortReply.isSuccess());
    }
}
