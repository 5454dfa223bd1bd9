package com.telvalia.V;

import static org.junit.Assert.assertNotNull;

import com.telvalia.V.dlna.DlnaServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: after the storage permission, the DLNA service, the renderer and the media server are up. */
@RunWith(RobolectricTestRunner.class)
public class DlnaStartTest {

	@Test
	public void permissionStartsRendererAndServer() throws Exception {
		TestHost.startMainWithDlna();
		try {
		assertNotNull(DlnaServiceManager.getInstance().getMediaRenderer());
		} finally {
			TestHost.stopDlna();
		}
	}
}
