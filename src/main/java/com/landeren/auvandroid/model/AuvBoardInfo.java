/*
 * Serializable holder for one board entry: a selection flag, two integer identifiers, a cell
 * count, and two lists, one of CellStateModel and one of BoardListBean. It has only plain getters
 * and setters. Each list is stored and returned as passed, so the caller and this object share the
 * same list instance. cellSum is set on its own and is not derived from cellList.
 */
package com.landeren.auvandroid.model;

import com.ralnovo.model.BoardListBean;

import java.io.Serializable;
import java.util.List;

public class AuvBoardInfo implements Serializable {

    private boolean isSelected;
    private int deputy;
    private int mainBoard;
    private int cellSum;
    private List<CellStateModel> cellList;
    private List<BoardListBean> boardList;


    public void setDeputy(int deputy) {
        this.deputy = deputy;
    }

    public int getDeputy() {
        return deputy;
    }

    public int getMainBoard() {
        return mainBoard;
    }

    public void setMainBoard(int mainBoard) {
        this.mainBoard = mainBoard;
    }

    public List<CellStateModel> getCellList() {
        return cellList;
    }

    public void setCellList(List<CellStateModel> cellList) {
        this.cellList = cellList;
    }

    public int getCellSum() {
        return cellSum;
    }

    public void setCellSum(int cellSum) {
        this.cellSum = cellSum;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * The parameter drops the "is" prefix, so the assignment needs no "this." to reach the field.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public List<BoardListBean> getBoardList() {
        return boardList;
    }

    public void setBoardList(List<BoardListBean> boardList) {
        this.boardList = boardList;
    }
}
