package com.ixvatro.MdvCompanion;

import android.content.SharedPreferences;

import com.ixvatro.MdvCompanion.adapters.SegmentedDepartureAdapterCustomizer;
import com.ixvatro.MdvCompanion.statistics.CompanionStatisticsHelper;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.DisruptionLine;

import java.util.Comparator;
import java.util.List;

/**
 * App-wide settings object; the constructor sets this flavor's defaults on top of those of
 * AppConfig.
 */
public class CompanionAppConfig extends AppConfig {

    /**
     * Same as {@link AppConfig}
     */
    public static void init(CompanionAppConfig appConfig) {
        AppConfig.init(appConfig);
    }

    /**
     * Same as {@link AppConfig}
     */
    public static CompanionAppConfig getInstance() {
        // The cast fails if AppConfig was initialised with an instance that is not a
        // CompanionAppConfig.
        return (CompanionAppConfig) AppConfig.getInstance();
    }

    public CompanionAppConfig() {
        super();
        this.Ticketing_Customizer = new CompanionTicketCustomizer();
        this.Departures_ShowPlatform = true;
        Map_UseBottomSheet = true;
        TripEvents_ShowPlatform = true;
        Color_Customizer = new ColorCustomizer();
        Map_VehicleLocationLayer_ShowDelay = false;
        TripEvents_Always_Show_Innerwalk_Between_Stops = true;
    }

    /**
     * Used to specify additional information regarding the app's permissions. Can be useful to define additional permissions that
     * need to be explained with a dialog before the app can access them.
     */
    public MdvPermission[] Additional_Permissions = null;

    public LinesFragmentOdvDialogCustomizer LinesFragment_Odv_Dialog_Customizer;
    public VelocBottomSheetCustomizer Veloc_BottomSheetCustomizer;
    public CompanionStatisticsHelper StatisticsHelper;
    public boolean Companion_Progress_Use_Mot_Color = false;
    public Comparator<DisruptionLine> Custom_Disruption_Line_Comparator = null;
    public boolean Sidebar_TilesViewOpened_OnFirstStart = true;
    public List<Integer> LinesFragment_LineStopSequence_LineMots_To_Show_Available_Mots = null;
    public SegmentedDepartureAdapterCustomizer SegmentedDepartureAdapter_Customizer;


    public String SplashScreen_URL;
    public boolean Disruptions_Fragment_ShowProviderChoice;
    public boolean Disruptions_Fragment_ShowTrainNotes = false;

    public String ROPRequest_LineReqType_Parameter = "DEFAULT";

    public ColorCustomizer Color_Customizer;

    /**
     * Default state of the tabs
     */
    public String Tabs_Default_State = "open";

    /**
     * Shall check if custom Taxi MOT option should be set for this flavor or not.
     */
    public boolean checkCustomTaxiMOTOption(SharedPreferences sharedPref) {
        return false;
    }

    /**
     * Can set a custom Taxi MOT option based on profile
     */
    public void setCustomTaxiMOTOption(SharedPreferences.Editor editor, boolean isTaxiCustomSearchProfileSet){
    }

    // Push notification settings
    public boolean Custom_PushNotification_Enabled = false;
    public String CompanionNotification_Profile_BaseUrl;
    public String CompanionNotification_Profile_Channel;
    public String CompanionNotification_FCM_Sender_Id;

    // Defines whether or not the HERMES map shall be visible
    public boolean HERMES_ShowMap = true;


    /**
     * Min and max are stored with the offset already added, e.g. offset 2, min 10, max 18 gives 12
     * and 20.
     */
    protected void initOsmDroidMapSettings(int offset, int min, int max, String folderName) {
        Map_UseOsmDroidMap = true;
        Map_OsmDroid_TileZoom_Offset = offset;
        Map_OsmDroid_TileZoom_Min = min + Map_OsmDroid_TileZoom_Offset;
        Map_OsmDroid_TileZoom_Max = max + Map_OsmDroid_TileZoom_Offset;
        Map_OsmDroid_TileFolder_Name = folderName;
        MdvMapType = MdvMap.TYPE_OSMDROID;
    }
}
