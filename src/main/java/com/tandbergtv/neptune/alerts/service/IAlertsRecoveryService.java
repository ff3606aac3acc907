/*
 * Starts recovery options without waiting for them. Each Future yields a String when done, and
 * recoverAll may be interrupted.
 */
package com.tandbergtv.neptune.alerts.service;

import com.ericsson.neptune.alerts.entity.RecoveryOption;

import java.util.List;
import java.util.concurrent.Future;

public interface IAlertsRecoveryService {

    Future<String> recover(RecoveryOption recoveryOption);

    List<Future<String>> recoverAll(List<RecoveryOption> recoveryOptions) throws InterruptedException;
}
