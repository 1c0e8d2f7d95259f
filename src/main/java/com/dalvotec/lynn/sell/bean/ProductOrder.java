/*
 * Carries a label, a count and an untyped List of items behind private accessors only, with
 * nothing tying count to how many items the list holds.
 */
package com.dalvotec.lynn.sell.bean;

import java.util.List;

public final class ProductOrder
{
  private String label;
  private int count;
  private List items;

  private String getLabel()
  {
    return this.label;
  }

  private void setCount(int count)
  {
    this.count = count;
  }

  private void setLabel(String label)
  {
    this.label = label;
  }

  private void setItems(List items)
  {
    this.items = items;
  }

  private int getCount()
  {
    return this.count;
  }

  private List getItems()
  {
    return this.items;
  }
}
