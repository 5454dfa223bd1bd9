/*
 * Event object carrying an int request code, read back through getRequestCode.
 */
package com.telvalia.V.event;

public class EventDialogOk {

    private int requestCode;

    public EventDialogOk(int requestCode){
        this.requestCode = requestCode;
    }

    public int getRequestCode(){
        return requestCode;
    }
}
