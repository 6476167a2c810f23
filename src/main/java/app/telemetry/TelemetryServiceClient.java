/*
 * Connection client for the remote telemetry service. It returns the action string and interface
 * descriptor used to reach the service, and supplies the options' bundle. It also turns the bound
 * IBinder into the TelemetryServiceProxy that TelemetryRequestTask later casts to. The values from
 * v() and p(), and the 270 passed to super, are handed to g_2 unchanged.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import o2.h_2;

import p2.g_2;
import p2.v_2;

public final class TelemetryServiceClient extends g_2 {
  private final v_2 options;

  @Override
  protected final IInterface s(IBinder binder) {
    if (binder == null) {
      return null;
    } else {
      IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
      // An existing local object of the proxy type is reused; otherwise a new proxy wraps the
      // binder, so any non-null binder yields a TelemetryServiceProxy.
      return (IInterface)(
              (TelemetryServiceProxy)(local instanceof TelemetryServiceProxy ?
                      local : new TelemetryServiceProxy(binder))
      );
    }
  }

  @Override
  protected final boolean I() {
    return true;
  }

  @Override
  protected final Bundle A() {
    return this.options.d();
  }

  @Override
  protected final String F() {
    return "com.google.android.gms.common.telemetry.service.START";
  }

  @Override
  public final m2.d_2[] v() {
    return z2.d_2.b;
  }

  @Override
  public final int p() {
    return 203400000;
  }

  @Override
  protected final String E() {
    return "com.google.android.gms.common.internal.service.IClientTelemetryService";
  }

  public TelemetryServiceClient(Context context, Looper looper, p2.d_2 settings, v_2 options, o2.c_2 connectionCallbacks, h_2 connectionFailedListener) {
    super(context, looper, 270, settings, connectionCallbacks, connectionFailedListener);
    this.options = options;
  }
}
