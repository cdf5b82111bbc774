package com.CaldeTec.Hits;

import unnamed.DownloadController;
import unnamed.StreamInfo;

final class Radio113724$15 implements DownloadController.DownloadCallback {
    final Radio113724 radio;
    final AudioItem item;

    Radio113724$15(Radio113724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(String path, int httpResult) {
        // Only results -1 and -3 record the path in lastBadHtml; other codes are ignored.
        if (httpResult == -3 || httpResult == -1) {
            radio.lastBadHtml = path;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio113724.access$4800(radio, item, streamInfo);
    }
}
