package com.telvalia.V.dlna.dmr.StateMachine;

import java.net.URI;

import org.fourthline.cling.support.avtransport.impl.state.AbstractState;
import org.fourthline.cling.support.avtransport.impl.state.NoMediaPresent;
import org.fourthline.cling.support.model.AVTransport;

/**
 * Initial state, before any URI is set. Setting a URI leads to Stopped.
 */
public class MyRendererNoMediaPresent extends NoMediaPresent {

	public MyRendererNoMediaPresent(AVTransport transport) {
		super(transport);
	}

    @Override
    public Class<? extends AbstractState> setTransportURI(URI uri, String metaData) {
        return MyRendererStoped.class;
    }
}
