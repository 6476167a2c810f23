/*
 * Binder proxy for the telemetry service interface: sendData fills a parcel from h() with the data
 * and hands it, with code 1, to l().
 */
package app.telemetry;

import android.os.IBinder;
import android.os.Parcel;

import p2.s_2;

public final class TelemetryServiceProxy extends z2.a_2 {
  TelemetryServiceProxy(IBinder binder) {
    super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
  }

  public final void sendData(s_2 data) {
    Parcel parcel = this.h();
    z2.c_2.b(parcel, data);
    this.l(1, parcel);
  }
}
