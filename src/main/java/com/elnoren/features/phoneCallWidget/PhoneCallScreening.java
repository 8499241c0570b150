/*
 * Screens each call that the telecom framework passes to onScreenCall. onScreenCall turns the call
 * handle into a formatted number, closes open app screens and works out the call's direction and
 * blocklist status, then hands record work to a background thread. processCall loads the call
 * record, stamps its state and time, and branches to the inbound or outbound handler, and each
 * handler fills in and saves the record. Every answer to the framework goes through
 * respondToCallWith. A blocked inbound call is rejected at once; an unblocked inbound call is
 * allowed later from the main looper, and outbound calls get no answer here.
 */
package com.elnoren.features.phoneCallWidget;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.Connection;
import android.telephony.TelephonyManager;

import notification.CallNotifier;

import com.elnoren.features.main.MainActivity;
import com.elnoren.features.numberLookup.PhoneNumberLookupManager;
import com.elnoren.features.phoneEventHistory.CallHistoryManager;
import com.elnoren.features.phoneEventHistory.PhoneEventHistoryStore;
import com.elnoren.features.postCallStatistics.LastPhoneCallActivity;

import lookup.CallResponseFactory;
import lookup.LookupService;

import callrecord.CallRecord;
import callrecord.CallRecordStore;

import java.util.UUID;

import blocking.NumberBlocklist;

import statistics.StatisticsTracker;

import phonenumber.NumberFormatter;

public class PhoneCallScreening extends CallScreeningService {

    /**
     * Direction codes written into CallRecord.setCallType and compared throughout; onScreenCall
     * picks one per call.
     */
    private static final int TYPE_INBOUND = 1;
    private static final int TYPE_OUTBOUND = 2;

    /**
     * Each finish call has its own try block, so a failure closing one screen does not stop the
     * others from closing or skip the history notification.
     */
    private void closeScreens() {
        // Close any open app screens before the call is handled.
        if (LastPhoneCallActivity.isActive()) {
            try {
                LastPhoneCallActivity.getInstance().finish();
            }  catch (Exception ignored) { }
        }
        if (MainActivity.isActive()) {
            try {
                MainActivity.getInstance().finish();
            }  catch (Exception ignored) { }
        }
        if (PhoneEventHistoryStore.isActive()) {
            try {
                PhoneEventHistoryStore.getInstance().finish();
            }  catch (Exception ignored) { }
        }
        // Runs on every screened call, even when no screen was open.
        CallHistoryManager.getInstance().onNewCall();
    }

    /**
     * Runs on the processCall thread. For a blocked call the reject answer has already been sent
     * by onScreenCall, so the blocked branch only records and notifies and must not answer again.
     */
    private void handleIncomingCall(CallRecord callRecord, String phoneNumber, Call.Details details, boolean blocked) {
        // Record inbound metadata before allowing the call to proceed.
        callRecord.setPhoneNumber(phoneNumber);
        // Connected time stays 0 for inbound calls, while handleOutgoingCall stamps it
        // immediately.
        callRecord.setTimestamp(System.currentTimeMillis());
        callRecord.setConnectedTime(0L);
        callRecord.setCallType(TYPE_INBOUND);
        callRecord.setProcessed(false);

        // Persist inbound call state.
        CallRecordStore.getInstance().save(callRecord);

        // Calls without a visible number are counted separately.
        if (phoneNumber != null && phoneNumber.equals("")) {
            // An empty number is what onScreenCall leaves when the call has no handle.
            new Thread(StatisticsTracker.getInstance()::trackHiddenNumberCall).start();
        }

        // Blocked branch: mark record as blocked and show blocked-call notification.
        if (blocked) {
            callRecord.setBlockedNumber(phoneNumber);
            CallRecordStore.getInstance().save(callRecord);
            new Thread(StatisticsTracker.getInstance()::trackBlockedCall).start();
            CallNotifier.getInstance().showBlockedCallNotification(getApplicationContext(), phoneNumber, callRecord.getId());
            return;
        }

        // Marks the lookup as requested and clears any blocked number, then saves again. When
        // lookup is disabled the call is allowed through the main looper right away. When lookup
        // is enabled the allow answer waits for the LookupService callback.
        callRecord.setLookupRequested(true);
        callRecord.setBlockedNumber(null);
        CallRecordStore.getInstance().save(callRecord);

        // Non-blocked branch: request number lookup, then allow call.
        if (!CallRecordStore.getInstance().isIncomingLookupEnabled(getApplicationContext())) {
            // Number lookup is disabled: post to main loop, then allow.
            new Handler(Looper.getMainLooper()).post(() -> allowCallAfterLookup(details));
        } else {
            // Lookup enabled: allow call once the lookup flow calls back.
            LookupService.startLookup(getApplicationContext(), UUID.randomUUID().toString(), phoneNumber, PhoneNumberLookupManager.CallType.INCOMING, () -> postAllowCallNow(details));
        }
    }

    /**
     * Outbound calls are only recorded; no screening answer is sent for them anywhere in this
     * class.
     */
    private void handleOutgoingCall(CallRecord callRecord, String phoneNumber) {
        // Record outbound metadata.
        callRecord.setPhoneNumber(phoneNumber);
        callRecord.setBlockedNumber(null);
        // Timestamp and connected time both come from separate clock reads, so they can differ by
        // a few milliseconds.
        callRecord.setTimestamp( System.currentTimeMillis());
        callRecord.setConnectedTime( System.currentTimeMillis());
        callRecord.setCallType(TYPE_OUTBOUND);
        callRecord.setLookupRequested(false);
        callRecord.setProcessed(false);
        CallRecordStore.getInstance().save(callRecord);

        // Request outbound number lookup when enabled.
        if (CallRecordStore.getInstance().isOutgoingLookupEnabled(getApplicationContext())) {
            // Passes a null callback because no answer to the framework waits on an outbound
            // lookup.
            LookupService.startLookup(getApplicationContext(), UUID.randomUUID().toString(), phoneNumber, PhoneNumberLookupManager.CallType.OUTGOING, null);
        }
    }

