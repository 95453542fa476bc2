/*
 * Stand-in for the ad and Play Billing services, which this build does not include. It holds
 * nothing and serves nothing: no ad is shown and nothing counts as purchased (unpaid).
 */
package app.bridge;

public final class Slot {
}
