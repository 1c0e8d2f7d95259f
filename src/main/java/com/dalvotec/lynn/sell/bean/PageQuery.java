/*
 * Carries paging values (page number, page size, total, offset, limit and flags) as ints. Every
 * accessor and the full constructor are private, so code outside this class can only create an
 * instance through the public no-arg constructor, where each field starts at zero.
 */
package com.dalvotec.lynn.sell.bean;

public final class PageQuery
{
  private int pageNo;
  private int pageSize;
  private int total;
  private int offset;
  private int limit;
  private int flags;

  public PageQuery()
  {
  }

  /**
   * Copies the six values as given with no checks, so offset and limit are stored as passed rather
   * than derived from pageNo and pageSize.
   */
  private PageQuery(int pageNo, int pageSize, int total, int offset, int limit, int flags)
  {
    this.pageNo = pageNo;
    this.pageSize = pageSize;
    this.total = total;
    this.offset = offset;
    this.limit = limit;
    this.flags = flags;
  }

  private int getPageNo()
  {
    return this.pageNo;
  }

  private void setPageNo(int pageNo)
  {
    this.pageNo = pageNo;
  }

  private int getPageSize()
  {
    return this.pageSize;
  }

  private void setPageSize(int pageSize)
  {
    this.pageSize = pageSize;
  }

  private int getTotal()
  {
    return this.total;
  }

  private void setTotal(int total)
  {
    this.total = total;
  }

  private int getOffset()
  {
    return this.offset;
  }

  private void setOffset(int offset)
  {
    this.offset = offset;
  }

  private int getLimit()
  {
    return this.limit;
  }

  private void setLimit(int limit)
  {
    this.limit = limit;
  }

  private int getFlags()
  {
    return this.flags;
  }

  private void setFlags(int flags)
  {
    this.flags = flags;
  }
}
