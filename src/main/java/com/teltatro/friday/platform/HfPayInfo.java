package com.teltatro.friday.platform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 購買物品資訊
 * 
 * 
 */
public class HfPayInfo implements Parcelable {
	private String mId;
	private String mName;

	// item price
	private double mPrice;
	private int mCount;

	// description
	private String mDescription;

	// client ID
	private String mClientId;
	// url string, image url
	private String mIconUrl;
	// Customer ID
	private String mCustId;

	/**
	 * Every string field starts as "" and the count as 1, so a fresh item never returns null from
	 * its getters until a setter stores a null.
	 */
	public HfPayInfo() {
		mId = "";
		mName = "";
		mPrice = 0;
		mCount = 1;

		mDescription = "";

		mClientId = "";
		mIconUrl = "";
		mCustId = "";
	}

	/**
	 * Get the client id
	 * 
	 * @return the client id for current item
	 */
	public String getClientId() {
		return mClientId;
	}

	/**
	 * Get the purchase count for current item
	 * 
	 * @return integer, the purchase count.
	 */
	public int getCount() {
		return mCount;
	}
	
	public String getCustId() {
		return mCustId;
	}

	/**
	 * Get the name of purchase item
	 * 
	 * @return String, name of purchase item
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Get the price of item
	 * 
	 * @return double, price of item
	 */
	public double getPrice() {
		return mPrice;
	}

	/**
	 * Get the description of purchase item
	 * 
	 * @return String, the description of purchase item
	 */
	public String getProductDesc() {
		return mDescription;
	}

	/**
	 * Get the id of purchase item
	 * 
	 * @return String, id of purchase item
	 */
	public String getProductId() {
		return mId;
	}

	/**
	 * Get the product image url
	 * 
	 * @return String, image url of purchase item
	 */
	public String getProductImage() {
		return mIconUrl;
	}

	/**
	 * Get the serial number of purchase item
	 * 
	 * @return String, the serial number of purchase item
	 */
	public String getSerial() {
		// Serial and product id share one field, so setting either one replaces the other.
		return getProductId();
	}

	/**
	 * Set the client id for current item
	 * 
	 * @param clientId
	 *            The client id for current item
	 */
	public void setClientId(final String clientId) {
		mClientId = clientId;
	}

	/**
	 * Set the count for buy
	 * 
	 * @param count
	 *            How many count of purchase item
	 */
	public void setCount(final int count) {
		// No range check is done; zero or negative counts are stored as given.
		mCount = count;
	}

	/**
	 * Set Customer ID
	 * 
	 * @param custId
	 *            The customer id
	 */
	public void setCustId(final String custId) {
		mCustId = custId;
	}

	/**
	 * Set purchase item description
	 * 
	 * @param desc
	 *            The purchase item description
	 */
	public void setProductDesc(final String desc) {
		mDescription = desc;
	}

	/**
	 * Set purchase item Id
	 * 
	 * @param id
	 *            The purchase item Id
	 */
	public void setProductId(final String id) {
		mId = id;
	}

	/**
	 * Set the product icon url
	 * 
	 * @param url
	 *            the purchase product icon url
	 */
	public void setProductImage(final String url) {
		mIconUrl = url;
	}

	/**
	 * Set the name for current item
	 * 
	 * @param name
	 *            The name for current item
	 */
	public void setProductName(final String name) {
		mName = name;
	}

	/**
	 * Set the price for current item
	 * 
	 * @param price
	 *            The price for current item
	 */
	public void setProductPrice(final double price) {
		// The price is stored as given, with no check for sign or range.
		mPrice = price;
	}

	/**
	 * Set the product serial number
	 * 
	 * @param serial
	 *            The object has serial number
	 */
	public void setSerial(final String serial) {
		// This overwrites the product id; there is no separate serial field.
		setProductId(serial);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The order of these writes is the wire format: id, name, price, count, description,
		// client id, icon, customer id. createFromParcel must read in exactly this order, so add,
		// remove or reorder fields in both places together.
		dest.writeString(getProductId());
		dest.writeString(getName());
		dest.writeDouble(getPrice());
		dest.writeInt(getCount());
		dest.writeString(getProductDesc());
		dest.writeString(getClientId());
		dest.writeString(getProductImage());
		dest.writeString(getCustId());
	}

	public static final Parcelable.Creator<HfPayInfo> CREATOR = new Creator<HfPayInfo>() {
		
		@Override
		public HfPayInfo[] newArray(int size) {
			return new HfPayInfo[size];
		}

		@Override
		public HfPayInfo createFromParcel(Parcel source) {
			// Reads must follow the write order in writeToParcel. A null string written there
			// comes back as null and replaces the "" default set by the constructor.
			HfPayInfo pay = new HfPayInfo();
			pay.setProductId(source.readString());
			pay.setProductName(source.readString());
			pay.setProductPrice(source.readDouble());
			pay.setCount(source.readInt());
			pay.setProductDesc(source.readString());
			pay.setClientId(source.readString());
			pay.setProductImage(source.readString());
			pay.setCustId(source.readString());
			return pay;
		}
	};
}
