package com.android.wm.sensorlog.service;

import com.android.wm.sensorlog.service.IServiceCallback;

interface IUploaderService {
	void registerCallback(IServiceCallback cb);
	void unregisterCallback(IServiceCallback cb);
	int getStatusCode();
}
