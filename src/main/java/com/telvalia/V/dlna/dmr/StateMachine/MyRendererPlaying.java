/*
 * Playing state for the renderer's AVTransport state machine. pause leads to MyRendererPausePlay,
 * while stop or a new transport URI lead to MyRendererStoped.
 */
package com.telvalia.V.dlna.dmr.StateMachine;

import java.net.URI;

import org.fourthline.cling.support.avtransport.impl.state.AbstractState;
import org.fourthline.cling.support.avtransport.impl.state.Playing;
import org.fourthline.cling.support.model.AVTransport;
import org.fourthline.cling.support.model.SeekMode;

public class MyRendererPlaying extends Playing {

	public MyRendererPlaying(AVTransport transport) {
		super(transport);
	}
    
    public void onEntry() {
        super.onEntry();
    }
    

    @Override
    public Class<? extends AbstractState> setTransportURI(URI uri, String metaData) {
        // Unlike the paused state, which stays paused, loading a URI while playing drops to
        // stopped.
        return MyRendererStoped.class;
    }

    @Override
    public Class<? extends AbstractState> stop() {
        return MyRendererStoped.class;
    }

    @Override
    public Class<? extends AbstractState> play(String speed) {
        return MyRendererPlaying.class;
    }

    @Override
    public Class<? extends AbstractState> pause() {
        return MyRendererPausePlay.class;
    }

    @Override
    public Class<? extends AbstractState> next() {
        // next, previous and seek all keep the state as playing; their arguments are not checked
        // here.
        return MyRendererPlaying.class;
    }

    @Override
    public Class<? extends AbstractState> previous() {
        return MyRendererPlaying.class;
    }

    @Override
    public Class<? extends AbstractState> seek(SeekMode unit, String target) {
    	return MyRendererPlaying.class;
    }
   
}
