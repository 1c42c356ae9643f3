package de.norlalin.htd.android.lib.config;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable holder of the settings passed in from outside; the version constant is unrelated to
 * serialVersionUID.
 */
public final class ExternalConnector implements Serializable {

    public static final long EXTERNAL_CONNECTOR_VERSION = 1;
    public static final String EXTERNAL_CONNECTOR_NAME = "EXTERNAL_CONNECTOR";

    /** ID used to identify Essen
     */
    public static final int REGION_ESSEN_ID = 44;
    /**
     * Region ids are plain numbers compared elsewhere; they must not change once in use.
     */
    public static final int REGION_KVB_ID = 104;

    /**
     * Function codes are grouped by number range, with gaps; new codes must not reuse any existing
     * value such as 99, 110 or 1000.
     */
    public final static int FUNKTION_TICKETKAUF = 1;
    public final static int FUNKTION_GEKAUFTETICKETS = 2;
    public final static int FUNKTION_FAVORITEN = 3;
    public final static int FUNKTION_REGIONSWAHL = 4;
    public final static int FUNKTION_KONTO_EINSTELLUNGEN = 5;
    public final static int FUNKTION_MITTEILUNGEN = 6;
    public final static int FUNKTION_HILFE = 7;
    public final static int FUNKTION_TOPSELLER = 10;
    public final static int FUNKTION_TICKET_SPEICHERN = 11;
    public final static int FUNKTION_FROM_EXTERNAL_CONNECTION = 12;

    /**
     * Values for result; zero, the default, matches neither.
     */
    public final static int RESULT_OK = 1;
    public final static int RESULT_ERROR = 2;

    public final static int FUNKTION_AUSKUNFT = 20;
    public final static int FUNKTION_VERBINDUNGSAUSKUNFT = 21;
    public final static int FUNKTION_PREISSTUFENAUSKUNFT = 22;
    public final static int FUNKTION_HALTESTELLENMONITOR = 23;
    public final static int FUNKTION_LINIENNETZPLAENE = 24;
    public final static int FUNKTION_STOERUNGSMELDUNGEN = 25;
    public final static int FUNKTION_WEBVIEW = 26;
    public final static int FUNKTION_BIKE_OVERVIEW = 110;

    public final static int FUNKTION_LOGIN = 99;

    public final static int FUNKTION_FAVORIT_KAUFEN = 30;
    public final static int FUNKTION_FAVORIT_LOESCHEN = 31;

    public final static int FUNKTION_KAUF_MIT_AUSKUNFT_ERGEBNIS = 40;

    public final static int FUNKTION_SYNCHRONISATION = 50;

    public final static int FUNKTION_TICKETFAVORITEN = 60;

    public final static int FUNKTION_TOPSELLER_SUCHEN = 70;
    public final static int FUNKTION_TOPSELLER_KAUFEN = 71;

    /** "Extended" home screen
     *
     */
    public final static int FUNKTION_EXT_HOMESCREEN = 1000;

    public final static int FUNKTION_DATEN_LOESCHEN = 80;

    private String pv = null;
    private String start = null;
    private String end = null;

    private String area = null;
    private String comfort = null;
    private int initialKvp = 0;
    /**
     * Update is switched on unless turned off.
     */
    private boolean doUpdate = true;

    private boolean backButtonDefault = false;

    /**
     * Starts as an empty array, not null, but the setter accepts null.
     */
    private int[] availableFunctions = new int[0];

    private int startFunction = 0;

    private int favorit = 0;

    private int result = 0;

    /**
     * Stays null until set, so getGeoCoordinate may return null.
     */
    private double[] geoCoordinate = null;

    private int topseller = 0;

    private String auskunftRequest = "";
    private String auskunftRequestID = "";
    private String ticketkaufResponse = "";

    private boolean confirmTicket = false;

    /**
     * msisdn and pin default to empty strings and are stored without changes.
     */
    private String msisdn = "";
    private String pin = "";

    private String webViewTitle = "";
    private String webViewUrl = "";

    /**
     * Read back through getColor, set through setFontColor; null means no color given.
     */
    private String fontColor = null;

    /**
     * favoriten is created lazily on first get, while topsellers may be returned as null.
     */
    private HashMap favoriten = null;
    private HashMap topsellers = null;

    /**
     * @return the area
     */
    public String getArea() {
        return area;
    }

    /**
     * @return the auskunftRequest
     */
    public String getAuskunftRequest() {
        return auskunftRequest;
    }

    /**
     * @return the auskunftRequestID
     */
    public String getAuskunftRequestID() {
        return auskunftRequestID;
    }

    /**
     * @return the availableFunctions
     */
    public int[] getAvailableFunctions() {
        // Returns the stored array itself, so changes by the caller change this object.
        return availableFunctions;
    }

    /**
     * @return the text color
     */
    public String getColor() {
        return fontColor;
    }

    /**
     * @return the comfort
     */
    public String getComfort() {
        return comfort;
    }

    /**
     * @return the end
     */
    public String getEnd() {
        return end;
    }

    /**
     * @return the favorit
     */
    public int getFavorit() {
        return favorit;
    }

