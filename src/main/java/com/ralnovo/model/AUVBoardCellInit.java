/*
 * A subtype of BoardInfo whose one helper widens a list of this type into a list of BoardInfo.
 */
package com.ralnovo.model;

import com.ralnovo.standard.hardware.model.BoardInfo;

import java.util.ArrayList;
import java.util.List;

public class AUVBoardCellInit extends BoardInfo {

    /**
     * A null input gives an empty list. The result is always a new list, never the argument
     * itself.
     */
    public static List<BoardInfo> castListStandard(List<AUVBoardCellInit> list) {
        List<BoardInfo> protocolList = new ArrayList<>();
        if (list != null) {
            protocolList.addAll(list);
        }
        return protocolList;
    }

}
