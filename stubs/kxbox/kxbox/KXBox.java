/*
 * Stand-in for the KX Wi-Fi media box (a device). It answers the box's CGI commands over HTTP and
 * announces itself over UPnP as a MediaRenderer named "KX@<name>", so the app's KX search finds it
 * and its remote control drives it. It runs as a process of its own (jUPnP keeps one servlet
 * container per JVM):
 *
 *   java -cp <test class path> kxbox.KXBox <bindAddress> <name> [httpPort]
 *
 * It prints "KXBOX READY" once the HTTP server is up and the device is announced, and runs until
 * killed. GET /state gives its whole state as "key=value" lines, and how many commands it has been
 * sent ("requests").
 */
package kxbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.fourthline.cling.DefaultUpnpServiceConfiguration;
import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class KXBox {

    /**
     * Length in seconds of every item the box plays.
     */
    private static final int ITEM_DURATION = 300;

    private String name;
    private int volume = 50;
    private boolean mute = false;
    private String playState = "NoPlay";
    private boolean shuffle = false;
    private int mask = 0;
    private int duration = 0;
    private int track = 0;
    private String lastCommand = "";
    private int requests = 0;

    /**
     * Position at the last change, and the wall time of that change; while playing the position
     * runs on from there, up to the duration.
     */
    private int positionBase = 0;
    private long positionTime = System.currentTimeMillis();

    public KXBox(String name) {
        this.name = name;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: kxbox.KXBox <bindAddress> <name> [httpPort]");
            System.exit(2);
        }
        String bindAddress = args[0];
        KXBox box = new KXBox(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;

        HttpServer server = HttpServer.create(new InetSocketAddress(bindAddress, port), 16);
        server.createContext("/cgi-bin/IpodCGI.cgi", box::handleCgi);
        server.createContext("/state", box::handleState);
        server.start();

        // The test class path holds android-all, whose android.os.Build fails on a plain JVM; jUPnP
        // probes that class through the context class loader, so this one hides android.*.
        Thread.currentThread().setContextClassLoader(new ClassLoader(KXBox.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (className.startsWith("android.")) {
                    throw new ClassNotFoundException(className);
                }
                return super.loadClass(className, resolve);
            }
        });

        // UPnP only on the bind address, so the descriptor URL's host is the box's address.
        System.setProperty(NetworkAddressFactory.SYSTEM_PROPERTY_NET_ADDRESSES, bindAddress);
        UpnpService upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration());
        upnpService.startup();
        upnpService.getRegistry().addDevice(box.createDevice());

        System.out.println("KXBOX READY");
        System.out.flush();
    }

    @SuppressWarnings("unchecked")
    private LocalDevice createDevice() throws Exception {
        String friendlyName = "KX@" + name;
        LocalService<ConnectionManagerService> service =
                new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        service.setManager(new DefaultServiceManager<>(service, ConnectionManagerService.class));
        UDN udn = new UDN(UUID.nameUUIDFromBytes(friendlyName.getBytes(StandardCharsets.UTF_8)));
        return new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("KX"), new ModelDetails("KX box")),
                service);
    }

    // ------------------------------------
    // HTTP
    // --------------------------------------

    private void handleCgi(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String command = null;
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("command=")) {
                    command = URLDecoder.decode(param.substring("command=".length()), "UTF-8");
                }
            }
        }
        String value = command == null ? null : execute(command);
        if (value == null) {
            send(exchange, 404, "text/plain", "unknown command\n");
        } else {
            send(exchange, 200, "text/xml; charset=UTF-8",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Context>Response::" + value + "</Context>");
        }
    }

    private void handleState(HttpExchange exchange) throws IOException {
        String state;
        synchronized (this) {
            state = "name=" + name + "\n"
                    + "volume=" + volume + "\n"
                    + "mute=" + mute + "\n"
                    + "playState=" + playState + "\n"
                    + "shuffle=" + shuffle + "\n"
                    + "mask=" + mask + "\n"
                    + "position=" + position() + "\n"
                    + "duration=" + duration + "\n"
                    + "track=" + track + "\n"
                    + "lastCommand=" + lastCommand + "\n"
                    + "requests=" + requests + "\n";
        }
        send(exchange, 200, "text/plain; charset=UTF-8", state);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------
    // Commands
    // --------------------------------------

    /**
     * Runs one "Cmd[:arg]" command and returns the reply value, or null for an unknown command or
     * a bad argument.
     */
    private synchronized String execute(String command) {
        requests++;
        int colon = command.indexOf(':');
        String cmd = colon < 0 ? command : command.substring(0, colon);
        String arg = colon < 0 ? null : command.substring(colon + 1);
        try {
            String reply = run(cmd, arg);
            if (reply != null) {
                lastCommand = command;
            }
            return reply;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String run(String cmd, String arg) {
        switch (cmd) {
            case "CgiSetupGetSystemDeviceName":
                return name;
            case "CgiSetupSetSystemDeviceName":
                name = arg == null ? "" : arg;
                return name;
            case "CgiSetupGetVolume":
                return Integer.toString(volume);
            case "CgiSetupSetVolume":
                volume = Math.max(0, Math.min(100, Integer.parseInt(arg)));
                return "OK";
            case "CgiSetupGetMuteVolume":
                return mute ? "MuteOn" : "MuteOff";
            case "CgiSetupSetMuteVolume":
                mute = !mute;
                return "OK";
            case "CgiSetupShuffleState":
                return shuffle ? "ShuffleOn" : "ShuffleOff";
            case "CgiSetupStartShuffle":
                mask = Integer.parseInt(arg);
                shuffle = true;
                track++;
                startItem();
                return "OK";
            case "CgiSetupStopShuffle":
                shuffle = false;
                stop();
                return "OK";
            case "CgiSetupGetPlayState":
                return playState;
            case "CgiSetupPlayPause":
                if (!playState.equals("NoPlay")) {
                    setPosition(position());
                    playState = Integer.parseInt(arg) == 0 ? "Pause" : "Playing";
                }
                return "OK";
            case "CgiSetupPlayStop":
                stop();
                return "OK";
            case "CgiSetupPlayNext":
                // The next item starts from 0; a stopped box stays stopped.
                track++;
                if (!playState.equals("NoPlay")) {
                    startItem();
                }
                return "OK";
            case "CgiSetupGetCurrentTime":
                return timeString(position());
            case "CgiSetupGetTotalTime":
                return timeString(duration);
            case "CgiSetupSeek":
                setPosition(Math.max(0, Math.min(duration, Integer.parseInt(arg))));
                return "OK";
            case "CgiSetupSetMiracast":
                return "OK";
            default:
                return null;
        }
    }

    private void startItem() {
        playState = "Playing";
        duration = ITEM_DURATION;
        setPosition(0);
    }

    private void stop() {
        playState = "NoPlay";
        duration = 0;
        setPosition(0);
    }

    private void setPosition(int seconds) {
        positionBase = seconds;
        positionTime = System.currentTimeMillis();
    }

    private int position() {
        if (!playState.equals("Playing")) {
            return positionBase;
        }
        long elapsed = (System.currentTimeMillis() - positionTime) / 1000;
        return (int) Math.min(duration, positionBase + elapsed);
    }

    private static String timeString(int seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
