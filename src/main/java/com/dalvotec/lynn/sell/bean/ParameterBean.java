/*
 * A serializable holder for one untyped list, with plain accessors and no other state.
 */
package com.dalvotec.lynn.sell.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 货柜参数：每个柜子一个 CabinetData。Java 序列化后存在 prefs "parameterCabinet" 里并在启动时读回，
 * 所以 serialVersionUID 不能改。
 */
public class ParameterBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Raw List, so element types are unchecked; serialization succeeds only if every element is
     * itself serializable.
     */
    private List data;

    public List getData() {
        return data;
    }

    public void setData(List data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ParameterBean{data=" + data + "}";
    }
}
