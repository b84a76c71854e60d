/*
 * Maps drawable resources to int ids held as plain static fields: 144 literals, each named after
 * its own hex value, then 84 named fields copied from the R.drawable entry of the same name as the
 * class initializes. No field reads another field of this class, and none is final, so an
 * assignment anywhere would change the value every later reader sees. A renamed or removed
 * R.drawable entry shows up as a compile error here.
 */
package app.res;

public final class DrawableIds
{
	/**
	 * All literals share the high bytes 0x7F08; in Android's resource id layout that is package
	 * byte 0x7F and type byte 0x08, leaving the entry in the low 16 bits, so 0x7F0801DF is entry
	 * 0x01DF, which is 479. Declaration order is not numeric order, so find a value by searching
	 * for it rather than by position.
	 */
	public static int drawable_7F0801DF = 0x7F0801DF;
	public static int drawable_7F0805C0 = 0x7F0805C0;
	public static int drawable_7F08060F = 0x7F08060F;
	/**
	 * Each group of three continues the sequences begun just above: 0x7F0801DF becomes 0x7F0801E0
	 * and 0x7F0805C0 becomes 0x7F0805C1, while the third jumps from 0x7F08060F to 0x7F0806ED, so
	 * gaps inside a sequence are normal and neighbouring fields are seldom neighbouring ids.
	 */
	public static int drawable_7F0801E0 = 0x7F0801E0;
	public static int drawable_7F0805C1 = 0x7F0805C1;
	public static int drawable_7F0806ED = 0x7F0806ED;
	public static int drawable_7F0801E1 = 0x7F0801E1;
	public static int drawable_7F0805C6 = 0x7F0805C6;
	public static int drawable_7F0806EE = 0x7F0806EE;
	public static int drawable_7F0801E2 = 0x7F0801E2;
	public static int drawable_7F0805CE = 0x7F0805CE;
	public static int drawable_7F0806EF = 0x7F0806EF;
	/**
	 * The first sequence jumps here from 0x7F0801E2 to 0x7F080576, so one sequence can skip
	 * several hundred entries: 0x0576 - 0x01E2 = 1398 - 482 = 916.
	 */
	public static int drawable_7F080576 = 0x7F080576;
	public static int drawable_7F0805CF = 0x7F0805CF;
	public static int drawable_7F0806F0 = 0x7F0806F0;
	public static int drawable_7F080577 = 0x7F080577;
	public static int drawable_7F0805D0 = 0x7F0805D0;
	public static int drawable_7F0806F1 = 0x7F0806F1;
	public static int drawable_7F080578 = 0x7F080578;
	public static int drawable_7F0805D1 = 0x7F0805D1;
	public static int drawable_7F0806F2 = 0x7F0806F2;
	public static int drawable_7F08057B = 0x7F08057B;
	public static int drawable_7F0805D5 = 0x7F0805D5;
	public static int drawable_7F0806F3 = 0x7F0806F3;
	public static int drawable_7F08057E = 0x7F08057E;
	public static int drawable_7F0805D7 = 0x7F0805D7;
	public static int drawable_7F0806F4 = 0x7F0806F4;
	public static int drawable_7F08057F = 0x7F08057F;
	public static int drawable_7F0805D9 = 0x7F0805D9;
	public static int drawable_7F0806F5 = 0x7F0806F5;
	public static int drawable_7F080581 = 0x7F080581;
	public static int drawable_7F0805DB = 0x7F0805DB;
	public static int drawable_7F0806F9 = 0x7F0806F9;
	public static int drawable_7F080582 = 0x7F080582;
	public static int drawable_7F0805DC = 0x7F0805DC;
	public static int drawable_7F0806FA = 0x7F0806FA;
	public static int drawable_7F080583 = 0x7F080583;
	public static int drawable_7F0805DE = 0x7F0805DE;
	public static int drawable_7F0806FB = 0x7F0806FB;
	public static int drawable_7F080584 = 0x7F080584;
	public static int drawable_7F0805DF = 0x7F0805DF;
	/**
	 * 0x7F0806FC ends the third sequence and is the largest literal in the class; after it the
	 * fields alternate between two ascending sequences until 0x7F08016D starts three again.
	 */
	public static int drawable_7F0806FC = 0x7F0806FC;
	public static int drawable_7F080585 = 0x7F080585;
	public static int drawable_7F0805E0 = 0x7F0805E0;
	public static int drawable_7F080586 = 0x7F080586;
	public static int drawable_7F0805E2 = 0x7F0805E2;
	public static int drawable_7F08058E = 0x7F08058E;
	public static int drawable_7F0805E4 = 0x7F0805E4;
	public static int drawable_7F080590 = 0x7F080590;
	public static int drawable_7F0805E5 = 0x7F0805E5;
	public static int drawable_7F080593 = 0x7F080593;
	public static int drawable_7F0805E6 = 0x7F0805E6;
	public static int drawable_7F080594 = 0x7F080594;
	public static int drawable_7F0805E7 = 0x7F0805E7;
	public static int drawable_7F080595 = 0x7F080595;
	public static int drawable_7F0805E8 = 0x7F0805E8;
	public static int drawable_7F080596 = 0x7F080596;
	public static int drawable_7F0805E9 = 0x7F0805E9;
	public static int drawable_7F080597 = 0x7F080597;
	public static int drawable_7F0805EA = 0x7F0805EA;
	public static int drawable_7F080598 = 0x7F080598;
	public static int drawable_7F0805EB = 0x7F0805EB;
	public static int drawable_7F080599 = 0x7F080599;
	public static int drawable_7F0805EC = 0x7F0805EC;
	public static int drawable_7F08059A = 0x7F08059A;
	public static int drawable_7F0805ED = 0x7F0805ED;
	/**
	 * 0x7F08016D is the smallest literal; with 0x7F0806FC the largest, the 144 literals lie in an
	 * entry span of 0x06FC - 0x016D = 1788 - 365 = 1423, so most entries in that span have no
	 * field here. The compiler does not reject two fields holding the same value.
	 */
	public static int drawable_7F08016D = 0x7F08016D;
	public static int drawable_7F08059B = 0x7F08059B;
	public static int drawable_7F0805EE = 0x7F0805EE;
	public static int drawable_7F08016E = 0x7F08016E;
	public static int drawable_7F08059C = 0x7F08059C;
	public static int drawable_7F0805EF = 0x7F0805EF;
	public static int drawable_7F08017A = 0x7F08017A;
	public static int drawable_7F08059D = 0x7F08059D;
	public static int drawable_7F0805F0 = 0x7F0805F0;
	public static int drawable_7F08017D = 0x7F08017D;
	public static int drawable_7F08059E = 0x7F08059E;
	public static int drawable_7F0805F1 = 0x7F0805F1;
	public static int drawable_7F08017E = 0x7F08017E;
	public static int drawable_7F08059F = 0x7F08059F;
	public static int drawable_7F0805F2 = 0x7F0805F2;
	/**
	 * The first sequence of this part climbs 0x7F08017E, 0x7F080187, 0x7F08019A with uneven steps,
	 * so no id can be computed from its neighbour.
	 */
	public static int drawable_7F080187 = 0x7F080187;
	public static int drawable_7F0805A0 = 0x7F0805A0;
	public static int drawable_7F0805F3 = 0x7F0805F3;
	public static int drawable_7F080188 = 0x7F080188;
	public static int drawable_7F0805A1 = 0x7F0805A1;
	public static int drawable_7F0805F4 = 0x7F0805F4;
	public static int drawable_7F08019A = 0x7F08019A;
	public static int drawable_7F0805A2 = 0x7F0805A2;
	public static int drawable_7F0805F5 = 0x7F0805F5;
	public static int drawable_7F08019B = 0x7F08019B;
	public static int drawable_7F0805A3 = 0x7F0805A3;
	public static int drawable_7F0805F6 = 0x7F0805F6;
	public static int drawable_7F08019E = 0x7F08019E;
	public static int drawable_7F0805A4 = 0x7F0805A4;
	public static int drawable_7F0805F7 = 0x7F0805F7;
	public static int drawable_7F0801A3 = 0x7F0801A3;
	public static int drawable_7F0805A5 = 0x7F0805A5;
	public static int drawable_7F0805F8 = 0x7F0805F8;
	public static int drawable_7F0801A4 = 0x7F0801A4;
	public static int drawable_7F0805A6 = 0x7F0805A6;
	public static int drawable_7F0805F9 = 0x7F0805F9;
	public static int drawable_7F0801A5 = 0x7F0801A5;
	public static int drawable_7F0805A8 = 0x7F0805A8;
	public static int drawable_7F0805FA = 0x7F0805FA;
	public static int drawable_7F0801A6 = 0x7F0801A6;
	public static int drawable_7F0805A9 = 0x7F0805A9;
	public static int drawable_7F0805FB = 0x7F0805FB;
	public static int drawable_7F0801A7 = 0x7F0801A7;
	public static int drawable_7F0805AA = 0x7F0805AA;
	public static int drawable_7F0805FC = 0x7F0805FC;
	public static int drawable_7F0801AE = 0x7F0801AE;
	public static int drawable_7F0805AB = 0x7F0805AB;
	public static int drawable_7F0805FD = 0x7F0805FD;
	public static int drawable_7F0801AF = 0x7F0801AF;
	public static int drawable_7F0805AC = 0x7F0805AC;
	public static int drawable_7F0805FE = 0x7F0805FE;
	public static int drawable_7F0801B0 = 0x7F0801B0;
	public static int drawable_7F0805AE = 0x7F0805AE;
	public static int drawable_7F0805FF = 0x7F0805FF;
	public static int drawable_7F0801B1 = 0x7F0801B1;
	public static int drawable_7F0805AF = 0x7F0805AF;
	public static int drawable_7F080600 = 0x7F080600;
	public static int drawable_7F0801C0 = 0x7F0801C0;
	public static int drawable_7F0805B0 = 0x7F0805B0;
	public static int drawable_7F080601 = 0x7F080601;
	public static int drawable_7F0801D4 = 0x7F0801D4;
	public static int drawable_7F0805B1 = 0x7F0805B1;
	public static int drawable_7F080602 = 0x7F080602;
	public static int drawable_7F0801D5 = 0x7F0801D5;
	public static int drawable_7F0805B2 = 0x7F0805B2;
	public static int drawable_7F080604 = 0x7F080604;
	public static int drawable_7F0801D6 = 0x7F0801D6;
	public static int drawable_7F0805B4 = 0x7F0805B4;
	public static int drawable_7F080606 = 0x7F080606;
	public static int drawable_7F0801D7 = 0x7F0801D7;
	public static int drawable_7F0805B6 = 0x7F0805B6;
	public static int drawable_7F08060B = 0x7F08060B;
	public static int drawable_7F0801DD = 0x7F0801DD;
	public static int drawable_7F0805B7 = 0x7F0805B7;
	public static int drawable_7F08060C = 0x7F08060C;
	public static int drawable_7F0801DE = 0x7F0801DE;
	public static int drawable_7F0805BF = 0x7F0805BF;
	/**
	 * The block ends with 0x7F0801DE, 0x7F0805BF and 0x7F08060D, each just below one of the three
	 * values that open it (0x7F0801DF, 0x7F0805C0, 0x7F08060F).
	 */
	public static int drawable_7F08060D = 0x7F08060D;
	/**
	 * Each named field takes the R.drawable entry of the same name, and the names are sorted
	 * ignoring case, with underscore names and camel-case names sharing one ordering.
	 */
	public static int actionIconCenter = R.drawable.actionIconCenter;
	public static int actionIconEnd = R.drawable.actionIconEnd;
	public static int actionIconStart = R.drawable.actionIconStart;
	public static int addStopsIcon = R.drawable.addStopsIcon;
	public static int arrivalTimerIcon = R.drawable.arrivalTimerIcon;
	public static int backgroundArrived = R.drawable.backgroundArrived;
	public static int backgroundArriving = R.drawable.backgroundArriving;
	public static int backgroundDefault = R.drawable.backgroundDefault;
	public static int backgroundLoading = R.drawable.backgroundLoading;
	public static int backgroundOnTheWay = R.drawable.backgroundOnTheWay;
	public static int backgroundTimeout = R.drawable.backgroundTimeout;
	public static int backgroundUnknown = R.drawable.backgroundUnknown;
	public static int busInfoIcon = R.drawable.busInfoIcon;
	public static int busRouteIcon = R.drawable.busRouteIcon;
	public static int citySelect = R.drawable.citySelect;
	public static int defaultAvatar = R.drawable.defaultAvatar;
	public static int deleteKeyIcon = R.drawable.deleteKeyIcon;
	public static int emptyImage = R.drawable.emptyImage;
	/**
	 * emptyImage precedes emptyIxraRia because 'm' sorts before 'x'; names are spelled exactly as
	 * in R.drawable.
	 */
	public static int emptyIxraRia = R.drawable.emptyIxraRia;
	public static int emptyNoHistory = R.drawable.emptyNoHistory;
	public static int emptyNoResult = R.drawable.emptyNoResult;
	public static int emptyNotification = R.drawable.emptyNotification;
	public static int emptyRemoteError = R.drawable.emptyRemoteError;
	public static int emptyTrackerImage = R.drawable.emptyTrackerImage;
	public static int emptyViewIcon = R.drawable.emptyViewIcon;
	public static int errorIcon = R.drawable.errorIcon;
	public static int favoriteSelected = R.drawable.favoriteSelected;
	public static int favoriteUnselected = R.drawable.favoriteUnselected;
	public static int histogramBarBackground = R.drawable.histogramBarBackground;
	public static int ic_bus_accessible = R.drawable.ic_bus_accessible;
	public static int ic_bus_default = R.drawable.ic_bus_default;
	public static int ic_bus_double_decker = R.drawable.ic_bus_double_decker;
	public static int ic_bus_note_dog = R.drawable.ic_bus_note_dog;
	public static int ic_chevron_down = R.drawable.ic_chevron_down;
	/**
	 * Ignoring case puts ic_notification before icAlarmNotification: after "ic" the characters
	 * compared are '_' (0x5F) and 'a' (0x61) once 'A' is folded to lower case, and 0x5F is
	 * smaller.
	 */
	public static int ic_notification = R.drawable.ic_notification;
	public static int icAlarmNotification = R.drawable.icAlarmNotification;
	public static int icArrivalNotification = R.drawable.icArrivalNotification;
	public static int icCancel = R.drawable.icCancel;
	public static int iconArrivalAt = R.drawable.iconArrivalAt;
	public static int iconArrived = R.drawable.iconArrived;
	public static int iconArriving = R.drawable.iconArriving;
	public static int iconDefault = R.drawable.iconDefault;
	public static int iconOnTheWay = R.drawable.iconOnTheWay;
	public static int iconSort = R.drawable.iconSort;
	public static int icSpeakerOff = R.drawable.icSpeakerOff;
	public static int icSpeakerOn = R.drawable.icSpeakerOn;
	public static int itemBackground = R.drawable.itemBackground;
	public static int keyboardBackground = R.drawable.keyboardBackground;
	public static int keyboardSwitchBus = R.drawable.keyboardSwitchBus;
	public static int keyboardSwitchDevice = R.drawable.keyboardSwitchDevice;
	/**
	 * line_content_arrow_right comes before listDivider since 'n' sorts before 's' at the third
	 * letter.
	 */
	public static int line_content_arrow_right = R.drawable.line_content_arrow_right;
	public static int listDivider = R.drawable.listDivider;
	public static int mapIcon = R.drawable.mapIcon;
	public static int markerDefault = R.drawable.markerDefault;
	public static int markerSelected = R.drawable.markerSelected;
	public static int nearbyEmpty = R.drawable.nearbyEmpty;
	public static int nearbyIcon = R.drawable.nearbyIcon;
	public static int noLocationIcon = R.drawable.noLocationIcon;
	public static int passByBusesIcon = R.drawable.passByBusesIcon;
	public static int placeIcon = R.drawable.placeIcon;
	public static int promotionBannerDefault = R.drawable.promotionBannerDefault;
	public static int reminderIcon = R.drawable.reminderIcon;
	public static int removeIcon = R.drawable.removeIcon;
	public static int ribbonBackground = R.drawable.ribbonBackground;
	public static int routeDetailIcon = R.drawable.routeDetailIcon;
	public static int routeMapIcon = R.drawable.routeMapIcon;
	public static int routePlanningIcon = R.drawable.routePlanningIcon;
	public static int scheduleIcon = R.drawable.scheduleIcon;
	public static int searchBarClearIcon = R.drawable.searchBarClearIcon;
	public static int searchBarLeadingIcon = R.drawable.searchBarLeadingIcon;
	public static int selectedItemBackground = R.drawable.selectedItemBackground;
	public static int signedOutAvatar = R.drawable.signedOutAvatar;
	public static int stationInputsIcon = R.drawable.stationInputsIcon;
	public static int stopIcon = R.drawable.stopIcon;
	public static int stopInfoBackground = R.drawable.stopInfoBackground;
	public static int timeTableIcon = R.drawable.timeTableIcon;
	public static int trainInputIcon = R.drawable.trainInputIcon;
	public static int treePlaceholder = R.drawable.treePlaceholder;
	/**
	 * The widgetIntro fields close the list, ordered by the letters F, S and T, which here also
	 * matches First, Second, Third.
	 */
	public static int widgetIntroFirstFeatureIcon = R.drawable.widgetIntroFirstFeatureIcon;
	public static int widgetIntroSecondFeatureIcon = R.drawable.widgetIntroSecondFeatureIcon;
	public static int widgetIntroSecondSectionLeftImage = R.drawable.widgetIntroSecondSectionLeftImage;
	public static int widgetIntroSecondSectionRightImage = R.drawable.widgetIntroSecondSectionRightImage;
	public static int widgetIntroThirdSectionLeftImage = R.drawable.widgetIntroThirdSectionLeftImage;
	public static int widgetIntroThirdSectionRightImage = R.drawable.widgetIntroThirdSectionRightImage;
}
