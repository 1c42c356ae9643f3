/*
 * Stand-in server handlers for the ticketing part. It stands in for two servers:
 * - the mobile ticketing service (GET /ticketing/...&kvpid=<net>): the tickets of a traffic network
 *   from stubs/data/ticketing_tickets.csv, as the XML AvailableTicketsResponseHandler reads;
 * - the HandyTicket sale and payment service (POST /htd/, Base64 of an <mserviceRequest>).
 *   This is billing: a purchase is answered "payment not made" (error 402) unless a test's own call
 *   to paymentMade(alias) has recorded a payment for that customer; each ticket sold uses one payment.
 *   A sold ticket is valid for its product's validity (the file's last column) from now, or from the
 *   start of the day its validDateFrom option chose.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class TicketingHandlers {
    /** Payments made, per customer alias; only tests set them. */
    private static final Map<String, AtomicInteger> PAYMENTS = new ConcurrentHashMap<>();
    private static final AtomicInteger SOLD = new AtomicInteger();

    private TicketingHandlers() {
    }

    /** Records one payment as made by the customer with this alias (for tests only). */
    public static void paymentMade(String alias) {
        PAYMENTS.computeIfAbsent(alias, a -> new AtomicInteger()).incrementAndGet();
    }

    static void register(StandInServer server) {
        server.handle("/ticketing/", TicketingHandlers::availableTickets);
        server.handle("/htd/", TicketingHandlers::handyTicket);
    }

    private static List<String> data() throws IOException {
        Path file = Paths.get(System.getProperty("standin.data", "stubs/data"), "ticketing_tickets.csv");
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void availableTickets(HttpExchange exchange) throws IOException {
        // the client appends "&kvpid=<net>" to its base URL, with or without a query part before it
        Matcher m = Pattern.compile("[?&]kvpid=([^&/?]*)").matcher(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
        String net = m.find() ? m.group(1) : "";
        StringBuilder tickets = new StringBuilder();
        StringBuilder places = new StringBuilder();
        for (String line : data()) {
            String[] f = line.split(";", -1);
            if (line.startsWith("#") || f.length < 3) {
                continue;
            }
            boolean place = f[0].equals("place");
            if (!net.isEmpty() && !(place ? f[1] : f[0]).equals(net)) {
                continue;
            }
            if (place) {
                for (String p : f[2].split(",")) {
                    places.append("<place>").append(esc(p)).append("</place>");
                }
                continue;
            }
            tickets.append("<ticket><id>").append(f[1]).append("</id><key>").append(f[2]).append("</key><name>")
                    .append(esc(f[3])).append("</name><fare>").append(f[4]).append("</fare><currency>EUR</currency>");
            for (String option : f[5].split(",")) {
                if (option.isEmpty()) continue;
                String[] kv = option.split("=", 2);
                tickets.append('<').append(kv[0]).append('>').append(kv.length > 1 ? kv[1] : "place")
                        .append("</").append(kv[0]).append('>');
            }
            tickets.append("</ticket>");
        }
        StandInServer.send(exchange, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><availableTickets><version>1</version><tickets>"
                + tickets + "</tickets><places>" + places + "</places></availableTickets>");
    }

    private static void handyTicket(HttpExchange exchange) throws IOException {
        String response;
        try {
            byte[] xml = Base64.getDecoder().decode(StandInServer.body(exchange).trim());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            Element process = (Element) doc.getElementsByTagName("process").item(0);
            String alias = doc.getElementsByTagName("alias").item(0).getTextContent();
            String act = process.getAttribute("act");
            if (!"purchaseTicket".equals(act)) {
                response = error(400, "Unknown process " + act);
            } else {
                Element ticket = (Element) doc.getElementsByTagName("ticket").item(0);
                AtomicInteger payments = PAYMENTS.get(alias);
                if (payments == null || payments.getAndUpdate(n -> Math.max(0, n - 1)) <= 0) {
                    response = error(402, "Payment has not been made");
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    String[] product = data().stream().map(line -> line.split(";", -1))
                            .filter(f -> f.length > 6 && f[1].equals(ticket.getAttribute("id"))).findFirst().get();
                    Date from = new Date();
                    NodeList options = ticket.getElementsByTagName("option");
                    for (int i = 0; i < options.getLength(); i++) {
                        Element option = (Element) options.item(i);
                        if (option.getAttribute("type").equals("validDateFrom")) {
                            // the option's value is the chosen date as Date.toString() gives it
                            Date chosen = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(option.getAttribute("value"));
                            from = Date.from(chosen.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
                        }
                    }
                    Date to = new Date(from.getTime() + Duration.parse(product[6]).toMillis());
                    response = "<mserviceResponse><processes><process id=\"" + process.getAttribute("id") + "\"><ticket id=\"HT"
                            + SOLD.incrementAndGet() + "-" + ticket.getAttribute("id") + "\" validFrom=\"" + format.format(from)
                            + "\" validTo=\"" + format.format(to) + "\"/></process></processes></mserviceResponse>";
                }
            }
        } catch (Exception e) {
            response = error(400, "Bad request: " + e);
        }
        StandInServer.send(exchange, 200, "text/xml; charset=ISO-8859-2", response.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String error(int code, String text) {
        return "<mserviceResponse error=\"" + code + "\"><processes><process><error>" + esc(text) + "</error></process></processes></mserviceResponse>";
    }
}
