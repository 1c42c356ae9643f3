package com.ixvatro.common.util;

import android.graphics.Color;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.filter.MapFilter;
import com.ixvatro.common.map.layer.customizer.VehicleLocationLayerCustomizer;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.common.ui.CustomLineIconInformation;
import com.ixvatro.common.ui.views.tripevent.TripDetailCustomizer;
import com.ixvatro.common.ui.views.tripevent.TripEventTimeView;
import com.ixvatro.common.util.config.RemoteConfigRequest;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.MotFilter;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureHeaderViewCustomiser;
import com.ixvatro.efa.ui.views.departure.DepartureViewCustomizer;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;
import com.ixvatro.efa.ui.views.trip.TripCustomizer;
import com.ixvatro.efa.ui.views.trip.TripEventViewCustomizer;
import com.ixvatro.efa.ui.views.trip.TripViewCustomizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the per apk configuration parameters.
 */
public class AppConfig implements IHttpListener, Serializable {

	/**
	 * Stores the instance handled by the class
	 */
	private static AppConfig INSTANCE = null;

	/**
	 * Returns a AppConfig instance.
	 * @return The singleton of this class.
	 */
	public static AppConfig getInstance() {

		// Every accessor depends on init having run first; there is no lazy default, so a read
		// before init fails fast here.
		if (INSTANCE == null) {

			throw new IllegalStateException("No configuration has been set!");
		}

		return INSTANCE;
	}

	/**
	 * Initializes and verifies the configuration.
	 * @param config the configuration
	 */
	public static void init(AppConfig config) {

		// The instance must be stored before anything else, because every following step reads it
		// back through getInstance.
		INSTANCE = config;

		// The active key must exist in EfaConfigs, because each lookup below dereferences the
		// result without a check. The protected constructor registers "Efa1", so that key always
		// resolves unless it is removed.
		String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();

		// The pattern and separator are copied only when set, so Odv keeps its own defaults (or a
		// value from an earlier init) when the config leaves them null.
		if (getInstance().Odv_FullNamePattern != null) {

			Odv.FULL_NAME_PATTERN = getInstance().Odv_FullNamePattern;
		}
		if (getInstance().Odv_FullNameSeparator != null) {

			Odv.FULL_NAME_SEPARATOR = getInstance().Odv_FullNameSeparator;
		}

		// The map type, unlike the Odv name fields, is always overwritten, so a null Map_Name
		// reaches both Route and Odv.
		Route.DEFAULT_MAP_TYPE = getInstance().Map_Name;
		Odv.DEFAULT_MAP_TYPE = getInstance().Map_Name;
		Odv.IGNORE_STATELESS_ID = getInstance().Odv_DontUseStatelessID;

		// The name must match an android.util.Xml.Encoding name ("ISO-8859-1", "UTF-8", ...).
		String encoding = getInstance().EfaConfigs.get(activeEfaKey).XMLEncoding;

		// Any lookup failure, including a null or unknown name, falls back to ISO-8859-1, so
		// XML_ENCODING is never left unset by this step.
		try {

			HttpRequest.XML_ENCODING = android.util.Xml.findEncodingByName(encoding);

		} catch (Exception e) {

			HttpRequest.XML_ENCODING = android.util.Xml.Encoding.ISO_8859_1;
		}

		// The URL charset is replaced only when one is given; with a null value HttpRequest keeps
		// whatever charset it already had.
		encoding = getInstance().EfaConfigs.get(activeEfaKey).URLEncoding;

		if (encoding != null) {

			HttpRequest.URL_CHARSET_NAME = encoding;
		}

		// The base URL is always replaced, even with null, and a null replaces any earlier value.
		HttpRequest.BASE_URL = getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;

		// The credentials are stored only when authentication is required and both parts are
		// present. Otherwise nothing is written, so values saved by an earlier init stay in place.
		if (getInstance().EfaConfigs.get(activeEfaKey).requiresBasicHTTPAuthentication) {

			String username = getInstance().EfaConfigs.get(activeEfaKey).username;
			String password = getInstance().EfaConfigs.get(activeEfaKey).password;

			if (username != null && password != null) {

				GlobalDataManager.getInstance().saveGlobalValue(
						"BasicHTTPAuthenticationUsername", username);

				GlobalDataManager.getInstance().saveGlobalValue(
						"BasicHTTPAuthenticationPassword", password);
			}
		}
	}

	/**
	 * Resets the current configuration with the currently set configuration.
	 */
	public static void reload() {

		// Re-runs init on the same object, so changes made to its fields after the first init,
		// such as merged remote EFA configs or a different active profile key, are pushed again
		// into the static fields of Odv, Route and HttpRequest.
		AppConfig.init(getInstance());
	}

	/**
	 * Holds images specified for custom line types to replace those loaded via
	 * mot or mottype.
	 */
	public ArrayList<CustomLineIconInformation> CustomLineIcons = new ArrayList<CustomLineIconInformation>();

	public List<Integer> AddInfoFilter_MotFilters = new ArrayList<Integer>();
	public String KombiTicketPartnerRequest_BaseUrl;
	public boolean CyclePlanner_MultipleShareProviders = false;
	public boolean AugmentedReality_Enabled = false;
	public String AugmentedReality_CoordRequestAdditionalParameters = null;
	public String[] AugmentedReality_POICategoryDrawClasses = null;
	public String[] AugmentedReality_POICategoryLabel = new String[] {};
	/**
	 * These are stop radii. They are in meters if they follow App_UnitOfLength.
	 */
	public int[] AugmentedReality_StopRadiusArray = { 500, 1000, 2000, 2500 };
	public HashMap<String, String[]> AdditionalScreens = null;
	public String App_UnitOfLength = "m";
	public boolean AddInfoRequest_ForceUsingCodeAsMOT = false;
	public boolean AddInfoRequest_UseCurrentDatePublicatedFilter = true;
	public boolean AddInfoRequest_UseCurrentDateValidFilter = false;
	public boolean AddInfoRequest_UseSeparateValidIntervalFilter = false;
	public boolean Actionbar_SupportBackToRoutingPanelButton = true;
	public boolean Actionbar_SupportMapButtonOnRoutingPanel = false;
	public boolean Actionbar_EnableTitle = false;
	public boolean Actionbar_SupportsElevationProfile = false;
	public boolean Actionbar_ShowAdditionalScreenTitle = true;

	/**
	 * hostname of the vehicle monitor server (AVM)
	 */
	public String AVM_Hostname = null;
	/**
	 * the interval in milliseconds used to poll the location updates from the server.
	 */
	public int AVM_LocationUpdateInterval = -1;
	public int AVM_Port = -1;

