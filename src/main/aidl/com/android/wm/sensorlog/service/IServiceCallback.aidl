package com.android.wm.sensorlog.service;

/** Called by the services; tag 1: event recorded by the writer, tag 2: logs uploaded. */
interface IServiceCallback {
	void runCallback(int servicesBroadcastTag, long timestamp);
}
