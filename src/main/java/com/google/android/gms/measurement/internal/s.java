/*
 * Does the same steps as q, but logs through y(): holding b's lock, it clears b.b and, unless
 * b.a.b() is true, passes a to i.access$200.
 */
package com.google.android.gms.measurement.internal;

class s
  implements Runnable
{
  final p b;
  final ax a;
  
  s(p connection, ax client)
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
        this.b.a.s().y().a("Connected to remote service");
        
        i.access$200(this.b.a, this.a);
      }
    }
  }
}
