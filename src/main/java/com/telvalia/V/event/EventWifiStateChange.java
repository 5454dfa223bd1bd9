/*
 * Event carrying an int state; CONNECTED, with value 1, is the only named state.
 */
package com.telvalia.V.event;

public class EventWifiStateChange {

    public final static int CONNECTED = 1;

    private int state = 0;

    public EventWifiStateChange(int state){
        this.state = state;
    }

    public int getState(){
        return state;
    }

}
