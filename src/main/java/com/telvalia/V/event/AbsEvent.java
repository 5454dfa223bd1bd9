/*
 * Event base class that stores a requester string and returns it from getRequest.
 */
package com.telvalia.V.event;

public class AbsEvent {

    private String requester;

    public AbsEvent(String requester){
        this.requester = requester;
    }

    public String getRequest(){
        return requester;
    }
}
