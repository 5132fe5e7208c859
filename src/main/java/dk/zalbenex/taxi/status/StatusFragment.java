/*
 * Shows the user's stored taxi orders, each with its newest status, reading them from the local
 * database through mDbHelper. On each resume it stops any running timer, sends status requests for
 * unfinished orders grouped by order URL, then reloads the list from the database. A successful
 * reply calls CommonUtilities.displayMessage with the status character that myReceiver listens
 * for, and the receiver then reloads the list again. The adapter starts a 15-second timer the
 * first time it binds a row with a status. Each tick runs Timer_Tick on the UI thread, which may
 * show the app-rating prompt if a bound row showed a paid or rate-driver status. Tapping a row
 * opens its detail screen, and long-pressing a deletable order offers a menu that deletes it.
 */
package dk.zalbenex.taxi.status;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.tjeannin.apprate.AppRate;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.protocol.OrderRequest;
import dk.pelvovia.utility.MyBundle;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.ChoiceDialogFragment;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every database call in this class is bracketed by openDB and closeDB, so mDbHelper is never used
 * here without first opening it.
 */
public class StatusFragment extends CommonFragment {
     
	public final static String ORDERTEXT_KEY = "ordertext";
	public final static String TITLE_KEY = "title";
	public final static String STATUS_KEY = "status";
	public final static String RETURN_VALUE_ON_CLICK_KEY = "returnonclick";
	public final static String EDIT_VALUE_ON_CLICK_KEY = "editonclick";


	
	private ListView 	_listView;
	private TextView	_emptyText;
	/**
	 * When true, the adapter hides each row's details icon; onCreateView sets it to false and
	 * nothing here changes it afterwards.
	 */
	private boolean 	_returnOnClick;
	private String 		_headline;
	/**
	 * Shared by the list listeners, the adapter, the delete menu and the receiver; each database
	 * fetch or delete replaces it, and loadList then wraps the new list in a new adapter.
	 */
	private List<StatusListObject> _list;
	private OrderRequest.Callback _orderStatusRequest;
	private ChoiceDialogFragment.OnSelectionListener _menuSelectionListener;
	/**
	 * Set by the adapter when it binds a payment-received or rate-driver row; Timer_Tick reads it
	 * and always clears it at the end of its run.
	 */
	private boolean _rateAppNow;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
    {
        Log.d("DEBUG", "-- debug -- :: onCreateView() --> StatusFragment");
		
		// Inflate view and obtain an reference to the UI elements
        View view = inflater.inflate(R.layout.favoritelist, group, false);
        
        // Keeps the details icon visible, because getView hides it only when this flag is true.
        _returnOnClick = false;
        _headline = getString(R.string.status_title);
        
        // Both overloads go to handleMenuChosen; the String overload carries no index, so it
        // passes 0.
        _menuSelectionListener = new ChoiceDialogFragment.OnSelectionListener() {
        	
        	@Override
        	public void onOptionSelected(int requestCode, int selectionIndex) {
        		StatusFragment.this.handleMenuChosen(requestCode, selectionIndex);
        	}
        	
        	@Override
        	public void onOptionSelected(int requestCode, String selection) {
        		StatusFragment.this.handleMenuChosen(requestCode, 0);
        	}
        	
        };
        
        // A non-null reply counts as success; otherwise the exception is passed on to the failure
        // handler.
        _orderStatusRequest = new OrderRequest.Callback() {
            
            @Override
            public void onReply(OrderReply reply, Exception exception) {
                if(reply != null)
                    StatusFragment.this.handleOrderStatusRequestSuccess(reply);
                else
                    StatusFragment.this.handleOrderStatusRequestFailed(exception);
            }
            
        };
        // Matched by unregisterReceiver in onDestroyView, so each created view registers the
        // receiver once and removes it once.
        getActivity().registerReceiver(myReceiver, new IntentFilter(
        		Config.GCM_DISPLAY_MESSAGE_ACTION));
                
        // Starts cleared, so the rating prompt can only follow a status row bound after this
        // point.
        this._rateAppNow = false;
        
        // Must run before loadList, which uses the _listView and _emptyText that this call looks
        // up.
        getGUIElements(view);
        
        // Header
        ((TextView)view.findViewById(R.id.favorit_header)).setText(_headline);
        
        makeTopbarNarrowerOnTablet(view);
        
        return view;
    }	

