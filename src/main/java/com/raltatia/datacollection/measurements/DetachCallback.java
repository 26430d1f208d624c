package com.raltatia.datacollection.measurements;

public interface DetachCallback {
    void detach();
}
