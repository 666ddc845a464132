/*
 * Runs the Hazelcast endpoints against real embedded members and checks delivery through queues
 * and topics, synchronous sends and how those sends fail. One member is started before all tests
 * and shared, and each test uses its own queue or topic names so that messages from different
 * tests don't mix. The last test starts two more members in a separate cluster. Every inbound
 * endpoint is prepared through started, and outbound endpoints are driven directly through
 * handleMessage.
 */
package com.pb.spectrum.common.springintegration.hazelcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.common.springintegration.hazelcast.example.HazelcastEndpointsExample;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.QueueChannel;
import org.springframework.integration.dispatcher.AggregateMessageDeliveryException;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.GenericMessage;

class HazelcastEndpointsTest {

    /**
     * Shared by every test except the two-member one; all members are shut down after the last
     * test.
     */
    private static HazelcastInstance hz;

    @BeforeAll
    static void startMember() {
        Config config = HazelcastEndpointsExample.loopbackConfig("back-end-test");
        // Only queues named bounded.* hold at most two items, so the full-queue test can fill one
        // with its third send.
        config.getQueueConfig("bounded.*").setMaxSize(2);
        hz = Hazelcast.newHazelcastInstance(config);
    }

    @AfterAll
    static void stopMembers() {
        Hazelcast.shutdownAll();
    }

    /**
     * Sets the output channel, then runs afterPropertiesSet and start, the order a Spring
     * container would use for these callbacks.
     */
    private static HazelcastInboundEndpoint started(HazelcastInboundEndpoint inbound, MessageChannel output) {
        inbound.setOutputChannel(output);
        inbound.afterPropertiesSet();
        inbound.start();
        return inbound;
    }

    /**
     * Returns the thrown MessagingException so that callers can walk its cause chain.
     */
    private static Throwable failureOf(HazelcastOutboundEndpoint outbound, String payload) {
        return assertThrows(MessagingException.class, () -> outbound.handleMessage(new GenericMessage<>(payload)));
    }

    @Test
    void queueForwardsEachMessageInOrderUntilStopped() {
        QueueChannel received = new QueueChannel();
        HazelcastInboundEndpoint inbound = started(new HazelcastQueueInboundEndpoint(hz, "orders"), received);
        // In these tests false selects a synchronous send that waits for a reply, and the third
        // argument bounds that wait in seconds, as the timing check in the failure test shows.
        HazelcastQueueOutboundEndpoint outbound = new HazelcastQueueOutboundEndpoint(hz, "orders", 1, true);
        // The header checks that headers travel along with the payload.
        outbound.handleMessage(MessageBuilder.withPayload("a").setHeader("customer", 7).build());
        outbound.handleMessage(new GenericMessage<>("b"));
        Message<?> first = received.receive(2000);
        assertEquals("a", first.getPayload());
        assertEquals(7, first.getHeaders().get("customer"));
        assertEquals("b", received.receive(2000).getPayload());
        // While the consumer is stopped, "c" stays in the queue, and it is delivered once the
        // consumer starts again.
        inbound.stop();
        outbound.handleMessage(new GenericMessage<>("c"));
        assertNull(received.receive(500));
        inbound.start();
        assertEquals("c", received.receive(2000).getPayload());
    }

    @Test
    void topicReachesEveryStartedInboundUntilItStops() {
        QueueChannel first = new QueueChannel();
        QueueChannel second = new QueueChannel();
        // Two listeners on one topic each get their own copy; stopping one leaves the other still
        // receiving.
        HazelcastInboundEndpoint stopped = started(new HazelcastTopicInboundEndpoint(hz, "news"), first);
        started(new HazelcastTopicInboundEndpoint(hz, "news"), second);
        HazelcastTopicOutboundEndpoint outbound = new HazelcastTopicOutboundEndpoint(hz, "news", 1, true);
        outbound.handleMessage(new GenericMessage<>("hello"));
        assertEquals("hello", first.receive(2000).getPayload());
        assertEquals("hello", second.receive(2000).getPayload());
        stopped.stop();
        outbound.handleMessage(new GenericMessage<>("again"));
        assertEquals("again", second.receive(2000).getPayload());
        assertNull(first.receive(200));
    }

