/*
 * Contract for registering and unregistering event subscriptions from event and adapter property
 * sets, returning an EventRegUnregStatusType; implementations must be serializable.
 */
package oracle.cloud.connectivity.services;

import java.io.Serializable;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudApplicationAdapterException;

public interface EventSubscriptionManager extends Serializable {

		public EventRegUnregStatusType registerSubscription(java.util.Properties eventProperties, java.util.Properties adapterProperties) throws CloudApplicationAdapterException; 

		public EventRegUnregStatusType unregisterSubscription(java.util.Properties eventProperties, java.util.Properties adapterProperties) throws CloudApplicationAdapterException;


}
