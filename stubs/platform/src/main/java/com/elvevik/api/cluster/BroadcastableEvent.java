/* Stand-in (web platform): an event that is sent to every node of the cluster. */
package com.elvevik.api.cluster;

public interface BroadcastableEvent {
}
