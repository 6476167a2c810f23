/*
 * Runnable that builds a ComponentName for AppMeasurementService from a.a.m() and passes it, with
 * a.a, to i.access$100.
 */
package com.google.android.gms.measurement.internal;

import android.content.ComponentName;

import com.google.android.gms.measurement.AppMeasurementService;

class t
  implements Runnable
{
  final p a;
  
  t(p connection)
  {
    this.a = connection;
  }
  
  public void run()
  {
    i.access$100(this.a.a, new ComponentName(this.a.a.m(), AppMeasurementService.class));
  }
}
