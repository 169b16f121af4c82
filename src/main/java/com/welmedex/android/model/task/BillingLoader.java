/*
 * Requests a billing quote from the conference server in the background: it builds a service URL
 * from the stored user credentials, the chosen period and an optional discount code, and on
 * success copies the billing id and amounts from response headers into the same BillingInfo it was
 * given. onPostExecute then hands that object, or the saved error message, to the listener.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.BillingInfo;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class BillingLoader extends AsyncTask<BillingInfo, Void, BillingInfo> {
    
    public interface BillingLoaderListener {
    	public void onResult(BillingInfo result);
    	public void handleError(String msg);
    }

	private UserProxy userProxy;
	private BillingLoaderListener listener;

	private HttpURLConnection conn = null;
	private String errMsg = null;

	public BillingLoader(BillingLoaderListener listener, SharedPreferences prefs) {
		this.listener = listener;
		this.userProxy  = UserProxy.instance(prefs);
		
	}
	
	/**
	 * Replaces the listener that onPostExecute reports to; with null, results and errors are
	 * dropped.
	 */
	public void setListener(BillingLoaderListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected BillingInfo doInBackground(BillingInfo... params) {
		BillingInfo info = params[0];
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost() + "/service");
	        sb.append("?sEmail="); 
	        sb.append(ParamConstants.urlEncode(userProxy.getEmail()));
	        sb.append("&sPassword=" + ParamConstants.urlEncode(userProxy.getPassword()));
	        sb.append("&sService=2");
	        sb.append("&periodId=");
	        sb.append(info.getPeriodId());
	        // The discount code is sent only when it is neither null nor empty.
	        if (info.getDiscountCode() != null && !"".equals(info.getDiscountCode())) {
		        sb.append("&discountCode=");
		        sb.append(ParamConstants.urlEncode(info.getDiscountCode()));
	        }
	        URL url = new URL(sb.toString());
			conn = HttpUtils.openConnection(url);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String err = conn.getHeaderField("error-response");
				// A 200 response still fails when the error-response header holds a non-empty
				// value, which is URL-decoded into the message.
				if (err == null || err.equals("")) {
					info.setBillingId(conn.getHeaderField("billingId"));
					info.setDiscountCodeAmmount(conn.getHeaderField("discountCodeAmmount"));
					info.setTotalAmmount(conn.getHeaderField("totalAmmount"));
				}
				else {
					errMsg = URLDecoder.decode(err, "UTF-8");
					return null;
				}
			}
			else {
				// HttpURLConnection returns -1 when the reply is not valid HTTP; then no message
				// is set and the listener hears nothing.
				if (code != -1) {
					errMsg = "Error returned from server: " + code;
				}
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ex.getMessage();
			return null;
		} finally {
			if (conn != null) {
				try { conn.disconnect(); } catch (Exception e) {}
			}
		}
		return info;
	}

	@Override
	protected void onPostExecute(BillingInfo result) {
		if (listener != null) {
			if (result != null) {
				listener.onResult(result);
			}
			if (errMsg != null) {
				listener.handleError(errMsg);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
