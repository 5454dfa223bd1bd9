/*
 * Lists the four states the AVTransport state machine may enter; MediaRenderer passes it with
 * MyRendererNoMediaPresent.
 */
package com.telvalia.V.dlna.dmr.StateMachine;

import org.fourthline.cling.support.avtransport.impl.AVTransportStateMachine;
import org.seamless.statemachine.States;

@States({
    MyRendererNoMediaPresent.class, MyRendererStoped.class, MyRendererPlaying.class, MyRendererPausePlay.class
})
public interface MyRendererStateMachine extends AVTransportStateMachine {

}
