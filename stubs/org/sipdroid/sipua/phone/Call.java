/* Stand-in for the SIP phone library (not served by any registry): the current call's state and timer base. */
package org.sipdroid.sipua.phone;

public class Call {

    public enum State {
        IDLE, ACTIVE, HOLDING, DISCONNECTED
    }

    /** SystemClock.elapsedRealtime() when the call became active; the app sets it. */
    public long base;

    private State state = State.IDLE;

    public void setState(State newState) {
        state = newState;
    }

    public State getState() {
        return state;
    }
}
