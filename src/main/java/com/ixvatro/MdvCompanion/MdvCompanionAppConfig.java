package com.ixvatro.MdvCompanion;

import java.util.HashMap;

/**
 * This flavor's configuration. Every server the app talks to (journey planner, map tiles, community
 * reports, push profiles, remote config, ticketing) is reached under the one base URL SERVER_URL.
 */
public class MdvCompanionAppConfig extends CompanionAppConfig {

	/**
	 * Base URL of all servers; it points at the local server on this machine, whose port the
	 * system property standin.port can change.
	 */
	public static String SERVER_URL = "http://127.0.0.1:" + Integer.getInteger("standin.port", 8088);

	public MdvCompanionAppConfig() {
		super();
		EfaConfig efa = EfaConfigs.get("Efa1");
		efa.BaseUrl = SERVER_URL + "/";
		efa.MDVPushNotification_BaseUrl = SERVER_URL;
		efa.EFAProfile_BaseUrl = SERVER_URL + "/";

		// A tile config is needed for the map bar (Companion3SidebarActivity.initMap).
		Map_Layer1_BaseUrl = SERVER_URL + "/tiles/";
		Map_Layer1_ConfigFile = SERVER_URL + "/map/config.xml";
		// offline map: one ZIP of tiles a zoom level (TileManager.downloadMapTiles)
		Map_Offline_BaseUrl = SERVER_URL + "/tiles/offline/";

		MobileCommunity_Disruptions_BaseUrl = SERVER_URL;
		MobileCommunity_Departures_BaseUrl = SERVER_URL;
		MobileCommunity_Disruptions_AllowedValues = "EARLY;SLIGHTLY_DELAYED;HEAVILY_DELAYED;CANCELED";
		CompanionNotification_Profile_BaseUrl = SERVER_URL + "/Push/";
		CompanionNotification_Profile_Channel = "MdvCompanion";
		CompanionNotification_FCM_Sender_Id = "MdvCompanion";
		Custom_PushNotification_Enabled = true;
		RemoteConfig = SERVER_URL + "/config/remote";
		MessageOfTheDayUrl.put("de", SERVER_URL + "/config/motd_de.html");
		MessageOfTheDayUrl.put("en", SERVER_URL + "/config/motd_en.html");

		Ticketing_Backends = new String[] { "HandyTicketDELib" };
		HandyTicketDEBaseURL = SERVER_URL + "/htd/";
		MobileTicketingServiceBaseUrl = SERVER_URL + "/ticketing/availableTickets?format=xml";
		// the regions (KVP) of the HTD dataportal; their names are the translations HandyTicketDE.TN.<key>
		HandyTicketDETrafficNetworkConfigs = new HashMap<String, HandyTicketDETrafficNetworkConfig>();
		HandyTicketDETrafficNetworkConfigs.put("nord", new HandyTicketDETrafficNetworkConfig("Verbund Nord", "42", 0, null, null));
		HandyTicketDETrafficNetworkConfigs.put("sued", new HandyTicketDETrafficNetworkConfig("Verbund Sued", "43", 0, null, null));
		// the journey planner's single tickets are named "Einzelfahrt ..."
		Ticket_SingleTicketIdentifier = "Einzelfahrt";

		Sidebar_UseTilesView = true;
		LineStopSequence_Enabled = true;
		TripCalculation_OfflineTripsEnabled = true;
		// trip results as a list or as bars (TripFragment's tabs)
		TripOverview_ViewModes = new String[] { "LIST", "BAR_VERTICAL" };
		Offline_Datadir = "offline/";
		AugmentedReality_Enabled = true;
		AugmentedReality_POICategoryDrawClasses = new String[] {};
		Actionbar_EnableTitle = true;
		HERMES_Support_Enabled = true;
		HERMES_LogUploadUrl = SERVER_URL + "/hermes/logs";
		SocialMedia_Twitter_ShareId = "@MdvCompanion";
		SocialMedia_FacebookPage_ID = "MdvCompanion";
	}
}