	public boolean AutoCompleteTextView_ClearButton_Visible_OnFocus = false;
	public String BannerRequest_BaseUrl = null;

	public ArrayList<ArrayList<Integer>> CombineMots = null;

	public String CoordRequest_ResponseHandler = "com.ixvatro.efa.http.coord.CoordResponseHandler";

	public boolean Speedometer_Enabled = true;

	public boolean ConfirmExitDialog = true;

	public boolean CustomDialog_ShowTitleIcons = false;

	public int[] CyclePath_PersistentZoomLevels = null;

	public String CyclePaths_BaseUrl = null;

	public String CyclePaths_ChangelogUrl = null;

	public String CyclePaths_ElevationProfileImagesBaseUrl = null;

	public String CyclePaths_ElevationProfileYAxisURL = null;

	public String CyclePaths_ImagesBaseUrl = null;

	public String CyclePaths_ThumbnailsBaseUrl = null;

	public boolean CyclePaths_TreatZeroUpwardsMetersAsMaxElevation = false;

	public boolean CyclePathsActivity_HasDetailsPage = true;

	/**
	 * This is an extension hook that subclasses override; the base version leaves changedSettings
	 * untouched.
	 */
	public void updateChangedSettingsForCustomMOTOptions(Map<String, Object> moreOptions,
			HashMap<String, String> changedSettings) {

		// to be overridden
	}

	public LineIdentifierCreator Line_IdentifierCreator;

	/**
	 * Responsible for creating line identifiers that are unique within the line name which might
	 * be required when the line shown in the UI is differs than the line's short name.
	 */
	public abstract class LineIdentifierCreator {

		/**
		 * Creates an unique Line identifier for a given Line.
		 * @param line the line
		 * @return the line identifier which has to be unique within a line name
		 */
		public abstract String createIdentifier(Line line);
	}

	/**
	 * This is the base implementation of a hook. It contributes no text for custom MOT options.
	 */
	public String textForChangedCustomMOTOptions(HashMap<String, String> changedSettings) {

		return "";
	}

	public int Settings_DefaultMaxWalkTime = 10;
	public String Settings_DefaultRouteType = "LEASTTIME";
	public boolean SavedRoutes_NoDescription = false;

	public boolean DateTime_AlwaysShowHours = false;
	public boolean DateTime_AddLeadingZeroesToMinute = true;

	public boolean DepartureRequest_ForceUsingTypeAsMOT = false;
	public boolean DepartureRequest_UseTwoStepDepartures = true;
	public List<String> DepartureRequest_IgnoreTwoStepDeparturesForTypes = new ArrayList<String>();
	public boolean Departures_AlwaysShowDeparturePointOnMap = true;
	public String Departures_DisplayType = "Standard";
	public boolean Departures_ForceSortingAfterRealTime = false;
	public boolean Departures_UseWordWrap = true;
	public boolean Departures_HideRelativeTimes = false;
	public boolean Departures_HowDoIGetThere_UseCoords = false;
	public boolean Departures_RemoveDeparturesWithNegativeTimes = false;
	public String[] Departures_ShowNotesForMots = null;
	public boolean Departures_ShowPlatform = false;
	public boolean Departures_ShowDistanceOnHeader = true;
	public boolean Departures_ShowDepartureRouteOnMap = true;
	public boolean Departures_RoundUpRelativeTime = false;
	public boolean Departures_SuppressDepArrChoice = false;

	public boolean Departures_Always_Show_MoreInformation_Option = false;
	public boolean Departures_Detail_ShowContextMenuOnDetail = true;
	public DepartureHeaderViewCustomiser DepartureHeaderView_Customizer = null;
	public boolean DepartureHeaderView_ShowDirectionArrow = true;
	public DepartureViewCustomizer DepartureView_Customizer = null;
	public int[] Departures_SuppressDirectionForMots = null;

	public String Disruptions_ExternalURL = null;
	public boolean Disruptions_HideNotificationIcon = false;
	public boolean Disruptions_ShowReferenceLinks = false;
	public boolean Disruptions_Fragment_ShowLongLineName = false;

	public ArrayList<MotFilter> Disruptions_MotFilter = new ArrayList<MotFilter>();

	public int DriveSpeed_DefaultSelectedIndex = 1;

	/**
	 * The constructor always adds an "Efa1" entry; init and every request read the entry selected
	 * by the active profile key.
	 */
	public Map<String, EfaConfig> EfaConfigs = new HashMap<String, EfaConfig>();

	public boolean ElevationProfile_Enabled = true;
	public String ElevationProfile_InofficialBaseURL = null;
	public boolean ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP = false;

	public String Feedback_SupportEmail = null;
	public String Feedback_SupportEmail_Header = null;

	public String GoogleAnalytics_UA = null;

	/**
	 * A LinkedHashMap keeps the insertion order of the steps, so code that iterates it sees them
	 * in configured order.
	 */
	public LinkedHashMap<Integer, Integer> GIS_Zoomlevel_DiscreteSteps = new LinkedHashMap<Integer, Integer>();
	public int GIS_Zoomlevel_Offset = 0;
	public ArrayList<Integer> GIS_Zoomlevel_ScaleUsingLevels = new ArrayList<Integer>();

	/**
	 * SenderId for GCM/FCM push services
	 */
	public String GCM_SenderId = null;
	public String FCM_SenderId = null;

	public String HandyTicketDEBaseURL = null;

	public String HelpForm_Info_URL = null;
	public String HelpForm_Info_URL_Encoding = null;

	public String MobileTicketingServiceBaseUrl = null;

	public List<String> Ticketing_PurchasableNetworks = null;

	/**
	 * HandyTicket configuration for multi traffic networks.
	 */
	public class HandyTicketDETrafficNetworkConfig implements Serializable {

		public String name;
		public String kvpId;
		public int iconResId;
		public String supportEmail;
		public String agbUrl;
		public String version;
		public String pv;

		public String appId;
		public String systemName;

		/**
		 * Constructor used to set up configuration for internal HandyTicket version .
		 * @param name transport network name
		 * @param kvpId kvp id of transport network
		 * @param iconResId icon id of transport network
		 * @param supportEmail email address of transport network
		 * @param agbUrl url of transport network for agb
		 */
		public HandyTicketDETrafficNetworkConfig(String name, String kvpId, int iconResId,
				String supportEmail, String agbUrl) {

			this.name = name;
			this.kvpId = kvpId;
			this.iconResId = iconResId;
			this.supportEmail = supportEmail;
			this.agbUrl = agbUrl;
			this.version = "3.0.2";
		}

