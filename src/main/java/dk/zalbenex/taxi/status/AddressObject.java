package dk.zalbenex.taxi.status;

import dk.pelvovia.common.MyAddress;

/**
 * A stored address; id_str is the key that favourites use.
 */
public class AddressObject {
	private final long id;
	private final String id_str;
	private final MyAddress address;

	public AddressObject(long id, String id_str, MyAddress address) {
		this.id = id;
		this.id_str = id_str;
		this.address = address;
	}

	public MyAddress getAddress() {
		return address;
	}

	public long getId() {
		return id;
	}

	public String getId_str() {
		return id_str;
	}
}