    /**
     * Reloads the status list when the order status has been updated
     */
    private CommonUtilities.CommonReceiver myReceiver = new CommonUtilities.CommonReceiver()
    {
    	@Override
        public void onReceive(char status, String newMessage)
        {
            // Reloads only for the character sent by handleOrderStatusRequestSuccess; the
            // character sent by handleDetailsClicked, and any other, is ignored here.
            if( status == '\u221a' )
            {
                Log.d("DEBUG", "CommonReceiver - myReceiver: " + newMessage);

                // Load list of orders that should be displayed from database
        		openDB();
        		// The fresh list from the database replaces _list, and loadList builds a new
        		// adapter over it.
        		_list = mDbHelper.fetchStatusList();
        		closeDB();
                loadList();
            }
        }
    };
    
    @Override
    public void onDestroyView()
    {
        // Pairs with registerReceiver in onCreateView, so the activity no longer delivers to this
        // fragment once its view is gone.
        getActivity().unregisterReceiver(myReceiver);
        super.onDestroyView();
    }
    
	@Override
	public void onResume()
	{
        Log.d("DEBUG", "-- debug -- :: onResume() --> StatusFragment");
		super.onResume();
		
		// Clearing myTimer lets the next getView start exactly one new timer, because getView only
		// creates a timer while this field is null.
		if(myTimer != null)
		{
			myTimer.cancel();
			myTimer.purge();
			myTimer = null;
		}
		
		// Order status requests
		orderStatusRequest();

		// Load list of orders that should be displayed from database
		openDB();
		// This read is independent of the replies to the status requests just sent; a successful
		// reply later triggers another reload through myReceiver.
		_list = mDbHelper.fetchStatusList();
		closeDB();

		// Show list
		loadList();
	}
	
	@Override
	public void onPause()
	{
        Log.d("DEBUG", "-- debug -- :: onPause() --> StatusFragment");
		super.onPause();
		// Stops the periodic Timer_Tick while the fragment is paused; onResume clears the field
		// and the next row binding starts a new timer.
		if(myTimer != null)
		{
			myTimer.cancel();
			myTimer.purge();
			myTimer = null;
		}
	}

