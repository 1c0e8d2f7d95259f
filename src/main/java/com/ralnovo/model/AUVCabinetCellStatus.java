package com.ralnovo.model;

import com.dalvotec.lynn.sell.bean.SmartCabinetCellBean;

/**
 * 格口状态（门、灯、消毒、加热），以格口号为 key 保存在 MMKV；与 CAN 板的格口状态是同一组字段
 */
public class AUVCabinetCellStatus extends SmartCabinetCellBean {
}
