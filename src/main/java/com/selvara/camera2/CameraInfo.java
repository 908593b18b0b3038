/*
 * Collects a camera's static properties through setters and turns them into a multi-line text
 * report in toString, which is the only place the fields are read. The order of setter calls does
 * not matter. However, toString iterates the JPEG, YUV, effect, scene, focus, exposure, capability
 * and video stabilization arrays and dereferences sensorSize and maxPictureSize without null
 * checks, so all of those must be set first. The optical stabilization, control mode and image
 * format arrays are null-checked and leave only their label when absent. The screen size line
 * comes from GlobInfo configuration rather than from this object.
 */
package com.selvara.camera2;

import android.util.Size;
import android.util.SizeF;

import com.selvara.util.GlobInfo;

public class CameraInfo {
    private int cameraNumber;
    private Size[] jpegImageSizes;
    private Size[] yuvImageSizes;
    /**
     * Boxed Boolean, so an unset value prints as "null" in the report rather than false.
     */
    private Boolean flash;
    private int[] capabilities;
    private int hardwareLevel;
    private int sensitivityLow;
    private int sensitivityUp;
    private float minFocusDistance;
    private float digitalZoom;
    /**
     * Float dimensions, printed as width-height in the same form as the integer sizes.
     */
    private SizeF sensorSize;
    private Size maxPictureSize;
    private int[] effects;
    private int[] sceneModes;
    private int[] autoFocusModes;
    private int[] autoExposureModes;
    private int[] videoStabilizationModes;
    private int[] controlModes;
    private int[] opticalStabilizationModes;
    private int[] imageFormats;
    private String cameraId;
    /**
     * Kept as preformatted text and concatenated into the report unchanged.
     */
    private String exposureCompensationRange;
    /**
     * Only echoed in the report; it is set through setCurrentCamera at the end of the class.
     */
    private boolean currentCamera;

    public void setAutoExposureModes(int[] autoExposureModes) {
        this.autoExposureModes = autoExposureModes;
    }

