/*
 * Tests whether a latitude/longitude point falls inside a rectangle described by a center and
 * separate half-widths for latitude and longitude, using plain absolute differences of degrees.
 * GeoBox is a mutable holder whose setters return the same object so calls can be chained, with -1
 * marking a field not yet set.
 */
package app.traffic;

public class GeoBoxes {
    public static boolean containsPoint(double lat, double lon, GeoBox box) {
        if (box == null)
            return false;
        return withinBox(lat, lon,
                box.centerLat, box.centerLon,
                box.radiusLat, box.radiusLon);
    }

    public static boolean withinBox(double targetLat, double targetLon,
                                    double centerLat, double centerLon,
                                    double radiusLat, double radiusLon) {
        // Both edges count as inside: center latitude 10 with radius 0.5 accepts 10.5 but not
        // 10.6; longitudes are compared without wrapping, so 179.9 and -179.9 are 359.8 apart.
        if (Math.abs(centerLat - targetLat) <= radiusLat
                && Math.abs(centerLon - targetLon) <= radiusLon)
            return true;
        return false;
    }

    public static class GeoBox {
        public double centerLat;
        public double centerLon;
        public double radiusLat;
        public double radiusLon;

        public GeoBox() {
            centerLat = -1;
            centerLon = -1;
            radiusLat = -1;
            radiusLon = -1;
        }

        public GeoBox setCenterLat(double v) {
            centerLat = v;
            return this;
        }

        public GeoBox setCenterLon(double v) {
            centerLon = v;
            return this;
        }

        public GeoBox setRadiusLat(double v) {
            radiusLat = v;
            return this;
        }

        public GeoBox setRadiusLon(double v) {
            radiusLon = v;
            return this;
        }

        /**
         * A coordinate of exactly -1 is treated as unset here.
         */
        public boolean isValid() {
            if (centerLat != -1
                    && centerLon != -1
                    && radiusLat != -1
                    && radiusLon != -1) return true;
            return false;
        }

        public String describe() {
            return "ba{clat{" + centerLat
                    + "}clon{" + centerLon
                    + "}rlat{" + radiusLat
                    + "}rlon{" + radiusLon + "}}";
        }
    }
}
