/*
 * Lists the user's charge records and lets failed purchases be submitted again. The constructor
 * shows a single fetch button and, at the same time, requests the product catalogue into products.
 * Pressing the button runs fetchRecords, which rebuilds records from locally stored purchases,
 * priced through products, followed by server records. showRecords then draws one row per entry,
 * with each row index equal to the entry's position in records. Tapping a failed row's apply icon
 * passes that index to popStackTo, which verifies the stored purchase and, on success, fetches
 * again so the list refreshes.
 */
package com.fenranix.lib.provision.account.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.PurchaseRecord;
import com.fenranix.lib.RowAdapter;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.login.PagePanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryPage extends PagePanel {
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Rows drawn by showRecords index straight into this array, so popStackTo depends on it
	 * matching the visible list; fetchRecords replaces it as a whole.
	 */
	private JSONArray records = new JSONArray();
	private Context pageContext;
	private LinearLayout contentLayout;
	private ListView listView;
    private EditText accountField;
    private int contentWidth = 274;
    RowAdapter adapter;
    /**
     * Catalogue from queryProducts. It stays null until a reply with status "0" arrives, and while
     * null, pending purchases are listed without an amount.
     */
    private JSONArray products;
    
	public PaymentHistoryPage(final Context context) {
		super(context);
		pageContext = context;
		
		addHeader( true, createIconView(BaseMethod.getDrawable("payment_tittle"), 157, 27), true );
		
		buildLayout();
		
		Animation anim = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right") );
		BaseMethod.applyAnimation(this, anim, null);
		
		PlatformApi.queryProducts(Session.getUserName(), new ApiCallBack(){
			@Override
			public void run() {
				Map<String, String> response = getInfo();
				String message = response.get("info");
				try {
					JSONObject json = new JSONObject(message);
					String status = json.optString("status");
					// On any other status an alert is shown and products stays null; a reply that
					// doesn't parse only prints the stack trace.
					if ( status!=null && status.equals("0")) {
						products = json.optJSONArray("data");
					} else {
						BaseMethod.newAlertDialog("錯誤", "無法取得商品資訊");	
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}		
			}
		});
	}
	
	/**
	 * Column widths of 71 and then four of 35 match the header's first five icon cells. When pay
	 * is set, a 66-wide apply icon is added whose tap resubmits the record at index.
	 */
	private LinearLayout buildRecordRow(String method, String server_id, String time, String amount, String status, final int index, boolean pay) {
		LinearLayout row = new LinearLayout(pageContext);

		LinearLayout layout = new LinearLayout(pageContext);
	    row.addView(layout);
	    layout.setLayoutParams( new LinearLayout.LayoutParams(
	             LinearLayout.LayoutParams.WRAP_CONTENT,
	             LinearLayout.LayoutParams.WRAP_CONTENT ) );
	    layout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    RelativeLayout cell1 = buildCell(method, 71, 30);
	    layout.addView(cell1);

	    RelativeLayout cell2 = buildCell(server_id, 35, 30);
	    layout.addView(cell2);
	    
	    RelativeLayout cell3 = buildCell(time, 35, 30);
	    layout.addView(cell3);
	    
	    RelativeLayout cell4 = buildCell(amount, 35, 30);
	    layout.addView(cell4);
	    
	    RelativeLayout cell5 = buildCell(status, 35, 30);
	    layout.addView(cell5);
	    
	    if ( pay ) {
	    	RelativeLayout cell6 = buildIconCell( BaseMethod.getDrawable("payment_apply"), 66, 30);
	    	cell6.setClickable(true);
	    	cell6.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popStackTo(index);
				}
			});
	    	layout.addView(cell6);
	    }
		return row;
	}
	
	private RelativeLayout buildCell(String text, int width, int height) {
		RelativeLayout cell = new RelativeLayout(pageContext);
		
		TextView textView = new TextView(pageContext);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		textView.setText(text);
		textView.setTextColor(Color.DKGRAY);
		textView.setTextSize(10);
		textView.setGravity(Gravity.CENTER);
		
		// Every size on this page is passed through getScaleSize, so cells keep their proportions
		// with the header and the column width.
		cell.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(width), BaseMethod.getScaleSize(height)));
		cell.setPadding(BaseMethod.getScaleSize(2), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(2), BaseMethod.getScaleSize(0));
	    cell.addView(textView);
		
		return cell;
	}

	/**
	 * Builds the entry shape that popStackTo later reads: purchase data, signature, product,
	 * server and target account. money is added only when an amount is known, so an unpriced entry
	 * shows an empty amount column.
	 */
	private void addRecord(PurchaseRecord record, String time, String amount) {
		try {
			JSONObject report = new JSONObject();
			report.put("channel", "Google");					
			report.put("product_id", record.getProductId());
			report.put("extra", record.getExtra());
			report.put("inappDataSignature", record.getSignature());
			report.put("inappPurchaseData", record.getPurchaseData());
			report.put("server_id", record.getServerId());
			report.put("to_account", record.getToAccount());
			if (amount!=null)
				report.put("money", amount);
			// locally stored purchases are listed as failed so they can be resubmitted
			report.put("type", "0");
			
			// time must follow yyyy-MM-dd HH:mm:ss. If parsing throws, the catch below skips
			// records.put, so that purchase is not listed at all.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(time);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			// Calendar months start at zero, so +1 gives the calendar month; the stored time
			// becomes month/day without leading zeros.
			int month = cal.get(Calendar.MONTH)+1;
			int day = cal.get(Calendar.DATE);
			time = month + "/" + day;
			report.put("time", time);
			records.put(report);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private RelativeLayout buildIconCell(int imageUrl, int width, int height) {
		RelativeLayout cell = new RelativeLayout(pageContext);
		
		ImageView image = new ImageView(pageContext);
		// An id of 0 or less leaves the image empty, which buildHeader uses for the blank column
		// above the apply icons.
		if ( imageUrl>0) {
			image.setImageResource(imageUrl);	
		}
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(width), BaseMethod.getScaleSize(height));
		image.setLayoutParams(imageParams);
		
		cell.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(width), BaseMethod.getScaleSize(height)));
		
		cell.setGravity(Gravity.CENTER_VERTICAL);
		cell.setPadding(BaseMethod.getScaleSize(2), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(2), BaseMethod.getScaleSize(0));
	    cell.addView(image);
		
		return cell;
	}
	
	private void centerForm() {
		int left = (width-BaseMethod.getScaleSize(contentWidth))/2;
		contentScroll.setPadding(left, 0, 0, 0);
	}
	
	private void buildLayout() {
		contentLayout = new LinearLayout(pageContext);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(contentWidth), LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
		centerForm();
		
		BaseMethod.initAccountField(accountField, contentWidth, contentLayout);

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchRecords();
			}
		};
		BaseMethod.initButton(BaseMethod.getDrawable("payment_btn"), contentWidth, listener, contentLayout);
		
		contentScroll.addView(contentLayout);
	}
	
	private void fetchRecords() {
		PlatformApi.queryChargeRecords(Session.getUserName(), new ApiCallBack() {
			@Override
			public void run() {
				Map<String, String> response = getInfo();
				String message = response.get("info");
				
				// A fresh array drops rows from the previous fetch. Local purchases are added
				// first, so they take the lowest indexes, ahead of server records.
				records = new JSONArray();
				
				addPendingPurchases();
				
				try {
					JSONObject json = new JSONObject(message);
					JSONArray array = json.optJSONArray("data");
					// Server records are appended in reply order; missing or empty data adds
					// nothing.
					if(array != null && array.length() > 0){
						for (int i=0; i<array.length(); i++) {
							JSONObject record = array.optJSONObject(i);
							records.put(record);
						}
					}
					// With neither local nor server records, an alert reports that there are none.
					// If the reply doesn't parse, the catch is reached after local purchases were
					// gathered, so neither the list nor the alert appears.
					if (records == null || records.length() <= 0){
						BaseMethod.newAlertDialog("訊息", "沒有任何儲值記錄");
					}else {
						showRecords();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void addPendingPurchases() {
		AccountStore store = AccountStore.getInstance(pageContext);
		List<PurchaseRecord> history = store.getPurchaseRecords();
		if (history != null) {
			if (history.size() > 0) {
				for (int i=0; i<history.size(); i++) {
					PurchaseRecord record = history.get(i);
					String time = record.getTime();
					// With a catalogue, a stored purchase is listed only when its product_id
					// matches an entry, taking that entry's imoney as the amount; unmatched
					// purchases are left out. With no catalogue, every stored purchase is listed
					// without an amount.
					if (products!=null && products.length() > 0) {
						for (int j=0; j<products.length(); j++) {
							JSONObject obj = products.optJSONObject(j);
							String product = obj.optString("product_id");
							String amount = obj.optString("imoney");
							if (product.equals(record.getProductId())) {
								addRecord(record, time, amount);
								break;
							}
						}
					}else {
						addRecord(record, time, null);
					}
				}
			}
		}
	}
	
	private void showRecords() {
		
		// Header, list and footer are created on the first call only. Later calls clear the
		// adapter's rows and reattach it, so repeated fetches don't stack extra lists.
		if(listView == null){
			LinearLayout header = buildHeader();
			contentLayout.addView(header);
			
			listView = new ListView(pageContext);
			listView.setDivider(null);
			// The list is a fixed 140 scaled units high, so longer histories scroll inside it.
			listView.setLayoutParams(new AbsListView.LayoutParams(BaseMethod.getScaleSize(contentWidth), BaseMethod.getScaleSize(140)));
			adapter = new RowAdapter();
			
			listView.setAdapter(adapter);
			contentLayout.addView(listView);
			
			LinearLayout footer = buildFooter();
			contentLayout.addView(footer);
		}else{
			adapter.clearRows();
			listView.setAdapter(adapter);
		}
		

		for (int i=0; i<records.length(); i++) {
			JSONObject rec =records.optJSONObject(i);
			String method = rec.optString("channel");
			String server_id = rec.optString("server_id");
			String time = rec.optString("time");
			String amount = rec.optString("money");
			String type = rec.optString("type");
			String status;
			boolean pay = false;
			// Type "0" marks a failed entry and gets the apply icon; any other type, or a missing
			// one, is labelled successful.
			if ( type.equals("0")) {
				status = "失敗";
				pay = true;
			} else {
				status = "成功";
			}
			// Passing i ties this row's apply icon to the same position in records.
			LinearLayout item = buildRecordRow(method, server_id, time, amount, status, i, pay);
			adapter.addRow(item);
		}
		adapter.notifyDataSetChanged();
	}
	
	private LinearLayout buildFooter() {
		LinearLayout footer = new LinearLayout(pageContext);
		footer.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(contentWidth),BaseMethod.getScaleSize(35)));
		
		ImageView image = new ImageView(pageContext);
		image.setImageResource(BaseMethod.getDrawable("payment_record_72"));
		image.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(contentWidth), BaseMethod.getScaleSize(35)));
		
		footer.addView(image);
		return footer;
	}
	
	private LinearLayout buildHeader() {
		LinearLayout header = new LinearLayout(pageContext);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(contentWidth), BaseMethod.getScaleSize(30)));
		header.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
		
	    RelativeLayout cell1 = buildIconCell(BaseMethod.getDrawable("payment_head_method"), 71, 18);
	    header.addView(cell1);

	    RelativeLayout cell2 = buildIconCell(BaseMethod.getDrawable("payment_head_server"), 35, 18);
	    header.addView(cell2);
	    
	    RelativeLayout cell3 = buildIconCell(BaseMethod.getDrawable("payment_head_time"), 35, 18);
	    header.addView(cell3);
	    
	    RelativeLayout cell4 = buildIconCell(BaseMethod.getDrawable("payment_head_amount"), 35, 18);
	    header.addView(cell4);
	    
	    RelativeLayout cell5 = buildIconCell(BaseMethod.getDrawable("payment_head_status"), 35, 18);
	    header.addView(cell5);
	    
	    // The blank 71-wide cell sits over the rows' apply column.
	    RelativeLayout cell6 = buildIconCell(0, 71, 18);
	    header.addView(cell6);
		
		return header;
	}
	
	/**
	 * Reads the stored purchase fields at index and sends them for verification under the current
	 * user name.
	 */
	private void popStackTo(int index) {
		JSONObject record = records.optJSONObject(index);
		String to_account = record.optString("to_account");
		String server_id = record.optString("server_id");

		String purchaseData = record.optString("inappPurchaseData");
		String signature = record.optString("inappDataSignature");
		String productId = record.optString("product_id");
		PlatformApi.verifyPurchase(Session.getUserName(), to_account, server_id, purchaseData, signature, productId, new ApiCallBack() {
			@Override
			public void run() {
				Map<String, String> response = getInfo();
				String message = (String) response.get("info");
				JSONObject json;
				try {
					json = new JSONObject(message);
					String status = json.optString("status");
					// On status "0" a completion alert shows and fetchRecords reloads, replacing
					// records. Other statuses show the server message and leave the list as it is;
					// a reply that doesn't parse only prints the trace.
					if (status!=null && status.equals("0")) {
						BaseMethod.newAlertDialog("", "補單完成");
						fetchRecords();
					} else {
						BaseMethod.newAlertDialog("錯誤", json.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	@Override
	protected void relayout() {
		super.relayout();
		centerForm();
	}
	
	@Override
	public void goBack() {
		// Parent back handling runs first, then each receiver held in the list is unregistered
		// from the local broadcast manager.
		super.goBack();
		for(int i=0; i<receivers.size(); i++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
		}
	}
}
