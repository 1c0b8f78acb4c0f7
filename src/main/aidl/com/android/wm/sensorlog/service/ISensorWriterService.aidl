package com.android.wm.sensorlog.service;

import com.android.wm.sensorlog.service.IServiceCallback;

interface ISensorWriterService {
	void registerCallback(IServiceCallback cb);
	void unregisterCallback(IServiceCallback cb);
	int getStatusCode();
	void flushData();
	void stopCollectingData();
}
