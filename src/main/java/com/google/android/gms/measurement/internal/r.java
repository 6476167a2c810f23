package com.google.android.gms.measurement.internal;

import android.content.ComponentName;

class r
  implements Runnable
{
  final p b;
  final ComponentName a;
  
  r(p connection, ComponentName component)
  {
    this.b = connection;
    this.a = component;
  }
  
  public void run()
  {
    i.access$100(this.b.a, this.a);
  }
}
