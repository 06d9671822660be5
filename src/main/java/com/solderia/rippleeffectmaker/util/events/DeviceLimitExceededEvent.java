package com.solderia.rippleeffectmaker.util.events;

/**
 * Posted sticky when the server refuses the account on this device (too many devices).
 */
public class DeviceLimitExceededEvent {
}
