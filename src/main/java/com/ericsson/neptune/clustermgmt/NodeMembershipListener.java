/*
 * Receives Hazelcast cluster membership events and writes one info log line for each member that
 * joins or leaves, using the member's string form. It keeps no state and changes nothing in the
 * cluster.
 */
package com.ericsson.neptune.clustermgmt;

import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import org.apache.log4j.Logger;

/**
 * Logs the members that join or leave the cluster.
 */
public class NodeMembershipListener implements MembershipListener {

    private static final Logger log = Logger.getLogger(NodeMembershipListener.class);

    public void memberAdded(MembershipEvent event) {
        log.info("Cluster member joined: " + event.getMember());
    }

    public void memberRemoved(MembershipEvent event) {
        log.info("Cluster member left: " + event.getMember());
    }
}