		/**
		 * Constructor used to set up configuration for external HandyTicket version .
		 * @param name transport network name
		 * @param kvpId kvp id of transport network
		 * @param pv pv string
		 * @param appId app id to use
		 * @param systemName system name
		 */
		public HandyTicketDETrafficNetworkConfig(String name, String kvpId, String pv, String appId,
				String systemName) {

			this.name = name;
			this.kvpId = kvpId;
			this.pv = pv;

			this.appId = appId;
			this.systemName = systemName;
		}
	}

	public Map<String, HandyTicketDETrafficNetworkConfig> HandyTicketDETrafficNetworkConfigs = null;
	public boolean HandyTicketDEConfigsAreExclusive = false;

	public Map<Integer, Integer> HandyTicketDE_ForceKVPForMot = null;

	public String HandyTicketDELostPinUrl = null;

	public String HandyTicketDERegisterNewUserUrl = null;

	public String HandyTicketDEAuskunftServerBaseURL = null;

	public boolean HandyTicketDE_AllowTrafficNetworkChange = false;

	public String HelpForm_OnlineHelpURL = null;
	public String HelpForm_SupportEmail = null;
	public String HelpForm_SupportEmail_Header = null;

	public boolean HERMES_LogFileIsEnabled = false;
	public String HERMES_LogUploadUrl = "http://203.0.113.10:8081/HermesSimulator/HermesFilesReceiver?api_key=YOUR_API_KEY";
	public boolean HERMES_Support_Enabled = false;

	public String I18n_LengthUnit = "m";

	public String[] InfoPage_BikeRailUrl = null;
	public String[] InfoPage_ImprintUrl = null;
	public String[] InfoPage_OnlineHelpUrl = null;
	public String[] InfoPage_NewsUrl = null;

	public int IT_99_Speed = 4000;
	public int IT_100_Speed = 4000;
	public int IT_105_Speed = 45000;
	public int IT_106_Speed = 45000;
	public int IT_107_Speed = 14000;

	public boolean Layout_Allow_RTL = false;
	public boolean Layout_RTL = false;

	public String Login_Mode = "DRIVER_LIST";

	public String Logfile_Name = "log.txt";
	public ArrayList<String> Logfile_eMails = new ArrayList<String>();
	/**
	 * Long.MAX_VALUE in practice means the log file has no size limit.
	 */
	public long Logfile_Max_Size = Long.MAX_VALUE;

	public boolean LineStatusView_ShowNoteSize = true;

	public ArrayList<String> LineStopsRequest_ServingLinesFilterList = null;

	public boolean LineStopSequence_UseSTOPMEANS = true;
	public String LineStopSequence_AlternativeMOT_Style = "STOP_MEANS";

	/**
	 * This default list is immutable: adding to it throws. Assign a new list to change the filter.
	 */
	public List<Integer> LineStopSequence_AlternativeMOT_Filter = Collections.emptyList();

	public boolean LineStopSequence_Enabled = false;

