package dk.zalbenex.taxi.status;

/**
 * A row of the status list: an order, its pickup address and its newest status (null while the
 * order has none).
 */
public class StatusListObject {
	private final OrderObject order;
	private final AddressObject address;
	private final StatusObject status;

	public StatusListObject(OrderObject order, AddressObject address, StatusObject status) {
		this.order = order;
		this.address = address;
		this.status = status;
	}

	public OrderObject getOrderObject() {
		return order;
	}

	public AddressObject getAddressObject() {
		return address;
	}

	public StatusObject getStatusObject() {
		return status;
	}
}
