/*
 * Event carrying a password string that is given at construction and returned unchanged.
 */
package com.telvalia.V.event;

public class EventEndEditPassword {

    private String password;

    public EventEndEditPassword(String pwd){
        this.password = pwd;
    }

    public String getPassword(){
        return password;
    }

}
