/*
 * LookupService sends the call direction's name() to the backend as the "callType" parameter.
 */
package com.elnoren.features.numberLookup;

public class PhoneNumberLookupManager {

    public enum CallType {
        INCOMING,
        OUTGOING
    }
}
