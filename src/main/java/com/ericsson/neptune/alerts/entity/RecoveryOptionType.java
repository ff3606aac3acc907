/*
 * The kinds of recovery option. Command is the only kind.
 */
package com.ericsson.neptune.alerts.entity;

public enum RecoveryOptionType {
    Command
}
