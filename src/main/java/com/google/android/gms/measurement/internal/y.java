/*
 * ao subclass whose a() calls y() on the u it holds.
 */
package com.google.android.gms.measurement.internal;

class y
  extends ao
{
  final u a;
  
  y(u service, bx scheduler)
  {
    super(scheduler);
    this.a = service;
  }
  
  public void a()
  {
    this.a.y();
  }
}
