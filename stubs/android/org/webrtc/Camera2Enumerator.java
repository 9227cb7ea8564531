// Plain stand-in for org.webrtc: the real library is Android-only native code and cannot run under Robolectric.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Lists the device's cameras through CameraManager. */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** camera2 exists on every supported API level (minSdk 24). */
    public static boolean isSupported(Context context) {
        // Always true in this stub, unlike WebRTC's Camera2Enumerator, which also answers false
        // when any camera reports the LEGACY hardware level.
        return true;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(facing(deviceName));
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing(deviceName));
    }

    private Integer facing(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        } catch (CameraAccessException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The device name and events handler are ignored, and no camera is opened, unlike WebRTC,
        // which returns a Camera2Capturer that captures frames from the named camera.
        return new Capturer(this);
    }

    /** Captures nothing; switches to any camera its enumerator lists. Also used by Camera1Enumerator. */
    static class Capturer implements CameraVideoCapturer {
        private final CameraEnumerator enumerator;

        Capturer(CameraEnumerator enumerator) {
            this.enumerator = enumerator;
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
            for (String name : enumerator.getDeviceNames()) {
                if (name.equals(cameraName)) {
                    switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(name));
                    return;
                }
            }
            switchEventsHandler.onCameraSwitchError("No camera named " + cameraName);
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
        }

        @Override
        public void stopCapture() {
        }

        @Override
        public void dispose() {
        }
    }
}