	public boolean Map_CenterOnPOIClick = false;
	public String Map_Copyright = null;
	public int Map_Configuration_Virtual_ZoomLevel_Max = -1;
	public int Map_DefaultZoomlevelCenteredOdv = -1;
	public int Map_DefaultZoomlevelInterchange = 5;
	public int Map_DefaultZoomlevelInterchangeIndoor = 6;
	public int Map_DefaultZoomlevelInterchangePublicTransport = 5;
	public String Map_Extended_Lines_Layer_BaseUrl;
	public double Map_FallbackX = -1;
	public double Map_FallbackY = -1;
	public ArrayList<MapFilter> Map_Filter_List = null;
	public String Map_Hybrid_Extended_Lines_Layer_BaseUrl;
	public String Map_Hybrid_Layer1_BaseUrl = null;
	public String Map_Hybrid_Layer1_ConfigFile = null;
	public String Map_Hybrid_Layer1_Extension = null;
	public MapIconCustomizer Map_IconCustomizer;
	public String Map_Interactive_Netplan_Layer1_BaseUrl = null;
	public String Map_Interactive_Netplan_Layer1_ConfigFile = null;
	public String Map_Interactive_Netplan_Layer1_Extension = null;
	public String Map_Interactive_Netplan_Layer1_Points_ConfigFile = null;
	public int Map_Interactive_Netplan_InitX = -1;
	public int Map_Interactive_Netplan_InitY = -1;
	public int Map_Interactive_Netplan_InitZoomlevel = 1;
	/**
	 * The borders are ordered minX, minY, maxX, maxY. The default spans the whole double range, so
	 * nothing is clipped.
	 */
	public double[] Map_Interactive_Netplan_MapBorders = new double[] { -Double.MAX_VALUE,
			-Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
	public boolean Map_Indoor_Enabled = false;
	/**
	 * The minimum is set above the maximum, so no zoom level falls in the indoor range until both
	 * are configured.
	 */
	public int Map_Indoor_MinZoomlevel = Integer.MAX_VALUE;
	public int Map_Indoor_MaxZoomlevel = Integer.MIN_VALUE;

	/**
	 * A value of -1 marks the start position as not configured.
	 */
	public int Map_InitX = -1, Map_InitY = -1;
	public int Map_InitZoomlevel = 1;
	public String Map_Layer1_BaseUrl = null;
	public String Map_Layer1_BaseUrl_Hdpi = null;
	public String Map_Layer1_ConfigFile = null;
	public String Map_Layer1_Extension = "png";
	public double[] Map_Layer1_MapBorders = null;
	public String Map_Locale = "de";
	public String Map_MapTypes = null;
	/**
	 * Code reading these limits must treat -1 as "no limit" and not as a real zoom level.
	 */
	public int Map_MaxZoomLevel = -1; // -1 means not set
	public int Map_MinZoomLevel = -1; // -1 means not set
	public boolean Map_ModalTooltip = false;
	public boolean Map_HidePointToolTip = false;
	public String Map_Name = "MVTT";
	/** String array to define the networkplans available on start screen
	 *  the "dim" separator is used to split the width and height value of a networkplan's image
	 * */
	@Deprecated
	public String[] Map_NetworkPlans = null;

	/** can be overridden to have random tiles or a different folder hierarchy
	 * default implementation is level/col/row.png */
	public String Map_Offline_BaseUrl = null;
	public String Map_Offline_RedirectUrl = null;
	public String Map_OSM_Layer1_BaseUrl = null;
	public String Map_OSM_Layer1_ConfigFile = null;
	public String Map_OSM_Layer1_Copyright = null;
	public String Map_OSM_Layer1_Extension = null;

	public String Map_OSM_Inverse_Layer1_BaseUrl = null;
	public String Map_OSM_Inverse_Layer1_ConfigFile = null;
	public String Map_OSM_Inverse_Layer1_Extension = null;

	public String Map_GIS_BaseUrl = null;

	public long Map_GIS_DataCacheExpirationDuration = 2592000000L;
	public String[] Map_GIS_Area_DrawClasses = null;
	public String[] Map_GIS_Line_DrawClasses = null;
	public String Map_GIS_MapConfigUrl = null;
	public int Map_GIS_MinZoomlevel = Integer.MIN_VALUE;
	public String Map_Top_Layer1_BaseUrl = null;
	public String Map_Top_Layer1_ConfigFile = null;
	public String Map_Top_Layer1_Extension = null;

	public boolean Map_VehicleSharing_Enabled = false;
	public int Map_VehicleSharing_MinZoomlevel = Integer.MIN_VALUE;
	public int Map_ParkAndRide_MinZoomlevel = -1;

	public HashMap<String, Class<? extends IVehicleSharingManager>> VehicleSharingProviders;

	public int[] Map_VehicleLocationLayer_Conversion_Array = null;
	public VehicleLocationLayerCustomizer Map_VehicleLocationLayer_Customizer = null;

	public String Map_GIS_ResponseType = "EFAGIS";

	public int Map_ParkingObject_MinZoomlevel = -1;
	public String Map_ParkingObject_Url = null;
	public boolean Map_RotateToBearing = false;
	public boolean Map_Recalculate_onMap = false;
	public String Map_Satellite_Extended_Lines_Layer_BaseUrl;
	public String Map_Satellite_Layer1_BaseUrl = null;
	public String Map_Satellite_Layer1_ConfigFile = null;
	public String Map_Satellite_Layer1_Extension = null;
	public String Map_Satellite_Layer1_Copyright = null;

	public boolean Map_ScaleLayerEnabled = false;
	public boolean Map_Departures_ShowOnMap_UseOdvIcon = false;

	/**
	 * If this value is set, the osmdroid map will use an offset for the tile zoom level. This is
	 * used to provide tiles that work in both, the osmdroid map view and openlayers web controls.
	 * The Offset has to be calculated: 256 * 2 ^ TileZoom
	 */
	public int Map_OsmDroid_TileZoom_Offset = 0;

	/**
	 * If this value is set, the osmdroid map will not zoom out below this value.
	 */
	public int Map_OsmDroid_TileZoom_Min = 0;

	/**
	 * If this value is set, the osmdroid map will not zoom in beyond this value.
	 */
	public int Map_OsmDroid_TileZoom_Max = 0;
	public String Map_OsmDroid_TileFolder_Name = "MDV";
	public boolean Map_ShowTripStripeView = false;

	/**
	 * If this value is set, a url would be created by the 5 digit stop global id plus a html
	 * extension. This file would be shown in a webview.
	 */
	public String Map_StopMapBaseURL = null;

	public boolean Map_ElevationProfileButton_ControlBar = false;
	public boolean Map_ShowLetterBased_Points = false;
	public boolean Map_ShowCustomPointOnMap_OnLongClick = false;
	public boolean Map_ShowStopList_OnClick = false;
	public boolean Map_SupressOriginDestinationIcons = false;

	public String Map_Surroundings_CallABikePOIHierarchies = null;
	public String Map_Surroundings_GisPointDrawClasses = null;
	public String Map_Surroundings_GisPointExcludedLayers = null;
	public int Map_Surroundings_MinZoomlevel = 5;
	public int Map_Surroundings_POI_MinZoomlevel = -1;

	/**
	 * The min zoom level, from which the bus point layer (if existent) should be drawn; Set to -1
	 * to disable bus point layer.
	 */
	public int Map_Surroundings_BusPoint_MinZoomlevel = -1;

	public String Map_Surroundings_POIDrawClasses = "39:40:41:42:43:44:45:4:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:4:65:66:67:68:69:70:71:72:78:79:80";

	public String Map_Surroundings_POIHierarchies = null;
	public boolean Map_ShowDeparturesForStops = true;
	/**
	 * These are ARGB ints. 0xFF is the opaque alpha, so each default is an opaque light gray.
	 */
	public int Map_TiledLayer_BackgroundColor = 0xFFCCCCCC;
	public int Map_TiledLayer_Hybrid_BackgroundColor = 0xFFCCCCCC;
	public int Map_TiledLayer_Satellite_BackgroundColor = 0xFFCCCCCC;
	public HashMap<Integer, String> Map_Tile_AlternativeLevelUrls = null;
	public TooltipFactory Map_TooltipFactory = new TooltipFactory();
	public int Map_TooltipBackgroundColor = Color.WHITE;
	public int Map_TooltipBorderColor = Color.WHITE;

	public boolean Map_TooltipShowFullnameHeader = true;
	public boolean Map_TooltipShowInfoIcon = false;
	public boolean Map_TooltipShowDeleteAssignedStops = false;

	/**
	 * Whether the tooltip on the trip detail instructions view is opened automatically on beginning
	 * of each segment on the tooltip layer.
	 */
	public boolean Map_TripOpenTooltipOnStart = true;

	public boolean Map_UseInteractiveTurnInstructions = false;
	public boolean Map_UseMotColors = true;
	public boolean Map_UseOneMap = false;
	public boolean Map_UseMotIcons = true;
	public boolean Map_UseZoomButtons = true;
	public boolean Map_UseBottomSheet = false;
	public boolean Map_VehicleLocationLayer_ShowDelay = true;
	public boolean Map_VehicleLocationLayer_ShowDelayIfOnTime = true;

	public boolean Map_ShowVehicleLocationLayer = false;
	public int Map_ShowVehicleLocationLayer_MinZoomLevel = -1;

	public boolean Map_UseOsmDroidMap = false;

	/**
	 * The map type defaults to the standard MdvMap type.
	 */
	public String MdvMapType = MdvMap.TYPE_STANDARD;

	/**
	 * User interface language code mapped to the url that provides the related message of the day.
	 */
	public HashMap<String, String> MessageOfTheDayUrl = new HashMap<String, String>();

	public boolean MessageOfTheDay_ShowCloseButton = true;
	public boolean MessageOfTheDay_FullScreen = false;
	public boolean MessageOfTheDay_TransparentBackground = false;
	public String MobileCommunity_Disruptions_AllowedValues = null;
	public String MobileCommunity_Disruptions_BaseUrl = null;

	public String MobileCommunity_Departures_BaseUrl = null;

	public String Mot_DefaultExcluded = null;
	public HashMap<Integer, Integer> Mot_MotCodeToTypeTranslationTable = new HashMap<Integer, Integer>();

	public String News_BaseUrl = null;

	/**
	 * Used to set up all NetworkPlans in the configuration.
	 */
	public ArrayList<NetworkPlan> NetworkPlans = new ArrayList<NetworkPlan>();

	/**
	 * List of external url imprints that can be accessed from the menu.
	 */
	public ArrayList<RemoteImprint> RemoteImprints = new ArrayList<RemoteImprint>();

	public boolean NetworkPlans_ShowTitle = false;

	public boolean Odv_UseMajorMOTForIcon = false;
	public boolean Odv_DontUseStatelessID = false;
	public String Odv_FullNamePattern = null;
	public String Odv_FullNamePattern_RTL = "<place><separator><name>";
	public String Odv_FullNameSeparator = null;

	public HashMap<String, Integer> OdvSuggest_CustomSort_Map;
	public String OdvSuggest_SortedBy = "CLIENT_GUESS";
	public boolean OdvSuggest_UseContacts = false;
	public boolean OdvSuggest_IgnoreMaxNumberResults = false;
	public boolean OdvSuggest_SuppressCurrentLocationInLastOdvs = false;

	public boolean Odv_SuppressCategoryInDescription = false;
	public boolean Odv_ShowPoiLinksInDescription = false;

	/**
	 * The offline type and version are appended to this directory name, so do not end it with
	 * them.
	 */
	public String Offline_Datadir = null; // Offline: type and version will be appended

	public boolean PartialTrip_UseHikePathNameFromAttributesForHikeSegments = false;

	/**
	 * This is an inner class. Instances need an enclosing AppConfig, and serializing one also
	 * serializes that AppConfig.
	 */
	public class EfaConfig implements Serializable {
		public String AddInfo_AdditionalParameters = null;
		public String AddInfo_BaseUrl = null;
		public String BaseUrl = null;
		public String CoordRequest_AdditionalParameters = null;
		public String CoordRequest_BaseUrl = null;
		public String DefaultEncoding = null;
		public String DepartureRequest_AdditionalParameters = null;
		public String DepartureRequest_BaseUrl = null;
		public int DepartureRequest_DefaultSubnet = 0;
		public boolean DepartureRequest_DisablePOIs = false;
		public String DepartureRequest_StopIDConversion = null;
		public String DepartureRequest_StopIDConversion_NetFilter = null;
		public Map<String, Integer> DepartureRequest_Subnets = new HashMap<String, Integer>();
		public String DepartureRequest_TowardsText_Blacklist = null;
		public String EFAProfile_BaseUrl = null;
		public String ElevationRequest_AdditionalParameters = null;
		public String ElevationRequest_BaseUrl = null;
		public String Label = "";
		public String LineDetailRequest_BaseUrl = null;
		public String LineFinderRequest_BaseUrl = null;
		public String LineFinderRequest_AdditionalParameters = null;
		public String LineStopsRequest_BaseUrl = null;
		public String LineStopsRequest_AdditionalParameters = null;
		public String LineTripStopsRequest_BaseUrl = null;
		public String LineTripStopsRequest_AdditionalParameters = null;
		public String OutdoorActiveCategoriesRequest_BaseUrl = null;
		public String MDVPushNotification_BaseUrl = null;
		public String ParkingObjectRequest_BaseUrl = null;
		public String ParkingObjectRequest_AdditionalParameters = null;

		public boolean RequiresSession = false;

		public String ROPRequest_BaseUrl = null;
		public String ROPRequest_AdditionalParameters = null;
		public String StatRequest_AdditionalParameters = null;
		public String StatRequest_BaseUrl = null;
		public boolean StatRequest_Enabled = false;
		public String StopFinderRequest_AdditionalParameters = null;
		public boolean StopFinderRequest_IncludeDoNotSearchForStopsParameter = true;
		public String StopFinderRequest_BaseUrl = null;

		public String TimeTableRequest_BaseUrl = null;
		public String TimeTableRequest_AdditionalParameters = null;

		/**
		 * Parameters that will be added to the call of the
		 * TripRequestCommandElevationProfile class.
		 */
		public String TripRequestCommandElevationProfile_AdditionalParameters;

		public String TripRequest_AdditionalParameters = null;
		public String TripRequest_BaseUrl = null;

		/**
		 * These names are resolved by init: XMLEncoding through android.util.Xml, with ISO-8859-1
		 * as fallback, and URLEncoding as a charset name.
		 */
		public String URLEncoding = "ISO_8859_1";
		public boolean UseRealtime = true;

		public String VelocRequest_BaseUrl = null;
		public String VelocRequest_AdditionalParameters = null;

		public String XMLEncoding = "ISO-8859-1";

		/**
		 * username and password are used only when this flag is true and both are non-null.
		 */
		public boolean requiresBasicHTTPAuthentication = false;
		public String username = null;
		public String password = null;

		/**
		 * This adds the subnet ids for all EFA instances of the public DEFAS.
		 */
		public void addAllDEFASSubnetsForDepartureRequest() {

			DepartureRequest_Subnets.put("aoe", Integer.valueOf("1700000"));
			DepartureRequest_Subnets.put("apg", Integer.valueOf("3600000"));
			DepartureRequest_Subnets.put("avg", Integer.valueOf("2600000"));
			DepartureRequest_Subnets.put("avv", Integer.valueOf("2000000"));
			DepartureRequest_Subnets.put("bam", Integer.valueOf("93100000"));
			DepartureRequest_Subnets.put("bob", Integer.valueOf("80100000"));
			DepartureRequest_Subnets.put("bod", Integer.valueOf("7700000"));
			DepartureRequest_Subnets.put("brb", Integer.valueOf("80200000"));
			DepartureRequest_Subnets.put("byt", Integer.valueOf("93000000"));
			DepartureRequest_Subnets.put("cha", Integer.valueOf("4900000"));
			DepartureRequest_Subnets.put("cob", Integer.valueOf("3500000"));
			DepartureRequest_Subnets.put("cw", Integer.valueOf("7200000"));
			DepartureRequest_Subnets.put("ddb", Integer.valueOf("80000000"));
			DepartureRequest_Subnets.put("din", Integer.valueOf("9000000"));
			DepartureRequest_Subnets.put("fds", Integer.valueOf("7300000"));

			DepartureRequest_Subnets.put("fvo", Integer.valueOf("67300000"));
			DepartureRequest_Subnets.put("gap", Integer.valueOf("1400000"));
			DepartureRequest_Subnets.put("gfn", Integer.valueOf("94300000"));
			DepartureRequest_Subnets.put("goe", Integer.valueOf("5500000"));
			DepartureRequest_Subnets.put("has", Integer.valueOf("3900000"));
			DepartureRequest_Subnets.put("hn", Integer.valueOf("5300000"));
			DepartureRequest_Subnets.put("hof", Integer.valueOf("3400000"));
			DepartureRequest_Subnets.put("hol", Integer.valueOf("91200000"));
			DepartureRequest_Subnets.put("hvg", Integer.valueOf("9100000"));
			DepartureRequest_Subnets.put("inv", Integer.valueOf("1500000"));

			DepartureRequest_Subnets.put("ivb", Integer.valueOf("60400000"));
			DepartureRequest_Subnets.put("kra", Integer.valueOf("93600000"));
			DepartureRequest_Subnets.put("ksg", Integer.valueOf("93300000"));
			DepartureRequest_Subnets.put("ktn", Integer.valueOf("60900000"));
			DepartureRequest_Subnets.put("ktz", Integer.valueOf("93700000"));
			DepartureRequest_Subnets.put("kvv", Integer.valueOf("7000000"));
			DepartureRequest_Subnets.put("lal", Integer.valueOf("4800000"));
			DepartureRequest_Subnets.put("lfn", Integer.valueOf("91100000"));
			DepartureRequest_Subnets.put("lvg", Integer.valueOf("1200000"));
			DepartureRequest_Subnets.put("mdv", Integer.valueOf("81000000"));

			DepartureRequest_Subnets.put("mer", Integer.valueOf("2200000"));
			DepartureRequest_Subnets.put("mul", Integer.valueOf("1800000"));
			DepartureRequest_Subnets.put("mvv", Integer.valueOf("1000000"));
			DepartureRequest_Subnets.put("nvb", Integer.valueOf("9900000"));
			DepartureRequest_Subnets.put("oam", Integer.valueOf("9300000"));
			DepartureRequest_Subnets.put("omp", Integer.valueOf("2500000"));
			DepartureRequest_Subnets.put("ovf", Integer.valueOf("3100000"));
			DepartureRequest_Subnets.put("pan", Integer.valueOf("4400000"));
			DepartureRequest_Subnets.put("rab", Integer.valueOf("8100000"));
			DepartureRequest_Subnets.put("rbo", Integer.valueOf("4100000"));

			DepartureRequest_Subnets.put("rbs", Integer.valueOf("5100000"));
			DepartureRequest_Subnets.put("ros", Integer.valueOf("1300000"));
			DepartureRequest_Subnets.put("rva", Integer.valueOf("2100000"));
			DepartureRequest_Subnets.put("rvf", Integer.valueOf("6900000"));
			DepartureRequest_Subnets.put("rvl", Integer.valueOf("8400000"));
			DepartureRequest_Subnets.put("rvo", Integer.valueOf("1100000"));
			DepartureRequest_Subnets.put("rvs", Integer.valueOf("7100000"));
			DepartureRequest_Subnets.put("rvv", Integer.valueOf("4000000"));
			DepartureRequest_Subnets.put("sad", Integer.valueOf("4700000"));
			DepartureRequest_Subnets.put("sbg", Integer.valueOf("7500000"));

			DepartureRequest_Subnets.put("scw", Integer.valueOf("93200000"));
			DepartureRequest_Subnets.put("slo", Integer.valueOf("63300000"));
			DepartureRequest_Subnets.put("str", Integer.valueOf("4300000"));
			DepartureRequest_Subnets.put("stv", Integer.valueOf("63200000"));
			DepartureRequest_Subnets.put("svv", Integer.valueOf("60600000"));
			DepartureRequest_Subnets.put("swg", Integer.valueOf("7600000"));
			DepartureRequest_Subnets.put("swh", Integer.valueOf("5200000"));
			DepartureRequest_Subnets.put("swm", Integer.valueOf("91000000"));
			DepartureRequest_Subnets.put("swl", Integer.valueOf("4600000"));
			DepartureRequest_Subnets.put("swp", Integer.valueOf("4500000"));

			DepartureRequest_Subnets.put("tgo", Integer.valueOf("7400000"));
			DepartureRequest_Subnets.put("tub", Integer.valueOf("8000000"));
			DepartureRequest_Subnets.put("tvv", Integer.valueOf("8900000"));
			DepartureRequest_Subnets.put("vag", Integer.valueOf("7800000"));
			DepartureRequest_Subnets.put("vgf", Integer.valueOf("8300000"));
			DepartureRequest_Subnets.put("vgn", Integer.valueOf("3000000"));
			DepartureRequest_Subnets.put("vhb", Integer.valueOf("8700000"));
			DepartureRequest_Subnets.put("vor", Integer.valueOf("60200000"));
			DepartureRequest_Subnets.put("vpe", Integer.valueOf("7900000"));
			DepartureRequest_Subnets.put("vrn", Integer.valueOf("6000000"));

			DepartureRequest_Subnets.put("vsb", Integer.valueOf("8600000"));
			DepartureRequest_Subnets.put("vsh", Integer.valueOf("9400000"));
			DepartureRequest_Subnets.put("vu", Integer.valueOf("3800000"));
			DepartureRequest_Subnets.put("vvr", Integer.valueOf("8800000"));
			DepartureRequest_Subnets.put("vvs", Integer.valueOf("5000000"));
			DepartureRequest_Subnets.put("vvt", Integer.valueOf("60100000"));
			DepartureRequest_Subnets.put("vvv", Integer.valueOf("66200000"));
			DepartureRequest_Subnets.put("wen", Integer.valueOf("94200000"));
			DepartureRequest_Subnets.put("wtv", Integer.valueOf("8500000"));
			DepartureRequest_Subnets.put("wvv", Integer.valueOf("3700000"));
		}
	}

	public String PointsCMSRequest_BaseUrl = null;

	public String POIHierarchyRequest_URL;

	public String PositioningSetting_Default = "POSITIONING_LOW_POWER";

	public Class[] AddInfoFilter_AdditionalFilterClasses;

	public boolean RBL_SuppressAutomaticLogoffNotification = false;

	public HashMap<Integer, String> Realtime_MOTDisclaimer = new HashMap<Integer, String>();

	public boolean Realtime_MarkEarlyDepsAsDelay = false;

	public String RemoteConfig = null;

	public boolean ROPRequest_MergeSupplement = true;

	public String Routing_DateTimePickerDialogType = null;
	public boolean Routing_RoutingDialog_UseVia = false;
	public boolean Routing_RoutingDialog_DontUseIcons = false;
	public boolean Routing_RoutingDialog_ShowCoordinates = false;

	public String RoutingActivity_RoutingControllerType = null;
	public boolean RoutingActivity_RoutingResultPageEnabled = false;

	public ArrayList<String> ServingLinesRequest_LinesFilterList = null;

	// default constructor
	protected AppConfig() {

		// The default entry is added here, so every config, including remote ones, starts with an
		// "Efa1" key. When a remote config is merged, its "Efa1" entry is therefore never copied
		// over the local one.
		super();

		EfaConfig efa1 = new EfaConfig();
		efa1.Label = "Default EFA";
		EfaConfigs.put("Efa1", efa1);
	}

	/**
	 * Combines a MOT with the central MOT defined in {@link #CombineMots}, which is the first entry
	 * of a row.
	 * @param mot the MOT
	 * @return The first MOT of the row containing the given MOT, or the given MOT if no row
	 *         contains it.
	 */
	public int getCombinedMot(int mot) {

		if (AppConfig.getInstance().CombineMots != null) {

			for (ArrayList<Integer> row : AppConfig.getInstance().CombineMots) {

				// The int is boxed here, so contains compares by Integer equality.
				if (row.contains(mot)) {

					// row.get(0) assumes a matching row is non-empty, which holds because contains
					// succeeded.
					return (row.get(0));
				}
			}
		}

		return mot;
	}

	/**
	 * This method is responsible for returning any user settings that are affected by the variables
	 * within the class. There is no need to edit/override this method if there are no changed
	 * settings related to these variables.
	 * @return The text.
	 */
	public String getCustomChangedSettingsText() {

		return "";
	}

	/**
	 * This method is responsible for loading the remote app config.
	 * @param configUrl The config URL.
	 */
	public void loadRemoteConfig(String configUrl) {

		RemoteConfigRequest http = new RemoteConfigRequest(configUrl, this);
		http.start();
	}

	@Override
	public void onAborted(HttpRequest req) {

		// A failure is only logged. httpListener is not notified, so callers waiting on it get no
		// signal.
		Log.e("AppConfig", "Request failed ! Return code: " + req.getReturnCode() + "("
				+ req.toString() + ")");
	}

	/**
	 * This is a no-op because only the complete response is used.
	 */
	@Override
	public void onContentUpdate(HttpRequest req) {

	}

	/**
	 * Listener that is notified when a remote config has been received.
	 */
	public IHttpListener httpListener;

	@SuppressWarnings("rawtypes")
	@Override
	public void onResponseReceived(HttpRequest req) {

		// Responses that are not RemoteConfigRequest are ignored, and httpListener is not notified
		// for them.
		if (req instanceof RemoteConfigRequest) {

			RemoteConfigRequest configRequest = (RemoteConfigRequest) req;
			AppConfig remoteConfig = configRequest.getRemoteConfig();
			// The merge goes into the singleton and not into this instance, so it only takes
			// effect there. Local entries take precedence: a remote EFA config is added only under
			// a key that is not already present.
			Iterator<String> efaKeyStringSet = remoteConfig.EfaConfigs.keySet().iterator();
			while (efaKeyStringSet.hasNext()) {
				String key = efaKeyStringSet.next();
				EfaConfig efaConfig = remoteConfig.EfaConfigs.get(key);
				if (!AppConfig.getInstance().EfaConfigs.containsKey(key)) {
					AppConfig.getInstance().EfaConfigs.put(key, efaConfig);
				}
			}

			// Network plans and imprints are appended without a duplicate check. Loading the same
			// remote config twice therefore lists each plan and imprint twice.
			for (NetworkPlan networkPlan : remoteConfig.NetworkPlans) {

				AppConfig.getInstance().NetworkPlans.add(networkPlan);
			}
			for (RemoteImprint remoteImprint : remoteConfig.RemoteImprints) {

				AppConfig.getInstance().RemoteImprints.add(remoteImprint);
			}

			// Listeners are notified only after the merge, so they see the combined configuration.
			// Static state derived by init is not refreshed here; call reload for that.
			if (this.httpListener != null) {

				this.httpListener.onResponseReceived(req);
			}
		}
	}

	public boolean Sidebar_UseTilesView = true;
	public boolean Sidebar_UseDisruptionTiles = true;

	public String Sharing_Uri_Scheme = null;
	public String Sharing_UrlShortener_BaseUrl = null;

	public boolean ShoppingCart_ShowsIcon = false;

	public String SocialMedia_FacebookPage_ID = null;
	public String SocialMedia_Facebook_Share_Link = null;
	public String SocialMedia_Twitter_ShareId = null;

	public String System_Phone = null;

	public boolean TextToSpeech_Enabled = false;

	public String Ticket_CurrencyCode = "EUR";

	public boolean Ticket_HideUnits = false;

	public String Ticket_SingleTicketIdentifier = null;

	public boolean TicketView_UnitsAsPrefix = false;

	public boolean TicketView_ShowShoppingCartIcon = false;

	public boolean Ticket_ForceShowTicketList = false;
	public String[] Ticket_List = null;
	public String[] Ticket_List_For_Via = null;
	public boolean Ticket_List_HideUnits = false;
	public boolean Ticket_List_Show_Zones = false;
	public boolean Ticket_OrderNonPurchasableTicketsToBottom = false;
	public boolean Ticket_ShowGenercPurchaseButton = true;
	public boolean Ticket_ShowNonPurchasableTickets = true;
	public boolean Ticket_ShowOneClickWarningDialog = false;
	public boolean Ticket_SpecificNamingForTaxi = false;
	public String Ticket_TouchedZonesName = null;
	public String Ticket_UnitName = "Streifen";
	public String[] Ticket_FareExceptionTypes = null;
	public String[] Ticketing_Backends = null;
	public TicketingCustomizer Ticketing_Customizer = new TicketingCustomizer();
	public String[] Ticketing_TariffInformationNamesAsVirtualTickets = null;
	public boolean Ticketing_UseVirtualTicketsOnAllPartialTrips = false;

	public boolean TicketingStuffLivesInATab = false;

	public boolean TimetableRequest_EnableDownload = false;
	public int[] TimetableRequest_SuppressDownloadForMots = null;

	public String TimetableRequest_Type = "TTB";

	public boolean TripCalculation_ParseNotStoppedPassedStops = false;

	public boolean TripCalculation_DoNotShowTripsBeforeCalcTime = false;

	public int TripCalculation_EndOfDayTime = 300;

	public boolean TripCalculation_FirstLastEnabled = false;

	public int TripCalculation_NumberOfTrips = -1;

	public boolean TripCalculation_OfflineTripsEnabled = false;

	public boolean TripCalculation_OnwardTripEnabled = false;

	public boolean TripCalculation_ShiftTripEnabled = false;

	/**
	 * Key for identifying the ticket key in a trip event's properties for a partial trip.
	 */
	public String TripCalculation_PartialTripTripTicketKey = null;

	public int TripCalculation_TripOverviewMotCharacterNum = 3;

	public boolean TripCalculation_UsePartialTripFareInformation = false;

	public boolean TripCalculation_ViaEnabled = false;
	/**
	 * These are the offered via dwell times. They are in minutes if they follow the other time
	 * settings, and 0 means no stop.
	 */
	public int[] TripCalculation_ViaDwellTimes = { 0, 1, 5, 10, 20, 30, 45, 60 };
	public boolean TripCalculation_ViaRestrictedToStops = true;

	public boolean TripDetail_UseTicketingCustomizerForShowingTicket = false;

	public TripDetailCustomizer TripEvents_DetailCustomizer = null;

	public TripEventTimeView TripEvents_TimeDisplayType = new TripEventTimeView();
	public Class TripEvents_TripEventDetailViewClass = null;
	public String TripEvents_DisplayType = "Standard";
	public String[] TripEvents_ForceShortLineNameForMOTs = null;

	/** As a convention, the name of a variant outdoor map file must equal the name of the venue, for which it should
	 * be shown. The images are also displayed in the EVA.
	 * The contained variant file is then downloaded from the Interactive Netplan GIS server. Usual HTTP authentification can be used for the EVA images.
	 */
	public String TripEvents_IndoorImagesBaseURL = null;

	public boolean TripEvents_MarkClosestEvent = false;

	public boolean TripEvents_ShowCallBookingLink = false;

	public String[] TripEvents_ShowIconsForProperties = null;

	public boolean TripEvents_ShowPlatform = false;

	public boolean TripEvents_Always_Show_Innerwalk_Between_Stops = false;
	public String[] TripEvents_SupressChildEventsForMOTs = null;
	public boolean TripEvents_UseWordWrap = true;

	public boolean TripEvents_UseWordWrapForGateNumbers = false;

	public int[] TripEvents_SuppressDirectionForMots = null;

	public boolean TripEvents_Always_Show_MoreInformation_Option = false;

	public boolean TripOverview_HideNotifications = false;
	public boolean TripOverview_SortITLast = false;
	public boolean TripOverview_Show_Walks = true;

	/**
	 * This describes what views are available in the TripOverview. The Strings that can be set here
	 * are: LIST - drives the list view (works always); MAP - drives the map view (works only if one
	 * of the map config settings is enabled).
	 */
	public String[] TripOverview_ViewModes = new String[] { "LIST" };

	public String[] TripRequest_FirstLastTrip_ExcludeParameters = null;

	/**
	 * Number of trips to be requested for trip requests if not explicitly set by one of the trip
	 * options. Default is to leave it to the server to decide.
	 */
	public int TripRequest_DefaultNumberOfTrips = -1;

	/**
	 * holding a list of the net abbrevs for that trip alternatives should not be displayed if the
	 * stop of the origin is within these net abbrevs.
	 */
	public ArrayList<String> TripRequest_DisableRouteAlternativesForNets = new ArrayList<String>();

	public boolean TripRequest_ForceUsingTypeAsMOT = false;

	public boolean TripRequest_StoreLastAndFirstTrips = true;

	public String TripRequestPool_DefaultCyclePathType = null;

	public TripRequestPoolBatch[] TripRequestPoolBatches = null;

	/**
	 * This is an inner class. Serializing it also serializes the enclosing AppConfig.
	 */
	public class TripRequestPoolBatch implements Serializable {

		public int numberOfTrips;
		public String AdditionalParameters;
	}

	public Map<String, TripRequestPoolCyclePathType> TripRequestPoolCyclePathTypes = new HashMap<String, TripRequestPoolCyclePathType>();

	/**
	 * This is an inner class. Serializing it also serializes the enclosing AppConfig.
	 */
	public class TripRequestPoolCyclePathType implements Serializable {

		public int NumberOfTrips;
		public String AdditionalParameters;
		public String ExcludedParameters;
		public String Keys;
	}

	public TripCustomizer Trips_Customizer = new TripCustomizer();

	public String Trips_DisplayType = null;

	public boolean Trips_SuppressDepArrChoice = false;
	public boolean TripSelection_Blocks_AutomaticallyProgressToNextTrip = false;
	public boolean TripSelection_PrivateBlocks = false;

	public TripEventViewCustomizer TripEventView_Customizer = null;

	public TripViewCustomizer TripView_Customizer = null;

	public boolean TripView_ShowTripKey = false;

	public boolean TripView_ShowTicketView = true;

	public boolean TripView_ShowTicketName = true;

	public boolean TripView_ShowTicketsUnitName = false;

	public boolean TripView_ShowTicketListHint = true;

	public boolean TripView_ShowShoppingCartIcon = false;

	public boolean TripView_ShowTicketButton = false;

	public boolean TripView_ShowDurationWithJustNumbers = false;

	public boolean TripView_ShowDurationParenthesis = false;

	public boolean TripView_ShowCustomRealtimeIcon = false;

	public boolean TripView_ShowDelayWithFontColorChange = false;

	public boolean Profile_LastTripsEnabled = false;

	public boolean ActionBar_MoreActionHasIndicator = true;

	/** list of additional settings keys that should be ignored for the GA tracking of changed settings**/
	public ArrayList<String> Settings_ChangedSettingsToIgnore = new ArrayList<String>();

	/**
	 * holding a list of the tab positions (starting with 0) that should be checked after the reset
	 * of trip preferences
	 */
	public ArrayList<String> Settings_CheckedTripCategorysAfterReset = new ArrayList<String>();

	public ArrayList<String> Settings_CycleSpeedOptions = new ArrayList<String>();
	public int Settings_DefaultMaxCycleTime = 10;
	public int Settings_DefaultLineRestriction = 400;
	public String Settings_DefaultCycleMode = "";
	public int Settings_DefaultCycleType = 100;
	public boolean Settings_DefaultUseContacts = true;
	public boolean Settings_DefaultUseProxFootSearch = true;
	public boolean Settings_DefaultUseRealtime = true;
	public boolean Settings_ShowSettingsInfoOnTripsFragment = false;
	public HashMap<String, List<String>> Settings_Related_MOT_Option_Types = new HashMap<String, List<String>>();
	public ArrayList<String> Settings_RouteTypeOptions = new ArrayList<String>();
	public ArrayList<String> Settings_DifficultyOptions = new ArrayList<String>();
	public ArrayList<String> Settings_DriveSpeedOptions = new ArrayList<String>();

	public boolean Settings_UseIncludedMeans = false;
	public ArrayList<String> Settings_WalkSpeedOptions = new ArrayList<String>();
	public String Ticket_ShortTripTicketID = "NOT_SET";

	public String Map_IT_LOS_BaseUrl = null;
	public String Map_IT_LOS_ValidityFile = null;

	public String UserMessageInformation_URL;

	public int CycleSpeed_DefaultSelectedIndex = 1;

	public int WalkSpeed_DefaultSelectedIndex = 1;

	public int RouteType_DefaultSelectedIndex = 0;
}
