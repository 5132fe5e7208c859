package dk.zalbenex.taxi.common;

import android.location.Location;
import android.util.Log;

import dk.pelvovia.common.MyAddress;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the address, distance and duration taken from the first leg of the first route in a
 * directions JSON response.
 */
public class Direction {

    /**
     * Starts as an empty MyAddress and is replaced on every parse.
     */
    private MyAddress _address = new MyAddress(); // the address fetched at from_place
    /**
     * Holds the leg's distance value in meters and stays 0 until a response has been parsed.
     */
    private double _distance = 0; // distance from to current position to from_place
    /**
     * Holds the leg's duration value in seconds and stays 0 until a response has been parsed.
     */
    private double _duration = 0; // duration from to current position to from_place

    // Getters
    public MyAddress getAddress() {
        return _address;
    }
    public double getDistance() {
        Log.d("DEBUG", "-- debug -- distance     = " + _distance + " :: getDistance() --> Direction");
        return _distance;
    }
    public double getDuration() {
        Log.d("DEBUG", "-- debug -- duration     = " + _duration + " :: getDuration() --> Direction");
        return _duration;
    }

    /**
     * Returns true only when end_address has a numeric zip and end_location lies within 200 m of
     * the given position. Every other response, an error status included, sets a bad-location
     * address built from the current position and returns false.
     */
    public boolean passJSONObject(String strJson, double current_lat, double current_lon) {
        Log.d("DEBUG", "-- debug -- :: passJSONObject() --> Direction");


        Log.d("", "-- Debug :: Direction --> passJSONObject");
        Log.d("", "-- Debug :: Direction --> current_lat = " + current_lat);
        Log.d("", "-- Debug :: Direction --> current_lon = " + current_lon);

        try {

            /* Root object
             {
                 "status": string,
                 "routes": array,
             }
             */
            JSONObject obj = new JSONObject(strJson);


            /* status String
            Contains metadata on the request.
            "OK" indicates the response contains a valid result.
            "NOT_FOUND" indicates at least one of the locations specified in the request's origin, destination, or waypoints could not be geocoded.
            "ZERO_RESULTS" indicates no route could be found between the origin and destination.
            "MAX_WAYPOINTS_EXCEEDED" indicates that too many waypoints were provided in the request.
            "INVALID_REQUEST" indicates that the provided request was invalid. Common causes of this status include an invalid parameter or parameter value.
            "OVER_QUERY_LIMIT" indicates the service has received too many requests from your application within the allowed time period.
            "REQUEST_DENIED" indicates that the service denied use of the directions service by your application.
            "UNKNOWN_ERROR" indicates a directions request could not be processed due to a server error. The request may succeed if you try again.
             */
            String status = obj.getString("status");
            Log.d("", "-- Debug :: passJSONObject --> status : " + status);
            if(status.equals("ZERO_RESULTS")) {
                Log.d("", "-- Debug :: passJSONObject --> error : Zero results returned");
            } else if(status.equals("OVER_QUERY_LIMIT")) {
                Log.d("", "-- Debug :: passJSONObject --> error : Currently rate limited. Too many queries in a short time. (Over Quota)");
            } else if(status.equals("REQUEST_DENIED")) {
                Log.d("", "-- Debug :: passJSONObject --> error : Request was denied. Did you remember to add the \"sensor\" parameter?");
            } else if(status.equals("INVALID_REQUEST")) {
                Log.d("", "-- Debug :: passJSONObject --> error : The request was invalid. Was the \"address\" or \"latlng\" missing?");
            } else {

                /* routes Array
                contains an array of routes from the origin to the destination
                 */
                JSONArray routes = obj.getJSONArray("routes");
                /* routes[0].legs Array
                    An array which contains information about a leg of the route, between two locations within the given route.
                 */
                JSONObject leg = routes.getJSONObject(0).getJSONArray("legs").getJSONObject(0);
                String end_address = leg.getString("end_address");
                Log.d("DEBUG", "-- debug -- end_address    = " + end_address);
                Log.d("DEBUG", "-- debug -- start_address    = " + leg.getString("start_address"));
                /* routes[0].legs Objects:
                    - distance
                    - duration
                    - end_location
                    - start_location
                    - steps
                    - via_waypoint
                */
                // Fetch distance in meters
                _distance =  leg.getJSONObject("distance").getDouble("value");
                Log.d("DEBUG", "-- debug -- distance     = " + _distance + "meters");
                // Fetch duration
                _duration =  leg.getJSONObject("duration").getDouble("value");
                Log.d("DEBUG", "-- debug -- duration     = " + _duration + "seconds");
                // Fetch end location from Json
                Log.d("DEBUG", "-- debug -- end_location    = " + leg.getString("end_location"));
                // These coordinates are compared with the current position in the 200 m check
                // further down.
                double end_location_lat = leg.getJSONObject("end_location").getDouble("lat");
                double end_location_lng = leg.getJSONObject("end_location").getDouble("lng");
                Log.d("DEBUG", "-- debug -- end_location[lat ; lng]    = [" + end_location_lat + " , " + end_location_lng + "]");
                // Fetch start location from Json
                Log.d("DEBUG", "-- debug -- start_location    = " + leg.getString("start_location"));
                Log.d("DEBUG", "-- debug -- start_location[lat , lng]    = [" + leg.getJSONObject("start_location").getDouble("lat") + " , " + leg.getJSONObject("start_location").getDouble("lng") + "]");

                // Fetch locations : Use current_position to get distance between current location and end_location
                Location _current_position = new Location("original");
                _current_position.setLatitude(current_lat);
                _current_position.setLongitude(current_lon);
                Log.d("DEBUG", "-- debug -- current location [lat , lng]    = [" + _current_position.getLatitude() + " , " + _current_position.getLongitude() + "]");
                // Fetch end location from Json
                Location _end_location = new Location("");
                _end_location.setLatitude(end_location_lat);
                _end_location.setLongitude(end_location_lng);
                Log.d("DEBUG", "-- debug -- end_location [lat , lng]    = [" + _end_location.getLatitude() + " , " + _end_location.getLongitude() + "]");

                // Check distance
                // In meters!
                Log.d("DEBUG", "-- debug -- distance i meters from current location to end location    = " + _current_position.distanceTo(_end_location));


                // Check if end_address is "Unnamed Road"
                // Check if end_address is a valid address
                try {
                    // Split up the end_address. Format: [<street navn>, <zip> <by>, <country>]
                    List<String> items = Arrays.asList(end_address.split("\\s*,\\s*"));
                    // Splits on commas and trims spaces around them. "Some Street 1, 1234 Some
                    // Town, Country" gives ["Some Street 1", "1234 Some Town", "Country"].
                    // String.split always yields at least one element, so item 0 is always
                    // present.
                    int count = items.size();
                    // item 0
                    String street = "?";
                    if (count > 0) {
                        street = items.get(0);
                    }
                    // item 1
                    String zip_and_city = "?";
                    if (count > 1) {
                        zip_and_city = items.get(1);
                    }
                    // item 2
                    String country = "?";
                    if (count > 2) {
                        country = items.get(2);
                    }
                    Log.d("DEBUG", "-- debug -- items[0] vejnavn og nummer = " + street);
                    Log.d("DEBUG", "-- debug -- items[1] postnr og by = " + zip_and_city);
                    Log.d("DEBUG", "-- debug -- items[2] land = " + country);

                    // With fewer than two items, items.get(1) below throws
                    // IndexOutOfBoundsException. A first token of item 1 that is not an integer
                    // throws NumberFormatException. Both end in the bad-location fallback further
                    // down. An empty routes or legs array throws JSONException from
                    // getJSONObject(0) above.
                    if(items.get(0).equalsIgnoreCase("Unnamed Road")) {
                        _address = MyAddress.fromBadLocation(_current_position);
                        return false;
                    } else {
                        // Split up the zip_and_city. Format of zip_and_city: "<zip> <city>"
                        List<String> zip_and_city_items = Arrays.asList(items.get(1).split(" "));
                        // Test for zip
                        Integer.parseInt(zip_and_city_items.get(0));
                        // print
                        Log.d("DEBUG", "-- debug -- zip_and_city[0] postnr = " + ((count > 0) ? zip_and_city_items.get(0) : "?"));

                        // zip_and_city succesfully parsed as zip and city

                        String zip = null;
                        // The zip is kept as the original text, so leading zeros survive; parseInt
                        // above only checks it.
                        if (count > 0) {
                            zip = zip_and_city_items.get(0);
                        }

                        // The tokens after the zip are joined with single spaces: "1234 Some Town"
                        // gives city "Some Town". A bare "1234" leaves city empty.
                        String city = "";
                        // Note: The possibility of a city, consisting of words, is not excluded here
                        for (int i = 1; i < zip_and_city_items.size(); i++) {
                            city = ((i == 1) ? zip_and_city_items.get(i) : (city + " " + zip_and_city_items.get(i)));
                        }
                        Log.d("DEBUG", "-- debug -- by = " + city);

                        // This is the straight-line distance from Location.distanceTo, not the
                        // route distance. The street part of end_address is dropped, and only zip,
                        // city and end_location are kept.
                        if(_current_position.distanceTo(_end_location) > 200) {
                            _address = MyAddress.fromBadLocation(_current_position);
                            return false;
                        } else {
                            _address = MyAddress.fromUnknownStreet(
                                    zip, city, _end_location);
                            return true;
                        }
                    }
                }
                // If end_address can't be parsed, fall back to the current position
                catch(NumberFormatException nfe) {
                    // Zip is not an integer
                    Log.d("DEBUG", "-- debug -- by = ");
                    _address = MyAddress.fromBadLocation(_current_position);
                    return false;
                }
                catch(IndexOutOfBoundsException ibe) {
                    // Missing part in end_address
                    Log.d("DEBUG", "-- debug -- by = ");
                    _address = MyAddress.fromBadLocation(_current_position);
                    return false;
                }
            }
        }
        catch (JSONException e) {
            Log.d("DEBUG", "-- debug -- JSONException :: passJSONObject() --> Direction");
            Log.d("DEBUG", "-- debug -- JSONException  = " + e.getMessage());
            // The catch can run before _current_position exists, so the location is rebuilt from
            // the raw coordinates.
            _address = MyAddress.fromBadLocation(MyAddress.locationOf(current_lat, current_lon));
            return false;
        }
        // Only the error statuses leave the try above without returning.
        _address = MyAddress.fromBadLocation(MyAddress.locationOf(current_lat, current_lon));
        return false;
    }
}
