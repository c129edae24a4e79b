// Stand-in for the host platform's message acknowledger.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
