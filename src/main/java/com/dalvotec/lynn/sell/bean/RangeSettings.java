package com.dalvotec.lynn.sell.bean;

/**
 * Setters do no checks: minValue may exceed maxValue, and timeout may be negative.
 */
public final class RangeSettings
{
  private int minValue;
  private int maxValue;
  private int timeout;

  public final int getMinValue()
  {
    return this.minValue;
  }

  public final void setMinValue(int paramInt)
  {
    this.minValue = paramInt;
  }

  public final int getMaxValue()
  {
    return this.maxValue;
  }

  public final void setMaxValue(int paramInt)
  {
    this.maxValue = paramInt;
  }

  public final int getTimeout()
  {
    return this.timeout;
  }

  public final void setTimeout(int paramInt)
  {
    this.timeout = paramInt;
  }
}