    public void setAutoFocusModes(int[] autoFocusModes) {
        this.autoFocusModes = autoFocusModes;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setCapabilities(int[] capabilities) {
        this.capabilities = capabilities;
    }

    public void setCameraNumber(int cameraNumber) {
        this.cameraNumber = cameraNumber;
    }

    public void setDigitalZoom(float digitalZoom) {
        this.digitalZoom = digitalZoom;
    }

    public void setEffects(int[] effects) {
        this.effects = effects;
    }

    public void setExposureCompensationRange(String exposureCompensationRange) {
        this.exposureCompensationRange = exposureCompensationRange;
    }

    public void setFlash(Boolean flash) {
        this.flash = flash;
    }

    public void setHardwareLevel(int hardwareLevel) {
        this.hardwareLevel = hardwareLevel;
    }

    /**
     * The array reference is stored as given, so later changes the caller makes to the same array
     * show up in toString.
     */
    public void setJpegImageSizes(Size[] jpegImageSizes) {
        this.jpegImageSizes = jpegImageSizes;
    }

    /**
     * Only its width and height are used, in the Max Picture Size line of the report.
     */
    public void setMaxPictureSize(Size maxPictureSize) {
        this.maxPictureSize = maxPictureSize;
    }

    public void setMinFocusDistance(float minFocusDistance) {
        this.minFocusDistance = minFocusDistance;
    }

    public void setSensitivityLow(int sensitivityLow) {
        this.sensitivityLow = sensitivityLow;
    }

    public void setSensitivityUp(int sensitivityUp) {
        this.sensitivityUp = sensitivityUp;
    }

    public void setSensorSize(SizeF sensorSize) {
        this.sensorSize = sensorSize;
    }

    public void setYuvImageSizes(Size[] yuvImageSizes) {
        this.yuvImageSizes = yuvImageSizes;
    }

    public void setOpticalStabilizationModes(int[] opticalStabilizationModes) {
        this.opticalStabilizationModes = opticalStabilizationModes;
    }

    public void setSceneModes(int[] sceneModes) {
        this.sceneModes = sceneModes;
    }

    public void setVideoStabilizationModes(int[] videoStabilizationModes) {
        this.videoStabilizationModes = videoStabilizationModes;
    }

    //镜头的信息
    @Override
    public String toString() {
        //生成一个String
        String jpegImageSizeInfo = "JPEG image sizes: ";
        // Each size becomes "width-height " with a trailing space, e.g. 1920x1080 and 1280x720
        // give "JPEG image sizes: 1920-1080 1280-720 ".
        for (Size size:jpegImageSizes){
            jpegImageSizeInfo += size.getWidth() + "-" + size.getHeight() + " ";
        }
        String yuvSizesInfo = "YUV image sizes: ";
        for (Size size:yuvImageSizes) {
            yuvSizesInfo += size.getWidth() + "-" + size.getHeight() + " ";
        }
        String effectsInfo = "Effects: ";
        // Effects and modes are printed as raw integers, not names, in the order the array holds
        // them.
        for (int item : effects){
            effectsInfo += item + " ";
        }
        String sceneModesInfo = "Scene Modes: ";
        for (int item : sceneModes) {
            sceneModesInfo += item + " ";
        }
        String autoFocusModesInfo = "Auto Focus Modes: ";
        for (int item : autoFocusModes) {
            autoFocusModesInfo += item + " ";
        }
        String autoExposureModesInfo = "Auto Exposure Modes: ";
        for (int item : autoExposureModes) {
            autoExposureModesInfo += item + " ";
        }
        String capabilitiesInfo = "Capabilities: ";
        for (int item : capabilities) {
            capabilitiesInfo += item + " ";
        }
        String videoStabiModes = "Video Stabilization Modes: ";
        for (int item : videoStabilizationModes) {
            videoStabiModes += item + " ";
        }
        String opticalStabiModes = "Optical Stabilization Modes: ";
        // Unlike the loops above, this and the next two arrays are null-checked, so a missing
        // array leaves only the label on its line.
        if (opticalStabilizationModes != null) {
            for (int item : opticalStabilizationModes) {
                opticalStabiModes += item + " ";
            }
        }
        String controlModesInfo = "Control Modes: ";
        if (controlModes != null) {
            for (int item : controlModes) {
                controlModesInfo += item + " ";
            }
        }
        String imageFormatsInfo = "Image Formats: ";
        if (imageFormats != null) {
            for (int item : imageFormats) {
                imageFormatsInfo += item + " ";
            }
        }
        // Screen dimensions are read from global config with 0 as the second argument; they are
        // not fields of this object.
        int ScreenWidth = GlobInfo.getConfigValue("ScreenWidth",0);
        int ScreenHeight = GlobInfo.getConfigValue("ScreenHeight",0);
        // Fields are joined one per line; null Strings such as an unset cameraId print as "null",
        // while sensorSize and maxPictureSize are dereferenced and must be non-null.
        return "Camera2 API" + "\n" +
                "CameraId：" + cameraId + "\n" +
                "currentCamera：" + currentCamera + "\n" +
                "Hardware Level: " + hardwareLevel + "\n" +
                "Flash: " + flash + "\n" +
                "Camera Number: " + cameraNumber + "\n" +
                "Sensitivity low: " + sensitivityLow + "\n" +
                "Sensitivity up: " + sensitivityUp + "\n" +
                "Min Focus Distance: " + minFocusDistance + "\n" +
                "Digital Zoom: " + digitalZoom + "\n" +
                "Sensor Size: " + sensorSize.getWidth() + "-" + sensorSize.getHeight() + "\n" +
                "Max Picture Size: " + maxPictureSize.getWidth() + "-" + maxPictureSize.getHeight() + "\n" +
                "ScreenSize: " + ScreenWidth + "-" + ScreenHeight + "\n" +
                jpegImageSizeInfo + "\n" +
                yuvSizesInfo + "\n" +
                effectsInfo + "\n" +
                sceneModesInfo + "\n" +
                autoFocusModesInfo + "\n" +
                autoExposureModesInfo + "\n" +
                capabilitiesInfo + "\n" +
                videoStabiModes + "\n" +
                opticalStabiModes + "\n" +
                controlModesInfo + "\n" +
                "ExposureCompensationRange：" +exposureCompensationRange + "\n";
    }

    public void setCurrentCamera(boolean currentCamera) {
        this.currentCamera = currentCamera;
    }
}
