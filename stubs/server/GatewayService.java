/*
 * Part of the conference server stand-in: the dial-in gateways,
 * /clicktodial/roamingcaller.php sService=42 (GatewaysLoader).
 */
package server;

import java.util.ArrayList;
import java.util.List;

import server.ConferenceServer.Exchange;

class GatewayService {

	/** The numbers of one country through which the conferences can be dialled. */
	static class Gateways {
		final String country;
		final String prefix;
		final List<String> numbers = new ArrayList<String>();

		Gateways(final String country, final String prefix, final String... numbers) {
			this.country = country;
			this.prefix = prefix;
			for (String number : numbers) {
				this.numbers.add(number);
			}
		}
	}

	final List<Gateways> gateways = new ArrayList<Gateways>();

	GatewayService(final ConferenceServer server) {
		gateways.add(new Gateways("United States", "1", "+12125550140", "+13105550141"));
		gateways.add(new Gateways("United Kingdom", "44", "+442075550142"));
		gateways.add(new Gateways("Germany", "49", "+493055501430", "+498955501431"));
		server.route("/clicktodial/roamingcaller.php", 42, this::list);
	}

	/**
	 * sService=42: the gateways by country. The default is the first number of the country whose
	 * prefix the caller's number (sExt) starts with, else the first number of all.
	 */
	private void list(final Exchange exchange) {
		String caller = exchange.param("sExt") == null ? "" : exchange.param("sExt").replace("+", "");
		String preferred = gateways.get(0).numbers.get(0);
		for (Gateways country : gateways) {
			if (caller.startsWith(country.prefix)) {
				preferred = country.numbers.get(0);
				break;
			}
		}
		exchange.raw("gateway-default", preferred);
		exchange.raw("num-gateways", gateways.size());
		for (int i = 1; i <= gateways.size(); i++) {
			Gateways country = gateways.get(i - 1);
			exchange.raw("gateway-county" + i, country.country);
			exchange.raw("gateway-prefix" + i, country.prefix);
			exchange.raw("gateway-numbers" + i, String.join(",", country.numbers));
		}
	}
}
