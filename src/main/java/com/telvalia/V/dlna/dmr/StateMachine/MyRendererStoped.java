/*
 * Stopped state: play is the only action here that leaves it, moving to MyRendererPlaying.
 * setTransportURI, stop, next, previous and seek all return this same state.
 */
package com.telvalia.V.dlna.dmr.StateMachine;

import java.net.URI;

import org.fourthline.cling.support.avtransport.impl.state.AbstractState;
import org.fourthline.cling.support.avtransport.impl.state.Stopped;
import org.fourthline.cling.support.model.AVTransport;
import org.fourthline.cling.support.model.SeekMode;

public class MyRendererStoped extends  Stopped {

	public MyRendererStoped(AVTransport transport) {
		super(transport);
	}

	public void onEntry() {
        super.onEntry();
    }

    /**
     * Empty body, so leaving the stopped state runs no exit work in this class.
     */
    public void onExit() {
    }

    @Override
    public Class<? extends AbstractState> setTransportURI(URI uri, String metaData) {
        return MyRendererStoped.class;
    }

    @Override
    public Class stop() {
        return MyRendererStoped.class;
    }

    @Override
    public Class<? extends AbstractState> play(String speed) {
        // pause is not overridden here, so Stopped's own handling applies to it.
        return MyRendererPlaying.class;
    }

    @Override
    public Class<? extends AbstractState> next() {
        return MyRendererStoped.class;
    }

    @Override
    public Class<? extends AbstractState> previous() {
        return MyRendererStoped.class;
    }

    @Override
    public Class<? extends AbstractState> seek(SeekMode unit, String target) {
        return MyRendererStoped.class;
    }
}
