/*
 * Gathers, in order, every property of src named caption whose value is a nested SoapObject.
 */
package com.welmedex.sforce;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class Utils {
	
	public static ArrayList readArray(SoapObject src, String caption) {

		ArrayList resultVector = new ArrayList();
		for (int i = 0; i < src.getPropertyCount(); i++) {
			PropertyInfo p = new PropertyInfo();
			// Fills p with the name of property i, so it can be matched against caption.
			src.getPropertyInfo(i, null, p);
			if (caption.equals(p.name) && src.getProperty(i) instanceof SoapObject) {
				resultVector.add(src.getProperty(i));
			}
		}

		return resultVector;
	}

}
