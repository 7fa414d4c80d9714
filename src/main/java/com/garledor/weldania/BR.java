/*
 * Two int ids, 0 and 1, which InnerBrLookup maps back to their names.
 */
package com.garledor.weldania;

public class BR {
  public static final int _all = 0;

  public static final int translateBean = 1;
}
