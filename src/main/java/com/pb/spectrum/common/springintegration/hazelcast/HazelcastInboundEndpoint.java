/*
 * Base for endpoints that take messages from a Hazelcast structure and pass them into Spring
 * Integration through forwardMessage. A message whose headers carry "Hazelcast.reply.channel" is
 * treated as synchronous. It is sent on, and then a reply naming this member, plus any throwable
 * raised while sending, is added to the Hazelcast queue named by that header. The outbound
 * endpoint's waiters poll that queue. A message without the header is simply sent, and any error
 * goes back to the caller.
 */
package com.pb.spectrum.common.springintegration.hazelcast;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.messaging.Message;

public abstract class HazelcastInboundEndpoint  extends MessageProducerSupport implements HazelcastAdapter {

    private static Log log = LogFactory.getLog(HazelcastInboundEndpoint.class);
    private HazelcastInstance hz;

    public HazelcastInboundEndpoint(HazelcastInstance hz) {
        super();
        this.hz = hz;
    }

    protected HazelcastInstance getHazelcastInstance() {
        return hz;
    }

    @Override
    protected void doStop() {
        super.doStop();
    }
    void forwardMessage(Message<?> message) {
        //the java libraries are a bit funky on the local member and may throw an UnsupportedOpException
        //at least in some cases. So handle that case
        boolean requiresReply = message.getHeaders().get("Hazelcast.reply.channel") != null;
        if (requiresReply) {
            if (log.isDebugEnabled()) {
                log.debug("Handling synch message: " + message);
            }
            Member clusterMember = null;
            try {
                clusterMember = hz.getCluster().getLocalMember();
            } catch(UnsupportedOperationException e) {
                // Falls back to the first member in the cluster's member set, so the reply may
                // name a member other than the one that handled the message.
                clusterMember = hz.getCluster().getMembers().iterator().next();
            }
            HazelcastAdapterReplyMessage reply = new HazelcastAdapterReplyMessage(clusterMember);
            try {
                sendMessage(message);
            } catch (Throwable t) {
                if (log.isDebugEnabled()) {
                    log.debug("Caught exception.  Adding to reply.", t);
                }
                reply.setThrowable(t);
            } finally {
                if (log.isDebugEnabled()) {
                    log.debug("Sending reply: " + reply);
                }
                // Runs in finally, so a reply is queued on success and on failure alike. Without
                // it the sender's waiter would wait out its full timeout.
                hz.getQueue((String)message.getHeaders()
                        .get("Hazelcast.reply.channel")).add(reply);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Handling asynch message: " + message);
            }
            sendMessage(message);
        }
    }

}