    /**
     * @return the favoriten
     */
    public HashMap getFavoriten() {
        // Creates and keeps an empty map so callers never see null from this getter.
        if (favoriten == null) {
            favoriten = new HashMap();
        }
        return favoriten;
    }

    /**
     * @return the geoCoordinate
     */
    public double[] getGeoCoordinate() {
        return geoCoordinate;
    }

    public int getInitialKvp() {
        return initialKvp;
    }

    /**
     * @return the msisdn
     */
    public String getMsisdn() {
        return msisdn;
    }

    /**
     * @return the pin
     */
    public String getPin() {
        return pin;
    }

    /**
     * @return the pv
     */
    public String getPv() {
        return pv;
    }

    /**
     * @return the result
     */
    public int getResult() {
        return result;
    }

    /**
     * @return the start
     */
    public String getStart() {
        return start;
    }

    /**
     * @return the startFunction
     */
    public int getStartFunction() {
        return startFunction;
    }

    /**
     * @return the ticketkaufResponse
     */
    public String getTicketkaufResponse() {
        return ticketkaufResponse;
    }

    /**
     * @return the topseller
     */
    public int getTopseller() {
        return topseller;
    }

    /**
     * @return the topsellers
     */
    public HashMap getTopsellers() {
        // May return null, unlike getFavoriten.
        return topsellers;
    }

    /**
     * @return the webViewTitle
     */
    public String getWebViewTitle() {
        return webViewTitle;
    }

    /**
     * @return the webViewUrl
     */
    public String getWebViewUrl() {
        return webViewUrl;
    }

    public boolean isBackButtonDefault() {
        return backButtonDefault;
    }

    /**
     * @return the confirmTicket
     */
    public boolean isConfirmTicket() {
        return confirmTicket;
    }

    /**
     * @return the doUpdate
     */
    public boolean isDoUpdate() {
        return doUpdate;
    }

    /**
     * @param area the area to set
     */
    public void setArea(String area) {
        this.area = area;
    }

    /**
     * @param auskunftRequest the auskunftRequest to set
     */
    public void setAuskunftRequest(String auskunftRequest) {
        this.auskunftRequest = auskunftRequest;
    }

    /**
     * @param auskunftRequestID the auskunftRequestID to set
     */
    public void setAuskunftRequestID(String auskunftRequestID) {
        this.auskunftRequestID = auskunftRequestID;
    }

    /**
     * @param availableFunctions the availableFunctions to set
     */
    public void setAvailableFunctions(int[] availableFunctions) {
        this.availableFunctions = availableFunctions;
    }

    public void setBackButtonDefault(boolean backButtonDefault) {
        this.backButtonDefault = backButtonDefault;
    }

    /**
     * @param comfort the comfort to set
     */
    public void setComfort(String comfort) {
        this.comfort = comfort;
    }

    /**
     * @param confirmTicket the confirmTicket to set
     */
    public void setConfirmTicket(boolean confirmTicket) {
        this.confirmTicket = confirmTicket;
    }

    /**
     * @param doUpdate the doUpdate to set
     */
    public void setDoUpdate(boolean doUpdate) {
        this.doUpdate = doUpdate;
    }

    /**
     * @param end the end to set
     */
    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * @param favorit the favorit to set
     */
    public void setFavorit(int favorit) {
        this.favorit = favorit;
    }

    /**
     * @param favoriten the favoriten to set
     */
    public void setFavoriten(HashMap favoriten) {
        this.favoriten = favoriten;
    }

    /**
     * @param fontColor the fontColor to set
     */
    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * @param geoCoordinate the geoCoordinate to set
     */
    public void setGeoCoordinate(double[] geoCoordinate) {
        this.geoCoordinate = geoCoordinate;
    }

    public void setInitialKvp(int initialKvp) {
        this.initialKvp = initialKvp;
    }

    /**
     * @param msisdn the msisdn to set
     */
    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    /**
     * @param pin the pin to set
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * @param pv the pv to set
     */
    public void setPv(String pv) {
        this.pv = pv;
    }

    /**
     * @param result the result to set
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * @param start the start to set
     */
    public void setStart(String start) {
        this.start = start;
    }

    /**
     * @param startFunction the startFunction to set
     */
    public void setStartFunction(int startFunction) {
        this.startFunction = startFunction;
    }

    /**
     * @param ticketkaufResponse the ticketkaufResponse to set
     */
    public void setTicketkaufResponse(String ticketkaufResponse) {
        this.ticketkaufResponse = ticketkaufResponse;
    }

    /**
     * @param topseller the topseller to set
     */
    public void setTopseller(int topseller) {
        this.topseller = topseller;
    }

    /**
     * @param topsellers the topsellers to set
     */
    public void setTopsellers(HashMap topsellers) {
        this.topsellers = topsellers;
    }

    /**
     * @param webViewTitle the webViewTitle to set
     */
    public void setWebViewTitle(String webViewTitle) {
        this.webViewTitle = webViewTitle;
    }

    /**
     * @param webViewUrl the webViewUrl to set
     */
    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }
}
