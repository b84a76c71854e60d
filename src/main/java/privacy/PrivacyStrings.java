/*
 * Maps the labels of the privacy links and notices to their string resource ids through static
 * fields, which callers read as plain ints.
 */
package privacy;

public final class PrivacyStrings {
    /**
     * Points at the same string as caNoticeLabel, so both labels always show identical text.
     */
    public static int attCaNoticeLabel = R.string.ca_privacy_notice;
    public static int attChoicesLabel = R.string.your_privacy_choices;
    public static int attLinksLabel = R.string.privacy_att_links_label;
    public static int attOptOutLabel = R.string.privacy_att_opt_out_label;
    public static int attPolicyLabel = R.string.privacy_att_policy_label;
    public static int caNoticeLabel = R.string.ca_privacy_notice;
    public static int optOutLabel = R.string.privacy_opt_out_label;
    public static int policyLabel = R.string.privacy_policy_label;
    public static int privacyChoicesLabel = R.string.privacy_choices_label;
    public static int privacy_dashboard_namespace = R.string.privacy_dashboard_namespace;
}
