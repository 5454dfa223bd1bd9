/*
 * Paused-playback state: play moves to MyRendererPlaying, stop to MyRendererStoped, and a new
 * transport URI keeps playback paused.
 */
package com.telvalia.V.dlna.dmr.StateMachine;

import java.net.URI;

import org.fourthline.cling.support.avtransport.impl.state.AbstractState;
import org.fourthline.cling.support.avtransport.impl.state.PausedPlay;
import org.fourthline.cling.support.model.AVTransport;

public class MyRendererPausePlay extends  PausedPlay {

	public MyRendererPausePlay(AVTransport transport) {
		super(transport);
	}
	
	public void onEntry() {
        super.onEntry();
    }

    @Override
    public Class<? extends AbstractState> setTransportURI(URI uri, String metaData) {
        return MyRendererPausePlay.class;
    }

    @Override
    public Class stop() {
        return MyRendererStoped.class;
    }

    @Override
    public Class play(String speed) {
        return MyRendererPlaying.class;
    }
}
