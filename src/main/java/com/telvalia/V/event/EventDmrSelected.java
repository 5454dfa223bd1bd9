/*
 * Event that adds a udn string to the requester string inherited from AbsEvent.
 */
package com.telvalia.V.event;

public class EventDmrSelected extends AbsEvent {

    private String udn;

    public EventDmrSelected(String requester, String udn){
        super(requester);
        this.udn = udn;
    }

    public String getUdn(){
        return udn;
    }

}
