/*
 * Runnable that, when run, hands a new w wrapping itself to a.r().a().
 */
package com.google.android.gms.measurement.internal;

class v
  implements Runnable
{
  final u a;
  
  v(u service)
  {
    this.a = service;
  }
  
  public void run()
  {
    this.a.r().a(new w(this));
  }
}
