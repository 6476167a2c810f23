/*
 * ao subclass whose a() calls x() on the u it holds.
 */
package com.google.android.gms.measurement.internal;

class x
  extends ao
{
  final u a;
  
  x(u service, bx scheduler)
  {
    super(scheduler);
    this.a = service;
  }
  
  public void a()
  {
    this.a.x();
  }
}
