/*
 * Stand-in server handlers: the HTD dataportal (HTD library part). See StandInServer.
 *
 * One XML POST to /portals/dataportal carries one or more processes; each is answered from
 * stubs/data/htd_dataportal.xml (regions, tariffs, prices, stops, departures, journeys, files, news).
 * Login, registration, PIN and personal data stand in for a sign-in service: a login with any PIN
 * is accepted and the alias becomes the user id. Purchase stands in for billing: it answers unpaid unless a
 * test's own call (POST /htd/billing with paid=true) has set the next purchase paid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class DataportalHandlers {
    private static Element data;
    /** This server's address (http://127.0.0.1:PORT): the data's ${base} and the document addresses. */
    private static String base;
    private static boolean nextPurchasePaid = false;
    /** The tickets sold, per user (alias). */
    private static final Map<String, List<String>> tickets = new java.util.HashMap<>();
    private static int sold = 0;
    /** The cancelled tickets, each as its <ticketID> element. */
    private static final List<String> cancelled = new ArrayList<>();
    private static final Map<String, String> userData = new java.util.HashMap<>();
    private static final Map<String, String> regions = new java.util.HashMap<>();
    private static final Map<String, Integer> newsSent = new java.util.HashMap<>();

    private DataportalHandlers() {
    }

    static void register(StandInServer server) {
        base = server.baseUrl();
        server.handle("/portals/dataportal", exchange -> {
            String body = StandInServer.body(exchange);
            StandInServer.send(exchange, 200, "text/xml; charset=UTF-8", answer(body));
        });
        server.handle("/htd/billing", exchange -> {
            Map<String, String> p = StandInServer.params(exchange, StandInServer.body(exchange));
            synchronized (DataportalHandlers.class) {
                nextPurchasePaid = "true".equals(p.get("paid"));
            }
            StandInServer.send(exchange, 200, "text/plain", "paid=" + nextPurchasePaid);
        });
    }

    static synchronized String answer(String requestXml) {
        Element request = parse(requestXml);
        if (request == null || !"mserviceRequest".equals(request.getNodeName()))
            return "<mserviceResponse error=\"1\"><error>Ungueltige Anfrage</error></mserviceResponse>";
        StringBuilder out = new StringBuilder("<mserviceResponse><processes>");
        for (Element process : children(child(request, "processes"), "process")) {
            Element ident = child(process, "ident");
            String alias = text(child(ident, "alias"));
            String scode = text(child(ident, "scode"));
            Element payload = child(process, "data");
            String answer;
            try {
                answer = process(process.getAttribute("act"), alias, scode, payload);
            } catch (RuntimeException e) {
                answer = null;
            }
            if (answer == null)
                return "<mserviceResponse error=\"1\"><error>" + (process.getAttribute("act").equals("generic.TicketErwerbsProzess")
                        ? "Zahlung nicht erfolgt" : "Prozess " + process.getAttribute("act") + " abgelehnt") + "</error></mserviceResponse>";
            out.append("<process id=\"").append(process.getAttribute("id")).append("\">").append(answer).append("</process>");
        }
        return out.append("</processes></mserviceResponse>").toString();
    }

    /** The answer element of one process, or null for a refusal. */
    private static String process(String act, String alias, String scode, Element payload) {
        Element first = firstElement(payload);
        Element inner = first != null && firstElement(first) != null && !first.hasAttributes() ? first : payload;
        switch (act) {
        case "generic.ListOrganisationProzess":
            return listOrganisations(text(child(inner, "search")), find(payload, "gps"));
        case "generic.TarifVersionProzess": {
            Element org = organisation(attr(first, "kvpId"));
            return org == null ? "<tarifVersionResponse kvp=\"-1\" version=\"\"/>"
                    : "<tarifVersionResponse kvp=\"" + org.getAttribute("id") + "\" version=\"" + child(org, "tariff").getAttribute("version") + "\"/>";
        }
        case "generic.DownloadProzess":
            return download(first);
        case "generic.FreischaltenProzess":
            // sign-in stand-in: the alias becomes the user id, any PIN is taken; the news are sent anew
            if (alias.isEmpty() || scode.isEmpty())
                return null;
            newsSent.remove(alias);
            return "<nutzerFreischaltenResponse><freischaltCode>" + esc(alias) + "</freischaltCode><cryptoKey>k"
                    + Math.abs(alias.hashCode()) + "</cryptoKey>" + (region(alias).isEmpty() ? "" : "<orgId>" + region(alias) + "</orgId>")
                    + "<agbs>1</agbs></nutzerFreischaltenResponse>";
        case "web.RegisterProzess": {
            Element reg = "regData".equals(first.getNodeName()) ? first : child(payload, "regData");
            String mode = text(child(reg, "mode"));
            if ("0".equals(mode))
                return "<registerProzessResponse><mode>0</mode><kmTypen><KM_DPA/><KM_KREDITKARTE/></kmTypen>"
                        + "<kontrollFragen><BF_1 displayName=\"Geburtsort\"/></kontrollFragen><countryList><DE displayName=\"Deutschland\"/></countryList><bezTypen><BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/></bezTypen>"
                        + "<agb>" + base + "/htd/agb.html</agb><ds>" + base + "/htd/ds.html</ds></registerProzessResponse>";
            regions.put(text(child(reg, "mob")), text(child(reg, "kvp")));
            return "<registerProzessResponse><mode>" + esc(mode) + "</mode><msisdn>" + esc(text(child(reg, "mob")))
                    + "</msisdn><statusBool>OK</statusBool><procref>R" + Math.abs(text(child(reg, "mob")).hashCode())
                    + "</procref><bezTyp>BEZ_MNO_BILLING</bezTyp></registerProzessResponse>";
        }
        case "web.RequestPINProcess":
            regions.put(text(find(payload, "mob")), text(find(payload, "kvp")));
            return "<requestPINProcessResponse><pin>0</pin></requestPINProcessResponse>";
        case "web.RetrieveNewPinProzess":
            return text(child(first, "answer")).isEmpty() ? "<retrievePinProzessResponse>1</retrievePinProzessResponse>"
                    : "<retrievePinProzessResponse>0</retrievePinProzessResponse>";
        case "generic.ChangePinProzess":
            return scode.isEmpty() ? null : "<changePinResponse>OK</changePinResponse>";
        case "generic.GetKontostandProzess":
            return scode.isEmpty() ? null : "<getKontostandProzessResponse>0,00 EUR</getKontostandProzessResponse>";
        case "generic.ChangeUserDataProcess": {
            // sign-in stand-in: each user's data as last set (first the data file's), stored as sent
            if (scode.isEmpty())
                return null;
            Element set = child(payload, "setUserData");
            if (set != null)
                userData.put(alias, inner(set));
            return "<changeUserDataResponse><userData>" + userData.getOrDefault(alias, inner(child(data(), "userData")))
                    + "</userData></changeUserDataResponse>";
        }
        case "generic.PreisAuskunftProzess":
            return priceAnswer(payload);
        case "generic.TicketErwerbsProzess":
            return purchase(alias, payload);
        case "generic.SyncTicketStoreProzess": {
            // a ticket deleted in the app is not sent again; cancelled ones are sent as invalid (the app clears their barcode)
            Element delete = find(payload, "deleteticket");
            if (delete != null)
                ticketsOf(alias).removeIf(t -> t.contains("<ticketID>" + delete.getAttribute("ticket") + "</ticketID>"));
            return "<syncTicketResponse><systemDate>" + now() + "</systemDate><berechtigungen>" + String.join("", ticketsOf(alias))
                    + "</berechtigungen><ungueltig>" + String.join("", cancelled) + "</ungueltig></syncTicketResponse>";
        }
        case "generic.TicketBestaetigungProzess":
            return "<confirmTicketResponse>OK</confirmTicketResponse>";
        case "web.ManageTicketsProzess": {
            // cancels, with the user's PIN, a ticket this server sold them and has not cancelled yet, until its cancel end
            String id = "<ticketID>" + esc(text(find(payload, "ticket"))) + "</ticketID>";
            String ticket = ticketsOf(alias).stream().filter(t -> t.contains(id)).findFirst().orElse(null);
            if (scode.isEmpty() || cancelled.contains(id) || ticket == null || now().compareTo(text(find(parse(ticket), "endeStorno"))) >= 0)
                return null;
            cancelled.add(id);
            return "<storniereTicketResponse><stornoBestaetigung>OK</stornoBestaetigung></storniereTicketResponse>";
        }
        case "web.ManageNewsProcess": {
            // each news item once per sign-in
            List<Element> news = children(data(), "news");
            StringBuilder sb = new StringBuilder("<manageNewsProzessResponse>");
            for (Element n : news.subList(newsSent.getOrDefault(alias, 0), news.size()))
                sb.append("<message><title>").append(esc(n.getAttribute("title"))).append("</title><text>")
                        .append(esc(text(n))).append("</text></message>");
            newsSent.put(alias, news.size());
            return sb.append("</manageNewsProzessResponse>").toString();
        }
        case "generic.GisServiceProcess": {
            // the tariff area and quality at the position: the first of the region's GIS circles that holds it
            Element query = find(payload, "gisQueryTopSeller");
            double lat = Double.parseDouble(attr(query, "lat")), lon = Double.parseDouble(attr(query, "lon"));
            for (Element a : children(organisation(attr(query, "kvpId")), "gisArea"))
                if (Math.hypot(lat - Double.parseDouble(a.getAttribute("lat")), (lon - Double.parseDouble(a.getAttribute("lon")))
                        * Math.cos(Math.toRadians(lat))) * 111195 <= Double.parseDouble(a.getAttribute("radius")))
                    return "<gis><area area=\"" + a.getAttribute("area") + "\" qual=\"" + a.getAttribute("qual") + "\"/></gis>";
            return "<gis/>";
        }
        case "generic.HaltestellenMonitorProzess":
            return departures(payload);
        case "generic.AuskunftProzess":
        case "ext.AuskunftsAnfrageProzess":
            return journeys(payload);
        case "generic.PreisstufenAuskunftProzess":
            return priceLevels(payload);
        default:
            return null;
        }
    }

    /**
     * The regions; at a gps position those whose bounds hold it; for a search text those whose stops or name
     * hold it, each with the places found (the stops, else the region's name).
     */
    private static String listOrganisations(String search, Element gps) {
        StringBuilder sb = new StringBuilder("<listOrganisation>");
        boolean all = search.isEmpty() || search.equals("*");
        for (Element org : children(data(), "organisation")) {
            String name = org.getAttribute("name");
            if (gps != null && !within(child(org, "bounds"), Double.parseDouble(text(child(gps, "latitude"))),
                    Double.parseDouble(text(child(gps, "longitude")))))
                continue;
            StringBuilder found = new StringBuilder();
            for (Element s : children(org, "stop"))
                if (stopName(org, s.getAttribute("id")).toLowerCase().contains(search.toLowerCase()))
                    found.append("<place>").append(esc(stopName(org, s.getAttribute("id")))).append("</place>");
            if (found.length() == 0 && name.toLowerCase().contains(search.toLowerCase()))
                found.append("<place>").append(esc(name)).append("</place>");
            if (!all && found.length() == 0)
                continue;
            sb.append("<org id=\"").append(org.getAttribute("id")).append("\" name=\"").append(esc(name))
                    .append("\" urlregister=\"").append(esc(org.getAttribute("urlregister"))).append("\" listsToShowIn=\"")
                    .append(org.getAttribute("listsToShowIn")).append("\" assortmentDescr=\"\">")
                    .append(all ? "" : "<places>" + found + "</places>").append("</org>");
        }
        return sb.append("</listOrganisation>").toString();
    }

    private static String download(Element what) {
        Element org = organisation(attr(what, "kvpId"));
        String kind = what.getNodeName();
        if (org == null)
            // an unknown region has nothing to download (no template version either)
            return kind.equals("downloadVersionTemplate") ? "<download><versionTemplate version=\"0\"/></download>" : "<download/>";
        switch (kind) {
        case "downloadTarife":
            return "<download><blob>" + esc(text(child(org, "tariff"))) + "</blob></download>";
        case "downloadVersionTemplate":
            return "<download><versionTemplate version=\"1\"/></download>";
        case "downloadTemplate": {
            // the ticket's named parts (#01=... of its description), then the fields the detail view fills in
            String html = "<html><body><h2><span id=\"FELD_TICKET_01\">##TICKET_01##</span></h2><p><span id=\"FELD_TICKET_02\">##TICKET_02##</span>"
                    + " <span id=\"FELD_TICKET_03\">##TICKET_03##</span> <span id=\"FELD_TICKET_04\">##TICKET_04##</span></p><p>##PREIS##</p>"
                    + "<p>##GUELTIG_AB## - ##GUELTIG_BIS##</p><p><span id=\"FELD_UNGUELTIG\">##UNGUELTIG##</span></p><div id=\"DIV_KONTROLLE\">"
                    + "<img id=\"IMG_BARCODE\" src=\"##BARCODE##\"/><p>##KONTROLL_CODE## ##KM## ##CODEWORT## ##TICKET_ID##</p><p>##SIGNATUR##</p></div></body></html>";
            return "<download><template pv=\"1\" kvp=\"" + org.getAttribute("id") + "\">" + b64(html) + "</template></download>";
        }
        case "downloadLogo": {
            // a plain placeholder: one solid shape of the asked size
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(Integer.parseInt(what.getAttribute("width")),
                    Integer.parseInt(what.getAttribute("height")), java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new java.awt.Color(0x004488));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            return "<download><blob>" + png(img) + "</blob></download>";
        }
        case "downloadFileList": {
            StringBuilder sb = new StringBuilder("<download>");
            for (Element f : children(org, "file"))
                sb.append("<file name=\"").append(esc(f.getAttribute("name"))).append("\" type=\"").append(f.getAttribute("type"))
                        .append("\" date=\"").append(f.getAttribute("date")).append("\"/>");
            return sb.append("</download>").toString();
        }
        case "downloadFile":
            for (Element f : children(org, "file"))
                if (f.getAttribute("name").equals(what.getAttribute("fileName")))
                    return "<download><blob>" + b64(text(f)) + "</blob></download>";
            return null;
        case "downloadStoerungsmeldung": {
            StringBuilder sb = new StringBuilder("<download>");
            for (Element d : children(org, "disruption"))
                sb.append("<message kvp=\"").append(org.getAttribute("id")).append("\" timeStamp=\"").append(d.getAttribute("timeStamp"))
                        .append("\" html=\"").append(esc(text(d))).append("\" url=\"").append(esc(d.getAttribute("url"))).append("\">")
                        .append(esc(text(d))).append("</message>");
            return sb.append("</download>").toString();
        }
        case "downloadStyleInfo":
            return "<stylingInfo><headerColor>#004488</headerColor></stylingInfo>";
        default:
            return null;
        }
    }

    /** Price of the selection: area and user numbers of the selection XML, from the price table. */
    private static int price(Element payload) {
        Element org = organisation(String.valueOf(activeKvp(payload)));
        String area = text(find(payload, "area"));
        // the passenger type is the t attribute of <u t="type">count</u>
        String user = attr(find(payload, "u"), "t");
        if (org == null)
            return -1;
        for (Element p : children(org, "price"))
            if (p.getAttribute("area").equals(area) && (user.isEmpty() || p.getAttribute("user").equals(user)))
                return Integer.parseInt(text(p));
        return -1;
    }

    /** The price, the start of the day chosen (vfdtext, none for a ticket valid from now) and the validity of the time item chosen. */
    private static String priceAnswer(Element payload) {
        int cent = price(payload);
        Element validity = validity(payload);
        if (cent < 0 || validity == null)
            return "<preisAuskunftProzessResponse><available>false</available></preisAuskunftProzessResponse>";
        int minutes = Integer.parseInt(validity.getAttribute("minutes"));
        return "<preisAuskunftProzessResponse><available>true</available><preis>" + euro(cent) + "</preis><servicefee_mno>0,00</servicefee_mno><total_price>"
                + euro(cent) + "</total_price><waehrung>EUR</waehrung>" + (text(find(payload, "vfd")).isEmpty() ? "" : "<vfdtext>" + at(begin(payload)) + "</vfdtext>")
                + "<tarifinfo>Gueltig " + (minutes % 1440 != 0 ? minutes + " Minuten" : minutes / 1440 + (minutes == 1440 ? " Tag" : " Tage"))
                + "</tarifinfo></preisAuskunftProzessResponse>";
    }

    /** The region's validity of the time item chosen, or null. */
    private static Element validity(Element payload) {
        Element validity = null;
        for (Element v : children(organisation(String.valueOf(activeKvp(payload))), "validity"))
            if (v.getAttribute("time").equals(orOne(text(find(payload, "time")))))
                validity = v;
        return validity;
    }

    /** The start of the day chosen (vfd, dd.MM.yyyy), else now. */
    private static long begin(Element payload) {
        String vfd = text(find(payload, "vfd"));
        return vfd.isEmpty() ? System.currentTimeMillis() : java.time.LocalDate.parse(vfd, java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Billing stand-in: unpaid unless a test's own call set the next purchase paid. The ticket is named after the
     * tariff's items chosen, valid for the minutes of its time item from the day chosen (else from now), cancellable
     * for its cancel minutes after the purchase, and carries the control lines the detail view reads: control code,
     * the user's control medium, code word and ticket id, signature.
     */
    private static String purchase(String alias, Element payload) {
        int cent = price(payload);
        Element org = organisation(String.valueOf(activeKvp(payload)));
        if (cent < 0 || alias.isEmpty())
            return null;
        String name = "#01=" + itemName(org, "ts", text(find(payload, "ts"))) + "#02=" + itemName(org, "area", text(find(payload, "area")))
                + "#03=" + itemName(org, "user", attr(find(payload, "u"), "t")) + "#04=" + itemName(org, "time", text(find(payload, "time")));
        Element validity = validity(payload);
        if (!nextPurchasePaid || validity == null)
            return null;
        nextPurchasePaid = false;
        String id = "T" + (1000 + sold++);
        String now = now();
        // valid from the start of the day chosen, else from now
        long begin = begin(payload);
        String code = String.format("%08d", Math.abs((id + alias + now).hashCode()) % 100000000);
        String control = code + "\n" + userField(alias, "cmNumber") + "\n" + Integer.toHexString(now.substring(0, 10).hashCode()).toUpperCase()
                + " " + id + "\n" + Integer.toHexString((id + code + name).hashCode());
        String ticket = "<berechtigung><ticketID>" + id + "</ticketID><sekundaerKvp>" + activeKvp(payload) + "</sekundaerKvp><pv>1</pv>"
                + "<beschreibung>" + esc(name) + "</beschreibung><formattedPreis>" + euro(cent) + " EUR</formattedPreis><barcode>" + barcode(id) + "</barcode>"
                + "<sicherheitsMerkmal>" + esc(control) + "</sicherheitsMerkmal><berechtigungsDate>" + now + "</berechtigungsDate><gueltigkeitsBeginn>"
                + at(begin) + "</gueltigkeitsBeginn><gueltigkeitsEnde>" + at(begin + Integer.parseInt(validity.getAttribute("minutes")) * 60000L)
                + "</gueltigkeitsEnde><endeStorno>" + inMinutes(Integer.parseInt(validity.getAttribute("cancel"))) + "</endeStorno><status>1</status>"
                + "<nutzerTyp>" + orOne(attr(find(payload, "u"), "t")) + "</nutzerTyp><komfort>" + orOne(text(find(payload, "comf")))
                + "</komfort><qualitaet>" + orOne(text(find(payload, "qual"))) + "</qualitaet><gebietsGueltigkeit>"
                + orOne(text(find(payload, "area"))) + "</gebietsGueltigkeit><zeitGueltigkeit>" + orOne(text(find(payload, "time")))
                + "</zeitGueltigkeit><additionalInfo><from needFromTo=\"0\"></from></additionalInfo></berechtigung>";
        ticketsOf(alias).add(ticket);
        return "<ticketErwerbsProzessResponse><preis>" + euro(cent) + "</preis><waehrung>EUR</waehrung><agText>OK</agText><berechtigungen>"
                + ticket + "</berechtigungen></ticketErwerbsProzessResponse>";
    }

    /** The next run of each of the stop's departures at or after the time asked, by time, each with the runs before and after it. */
    private static String departures(Element payload) {
        Element org = organisation(text(find(payload, "orgId")));
        String stop = stopId(org, text(find(payload, "hstVon")) + text(find(payload, "ortHstVon")));
        LocalDateTime asked = asked(payload);
        List<String[]> found = new ArrayList<>();
        if (org != null)
            for (Element d : children(org, "departure"))
                if (d.getAttribute("stop").equals(stop)) {
                    LocalDateTime run = run(d, asked, 0, false);
                    found.add(new String[] { xml(run), "<abfahrt><haltestelleText>" + esc(stopName(org, stop)) + "</haltestelleText><fahrzeug><linieText>"
                            + esc(d.getAttribute("line")) + "</linieText><richtungText>" + esc(d.getAttribute("direction"))
                            + "</richtungText></fahrzeug><datumZeit>" + xml(run) + "</datumZeit>" + beforeAfter(d, run, 0) + "</abfahrt>" });
                }
        found.sort((x, y) -> x[0].compareTo(y[0]));
        StringBuilder sb = new StringBuilder("<hstmonProzessResponse><abfahrtsmonitor>");
        for (String[] f : found)
            sb.append(f[1]);
        return sb.append("</abfahrtsmonitor></hstmonProzessResponse>").toString();
    }

    /** Journeys between two stops; stop candidates for a single typed stop; a journey by its reference. */
    private static String journeys(Element payload) {
        Element org = organisation(text(find(payload, "orgId")));
        String ref = text(find(payload, "ref"));
        if (!ref.isEmpty())
            for (Element o : children(data(), "organisation"))
                for (Element j : children(o, "journey"))
                    if (j.getAttribute("id").equals(ref))
                        return "<auskunftProzessResponse><kvpid>" + o.getAttribute("id") + "</kvpid><verbindungen>"
                                + connection(o, j, asked(payload), false) + "</verbindungen></auskunftProzessResponse>";
        String fromText = text(find(payload, "hstVon")) + text(find(payload, "ortHstVon"));
        String toText = text(find(payload, "hstNach")) + text(find(payload, "ortHstNach"));
        StringBuilder sb = new StringBuilder("<auskunftProzessResponse><kvpid>" + attr(org, "id") + "</kvpid>");
        if (org != null && (toText.isEmpty() || toText.equals("dummy"))) {
            sb.append("<start>");
            for (Element s : children(org, "stop"))
                if (!fromText.isEmpty() && (s.getAttribute("place") + ", " + s.getAttribute("name")).toLowerCase().contains(fromText.toLowerCase()))
                    sb.append("<itemMitOrt><haltestelleText>").append(esc(stopName(org, s.getAttribute("id"))))
                            .append("</haltestelleText><haltestelleId>").append(s.getAttribute("id")).append("</haltestelleId></itemMitOrt>");
            return sb.append("</start></auskunftProzessResponse>").toString();
        }
        String from = stopId(org, fromText), to = stopId(org, toText);
        sb.append("<verbindungen>");
        if (org != null)
            for (Element j : children(org, "journey"))
                if (j.getAttribute("from").equals(from) && j.getAttribute("to").equals(to))
                    sb.append(connection(org, j, asked(payload), "true".equals(text(find(payload, "isArrival")))));
        return sb.append("</verbindungen></auskunftProzessResponse>").toString();
    }

    /**
     * The journey's first run at or after the time asked (arriving: its last run arriving by then), with the line and
     * times as the title's second part, and the times of the runs before and after it (arriving: their arrivals).
     */
    private static String connection(Element org, Element j, LocalDateTime asked, boolean arriving) {
        String from = j.getAttribute("from"), to = j.getAttribute("to");
        int minutes = Integer.parseInt(j.getAttribute("minutes"));
        LocalDateTime run = run(j, asked, arriving ? minutes : 0, arriving);
        return "<verbindung><titel>" + esc(j.getAttribute("line")) + "|" + run.toLocalTime() + " - " + run.plusMinutes(minutes).toLocalTime()
                + "</titel><teilstrecken><teilstrecke><von><haltestelleText>"
                + esc(stopName(org, from)) + "</haltestelleText><datumZeit>" + xml(run) + "</datumZeit></von><nach><haltestelleText>"
                + esc(stopName(org, to)) + "</haltestelleText><datumZeit>" + xml(run.plusMinutes(minutes))
                + "</datumZeit></nach><fahrzeug><linieText>" + esc(j.getAttribute("line")) + "</linieText></fahrzeug></teilstrecke></teilstrecken>"
                + product(j) + beforeAfter(j, run, arriving ? minutes : 0) + "</verbindung>";
    }

    /** The price level of a journey as the product parameter "area". */
    private static String product(Element j) {
        return "<produktParameter><gebiet><parameterNr>" + j.getAttribute("level") + "</parameterNr><parameterText>Preisstufe "
                + j.getAttribute("level") + "</parameterText></gebiet></produktParameter>";
    }

    private static String priceLevels(Element payload) {
        Element org = organisation(text(find(payload, "orgId")));
        String from = stopId(org, text(find(payload, "hstVon")) + text(find(payload, "ortHstVon")));
        String to = stopId(org, text(find(payload, "hstNach")) + text(find(payload, "ortHstNach")));
        StringBuilder sb = new StringBuilder("<psaProzessResponse><routen>");
        int empty = sb.length();
        if (org != null)
            for (Element j : children(org, "journey"))
                if (j.getAttribute("from").equals(from) && j.getAttribute("to").equals(to) || j.getAttribute("from").equals(to) && j.getAttribute("to").equals(from))
                    sb.append("<route><title>Preisstufe ").append(j.getAttribute("level")).append("</title><detail>Linie ")
                            .append(esc(j.getAttribute("line"))).append("</detail>").append(product(j)).append("<pv>1</pv></route>");
        // no price level between the stops (either way): refused with an error
        return sb.length() == empty ? null : sb.append("</routen></psaProzessResponse>").toString();
    }

    // --- timetable ---

    /** The time a request asks for (datum dd.MM.yyyy, zeit HH:mm), else now. */
    private static LocalDateTime asked(Element payload) {
        String datum = text(find(payload, "datum")), zeit = text(find(payload, "zeit"));
        return datum.isEmpty() || zeit.isEmpty() ? LocalDateTime.now().withSecond(0).withNano(0)
                : LocalDateTime.of(LocalDate.parse(datum, DateTimeFormatter.ofPattern("dd.MM.yyyy")), LocalTime.parse(zeit));
    }

    /** The runs of a departure or journey on a day: the first (HH:mm), then one each interval minutes up to the last. */
    private static List<LocalDateTime> runs(Element e, LocalDate day) {
        List<LocalDateTime> runs = new ArrayList<>();
        LocalDateTime last = day.atTime(LocalTime.parse(e.getAttribute("last")));
        for (LocalDateTime r = day.atTime(LocalTime.parse(e.getAttribute("first"))); !r.isAfter(last); r = r.plusMinutes(Integer.parseInt(e.getAttribute("interval"))))
            runs.add(r);
        return runs;
    }

    /** The first run whose time plus shift minutes is at or after t; with last, the last run whose time plus shift is at or before t. */
    private static LocalDateTime run(Element e, LocalDateTime t, int shift, boolean last) {
        LocalDateTime found = null;
        for (LocalDate day = t.toLocalDate().minusDays(1); day.isBefore(t.toLocalDate().plusDays(2)); day = day.plusDays(1))
            for (LocalDateTime r : runs(e, day))
                if (last ? !r.plusMinutes(shift).isAfter(t) : found == null && !r.plusMinutes(shift).isBefore(t))
                    found = r;
        return found;
    }

    /** The times (plus shift minutes) of the runs before and after a run, as the library reads them. */
    private static String beforeAfter(Element e, LocalDateTime run, int shift) {
        return "<datumZeitFruehereFahrt>" + xml(run(e, run.minusMinutes(1), 0, true).plusMinutes(shift)) + "</datumZeitFruehereFahrt><datumZeitSpaetereFahrt>"
                + xml(run(e, run.plusMinutes(1), 0, false).plusMinutes(shift)) + "</datumZeitSpaetereFahrt>";
    }

    private static String xml(LocalDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    // --- data lookups ---

    private static Element data() {
        if (data == null) {
            File file = new File(System.getProperty("standin.data", "stubs/data"), "htd_dataportal.xml");
            try {
                String xml = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", base);
                data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return data;
    }

    private static Element organisation(String id) {
        for (Element org : children(data(), "organisation"))
            if (org.getAttribute("id").equals(id))
                return org;
        return null;
    }

    private static int activeKvp(Element payload) {
        String kvp = text(find(payload, "tid"));
        return kvp.isEmpty() ? 42 : Integer.parseInt(kvp);
    }

    /** A stop given by id or by (part of) its name. */
    private static String stopId(Element org, String text) {
        if (org == null || text.isEmpty())
            return "";
        for (Element s : children(org, "stop"))
            if (s.getAttribute("id").equals(text) || text.contains(s.getAttribute("name")))
                return s.getAttribute("id");
        for (Element s : children(org, "stop"))
            if (s.getAttribute("place").equals(text))
                return s.getAttribute("id");
        return "";
    }

    /** The name of the tariff's item of that kind (ts, area, user, time) by its 1-based number. */
    private static String itemName(Element org, String kind, String number) {
        return com.google.gson.JsonParser.parseString(text(child(org, "tariff"))).getAsJsonObject().getAsJsonObject(kind).getAsJsonArray("item")
                .get(Integer.parseInt(orOne(number)) - 1).getAsJsonObject().get("name").getAsString();
    }

    /** A field of the user's personal data (as last set, first the data file's). */
    private static String userField(String alias, String name) {
        return text(find(parse("<userData>" + userData.getOrDefault(alias, inner(child(data(), "userData"))) + "</userData>"), name));
    }

    /** The user's region: that of their registration or PIN request, else the one whose places hold their address's city. */
    private static String region(String alias) {
        if (organisation(regions.getOrDefault(alias, "")) != null)
            return regions.get(alias);
        for (Element org : children(data(), "organisation"))
            for (Element s : children(org, "stop"))
                if (s.getAttribute("place").equals(userField(alias, "city")))
                    return org.getAttribute("id");
        return "";
    }

    private static boolean within(Element bounds, double lat, double lon) {
        return bounds != null && lat >= Double.parseDouble(bounds.getAttribute("south")) && lat <= Double.parseDouble(bounds.getAttribute("north"))
                && lon >= Double.parseDouble(bounds.getAttribute("west")) && lon <= Double.parseDouble(bounds.getAttribute("east"));
    }

    private static String stopName(Element org, String id) {
        for (Element s : children(org, "stop"))
            if (s.getAttribute("id").equals(id))
                return s.getAttribute("place") + ", " + s.getAttribute("name");
        return "";
    }

    // --- XML helpers ---

    private static Element parse(String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null)
            return list;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i) instanceof Element && (name == null || nodes.item(i).getNodeName().equals(name)))
                list.add((Element) nodes.item(i));
        return list;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element firstElement(Element parent) {
        return child(parent, null);
    }

    /** The first element of that name anywhere below parent. */
    private static Element find(Element parent, String name) {
        if (parent == null)
            return null;
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Node node) {
        return node == null ? "" : node.getTextContent().trim();
    }

    /** The children of e as XML text. */
    private static String inner(Element e) {
        StringBuilder sb = new StringBuilder();
        try {
            javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Element c : children(e, null)) {
                java.io.StringWriter w = new java.io.StringWriter();
                t.transform(new javax.xml.transform.dom.DOMSource(c), new javax.xml.transform.stream.StreamResult(w));
                sb.append(w);
            }
        } catch (javax.xml.transform.TransformerException x) {
            throw new IllegalStateException(x);
        }
        return sb.toString();
    }

    private static String attr(Element e, String name) {
        return e == null ? "" : e.getAttribute(name);
    }

    /** The text as a bar code: one black or white bar per bit, as a Base64 PNG. */
    private static String barcode(String id) {
        byte[] bits = id.getBytes(StandardCharsets.US_ASCII);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(bits.length * 8, 20, java.awt.image.BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < bits.length * 8; x++)
            for (int y = 0; y < 20; y++)
                img.setRGB(x, y, ((bits[x / 8] >> (7 - x % 8)) & 1) == 1 ? 0 : 0xffffff);
        return png(img);
    }

    private static String png(java.awt.image.BufferedImage img) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** A 1-based parameter number of the selection; 1 when the selection has none. */
    private static String orOne(String s) {
        return s.isEmpty() ? "1" : s;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String euro(int cent) {
        return (cent / 100) + "," + String.format("%02d", cent % 100);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static String inMinutes(int minutes) {
        return at(System.currentTimeMillis() + minutes * 60000L);
    }

    private static String at(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis));
    }

    private static List<String> ticketsOf(String alias) {
        return tickets.computeIfAbsent(alias, a -> new ArrayList<>());
    }
}
