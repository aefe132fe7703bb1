package com.garmeria.irib;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.newsserver.NewsServer;

/**
 * Starts the stand-ins on loopback (the news server of stubs/, and Debian's mosquitto as the MQTT broker) and
 * points the app's endpoint settings at them.
 */
public final class Stands {

    private Stands() {
    }

    public static NewsServer newsServer() throws IOException {
        NewsServer server = NewsServer.start(0);
        // The URLs come from the running server's base URL, so they hold whichever port it took.
        String base = server.getBaseUrl();
        System.setProperty("irib.api.url", base);
        System.setProperty("irib.captcha.url", base + "/fa/captcha");
        System.setProperty("irib.acra.url", base + "/acra-newsapp/_design/acra-storage/_update/report");
        return server;
    }

    /** A mosquitto broker on a free loopback port; irib.mqtt.url points at it. */
    public static Process broker() throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 gets a free port from the OS. The socket is closed at once so that
            // mosquitto can bind the port.
            port = socket.getLocalPort();
        }
        File config = File.createTempFile("mosquitto", ".conf");
        // The config makes mosquitto listen only on loopback at that port and accept clients
        // without credentials.
        java.nio.file.Files.write(config.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        // Output is discarded, so a mosquitto that fails shows only as the timeout below. A
        // missing binary makes start throw IOException, which DeviceStart catches.
        Process broker = new ProcessBuilder("mosquitto", "-c", config.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 100 times at 50 ms, five seconds in all; the first connection
        // that succeeds means the broker is listening.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                // The property is set only once the broker answers, so a failed start leaves
                // irib.mqtt.url unset.
                System.setProperty("irib.mqtt.url", "tcp://127.0.0.1:" + port);
                return broker;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        // The process is stopped before the exception, so a broker that never answered does not
        // outlive the run.
        broker.destroy();
        throw new IOException("mosquitto did not start");
    }
}
