/*
 * Starts the real hardware service stack for each board type against a LockBoardSimulator on a
 * serial port, plus an IotPlatform for cloud commands. Every test records listener callbacks as
 * strings in events and waits on them with waitFor. waitFor pumps the Robolectric main looper,
 * because serial results are delivered there. setUp resets the MMKVUtils, HardwareControlService
 * and AliYunIotUtils singletons and stores the iot host, so each test starts from empty state.
 * tearDown stops the service, the service holder, the cloud connection and both simulators, in
 * that order.
 */
package com.ralnovo.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dalvotec.stub.VendingPlatform;
import com.ralnovo.annotation.PlatformEnum;
import com.ralnovo.hardware.SiEnHardware.SiEnHardwareControlService;
import com.ralnovo.hardware.SiEnHardware.SiEnSerialPortUtils;
import com.ralnovo.annotation.SerialPortCommand;
import com.ralnovo.model.AUVBoardCellInit;
import com.ralnovo.model.AUVCabinetCellStatus;
import com.ralnovo.model.AUVErrorCode;
import com.ralnovo.model.AUVErrorRecover;
import com.ralnovo.sim.LockBoardSimulator;
import com.ralnovo.standard.hardware.HardwareControlService;
import com.ralnovo.stub.IotPlatform;
import com.ralnovo.utils.AliYunIotUtils;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * 每种控制板：InitHardwareService → 硬件服务 → 串口 → 模拟锁控板，开门成功后模拟器关门，收到关门反馈；
 * 物联网平台的门锁状态查询读各板的格口状态。
 */
@RunWith(RobolectricTestRunner.class)
public class BoardDoorTest {

