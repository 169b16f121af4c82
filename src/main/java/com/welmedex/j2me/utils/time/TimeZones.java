/*
 * Holds a fixed table of 87 time zones, each built in the static block from a display label, a raw
 * UTC offset in milliseconds and an ID. A parallel array of labels sits at the same indices.
 * Lookups scan the table in index order and return the first match: by ID, by the default zone's
 * offset at a date, or by a given offset at an instant. Both arrays are static, so every instance
 * reads and changes the same table, and replaceTimeZone rewrites one slot of each. The raw offsets
 * passed to the constructors never decrease as the index grows, so the offset searches behave like
 * a lower-bound lookup.
 */
package com.welmedex.j2me.utils.time;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeZones {
	/**
	 * Built once in the static block and indexed in step with zoneNames. If a constructor throws,
	 * that slot and every later one stay null.
	 */
	private static PanatonTimeZone[] zones = null;
	/**
	 * Labels shown to users; the label at index i must describe zones[i], and each initial label
	 * repeats the first constructor argument of the entry at the same index. The array is handed
	 * out as is and changed in place by replaceTimeZone.
	 */
	private static String zoneNames[] = { "Eniwetok (-12)", "Midway Is. (-11)", "Hawaii (-10)", "Alaska (-9)",
		"Pacific Time (-8)", "Tijuana (-8)", "Arizona (-7)", "Mountain Time (-7)", "Chihuahua (-7)",
		"Central Time (-6)", "Central America (-6)", "Saskatchewan (-6)", "Mexico City - New (-6)",
		"Mexico City - Old (-6)", "Eastern Time (-5)", "Indiana (-5)", "Bogotá (-5)", "Caracas (-4.5)",
		"Atlantic Time (-4)", "La Paz (-4)", "Manaus (-4)", "Santiago (-4)", "Newfoundland (-3.5)",
		"Montevideo (-3)", "Georgetown (-3)", "Buenos Aires (-3)", "Brasilia (-3)", "Greenland (-3)",
		"Mid-Atlantic (-2)", "Cape Verde Is. (-1)", "Azores (-1)", "Dublin, London (GMT)", "Casablanca (GMT)",
		"Amsterdam, Berlin (+1)", "Belgrade (+1)", "Brussels, Paris (+1)", "Sarajevo (+1)", "Windhoek (+1)",
		"W. Central Africa (+1)", "Athens, Istanbul (+2)", "Helsinki (+2)", "Minsk (+2)", "Jerusalem (+2)",
		"Cairo (+2)", "Beirut (+2)", "Amman (+2)", "Harare (+2)", "Kuwait (+3)", "Nairobi (+3)", "Baghdad (+3)",
		"Moscow (+3)", "Tbilisi (+3)", "Tehran (+3.5)", "Abu Dhabi (+4)", "Baku (+4)", "Yerevan (+4)",
		"Caucasus (+4)", "Kabul (+4.5)", "Islamabad (+5)", "Ekaterinburg (+5)", "Kolkata (+5.5)",
		"Sri Lanka (+5.5)", "Kathmandu (+5.75)", "Astana (+6)", "Almaty (+6)", "Yangon (+6.5)", "Bangkok (+7)",
		"Krasnoyarsk (+7)", "Beijing, Hong Kong (+8)", "Kuala Lumpur (+8)", "Perth (+8)", "Taipei (+8)",
		"Irkutsk (+8)", "Osaka, Tokyo (+9)", "Seoul (+9)", "Yakutsk (+9)", "Darwin (+9.5)", "Adelaide (+9.5)",
		"Brisbane (+10)", "Guam (+10)", "Canberra, Sydney (+10)", "Hobart (+10)", "Vladivostok (+10)",
		"Magadan (+11)", "Fiji (+12)", "Auckland (+12)", "Nuku'alofa (+13)" };
	static {

		// The size 87 matches the number of labels in zoneNames, so adding an entry means growing
		// both arrays at the same index.
		zones = new PanatonTimeZone[87];
		try {
			// The second argument is the raw offset in milliseconds: -43200000 / 3600000 = -12
			// hours, as the label says. The third argument is an ID in the Area/City form.
			zones[0] = new TimeZoneBB("Eniwetok (-12)", -43200000, "Pacific/Kwajalein", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[1] = new TimeZoneBB("Midway Is. (-11)", -39600000, "Pacific/Midway", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[2] = new TimeZoneBB("Hawaii (-10)", -36000000, "Pacific/Honolulu", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[3] = new TimeZoneBB("Alaska (-9)", -32400000, "America/Anchorage", 2, (byte) 2, 1, 7200000, (byte) 10,
				(byte) 1, 1, 7200000, 3600000, (byte) 0);
			zones[4] = new TimeZoneBB("Pacific Time (-8)", -28800000, "America/Los_Angeles", 2, (byte) 2, 1, 7200000,
				(byte) 10, (byte) 1, 1, 7200000, 3600000, (byte) 0);
			zones[5] = new TimeZoneBB("Tijuana (-8)", -28800000, "America/Tijuana", 3, (byte) 1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 7200000, 3600000, (byte) 0);
			zones[6] = new TimeZoneBB("Arizona (-7)", -25200000, "America/Phoenix", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[7] = new TimeZoneBB("Mountain Time (-7)", -25200000, "America/Denver", 2, (byte) 2, 1, 7200000,
				(byte) 10, (byte) 1, 1, 7200000, 3600000, (byte) 0);
			zones[8] = new TimeZoneBB("Chihuahua (-7)", -25200000, "America/Tegucigalpa", 3, (byte) 1, 1, 7200000,
				(byte) 9, (byte) -1, 1, 7200000, 3600000, (byte) 0);
			zones[9] = new TimeZoneBB("Central Time (-6)", -21600000, "America/Chicago", 2, (byte) 2, 1, 7200000,
				(byte) 10, (byte) 1, 1, 7200000, 3600000, (byte) 0);
			zones[10] = new TimeZoneBB("Central America (-6)", -21600000, "America/El_Salvador", 0, (byte) 0, 1, 0,
				(byte) 0, (byte) 0, 1, 0, 0, (byte) 0);
			zones[11] = new TimeZoneBB("Saskatchewan (-6)", -21600000, "America/Regina", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[12] = new TimeZoneBB("Mexico City - New (-6)", -21600000, "America/Mexico_City", 3, (byte) 1, 1,
				7200000, (byte) 9, (byte) -1, 1, 7200000, 3600000, (byte) 0);
			zones[13] = new TimeZoneBB("Mexico City - Old (-6)", -21600000, "America/Mexico_City_2", 3, (byte) 1, 1,
				7200000, (byte) 9, (byte) -1, 1, 7200000, 3600000, (byte) 0);
			zones[14] = new TimeZoneBB("Eastern Time (-5)", -18000000, "America/New_York", 2, (byte) 2, 1, 7200000,
				(byte) 10, (byte) 1, 1, 7200000, 3600000, (byte) 0);
			zones[15] = new TimeZoneBB("Indiana (-5)", -18000000, "America/Indianapolis", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[16] = new TimeZoneBB("Bogotá (-5)", -18000000, "America/Bogota", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[17] = new TimeZoneBB("Caracas (-4.5)", -16200000, "America/Caracas", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[18] = new TimeZoneBB("Atlantic Time (-4)", -14400000, "America/Halifax", 2, (byte) 2, 1, 7200000,
				(byte) 10, (byte) 1, 1, 7200000, 3600000, (byte) 0);
			zones[19] = new TimeZoneBB("La Paz (-4)", -14400000, "America/La_Paz", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[20] = new TimeZoneBB("Manaus (-4)", -14400000, "America/Manaus", 9, (byte) 2, 1, 0, (byte) 1, (byte) 3,
				1, 0, 3600000, (byte) 0);
			zones[21] = new TimeZoneBB("Santiago (-4)", -14400000, "America/Santiago", 9, (byte) 2, 7, 82800000,
				(byte) 2, (byte) 2, 7, 82800000, 3600000, (byte) 0);
			zones[22] = new TimeZoneBB("Newfoundland (-3.5)", -12600000, "America/St_Johns", 2, (byte) 2, 1, 0,
				(byte) 10, (byte) 1, 1, 0, 3600000, (byte) 0);
			zones[23] = new TimeZoneBB("Montevideo (-3)", -10800000, "America/Montevideo", 9, (byte) 1, 1, 7200000,
				(byte) 2, (byte) 2, 1, 7200000, 3600000, (byte) 0);
			zones[24] = new TimeZoneBB("Georgetown (-3)", -10800000, "America/Guyana", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[25] = new TimeZoneBB("Buenos Aires (-3)", -10800000, "America/Buenos_Aires", 9, (byte) 1, 1, 0,
				(byte) 2, (byte) 3, 1, 0, 3600000, (byte) 0);
			zones[26] = new TimeZoneBB("Brasilia (-3)", -10800000, "America/Sao_Paulo", 9, (byte) 2, 1, 0, (byte) 1,
				(byte) 3, 1, 0, 3600000, (byte) 0);
			zones[27] = new TimeZoneBB("Greenland (-3)", -10800000, "America/Godthab", 3, (byte) 1, 1, 7200000,
				(byte) 9, (byte) -1, 1, 7200000, 3600000, (byte) 0);
			zones[28] = new TimeZoneBB("Mid-Atlantic (-2)", -7200000, "America/South_Georgia", 0, (byte) 0, 1, 0,
				(byte) 0, (byte) 0, 1, 0, 0, (byte) 0);
			zones[29] = new TimeZoneBB("Cape Verde Is. (-1)", -3600000, "Atlantic/Cape_Verde", 0, (byte) 0, 1, 0,
				(byte) 0, (byte) 0, 1, 0, 0, (byte) 0);
			zones[30] = new TimeZoneBB("Azores (-1)", -3600000, "Atlantic/Azores", 2, (byte) -1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[31] = new TimeZoneBB("Dublin, London (GMT)", 0, "Europe/Dublin", 2, (byte) -1, 1, 3600000, (byte) 9,
				(byte) -1, 1, 7200000, 3600000, (byte) 0);
			zones[32] = new TimeZoneBB("Casablanca (GMT)", 0, "GMT", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0, 1, 0,
				0, (byte) 0);
			zones[33] = new TimeZoneBB("Amsterdam, Berlin (+1)", 3600000, "Europe/Amsterdam", 2, (byte) -1, 1, 7200000,
				(byte) 9, (byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[34] = new TimeZoneBB("Belgrade (+1)", 3600000, "Europe/Belgrade", 2, (byte) -1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[35] = new TimeZoneBB("Brussels, Paris (+1)", 3600000, "Europe/Brussels", 2, (byte) -1, 1, 7200000,
				(byte) 9, (byte) -1, 1, 10800000, 3600000, (byte) 0);
			// Passes the same ID string as index 34, so a first-match lookup by that ID can return
			// 34 but not this index.
			zones[36] = new TimeZoneBB("Sarajevo (+1)", 3600000, "Europe/Belgrade", 2, (byte) -1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[37] = new TimeZoneBB("Windhoek (+1)", 3600000, "Africa/Windhoek", 8, (byte) 1, 1, 7200000, (byte) 3,
				(byte) 1, 1, 7200000, 3600000, (byte) 0);
			zones[38] = new TimeZoneBB("W. Central Africa (+1)", 3600000, "Africa/Luanda", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[39] = new TimeZoneBB("Athens, Istanbul (+2)", 7200000, "Europe/Athens", 2, (byte) -1, 1, 10800000,
				(byte) 9, (byte) -1, 1, 14400000, 3600000, (byte) 0);
			zones[40] = new TimeZoneBB("Helsinki (+2)", 7200000, "Europe/Helsinki", 2, (byte) -1, 1, 10800000, (byte) 9,
				(byte) -1, 1, 14400000, 3600000, (byte) 0);
			zones[41] = new TimeZoneBB("Minsk (+2)", 7200000, "Europe/Minsk", 2, (byte) -1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[42] = new TimeZoneBB("Jerusalem (+2)", 7200000, "Asia/Jerusalem", 2, (byte) -1, 6, 7200000, (byte) 9,
				(byte) 1, 1, 7200000, 3600000, (byte) 0);
			zones[43] = new TimeZoneBB("Cairo (+2)", 7200000, "Africa/Cairo", 3, (byte) -1, 5, 82800000, (byte) 8,
				(byte) -1, 5, 82800000, 3600000, (byte) 0);
			zones[44] = new TimeZoneBB("Beirut (+2)", 7200000, "Asia/Beirut", 2, (byte) -1, 1, 0, (byte) 9, (byte) -1,
				1, 0, 3600000, (byte) 0);
			zones[45] = new TimeZoneBB("Amman (+2)", 7200000, "Asia/Amman", 2, (byte) -1, 5, 0, (byte) 9, (byte) -1, 6,
				3600000, 3600000, (byte) 0);
			zones[46] = new TimeZoneBB("Harare (+2)", 7200000, "Africa/Harare", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0,
				1, 0, 0, (byte) 0);

			zones[47] = new TimeZoneBB("Kuwait (+3)", 10800000, "Asia/Kuwait", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0,
				1, 0, 0, (byte) 0);
			zones[48] = new TimeZoneBB("Nairobi (+3)", 10800000, "Africa/Nairobi", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[49] = new TimeZoneBB("Baghdad (+3)", 10800000, "Asia/Baghdad", 3, (byte) 1, 1, 10800000, (byte) 9,
				(byte) 1, 1, 14400000, 3600000, (byte) 0);
			zones[50] = new TimeZoneBB("Moscow (+3)", 10800000, "Europe/Moscow", 2, (byte) -1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[51] = new TimeZoneBB("Tbilisi (+3)", 10800000, "Asia/Tbilisi", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0,
				1, 0, 0, (byte) 0);
			zones[52] = new TimeZoneBB("Tehran (+3.5)", 12600000, "Asia/Tehran", 2, (byte) -1, 1, 0, (byte) 8,
				(byte) -1, 1, 0, 3600000, (byte) 0);
			zones[53] = new TimeZoneBB("Abu Dhabi (+4)", 14400000, "Asia/Muscat", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[54] = new TimeZoneBB("Baku (+4)", 14400000, "Asia/Baku", 2, (byte) -1, 1, 14400000, (byte) 9,
				(byte) -1, 1, 18000000, 3600000, (byte) 0);
			zones[55] = new TimeZoneBB("Yerevan (+4)", 14400000, "Asia/Yerevan", 2, (byte) -1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[56] = new TimeZoneBB("Caucasus (+4)", 14400000, "Asia/Caucasus", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[57] = new TimeZoneBB("Kabul (+4.5)", 16200000, "Asia/Kabul", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0, 1,
				0, 0, (byte) 0);
			zones[58] = new TimeZoneBB("Islamabad (+5)", 18000000, "Asia/Karachi", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[59] = new TimeZoneBB("Ekaterinburg (+5)", 18000000, "Asia/Yekaterinburg", 2, (byte) -1, 1, 7200000,
				(byte) 9, (byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[60] = new TimeZoneBB("Kolkata (+5.5)", 19800000, "Asia/Calcutta", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[61] = new TimeZoneBB("Sri Lanka (+5.5)", 19800000, "Asia/Colombo", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[62] = new TimeZoneBB("Kathmandu (+5.75)", 20700000, "Asia/Katmandu", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[63] = new TimeZoneBB("Astana (+6)", 21600000, "Asia/Dhaka", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0, 1,
				0, 0, (byte) 0);
			zones[64] = new TimeZoneBB("Almaty (+6)", 21600000, "Asia/Almaty", 2, (byte) -1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[65] = new TimeZoneBB("Yangon (+6.5)", 23400000, "Asia/Rangoon", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[66] = new TimeZoneBB("Bangkok (+7)", 25200000, "Asia/Bangkok", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0,
				1, 0, 0, (byte) 0);
			zones[67] = new TimeZoneBB("Krasnoyarsk (+7)", 25200000, "Asia/Krasnoyarsk", 2, (byte) -1, 1, 7200000,
				(byte) 9, (byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[68] = new TimeZoneBB("Beijing, Hong Kong (+8)", 28800000, "Asia/Hong_Kong", 0, (byte) 0, 1, 0,
				(byte) 0, (byte) 0, 1, 0, 0, (byte) 0);
			zones[69] = new TimeZoneBB("Kuala Lumpur (+8)", 28800000, "Asia/Kuala_Lumpur", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[70] = new TimeZoneBB("Perth (+8)", 28800000, "Australia/Perth", 9, (byte) -1, 1, 7200000, (byte) 2,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[71] = new TimeZoneBB("Taipei (+8)", 28800000, "Asia/Taipei", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0,
				1, 0, 0, (byte) 0);
			zones[72] = new TimeZoneBB("Irkutsk (+8)", 28800000, "Asia/Irkutsk", 2, (byte) -1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[73] = new TimeZoneBB("Osaka, Tokyo (+9)", 32400000, "Asia/Tokyo", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[74] = new TimeZoneBB("Seoul (+9)", 32400000, "Asia/Seoul", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0, 1,
				0, 0, (byte) 0);
			zones[75] = new TimeZoneBB("Yakutsk (+9)", 32400000, "Asia/Yakutsk", 2, (byte) -1, 1, 7200000, (byte) 9,
				(byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[76] = new TimeZoneBB("Darwin (+9.5)", 34200000, "Australia/Darwin", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[77] = new TimeZoneBB("Adelaide (+9.5)", 34200000, "Australia/Adelaide", 9, (byte) 1, 1, 7200000,
				(byte) 3, (byte) 1, 1, 10800000, 3600000, (byte) 0);
			zones[78] = new TimeZoneBB("Brisbane (+10)", 36000000, "Australia/Brisbane", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[79] = new TimeZoneBB("Guam (+10)", 36000000, "Pacific/Guam", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0, 1,
				0, 0, (byte) 0);
			zones[80] = new TimeZoneBB("Canberra, Sydney (+10)", 36000000, "Australia/Sydney", 9, (byte) 1, 1, 7200000,
				(byte) 3, (byte) 1, 1, 10800000, 3600000, (byte) 0);
			zones[81] = new TimeZoneBB("Hobart (+10)", 36000000, "Australia/Hobart", 9, (byte) 1, 1, 7200000, (byte) 3,
				(byte) 1, 1, 10800000, 3600000, (byte) 0);
			zones[82] = new TimeZoneBB("Vladivostok (+10)", 36000000, "Asia/Vladivostok", 2, (byte) -1, 1, 7200000,
				(byte) 9, (byte) -1, 1, 10800000, 3600000, (byte) 0);
			zones[83] = new TimeZoneBB("Magadan (+11)", 39600000, "Asia/Magadan", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
			zones[84] = new TimeZoneBB("Fiji (+12)", 43200000, "Pacific/Fiji", 0, (byte) 0, 1, 0, (byte) 0, (byte) 0, 1,
				0, 0, (byte) 0);
			zones[85] = new TimeZoneBB("Auckland (+12)", 43200000, "Pacific/Auckland", 8, (byte) -1, 1, 7200000,
				(byte) 3, (byte) 1, 1, 10800000, 3600000, (byte) 0);
			zones[86] = new TimeZoneBB("Nuku'alofa (+13)", 46800000, "Pacific/Tongatapu", 0, (byte) 0, 1, 0, (byte) 0,
				(byte) 0, 1, 0, 0, (byte) 0);
		} catch (Exception ex) {
			// Only the stack trace is printed; the class still loads, and the slots from the
			// failing entry onward remain null.
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the first zone with the same ID (case-insensitive)
	 * @param id - ID of the searched zone
	 * @return Zone index or -1 if not found
	 */

	public int findZoneIdx(String id) {
		// Scans in index order and returns on the first hit, so when two entries report the same
		// ID the lower index wins.
		for (int i = 0; i < zones.length; i++) {
			// id is the argument of equalsIgnoreCase, so a null id matches nothing and the method
			// returns -1 instead of throwing.
			if (zones[i].getID().equalsIgnoreCase(id)) {
				return i;
			}
		}
		return -1;

	}

	/**
	 * Finds the first zone whose offset at the given date is not less than
	 * the offset of the default time-zone
	 * @param date - Date
	 * @return The index at the array of timezones or -1 if none matches
	 */
	public int findZoneIdx(Date date) {
		// A calendar in the default zone supplies the local wall-clock fields that
		// TimeZone.getOffset expects: months counted from 0, and day of week with Calendar.SUNDAY
		// = 1.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// The fields come from a default-zone calendar, so this is the default zone's offset at
		// that date.
		int offset = TimeZone.getDefault().getOffset(GregorianCalendar.AD, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
			cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), millisInDay(cal));
		// Each entry is compared using its own local fields for the same instant, so any daylight
		// rule is checked at that zone's wall time, not at the default zone's.
		for (int i = 0; i < zones.length; i++) {
			// The platform zone is looked up by the entry's ID; TimeZone.getTimeZone falls back to
			// GMT for an ID it does not know, and those GMT fields are then what the entry is
			// asked about.
			cal = Calendar.getInstance(TimeZone.getTimeZone(zones[i].getID()));
			cal.setTime(date);
			// Returns the first index whose offset is at least the default one. Example: with a
			// default offset of 3600000 and entries that report their raw offsets, indices 0 to 32
			// give 0 or less, so 33 is returned.
			if (offset <= zones[i].getOffset(GregorianCalendar.AD, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), millisInDay(cal))) {
				return i;
			}
		}
		// Reached only when the default offset is greater than the offset of every entry at that
		// date.
		return -1;
	}

	/**
	 * Finds the first zone whose offset at the given time is not less than the given one.
	 * @param utcOffset UTC Offset in milliseconds
	 * @param tm Time in milliseconds
	 * @return The index at the array of timezones or -1 if none matches
	 */
	public int findZoneIdx(int utcOffset, long tm) {
		// Same scan as the Date version, but the caller supplies both the offset to match and the
		// instant.
		for (int i = 0; i < zones.length; i++) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(zones[i].getID()));
			// tm is milliseconds since the epoch; the entry's calendar turns it into that zone's
			// local date and time fields.
			cal.setTime(new Date(tm));
			// utcOffset must be in milliseconds, like getOffset's result. Passing hours, for
			// example 2 instead of 7200000, would match the first entry whose offset is 2 ms or
			// more.
			if (utcOffset <= zones[i].getOffset(GregorianCalendar.AD, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), millisInDay(cal))) {
				return i;
			}
		}
		// Reached only when utcOffset is greater than the offset of every entry at that instant.
		return -1;
	}

	/**
	 * Milliseconds within the day of the calendar's local time, as getOffset takes them
	 */
	private static int millisInDay(Calendar cal) {
		// Example: 13:45:30.250 gives ((13*60+45)*60+30)*1000+250 = 49530250. The result always
		// lies in 0..86399999, the range getOffset accepts, and fits an int.
		return ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000
			+ cal.get(Calendar.MILLISECOND);
	}

	/**
	 * The ID of the time-zone at the array of zones
	 * @param idx The index at the array of zones
	 * @return The ID of the time-zone
	 */
	public String getZoneID(int idx) {
		// Throws ArrayIndexOutOfBoundsException for an idx outside 0..86.
		return zones[idx].getID();
	}

	/**
	 * The display names of the time-zones
	 * @return The display names of the time-zones
	 */
	public String[] getZoneNames() {
		// Returns the live static array, not a copy. Changes made by replaceTimeZone show through
		// it, and a caller writing into it changes the labels for every instance.
		return zoneNames;
	}

	/**
	 * The TimeZone object at the given index
	 * @param idx Index of the time-zone
	 * @return The TimeZone object at the given index
	 */
	public TimeZone getZone(int idx) {
		// Returns a platform TimeZone looked up by the entry's ID rather than the table entry
		// itself, so its rules come from the platform's zone data. An ID the platform does not
		// know yields GMT.
		return TimeZone.getTimeZone(zones[idx].getID());
	}

	/**
	 * Replaces the time-zone at the given index and updates its display name
	 * @param idx Index of the time-zone (0, 1, 2, ...)
	 * @param tz New time-zone
	 */
	public void replaceTimeZone(int idx, TimeZone tz) {
		// Only this slot changes and the table is not re-sorted. A zone whose offset differs from
		// its neighbours therefore changes which index the offset searches return first.
		zones[idx] = new TimeZoneStandardJava(tz);

		// Builds the offset part of the label from the raw offset alone, so daylight saving plays
		// no part in the text.
		StringBuffer tzOffs = new StringBuffer();
		int offs = tz.getRawOffset();
		// Positive offsets get an explicit '+'. Negative offsets carry their own '-' from the
		// number, and zero gets no sign, which gives '(0)'.
		if (offs > 0) {
			tzOffs.append("+");
		}
		// offs/1000/60/6 counts tenths of an hour, each worth 6 minutes. For 19800000 that is
		// 19800 s, 330 min and 55 tenths; 55 % 10 = 5, so 5.5 is printed. For -12600000 it is -35
		// tenths with remainder -5, so -3.5 is printed.
		if ((offs / 1000 / 60 / 6) % 10 != 0) {
			tzOffs.append((offs / 1000 / 60 / 6) / 10.0);
		} else {
			// Whole hours print without a decimal point: 3600000 gives 60 tenths with remainder 0,
			// so 1 is printed and the label reads '+1'.
			tzOffs.append(offs / 1000 / 60 / 60);
		}
		String tzID = tz.getID();
		// Only the first '/' counts. America/New_York gives New_York, and an ID with no slash, a
		// leading slash or a trailing slash is used whole.
		int pos = tzID.indexOf('/');
		String s = (pos > 0) && ((pos + 1) < tzID.length()) ? tzID.substring(pos + 1) : tzID;
		// replaceAll takes a regex, but '_' has no special meaning there, so each underscore
		// becomes a space. New_York with -18000000 (-300 minutes, -50 tenths, remainder 0) becomes
		// 'New York (-5)'.
		zoneNames[idx] = s.replaceAll("_", " ") + " (" + tzOffs.toString() + ")";
	}

}
