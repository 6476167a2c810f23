/*
 * Holds one request; a() sends it through the connected client's TelemetryServiceProxy, then calls
 * c(null) on the j_2.
 */
package app.telemetry;

import j3.j_2;

import o2.i_2;

import p2.s_2;

public final class TelemetryRequestTask implements i_2 {
  public final s_2 request;

  public TelemetryRequestTask(s_2 request) {
    this.request = request;
  }

  @Override
  public final void a(Object call, Object taskSource) {
    s_2 data = this.request;
    TelemetryServiceClient client = (TelemetryServiceClient)call;
    j_2 source = (j_2)taskSource;
    int flags = ClientTelemetryClient.DEFAULT_FLAGS;
    ((TelemetryServiceProxy)client.D()).sendData(data);
    source.c(null);
  }
}