    @Test
    void synchronousSendReturnsOnceTheMessageIsHandedOn() {
        QueueChannel received = new QueueChannel();
        started(new HazelcastQueueInboundEndpoint(hz, "jobs"), received);
        // receive(0) below doesn't wait, so the message must already be in the channel when this
        // synchronous send returns.
        new HazelcastQueueOutboundEndpoint(hz, "jobs", 2, false).handleMessage(new GenericMessage<>("job"));
        String replyChannel = (String) received.receive(0).getHeaders().get("Hazelcast.reply.channel");
        assertTrue(replyChannel.startsWith("HazelcastTopicInboundAdapter.reply."));
        // The generated reply topic no longer exists as a distributed object once the send has
        // returned.
        assertFalse(hz.getDistributedObjects().stream().anyMatch(o -> o.getName().equals(replyChannel)));

        started(new HazelcastTopicInboundEndpoint(hz, "calls"), received);
        HazelcastTopicOutboundEndpoint outbound = new HazelcastTopicOutboundEndpoint(hz, "calls", 2, false);
        // A reply channel name that is set explicitly reaches the consumer unchanged.
        outbound.setReplyChannelName("calls.replies");
        outbound.handleMessage(new GenericMessage<>("call"));
        assertEquals("calls.replies", received.receive(0).getHeaders().get("Hazelcast.reply.channel"));
    }

    @Test
    void synchronousSendFailsWithTheDownstreamCauseOrAfterItsTimeout() {
        DirectChannel failing = new DirectChannel();
        // A subscriber that throws makes the DirectChannel dispatch fail, and that failure is
        // carried back to the sender.
        failing.subscribe(message -> {
            throw new IllegalStateException("downstream broke");
        });
        started(new HazelcastTopicInboundEndpoint(hz, "failing"), failing);
        Throwable failure = failureOf(new HazelcastTopicOutboundEndpoint(hz, "failing", 2, false), "x");
        assertInstanceOf(AggregateMessageDeliveryException.class, failure.getCause().getCause());
        // The root of the sender's exception is the subscriber's own exception.
        assertEquals("downstream broke", NestedExceptionUtils.getRootCause(failure).getMessage());

        long start = System.nanoTime();
        // No inbound listens on "nobody", so the send waits out its one-second limit before
        // failing.
        failure = failureOf(new HazelcastTopicOutboundEndpoint(hz, "nobody", 1, false), "y");
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        // The exact text, including its trailing space, is the root cause's message on timeout.
        assertEquals("Timeout occurred waiting for response ", NestedExceptionUtils.getRootCause(failure).getMessage());
    }

    @Test
    void fullBoundedQueueIsClearedWithoutFailingTheSender() {
        // Nothing consumes bounded.audit, so the third send meets a queue already holding its
        // maximum of two.
        HazelcastQueueOutboundEndpoint outbound = new HazelcastQueueOutboundEndpoint(hz, "bounded.audit", 1, true);
        for (String payload : new String[] {"1", "2", "3"}) {
            outbound.handleMessage(new GenericMessage<>(payload));
        }
        // The sender doesn't throw, and afterwards the queue is empty.
        assertTrue(hz.getQueue("bounded.audit").isEmpty());
    }

    @Test
    void synchronousSendWaitsForEachTopicMemberButOneQueueConsumer() {
        // Both members join the same separate cluster, so this test doesn't touch the shared
        // member's queues.
        HazelcastInstance one = Hazelcast.newHazelcastInstance(HazelcastEndpointsExample.loopbackConfig("back-end-pair"));
        HazelcastInstance two = Hazelcast.newHazelcastInstance(HazelcastEndpointsExample.loopbackConfig("back-end-pair"));
        QueueChannel received = new QueueChannel();
        started(new HazelcastTopicInboundEndpoint(one, "cluster"), received);
        // Two members are up but only one listens, so the synchronous send fails even though that
        // listener still gets the message.
        failureOf(new HazelcastTopicOutboundEndpoint(one, "cluster", 1, false), "one listens");
        started(new HazelcastTopicInboundEndpoint(two, "cluster"), received);
        // partitions may still be migrating to the new member: give its reply time
        new HazelcastTopicOutboundEndpoint(one, "cluster", 5, false).handleMessage(new GenericMessage<>("both listen"));
        // Three messages: "one listens" once, and "both listen" from each of the two listeners.
        assertEquals(3, received.getQueueSize());
        started(new HazelcastQueueInboundEndpoint(two, "cluster"), received);
        // A queue message is taken by a single consumer, so one consumer on the other member is
        // enough for the send to succeed.
        new HazelcastQueueOutboundEndpoint(one, "cluster", 5, false).handleMessage(new GenericMessage<>("one consumes"));
    }
}
