/*
 * Runnable that reaches the outer u through a.a and calls its v().
 */
package com.google.android.gms.measurement.internal;

class w
  implements Runnable
{
  final v a;
  
  w(v parent)
  {
    this.a = parent;
  }
  
  public void run()
  {
    this.a.a.v();
  }
}
