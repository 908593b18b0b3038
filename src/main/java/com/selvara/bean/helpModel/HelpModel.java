/*
 * Holds the counters and limits for a scan help tip. Subclass constructors run after these field
 * initialisers, so the limits and resource ids they assign replace the defaults here, and any
 * field they leave alone stays at its default. Counters start at 0 and change only through setters
 * or direct field access. No method here compares a count against its maximum.
 */
package com.selvara.bean.helpModel;

public abstract class HelpModel {
    public int count = 0;
    /**
     * The default is 5, and a subclass constructor that assigns maxCount replaces it.
     */
    public int maxCount = 5;
    protected int helpImageId = 0;
    protected int helpSoundId = 0;
    protected int helpTextId = 0;
    protected int soundCount = 0;
    protected int soundMaxCount = 0;

    protected int warningCount = 0;
    protected int warningMaxCount = 0;

    protected int decodeCount = 0;
    /**
     * decodeMaxCount has a getter but no setter, so outside subclasses and this package it keeps
     * the value the constructor gave it. It stays 0 when a subclass sets none.
     */
    protected int decodeMaxCount = 0;

    public int getDecodeCount() {
        return decodeCount;
    }


    public int getDecodeMaxCount() {
        return decodeMaxCount;
    }

    public int getHelpImageId() {
        return helpImageId;
    }

    public int getHelpSoundId() {
        return helpSoundId;
    }

    public int getHelpTextId() {
        return helpTextId;
    }

    public int getSoundCount() {
        return soundCount;
    }

    public int getSoundMaxCount() {
        return soundMaxCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getWarningMaxCount() {
        return warningMaxCount;
    }

    public void setDecodeCount(int decodeCount) {
        this.decodeCount = decodeCount;
    }

    public void setHelpImageId(int helpImageId) {
        this.helpImageId = helpImageId;
    }

    public void setHelpSoundId(int helpSoundId) {
        this.helpSoundId = helpSoundId;
    }

    public void setSoundCount(int soundCount) {
        this.soundCount = soundCount;
    }

    public void setSoundMaxCount(int soundMaxCount) {
        this.soundMaxCount = soundMaxCount;
    }

    public void setWarningCount(int warningCount) {
        this.warningCount = warningCount;
    }

    public void setWarningMaxCount(int warningMaxCount) {
        this.warningMaxCount = warningMaxCount;
    }
}