    private Application app;
    private LockBoardSimulator sim;
    private HardwareService service;
    private IotPlatform iot;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MMKVUtils.initialize(app);
        clearSingleton(MMKVUtils.class);
        MMKVUtils.getInstance().clear();
        // 标准版控制服务在构造时开始定时读格子状态，上一个测试的主线程消息已清空，这里重新创建
        clearSingleton(HardwareControlService.class);
        // Only created here; sim.start() later returns the port path that the services open.
        sim = new LockBoardSimulator(null, 8, 0);
        clearSingleton(AliYunIotUtils.class);
        iot = new IotPlatform(0);
        // Points the cloud client at the local IotPlatform's ephemeral port through the iotHost
        // setting.
        MMKVUtils.getInstance().saveString("iotHost", "127.0.0.1:" + iot.getPort());
    }

    @After
    public void tearDown() {
        // service stays null in tests that use the serial port directly without calling start.
        if (service != null) {
            service.stop();
        }
        InitHardwareService.stop();
        AliYunIotUtils.getInstance(app).disConnect();
        iot.stop();
        sim.stop();
    }

    @Test
    public void lockBoardOpensDoorAndReportsItClosed() throws Exception {
        openAndClose(PlatformEnum.LOCK_CONTROL_BOARD_NOLIGHT);
    }

    @Test
    public void standardBoardOpensDoorAndReportsItClosed() throws Exception {
        openAndClose(PlatformEnum.STANDARD_BOARD);
    }

    /** controlPanel 2：CAN 适配 → SerialOperation → JNI 串口（lib_serial_port.so）→ 模拟器的 CAN 帧 */
    @Test
    public void canBoardOpensDoorAndReportsItClosed() throws Exception {
        // SDK 的 DeviceManager 向售货平台上报，指向本机的替身
        VendingPlatform platform = new VendingPlatform(0, 0);
        // The same local URL serves both vending hosts read from MMKVUtils.
        String url = platform.start();
        MMKVUtils.getInstance().saveString("vendingDataHost", url);
        MMKVUtils.getInstance().saveString("vendingRootHost", url);
        try {
            openAndClose(PlatformEnum.CAN_BOARD);
            // 灯、加热、消毒没有指令结果：板子上报的状态变化作为属性上报
            iot.call("pk1", "dev1", "openLight", "{\"commandList\":\"4\"}");
            // openLight has no command result here, so the test waits for a property post with
            // 4_light set to 1 and then checks the light of board 1, cell 4 in the simulator.
            // posted consumes one message per call, so non-matching messages are discarded while
            // waitFor keeps polling.
            waitFor(() -> posted("property/post").contains("\"4_light\":1"));
            assertTrue(sim.cell(1, 4).light);
        } finally {
            platform.stop();
        }
    }

    /** CAN 板的 JNI 串口：closeStreams 关闭 openPort 打开的流，串口随之释放 */
    @Test
    public void canPortClosesTheStreamsItOpened() throws Exception {
        InputStream[] opened = new InputStream[1];
        rentalor.serialport.SerialPort port = new rentalor.serialport.SerialPort();
        // The callback receives the opened input stream, which is kept so its state can be checked
        // after closing.
        port.openPort(sim.start(), 4800, (in, out) -> opened[0] = in);
        port.closeStreams();
        try {
            // available on a closed stream throws IOException; reaching fail means closeStreams
            // left the stream open.
            opened[0].available();
            fail("the port is still open");
        } catch (IOException expected) {
            // closed
        }
    }

    /** 锁控板带灯：每个格架一块门锁板 2n-1 和一块灯板 2n；第二个格架的格口也读状态、开关灯 */
    @Test
    public void lockBoardWithLightReachesPairedBoardsOfEveryCabinet() throws Exception {
        start(PlatformEnum.LOCK_CONTROL_BOARD_HASLIGHT, 2);
        // Cell 11 is cell 3 of the second cabinet (11 − 8 = 3), whose lock board is 2·2−1 = 3, so
        // the door opens at simulator board 3, cell 3.
        service.openDoor(11);
        waitFor(() -> events.contains("result 11 true"));
        assertTrue(sim.cell(3, 3).door);
        sim.closeDoor(3, 3);
        waitFor(() -> events.contains("closed 11"));

        SiEnHardwareControlService.getInstance().controlAllLight(true);
        // The last light of the second cabinet sits on board 2·2 = 4, cell 8, so this shows that
        // controlAllLight reaches both cabinets.
        waitFor(() -> sim.cell(4, 8).light);
        // 锁控板不报温度
        assertEquals(0, service.getAllCellStatus().get(11).getCellTemp());
    }

    /** 标准版：开灯成功不改门状态，之后读到的关门不算关门反馈 */
    @Test
    public void standardBoardLightLeavesDoorClosed() throws Exception {
        start(PlatformEnum.STANDARD_BOARD, 1);
        service.openLight(3);
        waitFor(() -> events.contains("changed 3 COMMAND_CONTROL_LIGHT"));
        // About 2.5 seconds of real time are pumped so periodic status reads happen; none of them
        // may be reported as a door close for cell 3.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(events.toString(), events.contains("closed 3"));
    }

    /** 同一串口工具关闭后再打开，仍收到数据 */
    @Test
    public void serialPortReopenedReceivesData() throws Exception {
        String port = sim.start();
        SiEnSerialPortUtils utils = new SiEnSerialPortUtils();
        utils.setOnDataReceiveListener((buffer, size) -> events.add("received " + size));
        utils.openSerialPort(port, 9600);
        utils.closeSerialPort();
        utils.openSerialPort(port, 9600);
        try {
            // The test waits for a seven-byte reply to this five-byte frame, which arrives only if
            // the reopened port reads again.
            utils.sendSerialPort(new byte[]{(byte) 0x80, 0x01, 0x00, 0x33, (byte) 0xB2});
            waitFor(() -> events.contains("received 7"));
        } finally {
            utils.closeSerialPort();
        }
    }

    /**
     * Shared path for three board types. It opens cell 3 and confirms the result event, the
     * simulator door and the saved lock state. It then queries the lock state through the cloud
     * and finally closes the door in the simulator.
     */
    private void openAndClose(PlatformEnum platform) throws Exception {
        start(platform, 1);
        assertTrue(service.isStart());

        service.openDoor(3);
        waitFor(() -> events.contains("result 3 true"));
        assertTrue(sim.cell(1, 3).door);
        assertTrue(MMKVUtils.getInstance().getCellStatus("3", AUVCabinetCellStatus.class).isCellLockOpen());

        AliYunIotUtils cloud = AliYunIotUtils.getInstance(app);
        // The cloud client needs the hardware service to answer lockState. connectAliYun reports
        // through the connect listener, and waitFor checks that listener before the command is
        // sent.
        cloud.init(app, "dev1", "pk1", "secret1");
        cloud.setHardwareService(service);
        boolean[] connected = new boolean[1];
        cloud.setIotConnectListener(success -> connected[0] = success);
        cloud.connectAliYun(3, 1, false);
        waitFor(() -> connected[0]);
        iot.call("pk1", "dev1", "lockState", "{\"commandList\":\"3\"}");
        String state = iot.poll("lockState_reply", 5000);
        // The reply must report success code 200 and show cell 3's door as open.
        assertTrue(state, state.contains("\"code\":200") && state.contains("\"3_door\":1"));

        sim.closeDoor(3);
        waitFor(() -> events.contains("closed 3"));
        // The close feedback also clears the lock-open flag saved for cell 3.
        assertFalse(MMKVUtils.getInstance().getCellStatus("3", AUVCabinetCellStatus.class).isCellLockOpen());
    }

    /** 启动模拟器和硬件服务：boardCount 块 8 格的板，事件记入 events */
    private void start(PlatformEnum platform, int boardCount) throws Exception {
        String port = sim.start();
        // The platform value decides which service InitHardwareService builds. Boards are numbered
        // from 1, each with 8 cells.
        service = InitHardwareService.getInstance(platform, app);
        List<AUVBoardCellInit> boards = new ArrayList<>();
        for (int i = 1; i <= boardCount; i++) {
            AUVBoardCellInit board = new AUVBoardCellInit();
            board.setBoardNo(i);
            board.setCellCount(8);
            boards.add(board);
        }
        service.startCouplingTransaction(port, boards);
        service.setOnHardwareEventListener(new HardwareService.ResultListener() {
            @Override
            public void onCommandResult(int cellNo, boolean isSuccess, String msg) {
                events.add("result " + cellNo + " " + isSuccess);
            }

            @Override
            public void cellStatusChangedListener(int cellNo, SerialPortCommand command, boolean isOpen) {
                events.add("changed " + cellNo + " " + command);
            }

            @Override
            public void onException(AUVErrorCode errorBean) {
                events.add("exception " + errorBean.getErrorCode());
            }

            @Override
            public void onExceptionRecover(AUVErrorRecover errorRecover) {
            }

            @Override
            public void feedbackDoorClosedListener(int cellNo) {
                events.add("closed " + cellNo);
            }
        });
    }

    /** 平台收到的下一条该主题的消息（没有则为空串） */
    private String posted(String topic) {
        try {
            String message = iot.poll(topic, 100);
            // A poll that finds nothing within 100 ms becomes an empty string, so callers can call
            // contains on the result.
            return message == null ? "" : message;
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearSingleton(Class<?> type) throws Exception {
        // Requires a static field named instance; setting it to null makes the next getInstance
        // build a new object.
        Field f = type.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** 串口线程把结果交给主线程处理，这里推进主线程时钟直到条件满足 */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10-second deadline is real time. Each round advances the main looper by 100 ms and
        // sleeps 20 ms so serial threads can run, and the timeout message lists the events seen so
        // far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timeout, events = " + events, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
