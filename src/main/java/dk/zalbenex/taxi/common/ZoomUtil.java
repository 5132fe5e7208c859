package dk.zalbenex.taxi.common;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

public class ZoomUtil {

	// Used for scale bounds requiring unavailable zoom and center
	private static final int ZOOM_DEFAULT = 10;

	public static void zoomTo(MapView map, IGeoPoint point1, IGeoPoint point2) {
		MapTileProviderBase tileProvider = map.getTileProvider();
		IMapController controller = map.getController();

		// Define center
		IGeoPoint center = new GeoPoint(
				(point2.getLatitude() + point1.getLatitude()) / 2,
				(point2.getLongitude() + point1.getLongitude()) / 2);

		// Calculate full view diagonal length
		double viewDiagonal = Math.sqrt(
				Math.pow(map.getWidth(), 2) + Math.pow(map.getHeight(), 2));

		// Define resolution
		// Meters per pixel needed for the two points to span the view diagonal: 10,000 m over a
		// 1,000 px diagonal needs 10 m/px. A view of size 0 makes this infinite, or NaN for equal
		// points, so calculateZoom returns ZOOM_DEFAULT.
		double resolution =
				new GeoPoint(point1.getLatitude(), point1.getLongitude()).distanceToAsDouble(
						new GeoPoint(point2.getLatitude(), point2.getLongitude()))
				/ viewDiagonal;

		int zoom = calculateZoom(
				center.getLatitude(),
				resolution,
				tileProvider.getMaximumZoomLevel(),
				tileProvider.getMinimumZoomLevel());

		controller.setZoom((double) zoom);
		controller.setCenter(center);
	}

	private static int calculateZoom(double latitude, double wantedResolution,
									 int maximumZoomLevel, int minimumZoomLevel) {
		// Searches from the maximum level down and returns one level below the first whose ground
		// resolution exceeds the wanted one. Equal points give 0 and so the maximum minus 1.
		for (int i = maximumZoomLevel; i >= minimumZoomLevel; --i)
		{
			if (TileSystem.GroundResolution(latitude, i) > wantedResolution)
			{
				return i - 1;
			}
		}
		// Return default if desired resolution can't be achieved
		return ZOOM_DEFAULT;
	}

	/** Zoom the given map to fit the given bounding box
	 * @param map the map to zoom
	 * @param box the bounding box that the map should be zoomed to
	 */
	public static void zoomToBoundingBox(MapView map, BoundingBox box) {
		zoomTo(map,
			new GeoPoint(box.getLatSouth(), box.getLonWest()),
			new GeoPoint(box.getLatNorth(), box.getLonEast()));
	}
}
