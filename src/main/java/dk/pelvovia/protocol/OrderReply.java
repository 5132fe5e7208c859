/*
 * Wraps one parsed XML reply and turns it into plain Java values for the app. The constructor
 * finds the well-known children of the root and of its Answer element once, caches them in fields,
 * and then writes order status changes into the local database through DbAdapter. The public
 * getters read attributes from those cached elements only when called, and they build fresh holder
 * objects on each call. Whenever an element or attribute is absent, the getters fall back to a
 * fixed default. Numbers and timestamps are parsed with US-locale formats, so server values are
 * read the same way whatever the device language is.
 */
package dk.pelvovia.protocol;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.status.StatusDetailedFragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OrderReply{
	/**
	 * Filled by getProviderList, where a missing name or phoneNum becomes "".
	 */
	public static class Provider{
		public String name;
		public String phoneNum;
	}

	/**
	 * Filled by getFavoriteList, where every missing attribute becomes "".
	 */
	public static class Favorite{
		public String id;
		public String name;
		public String phoneNum;
		public String phoneDisplay;
		public String smallImage;
		public String layout;

		/**
		 * Each field is quoted; a null field prints as null inside the quotes.
		 */
		public String toString(){
			return "Favorite{"+
				"id=\""+id+"\","+
				"name=\""+name+"\","+
				"phoneNum=\""+phoneNum+"\","+
				"phoneDisplay=\""+phoneDisplay+"\","+
				"smallImage=\""+smallImage+"\","+
				"layout=\""+layout+"\""+
			"}";
		}
	}

	/**
	 * Filled by getPersonal, where each field stays null when its attribute or element is missing.
	 */
	public static class Personal{
		public String firstName;
		public String lastName;
		public String email;
	}

	/**
	 * Defaults from getSettings are layoutId 0, layoutName "normal" and preorderMaxDays -1.
	 */
	public static class Settings{
		public long layoutId;
		public String layoutName;
		public long preorderMaxDays;
	}

    /**
     * In getAccountList, name falls back to num, and the department bounds fall back to 0.
     */
    public static class Account{
        public String name;
        public String num;
        public boolean checked;
        public long departmentMin;
        public long departmentMax;
    }
    
    /**
     * Parcelable, so that instances can be put into an Android Parcel or Bundle. getAttributeList
     * never sets iconResource, so it stays 0 unless a caller assigns it.
     */
    public static class Attribute implements Parcelable{
        public String code;
        public String name;
        public boolean checked;
        public int iconResource = 0;

        public Attribute(){}

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Changing one order
         * without the other shifts every value into the wrong field. checked travels as one byte,
         * where 1 means true and 0 means false.
         */
        private Attribute(Parcel p){
            this.code = p.readString();
            this.name = p.readString();
            this.checked = (p.readByte() != 0);
            this.iconResource = p.readInt();
        }

        /**
         * The Parcelable contract requires this public static field named CREATOR to rebuild
         * instances from a Parcel.
         */
        public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>(){
            @Override
            public Attribute createFromParcel(Parcel p){
                return new Attribute(p);
            }

            @Override
            public Attribute[] newArray(int size){
                return new Attribute[size];
            }
        };

        @Override
        public int describeContents(){
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags){
            dest.writeString(code);
            dest.writeString(name);
            dest.writeByte((byte) (checked ? 1 : 0));
            dest.writeInt(iconResource);
        }
    }

	/**
	 * Holds the Answer/Price attributes as raw strings, and each is null when missing. The
	 * no-argument constructor is private, so only OrderReply or a Parcel creates instances.
	 */
	public static class FixedPrice implements Parcelable{
		public String amount;
		public String discount;
		public String action;
		public String hash;

		private FixedPrice(){}

		/**
		 * Must mirror the write order in writeToParcel below.
		 */
		private FixedPrice(Parcel p){
			this.amount = p.readString();
			this.discount = p.readString();
			this.action = p.readString();
			this.hash = p.readString();
		}

		public static final Parcelable.Creator<FixedPrice> CREATOR = new Parcelable.Creator<FixedPrice>(){
			@Override
			public FixedPrice createFromParcel(Parcel p){
				return new FixedPrice(p);
			}

			@Override
			public FixedPrice[] newArray(int size){
				return new FixedPrice[size];
			}
		};

		@Override
		public int describeContents(){
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags){
			dest.writeString(this.amount);
			dest.writeString(this.discount);
			dest.writeString(this.action);
			dest.writeString(this.hash);
		}
		
		/**
		 * Swaps '.' for the default locale's decimal separator; for example "123.50" becomes
		 * "123,50" in a comma locale. It does a plain character swap, so no grouping is added. If
		 * the default NumberFormat is not a DecimalFormat, or amount is null, the exception is
		 * printed and amount is returned unchanged.
		 */
		public String amountLocalised(){
			try{
				DecimalFormat format = (DecimalFormat)NumberFormat.getInstance();
				char separator = format.getDecimalFormatSymbols().getDecimalSeparator();
				return amount.replace('.', separator);
			}catch(ClassCastException | NullPointerException e){
				e.printStackTrace();
				return amount;
			}
		}
	}

	/**
	 * Searches only direct children and returns the first match in document order, not deeper
	 * descendants. A null parent yields null, which lets the constructor chain lookups such as
	 * Personal then Name without checks. Text nodes are named "#text", so they do not match an
	 * ordinary tag name.
	 */
	private static Element findElement(Element parent, String name){
		if(parent == null){
			return null;
		}
		for(Node child=parent.getFirstChild(); child!=null; child=child.getNextSibling()){
			if(child.getNodeName().equals(name)){
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * Like findElement but collects every matching direct child. A null parent yields
	 * Collections.emptyList(), which is immutable, so callers only iterate the result.
	 */
	private static List<Element> findElements(Element parent, String name){
		if(parent == null){
			return Collections.emptyList();
		}
		List<Element> list = new ArrayList<Element>();
		for(Node child=parent.getFirstChild(); child!=null; child=child.getNextSibling()){
			if(child.getNodeName().equals(name)){
				list.add((Element) child);
			}
		}
		return list;
	}

	/**
	 * Uses getAttributeNode, so an attribute that is present with an empty value returns "" rather
	 * than def. def is returned only when the element or the attribute is missing.
	 */
	private static String getAttribute(Element element, String name, String def){
		if(element == null){
			return def;
		}
		Attr attr = element.getAttributeNode(name);
		if(attr != null){
			return attr.getValue();
		}
		return def;
	}

	/**
	 * An instance method because it needs _numberFormat. parse reads the leading number, so
	 * "12abc" gives 12, "3.9" gives 3 through longValue, and "abc" prints the error and gives def.
	 */
	private long getAttributeLong(Element element, String name, long def){
        String attr = getAttribute(element, name, null);
        if(attr != null){
            try {
                return _numberFormat.parse(attr).longValue();
            } catch (ParseException e) {
                e.printStackTrace();
                return def;
            }
        }
        return def;
	}

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a present value such as "1" or
     * "yes" gives false, not def.
     */
    private static boolean getAttributeBoolean(Element element, String name, boolean def){
        String attr = getAttribute(element, name, null);
        if(attr != null){
            return Boolean.parseBoolean(attr);
        }
        return def;
    }

    /**
     * Parses with _dateFormat. Its pattern has no zone, so the text is read in the device's
     * default time zone. Text that cannot be parsed prints the error and returns def.
     */
    private Date getAttributeDate(Element element, String name, Date def){
        String attr = getAttribute(element, name, null);
        if(attr != null){
            try{
                return _dateFormat.parse(attr);
            }catch(ParseException e){
                e.printStackTrace();
                return def;
            }
        }
        return def;
    }

	/**
	 * Created once in the constructor and shared by getAttributeDate and getAttributeLong.
	 */
	private SimpleDateFormat _dateFormat;
	private NumberFormat _numberFormat;
	private Context _context;
	
	private Document _doc;
	 /** Reference to the root of the Object tree. */
	private Element _root;
    /** A child of the root element. */
    private Element _tlgIdentification;
    /**
     * Assigned only inside processLocationStatus.
     */
    private Element _userIdentification;
	
	
    /** A child of the root element. */
	private Element _answer;
	/** The layer beneath the first child. */
	private Element _errorList;
    /**
     * Cached children of Answer, each null when absent, in which case the getters that read them
     * return their defaults.
     */
    private Element _orderIdentification;
    private Element _presentation;
    private Element _redirect;
    private Element _urlProvider;
    private Element _providerList;
    private Element _orderStatusList;

    /**
     * The formats are built before any parsing because processOrderStatusList depends on
     * getAttributeDate. Every element lookup comes before the two process calls, which read
     * _orderStatusList, _location, _orderIdentification and _root. Any exception is printed and
     * swallowed, so the object still exists with the remaining fields null.
     */
    public OrderReply(Context context, Document doc){
        _context = context;

        _dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

        // US locale fixes '.' as the decimal separator. With grouping off, "1,234" parses only up
        // to the comma and gives 1.
        _numberFormat = NumberFormat.getInstance(Locale.US);
        _numberFormat.setGroupingUsed(false);
        _numberFormat.setMaximumFractionDigits(9);

        try{
            _doc = doc;

            // A null doc throws here, and the catch below absorbs it, leaving every element field
            // null.
            _root = _doc.getDocumentElement();
            _tlgIdentification = findElement(_root, "TlgIdentification");
            _answer = findElement(_root, "Answer");
            // Without an Answer element, every field below stays null and no database work runs.
            if(_answer != null){
                _errorList = findElement(_answer, "ErrorList");
                _orderIdentification = findElement(_answer, "OrderIdentification");
                _presentation = findElement(_answer, "Presentation");
                _redirect = findElement(_answer, "Redirect");
                _urlProvider = findElement(_answer, "UrlProvider");
                _providerList = findElement(_answer, "ProviderList");
                _orderStatusList = findElement(_answer, "OrderStatusList");

                // personal and settings may be null; findElement then returns null for their
                // children.
                Element personal = findElement(_answer, "Personal");
                _name = findElement(personal, "Name");
                _email = findElement(personal, "EMail");

                Element settings = findElement(_answer, "Settings");
                _layout = findElement(settings, "Layout");
                _preorder = findElement(settings, "Preorder");

                _accountList = findElement(_answer, "AccountList");
                _attributeList = findElement(_answer, "AttributeList");
                _favoriteList = findElement(_answer, "FavoriteList");
                _price = findElement(_answer, "Price");

                _location = findElement(_answer, "Location");
                
                // The database side effects run each time an OrderReply is constructed with an
                // OrderStatusList.
                processOrderStatusList(context);
                processLocationStatus(context);
                
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * For each OrderStatus child, maps the state text to a StatusState and compares it with the
     * newest stored status for that order id. A new row is inserted when the state differs from
     * the stored one, or when the stored one is unknown, arriving or a new GPS position. One
     * DbAdapter is opened for the whole loop and closed after it.
     */
    private void processOrderStatusList(Context context){
        if(_orderStatusList == null){
            return;
        }
        // Iterate through the orderStatuses and enter them into the DB only if the state is new.
        DbAdapter dbAdapter = new DbAdapter(_context);
        dbAdapter.open();

        List<Element> orderStatusList = findElements(_orderStatusList, "OrderStatus");
        // Missing child elements are tolerated, because getAttribute turns each one into "".
        for (Element orderStatus : orderStatusList){
            Element orderIdentificationElem = findElement(orderStatus, "OrderIdentification");
            Element statusElem = findElement(orderStatus, "Status");
            Element priceElem = findElement(orderStatus, "Price");
            Element locationElem = findElement(orderStatus, "Location");

            // Normalize all variables
            String orderId = getAttribute(orderIdentificationElem, "id", "");
            String statusType = getAttribute(statusElem, "state", "");
            String vehicleId = getAttribute(statusElem, "vehicleId", "");

            String payment = getAttribute(priceElem, "taxameter", "");
            String gpsLatitude = getAttribute(locationElem, "latitude", "");
            String gpsLongitude = getAttribute(locationElem, "longitude", "");
            // null when Location, the timestamp or its parse is missing, and time then stays 0.
            Date gpsTimestamp = getAttributeDate(locationElem, "timestamp", null);
            long time = 0;
            if(gpsTimestamp != null){
                // Converts milliseconds to seconds; for example 90,500 ms becomes 90.
                time = gpsTimestamp.getTime() / 1000;
            }
            // Unless a price was given, the payment column carries the latitude.
            if(!statusType.equals("completedWithPrice")){
            	payment = gpsLatitude;
            }

            // Get the status type and rename it to a static value (it not already).
            long status_seconds = System.currentTimeMillis()/1000;

            // Both "unknown" and any unrecognised state end up as STATE_UNKNOWN.
            StatusDetailedFragment.StatusState statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_UNKNOWN;
            if (statusType.equals("unknown")){
                // STATE_UNKNOWN
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_UNKNOWN;
                time = status_seconds;
            }else if (statusType.equals("booked")){
                // STATE_ORDER_REGISTERED
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_ORDER_REGISTERED;
                time = status_seconds;
            }else if (statusType.equals("findingCar")){
                // STATE_SEARCHING_CAR
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_SEARCHING_CAR;
                time = status_seconds;
            }else if (statusType.equals("arriving")){
                // STATE_DRIVING_TOWARDS_CUSTOMER
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_DRIVING_TOWARDS_CUSTOMER;
                // This is the only branch that keeps the GPS timestamp, falling back to now when
                // it is 0; every other branch stamps the current time.
                if (time <= 0){
                    time = status_seconds;
                }
            }else if (statusType.equals("withCustomer")){
                // STATE_TAXIMETER_ON
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_TAXIMETER_ON;
                time = status_seconds;
            }else if (statusType.equals("completed")){
                // STATE_TAXIMETER_OFF
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_TAXIMETER_OFF;
                time = status_seconds;
            }else if (statusType.equals("completedWithPrice")){
                // STATE_PAYMENT_RECEIVED
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_PAYMENT_RECEIVED;
                time = status_seconds;
            }else if (statusType.equals("cancelled")){
                // STATE_CANCELLED_BY_CUSTOMER
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_CUSTOMER;
                time = status_seconds;
            }else if (statusType.equals("deleted")){
                // STATE_CANCELLED_BY_BOOKING
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_BOOKING;
                time = status_seconds;
            }else if (statusType.equals("noCustomer")){
                // STATE_CANCELLED_BY_DRIVER
                statusTypeRenamed = StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_DRIVER;
                time = status_seconds;
            }else{
                time = status_seconds;
            }

            boolean updateStatus = false;
            StatusDetailedFragment.StatusState latestStatusType = dbAdapter.fetchNewestStatusObject(orderId).getStatus_type();

            // see if already created, or if update is necessary
            if (latestStatusType != statusTypeRenamed) {
                updateStatus = true;
            }

            // most recent is unknown, update!
            if (latestStatusType == StatusDetailedFragment.StatusState.STATE_UNKNOWN){
                updateStatus = true;
            }
            // most recent is arriving, update!
            if (latestStatusType == StatusDetailedFragment.StatusState.STATE_DRIVING_TOWARDS_CUSTOMER){
                updateStatus = true;
            }

            // always create a new gps position
            if (latestStatusType == StatusDetailedFragment.StatusState.STATE_NEW_GPS_POSITION){
                updateStatus = true;
            }

            if (updateStatus){
                // first, get the primary order id, that matches with the orderId
                long primaryOrderId = dbAdapter.fetchOrder_id(orderId);
                // Writes the status value as a string, and the fourth argument is "".
                dbAdapter.createStatusObject(
                        orderId, time, statusTypeRenamed.value+"", "", vehicleId, payment, gpsLongitude, primaryOrderId);
                Log.d("DEBUG", "-- debug -- StatusObj["+orderId+", "+time+", "+statusTypeRenamed.value+", "+vehicleId+", "+payment+", "+gpsLongitude+"] :: handleResponse() --> OrderReply");
            }
        }
        dbAdapter.close();
    }
    
    /**
     * Reads the order id from Answer/OrderIdentification and the gpsRef, latitude, longitude and
     * timestamp from Answer/Location. It logs these values with the current time in seconds. It
     * also caches the root's UserIdentification child in _userIdentification.
     */
    private void processLocationStatus(Context context){
    	if(_location == null){
    		return;
    	}
    	// Access the database
        DbAdapter dbAdapter = new DbAdapter(_context);
        dbAdapter.open();
        
        _userIdentification = findElement(_root, "UserIdentification");
        
        String orderId = getAttribute(_orderIdentification, "id", "");
        String gpsRef = getAttribute(_location, "gpsRef", "");
        String gpsLatitude = getAttribute(_location, "latitude", "");
        String gpsLongitude = getAttribute(_location, "longitude", "");
        Date gpsTimestamp = getAttributeDate(_location, "timestamp", null);
        long time = 0;
        if(gpsTimestamp != null){
            time = gpsTimestamp.getTime() / 1000;
        }
    	
        // Get the timestamp
        long status_seconds = System.currentTimeMillis()/1000;
        
        Log.d("DEBUG", "-- debug -- StatusObj[" +
                orderId +", " +
                status_seconds + ", "+
                gpsRef + ", "+
                gpsLatitude+", "+
                gpsLongitude+", "+
                time+"] :: handleResponse() --> OrderReply");
        
        dbAdapter.close();
    }
    
    /**
     * Looks up Answer/Status directly under Answer instead of using a cached field. This is not
     * the Status inside each OrderStatus. Returns "" when Answer, Status or the attribute is
     * missing.
     */
    public String getVehicleId(){
		Element statusElem = findElement(_root, "Answer");
		String vehicleId = "";
		if(statusElem != null){
			statusElem = findElement(statusElem, "Status");
			if(statusElem != null){
				vehicleId = getAttribute(statusElem, "vehicleId", "");
			}
		}
		return vehicleId;
	}
    
    /**
     * Returns "" when there is no Location or no gpsRef; the same rule holds for the latitude and
     * longitude getters below.
     */
    public String getGPSRef(){
    	return getAttribute(_location, "gpsRef", "");
    }
    
    public String getLatitude(){
    	return getAttribute(_location, "latitude", "");
    }
    
    public String getLongitude(){
    	return getAttribute(_location, "longitude", "");
    }
    
    /**
     * Seconds since the epoch, or 0 when the timestamp is missing or cannot be parsed.
     */
    public long getGPSTimeStamp(){
        Date gpsTimestamp = getAttributeDate(_location, "timestamp", null);
        long time = 0;
        if(gpsTimestamp != null){
            time = gpsTimestamp.getTime() / 1000;
        }
        return time;
    }

	/**
	 * Returns 0 when TlgIdentification or seqNum is missing.
	 */
	public long getTlgIdentificationSeqNum(){
		return getAttributeLong(_tlgIdentification, "seqNum", 0);
	}

	/**
	 * Builds an AnswerCode from Answer's code, or -1 when missing. The Presentation message
	 * replaces the default message only when present, because null is passed as the default. Each
	 * Error child adds its code and subcode, with -1 for any that are missing.
	 */
	public AnswerCode getAnswerCode(){
		final long code = getAttributeLong(_answer, "code", -1);
		AnswerCode answerCode = new AnswerCode(_context, code);

		final String message = getPresentationMessage(null);
		if(message != null){
			answerCode.setMessage(message);
		}

		List<Element> errorList = findElements(_errorList, "Error");
		for(Element error : errorList){
			final long c = getAttributeLong(error, "code", -1);
			final long sc = getAttributeLong(error, "subcode", -1);
			answerCode.addError(_context, c, sc);
		}

		// In the error case, this gathers the first error's names and message, the order number,
		// the company name and the time. Any exception in the block is caught and ignored, so
		// answerCode is returned exactly as built above.
		if(answerCode.isError()){
            try {
                // Uses the numeric code as an index into AnswerCode.codes; an out-of-range value
                // such as -1 throws into the catch.
                String lastCode_name = AnswerCode.codes[answerCode.getCode()].name();

                // get errorValues
                List<AnswerCode.ErrorValues> eVList = answerCode.getErrors();
                // Only the first error is read; an empty error list throws into the catch.
                AnswerCode.ErrorValues eV = eVList.get(0);
                AnswerCode.Error error = AnswerCode.errors[eV.subcode];
                String lastSubCode_name = error.name();
                String lastSubCode_message = _context.getResources().getString(error.message);

                // get order number
                String lastOrderNumber = "?";
                // getOrderID returns "" rather than null when missing, so lastOrderNumber becomes
                // "" in that case.
                if(getOrderID() != null) {
                	lastOrderNumber = getOrderID();
                }
                
                // get transport company
                String lastTransportCompany = "?";
                Account transportCompanyAccount = null;
                // getAccountList never returns null and rebuilds the list on each call, so the
                // Answer is parsed again each time.
                if(getAccountList() != null){
                	if(getAccountList().size() > 0){
                		transportCompanyAccount = getAccountList().get(0);
                	}
                }
                
                DbAdapter dbAdapter = new DbAdapter(_context);
                dbAdapter.open();
                // The first account's name is preferred; otherwise the name comes from
                // DbAdapter.getConfigName.
                if(transportCompanyAccount != null) {
                    lastTransportCompany = transportCompanyAccount.name;
                } else {
                    // get from DbAdapter
                    lastTransportCompany = dbAdapter.getConfigName();
                }
                dbAdapter.close();
                // date
                String lastDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            } catch(Exception e) {
                
            }
		}

		return answerCode;
	}
	
	/**
	 * Returns "" when OrderIdentification or its id is missing.
	 */
	public String getOrderID(){
		return getAttribute(_orderIdentification, "id", "");
	}

	/**
	 * Returns def when Presentation or its message attribute is missing.
	 */
	public String getPresentationMessage(String def){
		return getAttribute(_presentation, "message", def);
	}

    /**
     * Returns null when Redirect or its url is missing; getUrlProvider below does the same for
     * UrlProvider.
     */
    public String getRedirectUrl(){
		return getAttribute(_redirect, "url", null);
	}

    public String getUrlProvider(){
		return getAttribute(_urlProvider, "url", null);
	}

	/**
	 * Returns a new list each call, which is empty when ProviderList is missing.
	 */
	public List<Provider> getProviderList(){
		List<Provider> providerList = new ArrayList<Provider>();

		List<Element> elements = findElements(_providerList, "Provider");
		for(Element element : elements){
			Provider provider = new Provider();
			provider.name = getAttribute(element, "name", "");
			provider.phoneNum = getAttribute(element, "phoneNum", "");
			providerList.add(provider);
		}

		return providerList;
	}

	/**
	 * Set in the constructor from Answer/Personal/Name and Answer/Personal/EMail.
	 */
	private Element _name;
	private Element _email;

	public Personal getPersonal(){
		Personal personal = new Personal();
		personal.firstName = getAttribute(_name, "firstName", null);
		personal.lastName = getAttribute(_name, "lastName", null);
		personal.email = getAttribute(_email, "primary", null);
		return personal;
	}

	/**
	 * Set in the constructor from the Layout and Preorder children of Answer/Settings.
	 */
	private Element _layout;
	private Element _preorder;

	public Settings getSettings(){
		Settings settings = new Settings();
        settings.layoutId = getAttributeLong(_layout, "id", 0);
		settings.layoutName = getAttribute(_layout, "name", "normal");
		settings.preorderMaxDays = getAttributeLong(_preorder, "maxDays", -1);
		return settings;
	}

    /**
     * Set in the constructor from Answer/Location, and read by the GPS getters and
     * processLocationStatus.
     */
    private Element _location;
	private Element _accountList;
    private Element _attributeList;

    /**
     * The name falls back to num; for example, an Account with num "42" and no name gets the name
     * "42".
     */
    public List<Account> getAccountList(){
        List<Account> accountList = new ArrayList<Account>();

        List<Element> elements = findElements(_accountList, "Account");
        for(Element element : elements){
            Account account = new Account();
            account.num = getAttribute(element, "num", "");
            account.name = getAttribute(element, "name", account.num);
            account.checked = getAttributeBoolean(element, "checked", false);
            account.departmentMin = getAttributeLong(element, "departmentMin", 0);
            account.departmentMax = getAttributeLong(element, "departmentMax", 0);
            accountList.add(account);
        }

        return accountList;
    }
    
    /**
     * The name falls back to code, checked defaults to false, and iconResource is left at 0.
     */
    public List<Attribute> getAttributeList(){
        List<Attribute> attributeList = new ArrayList<Attribute>();

        List<Element> elements = findElements(_attributeList, "Attribute");
        for(Element element : elements){
            Attribute attribute = new Attribute();
            attribute.code = getAttribute(element, "code", "");
            attribute.name = getAttribute(element, "name", attribute.code);
            attribute.checked = getAttributeBoolean(element, "checked", false);
            attributeList.add(attribute);
        }

        return attributeList;
    }

    private Element _favoriteList;

	/**
	 * Returns null when FavoriteList or its timestamp is missing or cannot be parsed.
	 */
	public Date getFavoriteListDate(){
		return getAttributeDate(_favoriteList, "timestamp", null);
	}

	/**
	 * Returns an empty list when FavoriteList is missing.
	 */
	public List<Favorite> getFavoriteList(){
		List<Favorite> favoriteList = new ArrayList<Favorite>();
		List<Element> elements = findElements(_favoriteList, "Favorite");
		for(Element element : elements){
			Favorite favorite = new Favorite();
			favorite.id = getAttribute(element, "id", "");
			favorite.name = getAttribute(element, "name", "");
			favorite.phoneNum = getAttribute(element, "phoneNum", "");
			favorite.phoneDisplay = getAttribute(element, "phoneDisplay", "");
			favorite.smallImage = getAttribute(element, "smallImage", "");
			favorite.layout = getAttribute(element, "layout", "");
			favoriteList.add(favorite);
		}
		return favoriteList;
	}

	private Element _price;

	/**
	 * Never returns null; it reads Answer/Price, not the Price inside an OrderStatus, and every
	 * field is null when Price is missing.
	 */
	public FixedPrice getPrice(){
		FixedPrice fixedPrice = new FixedPrice();
		fixedPrice.amount = getAttribute(_price, "amount", null);
		fixedPrice.discount = getAttribute(_price, "discount", null);
		fixedPrice.action = getAttribute(_price, "action", null);
		fixedPrice.hash = getAttribute(_price, "hash", null);
		return fixedPrice;
	}
}
