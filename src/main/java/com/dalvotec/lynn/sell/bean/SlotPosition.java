/*
 * Locates a slot by row, column and slot index as plain ints; every accessor is private, so
 * outside code sees all three stay at zero.
 */
package com.dalvotec.lynn.sell.bean;

public final class SlotPosition
{
  private int row;
  private int column;
  private int slot;

  private int getRow()
  {
    return this.row;
  }

  private void setRow(int row)
  {
    this.row = row;
  }

  private int getColumn()
  {
    return this.column;
  }

  private void setColumn(int column)
  {
    this.column = column;
  }

  private int getSlot()
  {
    return this.slot;
  }

  private void setSlot(int slot)
  {
    this.slot = slot;
  }
}
