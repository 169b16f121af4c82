package com.welmedex.android.roamingcaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.welmedex.android.model.BillingInfo;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.SubscriptionPeriod;
import com.welmedex.android.model.SubscriptionPlan;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.BillingLoader;
import com.welmedex.android.model.task.SubscriptionLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Plan buy activity.
 */
public class PlanBuyActivity extends SherlockActivity {
	/** Task loading the plans asynchronously. */
	public static SubscriptionLoader subLoader = null;
	/** Task loading the billing for the given plan. */
	public static BillingLoader billingLoader = null;

	/** Handler for UI messages. */
	private static UIHandler handler = null;
	/** Thread used for paypal initialization. */
	private static Thread paypalInitThread = null;
	/** Paypal application identity. */
	private static final String appID = "YOUR-PAYPAL-APP-ID";
	/** Paypal client application request code. */
	private static final int ERROR = 1;

	private static final int PAYPAL_INITIALIZE_SUCCESS = 2;

	private static final int PAYPAL_INITIALIZE_FAILURE = 3;
	/** Paypal server environment. */
	private static final int server = 1;

	/** Dialog object used for showing some modal messages. */
	private ProgressDialog dialog = null;
	/**
	 * List with available plans retrieved for current user and paypal billing
	 * related information.
	 */
	private ArrayList<SubscriptionPlan> subscriptions = null;
	/** List contains only plan names used by spinner selection. */
	private ArrayList<String> planArr = new ArrayList<String>();
	/** List contains only plan pperiods used by spinner selection. */
	private ArrayList<String> periodArr = new ArrayList<String>();
	/** Selected plan position in plan spinner. */
	private int selectedPlanIndex = 0;
	/** Selected plan period position in plan spinner. */
	private int selectedPeriodIndex = 0;
	/** Pre-defined button used for lunching paypal order. */
	private CheckoutButton launchSimplePayment = null;
	/** Recorded billing identifier when billing arrive from server. */
	private int billingId = -1;
	/** Holder for discount code amount. */
	private BigDecimal discountCodeAmmount = null;
	/** Final amount to pay, including discount code discount. */
	private BigDecimal totalAmmount = null;

	/**
	 * Called when plan buying activity is created.
	 * 
	 * @param savedInstanceState state of plan buying activity saved on last exit.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_buy);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.buy_plan);

		handler = new UIHandler();
		if (subLoader == null || subLoader.getStatus().equals(AsyncTask.Status.FINISHED)) {
			if (savedInstanceState != null) {
				subscriptions = (ArrayList<SubscriptionPlan>) savedInstanceState
						.getSerializable("subscriptions");
				selectedPlanIndex = savedInstanceState
						.getInt("selectedPlanIndex");
				selectedPeriodIndex = savedInstanceState
						.getInt("selectedPeriodIndex");
			}
			if (subscriptions == null) {
				loadSubscriptions();
			} else {
				init();
			}
		} else {
			dialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.hint_loading), true);
			subLoader.setListener(new SubscriptionLoaderStatus());
		}
		Button next = (Button) findViewById(R.id.pb_next_btn);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without loaded plans there is nothing to order.
				if (subscriptions == null) {
					return;
				}
				ViewFlipper vf = (ViewFlipper) findViewById(R.id.purchaseViewFlipper);
				vf.showNext();
				loadBilling();
			}
		});
		Button back = (Button) findViewById(R.id.pb_back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewFlipper vf = (ViewFlipper) findViewById(R.id.purchaseViewFlipper);
				vf.showPrevious();
			}
		});
		if (billingLoader != null
				&& !billingLoader.getStatus().equals(AsyncTask.Status.FINISHED)) {
			dialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.hint_loading), true);
			billingLoader.setListener(new BillingLoaderStatus());
			// switch view flipper
			ViewFlipper vf = (ViewFlipper) findViewById(R.id.purchaseViewFlipper);
			vf.showNext();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Initialize plan spicific screen items.
	 */
	private void init() {
		planArr = new ArrayList<String>();
		for (SubscriptionPlan row : subscriptions) {
			planArr.add(row.getName());
		}
		final Spinner planSpinner = (Spinner) findViewById(R.id.pb_plan);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, planArr);
		planSpinner.setHorizontalFadingEdgeEnabled(false);
		planSpinner.setVerticalFadingEdgeEnabled(false);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		planSpinner.setAdapter(adapter);
		if (selectedPlanIndex >= 0) {
			planSpinner.setSelection(selectedPlanIndex);
		}
		planSpinner.setOnItemSelectedListener(new PlanSpinnerListner());

