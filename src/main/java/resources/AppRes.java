/*
 * Static string resource ids for the location precision upgrade prompt and its rationale buttons.
 */
package resources;

public final class AppRes {
    /**
     * Named cancel, but it points at the upgrade prompt's own cancel string.
     */
    public static int cancel = R.string.location_upgrade_cancel;
    public static int locationUpgradeDescription = R.string.location_upgrade_description;
    public static int locationUpgradeTitle = R.string.location_upgrade_title;
    public static int rationaleAccept = R.string.location_rationale_accept;
    public static int rationaleDecline = R.string.location_rationale_decline;
    public static int turnOnPrecise = R.string.location_upgrade_turn_on_precise;
}
