/*
 * The three severities an alert can have, declared in the order Error, Warning, Informational.
 */
package com.ericsson.neptune.alerts.entity;

public enum SeverityType {
    Error, Warning, Informational
}