		setPlanPeriodsArray(subscriptions.get(selectedPlanIndex));
		Spinner periodSpinner = (Spinner) findViewById(R.id.pb_period);
		periodSpinner.setHorizontalFadingEdgeEnabled(false);
		periodSpinner.setVerticalFadingEdgeEnabled(false);
		ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, periodArr);
		periodAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		periodSpinner.setAdapter(periodAdapter);
		if (selectedPeriodIndex >= 0) {
			periodSpinner.setSelection(selectedPeriodIndex);
		}
		setPlanDetails();
	}

	/**
	 * Init and display order related information.
	 */
	private void initOrder() {
		SubscriptionPlan plan = subscriptions.get(selectedPlanIndex);
		SubscriptionPeriod period = plan.getPeriods().get(selectedPeriodIndex);
		// selected plan name
		TextView planTextView = (TextView) findViewById(R.id.pb_plan_name);
		planTextView.setText(plan.getName());
		// period
		TextView periodTitleTextView = (TextView) findViewById(R.id.pb_period_title);
		periodTitleTextView.setText(period.getMonthDuration() + " month(s) subscription : ");
		TextView periodPrice = (TextView) findViewById(R.id.pb_period_price);
		periodPrice.setText("$" + period.getSubscriptionPrice().toString());
		// discount
		TextView discountValue = (TextView) findViewById(R.id.pb_discount_value);
		BigDecimal discountAmmount = period.getSubscriptionPrice().multiply(
				period.getDiscount());
		discountAmmount = discountAmmount.divide(new BigDecimal("100"), 2,
				BigDecimal.ROUND_HALF_EVEN);
		discountValue.setText("$" + discountAmmount.toString());
		// discount code
		TextView discountCodeValue = (TextView) findViewById(R.id.pb_discount_code_value);
		discountCodeValue.setText("$-" + discountCodeAmmount.toString());
		// total pay
		TextView totalPrice = (TextView) findViewById(R.id.pb_total_price);
		totalPrice.setText("$" + totalAmmount.toString());
		if (totalAmmount.compareTo(BigDecimal.ZERO) <= 0) {
			LinearLayout layoutSimplePayment = (LinearLayout) findViewById(R.id.layoutSimplePayment);
			layoutSimplePayment.removeAllViews();
			TextView paypalInfo = (TextView) findViewById(R.id.pb_paypal_info);
			TextView payExtra = (TextView) findViewById(R.id.pb_pay_info_extra);
			Button back = (Button) findViewById(R.id.pb_back_btn);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			paypalInfo.setText("You have 100% discount , you don't have to pay!");
			payExtra.setText("Now you can start telephony conference calls!");
			setSubscription();
		} else {
			this.initPaypal();
		}
	}

	/**
	 * Activate paypal library and init buttons.
	 */
	private void initPaypal() {
		if (PayPal.getInstance() != null
				&& PayPal.getInstance().isLibraryInitialized()) {
			handler.sendEmptyMessage(PAYPAL_INITIALIZE_SUCCESS);
		}
		if (paypalInitThread == null) {
			TextView info = (TextView) findViewById(R.id.pb_paypal_info);
			info.setText("Initializing paypal, please wait!");
			paypalInitThread = new Thread() {
				public void run() {
					initLibrary();
					if (PayPal.getInstance().isLibraryInitialized()) {
						handler.sendEmptyMessage(PAYPAL_INITIALIZE_SUCCESS);
					} else {
						handler.sendEmptyMessage(PAYPAL_INITIALIZE_FAILURE);
					}
				}
			};
			paypalInitThread.start();
		}
	}

	/**
	 * Refresh period spinner when plan selection is changed.
	 */
	private void setPlanPeriodAdapter() {
		setPlanPeriodsArray(subscriptions.get(selectedPlanIndex));
		Spinner periodSpinner = (Spinner) findViewById(R.id.pb_period);
		ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, periodArr);
		periodSpinner.setAdapter(periodAdapter);
		periodAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		periodSpinner.setSelection(selectedPeriodIndex);
	}

	/**
	 * Display current selected plan details.
	 */
	private void setPlanDetails() {
		SubscriptionPlan plan = subscriptions.get(selectedPlanIndex);

		TextView maxUserTextView = (TextView) findViewById(R.id.pb_max_user);
		maxUserTextView.setText(plan.getConfParticipants() + "");

		TextView maxConfTextView = (TextView) findViewById(R.id.pb_max_conf);
		maxConfTextView.setText(plan.getConfSimultaneously() + "");

		TextView callbackTextView = (TextView) findViewById(R.id.pb_callback);
		callbackTextView.setText((plan.isCallback() ? "Yes" : "No"));

		TextView skypeTextView = (TextView) findViewById(R.id.pb_skype);
		skypeTextView.setText((plan.isSkype() ? "Yes" : "No"));

		TextView recordTextView = (TextView) findViewById(R.id.pb_recording);
		recordTextView.setText((plan.isRecording() ? "Yes" : "No"));

		TextView historyTextView = (TextView) findViewById(R.id.pb_history);
		historyTextView.setText((plan.isHistory() ? "Yes" : "No"));

		TextView sforceView = (TextView) findViewById(R.id.pb_salesforce);
		sforceView.setText((plan.isSalesforce() ? "Yes" : "No"));

		TextView plaxoView = (TextView) findViewById(R.id.pb_plaxo);
		plaxoView.setText((plan.isPlaxo() ? "Yes" : "No"));

		TextView linkedinView = (TextView) findViewById(R.id.pb_linkedin);
		linkedinView.setText((plan.isLinkedin() ? "Yes" : "No"));

	}

	/**
	 * Store period list in array.
	 * 
	 * @param plan containing period.
	 */
	private void setPlanPeriodsArray(SubscriptionPlan plan) {
		periodArr = new ArrayList<String>();
		ArrayList<SubscriptionPeriod> pperiods = plan.getPeriods();
		for (SubscriptionPeriod row : pperiods) {
			String title = "";
			if (row.getMonthDuration() == 1) {
				title = "1 month";
			} else {
				title = row.getMonthDuration() + " months";
			}
			title = title + " - $" + row.getSubscriptionPrice().toString();
			periodArr.add(title);
		}
	}

	/**
	 * Start assynchronous task for order initialization.
	 */
	private void loadBilling() {
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_init),
				true);
		selectedPeriodIndex = ((Spinner) findViewById(R.id.pb_period)).getSelectedItemPosition();
		SubscriptionPlan plan = subscriptions.get(selectedPlanIndex);
		SubscriptionPeriod period = plan.getPeriods().get(selectedPeriodIndex);

		SharedPreferences prefs = getSharedPreferences("ROAMING_CALLER",
				MODE_PRIVATE);
		TextView dc = (TextView) findViewById(R.id.pb_discount_code);
		String discountCode = dc.getText().toString();
		BillingInfo info = new BillingInfo();
		info.setDiscountCode(discountCode);
		info.setPeriodId(Integer.toString(period.getDbId()));
		billingLoader = new BillingLoader(new BillingLoaderStatus(), prefs);
		billingLoader.execute(info);
	}

	/**
	 * Start assynchronous task for plan loading.
	 */
	private void loadSubscriptions() {
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_loading),
				true);
		SharedPreferences prefs = getSharedPreferences("ROAMING_CALLER",
				MODE_PRIVATE);
		subLoader = new SubscriptionLoader(new SubscriptionLoaderStatus(), prefs);
		subLoader.execute();
	}

	/**
	 * Save selected plan name, period index position and already retrieved plan
	 * list.
	 * 
	 * @param bundle holding the state if activity.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putSerializable("subscriptions", subscriptions);
		bundle.putInt("selectedPlanIndex", selectedPlanIndex);
		bundle.putInt("selectedPeriodIndex", selectedPeriodIndex);
	}

	/**
	 * Display <code>msg</code> in modal dialog.
	 * 
	 * @param msg to display.
	 * @param isError true if more emphasis should be put upon this message.
	 */
	private void message(String msg, boolean isError) {
		message(msg, isError, null);
	}

	/**
	 * Display <code>msg</code> in modal dialog.
	 * 
	 * @param msg to display.
	 * @param isError true if more emphasis should be put upon this message.
	 * @param listener for action "Ok" clicked.
	 */
	private void message(String msg, boolean isError,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(isError ? "Error" : "Info")
				.setMessage(msg).setNeutralButton("Ok", listener).create()
				.show();
	}

	/**
	 * Toast message with length of Toast.LENGTH_LONG.
	 * 
	 * @param msg to display.
	 */
	private void toastMessage(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Initialize paypal services.
	 */
	private void initLibrary() {
		PayPal pp = PayPal.getInstance();
		// If the library is already initialized, then we don't need to
		// initialize it again.
		if (pp == null) {
			// Main initialization call with the Context, the Application ID
			// and the server environment.
			pp = PayPal.initWithAppID(this, appID, server);
			pp.setLanguage("en_US"); // Sets the language for the library.
			// Sets the fees payer.
			pp.setFeesPayer(0);
			// No shipping is required.
			pp.setShippingEnabled(false);
			pp.setDynamicAmountCalculationEnabled(false);
		}
	}

	/**
	 * Setup buy buttons for paypal orderring.
	 */
	public void setupButtons() {
		if (launchSimplePayment == null) {
			launchSimplePayment = PayPal.getInstance().getCheckoutButton(this,
					1, 0);
			launchSimplePayment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startPayment();
				}
			});
			LinearLayout layoutSimplePayment = (LinearLayout) findViewById(R.id.layoutSimplePayment);
			layoutSimplePayment.removeAllViews();
			layoutSimplePayment.addView(launchSimplePayment);
		}
		TextView info = (TextView) findViewById(R.id.pb_paypal_info);
		info.setText("");
	}

	/**
	 * Display failure information when paypal is not initialized.
	 */
	public void showFailure() {
		TextView info = (TextView) findViewById(R.id.pb_paypal_info);
		info.setText("Could not initialize the PayPal library.");
		info.setVisibility(View.VISIBLE);
	}

	/**
	 * Lunch paypal application to proceed the payment process.
	 */
	private void startPayment() {
		if (billingId > 0) {
			PayPalPayment payment = new PayPalPayment();
			// Sets the currency type for this payment.
			payment.setCurrencyType("USD");
			// Sets the recipient for the payment.
			payment.setRecipient("example-merchant-1@paypal.com");
			// Sets the amount of the payment.
			payment.setSubtotal(totalAmmount);
			// Sets the payment type.
			payment.setPaymentType(1);
			// Sets the merchant name.
			payment.setMerchantName("ConfLine");
			// Sets the description of the payment.
			payment.setDescription("ConfLine Subscription");

			// IPN notification URL carrying the billing identifier.
			payment.setIpnUrl(new StringBuilder(String.valueOf(ParamConstants
					.getConfServerHost())).append("/pages/pipn.jsp?custom=")
					.append(billingId).toString());

			// Start the library's checkout activity.
			Intent checkoutIntent = PayPal.getInstance()
					.checkout(payment, this);
			startActivityForResult(checkoutIntent, ERROR);
		} else {
			toastMessage("Server error: Could not create billing!");
			finish();
		}
	}

	/**
	 * Receive the payment response form paypal application.
	 * 
	 * @param requestCode The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode The integer result code returned by the child activity
	 *            through its setResult().
	 * @param data Intent may return result data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LinearLayout layoutSimplePayment = (LinearLayout) findViewById(R.id.layoutSimplePayment);
		layoutSimplePayment.removeAllViews();
		TextView paypalInfo = (TextView) findViewById(R.id.pb_paypal_info);
		TextView payExtra = (TextView) findViewById(R.id.pb_pay_info_extra);
		Button back = (Button) findViewById(R.id.pb_back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		switch (resultCode) {
		// The payment succeeded.
		case Activity.RESULT_OK:
			paypalInfo.setText("You have successfully completed this payment.");
			payExtra.setText("Transaction ID: "
					+ data.getStringExtra("com.paypal.android.PAY_KEY"));
			setSubscription();
			break;
		// The payment was canceled.
		case Activity.RESULT_CANCELED:
			paypalInfo.setText("The transaction has been cancelled.");
			payExtra.setText("");
			break;
		// The payment had an error.
		case 2:
			paypalInfo.setText(data
					.getStringExtra("com.paypal.android.ERROR_MESSAGE"));
			payExtra.setText("Error ID: "
					+ data.getStringExtra("com.paypal.android.ERROR_ID"));
			break;
		}
	}
	/**
	 * Enable user plan on local device.
	 */
	private void setSubscription() {
		SubscriptionPlan plan = subscriptions.get(selectedPlanIndex);
		SubscriptionPeriod period = plan.getPeriods().get(selectedPeriodIndex);
		UserProxy userProxy = UserProxy.instance(getSharedPreferences(
				"ROAMING_CALLER", MODE_PRIVATE));
		userProxy.setMaxConferece(plan.getConfSimultaneously());
		userProxy.setMaxUsers(plan.getConfParticipants());
		userProxy.setCallback(plan.isCallback());
		userProxy.setSkype(plan.isSkype());
		userProxy.setRecording(plan.isRecording());
		userProxy.setHistory(plan.isHistory());
		userProxy.setSms(plan.isSMS());
		userProxy.setDefault(false);
		userProxy.setGoogle(plan.isGoogle());
		userProxy.setPlaxo(plan.isPlaxo());
		userProxy.setLinkedIn(plan.isLinkedin());
		userProxy.setCRM(plan.isSalesforce());

		Date startTime = new Date();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, period.getMonthDuration());
		Date endTime = c.getTime();
		userProxy.setStartTime(startTime);
		userProxy.setEndTime(endTime);
	}

	/**
	 * Handle UI related access.
	 */
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case PAYPAL_INITIALIZE_SUCCESS:
				setupButtons();
				break;
			case PAYPAL_INITIALIZE_FAILURE:
				showFailure();
				break;
			}
		}
	}

	/**
	 * Handle plan selection.
	 */
	class PlanSpinnerListner implements AdapterView.OnItemSelectedListener {
		/**
		 * When plan selection is changing.
		 * 
		 * @param parent spinner item.
		 * @param view related view.
		 * @param pos position of selected plan.
		 * @param id of selected plan.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The spinner reports its restored plan too, whose chosen period stays.
			if (pos != selectedPlanIndex) {
				selectedPeriodIndex = 0;
			}
			selectedPlanIndex = pos;
			setPlanPeriodAdapter();
			setPlanDetails();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Handle subscription loading actions.
	 */
	class SubscriptionLoaderStatus implements SubscriptionLoader.SubscriptionLoaderListener {
		/**
		 * Plan load is finished.
		 * 
		 * @param result list with available plans retrieved for current user.
		 */
		@Override
		public void onResult(ArrayList<SubscriptionPlan> result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			subscriptions = result;
			init();
		}

		/**
		 * Error occured when retrieving the list with plans.
		 * 
		 * @param msg error message.
		 */
		@Override
		public void handleError(String msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			message(msg, true);
		}
	}

	/**
	 * Handle billing retrieval actions.
	 */
	class BillingLoaderStatus implements BillingLoader.BillingLoaderListener {
		/**
		 * When result of billing preparation comes.
		 * 
		 * @param result of billing loading DTO object containing billing and billing related
		 *            information.
		 */
		@Override
		public void onResult(BillingInfo result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			billingId = new Integer(result.getBillingId());
			discountCodeAmmount = new BigDecimal(result.getDiscountCodeAmmount());
			totalAmmount = new BigDecimal(result.getTotalAmmount());
			initOrder();
		}

		/**
		 * When error occurred during the billing load.
		 * 
		 * @param msg error message.
		 */
		@Override
		public void handleError(String msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			message(msg, true);
		}
	}
}
