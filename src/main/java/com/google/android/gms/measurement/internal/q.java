/*
 * Runnable that, holding the lock on b, clears b.b and, unless b.a.b() is true, logs through z()
 * and passes a to i.access$200.
 */
package com.google.android.gms.measurement.internal;

class q
  implements Runnable
{
  final p b;
  final ax a;
  
  q(p connection, ax client)
  {
    this.b = connection;
    this.a = client;
  }
  
  public void run()
  {
    synchronized(this.b)
    {
      this.b.b = false;
      if (!this.b.a.b()) {
        this.b.a.s().z().a("Connected to service");
        
        i.access$200(this.b.a, this.a);
      }
    }
  }
}
