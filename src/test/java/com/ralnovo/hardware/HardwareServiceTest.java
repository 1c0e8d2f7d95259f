/*
 * Checks how InitHardwareService picks a HardwareService for each PlatformEnum, and how command
 * results are saved per cell in MMKVUtils for restoring after a reboot. It also checks that the
 * lock-board controller can stop and start again. setUp clears the MMKVUtils singleton and its
 * stored values and stops any hardware service, and tearDown stops it again, so no adapter or
 * stored status carries over between tests.
 */
package com.ralnovo.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralnovo.annotation.PlatformEnum;
import com.ralnovo.annotation.SerialPortCommand;
import com.ralnovo.hardware.SiEnHardware.SiEnHardwareControlService;
import com.ralnovo.model.AUVCabinetCellStatus;
import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.HardwareErrorConstant;
import com.ralnovo.utils.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HardwareServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MMKVUtils.initialize(app);
        Field f = MMKVUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        MMKVUtils.getInstance().clear();
        InitHardwareService.stop();
    }

    @After
    public void tearDown() {
        InitHardwareService.stop();
    }

    @Test
    public void platformSelectsAdapterAndLockLight() {
        // The light variant also stores lockHaveLight as true, and repeat calls return the same
        // instance until InitHardwareService.stop.
        HardwareService hasLight = InitHardwareService.getInstance(PlatformEnum.LOCK_CONTROL_BOARD_HASLIGHT, app);
        assertTrue(hasLight instanceof SiEnHardwareService);
        assertTrue(MMKVUtils.getInstance().getBoolean("lockHaveLight", false));
        assertSame(hasLight, InitHardwareService.getInstance(PlatformEnum.LOCK_CONTROL_BOARD_HASLIGHT, app));

        // 与 BaseActivity.unInitHardWare 一样先停止服务再销毁单例
        hasLight.stop();
        InitHardwareService.stop();
        HardwareService noLight = InitHardwareService.getInstance(PlatformEnum.LOCK_CONTROL_BOARD_NOLIGHT, app);
        assertTrue(noLight instanceof SiEnHardwareService);
        // The no-light variant writes false; reading with a default of true means a missing key
        // would fail this check.
        assertFalse(MMKVUtils.getInstance().getBoolean("lockHaveLight", true));

        noLight.stop();
        InitHardwareService.stop();
        HardwareService standard = InitHardwareService.getInstance(PlatformEnum.STANDARD_BOARD, app);
        assertTrue(standard instanceof StandardHardwareService);
        standard.stop();
        InitHardwareService.stop();
        assertTrue(InitHardwareService.getInstance(PlatformEnum.CAN_BOARD, app) instanceof CanHardwareService);
    }

    @Test
    public void resultsAreKeptPerCellForReboot() {
        HardwareService service = StandardHardwareService.getInstance(app);
        // The first argument opens (1) or closes (0) the feature named by the suffix, here for
        // cell 3; all four features are switched on.
        service.syncResult(1, "_light", 3, true);
        service.syncResult(1, "_warm", 3, true);
        service.syncResult(1, "_disinfect", 3, true);
        service.syncResult(1, "_door", 3, true);
        // 失败的结果和未知指令不改变保存的状态
        service.syncResult(0, "_light", 3, false);
        // Together with the failed close above, saveCellStatus calls with a null command or the
        // indicator-light command must leave the saved flags unchanged.
        service.saveCellStatus(app, 3, null, false);
        service.saveCellStatus(app, 3, SerialPortCommand.COMMAND_CONTROL_INDICATOR_LIGHT, false);

        AUVCabinetCellStatus status = MMKVUtils.getInstance().getCellStatus("3", AUVCabinetCellStatus.class);
        assertTrue(status.isCellLightOpen());
        assertTrue(status.isCellHeatingOpen());
        assertTrue(status.isCellCleanseOpen());
        assertTrue(status.isCellLockOpen());
        // Cell 4 was never written, so no status exists for it.
        assertNull(MMKVUtils.getInstance().getCellStatus("4", AUVCabinetCellStatus.class));

        // A successful close with 0, and saveCellStatus with the heating command and false, each
        // turn one flag off, leaving the light on.
        service.syncResult(0, "_door", 3, true);
        service.saveCellStatus(app, 3, SerialPortCommand.COMMAND_CONTROL_HEATING, false);
        status = MMKVUtils.getInstance().getCellStatus("3", AUVCabinetCellStatus.class);
        assertFalse(status.isCellLockOpen());
        assertFalse(status.isCellHeatingOpen());
        assertTrue(status.isCellLightOpen());
        service.stop();
    }

    /** 保留控制器引用的调用方：停止后不再发指令，可再次启动 */
    @Test
    public void lockBoardControllerStartsAgainAfterStop() {
        BoardInfo board = new BoardInfo();
        board.setBoardNo(1);
        board.setCellCount(8);
        List<BoardInfo> boards = Collections.singletonList(board);
        SiEnHardwareControlService controller = SiEnHardwareControlService.getInstance();
        // /dev/null serves as the port path, and no reply is checked before stopping.
        controller.start(app, "/dev/null", boards);
        controller.stop();
        // After stop, openDoor sends nothing and returns an empty string.
        assertEquals("", controller.openDoor(1));
        // start returns the shared ERROR_SUCCESS constant, showing that the same controller object
        // can be started again.
        assertSame(HardwareErrorConstant.ERROR_SUCCESS, controller.start(app, "/dev/null", boards));
        controller.stop();
    }
}
