package com.selvara.location.model;

/**
 * Posted (sticky) when the locator's state changes. The USB camera screen shows the GPS icon by
 * the state's ordinal, so the order is fixed.
 */
public class LocateStateChangeMessage {

    public enum LocateState {
        OPEN,
        CLOSED,
        LOCATING
    }

    private final LocateState locateState;

    public LocateStateChangeMessage(LocateState locateState) {
        this.locateState = locateState;
    }

    public LocateState getLocateState() {
        return locateState;
    }
}
