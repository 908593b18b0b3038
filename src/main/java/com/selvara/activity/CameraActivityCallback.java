package com.selvara.activity;

/**
 * What a camera scan screen offers its scan modes: the ViewCallback operations (zoom, focus,
 * torch, scan control, capture, camera switching, touch hooks).
 */
public interface CameraActivityCallback extends ViewCallback {
}
