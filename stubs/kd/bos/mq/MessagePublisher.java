// Stand-in for the host platform's queue publisher: the message goes in-process to the queue's consumer.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import host.Host;

/** The consumer of each queue is the class that main resources register in mq-consumers.properties. */
public class MessagePublisher {
    /** Queues and serverless jobs of other applications, worked off by their stand-ins. */
    private static final Map<String, String> OTHER_APPLICATIONS = Map.of(
        "hsas_salaryslipbatch", "mservice.hsas.SalarySlipReleaseWorker",
        "SalarySlipReleaseJob", "mservice.hsas.SalarySlipReleaseWorker",
        "hsas_salaryslipsave", "mservice.hsas.SalarySlipSaveConsumer");

    private final String queue;

    MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        MessageConsumer consumer = consumerOf(queue);
        String messageId = UUID.randomUUID().toString();
        Host.submit(() -> consumer.onMessage(message, messageId, false,
            id -> System.err.println("INFO MQ - acked " + queue + " " + id)));
    }

    public void close() {
    }

    public static MessageConsumer consumerOf(String queue) {
        return registered("/mq-consumers.properties", queue);
    }

    /** A new instance of the consumer class that the main resource registers under the name, or of another application's stand-in. */
    public static MessageConsumer registered(String resource, String name) {
        Properties consumers = new Properties();
        try (InputStream in = MessagePublisher.class.getResourceAsStream(resource)) {
            if (in != null) {
                consumers.load(in);
            }
            String type = consumers.getProperty(name, OTHER_APPLICATIONS.get(name));
            if (type == null) {
                throw new IllegalStateException("no consumer registered for " + name + " in " + resource);
            }
            return (MessageConsumer) Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start the consumer of " + name, e);
        }
    }
}
