/*
 * Checks that MMKVUtils keeps its values in an MMKV store named "auv_data" under the app's files
 * directory. Values written through the utils are read back by opening that store directly. The
 * utils singleton is also dropped by reflection, so a later getInstance opens the store anew. The
 * tests cover primitives, strings, removal, clear, objects stored per key, and JSON arrays kept as
 * strings.
 */
package com.ralnovo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.ralnovo.model.BoardListBean;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class MMKVUtilsTest {

    /**
     * The test app's MMKV root; the store file must appear there.
     */
    private String root;

    @Before
    public void setUp() throws Exception {
        root = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/mmkv";
        MMKVUtils.initialize(RuntimeEnvironment.getApplication());
        reopenUtils();
    }

    /** Drops the singleton so the next getInstance() opens the store again from its file. */
    private static void reopenUtils() throws Exception {
        Field f = MMKVUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void valuesSurviveANewInstanceOnTheSameRoot() throws Exception {
        MMKVUtils utils = MMKVUtils.getInstance();
        utils.saveInt("saveMode", 2);
        utils.saveBoolean("autoHeat", true);
        utils.saveLong("smsReceiveTime", 1700000000123L);
        utils.saveString("deviceName", "柜子=01:a");
        utils.saveFloat("scale", 1.5f);
        utils.saveString("removed", "x");
        utils.removeByKey("removed");

        assertTrue(new java.io.File(root, "auv_data").exists());
        // Opened straight through MMKV with the same id and crypt key as the utils, so the reads
        // bypass MMKVUtils' getters.
        MMKV reopened = MMKV.mmkvWithID("auv_data", MMKV.SINGLE_PROCESS_MODE, "YOUR_CRYPT_KEY");
        // Each default differs from the stored value, so a match proves the value was written.
        assertEquals(2, reopened.decodeInt("saveMode", 1));
        assertTrue(reopened.decodeBool("autoHeat", false));
        assertEquals(1700000000123L, reopened.decodeLong("smsReceiveTime", 0));
        assertEquals("柜子=01:a", reopened.decodeString("deviceName", ""));
        assertEquals(1.5f, reopened.decodeFloat("scale", 0), 0);
        // A removed key yields the null default.
        assertNull(reopened.decodeString("removed", null));

        reopenUtils();
        // Cleared through one fresh instance, then read through another: the default 1 comes back
        // in place of the stored 2.
        MMKVUtils.getInstance().clear();
        reopenUtils();
        assertEquals(1, MMKVUtils.getInstance().getInt("saveMode", 1));
    }

    @Test
    public void cellStatusRoundTripAcrossInstances() throws Exception {
        BoardListBean bean = new BoardListBean();
        bean.setCellNum(24);
        MMKVUtils.getInstance().putObject("7", bean, BoardListBean.class);

        reopenUtils();
        // Read through a new instance, so the bean has to come from the store.
        BoardListBean read = MMKVUtils.getInstance().getCellStatus("7", BoardListBean.class);
        assertEquals(24, read.getCellNum());
        // A key never written gives null.
        assertNull(MMKVUtils.getInstance().getCellStatus("8", BoardListBean.class));

        // without a type the object is written by its own class
        MMKVUtils.getInstance().putObject("9", bean, null);
        assertEquals(24, MMKVUtils.getInstance().getCellStatus("9", BoardListBean.class).getCellNum());
    }

    @Test
    public void storedJsonArrayReadsBackItsObjects() throws Exception {
        // Kept as a plain string; the JSON getters parse it.
        MMKVUtils.getInstance().saveString("cells", "[{\"cellNo\":3,\"name\":\"A\"},{\"cellNo\":4}]");
        assertEquals(2, MMKVUtils.getInstance().getJSONArray("cells").length());
        List<JSONObject> cells = MMKVUtils.getInstance().getListJSONObject("cells");
        assertEquals(3, cells.get(0).getInt("cellNo"));
        assertEquals("A", cells.get(0).getString("name"));
        // The second object has no name; only cellNo is read from it.
        assertEquals(4, cells.get(1).getInt("cellNo"));
    }
}
