package com.dalvotec.lynn.sell.bean;

/**
 * Every accessor is private; row, column and slot stay 0 unless set inside.
 */
public final class SlotPosition
{
  private int row;
  private int column;
  private int slot;

  private int getRow()
  {
    return this.row;
  }

  private void setRow(int paramInt)
  {
    this.row = paramInt;
  }

  private int getColumn()
  {
    return this.column;
  }

  private void setColumn(int paramInt)
  {
    this.column = paramInt;
  }

  private int getSlot()
  {
    return this.slot;
  }

  private void setSlot(int paramInt)
  {
    this.slot = paramInt;
  }
}
