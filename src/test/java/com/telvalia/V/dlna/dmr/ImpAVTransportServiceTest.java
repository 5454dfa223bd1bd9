/*
 * Drives the renderer's AVTransport service against a proxy player that records every call, so
 * each test checks both what the service answers and what it asked the player to do. The proxy
 * appends each call's method name and first argument to calls. played clears that list, sets a URI
 * and picks out the item handed to a playDlna method. assertState compares the service's transport
 * info with the state and actions evented in its LastChange. JUnit makes a new instance per test,
 * so each test starts from a fresh service in NO_MEDIA_PRESENT.
 */
package com.telvalia.V.dlna.dmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telvalia.V.dlna.dmr.StateMachine.MyRendererNoMediaPresent;
import com.telvalia.V.dlna.dmr.StateMachine.MyRendererStateMachine;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Rules of the renderer's AVTransport: what a new URI plays, seek targets, transport states. */
@RunWith(RobolectricTestRunner.class)
public class ImpAVTransportServiceTest {
	/**
	 * Instance 0 is the only one addressed, and LastChange lookups below read instance 0 as well.
	 */
	private static final UnsignedIntegerFourBytes ID = new UnsignedIntegerFourBytes(0);
	private final List<Object[]> calls = new ArrayList<>();
	/**
	 * Answers every call with the zero value of its return type, so boolean, int and long results
	 * never unbox a null; any other return type gets null.
	 */
	private final IPlayer player = (IPlayer) Proxy.newProxyInstance(IPlayer.class.getClassLoader(),
			new Class<?>[] { IPlayer.class }, (proxy, m, args) -> {
				// Only the first argument is kept, which is enough for seek's millisecond target
				// and for the item given to a playDlna method; a call without arguments records
				// null.
				calls.add(new Object[] { m.getName(), args == null ? null : args[0] });
				Class<?> r = m.getReturnType();
				return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
			});
	private final ImpAVTransportService service = new ImpAVTransportService(MyRendererStateMachine.class,
			MyRendererNoMediaPresent.class, player);

	@Test
	public void newUriPlaysWhatMetadataOrUrlTypeSays() throws Exception {
		// The metadata built from this item carries its title and MIME type, and its resource URL
		// differs from the URI passed beside it, so the test can tell which of the two was played.
		FileItemVideo v = new FileItemVideo();
		v.title = "Clip";
		v.mimeType = "video/mp4";
		// DIDL: the item's first resource is played, not the URI beside it
		FileItemVideo video = (FileItemVideo) played("http://h/other", FileItem.createMetadata(v, "http://h/v.mp4"));
		assertEquals("Clip|http://h/v.mp4|video/mp4", video.title + "|" + video.path + "|" + video.mimeType);
		FileItemAudio audio = (FileItemAudio) played("http://h/a", "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Song</dc:title><upnp:artist>Ann</upnp:artist>"
				+ "<upnp:album>First</upnp:album><upnp:genre>Jazz</upnp:genre><dc:date>2001-02-03</dc:date>"
				+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:03:05.000\">http://h/a.mp3</res></item></DIDL-Lite>");
		// The res duration 0:03:05.000 comes out as 3 × 60 + 5 = 185, and upnp:genre lands in
		// style.
		assertEquals("Song|Ann|First|Jazz|2001-02-03|185|http://h/a.mp3|audio/mpeg", audio.title + "|" + audio.artist + "|"
				+ audio.album + "|" + audio.style + "|" + audio.date + "|" + audio.duration + "|" + audio.path + "|" + audio.mimeType);
		FileItemImage i = new FileItemImage();
		i.mimeType = "image/png";
		assertEquals("image/png", ((FileItemImage) played("http://h/p", FileItem.createMetadata(i, "http://h/p.png"))).mimeType);
		// metadata that is no DIDL: its upnp:class and dc:title are scanned, a subclass counts, the URI is played
		FileItemVideo movie = (FileItemVideo) played("http://h/m", "<item><dc:title a=\"b\">Movie</dc:title>"
				+ "<upnp:class>object.item.videoItem.movie</upnp:class></item>");
		assertEquals("Movie|http://h/m", movie.title + "|" + movie.path);
		// without a title, or with the class left open: the class still decides, or else the URL
		FileItemAudio song = (FileItemAudio) played("http://h/s", "<item><upnp:class>object.item.audioItem</upnp:class></item>");
		assertEquals("null|http://h/s", song.title + "|" + song.path);
		// The class tag is never closed, so it is not taken; the .mp4 in the URL makes the item a
		// video.
		assertTrue(played("http://h/c.mp4", "<item><upnp:class>object.item.audioItem") instanceof FileItemVideo);
		// no media class in the metadata, or none at all: the URL's extension decides
		FileItem file = new FileItem();
		file.mimeType = "video/mp4";
		// The query's .mp3 is ignored, and the upper-case .MP4 of the path still counts as video.
		assertTrue(played("http://h/v.MP4?x=1.mp3", FileItem.createMetadata(file, "http://h/v.MP4")) instanceof FileItemVideo);
		// A fragment after the extension is ignored too, and empty metadata counts as none.
		assertTrue(played("http://h/s.flac#t", "") instanceof FileItemAudio);
		assertTrue(played("http://h/p.jpg", null) instanceof FileItemImage);
		// A URL without a known extension hands nothing to the player.
		assertNull(played("http://h/live", ""));
	}

