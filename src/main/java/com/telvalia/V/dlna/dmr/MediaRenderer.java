/*
 * Builds a UPnP MediaRenderer version 1 local device with ConnectionManager, RenderingControl and
 * AVTransport services. Each service is read from its annotations and given a manager that creates
 * the implementation; the last two are built with the shared IPlayer. Those two use
 * LastChange-aware managers, and a thread started here fires both every
 * LAST_CHANGE_FIRING_INTERVAL_MILLISECONDS. The constructor must set udn and friendlyName before
 * createMediaRenderer reads them. play, pause, stop and noMediaPresent push transport states into
 * the AVTransport implementation.
 */
package com.telvalia.V.dlna.dmr;

import android.content.Context;
import android.os.Build;

import com.telvalia.V.dlna.dmr.StateMachine.MyRendererNoMediaPresent;
import com.telvalia.V.dlna.dmr.StateMachine.MyRendererStateMachine;
import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.UUIDFactory;
import com.telvalia.V.utils.Utils;

import org.fourthline.cling.binding.LocalServiceBinder;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ServiceManager;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.lastchange.LastChangeAwareServiceManager;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

public class MediaRenderer {

	public final static long LAST_CHANGE_FIRING_INTERVAL_MILLISECONDS = 200; 
	private static final String deviceType = "MediaRenderer";
	private static final int version = 1;
	/**
	 * This field is static and overwritten by every constructor call, so all instances share the
	 * last name built. Build.MODEL holds only until the first renderer is made.
	 */
	public static String friendlyName=Build.MODEL;
	private static final ManufacturerDetails manufacturerDetails = new ManufacturerDetails("ExampleVendor", "http://www.vendor.example");
	private static final ModelDetails modelDetails = new ModelDetails("KX Media Renderer", "MediaRenderer on Android", "1", "http://www.vendor.example/android/mediarenderer");

	private LocalService<ImpAVTransportService> avTransportService;
	private LocalService<ImpConnectionManagerService> connectionManagerService;
	private LocalService<ImpRenderingControlPoint> renderingControlService;

	private LocalDevice device;
	private Context mContext;
	private Log log=new Log(this.getClass());
	private LocalServiceBinder binder=new AnnotationLocalServiceBinder();
	private LastChangeAwareServiceManager<ImpAVTransportService> avTransport;
	private LastChangeAwareServiceManager<ImpRenderingControlPoint> renderingControl;
	private ServiceManager<ImpConnectionManagerService> connectionManager;
	private IPlayer mPlayer;

	public MediaRenderer(Context c,String name,IPlayer player) {
		mContext=c;
		String id=UUIDFactory.id(mContext);
		log.info("UDN_ID:"+id);
		udn=new UDN(id);
		// This must be set before createMediaRenderer, which copies it into DeviceDetails.
		friendlyName="KX Player("+Build.MODEL+"@"+Utils.getLocalIpAddressLast(mContext)+")";
		mPlayer=player;
		createMediaRenderer();
	}
	private UDN udn;

	public LocalDevice getDevice() {
		return device;
	}

	@SuppressWarnings("unchecked")
	private void createMediaRenderer() {
		DeviceType type = new UDADeviceType(deviceType, version);
		DeviceDetails details = new DeviceDetails(friendlyName, manufacturerDetails, modelDetails);

		/*************************************ConnectionManagerService************************************/
		connectionManagerService = binder.read(ImpConnectionManagerService.class);
		// The manager creates ImpConnectionManagerService through createServiceInstance.
		// setManager below links the bound service back to it, and each service needs its manager
		// before it goes into the device.
		connectionManager = new DefaultServiceManager<ImpConnectionManagerService>(connectionManagerService)	{
			@Override
			protected ImpConnectionManagerService createServiceInstance()
					throws Exception {
				return new ImpConnectionManagerService();
			}
		};
		connectionManagerService.setManager(connectionManager);
		/*************************************ConnectionManagerService************************************/

		/*************************************AVTransportService************************************/
		avTransportService=binder.read(ImpAVTransportService.class);

		// The LastChange parser lets this manager send the values the implementation queued into
		// its LastChange whenever fireLastChange runs.
		avTransport = new LastChangeAwareServiceManager<ImpAVTransportService>(avTransportService, new AVTransportLastChangeParser()) {

			@Override
			protected ImpAVTransportService createServiceInstance() throws Exception {
				// The implementation receives the state machine interface,
				// MyRendererNoMediaPresent and the player.
				return new ImpAVTransportService(MyRendererStateMachine.class, MyRendererNoMediaPresent.class, mPlayer);
			}

			// This gives AVTransport a lock timeout of 2000 ms; the other managers keep their
			// default.
			protected int getLockTimeoutMillis() {
				return 2000;
			}
		};
		avTransportService.setManager(avTransport);

		/*************************************AVTransportService************************************/

		/*************************************RenderingControlService************************************/

		renderingControlService = binder.read(ImpRenderingControlPoint.class);
		renderingControl=new LastChangeAwareServiceManager<ImpRenderingControlPoint>(renderingControlService, 
				new RenderingControlLastChangeParser()) {
			@Override
			protected ImpRenderingControlPoint createServiceInstance() throws Exception {
				// Each new implementation receives the player, and its constructor hands its
				// LastChange to that player.
				return new ImpRenderingControlPoint(mPlayer);
			}
		};
		renderingControlService.setManager(renderingControl);
		/*************************************RenderingControlService************************************/

		try {
			// A validation error becomes a RuntimeException, so the constructor throws before the
			// firing thread starts.
			device=new LocalDevice(new DeviceIdentity(udn), type, details, new LocalService[] { connectionManagerService, renderingControlService,avTransportService});
			log.debug("MediaRenderer device created: ");
			log.debug("friendly name: " + details.getFriendlyName());
			log.debug("manufacturer: " + details.getManufacturerDetails().getManufacturer());
			log.debug("model: " + details.getModelDetails().getModelName());
		} catch (ValidationException e) {
			throw new RuntimeException(e);
		}

		// This loop has no stop condition. It fires AVTransport and then RenderingControl
		// LastChange, then sleeps 200 ms, so each goes out at most about five times a second. An
		// exception is printed and the loop continues, but that round skips its sleep.
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						avTransport.fireLastChange();
						renderingControl.fireLastChange();
						Thread.sleep(MediaRenderer.LAST_CHANGE_FIRING_INTERVAL_MILLISECONDS);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}).start();
		log.info("createMediaRenderer --");
	}

	/**
	 * Reports NO_MEDIA_PRESENT to the AVTransport implementation; pause, play and stop below do
	 * the same with their own states.
	 */
	public void noMediaPresent() {
		ImpAVTransportService transport = avTransport.getImplementation();
		transport.transportStateChanged(TransportState.NO_MEDIA_PRESENT);
	}

	public void pause() {
		ImpAVTransportService transport = avTransport.getImplementation();
		transport.transportStateChanged(TransportState.PAUSED_PLAYBACK);
	}

	public void play() {
		ImpAVTransportService transport = avTransport.getImplementation();
		transport.transportStateChanged(TransportState.PLAYING);
	}

	public void stop() {
		ImpAVTransportService transport = avTransport.getImplementation();
		transport.transportStateChanged(TransportState.STOPPED);
	}
}
