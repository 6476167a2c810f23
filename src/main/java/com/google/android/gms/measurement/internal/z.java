/*
 * Runnable that keeps a long and, when run, passes it to b.a(long).
 */
package com.google.android.gms.measurement.internal;

class z
  implements Runnable
{
  final u b;
  final long a;
  
  z(u service, long delay)
  {
    this.b = service;
    this.a = delay;
  }
  
  public void run()
  {
    this.b.a(this.a);
  }
}
