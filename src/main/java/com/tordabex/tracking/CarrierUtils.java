package com.tordabex.tracking;

import android.content.res.Resources;

import com.VirtueMart.MobileAssistant.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The carriers whose public tracking pages the tracking tab can open. Each carrier has a fixed
 * rank (kept as the chosen carrier id), a pattern for the numbers it issues and a page address in
 * which {number}, and for carriers that ask for the posting date {day}, {month} and {year}, are
 * filled in. Rank 0 is the "choose a carrier" entry that opens no page.
 */
public class CarrierUtils {

  private static final String[][] CARRIERS = {
      // rank, name, code, number pattern, page address
      {"1", "UPS", "ups", "1Z[0-9A-Z]{16}",
          "https://www.ups.com/track?tracknum={number}"},
      {"2", "USPS", "usps", "9[2-5][0-9]{20}|[0-9]{20,22}|[A-Z]{2}[0-9]{9}US",
          "https://tools.usps.com/go/TrackConfirmAction?tLabels={number}"},
      {"3", "FedEx", "fedex", "[0-9]{12}|[0-9]{15}|[0-9]{20}",
          "https://www.fedex.com/fedextrack/?trknbr={number}"},
      {"4", "DHL Express", "dhl", "[0-9]{10}",
          "https://www.dhl.com/en/express/tracking.html?AWB={number}"},
      {"5", "DHL Paket", "dhl_de", "[0-9]{12}|[0-9]{20}|JJD[0-9]{16,18}",
          "https://www.dhl.de/de/privatkunden/pakete-empfangen/verfolgen.html?piececode={number}"},
      {"6", "Deutsche Post", "deutsche_post", "[A-Z]{2}[0-9]{9}DE",
          "https://www.deutschepost.de/sendung/simpleQueryResult.html?form.sendungsnummer={number}"
              + "&form.einlieferungsdatum_tag={day}&form.einlieferungsdatum_monat={month}"
              + "&form.einlieferungsdatum_jahr={year}"},
      {"7", "Royal Mail", "royal_mail", "[A-Z]{2}[0-9]{9}GB",
          "https://www.royalmail.com/track-your-item#/tracking-results/{number}"},
      {"8", "Canada Post", "canada_post", "[0-9]{16}|[A-Z]{2}[0-9]{9}CA",
          "https://www.canadapost-postescanada.ca/track-reperage/en#/search?searchFor={number}"},
      {"9", "Australia Post", "australia_post", "[A-Z]{2}[0-9]{9}AU",
          "https://auspost.com.au/mypost/track/#/details/{number}"},
      {"10", "TNT", "tnt", "[0-9]{9}|GE[0-9]{9}WW",
          "https://www.tnt.com/express/en_gc/site/shipping-tools/tracking.html?searchType=con&cons={number}"},
      {"11", "GLS", "gls", "[0-9]{11}",
          "https://gls-group.eu/EU/en/parcel-tracking?match={number}"},
      {"12", "DPD", "dpd", "[0-9]{14}",
          "https://tracking.dpd.de/status/en_US/parcel/{number}"},
      {"13", "PostNL", "postnl", "3S[0-9A-Z]{11,13}|[A-Z]{2}[0-9]{9}NL",
          "https://postnl.nl/tracktrace/?B={number}"},
      {"14", "Colissimo", "colissimo", "[0-9][A-Z][0-9]{11}|[A-Z]{2}[0-9]{9}FR",
          "https://www.laposte.fr/outils/suivre-vos-envois?code={number}"},
      {"15", "Poste Italiane", "poste_italiane", "[A-Z]{2}[0-9]{9}IT",
          "https://www.poste.it/cerca/index.html#/risultati-spedizioni/{number}"},
      {"16", "Correos", "correos", "[A-Z]{2}[0-9]{9}ES",
          "https://www.correos.es/es/es/herramientas/localizador/envios/detalle?tracking-number={number}"},
  };

  /**
   * The spinner list: the "choose a carrier" entry (rank 0) first, then every carrier by name.
   */
  public static ArrayList<Carrier> getCarriers(Resources resources) {
    ArrayList<Carrier> carriers = getCarriers((String) null);
    carriers.add(0, new Carrier(0, resources.getString(R.string.carrier_choose), "", "", 0));
    return carriers;
  }

  /**
   * Every carrier, those whose numbers look like the given code marked selected and sorted first,
   * the rest after them by name.
   */
  public static ArrayList<Carrier> getCarriers(String trackingCode) {
    String code = normalize(trackingCode);
    ArrayList<Carrier> carriers = new ArrayList<>();
    for (String[] row : CARRIERS) {
      Carrier carrier = new Carrier(Integer.parseInt(row[0]), row[1], row[2], row[4], 0);
      carrier.setSelected(code.length() > 0 && code.matches(row[3]));
      carriers.add(carrier);
    }
    Collections.sort(carriers);
    return carriers;
  }

  /**
   * The tracking page of the carrier with this rank for the number; null for an unknown rank.
   * The date, as the store gives it ("yyyy-MM-dd ..."), fills the posting date where asked for.
   */
  public static String buildTrackingUrl(int rank, String trackingNumber, String trackingDate) {
    for (String[] row : CARRIERS) {
      if (Integer.parseInt(row[0]) == rank) {
        String day = "";
        String month = "";
        String year = "";
        Matcher date = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})")
            .matcher(trackingDate == null ? "" : trackingDate);
        if (date.find()) {
          year = date.group(1);
          month = date.group(2);
          day = date.group(3);
        }
        return row[4].replace("{number}", encode(normalize(trackingNumber)))
            .replace("{day}", day)
            .replace("{month}", month)
            .replace("{year}", year);
      }
    }
    return null;
  }

  private static String normalize(String trackingCode) {
    return trackingCode == null ? "" : trackingCode.replaceAll("\\s", "").toUpperCase(Locale.US);
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return value;
    }
  }
}
