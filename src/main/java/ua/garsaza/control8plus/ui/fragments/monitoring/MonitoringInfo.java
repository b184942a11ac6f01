/*
 * Parses a server JSON object describing a monitoring branch into one record holding organization
 * names, contact fields, phones, a payment card, billing entries, a blacklist entry, a contract
 * and a logo. The outer constructor reads each section and hands its sub-object to the matching
 * nested class. Every class here reads values through the shared getValue helper, so absent or
 * null keys become empty strings. When no billing array is sent, one placeholder entry is built
 * from the current device. The logo may be downloaded during construction, so building an instance
 * can block the calling thread.
 */
package ua.garsaza.control8plus.ui.fragments.monitoring;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.StringRes;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;

public class MonitoringInfo {

	private final String id;
	private final String nameBranch;
	private final String email, address, site;
	private final Organization organization;
	private final List<String> phones = new ArrayList<>();
	private PaymentCard paymentCard;
	private final List<Billing> billing = new ArrayList<>();
	private Contract contract;
	private Blacklist blacklist;
	private Bitmap logo;

	/**
	 * Sections are parsed independently. A missing object leaves its field null, except
	 * organization, which falls back to an all-empty Organization so getNameFull and getNameShort
	 * never dereference null.
	 */
	public MonitoringInfo(JSONObject jsonObject) {
		id = getValue(jsonObject, "console_id");
		nameBranch = getValue(jsonObject, "name");

		email = getValue(jsonObject, "email");
		address = getValue(jsonObject, "address");
		site = getValue(jsonObject, "site");

		JSONObject organizationObj = jsonObject.optJSONObject("organization");
		if (organizationObj != null) {
			organization = new Organization(organizationObj);
		} else {
			organization = new Organization();
		}

		// Every element is added, so the list length equals the array length; non-string elements
		// are converted to their text form.
		JSONArray phonesJson = jsonObject.optJSONArray("phones");
		if (phonesJson != null) {
			for (int i = 0; i < phonesJson.length(); i++) {
				phones.add(phonesJson.optString(i));
			}
		}

		JSONObject paymentCardJson = jsonObject.optJSONObject("payment_card");
		if (paymentCardJson != null) {
			paymentCard = new PaymentCard(paymentCardJson);
		}

		JSONArray billingJson = jsonObject.optJSONArray("billing");
		// Elements that are not objects are skipped, so an array holding only such elements yields
		// an empty list rather than the placeholder.
		if (billingJson != null && billingJson.length() > 0) {
			for (int i = 0; i < billingJson.length(); i++) {
				JSONObject billingItemJson = billingJson.optJSONObject(i);
				if (billingItemJson != null) {
					billing.add(new Billing(billingItemJson));
				}
			}
		} else {//Создаем пустой объект кошелька, если данные не пришли от сервера
			// With no current device, the placeholder's deviceId is the empty string.
			Device device = DataManager.INSTANCE.getDevice();
			billing.add(new Billing(device != null ? String.valueOf(device.getId()) : ""));
		}

		JSONObject blacklistJson = jsonObject.optJSONObject("blacklist");
		if (blacklistJson != null) {
			blacklist = new Blacklist(blacklistJson);
		}

		JSONObject dcJson = jsonObject.optJSONObject("dc");
		if (dcJson != null) {
			contract = new Contract(dcJson);
		}

		// optString gives an empty string when the key is absent, so the URL list is consulted
		// only when no inline base64 logo was sent. BitmapFactory returns null for bytes it cannot
		// decode, which leaves logo null.
		String logobase64 = jsonObject.optString("logo");
		if(!logobase64.isEmpty()) {
			byte[] decodedString = Base64.decode(logobase64, Base64.DEFAULT);
			logo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		} else {
			JSONArray urlsJson = jsonObject.optJSONArray("logourls");
			if (urlsJson != null && urlsJson.length() > 0) {
				try {
					// Only the first URL is tried, and the download runs on the calling thread.
					// Any IOException, including a malformed URL, is printed and leaves logo null.
					URL url = new URL(urlsJson.optString(0));
					logo = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the key's value as text, or an empty string when the key is missing or holds JSON
	 * null, because isNull is true in both cases. Callers therefore never receive null from this
	 * helper.
	 */
	private static String getValue(JSONObject jsonObject, String key) {
		String result = "";
		try {
			if (!jsonObject.isNull(key)) {
				result = jsonObject.getString(key);
			}
		} catch (JSONException ignored) {}
		return result;
	}

	public String getId() {
		return id;
	}

	public String getNameBranch() {
		return nameBranch;
	}

	public String getNameFull() {
		return organization.fullName;
	}

	public String getNameShort() {
		return organization.shortName;
	}

	public String getEmail() {
		return email;
	}

	public String getAddress() {
		return address;
	}

	public String getSite() {
		return site;
	}

	public List<String> getPhones() {
		return phones;
	}

	public int getBillingCount() {
		return billing.size();
	}

	/**
	 * Out-of-range indexes return null instead of throwing. Index 0 is filled whenever the billing
	 * array was absent or empty, because the placeholder occupies it.
	 */
	public Billing getBilling(int index) {
		if (index >= 0 && index < billing.size()) {
			return billing.get(index);
		}
		return null;
	}

	public Blacklist getBlacklist() {
		return blacklist;
	}

	public Contract getContract() {
		return contract;
	}

	public PaymentCard getPaymentCard() {
		return paymentCard;
	}

	public Bitmap getLogo() {
		return logo;
	}

	public static class Organization implements Serializable {
		final String code;
		final String shortName;
		final String fullName;
		final String address;

		/**
		 * Used when the response has no organization object, so every name getter returns an empty
		 * string.
		 */
		public Organization() {
			code = "";
			shortName = "";
			fullName = "";
			address = "";
		}

		public Organization(JSONObject jsonObject) {
			code = getValue(jsonObject, "code");
			shortName = getValue(jsonObject, "short_name");
			fullName = getValue(jsonObject, "full_name");
			address = getValue(jsonObject, "address");
		}

		/**
		 * Value equality over all four fields; hashCode hashes the same fields, so equal instances
		 * get equal hashes.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			Organization that = (Organization) o;

			return Objects.equals(code, that.code) &&
					Objects.equals(shortName, that.shortName) &&
					Objects.equals(fullName, that.fullName) &&
					Objects.equals(address, that.address);
		}

		@Override
		public int hashCode() {
			return Objects.hash(code, shortName, fullName, address);
		}
	}


	/**
	 * Fields the JSON does not set keep their defaults: payDate, fee, balance and the contract
	 * dates stay null, period is MONTH and currency is UAH.
	 */
	public static class Billing implements Serializable {
		final String deviceId;
		final String pa;
		Date payDate = null;
		BigDecimal fee = null;
		/**
		 * jsonValue is the period string expected from the server, and textRes is the label
		 * resource shown for it.
		 */
		public enum Period {
			DAY("daily", R.string.per_day),
			WEEK("weekly", R.string.per_week),
			MONTH("monthly", R.string.per_month),
			YEAR("yearly", R.string.per_year);

			public final String jsonValue;
			public final @StringRes int textRes;

			Period(String jsonValue, @StringRes int textRes) {
				this.jsonValue = jsonValue;
				this.textRes = textRes;
			}
		}
		Period period = Period.MONTH;
		Currency currency = Currency.getInstance("UAH");
		BigDecimal balance;

		String contractNumber;
		Date contractDate;
		Date contractStartDate;
		Date contractFinishDate;

		//Данный конструктор создаёт пустой объект с датами и периодом по умолчанию.
		private Billing(String did) {
			// Only deviceId carries data here; pa and contractNumber are empty strings and every
			// other field keeps its declared default.
			deviceId = did;
			pa = "";
			contractNumber = "";
		}

		public Billing(JSONObject jsonObject) {
			deviceId = getValue(jsonObject, "did");
			pa = getValue(jsonObject, "pa");
			String dateStr = getValue(jsonObject, "pd");
			// One formatter parses all four date keys, which must be year-month-day text. A value
			// that fails to parse is reported and leaves that date null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			if(!TextUtils.isEmpty(dateStr)) {
				try {
					payDate = sdf.parse(dateStr);
				} catch (ParseException e) {
					System.out.println("Wrong paydate format: "+dateStr);
				}
			}
			String feeStr = getValue(jsonObject, "fee");
			if(!TextUtils.isEmpty(feeStr)) {
				// BigDecimal keeps the server's exact digits and scale, so "150.50" stays 150.50
				// instead of becoming a rounded double.
				fee = new BigDecimal(feeStr);
			}
			String periodStr = getValue(jsonObject, "period");
			// A period string matching none of daily, weekly, monthly or yearly, or an empty one,
			// leaves the default MONTH. For example, "weekly" selects WEEK.
			for(Period p : Period.values()) {
				if(p.jsonValue.equals(periodStr)) {
					period = p;
					break;
				}
			}
			String currencyStr = getValue(jsonObject, "currency");
			if(!TextUtils.isEmpty(currencyStr)) {
				// Currency.getInstance rejects strings that are not a known currency code; the
				// rejected value is printed and UAH is kept.
				try{
					currency = Currency.getInstance(currencyStr);
				} catch (IllegalArgumentException e) {
					System.out.println("Wrong currency format: "+currencyStr);
				}
			}
			String balanceStr = getValue(jsonObject, "balance");
			if(!TextUtils.isEmpty(balanceStr)) {
				balance = new BigDecimal(balanceStr);
			}

			// Unlike the dates, a missing contract number becomes an empty string, not null.
			contractNumber = getValue(jsonObject, "cn");
			String contractDateStr = getValue(jsonObject, "cd");
			if(!TextUtils.isEmpty(contractDateStr)) {
				try {
					contractDate = sdf.parse(contractDateStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			String contractStartDateStr = getValue(jsonObject, "csd");
			if(!TextUtils.isEmpty(contractStartDateStr)) {
				try {
					contractStartDate = sdf.parse(contractStartDateStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			String contractFinishDateStr = getValue(jsonObject, "cfd");
			if(!TextUtils.isEmpty(contractFinishDateStr)) {
				try {
					contractFinishDate = sdf.parse(contractFinishDateStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static class Contract implements Serializable {
		String deviceId;
		String monitoringNumber;

		public Contract(JSONObject jsonObject) {
			new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			deviceId = getValue(jsonObject, "did");
			monitoringNumber = getValue(jsonObject, "cnum");
		}
	}

	public static class Blacklist implements Serializable {
		String deviceId;
		String reason;
		String text;
		Date date;

		/**
		 * date is never null after construction: an absent or unparsable value becomes new
		 * Date(0), the epoch.
		 */
		public Blacklist(JSONObject jsonObject) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			deviceId = getValue(jsonObject, "did");
			reason = getValue(jsonObject, "reason");
			text = getValue(jsonObject, "text");
			String blacklistDate = getValue(jsonObject, "date");
			try {
				if(!TextUtils.isEmpty(blacklistDate)) {
					date = sdf.parse(blacklistDate);
				} else {
					date = new Date(0);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				date = new Date(0);
			}
		}
	}

	public static class PaymentCard implements Serializable {
		String organizationName;
		String organizationCode;
		String iban;
		String bankId;
		String paymentPurpose;
		String linkToPay;
		public PaymentCard(JSONObject jsonObject) {
			organizationName = getValue(jsonObject, "payment_organization_name");
			organizationCode = getValue(jsonObject, "payment_organization_code");
			iban = getValue(jsonObject, "iban");
			bankId = getValue(jsonObject, "bank_id");
			paymentPurpose = getValue(jsonObject, "payment_purpose");
			String ltpValue = getValue(jsonObject, "link_to_pay");
			// linkToPay stays null rather than empty when no link is sent, so a null check decides
			// whether a pay link exists.
			if(!TextUtils.isEmpty(ltpValue)) linkToPay = ltpValue;
		}
	}
}
