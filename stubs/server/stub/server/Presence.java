// Stand-in server (stubs/server): publishes terminal presence to the real RabbitMQ broker (Debian's
// rabbitmq-server) on the topic exchange ecmTopicExchangeJtapi, routing key ecm.terminalall.<terminal>,
// body {"userId":"<login name>","terminalName":"...","status":1|0}, as MeetingService.connectMQ consumes
// it. The broker may be down: the server then keeps running, says so, and retries in the background.
package stub.server;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;

public class Presence {
    public static final String EXCHANGE = "ecmTopicExchangeJtapi";

    public final String host;
    public final int port;
    public final String user;
    public final String password;
    private Connection connection;
    private Channel channel;
    private volatile boolean stopped;
    private Thread connector;

    public Presence(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Tries to connect now; on failure keeps trying every 10 s in the background. */
    public void start() {
        if (connect()) {
            return;
        }
        StandInServer.log("RabbitMQ broker not reachable at " + host + ":" + port
                + ": presence is not published (and the register answer has no rabbitMq) until it is; retrying every 10 s");
        connector = new Thread(() -> {
            while (!stopped && !isUp()) {
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    return;
                }
                connect();
            }
        }, "stand-in-mq");
        connector.setDaemon(true);
        connector.start();
    }

    private synchronized boolean connect() {
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(host);
            factory.setPort(port);
            factory.setUsername(user);
            factory.setPassword(password);
            factory.setVirtualHost("/");
            factory.setConnectionTimeout(3000);
            factory.setAutomaticRecoveryEnabled(true);
            connection = factory.newConnection("stand-in-server");
            channel = connection.createChannel();
            // Same declaration as the app's consumer, so both sides agree on the exchange.
            channel.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC, true);
            StandInServer.log("RabbitMQ broker connected at " + host + ":" + port);
            return true;
        } catch (Exception e) {
            connection = null;
            channel = null;
            return false;
        }
    }

    public synchronized boolean isUp() {
        return channel != null && channel.isOpen();
    }

    public synchronized void publish(String userId, String terminalName, int status) {
        String body = Json.obj("userId", userId, "terminalName", terminalName, "status", status).toString();
        if (!isUp()) {
            StandInServer.log("presence not published (broker down): " + body);
            return;
        }
        try {
            channel.basicPublish(EXCHANGE, "ecm.terminalall." + terminalName, null, body.getBytes(StandardCharsets.UTF_8));
            StandInServer.log("presence published: " + body);
        } catch (Exception e) {
            StandInServer.log("presence publish failed: " + e);
        }
    }

    public synchronized void stop() {
        stopped = true;
        if (connector != null) {
            connector.interrupt();
        }
        try {
            if (connection != null) {
                connection.close(2000);
            }
        } catch (Exception ignored) {
            // already closed
        }
        connection = null;
        channel = null;
    }
}
