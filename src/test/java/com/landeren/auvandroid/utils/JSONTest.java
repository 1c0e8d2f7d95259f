/*
 * Checks the project's JSON wrapper: parseObject and parseArray map text onto TakeApiModel, and
 * toJSONString output parses back. Text that is not one complete JSON value yields null instead of
 * an exception.
 */
package com.landeren.auvandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.landeren.auvandroid.model.TakeApiModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONTest {

    @Test
    public void parsesJsonObjectsAndArrays() {
        TakeApiModel model = JSON.parseObject("{\"deviceId\":\"auv_01\",\"code\":\"1234\",\"cellId\":\"7\"}", TakeApiModel.class);
        assertEquals("auv_01", model.getDeviceId());
        assertEquals("1234", model.getCode());
        assertEquals("7", model.getCellId());

        // Element order is kept: index 1 holds code "2".
        List<TakeApiModel> list = JSON.parseArray("[{\"code\":\"1\"},{\"code\":\"2\"}]", TakeApiModel.class);
        assertEquals(2, list.size());
        assertEquals("2", list.get(1).getCode());

        // toJSONString 输出的文本能再解析回来
        assertEquals("1234", JSON.parseObject(JSON.toJSONString(model), TakeApiModel.class).getCode());
    }

    @Test
    public void textThatIsNotAJsonObjectGivesNull() {
        // 普通条码、字母条码、残缺 JSON、JSON 后跟多余字符
        assertNull(JSON.parseObject("6901234567892", TakeApiModel.class));
        assertNull(JSON.parseObject("ABC-123456", TakeApiModel.class));
        assertNull(JSON.parseObject("{\"code\":\"1234\"", TakeApiModel.class));
        // A complete object followed by extra text also gives null, so the whole input must parse,
        // not just a leading part of it.
        assertNull(JSON.parseObject("{\"code\":\"1\"} trailing", TakeApiModel.class));
        assertNull(JSON.parseArray("6901234567892", TakeApiModel.class));
    }
}
