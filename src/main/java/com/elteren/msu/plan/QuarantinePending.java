/*
 * Mutable quarantine record whose strings default to empty and whose acknowledgement defaults to
 * false.
 */
package com.elteren.msu.plan;

public final class QuarantinePending {
    public String writtenAt = "";
    public String quarantineDir = "";
    public String reason = "";
    public boolean acknowledged = false;
    public String acknowledgedAt = "";
}
