/*
 * Collects fixed location id strings, plus two prebuilt LocationInfo values for New York and Saint
 * Petersburg made when the class is loaded. The static initializer creates one DOM
 * DocumentBuilder. For each city it then builds a new Document whose root is a single location
 * element, and ServerLocationInfo reads that element's attributes: a gn:-prefixed id, a digest,
 * icao, a season map, time zone, coordinates, a path and a name. Location.resolveId uses
 * ID_NEW_YORK when there is no home id.
 */
package yo.lib.model.location;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rs.lib.Log2;

public class LocationConstants
{
	public static final String ID_GN_RUSSIA = "2017370";

	public static final String ID_NEW_YORK = "5128581";
	public static final String ID_SPB = "498817";
	public static final String ID_SYDNEY = "2147714";
	public static final String ID_UK = "2635167";
	public static final String ID_INDIA = "1269750";
	public static final String ID_AUSTRALIA = "2077456";
	public static final String ID_JAPAN = "1861060";
	public static final String ID_SOUTH_AFRICA = "953987";
	public static final String ID_HONG_KONG = "1819730";
	public static final String ID_OXFORD = "2640729";
	public static final String ID_THAILAND = "1605651";
	public static final String ID_LA = "5368361";
	public static final String ID_STATE_NEW_YORK = "5128638";
	public static final String ID_STATE_CALIFORNIA = "5332921";
	public static final String ID_IRELAND = "2963597";
	public static final String ID_PARIS = "2988507";

	/**
	 * Membership is tested by exact string match against these ids.
	 */
	public static final String[] LEFT_HAND_TRAFFIC_COUNTRIES = 
	{ ID_UK, ID_INDIA, ID_JAPAN,ID_AUSTRALIA, ID_SOUTH_AFRICA, ID_THAILAND, ID_HONG_KONG, ID_IRELAND};
	
	/**
	 * Assigned by the static initializer below from the built location elements.
	 */
	public static LocationInfo NEW_YORK_INFO;
	public static LocationInfo SPB_INFO;
	
	public static final String ID_AUTO = "auto";

    public static final String ALL_CONTINENTS = "#allContinents";
    
    public static final String ALL_REGIONS = "#allRegions";

	public static final String ID_GN_US = "6252001";
	public static final String ID_GN_CANADA = "6251999";
	public static final String ID_GN_BELARUS = "630336";
	public static final String ID_GN_UKRAINE = "690791";
	public static final String ID_GN_KAZAKHSTAN = "1522867";
	public static final String ID_GN_GRECE = "390903";
	
	public final static String ID_OSLO = "3143244";

	static
	{
		// One builder serves both documents. Each city gets its own Document, because a document
		// can hold only one root element.
		DocumentBuilder dom = null;
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		domFactory.setIgnoringComments(true);
		domFactory.setIgnoringElementContentWhitespace(true);
		try
		{
			dom = domFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			Log2.warning("WeatherCache(), error creating myDom: " + e.getMessage());
		}
		{
			Document doc = dom.newDocument();
			Element e = doc.createElement("location");
			// The id attribute carries a gn: prefix in front of the bare constant.
			e.setAttribute("id", "gn:" + ID_NEW_YORK);
			e.setAttribute("e_digest", "1ddb13819a28025a4dec39acf66bf5f4_-5:00");
			e.setAttribute("icao", "KNYC");
			// Pairs of a month.day date and a season name, separated by slashes, in calendar
			// order.
			e.setAttribute("seasonMap", "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter");
			e.setAttribute("timeZone", "-5:00");
			e.setAttribute("lon", "-74.01");
			e.setAttribute("lat", "40.71");
			// The path chains the country, state and city ids, separated by slashes.
			e.setAttribute("path", LocationConstants.ID_GN_US + "/" + LocationConstants.ID_STATE_NEW_YORK + "/" + ID_NEW_YORK);
			e.setAttribute("name", "New York City");
			// The element is made the document root before ServerLocationInfo reads it.
			doc.appendChild(e);
			NEW_YORK_INFO = new LocationInfo(new ServerLocationInfo(e));
		}

		{
			Document doc = dom.newDocument();
			Element e = doc.createElement("location");
			e.setAttribute("id", "gn:" + ID_SPB);
			e.setAttribute("e_digest", "b58df474f230e7dc0a43a7417e5ba0d5_4:00");
			e.setAttribute("icao", "ULLI");
			e.setAttribute("seasonMap", "03.01:naked/05.01:spring/06.01:summer/10.01:autumn/10.29:naked/12.01:winter");
			e.setAttribute("timeZone", "4:00");
			e.setAttribute("lon", "30.26");
			e.setAttribute("lat", "59.89");
			// The same three-part, slash-separated form as New York's path, with the middle part
			// given as a literal.
			e.setAttribute("path", LocationConstants.ID_GN_RUSSIA + "/536203/" + ID_SPB);
			e.setAttribute("name", "Saint Petersburg");
			doc.appendChild(e);
			SPB_INFO = new LocationInfo(new ServerLocationInfo(e));
		}
	}

}
