/*
 * Entry point for sending telemetry: a() wraps the data in a TelemetryRequestTask and submits it
 * through c(), returning an i_2<Void>. The static API ties a name, TelemetryClientFactory and a
 * client key together, and the constructor registers with it.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.c_2;

import j3.i_2;

import p2.s_2;
import p2.u_2;
import p2.v_2;

public final class ClientTelemetryClient extends n2.e_2<v_2> implements u_2 {
  private static final n2.a_2.g_2<TelemetryServiceClient> CLIENT_KEY;
  private static final n2.a_2.a_3<TelemetryServiceClient, v_2> FACTORY;
  public static final int DEFAULT_FLAGS;
  private static final n2.a_2<v_2> API;
  static {
    DEFAULT_FLAGS = 0;
    CLIENT_KEY = new n2.a_2.g_2<>();
    FACTORY = new TelemetryClientFactory();
    API = new n2.a_2<>("ClientTelemetry.API", FACTORY, CLIENT_KEY);
  }

  @Override
  public final i_2<Void> a(s_2 data) {
    c_2.a_2 builder = c_2.a();
    builder.d(z2.d_2.a);
    builder.c(false);
    TelemetryRequestTask requestTask = new TelemetryRequestTask(data);
    builder.b(requestTask);

    return this.c(builder.a());
  }

  public ClientTelemetryClient(Context context, v_2 options) {
    super(context, API, options, n2.e_2.a_2.c);
  }
}
