/*
 * Builds the TelemetryServiceClient for the ClientTelemetryClient API, casting the untyped options
 * to v_2 and passing every other argument straight to the client's constructor.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import o2.h_2;

import p2.v_2;

final class TelemetryClientFactory extends n2.a_2.a_3 {
  TelemetryClientFactory() {
  }

  @Override
  public final n2.a_2.f_2 b(Context context, Looper looper, p2.d_2 settings, Object options, o2.c_2 connectionCallbacks, h_2 connectionFailedListener) {
    v_2 telemetryOptions = (v_2)options;
    return new TelemetryServiceClient(context, looper, settings, telemetryOptions, connectionCallbacks, connectionFailedListener);
  }
}
