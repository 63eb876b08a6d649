/*
 * Wraps a single Vector; getItems returns the same instance that setItems stored.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import java.util.Vector;

public class ItemList
{
  private Vector items;

  public Vector getItems()
  {
    return this.items;
  }

  public void setItems(Vector items)
  {
    this.items = items;
  }
}