    /**
     * Answers with blockCall false, which neither rejects nor disallows the call.
     */
    private void allowCallNow(Call.Details details) {
        respondToCallWith(details, false);
    }

    /**
     * Used as the lookup completion callback; it hops to the main looper before answering instead
     * of answering on the callback's own thread.
     */
    private void postAllowCallNow(Call.Details details) {
        new Handler(Looper.getMainLooper()).post(() -> allowCallNow(details));
    }

    private void allowCallAfterLookup(Call.Details details) {
        respondToCallWith(details, false);
    }

    // No call record could be obtained: allow the call.
    private void allowUnknownCall(Call.Details details) {
        respondToCallWith(details, false);
    }


    // Processing failed: allow the call.
    private void allowCallOnFailure(Call.Details details) {
        respondToCallWith(details, false);
    }

    /**
     * Runs on the thread started by onScreenCall. If no record comes back, only an unblocked
     * inbound call is answered; a blocked call was already rejected, and an outbound call needs no
     * answer.
     */
    private void processCall(String strNumber, int callType, Call.Details details, boolean blocked) {
        try {
            CallRecord callRecord = CallRecordStore.getInstance().getRecord(strNumber, true);
            if (callRecord == null) {
                if (callType == TYPE_INBOUND && !blocked) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        allowUnknownCall(details);
                    });
                }
                return;
            }

            // Outbound calls are stored as off-hook and inbound calls as ringing. The record is
            // saved here and saved again by the handler it is passed to.
            String state = callType == TYPE_OUTBOUND ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_RINGING;
            callRecord.setState(state);
            callRecord.setTimestamp( System.currentTimeMillis());
            callRecord.setProcessed(false);
            CallRecordStore.getInstance().save(callRecord);

            if (callType == TYPE_OUTBOUND) {
                handleOutgoingCall(callRecord, strNumber);
            } else {
                handleIncomingCall(callRecord, strNumber, details, blocked);
            }
        }
        catch(Exception ex) {
            // Unblocked inbound calls are still allowed when processing fails.
            if (callType == TYPE_INBOUND && !blocked) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    allowCallOnFailure(details);
                });
            }
        }
    }

    /**
     * blockCall true sets both reject and disallow, and false clears both. The call log is never
     * skipped either way.
     */
    private void respondToCallWith(Call.Details details, boolean blockCall) {
        // Decides whether the call is rejected; the call log entry is always kept.
        CallScreeningService.CallResponse.Builder builder = CallResponseFactory.newBuilder();
        builder.setSkipCallLog(false)
                .setRejectCall(blockCall)
                .setDisallowCall(blockCall);
        respondToCall(details, builder.build());
    }

    @Override
    public void onScreenCall(Call.Details details)
    {
        // Example: a handle string of "tel:%2B15551234" decodes to "tel:+15551234", and removing
        // "tel:" leaves "+15551234" for NumberFormatter. A handle without "tel:", or one that
        // throws, returns with no answer sent and no record written.
        Uri handle = details.getHandle();
        // Stays empty when the handle is null, and that empty value flows on as a hidden number.
        String strNumber = "";
        if (handle != null) {
            try {
                strNumber = Uri.decode(handle.toString());
                if(!strNumber.contains("tel:"))
                    return;
                strNumber = NumberFormatter.format(getApplicationContext(), strNumber.replace("tel:", ""));
            } catch (Exception ex) {
                return;
            }
        }
        final String phoneNumber = strNumber;
        // Reached only with a usable number, so calls dropped above leave screens open and are not
        // counted.
        closeScreens();
        new Thread(StatisticsTracker.getInstance()::trackCallScreened).start();
        // Call direction is only read from API level Q onward; on older versions every call is
        // treated as inbound.
        final int callType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && details.getCallDirection() == Call.Details.DIRECTION_OUTGOING)
                ? TYPE_OUTBOUND : TYPE_INBOUND;


        // Block before any record is written.

        boolean blocked = (  callType == TYPE_INBOUND && NumberBlocklist.getInstance().isBlocked(phoneNumber));

        // The reject goes out on this thread before any record exists. processCall still records
        // the call, but its allow paths all check !blocked, so no second answer follows.
        if(blocked) {
            respondToCallWith(details, true);
        }

        // Caller number verification is only read for inbound calls.
        String verificationStatus = null;
        // The status stays null for outbound calls and below API level R, and that null is still
        // passed to trackVerificationStatus.
        if (callType == TYPE_INBOUND && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            switch (details.getCallerNumberVerificationStatus()) {
                case Connection.VERIFICATION_STATUS_PASSED: verificationStatus = "passed"; break;
                case Connection.VERIFICATION_STATUS_FAILED: verificationStatus = "failed"; break;
                default: verificationStatus = "not_verified"; break;
            }
        }
        final String status = verificationStatus;
        new Thread(() -> {
            StatisticsTracker.getInstance().trackVerificationStatus(status);
        }).start();

        // Record lookups and saves run off the screening thread; the direction and blocked flag
        // are captured here as final values.
        new Thread(() -> {
            processCall(phoneNumber, callType, details, blocked);
        }).start();

    }
}