	@Test
	public void seekTakesRelativeTimeOnly() throws Exception {
		// The fraction of a second is dropped: 1:02:03.500 gives 3600000 + 120000 + 3000 = 3723000
		// ms, and a two-digit hour parses the same way.
		service.seek(ID, "REL_TIME", "1:02:03.500");
		service.seek(ID, "REL_TIME", "00:00:07");
		assertArrayEquals(new Object[] { 3723000L, 7000L }, calls.stream().filter(c -> c[0].equals("seek")).map(c -> c[1]).toArray());
		// Other units throw before anything reaches the player, which the count of two seek calls
		// below confirms.
		assertThrows(IllegalArgumentException.class, () -> service.seek(ID, "ABS_TIME", "00:00:07"));
		assertThrows(IllegalArgumentException.class, () -> service.seek(ID, "SECONDS", "7"));
		assertEquals(2, calls.stream().filter(c -> c[0].equals("seek")).count());
	}

	@Test
	public void transportStatesOfferTheirActionsAndEventOnlyChanges() throws Exception {
		// Before any URI, nothing is checked in LastChange, only the transport info and the action
		// list.
		assertState(TransportState.NO_MEDIA_PRESENT, TransportAction.Stop);
		service.setAVTransportURI(ID, "http://h/v.mp4", "");
		assertState(TransportState.STOPPED, TransportAction.Play);
		// Setting the URI also puts it into LastChange on instance 0.
		assertEquals("http://h/v.mp4", service.getLastChange().getEventedValue(0, AVTransportVariable.AVTransportURI.class).getValue().toString());
		service.play(ID, "1");
		assertState(TransportState.PLAYING, TransportAction.Stop, TransportAction.Pause, TransportAction.Seek);
		service.pause(ID);
		assertState(TransportState.PAUSED_PLAYBACK, TransportAction.Stop, TransportAction.Pause, TransportAction.Seek, TransportAction.Play);
		// With LastChange cleared, the second pause is still forwarded to the player but events no
		// TransportState.
		service.getLastChange().reset();
		service.pause(ID);
		assertNull(service.getLastChange().getEventedValue(0, AVTransportVariable.TransportState.class));
		service.stop(ID);
		assertState(TransportState.STOPPED, TransportAction.Play);
		// The URI set with empty metadata still reached the player through
		// setAVTransportLastChange and playDlnaVideo, and every transport call is forwarded once
		// per invocation, the repeated pause included.
		assertEquals("[setAVTransportLastChange, playDlnaVideo, play, pause, pause, stop]",
				calls.stream().map(c -> c[0]).collect(java.util.stream.Collectors.toList()).toString());
	}

	/** Sets the URI and returns the item handed to the player, or null when none was. */
	private FileItem played(String uri, String metadata) throws Exception {
		// Clearing first makes the lookup see only the calls that this URI caused.
		calls.clear();
		service.setAVTransportURI(ID, uri, metadata);
		// Only methods whose names start with playDlna count, and their first argument is taken as
		// the item.
		return calls.stream().filter(c -> c[0].toString().startsWith("playDlna")).map(c -> (FileItem) c[1]).findFirst().orElse(null);
	}

	/** The transport info, the evented state and the evented actions all agree. */
	private void assertState(TransportState state, TransportAction... actions) throws Exception {
		assertEquals(state, service.getTransportInfo(ID).getCurrentTransportState());
		assertArrayEquals(actions, service.getCurrentTransportActions());
		// The LastChange part is skipped for NO_MEDIA_PRESENT; every other state must also appear
		// there with the same action list.
		if (state != TransportState.NO_MEDIA_PRESENT) {
			assertEquals(state, service.getLastChange().getEventedValue(0, AVTransportVariable.TransportState.class).getValue());
			assertArrayEquals(actions, service.getLastChange().getEventedValue(0, AVTransportVariable.CurrentTransportActions.class).getValue());
		}
	}
}