	/**
	 * Nothing is saved, because onResume rebuilds the list from the database.
	 */
	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle) {
	}
    
    /**
	 * ********************* Menu **************************
	 */

	/**
	 * Handles the chosen item from the menu
	 */
    private void handleMenuChosen(int requestCode, int selectionIndex) {
        Log.d("DEBUG", "-- debug -- :: handleMenuChosen() --> StatusFragment");
    	
    	// Request code 0 is the delete menu opened by handleItemLongClicked. selectionIndex is
    	// used directly as an index into _list, so an index outside the list makes get throw
    	// IndexOutOfBoundsException.
    	switch(requestCode) {
    	case 0:
    		// Delete chosen order
    		if(_list != null) {
    			StatusListObject slo = _list.get(selectionIndex);
    			if(slo != null) {
    				OrderObject order = slo.getOrderObject();
    				
    				// Delete order from status overview
    	    		openDB();
    	    		// deleteOrder returns the remaining orders, which replace _list, so loadList
    	    		// can show them without a second fetch.
    	    		_list = mDbHelper.deleteOrder(order.getOrderBookref());        		
    	    		closeDB();
    	    		
    	    		// Reload list of orders
    	    		loadList();
    			}
    		}
    		break;
    	}

    }
    
	/**
	 * Opens the detailed status fragment when an order or its details icon is clicked
	 * @param order the relevant order
	 */
	private void handleDetailsClicked(OrderObject order)
    {
	    ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Status").
	            setAction("Main option").setLabel("Tap on status").build());
        Log.d("DEBUG", "-- debug -- :: handleDetailsClicked() --> StatusFragment");

    	// Open fragment
        startFragment(StatusDetailedFragment.newInstance(order.getOrderBookref()));
        
	    // myReceiver does not react to this status character, so this call does not reload the
	    // list.
	    CommonUtilities.displayMessage(getActivity(), '\u221e', order.getOrderBookref());
	    
	}

	private void handleItemLongClicked(int position)
	{
	    ((MyApp)getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Status").
	            setAction("Main option").setLabel("Long press on status").build());
	    Log.d("DEBUG", "-- debug -- :: handleItemLongClicked() --> StatusFragment");

	    // Determine if order can be deleted

	    if(_list.get(position).getStatusObject() != null && _list.get(position).getStatusObject().getStatus_type().canDelete) {
	        // Request code 0 sends the choice back to handleMenuChosen case 0. The dialog opens
	        // only when the newest status exists and its type's canDelete flag is true.
	        ChoiceDialogFragment dialogFragment = ChoiceDialogFragment.newInstance(0, 
	                R.array.delete_order_menu, position, _menuSelectionListener);
	        startDialogFragment(dialogFragment, "choicedialog");
	    } else {
	        Log.d("DEBUG", "-- debug -- can't be deleted :: handleItemLongClicked() --> StatusFragment");
	    }
	}

	private void handleOrderStatusRequestSuccess(OrderReply reply)
	{
        Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestSuccess() --> StatusFragment");

        // The reply's content is not read here; the empty message only signals myReceiver to
        // re-read the statuses from the database.
        CommonUtilities.displayMessage(getActivity(), '\u221a', "");
	}
	
	private void handleOrderStatusRequestFailed(Exception e)
	{
        // Failures are only logged, so the list keeps showing the statuses already stored.
        Log.d("DEBUG", "-- debug -- :: handleOrderStatusRequestFailed() --> StatusFragment");

	}

	// Open data base
	private void openDB()
	{
        Log.d("DEBUG", "-- debug -- :: openDB() --> StatusFragment");
		// Used before every mDbHelper query or update in this class, and always paired with
		// closeDB afterwards.
		mDbHelper.open();        
 	}

	// Close data base
	private void closeDB()
	{
        Log.d("DEBUG", "-- debug -- :: closeDB() --> StatusFragment");
		mDbHelper.close();        
 	}
	
	/**
	 * Builds a plain Dialog in code with a text and three stacked buttons: one opens the store
	 * page, one only closes the dialog, and one stores a preference flag before closing.
	 */
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Rate CityRide");
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(mContext);
		tv.setText("If you enjoy using CityRide, please take a moment to rate it. Thanks for your support!");
		// setWidth takes pixels, so the text keeps this width on every screen density.
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		
		Button b1 = new Button(mContext);
		b1.setText("Rate CityRide");
		b1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with a market: URI asks the system to open the app's store page; the
				// dialog closes after the activity has been started.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=4x48")));
				dialog.dismiss();
			}
		});		
		ll.addView(b1);
		
		Button b2 = new Button(mContext);
		b2.setText("Remind me later");
		b2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b2);
		
		Button b3 = new Button(mContext);
		b3.setText("No, thanks");
		b3.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// With a null editor, the refusal is not stored, but the dialog still closes.
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);		
		dialog.setContentView(ll);        
		dialog.show();        
	}	

	/**
	 * ********************* DB and orderStatus **************************
	 */
	
	// Get the status of all orders and update orders accordingly.
	private void orderStatusRequest() {
        Log.d("DEBUG", "-- debug -- :: orderStatusRequest() --> StatusFragment");
		
        openDB();
        try {
            // Requests are built only when mDbHelper.checkAndUpdateShouldRequestStatus returns
            // true; otherwise nothing is sent.
            if(mDbHelper.checkAndUpdateShouldRequestStatus()) {
                // Group orders based on url
                Map<String, List<String>> sendMapping = new HashMap<String, List<String>>();
                List<OrderObject> oList = mDbHelper.fetchOrdersSortedByDate(); 
                for(OrderObject o : oList) {
                    // Null entries in the fetched list are skipped rather than grouped.
                    if(o == null)
                        continue;
                    
                    // Obtain newest status
                    StatusObject so = mDbHelper.fetchNewestStatusObject(o.getOrderBookref());

                    // Only map request if not completed
                    if(so.getStatus_type() != StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_BOOKING &&
                            so.getStatus_type() != StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_CUSTOMER &&
                            so.getStatus_type() != StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_DRIVER &&
                            so.getStatus_type() != StatusDetailedFragment.StatusState.STATE_PAYMENT_RECEIVED &&
                            so.getStatus_type() != StatusDetailedFragment.StatusState.STATE_RATE_DRIVER &&
                            so.getStatus_type() != StatusDetailedFragment.StatusState.STATE_UNKNOWN) {
                        
                        // Obtain url key
                        String urlKey = o.getOrderUrl();
                        // Orders without a URL share the key "url", and that key is later passed
                        // to send as the address. For example, A and B at U1 plus C with no URL
                        // give the map {U1:[A,B], "url":[C]} and two requests.
                        if(urlKey == null)
                            urlKey = "url";
                        
                        // Fetch relevant list or create it
                        List<String> list = sendMapping.get(urlKey);
                        // Creates each URL's list on first use, so every URL gets one request no
                        // matter how many orders share it.
                        if(list == null) {
                            list = new ArrayList<String>();
                            sendMapping.put(urlKey, list);
                        }
                        
                        // Add order to list
                        list.add(o.getOrderBookref());
                    }
                }
                
                // All orders obtained
                Set<String> urls = sendMapping.keySet();
                // Sends one request per URL group; HashMap key order is unspecified, so the
                // requests leave in no fixed order.
                for(String url : urls) {
                    List<String> orderRefs = sendMapping.get(url);
                    
                    // Construct message 
                    OrderRequest req = new OrderRequest(this.getApplicationContext());
                    // Each request carries the phone number from the database configuration as the
                    // user identification.
                    req.setUserIdentification(mDbHelper.getConfigPhone());
                    
                    // Add all order refs
                    for(String ref : orderRefs)
                        req.addOrderIdentification(ref);
                    
                    // Called only after every booking reference has been added; the request then
                    // goes to send with the group's URL and the shared callback.
                    req.generateOrderStatusRequest();
                    req.send(_orderStatusRequest, url);
                    
                }
    		}
        } catch(NullPointerException e) {
            // A NullPointerException, for example from a missing status object, stops the
            // remaining loop; requests already passed to send are not undone.
            Log.e("DEBUG", "Order status failed: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
        }finally {
            // Runs on both paths, so the database opened above is always closed.
            closeDB();
        }
		
	}

	
	/**
	 * *************** List handeling ***********************************************
	 */

	private class ItemArrayAdapter extends ArrayAdapter<StatusListObject>
	{
		private int _resourceId;
		/**
		 * The same list object that loadList passes in, so positions match _list in the fragment.
		 */
		private List<StatusListObject> _list;

		private Context _context;
		
		/**
		 * The context must be an Activity, because getView casts it to get a LayoutInflater;
		 * loadList passes getActivity().
		 */
		public ItemArrayAdapter(Context context, int layoutResourceId, List<StatusListObject> objects) {
			super(context, layoutResourceId, objects);
			_context = context;
			_list = objects;
			_resourceId = layoutResourceId;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent)
	    {
			Log.d("DEBUG", "-- debug -- getView() :: ItemArrayAdapter --> StatusFragment");
		    ElementHolder holder;
		    // New rows are inflated once and their child views cached in an ElementHolder tag;
		    // recycled rows reuse the cached views instead of searching again.
		    if(row == null)
		    {
		    	LayoutInflater inflater = ((Activity)_context).getLayoutInflater();
			    row = inflater.inflate(_resourceId, parent, false);
			    
			    holder = new ElementHolder();
			    holder.title = row.findViewById(R.id.title);
			    holder.ordertext = row.findViewById(R.id.ordertext);
			    holder.status = row.findViewById(R.id.status);
			    holder.image = row.findViewById(R.id.details);
			    row.setTag(holder);
		    }
		    else
		    {
		        holder = (ElementHolder)row.getTag();
		    }
		    
		    StatusListObject slo = _list.get(position);
		    
		    final OrderObject orderObj = slo.getOrderObject();
		    AddressObject orderAddresses = slo.getAddressObject();
		    StatusObject orderStatus = slo.getStatusObject();
		    
		    // Rows without a status show "?" and return early, so they get no details click
		    // listener and start no timer.
		    if(orderStatus == null) {
		    	holder.title.setText("?");
			    holder.ordertext.setText("?");
			    holder.status.setText("?");
			    
			    return row;
		    }
		    
            String additional_data1 = orderStatus.getStatus_data1();
            String additional_data2 = orderStatus.getStatus_data2();
		    
		    // Stays the unknown-status text when the switch matches no case, including
		    // STATE_UNKNOWN.
		    int messageId = R.string.status_MessagesTypeUnknown;
		    String prefixAdditionalInfo = "";
		    String postfixAdditionalInfo = "";
		    
		    String taxi = _context.getString(R.string.app_name);
		    String currency = _context.getString(R.string.currency);
		
		    // Current time and status as first line
		    holder.title.setText(orderStatus.getStatus_type().symbol + " " + orderObj.getDateFormatted(true));
		    
		    // Order name and destinations
		    String destination = orderAddresses.getAddress().toFormattedString(_context, ", ");
		    // The order name and the formatted address go on two lines, with address parts joined
		    // by ", ".
		    String ordertext = orderObj.getOrderName() + "\n" + destination;
		    holder.ordertext.setText(ordertext);
		    
		    switch(orderStatus.getStatus_type())
		    {
		        case STATE_ORDER_REGISTERED:
			        messageId = R.string.status_MessagesTypeOrderRegistered;
		            break;
		        case STATE_SEARCHING_CAR:
		            messageId = R.string.status_MessagesTypeSearchingCar;
		            break;
		        case STATE_DRIVING_TOWARDS_CUSTOMER:
			        messageId = R.string.status_MessagesTypeDrivingTowardsCustomer;
			        // Prepends the taxi title and status data1; with data1 "42" the status reads
			        // "<taxi title> 42 - <message>".
			        prefixAdditionalInfo = getString(R.string.status_MapViewTaxiTitle) + ' ' + additional_data1 + " - ";
			        break;
		        case STATE_ARRIVED_AT_PICKUP:
			        messageId = R.string.status_MessagesTypeArrivedAtPickup;
			        break;
		        case STATE_CANCELLED_BY_CUSTOMER:
			        messageId = R.string.status_MessagesTypeCancelledByCustomer;
			        break;
		        case STATE_CANCELLED_BY_DRIVER:
					messageId = R.string.status_MessagesTypeCancelledByDriver;
					break;
				case STATE_UNKNOWN:
				    break;
		        case STATE_CANCELLED_BY_BOOKING:
					messageId = R.string.status_MessagesTypeCancelledByBooking;
					break;
		        case STATE_TAXIMETER_ON:
					messageId = R.string.status_MessagesTypeTaximeterOn;
					break;
		        case STATE_TAXIMETER_OFF:
					messageId = R.string.status_MessagesTypeTaximeterOff;
					break;
		        case STATE_ARRIVED_AT_DESTINATION:
					messageId = R.string.status_MessagesTypeArrivedAtDestination;
					break;
		        case STATE_PAYMENT_RECEIVED:
					messageId = R.string.status_MessagesTypePaymentReceived;
					
					// Appends status data2 and the currency; with data2 "150" the status reads
					// "<message> = 150<currency>".
					postfixAdditionalInfo = " = " + additional_data2 + currency;
					
			        // Asks the next Timer_Tick to consider the rating prompt.
			        _rateAppNow = true;
			        break;
		        case STATE_RATE_DRIVER:
		            messageId = R.string.status_MessagesTypeRateDriver;
					// Ask customer to rate the app
		            _rateAppNow = true;
			        break;
		        default:
			    {
		        } 
		    }

		    
		    // The value of the current status
		    String currentStatus = prefixAdditionalInfo + getString(messageId) + 
		                           postfixAdditionalInfo;
		    // The status line is the status time, " - ", and then prefix, message and postfix.
		    String statusText = orderStatus.getDateFormatted(true) + " - " + currentStatus;
		    holder.status.setText(statusText);
		
		    // Pass on details icon
		    holder.image.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { handleDetailsClicked(orderObj); } });
		    // The listener is replaced on every binding, so a recycled row always opens the order
		    // it currently shows.
		    holder.image.setVisibility(_returnOnClick ? (View.GONE) : (View.VISIBLE));		
		    
		    // Only the first bound row while myTimer is null starts the timer, so all rows share
		    // one timer per resume. It fires at once and then every 15000 ms.
		    if(myTimer == null) {
		        Log.d("DEBUG", "-- debug -- new TimerTask() - getView() :: ItemArrayAdapter --> StatusFragment");

		        myTimer = new Timer();
		        myTimer.scheduleAtFixedRate(new TimerTask() {@Override public void run() {
		            Log.d("DEBUG", "-- debug -- TimerTask(timeout) - getView() :: ItemArrayAdapter --> StatusFragment");

		            // Timer runs its tasks on a background thread, so the UI work in Timer_Tick is
		            // posted to the activity's UI thread.
		            StatusFragment.this.getActivity().runOnUiThread(Timer_Tick);} },0,15000);
		    }
		
		    return row;
	    }
	}

	/**
	 * Caches the four row views in each row's tag so getView avoids repeated findViewById calls.
	 */
	private static class ElementHolder 
    {
        TextView title;
        TextView ordertext;
        TextView status;
        ImageView image;
    }
	/**
	 * Created lazily in getView and cancelled and cleared in onResume and onPause.
	 */
	private Timer myTimer;

    // Periodically checks whether the user should be asked to rate the app
    private Runnable Timer_Tick = new Runnable() { public void run() {
        Log.d("DEBUG", "-- debug -- :: Runnable Timer_Tick --> StatusFragment");

        // Reads the rating record with id 1 and the current configuration version before deciding
        // anything.
        openDB();
        AppRateObject appRate = mDbHelper.fetchAppRateObject(1L);
        int config_version = mDbHelper.getConfigVersion();
        closeDB();

        // Nothing happens unless a bound row set the flag since the last tick.
        if(_rateAppNow)
        {
            Log.d("DEBUG", "-- debug -- _rateAppNow = true :: Runnable Timer_Tick --> StatusFragment");
            boolean showdialog = false;
            if(appRate != null) 
            {
                // Prompts when the stored version is older than the configuration version, when
                // the state is -1, or when the state is 0 and its stored date has passed. States 1
                // and 2 never prompt, and a missing record never prompts.
                if(appRate.getDBversion() < config_version)
                {
                    showdialog = true;
                    Log.d("DEBUG", "-- debug -- App DB has been updated, old version(" + appRate.getDBversion() + ")," +
                            " new version(" + config_version + "), so ask user to rate App :: Runnable Timer_Tick --> StatusFragment");
                    AppRate.reset(getActivity());
                }
                else if(appRate.getState() == -1) 
                {
                    showdialog = true;
                    Log.d("DEBUG", "-- debug -- Ask user to rate App :: Runnable Timer_Tick --> StatusFragment");
                    AppRate.reset(getActivity());
                }
                else if(appRate.getState() == 0) 
                {
                    // Seconds since the epoch, the same unit the neutral button stores below.
                    long timenow = (System.currentTimeMillis() / 1000L);
                    if(appRate.getDate() < timenow) 
                    {
                        showdialog = true;
                        Log.d("DEBUG", "-- debug -- time has passed Ask user again to rate App :: Runnable Timer_Tick --> StatusFragment");
                        AppRate.reset(getActivity());
                    } 
                    else 
                    {
                        Log.d("DEBUG", "-- debug -- time left " + Long.toString(timenow - appRate.getDate()) + 
                                "sec. before Ask user again to rate App :: Runnable Timer_Tick --> StatusFragment");
                        
                    }
                } 
                else if(appRate.getState() == 1) 
                {
                    //already rated
                    Log.d("DEBUG", "-- debug -- App has already been rated! :: Runnable Timer_Tick --> StatusFragment");

                }
                else if(appRate.getState() == 2) 
                {
                    //user don't want to rate it
                    Log.d("DEBUG", "-- debug -- User don't whant to rate the app! :: Runnable Timer_Tick --> StatusFragment");

                }
                else 
                {
                    Log.d("DEBUG", "-- debug -- should not get hear :: Runnable Timer_Tick --> StatusFragment");
                }
            }
            
            if(showdialog)
            {
                // The buttons get null listeners here; clicks are handled by the listener given to
                // AppRate below.
                AlertDialog.Builder customDialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.icon)
                .setMessage(getString(R.string.apprate_rate_message_title))
                .setPositiveButton(getString(R.string.apprate_positive_button_title), null)
                .setNegativeButton(getString(R.string.apprate_negative_button_title), null)
                .setNeutralButton(getString(R.string.apprate_neutral_button_title), null);
                
                new AppRate(getActivity()).setCustomDialog(customDialog).setMinDaysUntilPrompt(0)
                .setMinLaunchesUntilPrompt(0).setOnClickListener(new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            
                        Log.d("DEBUG", "-- debug -- AppRate - onClick(" + which + ") :: Runnable Timer_Tick --> StatusFragment");
                        
                        openDB();
                        // The configuration version is stored with each answer, so a later version
                        // bump makes the check above prompt again even after a rating or a
                        // refusal.
                        int config_version = mDbHelper.getConfigVersion();
                        
                        // The neutral button stores now plus 86400 seconds. For example, a click
                        // at 1,000,000 stores 1,086,400, and the state-0 check prompts again only
                        // after that time.
                        long timenow = (System.currentTimeMillis() / 1000L);
                        
                        // The positive, negative and neutral buttons are stored as states 1, 2
                        // and 0, the same codes Timer_Tick checks above.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Set rate App to "App has been rated"
                            mDbHelper.updateAppRate(config_version, 1, timenow);
                            Log.d("DEBUG", "-- debug -- User pressed Rate App :: Runnable Timer_Tick --> StatusFragment");
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Set rate App to "User does not want to rate the App"
                            mDbHelper.updateAppRate(config_version, 2, timenow);
                            Log.d("DEBUG", "-- debug -- User pressed Don't Rate App :: Runnable Timer_Tick --> StatusFragment");
                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                            // Set rate App to "User wants to rate the App later"
                            mDbHelper.updateAppRate(config_version, 0, (timenow + 24 * 3600));
                            Log.d("DEBUG", "-- debug -- User pressed Rate App Later :: Runnable Timer_Tick --> StatusFragment");
                        }
                        // Closes the database opened at the start of this click handler.
                        closeDB();
                    }
                }).init();
            } 
        } 
        else 
        {
            Log.d("DEBUG", "-- debug -- _rateAppNow = false :: Runnable Timer_Tick --> StatusFragment");

        }
        // Cleared on every tick, so the prompt is considered again only after another
        // payment-received or rate-driver row is bound.
        _rateAppNow = false;
    }};
	
	/**
	 * Obtains the GUI elements and sets up the list listeners
	 */
	private void getGUIElements(View view)
	{
        Log.d("DEBUG", "-- debug -- :: getGUIElements() --> StatusFragment");

		/** List view **/
		_listView = view.findViewById(R.id.favorites_listview);
		// A tap opens the details for the order at that position in _list.
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> parent, View row, int position, long id) { handleDetailsClicked(_list.get(position).getOrderObject()); } });
        _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                StatusFragment.this.handleItemLongClicked(position);
                // Returning true consumes the long press.
                return true;
            }
        });
		
		/** Text when list is empty **/
		_emptyText = view.findViewById(R.id.favorites_empty);
		_emptyText.setText(getString(R.string.status_empty));
		// Hidden until loadList decides whether the list is empty.
		_emptyText.setVisibility(View.GONE);
	}
	
	
	private void loadList()
	{
        Log.d("DEBUG", "-- debug -- start :: loadList() --> StatusFragment");

		// A new adapter is created on every call over the current _list.
		_listView.setAdapter(new ItemArrayAdapter(getActivity(), R.layout.status_row, _list));
		// The empty text shows when _list is null or has no entries, and is hidden otherwise.
		_emptyText.setVisibility((_list == null || _list.size() == 0) ? View.VISIBLE : View.GONE);
	}
}
